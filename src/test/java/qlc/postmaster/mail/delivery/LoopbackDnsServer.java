package qlc.postmaster.mail.delivery;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * A minimal name server on a loopback UDP port for the tests: answers every
 * query for type MX with one record (preference 10) naming the exchanger
 * given, every other query with no records, and every query for a name
 * starting with "broken" with a server failure.
 */
public final class LoopbackDnsServer implements Runnable
{
    private final DatagramSocket socket;

    private final String exchanger;

    /** How many queries were answered. */
    public volatile int queries;

    public LoopbackDnsServer(String exchanger) throws Exception
    {
        this.exchanger = exchanger;
        this.socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this);
        thread.setDaemon(true);
        thread.start();
    }

    /** The address of the server as the settings name it. */
    public String getAddress()
    {
        return "127.0.0.1:" + this.socket.getLocalPort();
    }

    public void close()
    {
        this.socket.close();
    }

    public void run()
    {
        byte[] buffer = new byte[512];
        while (!this.socket.isClosed())
        {
            try
            {
                DatagramPacket query = new DatagramPacket(buffer, buffer.length);
                this.socket.receive(query);
                byte[] answer = answer(query.getData(), query.getLength());
                this.socket.send(new DatagramPacket(answer, answer.length, query.getSocketAddress()));
                this.queries++;
            }
            catch (Exception e)
            {
                // closed
            }
        }
    }

    private byte[] answer(byte[] query, int length)
    {
        // the question ends after its name and the type and class
        int end = 12;
        while (query[end] != 0)
        {
            end += (query[end] & 0xff) + 1;
        }
        int type = ((query[end + 1] & 0xff) << 8) | (query[end + 2] & 0xff);
        end += 5;
        boolean broken = new String(query, 13, Math.min(6, query[12])).equals("broken");
        boolean mx = type == 15 && !broken;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(query[0]);
        out.write(query[1]);
        out.write(0x81);
        out.write(broken ? 0x82 : 0x80);
        out.write(0);
        out.write(1);
        out.write(0);
        out.write(mx ? 1 : 0);
        for (int i = 0; i < 4; i++)
        {
            out.write(0);
        }
        out.write(query, 12, end - 12);
        if (mx)
        {
            ByteArrayOutputStream name = new ByteArrayOutputStream();
            String[] labels = this.exchanger.split("\\.");
            for (int i = 0; i < labels.length; i++)
            {
                name.write(labels[i].length());
                name.write(labels[i].getBytes(), 0, labels[i].length());
            }
            name.write(0);
            byte[] exchange = name.toByteArray();
            int[] head = {0xc0, 0x0c, 0, 15, 0, 1, 0, 0, 0x0e, 0x10, 0, exchange.length + 2, 0, 10};
            for (int i = 0; i < head.length; i++)
            {
                out.write(head[i]);
            }
            out.write(exchange, 0, exchange.length);
        }
        return out.toByteArray();
    }
}
