/*
 * Callback with one on/off setter. TransferTask registers each provider that implements it.
 */
package qlc.postmaster.framework;

public interface TransferListener{


    public void setActive(boolean active);

  }
