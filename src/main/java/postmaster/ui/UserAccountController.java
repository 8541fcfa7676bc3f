/*
 * Validates and applies account operations against a shared mail store: listing accounts by kind,
 * exporting one account's fields as a table, building or updating accounts and rules from a
 * form-style table, and removing them. The store and a table of localized message texts are looked
 * up in the constructor, and deleteUser refreshes the store reference before its direct-store
 * path. Every validation failure throws ValidationFailureException carrying a text from that
 * message table. Creation runs all checks first and then hands off to a builder chosen by type,
 * which either edits the stored account found by a key from the table or makes a new one. Deletion
 * takes one of two paths depending on the runtime mode.
 */
package postmaster.ui;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.Vector;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.license.License;
import qlc.postmaster.store.Account;
import qlc.postmaster.store.MailRule;
import qlc.postmaster.store.MailStore;
import qlc.postmaster.wpm.Validator;
import qlc.qsm.QSMConf;
import qlc.qsm.QSMRuntime;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.log.Logger;
import qlc.qsm.manager.QSMUserManager;
import qlc.qsm.wpm.ValidationFailureException;

public class UserAccountController {

    /**
     * Created lazily by getInstance; the constructor is public as well, so other instances can
     * exist alongside this one.
     */
    private static UserAccountController instance = null;

    /**
     * Localized message texts keyed by resource id; stays null if loading throws in the
     * constructor.
     */
    private Hashtable messages = null;

    /**
     * Mail store taken from the bootstrap registry; every account operation here goes through it.
     */
    private MailStore accountStore = null;

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static UserAccountController getInstance() {
        if (UserAccountController.instance == null) {
            UserAccountController.instance = new UserAccountController();
        }
        return UserAccountController.instance;
    }

    public UserAccountController() {
        try {
            LangResourceWrapper wrapper = null;
            // With debug output on, the shared wrapper is skipped and a fresh one is built from
            // the dictionary; otherwise the shared one is used when it is set.
            if (!Logger.debugOut)
                wrapper = PMConf.langWrapper;
            if (wrapper == null) {
                wrapper = new LangResourceWrapper(PMConf.langDict);
            }
            this.messages = wrapper.getAllResourcesHash(decryptString(""));
        } catch (Exception ex) {
            if (PMConf.debugEnabled) {
                ex.printStackTrace();
            }
        }
        // The store lookup runs after message loading whether or not that succeeded, so the store
        // reference does not depend on the messages.
        this.accountStore = ((MailStore) PostMasterBootstrap.getRegistered(decryptString("")));
    }

    /**
     * Returns a map from address to name for accounts whose kind matches aType; kind stays -1,
     * meaning no filter, when aType is null or matches neither recognised value. Keys are
     * addresses in a TreeMap, so the result is sorted by address and a repeated address keeps the
     * last name seen.
     */
    public TreeMap listNames(String aType) throws Exception {
        Vector v = this.accountStore.getAccounts();
        TreeMap m = new TreeMap();
        int kind = -1;
        if (aType != null) {
            aType = aType.trim();
            if (aType.equalsIgnoreCase(decryptString(""))) {
                kind = 1;
            } else if (aType.equalsIgnoreCase(decryptString(""))) {
                kind = 2;
            }
        }
        StringBuffer buf = new StringBuffer();
        Enumeration e = v.elements();
        while (e.hasMoreElements()) {
            Account a = (Account)e.nextElement();
            // Example: if aType selected kind 2, an account of kind 1 is skipped; with kind -1 the
            // second test is false, so nothing is skipped.
            if ((a.getKind() != kind) && (kind != -1)) {
                continue;
            }
            String name = a.getName();
            m.put(a.getAddress(), name);
        }
        return m;
    }

    /**
     * Looks the account up by address and returns its fields under fixed keys; returns null when
     * no account matches or its kind is neither 1 nor 2. Kind 2 accounts are cast to MailRule and
     * additionally get a timeout entry.
     */
    Hashtable getDetails(String aAddress) throws Exception {
        Account a = this.accountStore.findAccount(aAddress);

        Hashtable details = new Hashtable();
        if (a == null)
            return null;
        if (a.getKind() == 1) {
            details.put(decryptString(""), a.getName());
            details.put(decryptString(""), a.getAddress());
            details.put(decryptString(""), a.getAlias());
            details.put(decryptString(""), new Integer(a.getKind()).toString());
            details.put(decryptString(""), a.getWhitelist());
            details.put(decryptString(""), a.getBlacklist());
            // The verified flag is stored as one of two marker strings rather than as a Boolean.
            if (a.isVerified()) {
                details.put(decryptString(""), decryptString(""));
                return details;
            }
            details.put(decryptString(""), decryptString(""));
            return details;
        }
        if (a.getKind() == 2) {
            MailRule r = (MailRule)a;
            details.put(decryptString(""), r.getName());
            details.put(decryptString(""), r.getAddress());
            details.put(decryptString(""), r.getAlias());
            details.put(decryptString(""), new Integer(r.getKind()).toString());
            // Timeouts 1 and 2 map to their own values; any other number, including 3, falls
            // through to the third value.
            int timeout = r.getTimeout();
            if (timeout == 1) {
                details.put(decryptString(""), decryptString(""));
            } else if (timeout == 2) {
                details.put(decryptString(""), decryptString(""));
            } else {
                details.put(decryptString(""), decryptString(""));
            }
            details.put(decryptString(""), r.getWhitelist());
            details.put(decryptString(""), r.getBlacklist());
            if (r.isVerified()) {
                details.put(decryptString(""), decryptString(""));
                return details;
            }
            details.put(decryptString(""), decryptString(""));
            return details;
        }
        return null;
    }

    /**
     * Deletes through deleteUser with the skipTest flag off.
     */
    public void removeUser(String aAddress) throws Exception {
        deleteUser(aAddress, false);
    }

    /**
     * Validates the address, confirms the account exists, then deletes either through the user
     * manager in PM-only mode or directly in the store. Each failure throws
     * ValidationFailureException with a localized text; success returns normally.
     */
    public void deleteUser(String aAddress, boolean skipTest) throws Exception {
        aAddress = aAddress.trim();
        if ((aAddress == null) || (aAddress.equals("")) || (aAddress.equals(decryptString("")))) {
            throw new ValidationFailureException((String)this.messages.get(decryptString("")));
        }
        // An unknown address is rejected before either deletion path runs.
        Account a = this.accountStore.findAccount(aAddress);
        if (a == null) {
            throw new ValidationFailureException((String)this.messages.get(decryptString("")));
        }
        boolean retValue = false;
        System.out.println(decryptString("") + QSMConf.isPMOnlyMode());
        // In PM-only mode the user manager does the deletion: kind 1 uses the one-argument call,
        // kind 2 also passes skipTest, and any other kind leaves retValue false and so throws.
        if (QSMConf.isPMOnlyMode()) {
            QSMUserManager qsmManager = (QSMUserManager)QSMRuntime.getManager(decryptString(""));
            if (a.getKind() == 1) {
                retValue = qsmManager.deleteUserCompletely(aAddress) == true ? true :false ;
            } else if (a.getKind() == 2) {
                retValue = qsmManager.deleteUserCompletely(aAddress, skipTest) == true ? true :false ;
            }
            if (retValue == false) {
                throw new ValidationFailureException((String)this.messages.get(decryptString("")));
            }
            return;
        }
        // Direct-store path: the store reference is refreshed from the registry before deleting.
        this.accountStore = ((MailStore) PostMasterBootstrap.getRegistered(decryptString("")));
        boolean removed = false;
        // skipTest selects removeAccount with a true flag, otherwise dropAccount is tried;
        // dropAccount(a, true) runs afterwards only when that first step reports success.
        if (skipTest) {
            System.out.println(decryptString(""));
            removed = this.accountStore.removeAccount(a, true);
        } else {
            System.out.println(decryptString(""));
            removed = this.accountStore.dropAccount(a);
        }
        if (removed) {
            System.out.println(decryptString(""));
            this.accountStore.dropAccount(a, true);
            return;
        }
        throw new ValidationFailureException((String)this.messages.get(decryptString("")));
    }

    /**
     * Validates the form table and returns a built Account or MailRule; nothing in this method
     * calls a store-saving method. Checks run in a fixed order, so the first failing one decides
     * the message: both passwords non-empty and equal, alias non-empty, name non-empty and
     * accepted by Validator.validateLogin, then name and alias uniqueness.
     */
    public Account createAccount(String aType,
                                 Hashtable aDetails,
                                 String aAction)
                          throws Exception {
        String name = (String)aDetails.get(decryptString(""));
        String alias = (String)aDetails.get(decryptString(""));
        String pass1 = (String)aDetails.get(decryptString(""));
        String pass2 = (String)aDetails.get(decryptString(""));
        // If any of the four values is absent from the table, the lookup gives null and this line
        // throws NullPointerException instead of a validation message.
        if (pass1.length() == 0) {
            throw new ValidationFailureException((String)this.messages.get(decryptString("")));
        }
        if (pass2.length() == 0) {
            throw new ValidationFailureException((String)this.messages.get(decryptString("")));
        }
        if (!pass1.equals(pass2)) {
            throw new ValidationFailureException((String)this.messages.get(decryptString("")));
        }
        if (alias.length() == 0) {
            throw new ValidationFailureException((String)this.messages.get(decryptString("")));
        }
        if (name.length() == 0) {
            throw new ValidationFailureException((String)this.messages.get(decryptString("")));
        }
        if (!Validator.validateLogin(name)) {
            throw new ValidationFailureException((String)this.messages.get(decryptString("")));
        }
        // On the edit action, name and alias need to be free only if they differ, ignoring case,
        // from the original values in the table; renaming "Bob" to "bob" skips the name check. For
        // any other action both must be free.
        if (aAction.equalsIgnoreCase(decryptString(""))) {
            String origName = (String)aDetails.get(decryptString(""));
            String origAlias = (String)aDetails.get(decryptString(""));
            if ((!origName.equalsIgnoreCase(name)) &&
                (this.accountStore.isNameTaken(name))) {
                throw new ValidationFailureException((String)this.messages.get(decryptString("")));
            }
            if ((!origAlias.equalsIgnoreCase(alias)) &&
                (this.accountStore.isAliasTaken(alias))) {
                throw new ValidationFailureException((String)this.messages.get(decryptString("")));
            }
        } else {
            if (this.accountStore.isNameTaken(name)) {
                throw new ValidationFailureException((String)this.messages.get(decryptString("")));
            }
            if (this.accountStore.isAliasTaken(alias)) {
                throw new ValidationFailureException((String)this.messages.get(decryptString("")));
            }
        }
        Account a;
        // One type value selects buildUser; any other non-null type builds a MailRule.
        if (aType.equals(decryptString(""))) {
            a = buildUser(aDetails, aAction);
        } else {
            a = buildEntry(aDetails, aAction);
        }
        return a;
    }

    public void initialize() {
    }

    public void saveUser(MailRule aEntry) {
        this.accountStore.saveRule(aEntry, false);
    }

    public boolean canAddUser() {
        if (License.getUserLimit() + 1 <= this.accountStore.getAccountCount())
            return true;
        return false;
    }

    public boolean deleteAccount(Account aAccount) throws Exception {
        return this.accountStore.removeAccount(aAccount);
    }

    /**
     * Removes any stored copy first and then stores the account, so the returned value reflects
     * only the store step.
     */
    public boolean saveAccount(Account aAccount) throws Exception {
        this.accountStore.removeAccount(aAccount);
        return this.accountStore.storeAccount(aAccount);
    }

    /**
     * Renames in the store when the name changed, otherwise updates in place; in both cases
     * storeAccount runs last and its result is returned.
     */
    public boolean renameAccount(String aNewName, Account aAccount)
                          throws Exception {
        if (!aNewName.equals(aAccount.getName())) {
            this.accountStore.renameAccount(aNewName, aAccount);
        } else {
            this.accountStore.updateAccount(aAccount);
        }
        return this.accountStore.storeAccount(aAccount);
    }

    /**
     * Unlike renameAccount, returns the update or rename result directly and never calls
     * storeAccount; a new name equal to one particular constant is rejected with a validation
     * message.
     */
    public boolean tryRenameAccount(String aNewName, Account aAccount)
                             throws Exception {
        boolean result = false;
        if (aNewName.equals(aAccount.getName())) {
            result = this.accountStore.updateAccount(aAccount);
        } else {
            if (aNewName.equals(decryptString(""))) {
                throw new ValidationFailureException((String)this.messages.get(decryptString("")));
            }
            result = this.accountStore.renameAccount(aNewName, aAccount);
        }
        return result;
    }

    /**
     * Fills a MailRule from the table: on the edit action it reloads the stored account by a key
     * from the table and edits it, otherwise it starts a new rule. The cast requires the found
     * account to be a MailRule, and a missing account causes a NullPointerException.
     */
    private Account buildEntry(Hashtable aDetails, String aAction) throws Exception {
        MailRule rule = null;
        String alias = (String)aDetails.get(decryptString(""));
        if (aAction.equalsIgnoreCase(decryptString(""))) {
            rule = (MailRule)this.accountStore.findAccount((String)aDetails.get(decryptString("")));
            // The alias is set only when it differs ignoring case, so a case-only change keeps the
            // stored spelling.
            if (!rule.getAlias().equalsIgnoreCase(alias)) {
                rule.setAlias(alias);
            }
        } else {
            rule = new MailRule();
            rule.setAlias(alias);
        }

        rule.setName((String)aDetails.get(decryptString("")));
        rule.setAddress((String)aDetails.get(decryptString("")));

        String time = (String)aDetails.get(decryptString(""));
        // A null or unrecognised time leaves the rule's timeout unchanged; the three recognised
        // strings map to 1, 2 and 3, matching what getDetails reports.
        if (time != null) {
            if (time.equalsIgnoreCase(decryptString("")))
                rule.setTimeout(1);
            if (time.equalsIgnoreCase(decryptString("")))
                rule.setTimeout(2);
            if (time.equalsIgnoreCase(decryptString("")))
                rule.setTimeout(3);
        }

        // These flags and the schedule fields are reset to fixed defaults on every build, edits
        // included, so earlier values on a stored rule are overwritten; validFrom and validUntil
        // both become the current time.
        rule.setMarked(false);
        rule.setStopped(false);
        rule.setQuiet(true);
        rule.setDebug(true);
        rule.setNotify(true);
        rule.setTracing(false);

        rule.setEnabled2(false);

        // Verified is true only when the table's value equals one marker string; a missing value
        // throws NullPointerException.
        if (((String)aDetails.get(decryptString(""))).equals(decryptString("")) == true) {
            rule.setVerified(true);
        } else {
            rule.setVerified(false);
        }
        rule.setDirty(false);
        rule.setValidFrom(new Date());
        rule.setValidUntil(new Date());
        rule.setTimeFilter(false);
        rule.setRetryLimit(0);
        rule.setPriority(0);

        // The lists are taken from the table as they are and must be ArrayLists or the cast
        // throws; a null value is passed straight to the setter.
        ArrayList whitelist = (ArrayList)aDetails.get(decryptString(""));
        ArrayList blacklist = (ArrayList)aDetails.get(decryptString(""));
        rule.setWhitelist(whitelist);
        rule.setBlacklist(blacklist);

        return rule;
    }

    /**
     * Same shape as buildEntry for plain accounts, but it sets only alias, name, address, the
     * enabled and verified flags, and the two lists.
     */
    private Account buildUser(Hashtable aDetails, String aAction) throws Exception {
        Account a = null;
        String alias = (String)aDetails.get(decryptString(""));
        if (aAction.equalsIgnoreCase(decryptString(""))) {
            a = this.accountStore.findAccount((String)aDetails.get(decryptString("")));
            if (!a.getAlias().equalsIgnoreCase(alias)) {
                a.setAlias(alias);
            }
        } else {
            a = new Account();
            a.setAlias(alias);
        }

        a.setName((String)aDetails.get(decryptString("")));
        a.setAddress((String)aDetails.get(decryptString("")));
        a.setEnabled2(false);
        if (((String)aDetails.get(decryptString(""))).equals(decryptString("")) == true) {
            a.setVerified(true);
        } else {
            a.setVerified(false);
        }

        ArrayList whitelist = (ArrayList)aDetails.get(decryptString(""));
        ArrayList blacklist = (ArrayList)aDetails.get(decryptString(""));
        a.setWhitelist(whitelist);
        a.setBlacklist(blacklist);

        return a;
    }

    // XORs every character with a key that cycles over five values
    private static String decryptString(String value)
    {
        // Empty input returns at once; the do-while below would otherwise touch chars[0] of an
        // empty array.
        if (value.length() == 0) return value;
        char[] chars = value.toCharArray();
        int length = chars.length;
        int index = 0;
        do {
            int key;
            // Character i uses the key at position i mod 5, so the sixth character reuses the
            // first key; applying the method twice gives back the input, because XOR with the same
            // key undoes itself.
            switch (index % 5) {
                case 0:
                    key = 3;
                    break;
                case 1:
                    key = 36;
                    break;
                case 2:
                    key = 40;
                    break;
                case 3:
                    key = 77;
                    break;
                default:
                    key = 43;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < length);
        return new String(chars);
    }
}
