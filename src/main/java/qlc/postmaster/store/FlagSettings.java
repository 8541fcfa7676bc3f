/*
 * Contract for an enabled flag and a verbose flag, each with getter and setter.
 */
package qlc.postmaster.store;

public interface FlagSettings {

  public boolean isEnabled();

  public void setEnabled(boolean enable);

  public boolean isVerbose();

  public void setVerbose(boolean verbose);

}
