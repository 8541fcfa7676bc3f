/*
 * Checked throwable with no message, constructible only inside this package.
 */
package qlc.postmaster.store;

public class AccessException extends java.lang.Throwable {

  AccessException() { }

}
