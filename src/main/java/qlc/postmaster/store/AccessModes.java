/*
 * Three integer mode constants: allow 1, deny 2, queue 3.
 */
package qlc.postmaster.store;

public interface AccessModes {

  public static final int MODE_ALLOW=1;
  public static final int MODE_DENY=2;
  public static final int MODE_QUEUE=3;

}
