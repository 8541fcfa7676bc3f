package postmaster.ui;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;

import org.junit.BeforeClass;
import org.junit.Test;

import qlc.postmaster.mail.delivery.TypedRegistry;
import qlc.postmaster.mail.process.MailMessage;
import qlc.postmaster.mail.process.MailSpool;

/** The rows of MessageListModel and the ids it records for them, on a spool that answers given messages. */
public class MessageListModelTest {

    @BeforeClass
    public static void installRegistry() throws Exception {
        TypedRegistry.install();
    }

    private static MailMessage message(String id) {
        MailMessage m = new MailMessage();
        m.setMessageId(id);
        return m;
    }

    /** Loading the rows again (a new filter) records the ids of the new rows only: row 0 is the new listing's first. */
    @Test
    public void reloadedRowsRecordOnlyTheNewMessages() throws Exception {
        MessageListModel model = MessageListModel.getInstance();
        final ArrayList listing = new ArrayList();
        Field field = MessageListModel.class.getDeclaredField("mailStore");
        field.setAccessible(true);
        field.set(model, new MailSpool() {
            public Collection sortedMessages(String field) {
                return new ArrayList(listing);
            }
        });
        listing.add(message("a"));
        listing.add(message("b"));
        model.loadRows("");
        listing.clear();
        MailMessage c = message("c");
        listing.add(c);
        assertEquals(1, model.loadRows("").length);
        assertEquals(c.formatWith("\n"), model.getDisplayEntry(0));
    }
}
