package qlc.postmaster.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qlc.qsm.framework.NetworkACL;
import qlc.qsm.util.IniFile;

public class AclConfigTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void savedPatternsLoadBackAndDecideTheSame() throws Exception {
        AclConfig config = AclConfig.getInstance();
        NetworkACL saved = new NetworkACL();
        saved.setMode(NetworkACL.GRANT);
        config.loadAcl(saved, new String[] {"127.0.0.*", "127.1.*"});

        String path = new File(tmp.getRoot(), "acl.ini").getPath();
        IniFile out = new IniFile(path);
        config.saveAcl(saved, out, "hostmode", "hosts");
        out.saveFile();

        IniFile in = new IniFile(path);
        in.loadFile();
        String[] hosts = in.getVariables("hosts");
        assertEquals(2, hosts.length);
        NetworkACL loaded = new NetworkACL();
        loaded.setMode(NetworkACL.GRANT);
        config.loadAcl(loaded, hosts);

        assertTrue(loaded.check(InetAddress.getByName("127.0.0.1")));
        assertTrue(loaded.check("127.1.200.3"));
        assertFalse(loaded.check("127.2.0.1"));
    }

    @Test
    public void loadWithoutReadableFileSwitchesTheListsOff() {
        AclConfig config = AclConfig.getInstance();
        config.getHostAcl().setMode(NetworkACL.GRANT);

        assertTrue(config.load());

        assertEquals(0, config.getHostAcl().getMode());
        assertEquals(0, config.getRelayAcl().getMode());
        assertTrue(config.getHostAcl().check("127.0.0.9"));
    }
}
