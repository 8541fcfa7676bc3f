/*
 * Wraps an accepted socket in a Connection2 and its Session2. When run on a thread, it reads
 * packets from the session and passes each one to the session's dispatch until dispatch returns
 * false, then closes the connection. The constructor must build the session before run uses it.
 */
package qlc.postmaster.asn.types;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;

public class ClientWorker implements Runnable {
  private Connection2 connection = null;

       public ClientWorker (Socket pSocket) throws SocketException,
                         IOException {
            connection = new Connection2();

            connection.socket = pSocket;
            connection.connected = true;
            connection.channel = new Session2(connection);

      }

      public void run() {
          // The flag is read once, so changing Flags.alternate later does not affect a loop that
          // is already running.
          boolean alternate = Flags.alternate;
          boolean l_result = true;

          // with the alternate flag set the loop never ends
          for( ; l_result || alternate; ) {
            Packet    in_p = connection.readPacket();
            l_result = connection.writePacket(in_p);
          }
          connection.close();
      }
}
