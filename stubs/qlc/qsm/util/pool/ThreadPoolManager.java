// Stand-in for the QSM host's class qlc.qsm.util.pool.ThreadPoolManager; not part of PostMaster.
// Hands out thread pools by name. The pool is PostMaster's own qlc.postmaster.util.pool.ThreadPool,
// which is one shared pool sized by its own configuration.
package qlc.qsm.util.pool;

import java.util.Hashtable;

import qlc.postmaster.util.pool.ThreadPool;

public class ThreadPoolManager {
    private static ThreadPoolManager instance = null;

    /** pool name -> ThreadPool */
    private Hashtable pools = new Hashtable();

    public static synchronized ThreadPoolManager getInstance() {
        if (instance == null) {
            instance = new ThreadPoolManager();
        }
        return instance;
    }

    /** Answers the pool of the configuration's name, set up on first request. */
    public synchronized ThreadPool addThreadPool(ThreadPoolConfiguration config) {
        ThreadPool pool = (ThreadPool) pools.get(config.getName());
        if (pool == null) {
            pool = ThreadPool.getInstance();
            pools.put(config.getName(), pool);
        }
        return pool;
    }
}
