package qlc.postmaster.framework.schedule;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import qlc.postmaster.mail.delivery.TypedRegistry;

/** The alarm lists of AlarmScheduler, under the key its hidden (here empty) names give. */
public class AlarmSchedulerTest
{
    @BeforeClass
    public static void installDir() throws Exception
    {
        TypedRegistry.useTempInstallDir();
    }

    @Test
    public void cancelAllAlarmsCancelsEveryScheduledAlarmOfTheKey() throws Exception
    {
        AlarmScheduler scheduler = new AlarmScheduler();
        assertFalse(scheduler.scheduleAlarm(new KeyedAlarmEntry(60, false, null, "", "a")));
        assertFalse(scheduler.scheduleAlarm(new KeyedAlarmEntry(90, false, null, "", "b")));

        assertFalse(scheduler.cancelAllAlarms(""));
        assertNull(scheduler.findEntry(""));
        assertTrue(scheduler.getAlarms("").isEmpty());
    }
}
