// Stand-in for the QSM host's qlc.qsm.log.LogDisplayer (no registry serves the host
// program). Written from the callers: pages through a log file in chunks of lines; chunks are numbered from 1.
package qlc.qsm.log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LogDisplayer
{
  private final List<String> lines = new ArrayList<String> ();
  private final int chunkSize;

  /** pages through the file of a log the manager knows, newest lines first */
  public LogDisplayer (LogManager manager, String logName, int chunkSize)
  {
    this (manager.getLogPath (logName), chunkSize, true);
  }

  /**
   * @param path file to page through
   * @param chunkSize lines per chunk
   * @param newestFirst true: chunk 1 holds the end of the file, lines last-to-first
   */
  public LogDisplayer (String path, int chunkSize, boolean newestFirst)
  {
    this.chunkSize = (chunkSize > 0) ? chunkSize : 1;
    File f = new File (path);
    if (f.isFile ())
    {
      try (BufferedReader in = new BufferedReader (new FileReader (f)))
      {
        String line;
        while ((line = in.readLine ()) != null)
          lines.add (line);
      }
      catch (IOException e)
      {
        if (Logger.debugOut)
          e.printStackTrace ();
      }
    }
    if (newestFirst)
      Collections.reverse (lines);
  }

  public int getNoOfChunks ()
  {
    return (lines.size () + chunkSize - 1) / chunkSize;
  }

  /** lines of chunk n (1 = first); an empty array outside the file */
  public String[] getChunk (int n)
  {
    int from = (n - 1) * chunkSize;
    if (n < 1 || from >= lines.size ())
      return new String[0];
    int to = Math.min (from + chunkSize, lines.size ());
    return lines.subList (from, to).toArray (new String[0]);
  }
}
