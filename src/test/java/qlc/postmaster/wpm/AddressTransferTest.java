package qlc.postmaster.wpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;

import postmaster.client.PMConf;
import qlc.postmaster.mail.delivery.TypedRegistry;
import qlc.qsm.log.Logger;

/**
 * The address import and export read and write their file by the name the form gives,
 * inside the spool folder, where the servlets keep their transfer logs.
 */
public class AddressTransferTest {

    @BeforeClass
    public static void installDir() throws Exception {
        TypedRegistry.useTempInstallDir();
    }

    private static Object call(Object servlet, String name, Class[] types, Object... args) throws Exception {
        Method m = servlet.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        try {
            return m.invoke(servlet, args);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    @Test
    public void importReadsTheNamedFileInsideTheSpoolFolder() throws Exception {
        String name = "book" + System.nanoTime() + ".csv";
        File file = new File(PMConf.getSpoolDir(), name);
        try {
            assertTrue(file.createNewFile());
            // the first dialect (hidden name, empty) reads no header; an empty file gives an empty map
            Object parsed = call(new AddressImportServlet(), "parseAddressFile",
                new Class[] {String.class, String.class}, "", "sub" + File.separator + name);
            assertEquals(new TreeMap(), parsed);
            // a dialect with a header line: an empty file has none, which is no result rather than a crash
            assertNull(call(new AddressImportServlet(), "parseAddressFile",
                new Class[] {String.class, String.class}, "header", name));
        } finally {
            file.delete();
        }
    }

    @Test
    public void exportWritesTheNamedFileInsideTheSpoolFolder() throws Exception {
        String name = "book" + System.nanoTime() + ".csv";
        File file = new File(PMConf.getSpoolDir(), name);
        File log = File.createTempFile("export", ".log");
        try {
            AddressExportServlet servlet = new AddressExportServlet();
            Field exportLog = AddressExportServlet.class.getDeclaredField("exportLog");
            exportLog.setAccessible(true);
            exportLog.set(servlet, new Logger("export", log.getPath(), null));
            TreeMap entries = new TreeMap();
            entries.put("anna", "anna@here.example");
            call(servlet, "exportToFile", new Class[] {TreeMap.class, String.class},
                entries, "sub" + File.separator + name);
            assertTrue(file.isFile());
        } finally {
            file.delete();
            log.delete();
        }
    }
}
