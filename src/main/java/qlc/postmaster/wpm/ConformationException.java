/*
 * Defines an unchecked exception, built with or without a message.
 */
package qlc.postmaster.wpm;

public class ConformationException
    extends RuntimeException {
  public ConformationException() {}

  public ConformationException(String msg) {
    super(msg);
  }
}
