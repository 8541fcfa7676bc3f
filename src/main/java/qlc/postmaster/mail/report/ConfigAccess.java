/*
 * Declares the operations on a stored tree of report entries. They cover loading the root, reading
 * and raising a count against a maximum, and finding, adding, trimming and removing entries. The
 * remaining methods write fields of one entry, and MailConfig implements them all.
 */
package qlc.postmaster.mail.report;

import qlc.qsm.config.Element;

public interface ConfigAccess {
    public boolean ensureLoaded();

    public Element getRoot();

    public int getCount();
    public int getMaxCount();

    public Element findEntry(String id);

    public Element addEntry(String id);

    public boolean incrementCount();
            public void trimEntries();
                public Element findChild(String what, String who);
                public boolean removeEntry(String id);
                        /**
                         * The stamp, set, append and add methods take no entry id; in MailConfig
                         * they act on the entry built by the latest addEntry call.
                         */
                        public void stampEntryTime();
                        public void setStatus(String stat);
            public void setDetail(String mesg);
                        public void setTarget(String targ);

    public void appendValue(int v);
    public void appendCount(int c);
    public void appendTotal(int t);

                public void appendRetries(int r);
        
        public void addToValue(int m);


}
