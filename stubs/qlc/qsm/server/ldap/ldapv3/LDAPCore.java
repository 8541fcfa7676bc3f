// Stand-in for the QSM host's qlc.qsm.server.ldap.ldapv3.LDAPCore (the host's LDAP listener; the host program is
// not served by any registry). It listens on its port on this machine only (loopback) and hands each connection
// its network ACL lets in to PostMaster's qlc.postmaster.asn.types.ClientWorker: the protocol is all PostMaster's.
// Its settings (port, enabled, network ACL) live in the host's settings file given to the constructor. Its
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
import qlc.qsm.framework.NetworkACL;
import qlc.qsm.util.IniFile;

public class LDAPCore {

    static final String SECTION = "LDAPCore";
    static final String ACL_SECTION = "LDAPCoreACL";
    static final String BIND_ADDRESS = "127.0.0.1";

    private static final Observer listener = new DirectoryListener();

    private String settingsPath;
    private int port;
    private boolean enabled;
    private NetworkACL acl = new NetworkACL();
    private ServerSocket serverSocket;

    /**
     * @param settingsPath the host's settings file; missing settings get their defaults
     *                     (enabled, a free non-privileged port, which is then written to the file)
     */
    public LDAPCore(String settingsPath) {
        this.settingsPath = settingsPath;
        IniFile ini = new IniFile(settingsPath);
        try {
            ini.loadFile();
        } catch (IOException e) {
            // no settings yet: defaults below
        }
        boolean known = ini.getValue(SECTION, "port").length() > 0;
        port = known ? ini.getValueAsInt(SECTION, "port") : freePort();
        enabled = ini.getValue(SECTION, "enabled").length() == 0 || ini.getValueAsBoolean(SECTION, "enabled");
        if (ini.getValue(SECTION, "aclmode").length() > 0)
            acl.setMode(ini.getValueAsInt(SECTION, "aclmode"));
        String[] patterns = ini.getVariables(ACL_SECTION);
        for (int i = 0; i < patterns.length; i++)
            acl.addPattern(patterns[i]);
        if (!known)
            save();
    }

    private static int freePort() {
        try {
            ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName(BIND_ADDRESS));
            int p = s.getLocalPort();
            s.close();
            return p;
        } catch (IOException e) {
            throw new IllegalStateException("no free port on " + BIND_ADDRESS + ": " + e);
        }
    }

    public synchronized int getPort() {
        return port;
    }

    /** the new port is used from the next start */
    public synchronized void setPort(int port) {
        this.port = port;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public NetworkACL getACL() {
        return acl;
    }

    public synchronized boolean isRunning() {
        return serverSocket != null;
    }

    /** writes port, enabled and ACL to the host's settings file, keeping its other settings */
    public synchronized void save() {
        IniFile ini = new IniFile(settingsPath);
        try {
            ini.loadFile();
        } catch (IOException e) {
            // a new file
        }
        ini.setValue(SECTION, "port", port);
        ini.setValue(SECTION, "enabled", enabled);
        ini.setValue(SECTION, "aclmode", acl.getMode());
        ini.deleteSubject(ACL_SECTION);
        for (Enumeration e = acl.elements(); e.hasMoreElements();)
            ini.setValue(ACL_SECTION, String.valueOf(e.nextElement()), "");
        ini.saveFile();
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
