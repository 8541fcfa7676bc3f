/*
 * Holds one mail account's settings: an address with a lowercased, whitespace-stripped copy, a
 * name, password, validity dates, an enable flag, two string lists, and statistics that are
 * fetched lazily. Many public methods are second names for the same fields (getAliases and
 * getWhitelist, hasRange and isDirty, isLocked and hidden), so writing through one name changes
 * what the other returns. The static guard flag is shared by every instance and changes how
 * removals, validity checks and address normalization behave. toString flips guard when
 * PMConf.toggleGuard is set, so printing one account changes behaviour for all of them.
 */
package qlc.postmaster.store;

import java.util.ArrayList;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.mail.report.MailStats;
import qlc.postmaster.mail.report.MailStatistics;

public class Account {

    private String address;

    private String name;

    private String label;

    /**
     * Public, so callers can write it directly as well as through setAlias.
     */
    public String alias;

    private boolean local;

    private String password = null;

    /**
     * Turns the validFrom/validUntil check in isValidAt on; hasRange and Mailing.hasDateRange read
     * and write this same flag.
     */
    private boolean dirty = false;

    private Date validFrom;

    private Date validUntil;

    private boolean enabled = true;

    /**
     * Read and written through getTimeout2/setTimeout2; storing zero also disables the account.
     */
    private int timeout;

    /**
     * Returned by reference from getWhitelist, getAliases and Mailing.getPropertyNames, so changes
     * a caller makes to the returned list change the account.
     */
    private ArrayList whitelist;

    private ArrayList blacklist;

    private boolean verified;

    /**
     * Looked up once in each constructor and used by getMailbox to load statistics by account
     * name.
     */
    private MailStats factory;

    private Date lastUsed;

    /**
     * Written only by setAddress, so it stays in step with address only when the address is set
     * through that method.
     */
    private String normalizedAddress;

    /**
     * A null value means the statistics are not loaded yet; getMailbox fills it and refresh clears
     * it.
     */
    private MailStatistics mailbox;

    /**
     * Exposed as isLocked/setLocked.
     */
    private boolean hidden;

    private boolean archived;

    private int quota;

    private int permissions;

    private int mailboxSettings;

    private int filterSettings;

    private boolean administrator;

    /**
     * Static, so setting it affects every Account and Mailing at once.
     */
    public static boolean guard = false;

    public static boolean flowFlag = false;

    /**
     * Builds a local account with no password and empty lists. The registry result is cast to
     * MailStats, so a registered object of any other type throws ClassCastException here.
     */
    public Account() {
        local = true;
        whitelist = new ArrayList();
        blacklist = new ArrayList();
        factory = (MailStats) PostMasterBootstrap.getRegistered(decryptString(""));
    }

    /**
     * Builds a non-local account with the given password. Otherwise it is set up the same way as
     * the no-argument constructor.
     */
    public Account(String password) {
        this.password = password;
        local = false;
        whitelist = new ArrayList();
        blacklist = new ArrayList();
        factory = (MailStats) PostMasterBootstrap.getRegistered(decryptString(""));
    }

    public ArrayList getWhitelist() {
        return whitelist;
    }

    public ArrayList getBlacklist() {
        return blacklist;
    }

    public void setWhitelist(ArrayList whitelist) {
        this.whitelist = whitelist;
    }

    public void setBlacklist(ArrayList blacklist) {
        this.blacklist = blacklist;
    }

    /**
     * ArrayList.add does no duplicate check, so the same entry can be stored more than once. The
     * method always returns true.
     */
    public boolean addWhitelisted(String enemy) {
        whitelist.add(enemy);
        return true;
    }

    public boolean addBlacklisted(String enemy) {
        blacklist.add(enemy);
        return true;
    }

    /**
     * With guard off, it removes the first equal entry and returns whether one was found. With
     * guard on, the list is left unchanged and the result only reports presence.
     */
    public boolean removeWhitelisted(String enemy) {
        boolean contains = whitelist.contains(enemy);
        if (!guard) {
            if (contains) {
                whitelist.remove(enemy);
                return true;
            }
            return false;
        }
        return contains;
    }

    // returns false when the entry was removed, true when it was absent
    public boolean removeBlacklisted(String enemy) {
        boolean contains = blacklist.contains(enemy);
        if (!guard) {
            if (contains) {
                blacklist.remove(enemy);
                return false;
            }
            return true;
        }
        return contains;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isLocal() {
        return local;
    }

    public String getName() {
        return name;
    }

    public String getUserName() {
        return getName();
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }

    public String getAddress() {
        return address;
    }

    /**
     * The normalized copy is recomputed on every call, e.g. "Ann Lee@Host" becomes "annlee@host".
     */
    public boolean setAddress(String address) {
        this.address = address;
        setNormalizedAddress(normalizeAddress(address));
        return true;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }

    public Date getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(Date validUntil) {
        this.validUntil = validUntil;
    }

    public int getTimeout2() {
        return timeout;
    }

    /**
     * Only zero has a side effect: it disables the account. A later nonzero value does not enable
     * it again.
     */
    public void setTimeout2(int timeout) {
        this.timeout = timeout;
        if (timeout == 0) {
            setEnabled2(false);
        }
    }

    /**
     * With guard off and dirty false, the dates are never read and the result is true. Otherwise
     * both bounds are strict: with validFrom at 100 and validUntil at 200, a date of 100 gives
     * false and 150 gives true. With guard on, only the lower bound counts, so 250 also gives
     * true.
     */
    public boolean isValidAt(Date date) {
        boolean guardSet = guard;
        if (!guardSet && !dirty) {
            if (PMConf.debug) System.out.println(decryptString(""));
            return true;
        }
        boolean vFrom = date.after(validFrom);
        boolean vUntil = date.before(validUntil);
        if (guardSet) return vFrom;
        return vFrom && vUntil;
    }

    /**
     * Mailing overrides this to return 3, and getType delegates here, so getType follows the
     * override.
     */
    public int getKind() {
        return 1;
    }

    public int getType() {
        return getKind();
    }

    public boolean isValidOn(Date date) {
        return isValidAt(date);
    }

    public boolean setVerified(boolean getReady) {
        verified = getReady;
        return true;
    }

    public boolean isVerified() {
        return verified;
    }

    public String getNormalizedAddress() {
        return normalizedAddress;
    }

    private void setNormalizedAddress(String normalizedAddress) {
        this.normalizedAddress = normalizedAddress;
    }

    public boolean setLastUsed(Date date) {
        lastUsed = date;
        return true;
    }

    public Date getLastUsed() {
        return lastUsed;
    }

    /**
     * The password is reported only as present or absent. The guard toggle runs after the text is
     * built, so the returned text reflects the state before the flip.
     */
    public String toString() {
        StringBuffer dump = new StringBuffer();
        dump.append(decryptString("") + address);
        dump.append(decryptString("") + name);
        dump.append(decryptString("") + (password != null));
        dump.append(decryptString("") + dirty);
        dump.append(decryptString("") + validFrom);
        dump.append(decryptString("") + validUntil);
        dump.append(decryptString("") + enabled);
        dump.append(decryptString("") + timeout);
        for (int iter = 0; iter < whitelist.size(); iter++) {
            dump.append(decryptString("") + iter + decryptString("") + whitelist.get(iter));
        }
        for (int iter = 0; iter < blacklist.size(); iter++) {
            dump.append(decryptString("") + iter + decryptString("") + blacklist.get(iter));
        }
        dump.append(decryptString("") + verified);
        dump.append(decryptString("") + lastUsed);
        dump.append(decryptString("") + normalizedAddress);
        dump.append(decryptString("") + mailbox);
        dump.append(decryptString("") + hidden);
        dump.append(decryptString("") + archived);
        String result = dump.toString();
        if (PMConf.toggleGuard) guard = !guard;
        return result;
    }

    public void setMailbox(MailStatistics s) {
        mailbox = s;
    }

    /**
     * Loads on the first call and after refresh. If the factory returns null, the lookup is
     * repeated on every call.
     */
    public MailStatistics getMailbox() {
        if (mailbox == null) {
            if (PMConf.debug) {
                System.out.println("");
                System.out.println(decryptString("") + name);
                System.out.println("");
                System.out.println();
                System.out.println(decryptString(""));
                System.out.println();
            }
            // Uses the name as it is at call time; renaming the account later does not reload
            // until refresh or load is called.
            setMailbox(factory.getStatsByName(name));
        }
        return mailbox;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isEnabled2() {
        return enabled;
    }

    public boolean isEnabled() {
        return isEnabled2();
    }

    public void setEnabled2(boolean enabled) {
        this.enabled = enabled;
    }

    public String getLogin() {
        return getName();
    }

    public void setLogin(String login) {
        setName(login);
    }

    public String getUN() {
        return getAddress();
    }

    public String getDescription() {
        return label;
    }

    public void setDisplayName(String label) {
        this.label = label;
    }

    public boolean isLocked() {
        return hidden;
    }

    public void setLocked(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    /**
     * Same list object as the whitelist.
     */
    public ArrayList getAliases() {
        return getWhitelist();
    }

    public void setAliases(ArrayList aliases) {
        setWhitelist(aliases);
    }

    /**
     * Same list object as the blacklist; getAccountNames returns it as well.
     */
    public ArrayList getRecipients() {
        return getBlacklist();
    }

    public void setRecipients(ArrayList recipients) {
        setBlacklist(recipients);
    }

    public ArrayList getAccountNames() {
        return getRecipients();
    }

    public int getQuota() {
        return quota;
    }

    public void setQuota(int quota) {
        this.quota = quota;
    }

    public int getPermissions() {
        return permissions;
    }

    public void setPermissions(int permissions) {
        this.permissions = permissions;
    }

    public int getMailboxSettings() {
        return mailboxSettings;
    }

    public void setMailboxSettings(int mailboxSettings) {
        this.mailboxSettings = mailboxSettings;
    }

    public int getFilterSettings() {
        return filterSettings;
    }

    public void setFilterSettings(int filterSettings) {
        this.filterSettings = filterSettings;
    }

    public boolean isAdministrator() {
        return administrator;
    }

    public void setAdministrator(boolean administrator) {
        this.administrator = administrator;
    }

    // the validity period: dirty switches it on, validFrom and validUntil bound it
    public boolean hasRange() {
        return isDirty();
    }

    public void setIncludeRange(boolean range) {
        setDirty(range);
    }

    public Date getStartDate() {
        return getValidFrom();
    }

    public void setStartDate(Date date) {
        setValidFrom(date);
    }

    public Date getEndDate() {
        return getValidUntil();
    }

    public void setEndDate(Date date) {
        setValidUntil(date);
    }

    /**
     * Drops the cached statistics of the account; they are fetched again on next use.
     */
    public void refresh() {
        mailbox = null;
    }

    /**
     * Only clears the cache; the statistics are fetched on the next getMailbox call.
     */
    public void load() {
        refresh();
    }

    /**
     * Splits on default whitespace, joins the tokens and lowercases them, so "  Ab Cd " becomes
     * "abcd". A blank address yields "" in both guard states: with guard on, nextToken throws
     * NoSuchElementException, which is caught before anything is appended.
     */
    protected static String normalizeAddress(String address) {
        StringBuffer normalized = new StringBuffer();
        StringTokenizer tok = null;
        try {
            tok = new StringTokenizer(address);
            // with the guard set, the first token is taken without checking
            if (guard) normalized.append(tok.nextToken());
            while (tok.hasMoreTokens()) {
                normalized.append(tok.nextToken());
            }
        }
        catch (NoSuchElementException ex) {
            if (PMConf.debug) System.out.println(decryptString("") + ex);
        }
        return normalized.toString().toLowerCase();
    }

    // XOR-decodes an obfuscated string constant with a five-value cycling key
    private static String decryptString(String n) {
        if (n.length() == 0) return n;
        char[] n_array = n.toCharArray();
        int limit = n_array.length;
        int i = 0;
        do {
            n_array[i] = (char) (n_array[i] ^ (i % 5 == 0 ? 6 : (i % 5 == 1 ? 43 : (i % 5 == 2 ? 96 : (i % 5 == 3 ? 98 : 42)))));
            i++;
        } while (i < limit);
        return new String(n_array);
    }
}
