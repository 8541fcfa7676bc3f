// Stand-in for the QSM host's class qlc.qsm.QSMConf (the host's static settings); not part of PostMaster.
package qlc.qsm;

import java.awt.GraphicsEnvironment;

import qlc.qsm.util.connpool.DBConnectionPoolManager;

public class QSMConf {
    /** The host's JDBC connection pools. */
    public static DBConnectionPoolManager DBCM = DBConnectionPoolManager.getInstance();

    /** Screen position of the next service window the host places. */
    public static int leftPos = 0;
    public static int topPos = 0;

    private static final int LT_STEP = 20;

    /** The stand-in host runs PostMaster alone unless -Dqsm.pmonly=false is given. */
    public static boolean isPMOnlyMode() {
        String value = System.getProperty("qsm.pmonly");
        return value == null || Boolean.valueOf(value).booleanValue();
    }

    /** The dashboard is shown when a display is there, unless -Dqsm.dashboard says otherwise. */
    public static boolean getDashBoardState() {
        if (GraphicsEnvironment.isHeadless()) {
            return false;
        }
        String value = System.getProperty("qsm.dashboard");
        return value == null || Boolean.valueOf(value).booleanValue();
    }

    /** The edition the host was started with (-Dqsm.edition); none given is "". */
    public static String getPMEdition() {
        return System.getProperty("qsm.edition", "");
    }

    public static void AddServiceStatus(String service, String status) {
        System.out.println(service + " " + status);
    }

    /** Moves the place of the next window down and right. */
    public static void incrementLT() {
        leftPos += LT_STEP;
        topPos += LT_STEP;
    }
}
