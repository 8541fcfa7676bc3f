package postmaster.ui;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;

import org.junit.Test;

import qlc.postmaster.mail.auth.MailMessage;
import qlc.postmaster.mail.auth.MailSettings;
import qlc.qsm.wpm.ValidationFailureException;

/**
 * The mail-account pages of the administration client (MailSettingsPanel) hand the accounts
 * of a page to AccountSettings.applyAccounts, which compares them slot by slot with the
 * accounts the page showed. AccountSettings is made without its constructor (which reads the
 * bootstrap registry under hidden keys) and given the mailbox list, the shown accounts and a
 * table for its messages, whose keys are hidden and so "".
 */
public class AccountSettingsTest {

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = AccountSettings.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test
    public void missingSubmittedAccountIsReportedNotCrashed() throws Exception {
        Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        AccountSettings settings = (AccountSettings) ((sun.misc.Unsafe) f.get(null))
            .allocateInstance(AccountSettings.class);
        Hashtable resources = new Hashtable();
        resources.put("", "account {0}");
        set(settings, "allResources", resources);
        set(settings, "currentMailboxes", new MailSettings());
        MailMessage shown = new MailMessage();
        shown.setHost("pop.example.com");
        shown.setUser("bob");
        shown.setPassword("secret");
        MailMessage[] page = new MailMessage[4];
        page[0] = shown;
        set(settings, "pageAccounts", page);

        try {
            settings.applyAccounts(new ArrayList(), false);
            fail("the shown account 1 was not submitted");
        } catch (ValidationFailureException expected) {
        }
    }
}
