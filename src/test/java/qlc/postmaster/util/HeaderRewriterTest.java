package qlc.postmaster.util;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

import qlc.postmaster.framework.PostmasterSettings;
import qlc.postmaster.mail.delivery.TypedRegistry;
import qlc.postmaster.store.MailStore;

public class HeaderRewriterTest
{
    @BeforeClass
    public static void setUp() throws Exception
    {
        TypedRegistry.install();
    }

    /** the static service of HeaderRewriter with this name set to value */
    private static void service(String name, Object value) throws Exception
    {
        Field f = HeaderRewriter.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * makeFromHeader is reached from recpHeader only for headers that do not start with
     * a hidden (empty) text, which no header does in a run, so it is called directly.
     */
    @Test
    public void fromHeaderOfLoginWithoutAccountKeepsAddress() throws Exception
    {
        HeaderRewriter rewriter = new HeaderRewriter();
        // domain settings made without their constructor (it opens a log), with domain rewriting on
        Field u = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        u.setAccessible(true);
        PostmasterSettings settings =
            (PostmasterSettings) ((sun.misc.Unsafe) u.get(null)).allocateInstance(PostmasterSettings.class);
        settings.setEnabled(true);
        service("domainSettings", settings);
        service("accounts", new MailStore());

        EmailAddress sender = new EmailAddress();
        sender.setLogin("nobody");
        sender.setAddress("nobody");
        ArrayList list = new ArrayList();
        list.add(sender);

        Method m = HeaderRewriter.class.getDeclaredMethod("makeFromHeader", ArrayList.class, boolean.class);
        m.setAccessible(true);
        assertEquals("nobody", m.invoke(rewriter, list, Boolean.FALSE));
    }
}
