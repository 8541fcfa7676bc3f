// Stand-in for the QSM host's class qlc.qsm.util.help.MemoryProcessor: the host's store of the fields of
// an accepted licence; not part of PostMaster. The stand-in host accepts no licence, so it holds no fields
// and every field reads "".
package qlc.qsm.util.help;

public class MemoryProcessor {
    private static MemoryProcessor instance = null;

    public static synchronized MemoryProcessor getInstance() {
        if (instance == null) {
            instance = new MemoryProcessor();
        }
        return instance;
    }

    /** The licence field of the key: "" for every key, as no licence is accepted. */
    public String getMemoryBlocks(String key) {
        return "";
    }
}
