// Stand-in for the QSM host's class qlc.qsm.framework.QSMServiceManager (the hosted QSMServices); not part of PostMaster.
package qlc.qsm.framework;

import java.util.Hashtable;

public class QSMServiceManager implements Serviceable {
    private Hashtable services = new Hashtable();

    public Object getService(String name) {
        return services.get(name);
    }

    /** The host registers each service it runs under the service's name. */
    public void addService(QSMService service) {
        services.put(service.getName(), service);
    }
}
