// Stand-in for the QSM host's class qlc.qsm.framework.ServiceManager (the host's own servers); not part of PostMaster.
package qlc.qsm.framework;

import java.util.Hashtable;

public class ServiceManager implements Serviceable {
    public static final String HTTP = "HTTP";
    public static final String LDAP = "LDAP";

    private Hashtable services = new Hashtable();

    public Object getService(String name) {
        return services.get(name);
    }

    /** The host registers its servers (HTTPServer, LDAPCore) here. */
    public void addService(String name, Object service) {
        services.put(name, service);
    }
}
