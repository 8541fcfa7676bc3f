package qlc.postmaster.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import qlc.postmaster.net.SocketConnection;

/**
 * The DATA copy of the SMTP service: MailUtils.copyDataStream reading from a
 * SocketConnection over a loopback socket, as SmtpSessionHandler calls it.
 */
public class MailUtilsTest
{
    private ServerSocket serverSocket;
    private Socket client;
    private SocketConnection connection;

    @Before
    public void connect() throws IOException
    {
        serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        client = new Socket(InetAddress.getLoopbackAddress(), serverSocket.getLocalPort());
        connection = new SocketConnection(serverSocket.accept());
        connection.setTimeout(5000);
    }

    @After
    public void close() throws IOException
    {
        connection.closeSocket();
        client.close();
        serverSocket.close();
    }

    private void send(String text) throws IOException
    {
        OutputStream out = client.getOutputStream();
        out.write(text.getBytes("ISO-8859-1"));
        out.flush();
    }

    @Test
    public void loneDotEndsTheCopyAndLeavesTheNextLineToTheSession() throws IOException
    {
        StringWriter spool = new StringWriter();
        send(".\r\n");

        assertTrue(MailUtils.copyDataStream(connection, new BufferedWriter(spool)));
        assertEquals("", spool.toString());

        // the client waits for the reply before its next command
        send("NEXT\r\n");
        assertEquals("NEXT", connection.readLine());
    }

    @Test
    public void endingDotWhoseLineEndArrivesInALaterReadStillEndsTheCopy() throws Exception
    {
        StringWriter spool = new StringWriter();
        send(".\r");
        Thread later = new Thread()
        {
            public void run()
            {
                try
                {
                    Thread.sleep(300);
                    send("\n");
                }
                catch (Exception e)
                {
                }
            }
        };
        later.start();

        assertTrue(MailUtils.copyDataStream(connection, new BufferedWriter(spool)));
        assertEquals("", spool.toString());
        later.join();
    }

    @Test
    public void endOfStreamBeforeTheDotEndsTheCopyAndClosesTheSpoolWriter() throws IOException
    {
        BufferedWriter out = new BufferedWriter(new StringWriter());
        client.shutdownOutput();

        assertTrue(MailUtils.copyDataStream(connection, out));
        try
        {
            out.write('x');
            fail("the writer is still open");
        }
        catch (IOException e)
        {
            // closed by the copy
        }
    }
}
