package qlc.postmaster.plus.avac;

import qlc.qsm.log.LogDisplayer;

/**
 * Pages through a log file of the add-on in chunks of lines, the same way
 * the host's LogDisplayer pages through its logs (newest lines first,
 * chunks numbered from 1).
 */
public class LogDisplayerPlus
{
  private LogDisplayer displayer;

  public LogDisplayerPlus(String file, int linesPerChunk)
  {
    this.displayer = new LogDisplayer(file, linesPerChunk, true);
  }

  public int getNoOfChunks()
  {
    return this.displayer.getNoOfChunks();
  }

  public String[] getChunk(int chunkNo)
  {
    return this.displayer.getChunk(chunkNo);
  }
}
