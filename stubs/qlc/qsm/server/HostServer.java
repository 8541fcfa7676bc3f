// Part of the stand-ins for the QSM host's servers, qlc.qsm.server.HTTPServer and
// qlc.qsm.server.ldap.ldapv3.LDAPCore (the host program is not served by any registry): the settings both keep
// in the host's settings file, each under a section of its own: port, enabled and network ACL (its mode, and
// its patterns in the section's name + "ACL"). Missing settings get their defaults: enabled, and a free
// non-privileged port on this machine (loopback), which is then written to the file.
package qlc.qsm.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Enumeration;
import qlc.qsm.framework.NetworkACL;
import qlc.qsm.util.IniFile;

public abstract class HostServer {

    protected static final String BIND_ADDRESS = "127.0.0.1";

    private final String settingsPath;
    private final String section;
    private final String aclSection;
    protected int port;
    protected boolean enabled;
    protected NetworkACL acl = new NetworkACL();

    /**
     * @param settingsPath the host's settings file
     * @param section      the server's section in it
     */
    protected HostServer(String settingsPath, String section) {
        this.settingsPath = settingsPath;
        this.section = section;
        this.aclSection = section + "ACL";
        IniFile ini = new IniFile(settingsPath);
        try {
            ini.loadFile();
        } catch (IOException e) {
            // no settings yet: defaults below
        }
        boolean known = ini.getValue(section, "port").length() > 0;
        port = known ? ini.getValueAsInt(section, "port") : freePort();
        enabled = ini.getValue(section, "enabled").length() == 0 || ini.getValueAsBoolean(section, "enabled");
        if (ini.getValue(section, "aclmode").length() > 0)
            acl.setMode(ini.getValueAsInt(section, "aclmode"));
        String[] patterns = ini.getVariables(aclSection);
        for (int i = 0; i < patterns.length; i++)
            acl.addPattern(patterns[i]);
        load(ini, section);
        if (!known)
            save();
    }

    /**
     * reads the server's own settings from its section; called by the constructor, before the
     * server's field initializers run (so the fields it sets have none)
     */
    protected void load(IniFile ini, String section) {
    }

    /** writes the server's own settings to its section */
    protected void save(IniFile ini, String section) {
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

    public NetworkACL getACL() {
        return acl;
    }

    /** writes the settings to the host's settings file, keeping its other settings */
    public synchronized void save() {
        IniFile ini = new IniFile(settingsPath);
        try {
            ini.loadFile();
        } catch (IOException e) {
            // a new file
        }
        ini.setValue(section, "port", port);
        ini.setValue(section, "enabled", enabled);
        ini.setValue(section, "aclmode", acl.getMode());
        save(ini, section);
        ini.deleteSubject(aclSection);
        for (Enumeration e = acl.elements(); e.hasMoreElements();)
            ini.setValue(aclSection, String.valueOf(e.nextElement()), "");
        ini.saveFile();
    }
}
