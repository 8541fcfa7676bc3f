/*
 * Keeps a tree of report entries loaded from a file under the archive directory, and builds and
 * writes a fresh root when loading fails. One shared instance comes from getInstance, which also
 * refreshes the static resource table used to build error texts. Lookups walk the root's children
 * by an attribute and leave the last child seen in currentChild. addEntry builds a new entry with
 * nine children and makes it the target of the stamp, set, append and add methods, so it must run
 * before them. Errors go to a shared string holder rather than being thrown.
 */
package qlc.postmaster.mail.report;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;

import postmaster.client.PMConf;
import qlc.postmaster.util.StringValueHolder;
import qlc.qsm.config.Element;
import qlc.qsm.config.QSMConfiguration;
import qlc.qsm.config.WriteConfiguration;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.log.Logger;

public class MailConfig implements ConfigAccess {

        /**
         * Single shared instance, created on the first getInstance call; it is assigned only while
         * it is still null.
         */
        private static MailConfig instance = null;

        /**
         * Static lookup table for message texts, read by getResource; it is reloaded on every
         * getInstance call and stays null if the first load throws.
         */
        private static Hashtable resources = null;

        /**
         * Full path of the configuration file, set in loadConfig and reused by every later read
         * and write.
         */
        private String configPath = "";

        private static String separator = File.separator;

        /**
         * Root of the loaded tree; getCount and getMaxCount parse their values from its
         * attributes.
         */
        private Element root = null;
        /**
         * Cursor shared by findEntry and removeEntry; after a call it points at the last child
         * inspected, which is not necessarily a match.
         */
        private Element currentChild = null;
        /**
         * Entry most recently built by addEntry; every setter and append method below writes into
         * its children, so it is null until addEntry runs.
         */
        private Element entry = null;
        /**
         * Temporary holder for each child element while addEntry builds an entry.
         */
        private Element scratch = null;
        
        /**
         * Turns the tree into a document and writes it to configPath; each loadConfig call makes a
         * new one.
         */
        WriteConfiguration writer;

    /*
     *    private constructor
     */
        private MailConfig() {
                // The constructor is private and getInstance is its only caller, so this load runs
                // once unless loadConfig is later called directly.
                loadConfig();
        }

    /*
     *   factory method for retrieving singlton of MailConfig class;
     */
        public static MailConfig getInstance() {
                // Resources are fetched before the instance check, so each call refreshes the
                // static table even when the instance already exists.
                try {
                        LangResourceWrapper wrapper = null;
                        // When Logger.debugOut is set, the shared PMConf.langWrapper is skipped;
                        // in either case a missing wrapper is replaced by one built from
                        // PMConf.langDict.
                        if (!Logger.debugOut)
                                wrapper = PMConf.langWrapper;
                        if (wrapper == null)
                                wrapper = new LangResourceWrapper(PMConf.langDict);

                        resources = wrapper.getAllResourcesHash(decrypt(""));
                } catch (Exception qe) {
                        // A failure here leaves resources at its previous value, and the instance
                        // is still created or returned below.
                        qe.printStackTrace();
                }

                if (instance == null) {
                        instance = new MailConfig();
                }
                return instance;
        }

        /**
         * Builds configPath from the archive directory and two fixed segments joined by the
         * platform separator, then reads the tree. If reading throws, a new root with two
         * attributes is made and written to that path so the next load finds a file. Messages are
         * shown only when the dashboard is enabled, and the first pair also needs debug mode.
         */
        public void loadConfig() {
                writer = new WriteConfiguration();
                configPath = (new StringBuffer()).append(PMConf.getArchiveDir()).append(separator).append(decrypt("")).append(separator).append(decrypt("")).toString();

                try {

                        this.root = QSMConfiguration.getQSMConfiguration(configPath);
                } catch (Exception ioe) {

                        if (PMConf.dashboardEnabled() && PMConf.debugEnabled)
                        {
                                showError((new StringBuffer(String.valueOf(getResource(decrypt(""))))).append(" ").append(getResource(decrypt(""))).toString());
                                showError((new StringBuffer(String.valueOf(getResource(decrypt(""))))).append(" ").append(getResource(decrypt(""))).toString());
                        }

                        // The fallback root has no parent, and its attributes are set before the
                        // write so the file on disk carries them.
                        this.root = new Element(decrypt(""), null);


                        this.root.setAttribute(decrypt(""), "");
                        this.root.setAttribute(decrypt(""), "");

                        try {
                                // makeDocument must come first, because writeToDisk takes only the
                                // path and saves what the writer already holds.
                                writer.makeDocument(this.root);

                                writer.writeToDisk(configPath);

                                if (PMConf.dashboardEnabled())
                                        showError((new StringBuffer(String.valueOf(getResource(decrypt(""))))).append(" ").append(getResource(decrypt(""))).append(" ").append(getResource(decrypt(""))).toString());
                        } catch (Exception e) {


                                // A write failure is only reported; root stays as the in-memory
                                // fallback either way.
                                if (PMConf.dashboardEnabled())
                                        showError((new StringBuffer(String.valueOf(getResource(decrypt(""))))).append(" ").append(getResource(decrypt(""))).append(" ").append(getResource(decrypt(""))).toString());
                        }
                }
        }


        /**
         * Reloads from configPath only when root is null. Returns false when that reload throws,
         * and reports the error in that case with no dashboard or debug check. Returns true when
         * root was already present or loads.
         */
        public boolean ensureLoaded() {

                if (this.root == null)
                {
                        try
                        {
                                this.root = QSMConfiguration.getQSMConfiguration(configPath);
                        } catch (Exception e) {

                                showError((new StringBuffer(String.valueOf(getResource(decrypt(""))))).append(" ").append(getResource(decrypt(""))).toString());
                return false;
                        }
                }
                return true;
        }

        public Element getRoot() {
                return root;
        }

        public int getCount() {

                // Reads the root attribute and parses it after trimming, so " 7 " gives 7; an
                // empty or non-numeric value makes Integer.parseInt throw NumberFormatException to
                // the caller.
                return (Integer.parseInt(root.getAttributeValue(decrypt("")).trim()));

        }

        public int getMaxCount() {

                // Same parsing rules as getCount; trimEntries loops up to this value and
                // removeEntry compares the count against it.
                return (Integer.parseInt(root.getAttributeValue(decrypt("")).trim()));

        }

        /**
         * Scans the root's children in order and returns the first whose trimmed attribute equals
         * e exactly, case included. Returns null when none match or when reading a child throws;
         * the error is shown only when the dashboard is enabled.
         */
        public Element findEntry(String e) {
                try {

                        Enumeration entries = this.root.getChildren();
                        while (entries.hasMoreElements()) {
                                currentChild = (Element) entries.nextElement();
                                if (this.currentChild.getAttributeValue(decrypt("")).trim().equals(e)) {
                                    return currentChild;
                                }
                        }


                } catch (Exception e1) {
                        if (PMConf.dashboardEnabled())

                                showError((new StringBuffer(String.valueOf(getResource(decrypt(""))))).append(" ").append(getResource(decrypt(""))).append(" ").append(getResource(decrypt(""))).toString());
                }

                return null;
        }

        /**
         * Builds a new entry with root as parent and id i, then gives it nine child elements. The
         * first child starts with the current date plus a fixed suffix, and the rest start with
         * empty data. Storing it in the entry field is what makes it the target of later setter
         * and append calls. Nothing is written to disk here.
         */
        public Element addEntry(String i) {

                try {

                        entry = new Element(decrypt(""), this.root);

                        entry.setAttribute(decrypt(""), i);


                        scratch = new Element(decrypt(""), entry);
                        scratch.setData((new StringBuffer(String.valueOf(currentDate()))).append(decrypt("")).toString());


                        scratch = new Element(decrypt(""), entry);
                        scratch.setData("");


                        scratch = new Element(decrypt(""), entry);
                        scratch.setData("");


                        scratch = new Element(decrypt(""), entry);
                        scratch.setData("");

                        scratch = new Element(decrypt(""), entry);
                        scratch.setData("");


                        scratch = new Element(decrypt(""), entry);
                        scratch.setData("");


                        scratch = new Element(decrypt(""), entry);
                        scratch.setData("");


                        scratch = new Element(decrypt(""), entry);
                        scratch.setData("");


                        scratch = new Element(decrypt(""), entry);
                        scratch.setData("");


                } catch (Exception e) {
                        // On failure the error is shown without any flag check, and the entry
                        // field is returned as it stands, possibly only partly filled.
                        showError((new StringBuffer(String.valueOf(getResource(decrypt(""))))).append(" ").append(getResource(decrypt(""))).toString());
                }

                return entry;
        }

        /**
         * Parses the current count and stores count plus one as text, so "4" becomes "5". Then it
         * rebuilds and writes the whole tree to configPath. Returns true in every case, including
         * when parsing or writing threw and was caught.
         */
        public boolean incrementCount() {

                String count = "";

                try {

                        this.root.setAttribute(decrypt(""), ( count += (getCount() + 1)));
                        writer.makeDocument(this.root);
                        writer.writeToDisk(configPath);

                } catch (Exception e) {
                        if (PMConf.dashboardEnabled() && PMConf.dashboardEnabled() && PMConf.debugEnabled)

                                showError((new StringBuffer(String.valueOf(getResource(decrypt(""))))).append(" ").append(getResource(decrypt(""))).append(" ").append(getResource(decrypt(""))).toString());
                }
                return true;
        }

        /**
         * For each i from 0 up to but not including getMaxCount, finds the entry whose id is the
         * decimal text of i and lowers one numeric attribute by one. With a maximum of 3, entries
         * "0", "1" and "2" each drop by one. getMaxCount is re-read on each pass. The first
         * missing entry or bad number ends the loop through the catch, and earlier decrements stay
         * in place.
         */
        public void trimEntries() {

                try {
                        int i = 0;
                        while (i < getMaxCount()) {

                                findEntry("" + i).setAttribute(decrypt(""), "" + (Integer.parseInt(findEntry("" + i).getAttributeValue(decrypt("")).trim()) - 1));
                                i++;
                        }
                } catch (Exception e) {


                        if (PMConf.debugEnabled)

                                showError((new StringBuffer(String.valueOf(getResource(decrypt(""))))).append(" ").append(getResource(decrypt(""))).append(" ").append(getResource(decrypt(""))).toString());
                }

        }

        /**
         * Returns the first child named child of the entry whose id is entry. The entry must exist
         * and have at least one such child: a null from findEntry or an empty enumeration makes
         * this throw rather than return null.
         */
        public Element findChild(String entry, String child) {

                Element found = null;
                found = findEntry(entry);
                Enumeration enumeration = found.getChildren(child);
                found = (Element) enumeration.nextElement();
                return found;
        }


        // renames every matching entry and removes the renamed children; always reports success
        public boolean removeEntry(String id) {

                // Each child's trimmed attribute is compared with id; deleted only records whether
                // the current child matched and is never returned.
                Enumeration entries = root.getChildren();
                boolean deleted = false;

                while (true) {
                        if (entries.hasMoreElements()) {
                currentChild = (Element) entries.nextElement();
                deleted = currentChild.getAttributeValue(decrypt("")).trim().equals(id);
                if (deleted)
                {

                        currentChild.setName(decrypt(""));
                        root.removeChildren(decrypt(""));
                        }
                }
                else break;
                }


                // Runs after the scan whether or not anything matched: once the count has reached
                // the maximum, trimEntries lowers the numbered entries by one.
                if (getCount() >= getMaxCount())
                        trimEntries();

                return true;
        }



        /**
         * Overwrites one child of the current entry with today's date label followed by hours,
         * minutes and seconds joined with no separator; at 9:05:03 the suffix is " 953".
         */
        public void stampEntryTime() {

                Date date = new Date();
                String time = " " + date.getHours() + "" + date.getMinutes() + "" + date.getSeconds();

                entry.getChild(decrypt("")).setData((new StringBuffer(String.valueOf(currentDate()))).append(time).toString());
        }


        /**
         * Status, detail and target each overwrite one child of the entry built by the last
         * addEntry call; calling them before any addEntry throws because entry is null.
         */
        public void setStatus(String stat) {

                entry.getChild(decrypt("")).setData(stat);
        }

        public void setDetail(String mesg) {

                entry.getChild(decrypt("")).setData(mesg);
        }

        public void setTarget(String targ) {

                entry.getChild(decrypt("")).setData(targ);
        }

        // the number is appended as text to the stored value before parsing
        public void appendValue(int val) {

                // The int is joined to the stored text before parsing, so stored "12" with val 3
                // gives "123". That parses to 123, which is stored back as an Integer.
                entry.getChild(decrypt("")).setData(new Integer(Integer.parseInt(((String) entry.getChild(decrypt("")).getData()) + val)));
        }

        public void appendCount(int count) {

                // Same text joining as appendValue on another child: stored "40" with count 2
                // becomes 402.
                entry.getChild(decrypt("")).setData(new Integer(Integer.parseInt(((String) entry.getChild(decrypt("")).getData()) + count)));
        }

        public void appendTotal(int total) {

                // Same text joining on another child: stored "7" with total 15 becomes 715.
                entry.getChild(decrypt("")).setData(new Integer(Integer.parseInt(((String) entry.getChild(decrypt("")).getData()) + total)));
        }

        public void appendRetries(int retries) {

                // Same text joining on another child: stored "1" with retries 0 becomes 10.
                entry.getChild(decrypt("")).setData(new Integer(Integer.parseInt(((String) entry.getChild(decrypt("")).getData()) + retries)));
        }


        public void addToValue(int val) {

                // Unlike the append methods, this parses the stored text first and then adds, so
                // "12" with val 3 gives 15. The stored text must be a plain integer or parseInt
                // throws.
                entry.getChild(decrypt("")).setData(new Integer(Integer.parseInt(((String) entry.getChild(decrypt("")).getData())) + val));
        }


        private void dumpTree()
        {
                if (root.hasChildren())
                        if (PMConf.debugEnabled)
                                System.out.println((new StringBuffer(String.valueOf(decrypt("")))).append(root.getAttributeValue(decrypt(""))).append(decrypt("")).toString());

                Enumeration entries = root.getChildren();
                while (entries.hasMoreElements()) {
            if (PMConf.debugEnabled)
                                System.out.println((new StringBuffer(String.valueOf(decrypt("")))).append(((Element) entries.nextElement()).getAttributeValue(decrypt(""))).toString());
                }
        }

        /**
         * Looks the key up in the static table filled by getInstance and returns the value
         * trimmed. If the table was never loaded, the lookup throws, the catch leaves value at its
         * empty starting text, and that is returned. With debug enabled, each lookup and its
         * result are printed.
         */
        public String getResource(String key)
        {

                String value = "";
                try {
                        value = (String) resources.get(key);
                } catch (Exception e) {
            if (PMConf.debugEnabled) {
                                System.out.println(decrypt(""));
                                System.out.println((new StringBuffer(String.valueOf(decrypt("")))).append(key).toString());
                                System.out.println(decrypt(""));
            }

                }

                if (PMConf.debugEnabled)
                        System.out.println((new StringBuffer(String.valueOf(decrypt("")))).append(key).append(decrypt("")).append(value.trim()).toString());

                return value.trim();
        }


        private static void showError(String msg) {
                // Errors are handed to the shared StringValueHolder instead of being printed or
                // thrown, so callers learn of failures only by reading that holder.
                StringValueHolder.getInstance().setValue(msg);
        }
        /**
         * Builds a date label from two lookup arrays. day is indexed directly by Calendar.DATE,
         * which runs 1 to 31, so index 0 of its 32 slots is never read. month is indexed by
         * Calendar.MONTH, which runs 0 to 11, and the year is appended as a number. For the 7th
         * day of the third month the result is day[7], then month[2], then the year.
         */
        private String currentDate() {

                String[] month = { decrypt(""), decrypt(""), decrypt(""), decrypt(""), decrypt(""), decrypt(""),
                decrypt(""), decrypt(""), decrypt(""), decrypt(""), decrypt(""), decrypt("")};
                String[] day = {decrypt(""), decrypt(""), decrypt(""), decrypt(""), decrypt(""), decrypt(""),
                decrypt(""), decrypt(""), decrypt(""), decrypt(""), decrypt(""), decrypt(""), decrypt(""),
                decrypt(""), decrypt(""), decrypt(""), decrypt(""), decrypt(""), decrypt(""),
                decrypt(""), decrypt(""),
                decrypt(""), decrypt(""), decrypt(""), decrypt(""), decrypt(""), decrypt(""),
                decrypt(""), decrypt(""), decrypt(""), decrypt(""), decrypt("")};

                Calendar cal = new GregorianCalendar();
                return (new StringBuffer(String.valueOf(day[cal.get(Calendar.DATE)]))).append("").append(month[cal.get(Calendar.MONTH)]).append("").append(cal.get(Calendar.YEAR)).toString();
        }

        // XOR-decodes an obfuscated literal with a rotating five-character key
        private static String decrypt(String s)
        {
                // Each character is XORed with one of five fixed key characters picked by index
                // modulo 5, so index 5 reuses the key of index 0. The result keeps the input's
                // length, and applying the method twice gives back the input.
                char ac[] = s.toCharArray();
                int i = ac.length;
                for(int j = 0; j < i; j++)
                {
                        char c = ac[j];
                        char c2;
                        switch(j % 5)
                        {
                        case 0: // '\0'
                                c2 = '6';
                                break;

                        case 1: // '\001'
                                c2 = 'C';
                                break;

                        case 2: // '\002'
                                c2 = 'S';
                                break;

                        case 3: // '\003'
                                c2 = '9';
                                break;

                        case 4: // '\004'
                        default:
                                c2 = '{';
                                break;
                        }
                        char c3 = (char)(c ^ c2);
                        ac[j] = c3;
                }

                return new String(ac);
        }
}
