package qlc.postmaster.mail.store;

import postmaster.client.PMConf;
import qlc.postmaster.store.Account;
import qlc.postmaster.store.MailRule;

/**
 * Hands out the mail folders of the accounts: the folders on disk
 * (FileMailFolder) or, when the server keeps its mail in the database
 * (PMConf.databaseStoreMode), the database folders (MailFolder).
 */
public class FolderFactory {

    private static boolean isDatabaseMode() {
        return PMConf.mode == PMConf.databaseStoreMode;
    }

    /**
     * A folder store of the configured kind with no account selected yet.
     */
    public static MessageStore create() throws MessageStoreException {
        if (isDatabaseMode()) {
            return new MailFolder();
        }
        FileMailFolder folder = new FileMailFolder();
        folder.setPath("");
        return folder;
    }

    /**
     * The mail folder of the account, created when it does not exist yet.
     */
    public static MessageStore getMessageStore(Account account) throws StoreException, MessageStoreException {
        if (account == null) {
            throw new StoreException("");
        }
        if (isDatabaseMode()) {
            MailFolder folder = new MailFolder();
            folder.makeDirectory(account.getName());
            return folder;
        }
        FileMailFolder folder = new FileMailFolder();
        folder.setPath(account.getName());
        return folder;
    }

    public static MessageStore create(Account account) throws StoreException, MessageStoreException {
        return getMessageStore(account);
    }

    public static MessageStore createFolder(Account account) throws StoreException, MessageStoreException {
        return getMessageStore(account);
    }

    public static MessageStore openStore(Account account) throws StoreException, MessageStoreException {
        return open(account, true);
    }

    public static MessageStore createStore(Account account) throws StoreException, MessageStoreException {
        return getMessageStore(account);
    }

    /**
     * The mail folder of the account for a mail session.
     *
     * @throws StoreException when there is no account
     */
    public static MessageStore open(Account account, boolean create) throws StoreException, MessageStoreException {
        return getMessageStore(account);
    }

    public static MessageStore open(Account account) throws StoreException, MessageStoreException {
        return open(account, false);
    }

    public static MessageStore forAccount(Account account) throws StoreException, MessageStoreException {
        return getMessageStore(account);
    }

    public static MessageStore forRule(MailRule rule) throws StoreException, MessageStoreException {
        return getMessageStore(rule);
    }

    /**
     * The database folder store, which delivers one message file to several accounts.
     */
    public static MailFolder getInstance() {
        return new MailFolder();
    }
}
