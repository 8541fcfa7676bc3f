package qlc.postmaster.framework.schedule;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import postmaster.client.PMConf;
import qlc.postmaster.mail.delivery.TypedRegistry;
import qlc.qsm.config.Configuration;

/**
 * The job files of the spool folder (PMConf.getSentDir()), named
 * year-month-day-hour-minute-label-owner-level with the month from 1.
 */
public class JobSchedulerTest
{
    private static TypedRegistry registry;

    @BeforeClass
    public static void setUp() throws Exception
    {
        registry = TypedRegistry.install();
        new File(PMConf.getSentDir()).mkdirs();
    }

    private static String jobFile(String name) throws Exception
    {
        assertTrue(new File(PMConf.getSentDir(), name).createNewFile());
        return name;
    }

    /**
     * At start (main) loadExpired takes the job files whose time has passed
     * and leaves the others. It reads a taken job's owner and priority with
     * a separator whose text is hidden (empty): the priority reads empty.
     */
    @Test
    public void loadExpiredTakesThePassedJobsAndLeavesTheUpcomingOne() throws Exception
    {
        jobFile("2098-6-1-10-0-job-upcoming-5");
        JobScheduler scheduler = new JobScheduler();
        assertTrue(scheduler.loadExpired());
        assertNull(((TransferManager) registry.service(TransferManager.class)).getEntry("upcoming"));

        jobFile("2001-6-1-10-0-job-passed-5");
        try
        {
            scheduler.loadExpired();
            fail();
        }
        catch (NumberFormatException e)
        {
            // the passed job was taken
        }
    }

    /** A configuration that does not enable the scheduler starts no polling (which would init it). */
    @Test
    public void disabledSchedulerStartsNoPolling() throws Exception
    {
        JobScheduler scheduler = new JobScheduler();
        assertTrue(scheduler.load(new Configuration("jobs")));
        Thread.sleep(500);
        assertFalse(JobScheduler.isInitialised(scheduler));
    }

    /** A daily job, scheduled as loadAll makes it (month from 0), when its alarm goes off. */
    @Test
    public void dailyJobOnTheLastOfMarchRollsToTheFirstOfApril() throws Exception
    {
        TransferSpec job = new TransferSpec(2099, 2, 31, 10, 0, "job", "daily", JobScheduler.PERIOD_DAILY);
        job.setNote(jobFile("2099-3-31-10-0-job-daily-5"));
        JobScheduler scheduler = new JobScheduler();
        scheduler.init();
        assertTrue(scheduler.scheduleJob(job));

        TransferManager manager = (TransferManager) registry.service(TransferManager.class);
        scheduler.handleAlarm((KeyedAlarmEntry) manager.getTransfer("daily"));

        assertTrue(new File(PMConf.getSentDir(), "2099-4-1-10-0-job-daily-5").exists());
    }
}
