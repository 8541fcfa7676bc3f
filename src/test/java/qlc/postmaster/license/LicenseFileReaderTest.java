package qlc.postmaster.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * LicenseFileReader.main and LicenseLoader.main as their users run them. The parts of the key
 * LicenseDecoder builds are hidden strings that decode to "", so building the key fails on the
 * first part: that is what both programs come to.
 */
public class LicenseFileReaderTest {

    @Test
    public void readerMainPrintsTheKeyBuildersFailure() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            LicenseFileReader.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        String printed = out.toString().trim();
        String expected;
        try {
            new LicenseDecoder("").buildKey();
            fail("the key was built from hidden parts");
            return;
        } catch (StringIndexOutOfBoundsException e) {
            expected = e.toString();
        }
        assertEquals(expected, printed);
    }

    @Test
    public void loaderMainFailsBuildingTheKey() {
        try {
            LicenseLoader.main(new String[] { "licence" });
            fail("a key was built");
        } catch (StringIndexOutOfBoundsException e) {
            // the first part of the key is "": charAt(0) fails
        }
    }
}
