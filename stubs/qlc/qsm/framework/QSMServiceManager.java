// Stand-in for the QSM host's class qlc.qsm.framework.QSMServiceManager (the hosted QSMServices); not part of PostMaster.
package qlc.qsm.framework;

public class QSMServiceManager {
    /** The host registers each service it runs; the stand-in looks none up, so it keeps none. */
    public void addService(QSMService service) {
    }
}
