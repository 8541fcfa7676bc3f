/*
 * Declares connection control keyed by a string argument: connect, disconnect and close can throw
 * DialerException, while urgentClose and the liveness and presence checks cannot.
 */
package qlc.postmaster.net;

public interface Dialer  {
 public final static String DIALER_LABEL_A = "";
 public final static String DIALER_LABEL_B = "";
 public final static String DIALER_LABEL_C = "";
  
 public abstract boolean isAlive(String s);
 
 public abstract void connect(String s) throws DialerException;
  
 public abstract void disconnect(String s) throws DialerException;
  
 public abstract void close(String s) throws DialerException;
  
 public abstract void urgentClose(String s);
  
 public abstract boolean isISPPresent();
  
 public abstract boolean isDialerInvoked();
 }
