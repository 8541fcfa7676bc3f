/*
 * Adds only constructors to BaseMessage, including a copy constructor.
 */
package qlc.postmaster.asn.types;

public class RowMessage extends BaseMessage {
  public RowMessage() {
    
  }
  
  public RowMessage(RowMessage copyFrom) {
    super(copyFrom);
  }

}
