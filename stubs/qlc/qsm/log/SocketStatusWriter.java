// Stand-in for the QSM host's qlc.qsm.log.SocketStatusWriter (no registry serves the host
// program). Written from the callers: sends status lines to every console that connects to its loopback port.
package qlc.qsm.log;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

public class SocketStatusWriter implements Runnable
{
  private static SocketStatusWriter instance = null;

  private final Vector<PrintWriter> clients = new Vector<PrintWriter> ();
  private ServerSocket server = null;

  private SocketStatusWriter ()
  {
    try
    {
      server = new ServerSocket (0, 10, InetAddress.getLoopbackAddress ());
      Thread t = new Thread (this, "SocketStatusWriter");
      t.setDaemon (true);
      t.start ();
    }
    catch (IOException e)
    {
      if (Logger.debugOut)
        e.printStackTrace ();
    }
  }

  public static synchronized SocketStatusWriter getInstance ()
  {
    if (instance == null)
      instance = new SocketStatusWriter ();
    return instance;
  }

  /** port on which consoles connect; -1 when no port could be opened */
  public int getPort ()
  {
    return (server == null) ? -1 : server.getLocalPort ();
  }

  public void run ()
  {
    while (!server.isClosed ())
    {
      try
      {
        Socket s = server.accept ();
        clients.addElement (new PrintWriter (new OutputStreamWriter (s.getOutputStream (), "UTF-8"), true));
      }
      catch (IOException e)
      {
        if (Logger.debugOut)
          e.printStackTrace ();
      }
    }
  }

  public void show (String text)
  {
    send (text);
  }

  /** a line with its source in front */
  public void show (String text, String source)
  {
    send (source + " " + text);
  }

  private synchronized void send (String line)
  {
    if (Logger.debugOut)
      System.out.println (line);
    for (int i = clients.size () - 1; i >= 0; i--)
    {
      PrintWriter w = clients.elementAt (i);
      w.println (line);
      if (w.checkError ())
        clients.removeElementAt (i);
    }
  }
}
