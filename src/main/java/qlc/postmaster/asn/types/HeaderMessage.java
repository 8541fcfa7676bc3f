/*
 * Adds only constructors to BaseMessage, including a copy constructor.
 */
package qlc.postmaster.asn.types;

public class HeaderMessage extends BaseMessage {
  public HeaderMessage() {
    
  }
  
  public HeaderMessage(HeaderMessage copyFrom) {
    super(copyFrom);
  }

}
