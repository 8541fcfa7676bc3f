// Stand-in for the QSM host's qlc.qsm.server.ldap.ldapv3.LDAPCore (the host's LDAP listener; the host program is
// not served by any registry). It listens on its port on this machine only (loopback) and hands each connection
// its network ACL lets in to PostMaster's qlc.postmaster.asn.types.ClientWorker: the protocol is all PostMaster's.
// Its settings (those of qlc.qsm.server.HostServer) live in the host's settings file given to the constructor. Its
// listener hands each address-book table (address to name) it is sent to PostMaster's directory back end,
// qlc.postmaster.search.EntrySearch.
package qlc.qsm.server.ldap.ldapv3;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;

import qlc.postmaster.asn.types.ClientWorker;
import qlc.postmaster.search.EntrySearch;
import qlc.qsm.server.HostServer;

public class LDAPCore extends HostServer {

    static final String SECTION = "LDAPCore";

    private static final Observer listener = new DirectoryListener();

    private ServerSocket serverSocket;

    /**
     * @param settingsPath the host's settings file
     */
    public LDAPCore(String settingsPath) {
        super(settingsPath, SECTION);
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized boolean isRunning() {
        return serverSocket != null;
    }

    /** opens the port on the loopback address; a thread of its own accepts the connections */
    public synchronized void start() {
        if (serverSocket != null)
            return;
        final ServerSocket s;
        try {
            s = new ServerSocket(port, 50, InetAddress.getByName(BIND_ADDRESS));
        } catch (IOException e) {
            System.err.println("LDAPCore: cannot listen on " + BIND_ADDRESS + ":" + port + ": " + e);
            return;
        }
        serverSocket = s;
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                accept(s);
            }
        }, "LDAPCore " + port);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    // each connection the ACL lets in is served by a ClientWorker in a thread of its own
    private void accept(ServerSocket s) {
        while (!s.isClosed()) {
            Socket client;
            try {
                client = s.accept();
            } catch (IOException e) {
                break;
            }
            try {
                if (!acl.check(client.getInetAddress())) {
                    client.close();
                    continue;
                }
                Thread worker = new Thread(new ClientWorker(client), "LDAP " + client.getRemoteSocketAddress());
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                try {
                    client.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public synchronized void stop() {
        if (serverSocket == null)
            return;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        serverSocket = null;
    }

    /** the observer that keeps the directory in step with an address book, whatever name is asked for */
    public static Object getListener(String name) {
        return listener;
    }

    // rebuilds the directory from each table of address to name it is sent; other notices are not for it
    private static class DirectoryListener implements Observer {
        public void update(Observable source, Object arg) {
            if (!(arg instanceof Hashtable))
                return;
            Hashtable book = (Hashtable) arg;
            synchronized (EntrySearch.class) {
                EntrySearch.clearEntries();
                for (Enumeration e = book.keys(); e.hasMoreElements();) {
                    Object address = e.nextElement();
                    EntrySearch.addEntry(String.valueOf(book.get(address)), String.valueOf(address));
                }
            }
        }
    }
}
