// Stand-in for the QSM host's service window qlc.qsm.QSMWindow; not part of PostMaster.
// No window is shown: the service list is kept and printed to the console.
package qlc.qsm;

import java.util.Hashtable;

public class QSMWindow {
    private static QSMWindow instance = null;

    /** Sub-service name -> its info text. */
    private Hashtable subServices = new Hashtable();
    /** Sub-service name -> Boolean running. */
    private Hashtable running = new Hashtable();

    public static synchronized QSMWindow getInstance() {
        if (instance == null) {
            instance = new QSMWindow();
        }
        return instance;
    }

    public synchronized void addQSMSubService(String name, String info, boolean on) {
        subServices.put(name, info);
        running.put(name, Boolean.valueOf(on));
        System.out.println(name + " " + info + " " + (on ? "on" : "off"));
    }

    public synchronized void setServiceOff(String name) {
        running.put(name, Boolean.FALSE);
        System.out.println(name + " off");
    }
}
