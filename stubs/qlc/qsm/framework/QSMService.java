// Stand-in for the QSM host's interface qlc.qsm.framework.QSMService (a service the host runs); not part of PostMaster.
package qlc.qsm.framework;

public interface QSMService {
    String getFullName();

    boolean startService();

    boolean stopService();

    void init();

    void setDashBoardStatus(boolean on);

    boolean load();

    Object getRuntime();
}
