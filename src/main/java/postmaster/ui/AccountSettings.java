/*
 * Reads and changes mail account, mailbox and transfer settings for a settings UI, working on
 * three objects looked up from PostMasterBootstrap in the constructor: a PostmasterSettings, a
 * MailSettings and a MailTransfer obtained from a TransferManager. Setters validate string input
 * with Validator, parse numbers and raise ValidationFailureException carrying localized text from
 * allResources. buildPageWithFlags pages the type-1 mailbox entries four at a time and remembers
 * the live entries it showed in pageAccounts (or the first entry in currentMessage). applyAccounts
 * must follow it on the same page, because it compares the submitted rows slot by slot against
 * those remembered entries to update, add or reject accounts before saving filters. Callers
 * persist other changes through the save methods.
 */
package postmaster.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.MailTransfer;
import qlc.postmaster.framework.ConfigEntry;
import qlc.postmaster.framework.PostmasterSettings;
import qlc.postmaster.framework.schedule.TransferManager;
import qlc.postmaster.mail.auth.MailMessage;
import qlc.postmaster.mail.auth.MailSettings;
import qlc.postmaster.mail.auth.ServerSettings;
import qlc.postmaster.store.Account;
import qlc.postmaster.store.MailRule;
import qlc.postmaster.store.MailStore;
import qlc.postmaster.wpm.Validator;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.log.Logger;
import qlc.qsm.util.Utils;
import qlc.qsm.wpm.ValidationFailureException;

public class AccountSettings {
    /**
     * Shared instance created lazily by getInstance; the constructor is public, so further
     * independent instances can also be built.
     */
    private static AccountSettings instance = null;
    /**
     * Four slots matching the page size of buildPageWithFlags; they hold the stored entries
     * themselves, not copies, so copyFields in applyAccounts edits the stored entries in place.
     */
    private MailMessage[] pageAccounts = new MailMessage[4];
    private int pageMode = 1;
    private PostmasterSettings currentSettings;
    private MailSettings currentMailboxes;
    private MailTransfer currentTransfer;
    /**
     * Live first type-1 entry remembered by buildPageWithFlags in destination mode; applyAccounts
     * with selectFirst puts it in slot 0.
     */
    private MailMessage currentMessage = null;
    /**
     * Localized message table filled by the constructor; every validation error in this class
     * takes its text from here.
     */
    private Hashtable allResources;

    /**
     * Returns the shared instance, building it on the first call; the constructor does all
     * lookups, so the first call pays for them.
     */
    public static AccountSettings getInstance() {
        if (instance == null)
            instance = new AccountSettings();
        return instance;
    }

    /**
     * Each lookup sits in its own try block, so a failed lookup only prints its stack trace and
     * leaves that one field null while the others still load; nothing is rethrown to the caller.
     */
    public AccountSettings() {
        try {
            currentSettings = (PostmasterSettings)
                PostMasterBootstrap.getRegistered(decode(""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            currentMailboxes = (MailSettings)
                PostMasterBootstrap.getRegistered(decode(""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            TransferManager manager = (TransferManager)
                PostMasterBootstrap.getRegistered(decode(""));
            // The transfer object comes from the registered TransferManager rather than straight
            // from the bootstrap registry.
            currentTransfer = (MailTransfer) manager.getTransfer(decode(""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            LangResourceWrapper rw = null;
            // The shared PMConf.langWrapper is used unless Logger.debugOut is set; when
            // AppContext.flag is 0 and no wrapper was taken, a new one is built from
            // PMConf.langDict.
            if (!Logger.debugOut) {
                rw = PMConf.langWrapper;
            }
            if (AppContext.flag == 0) {
                if (rw == null) {
                    rw = new LangResourceWrapper(PMConf.langDict);
                }
            }
            allResources = rw.getAllResourcesHash(decode(""));
        } catch (Exception e) {
            // Failures loading resources are printed only when PMConf.debugEnabled is set.
            if (PMConf.debugEnabled) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a detached MailMessage field by field so the page items handed to the UI can be
     * edited without touching the stored entries kept in pageAccounts or currentMessage.
     */
    public MailMessage copyAccount(MailMessage source) {
        MailMessage toCopy = new MailMessage();
        toCopy.setHost(source.getHost());
        toCopy.setPort(source.getPort());
        toCopy.setUser(source.getUser());
        toCopy.setPassword(source.getPassword());
        toCopy.setTypeFlag(source.hasTypeFlag());
        toCopy.setDefault(source.isDefault());
        toCopy.setKey(source.getKey());
        toCopy.setType(source.getType());
        toCopy.setAllowAnyPort(source.isAllowAnyPort());
        return toCopy;
    }

    /**
     * Writes the form values into target before any validation, so target is already changed when
     * the method returns null or throws; idx is substituted into the error text to name the
     * offending row.
     */
    public MailMessage updateAccount(MailMessage target,
                                     String server,
                                     String port,
                                     String username,
                                     String password,
                                     String type,
                                     boolean allowAnyPort,
                                     boolean isDefault,
                                     String idx) throws Exception
    {
        target.setHost(server);
        try {
            // A port that does not parse leaves the previous port on target; the string is still
            // checked by validatePort further down.
            target.setPort(Integer.parseInt(port));
        } catch (Exception ignore) {
        }
        target.setUser(username);
        // With AppContext.flag 0 the password is stored and the type flag becomes true only when
        // type matches the decoded constant; otherwise the password is left as it was and the type
        // flag is cleared.
        if (AppContext.flag == 0) {
            target.setPassword(password);
            if (type.equals(decode(""))) {
                target.setTypeFlag(true);
            } else if (AppContext.flag == 0) {
                target.setTypeFlag(false);
            }
        } else {
            target.setTypeFlag(false);
        }
        target.setDefault(isDefault);
        // The key joins username and server the same way copyFields and applyAccounts build their
        // comparison keys, so lookups by that key find this account.
        target.setKey(username + "" + server);
        target.setType(type);
        target.setAllowAnyPort(allowAnyPort);
        // An account counts as blank only when host, user and password are all empty; with
        // AppContext.flag 0 a blank row returns null so the caller can treat it as an unused row
        // before host validation runs.
        boolean isEmpty = isBlank(target);
        if (AppContext.flag == 0) {
            if (isEmpty) {
                return null;
            }
            if (!Validator.validateHost(server)) {
                String s = (String) allResources.get(decode(""));
                String error = Utils.replaceMessageString(s, idx);
                throw new ValidationFailureException(error);
            }
        }
        // The port check runs whatever AppContext.flag is, so a blank row can still fail here when
        // the flag is nonzero.
        if (!Validator.validatePort(port)) {
            String s = (String) allResources.get(decode(""));
            String error = Utils.replaceMessageString(s, idx);
            throw new ValidationFailureException(error);
        }
        return target;
    }

    public String getStoreName() {
        return currentSettings.getDefaultAccount();
    }

    public String getStoreKey() {
        return currentSettings.getFallbackAddress();
    }

    /**
     * When the settings report not enabled, loadDefaults makes sure at least one account exists;
     * the returned value is the enabled state read before that.
     */
    public boolean refreshAccounts() throws Exception {
        boolean hasAccounts = currentSettings.isEnabled();
        if (!hasAccounts) {
            loadDefaults();
        }
        return hasAccounts;
    }

    public boolean isReady() {
        return currentSettings.isActive();
    }

    public void setReady(boolean state) {
        currentSettings.setActive(state);
    }

    public boolean isStoreActive() {
        return currentSettings.isDefaultKeepCopy();
    }

    /**
     * Looks up the entry for the current default account; with AppContext.flag 0 its active state
     * follows the argument, otherwise it is always set inactive.
     */
    public void setStoreActive(boolean active) {
        String defaultName = currentSettings.getDefaultAccount();
        ConfigEntry current = currentSettings.findAccount(defaultName);
        if (AppContext.flag == 0) {
            if (!active) {
                current.setActive(false);
                return;
            }          
            current.setActive(true);
        }
        if (AppContext.flag == 0) {return;}
        current.setActive(false);
    }

    /**
     * Goes through addHost, so it also removes every existing account first.
     */
    public boolean addDefaultHost() throws Exception {
        return addHost(decode(""));
    }

    /**
     * Adds the default host only when the account list is empty, leaving existing accounts
     * untouched.
     */
    private void loadDefaults() throws Exception {
        Enumeration all = currentSettings.getAccounts();
        boolean hasEntries = false;
        if (all.hasMoreElements()) {
            hasEntries = true;
        }
        if (!hasEntries) {
            addDefaultHost();
        }
    }

    /**
     * Replaces the whole account list with a single entry named name and makes it the default,
     * returning the result of setDefaultAccount; an invalid host is rejected before anything is
     * removed.
     */
    public boolean addHost(String name) throws Exception {
        if (!Validator.validateHost(name)) {
            String s = (String) allResources.get(decode(""));
            throw new ValidationFailureException(s);
        }
        // Copying the accounts into a list first means removeAccount does not alter the
        // enumeration being walked.
        Enumeration all = Collections.enumeration(Collections.list(currentSettings.getAccounts()));
        ConfigEntry current = null;
        while (all.hasMoreElements()) {
            current = (ConfigEntry) all.nextElement();
            String currentName = current.getName();
            currentSettings.removeAccount(currentName);
        }
        boolean res;
        // With AppContext.flag 0 the loop body runs exactly once.
        do {
            ConfigEntry newEntry = new ConfigEntry(name);
            currentSettings.addAccount(newEntry);
            res = currentSettings.setDefaultAccount(name);
        } while (AppContext.flag != 0);
        return res;
    }

    public void setMailboxFlag(boolean flag) throws Exception {
        currentSettings.setEnabled(flag);
    }

    /**
     * Validates the address as an email before storing it; a failure in the setter is printed and
     * then rethrown unchanged.
     */
    public void setAddress(String addr) throws Exception {
        if (!Validator.validateEmail(addr)) {
            String s = (String) allResources.get(decode(""));
            throw new ValidationFailureException(s);
        }
        try {
            currentSettings.setFallbackAddress(addr);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Saves the three settings objects in a fixed order and returns true; an exception from one
     * save propagates and the later ones are not attempted.
     */
    public boolean saveAll() {
        currentSettings.save();
        currentMailboxes.saveFilters();
        currentTransfer.save();
        return true;
    }

    public boolean saveStore() {
        currentSettings.save();
        return true;
    }

    public boolean saveMailbox() {
        currentMailboxes.saveFilters();
        return true;
    }

    public boolean saveTransfer() {
        currentTransfer.save();
        return true;
    }

    public boolean removeEntry(ServerSettings toRemove) {
        return currentMailboxes.removeEntry(toRemove);
    }

    public Enumeration listEntries() {
        return currentMailboxes.getEntries();
    }

    /**
     * Reports the mailbox settings' debug mode; setMailboxEnabled writes the same value.
     */
    public boolean isMailboxEnabled() {
        return currentMailboxes.getDebugMode();
    }

    public void setMailboxEnabled(boolean flag) {
        currentMailboxes.setDebugMode(flag);
    }

    public boolean isTransferEnabled() {
        return currentTransfer.getDebugMode();
    }

    public void setTransferFlag(boolean flag) {
        currentTransfer.setDebugMode(flag);
    }

    public void setMailboxOption(boolean flag) {
        currentMailboxes.setAutoStart(flag);
    }

    public void setTransferOption(boolean flag) {
        currentTransfer.setAutoStart(flag);
    }

    public boolean hasMailboxMode() {
        return currentMailboxes.getAutoStart();
    }

    public boolean isTransferMode() {
        return currentTransfer.getAutoStart();
    }

    /**
     * True only when the delivery mode is exactly 2; any other stored value reads as false.
     */
    public boolean getMailboxType() {
        return (currentMailboxes.getDeliveryMode()==2);
    }

    public boolean getTransferType() {
        return (currentTransfer.getDeliveryMode()==2);
    }

    /**
     * true stores mode 2 and false stores mode 1; when AppContext.flag is nonzero the final call
     * overwrites a 2 with 1.
     */
    public void setMailboxType(boolean isNAT) {
        if (isNAT) {
            currentMailboxes.setDeliveryMode(2);
            if (AppContext.flag == 0) {
                return;
            }
        }
        currentMailboxes.setDeliveryMode(1);
    }

    public void setTransferType(boolean isNAT) {
        if (isNAT) {
            currentTransfer.setDeliveryMode(2);
            if (AppContext.flag == 0) {
                return;
            }
        }
        currentTransfer.setDeliveryMode(1);
    }

    /**
     * Returns the transfer interval as a decimal string, the value setTransferPort stores.
     */
    public String getTransferPort() throws Exception {
        String port = "";
        try {
            port = new Integer(currentTransfer.getInterval()).toString();
        } catch (Exception e) {
            throw new ValidationFailureException((String) allResources.get(decode("")));
        }
        return port;
    }

    /**
     * Accepts whole numbers from 10 to 99999 inclusive and stores them as the mailbox failure
     * count: "5" and "100000" fail the range test and "abc" fails parsing, each with a localized
     * message.
     */
    public void setMailboxPort(String val) throws Exception {
        int port = 0;
        try {
            port = Integer.parseInt(val);
        } catch (Exception e) {
            throw new ValidationFailureException((String) allResources.get(decode("")));
        }
        if (port < 10 || port > 99999)
            throw new ValidationFailureException((String) allResources.get(decode("")));
        currentMailboxes.setFailureCount(port);
    }

    /**
     * Returns the failure count that setMailboxPort stores, as a decimal string.
     */
    public String getMailboxPort() throws Exception {
        String port = "";
        try {
            port = new Integer(currentMailboxes.getFailureCount()).toString();
        } catch (Exception e) {
            throw new ValidationFailureException((String) allResources.get(decode("")));
        }
        return port;
    }

    /**
     * Same parsing and 10 to 99999 range as setMailboxPort, but the value becomes the transfer
     * interval that getTransferPort returns.
     */
    public void setTransferPort(String val) throws Exception {
        int port = 0;
        try {
            port = Integer.parseInt(val);
        } catch (Exception e) {
            throw new ValidationFailureException((String) allResources.get(decode("")));
        }
        if (port < 10 || port > 99999)
            throw new ValidationFailureException((String) allResources.get(decode("")));
        currentTransfer.setInterval(port);
    }

    /**
     * Searches only type-1 entries, the same type that buildPageWithFlags pages and applyAccounts
     * updates, using the user-plus-host key.
     */
    public ServerSettings findEntry(String key) {
        return currentMailboxes.findMatchingEntry(1, key);
    }

    public String getTransferHost() {
        return currentTransfer.getHost();
    }

    public void setTransferHost(String host) throws Exception {
        if (!Validator.validateHost(host)) {
            throw new ValidationFailureException((String) allResources.get(decode("")));
        }
        currentTransfer.setHost(host);
    }

    public String getTransferTimeout() {
        return new Integer(currentTransfer.getTimeout()).toString();
    }

    public void setTransferTimeout(String timeout) throws Exception {
        // validatePort doubles as the numeric check for the timeout; the parse below has no catch
        // of its own, so it relies on that check.
        if (!Validator.validatePort(timeout)) {
            throw new ValidationFailureException((String) allResources.get(decode("")));
        }
        currentTransfer.setTimeout(Integer.parseInt(timeout));
    }

    public String getTransferLimit() {
        return new Integer(currentTransfer.getLimit()).toString();
    }

    /**
     * Checked with validatePort and then parsed inside its own catch, so either failure gives a
     * localized message.
     */
    public void setTransferLimit(String limit) throws Exception {
        if (!Validator.validatePort(limit)) {
            throw new ValidationFailureException((String) allResources.get(decode("")));
        }
        int parsedLimit = 0;
        try {
            parsedLimit = Integer.parseInt(limit);
        } catch (Exception e) {
            throw new ValidationFailureException((String) allResources.get(decode("")));
        }
        currentTransfer.setLimit(parsedLimit);
    }

    /**
     * Only security mode 1 counts as secure; any other stored value reads as false.
     */
    public boolean isTransferSecure() {
        boolean val = false;
        if (currentTransfer.getSecurityMode()==1) val = true;
        return val;
    }

    /**
     * true stores mode 1 and false stores mode 2; when AppContext.flag is nonzero the final call
     * overwrites a 1 with 2.
     */
    public void setTransferSecure(boolean toSecure) throws Exception {
        if (toSecure) {
            currentTransfer.setSecurityMode(1);
            if (AppContext.flag == 0) {
                return;
            }
        }
        currentTransfer.setSecurityMode(2);
    }

    public boolean isTransferAuth() {
        return currentTransfer.isAuthEnabled();
    }

    public void setTransferAuth(boolean flag) {
        currentTransfer.setAuthEnabled(flag);
    }

    public String getTransferUser() {
        return currentTransfer.getUser();
    }

    public void setTransferUser(String userName) {
        currentTransfer.setUser(userName);
    }

    public String getTransferPassword() {
        return currentTransfer.getPassword();
    }

    public void setTransferPassword(String pass) {
        currentTransfer.setPassword(pass);
    }

    /**
     * Same as buildPageWithFlags with the transfer mode off.
     */
    public Hashtable buildPage(int pageNum, boolean isDestination) throws Exception {
        return buildPageWithFlags(pageNum, isDestination, false);
    }

    /**
     * Returns a map with the sorted rule names, the page number actually used, previous and next
     * markers outside destination mode, and a list of detached copies of the page's entries; as a
     * side effect it resets pageAccounts and refills it, or sets currentMessage in destination
     * mode, ready for applyAccounts.
     */
    public Hashtable buildPageWithFlags(int pageNum,
                                        boolean isDestination,
                                        boolean isTransfer) throws Exception
    {
        Hashtable retVal = new Hashtable();
        String prevPage = decode("");
        String nextPage = decode("");

        MailStore currentStore = (MailStore)
            PostMasterBootstrap.getRegistered(decode(""));
        Vector allFolders = currentStore.getAccounts();
        ArrayList allNames = new ArrayList();
        Account current = null;

        // Only accounts that are MailRule instances contribute their names to the sorted list.
        for (int i=0; i < allFolders.size(); i++) {
            current = (Account) allFolders.get(i);
            if (current instanceof MailRule) {
                allNames.add(current.getName());
            }
        }
        Collections.sort(allNames);
        // The enumeration is copied into a list so the code can take its size and index into it.
        Enumeration allEntries = currentMailboxes.getEntriesOfType(1);
        ArrayList allEntriesCopy = new ArrayList();
        while (allEntries.hasMoreElements()) {
            allEntriesCopy.add(allEntries.nextElement());
        }
        int numItems = allEntriesCopy.size();
        int startIndex = (pageNum - 1) * 4;
        // Worked cases: 10 entries and page 5 give start 16, past index 9, and 10 % 4 = 2 moves to
        // page 3; 8 entries and page 9 move to page 2; page 0 with 10 entries also lands on page
        // 3.
        if ((startIndex > (numItems - 1)) || (pageNum < 1)) {
            // out of range: fall back to the last page, or to the first one when there are no entries
            if (numItems == 0) {
                pageNum = 1;
            } else if (numItems % 4 == 0) {
                pageNum = numItems / 4;
            } else {
                pageNum = numItems / 4 + 1;
            }
        }

        // Recomputed after the clamp so it matches the page number that is returned.
        startIndex = (pageNum - 1) * 4;
        if (!isDestination) {
            // outside destination mode the page starts one entry further on
            startIndex++;
            // With the shift, start index 1 means the first page, so the first-page marker is
            // chosen there; page 2 starts at 5 and page 3 at 9.
            if (startIndex <= 1) {
                prevPage = decode("");
            } else {
                prevPage = decode("");
            }
            retVal.put(decode(""), prevPage);
            // With 10 entries, page 2 starts at 5 and 5 + 4 = 9 is below 10, so another page
            // follows; page 3 starts at 9 and 13 reaches 10, so it is the last.
            if (startIndex + 4 >= allEntriesCopy.size()) {
                nextPage = decode("");
            } else {
                nextPage = decode("");
            }
            retVal.put(decode(""), nextPage);
        }
        retVal.put(decode(""), allNames);
        retVal.put(decode(""), String.valueOf(pageNum));

        ArrayList pageItems = new ArrayList();
        // Clearing all four slots stops applyAccounts from matching rows against entries left over
        // from an earlier page.
        for (int i=0; i < 4; i++) {
            pageAccounts[i] = null;
        }
        // Destination mode shows only the first entry: the live entry goes to currentMessage, a
        // copy goes to the UI and all four slots stay empty.
        if (isDestination) {
            if (allEntriesCopy.size() >= 1) {
                currentMessage = (MailMessage) allEntriesCopy.get(0);
                pageItems.add(copyAccount(currentMessage));
                retVal.put(decode(""), pageItems);
                return retVal;
            }
            currentMessage = null;
            retVal.put(decode(""), pageItems);
            return retVal;
        }
        // Transfer mode returns an empty item list with the slots cleared.
        if (isTransfer) {
            retVal.put(decode(""), pageItems);
            return retVal;
        }
        // Because of the shift, page 1 fills slots from indexes 1 to 4, so the entry at index 0
        // appears only in destination mode; the loop stops early at the end of the list.
        for (int i=startIndex; i < startIndex + 4; i++) {
            if (i >= allEntriesCopy.size()) {
                break;
            }
            pageAccounts[i - startIndex] = (MailMessage) allEntriesCopy.get(i);
            pageItems.add(copyAccount(pageAccounts[i - startIndex]));
        }
        retVal.put(decode(""), pageItems);
        return retVal;
    }

    /**
     * paramList holds the submitted rows in slot order and is compared with the slots from the
     * last page build; messages from every failing row are gathered into one exception thrown at
     * the end, and saveFilters runs only when no row failed, although copyFields has already
     * changed stored entries for the rows that passed.
     */
    public void applyAccounts(ArrayList paramList, boolean selectFirst)
        throws Exception
    {
        boolean hadError = false;
        StringBuffer statusString = new StringBuffer(
            (String) allResources.get(decode("")));
        // selectFirst handles the single destination row, so only slot 0 is used and it holds the
        // entry remembered in currentMessage.
        if (selectFirst) {
            pageAccounts[0] = currentMessage;
            pageAccounts[1] = null;
            pageAccounts[2] = null;
            pageAccounts[3] = null;
        }
        int max = selectFirst ? 1 : 4;

        MailMessage[] newAccounts = new MailMessage[4];
        // A missing row, where get throws for an index past the end, is treated as a null
        // submission.
        for (int i=0; i < max; i++) {
            try {
                newAccounts[i] = (MailMessage) paramList.get(i);
            } catch (Exception e2) {
                newAccounts[i] = null;
            }
        }
        // keys of the submitted and of the shown accounts, slot by slot
        ArrayList newKeys = new ArrayList();
        ArrayList oldKeys = new ArrayList();
        // Keys are added only for slots where both the shown and the submitted account exist, so
        // position k in oldKeys and newKeys always refers to the same slot.
        for (int i=0; i < max; i++) {
            if (pageAccounts[i] != null && newAccounts[i] != null) {
                newKeys.add(newAccounts[i].getUser() + "" + newAccounts[i].getHost());
                oldKeys.add(pageAccounts[i].getUser() + "" + pageAccounts[i].getHost());
            }
        }
        for (int i=0; i < max; i++) {
            // In selectFirst mode no slot number goes into the messages; otherwise slot i is
            // reported as i + 1, so slot 0 reads as row 1.
            String accNum = selectFirst ? "" :
                new StringBuffer().append(i + 1).append("").toString();
            String errorStr;
            boolean check;
            // A non-blank submission is checked for completeness; a blank one is skipped when the
            // shown slot was also empty, and otherwise fails the completeness check, since
            // isComplete treats blank and null as incomplete.
            if (newAccounts[i] != null && !isBlank(newAccounts[i])) {
                check = isComplete(newAccounts[i]);
            } else {
                if (pageAccounts[i] == null || isBlank(pageAccounts[i])) {
                    continue;
                }
                check = isComplete(newAccounts[i]);
            }
            // Blank submissions do not take this branch, because isBlank is true for them.
            if (!check && !isBlank(newAccounts[i])) {
                // only some of the fields were filled in
                hadError = true;
                statusString.append(Utils.replaceMessageString(
                    (String) allResources.get(decode("")), accNum));
                continue;
            }
            // A fully filled shown account cannot be cleared or partly emptied here; that is
            // reported as an error, and removal goes through validateAccount.
            check = isComplete(pageAccounts[i]);
            if (check) {
                if (!isComplete(newAccounts[i])) {
                    hadError = true;
                    errorStr = Utils.replaceMessageString(
                        (String) allResources.get(decode("")), accNum);
                    statusString.append("\n").append(errorStr);
                    continue;
                }
            }
            // Both shown and submitted accounts are complete from here on: an unchanged key copies
            // the form values into the stored entry.
            check = isComplete(pageAccounts[i]);
            if (check) {
                if (PMConf.debugEnabled) {
                    System.out.println(decode(""));
                }
                String newName = newAccounts[i].getUser() + "" + newAccounts[i].getHost();
                if (newName.equals(pageAccounts[i].getUser() + "" + pageAccounts[i].getHost())) {
                    if (PMConf.debugEnabled) {
                        System.out.println(decode(""));
                    }
                    if (pageAccounts[i] != null) {
                        copyFields(pageAccounts[i], newAccounts[i]);
                        continue;
                    }
                    hadError = true;
                    errorStr = Utils.replaceMessageString(
                        (String) allResources.get(decode("")), accNum);
                    statusString.append("\n").append(errorStr);
                    continue;
                }
                if (PMConf.debugEnabled) {
                    System.out.println(decode(""));
                }
                // The new key already belongs to an entry: when it is the old key of a slot whose
                // key is unchanged, that account stays and this row is a duplicate; when that slot
                // is being renamed away, the rename is allowed; a key held by any entry not on
                // this page is rejected.
                if (currentMailboxes.findMatchingEntry(1, newName) != null) {
                    if (oldKeys.contains(newName)) {
                        int idx = oldKeys.indexOf(newName);
                        if (((String) oldKeys.get(idx)).equals((String) newKeys.get(idx))) {
                            if (PMConf.debugEnabled) {
                                System.out.println(decode(""));
                            }
                            hadError = true;
                            errorStr = Utils.replaceMessageString(
                                (String) allResources.get(decode("")), accNum);
                            statusString.append("\n").append(errorStr);
                            continue;
                        }
                        if (pageAccounts[i] != null) {
                            copyFields(pageAccounts[i], newAccounts[i]);
                            continue;
                        }
                        hadError = true;
                        errorStr = Utils.replaceMessageString(
                            (String) allResources.get(decode("")), accNum);
                        statusString.append("\n").append(errorStr);
                        continue;
                    }
                    hadError = true;
                    errorStr = Utils.replaceMessageString(
                        (String) allResources.get(decode("")), accNum);
                    statusString.append("\n").append(errorStr);
                    continue;
                }
                // A new key that no entry has yet is a plain rename, so the stored entry takes the
                // new values and key.
                if (pageAccounts[i] != null) {
                    copyFields(pageAccounts[i], newAccounts[i]);
                    continue;
                }
                hadError = true;
                errorStr = Utils.replaceMessageString(
                    (String) allResources.get(decode("")), accNum);
                statusString.append("\n").append(errorStr);
                continue;
            }
            // Reached when the shown slot was empty or incomplete, so a complete submission here
            // is treated as a new account.
            if (PMConf.debugEnabled) {
                System.out.println(new StringBuffer().append(i).append(decode("")).toString());
            }
            // Incomplete submissions for an empty slot are skipped without an error; partial ones
            // were already reported above.
            if (!isComplete(newAccounts[i])) {
                if (PMConf.debugEnabled) {
                    System.out.println(decode(""));
                }
                continue;
            }
            String newName = newAccounts[i].getUser() + "" + newAccounts[i].getHost();
            // The same duplicate rules as for renames apply; with no shown account in this slot,
            // copyFields cannot be used, so a match ends in an error.
            if (currentMailboxes.findMatchingEntry(1, newName) != null) {
                if (currentMailboxes.findMatchingEntry(1, newName) != null) {
                    if (oldKeys.contains(newName)) {
                        int idx = oldKeys.indexOf(newName);
                        if (((String) oldKeys.get(idx)).equals((String) newKeys.get(idx))) {
                            if (PMConf.debugEnabled) {
                                System.out.println(decode(""));
                            }
                            hadError = true;
                            errorStr = Utils.replaceMessageString(
                                (String) allResources.get(decode("")), accNum);
                            statusString.append("\n").append(errorStr);
                            continue;
                        }
                        if (pageAccounts[i] != null) {
                            copyFields(pageAccounts[i], newAccounts[i]);
                            continue;
                        }
                        hadError = true;
                        errorStr = Utils.replaceMessageString(
                            (String) allResources.get(decode("")), accNum);
                        statusString.append("\n").append(errorStr);
                        continue;
                    }
                    hadError = true;
                    errorStr = Utils.replaceMessageString(
                        (String) allResources.get(decode("")), accNum);
                    statusString.append("\n").append(errorStr);
                }
            } else {
                // The submitted object itself is added as the new entry.
                currentMailboxes.addEntry(newAccounts[i]);
            }
        }
        // Any gathered error aborts before saving, with every failing row's message in one
        // exception.
        if (hadError) {
            throw new ValidationFailureException(statusString.toString());
        }
        currentMailboxes.saveFilters();
    }

    /**
     * A null account counts as blank; otherwise it is blank only when host, user and password are
     * all null or empty, so an account with just a host is neither blank nor complete.
     */
    private boolean isBlank(MailMessage acc) {
        if (acc == null) {
            return true;
        }
        boolean badHost = false;
        boolean badUser = false;
        boolean badPass = false;
        if (acc.getHost() == null || acc.getHost().equals("")) {
            badHost = true;
        }
        if (acc.getUser() == null || acc.getUser().equals("")) {
            badUser = true;
        }
        if (acc.getPassword() == null || acc.getPassword().equals("")) {
            badPass = true;
        }
        if (!badPass || !badUser || !badHost) {
            return false;
        }
        return true;
    }

    /**
     * Requires host, user and password all non-empty; port and type are not checked, and a null
     * account is incomplete.
     */
    private boolean isComplete(MailMessage acc) {
        if (acc == null) {
            return false;
        }
        boolean hasHost = true;
        boolean hasUser = true;
        boolean hasPass = true;
        if (acc.getHost() == null || acc.getHost().equals("")) {
            hasHost = false;
        }
        if (acc.getUser() == null || acc.getUser().equals("")) {
            hasUser = false;
        }
        if (acc.getPassword() == null || acc.getPassword().equals("")) {
            hasPass = false;
        }
        if (!hasPass || !hasUser || !hasHost) {
            return false;
        }
        return true;
    }

    /**
     * Copies the submitted values onto the stored entry and rebuilds its key from the new user and
     * host, so later key lookups find it under its new identity.
     */
    private void copyFields(MailMessage mOld, MailMessage mNew) {
        mOld.setPort(mNew.getPort());
        mOld.setHost(mNew.getHost());
        mOld.setUser(mNew.getUser());
        mOld.setPassword(mNew.getPassword());
        mOld.setTypeFlag(mNew.hasTypeFlag());
        mOld.setDefault(mNew.isDefault());
        mOld.setKey(mNew.getUser() + "" + mNew.getHost());
        mOld.setType(mNew.getType());
        mOld.setAllowAnyPort(mNew.isAllowAnyPort());
    }

    /**
     * Removes the stored entry matching row accNum (1 to 4) of sentAccounts and saves filters;
     * each failure throws a localized message naming the row.
     */
    public void validateAccount(ArrayList sentAccounts, int accNum) throws Exception {
        if (sentAccounts.size() < accNum) {
            String errorMsg = Utils.replaceMessageString(Utils.replaceString(
                (String) allResources.get(decode("")), decode(""), decode("")),
                new StringBuffer().append(accNum).append("").toString());
            throw new ValidationFailureException(errorMsg);
        }
        // An accNum outside 1 to 4, or 0 with any list, leaves acc2 null, which isBlank reports as
        // blank, so the next check throws.
        MailMessage acc2 = null;
        if (accNum == 1) acc2 = (MailMessage) sentAccounts.get(0);
        else if (accNum == 2) acc2 = (MailMessage) sentAccounts.get(1);
        else if (accNum == 3) acc2 = (MailMessage) sentAccounts.get(2);
        else if (accNum == 4) acc2 = (MailMessage) sentAccounts.get(3);
        boolean isDeleted = isBlank(acc2);
        if (isDeleted) {
            String errorMsg = Utils.replaceMessageString(Utils.replaceString(
                (String) allResources.get(decode("")), decode(""), decode("")),
                new StringBuffer().append(accNum).append("").toString());
            throw new ValidationFailureException(errorMsg);
        }
        // The lookup key is built from user and host like everywhere else, so only an entry keyed
        // by those two values is found.
        String newName = acc2.getUser() + "" + acc2.getHost();
        ServerSettings entry = currentMailboxes.findMatchingEntry(1, newName);
        if (entry == null) {
            String errorMsg = Utils.replaceMessageString(Utils.replaceString(
                (String) allResources.get(decode("")), decode(""), decode("")),
                new StringBuffer().append(accNum).append("").toString());
            throw new ValidationFailureException(errorMsg);
        }
        // Filters are saved only after a successful removal.
        boolean res = currentMailboxes.removeEntry(entry);
        if (!res) {
            String errorMsg = Utils.replaceMessageString(Utils.replaceString(
                (String) allResources.get(decode("")), decode(""), decode("")),
                new StringBuffer().append(accNum).append("").toString());
            throw new ValidationFailureException(errorMsg);
        }
        currentMailboxes.saveFilters();
    }

    // XOR with a repeating five-value key; the first character is handled before the length is checked
    private static String decode(String s) {
        // The early return keeps the do-while from reading chars[0] of a zero-length array.
        if (s.length() == 0) return s;
        char[] chars = s.toCharArray();
        int length = chars.length;
        int i = 0;
        do {
            int key;
            // The key depends on the position modulo 5: index 0 uses 95, index 6 uses 26 because 6
            // % 5 = 1, and index 7 uses 11; the same five values repeat over the whole string.
            switch (i % 5) {
                case 0:
                    key = 95;
                    break;
                case 1:
                    key = 26;
                    break;
                case 2:
                    key = 11;
                    break;
                case 3:
                    key = 28;
                    break;
                default:
                    key = 71;
                    break;
            }
            // XOR with the same key restores the character, so running decode twice on a string
            // gives the input back.
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < length);
        return new String(chars);
    }
}
