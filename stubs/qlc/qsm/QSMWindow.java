// Stand-in for the QSM host's service window qlc.qsm.QSMWindow; not part of PostMaster.
// No window is shown: the services are printed to the console.
package qlc.qsm;

public class QSMWindow {
    private static QSMWindow instance = null;

    public static synchronized QSMWindow getInstance() {
        if (instance == null) {
            instance = new QSMWindow();
        }
        return instance;
    }

    public synchronized void addQSMSubService(String name, String info, boolean on) {
        System.out.println(name + " " + info + " " + (on ? "on" : "off"));
    }

    public synchronized void setServiceOff(String name) {
        System.out.println(name + " off");
    }
}
