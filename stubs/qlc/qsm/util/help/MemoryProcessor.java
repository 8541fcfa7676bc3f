// Stand-in for the QSM host's class qlc.qsm.util.help.MemoryProcessor: the host's store of the fields of
// an accepted licence; not part of PostMaster. The stand-in host accepts no licence, so the store stays
// empty and every field reads "".
package qlc.qsm.util.help;

import java.util.Hashtable;

public class MemoryProcessor {
    private static MemoryProcessor instance = null;

    /** Licence field name -> value, as an accepted licence put them; empty here. */
    private Hashtable blocks = new Hashtable();

    public static synchronized MemoryProcessor getInstance() {
        if (instance == null) {
            instance = new MemoryProcessor();
        }
        return instance;
    }

    /** The licence field of the key, "" if there is none. */
    public String getMemoryBlocks(String key) {
        String value = (String) blocks.get(key);
        return value == null ? "" : value;
    }
}
