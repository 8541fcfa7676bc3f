/*
 * Contract for tuning settings: paired accessors for batch size, timeout in milliseconds, retry
 * limit, priority and the quiet, debug and tracing flags. It also has read-only queries for local
 * and external sending and a size limit.
 */
package qlc.postmaster.store;

public interface AccessSettings {

  public void setBatchSize(int count);

  public int getBatchSize();

  public void setTimeout(int milliseconds);

  public int getTimeout();

  public int getRetryLimit();

  public void setRetryLimit(int limit);

  public int getPriority();

  public void setPriority(int priority);

  public boolean isQuiet();

  public void setQuiet(boolean quiet);

  public boolean isDebug();

  public void setDebug(boolean value);

  public boolean isTracing();

  public void setTracing(boolean value);

  public boolean canSendLocal();

  public boolean canSendExternal();

  public boolean hasSizeLimit();

  public int getSizeLimit();

}
