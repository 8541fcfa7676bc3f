package postmaster.ui;

import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

import postmaster.client.PMConf;
import postmaster.client.PostMaster;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.schedule.TransferManager;
import qlc.postmaster.mail.delivery.TypedRegistry;

/**
 * The setup wizard (SetupFrame) keeps the account it sets up in AccountSettings2, which takes
 * the PostmasterSettings and then the TransferManager from the bootstrap registry, both under
 * the hidden key "". The registry answers the object registered last, the TransferManager, so
 * the wizard never gets its settings object and saves nothing.
 */
public class AccountSettings2Test {

    @BeforeClass
    public static void useTempInstallDir() throws Exception {
        TypedRegistry.useTempInstallDir();
        new File(PMConf.getWorkDir(), "keep").createNewFile();
        new PostMaster();
        new PostMasterBootstrap();
    }

    @Test
    public void wizardSettingsCannotBeMadeFromTheRegistry() throws Exception {
        HashMap registry = new HashMap();
        registry.put("", new TransferManager());
        Field field = PostMasterBootstrap.class.getDeclaredField("serviceRegistry");
        field.setAccessible(true);
        field.set(null, registry);
        try {
            AccountSettings2.getInstance();
            fail("made with a TransferManager for its PostmasterSettings");
        } catch (ClassCastException expected) {
        }
    }
}
