package qlc.postmaster.net;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * A line based connection over a socket, as the mail protocols use it:
 * lines are read up to the line end and written ending with CR LF.
 * Characters map one to one onto bytes (ISO-8859-1), so message data
 * passes through unchanged.
 */
public class SocketConnection
{
    private static final String CHARSET = "ISO-8859-1";

    private Socket socket;
    private BufferedReader in;
    private BufferedWriter out;

    /**
     * Wraps an accepted socket.
     *
     * @param socket the connected socket
     * @throws IOException if the socket's streams cannot be opened
     */
    public SocketConnection(Socket socket) throws IOException
    {
        this.socket = socket;
        this.in = new BufferedReader(new InputStreamReader(socket.getInputStream(), CHARSET));
        this.out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), CHARSET));
    }

    /**
     * Connects to a server.
     *
     * @param host name or address of the server
     * @param port port of the server
     * @throws IOException if the connection cannot be made
     */
    public SocketConnection(String host, int port) throws IOException
    {
        this(new Socket(host, port));
    }

    /**
     * Reads one line without its line end.
     *
     * @return the line, or null at the end of the stream
     */
    public String readLine() throws IOException
    {
        return in.readLine();
    }

    /**
     * Reads up to len characters, as far as they are available.
     *
     * @return the number of characters read, or -1 at the end of the stream
     */
    public int read(char[] buffer, int offset, int len) throws IOException
    {
        return in.read(buffer, offset, len);
    }

    /**
     * Writes a line ending with CR LF and sends it.
     */
    public void println(String line) throws IOException
    {
        out.write(line);
        out.write("\r\n");
        out.flush();
    }

    public InetAddress getRemote()
    {
        return socket.getInetAddress();
    }

    public InetAddress getLocal()
    {
        return socket.getLocalAddress();
    }

    /**
     * Sets the read timeout in milliseconds (0 waits for ever).
     */
    public void setTimeout(int timeout) throws SocketException
    {
        socket.setSoTimeout(timeout);
    }

    public int getTimeout() throws SocketException
    {
        return socket.getSoTimeout();
    }

    /**
     * Closes the streams and the socket.
     */
    public void closeSocket() throws IOException
    {
        try
        {
            out.flush();
        }
        finally
        {
            socket.close();
        }
    }
}
