// Stand-in for the QSM host's interface qlc.qsm.framework.RunTime (the runtime of a hosted service); not part of PostMaster.
package qlc.qsm.framework;

public interface RunTime {
    void start();

    void shutdown();

    /** The session manager of the service's web pages. */
    Object getSManager(String id);
}
