/*
 * Adds only constructors to BaseMessage, including a copy constructor.
 */
package qlc.postmaster.asn.types;

public class ParamsMessage extends BaseMessage {
  public ParamsMessage() {
    
  }
  
  public ParamsMessage(ParamsMessage copyFrom) {
    super(copyFrom);
  }

}
