// Stand-in for the QSM host's interface qlc.qsm.framework.Serviceable (holds named services); not part of PostMaster.
package qlc.qsm.framework;

public interface Serviceable {
    Object getService(String name);
}
