package qlc.postmaster.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qlc.qsm.log.LogManager;
import qlc.qsm.log.Logger;

public class DefinedLogConfigTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void systemLogLineIsAppendedThroughLogManager() throws Exception {
        DefinedLogConfig conf = new DefinedLogConfig();
        LogManager logManager = new LogManager(conf);
        File target = new File(tmp.getRoot(), "system.log");
        logManager.addLogTarget(conf.getDefinedSystemLog(), target.getPath());

        Logger logger = logManager.openLog(DefinedLogConfig.systemLogName);
        logger.log(2, "first");
        logger.log(2, "second");
        logManager.closeLog(DefinedLogConfig.systemLogName);

        List<String> lines = Files.readAllLines(target.toPath(), StandardCharsets.UTF_8);
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).endsWith("first"));
        assertTrue(lines.get(1).endsWith("second"));
        assertEquals(target.length(), logger.size());
    }
}
