// Stand-in for the QSM host's qlc.qsm.util.Repeat (no registry serves the host program).
// Written from the callers: a repeating schedule (start time, interval, run at start-up).
package qlc.qsm.util;

public class Repeat
{
  private boolean onStartUp = false;
  private int repeatAfter = 0;
  private Times startTime = null;

  public Repeat ()
  {
  }

  public boolean isOnStartUp ()
  {
    return onStartUp;
  }

  public void setOnStartUp (boolean onStartUp)
  {
    this.onStartUp = onStartUp;
  }

  public int getRepeatAfter ()
  {
    return repeatAfter;
  }

  public void setRepeatAfter (int repeatAfter)
  {
    this.repeatAfter = repeatAfter;
  }

  public Times getStartTime ()
  {
    return startTime;
  }

  public void setStartTime (Times startTime)
  {
    this.startTime = startTime;
  }

  /** id of the alarm entry scheduled for this repeat */
  public void setUniqueId (String id)
  {
  }
}
