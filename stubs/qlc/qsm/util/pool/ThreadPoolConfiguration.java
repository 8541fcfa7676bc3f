// Stand-in for the QSM host's class qlc.qsm.util.pool.ThreadPoolConfiguration (settings of a named
// thread pool the host keeps); not part of PostMaster.
package qlc.qsm.util.pool;

public class ThreadPoolConfiguration {
    private String name;
    private int maxPoolSize;
    private int maxThreads;
    private int minFreeThreads;
    private int priority;
    private int threadTimeout;

    public ThreadPoolConfiguration(String name, int maxPoolSize, int maxThreads,
            int minFreeThreads, int priority, int threadTimeout) {
        this.name = name;
        this.maxPoolSize = maxPoolSize;
        this.maxThreads = maxThreads;
        this.minFreeThreads = minFreeThreads;
        this.priority = priority;
        this.threadTimeout = threadTimeout;
    }

    String getName() {
        return name;
    }

    public String toString() {
        return name + " pool=" + maxPoolSize + " threads=" + maxThreads + " minFree=" + minFreeThreads
                + " priority=" + priority + " timeout=" + threadTimeout;
    }
}
