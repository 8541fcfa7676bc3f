/*
 * Mutable holder for one record, filled through setters and read through getters. A second group
 * of accessors at the end reuses the same fields under other names, so a write through one name
 * changes what the other name reads.
 */
package qlc.postmaster.mail.store2;

public class MailRecord {

  public static final String EMPTY = "";

  /**
   * Starts at -1 until setSequence is called; getId returns this same value.
   */
  private int sequence = -1;

  private String sender;

  private long sentTime;

  private String subject;

  private long receivedTime;

  private int attempts;

  private int flags;

  /**
   * False for a new record; only setDeleted changes it.
   */
  private boolean deleted = false;

  public MailRecord() {
  }

  public void setSequence(int sequence) {
    this.sequence = sequence;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public void setSentTime(long sentTime) {
    this.sentTime = sentTime;
  }

  public void setSender(String sender) {
    this.sender = sender;
  }

  public void setReceivedTime(long receivedTime) {
    this.receivedTime = receivedTime;
  }

  public void setAttempts(int attempts) {
    this.attempts = attempts;
  }

  public void setFlags(int flags) {
    this.flags = flags;
  }

  public int getSequence() {
    return sequence;
  }

  public String getSubject() {
    return subject;
  }

  public long getSentTime() {
    return sentTime;
  }

  public String getSender() {
    return sender;
  }

  public long getReceivedTime() {
    return receivedTime;
  }

  public int getAttempts() {
    return attempts;
  }

  public int getFlags() {
    return flags;
  }

  public boolean isDeleted() {
    return deleted;
  }

  public void setDeleted(boolean deleted) {
    this.deleted = deleted;
  }

  public int getId() {
    return getSequence();
  }

  public String getName() {
    return getSender();
  }

  public void setName(String name) {
    setSender(name);
  }

  /**
   * Writes the subject field, so getSubject afterwards returns the userId value.
   */
  public void setUserId(String userId) {
    setSubject(userId);
  }

  public int getMessageCount() {
    return getAttempts();
  }

  /**
   * Returns sentTime, so a record's size and its sent time are the same stored long.
   */
  public long getSize() {
    return getSentTime();
  }

  public int getDeletedCount() {
    return getFlags();
  }
}
