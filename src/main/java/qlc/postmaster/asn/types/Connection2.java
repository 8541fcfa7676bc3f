/*
 * Holds a client's socket, session, name and connected flag, and forwards packet reads and writes
 * to its Session2. The channel field must be set before either call.
 */
package qlc.postmaster.asn.types;

import java.io.IOException;
import java.net.Socket;

/** represents a connected client
  */
public class Connection2 {
    public Socket socket        = null;
    public Session2 channel;
    public String name;
    public boolean connected;

    public Packet    readPacket() {
        return channel.readMessage();
    }

    public boolean writePacket(Packet l_p) {
        return channel.dispatch(l_p);
    }

    public void close() {
       // The session's input stream, its output stream and then the socket are closed in that
       // order. An IOException from any of them skips the remaining closes and is not rethrown.
       try {
            channel.in.close();
            channel.out.close();
            socket.close();
        } catch(IOException e) {
            if (Flags.alternate) {}
        }
    }

} // class Connection2
