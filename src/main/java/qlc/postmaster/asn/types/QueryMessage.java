/*
 * Adds only constructors to BaseMessage, including a copy constructor.
 */
package qlc.postmaster.asn.types;

public class QueryMessage extends BaseMessage {
  public QueryMessage() {
    
  }
  
  public QueryMessage(QueryMessage copyFrom) {
    super(copyFrom);
  }

}
