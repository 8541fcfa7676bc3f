/*
 * Adds only constructors to BaseMessage, including a copy constructor.
 */
package qlc.postmaster.asn.types;

public class ErrorMessage extends BaseMessage {
  public ErrorMessage() {
    
  }
  
  public ErrorMessage(ErrorMessage copyFrom) {
    super(copyFrom);
  }

}
