package qlc.postmaster.mail.delivery;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A minimal SMTP server on a loopback port for the tests: takes every
 * message and keeps the envelope and the data of each; refuses the
 * recipients listed in refused.
 */
public final class LoopbackSmtpServer implements Runnable
{
    private final ServerSocket server;

    /** The RCPT TO arguments of every message taken. */
    public final List recipients = new ArrayList();

    /** The MAIL FROM arguments of every message taken. */
    public final List senders = new ArrayList();

    /** The data of every message taken. */
    public final List messages = new ArrayList();

    /** The RCPT TO arguments answered with 550. */
    public final List refused = Collections.synchronizedList(new ArrayList());

    public LoopbackSmtpServer() throws Exception
    {
        this.server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this);
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort()
    {
        return this.server.getLocalPort();
    }

    public void close() throws Exception
    {
        this.server.close();
    }

    public void run()
    {
        while (!this.server.isClosed())
        {
            try (Socket socket = this.server.accept())
            {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
                PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                out.print("220 localhost ready\r\n");
                out.flush();
                String line;
                while ((line = in.readLine()) != null)
                {
                    String command = line.toUpperCase();
                    if (command.startsWith("MAIL FROM:"))
                    {
                        synchronized (this) { this.senders.add(line.substring(10).trim()); }
                        out.print("250 ok\r\n");
                    }
                    else if (command.startsWith("RCPT TO:") && this.refused.contains(line.substring(8).trim()))
                    {
                        out.print("550 no such user\r\n");
                    }
                    else if (command.startsWith("RCPT TO:"))
                    {
                        synchronized (this) { this.recipients.add(line.substring(8).trim()); }
                        out.print("250 ok\r\n");
                    }
                    else if (command.startsWith("DATA"))
                    {
                        out.print("354 go on\r\n");
                        out.flush();
                        StringBuffer data = new StringBuffer();
                        while ((line = in.readLine()) != null && !line.equals("."))
                        {
                            data.append(line).append('\n');
                        }
                        synchronized (this) { this.messages.add(data.toString()); }
                        out.print("250 taken\r\n");
                    }
                    else if (command.startsWith("QUIT"))
                    {
                        out.print("221 bye\r\n");
                        out.flush();
                        break;
                    }
                    else
                    {
                        out.print("250 localhost\r\n");
                    }
                    out.flush();
                }
            }
            catch (Exception e)
            {
                // the next connection is taken
            }
        }
    }
}
