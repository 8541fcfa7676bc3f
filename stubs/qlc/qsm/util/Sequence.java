// Stand-in for the QSM host's qlc.qsm.util.Sequence (no registry serves the host program).
// Written from the callers: a thread-safe counter handing out increasing numbers.
package qlc.qsm.util;

public class Sequence
{
  private long next;

  public Sequence ()
  {
    this (0L);
  }

  public Sequence (int start)
  {
    this ((long) start);
  }

  public Sequence (long start)
  {
    next = start;
  }

  public synchronized long nextNumber ()
  {
    return next++;
  }
}
