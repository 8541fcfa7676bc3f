// Stand-in for the QSM host's class qlc.qsm.QSMRuntime (the host's registry of managers); not part of PostMaster.
package qlc.qsm;

import java.util.Hashtable;

public class QSMRuntime {
    /** Set by the host when it closes its services in an orderly way. */
    public static boolean isSafeClose = false;

    private static Hashtable managers = new Hashtable();

    /** Answers the manager the host registered under the name, or null. */
    public static Object getManager(String name) {
        return managers.get(name);
    }

    /** Registers a manager of the host (user manager, service managers) under a name. */
    public static void setManager(String name, Object manager) {
        managers.put(name, manager);
    }
}
