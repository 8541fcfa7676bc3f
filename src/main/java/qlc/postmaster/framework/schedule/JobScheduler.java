/*
 * Polls a spool directory for job files, turns each accepted file name into a TransferSpec, and
 * registers both an alarm and an entry for it with a TransferManager looked up through
 * PostMasterBootstrap. load(Configuration) wires up the transfer and store, and starts the polling
 * thread when the scheduler is enabled; run() then alternates loadAll() with a ten-second sleep.
 * When an alarm fires, handleAlarm finds the job under the alarm's value, and rollForward either
 * renames its file to the next due date or moves it out of the spool. init() sets the spool
 * directory and start calendar, and several methods call it lazily through the initialised flag.
 */
package qlc.postmaster.framework.schedule;

import fr.dyade.jdring.AlarmEntry;
import fr.dyade.jdring.AlarmListener;
import fr.dyade.jdring.PastDateException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Vector;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.Configurable;
import qlc.postmaster.framework.Initialisable;
import qlc.postmaster.framework.MailTransfer;
import qlc.qsm.config.Configuration;
import qlc.qsm.config.ConfigurationException;
import qlc.qsm.util.Utils;

public class JobScheduler implements
	Configurable,
	Initialisable,
	JobStore,
	AlarmListener,
	Runnable
{
    /**
     * Read in load(Configuration); it only decides whether that call starts the polling thread.
     */
    private boolean enabled;
    /**
     * Only init() sets this flag. It guards calendar and spoolDir, which stay null until init()
     * has run.
     */
    private boolean initialised;
    /**
     * Holds the moment init() last ran, and it is not refreshed between polls. Both filters
     * compare job times against it, and loadExpired takes its schedule time from it.
     */
    private Calendar calendar;
    /**
     * Directory named by PMConf.getSentDir(). Each job is a file in it whose name encodes its
     * schedule as dash-separated tokens.
     */
    private File spoolDir;
    private Configuration configuration;
    private MailTransfer transfer = null;
    private AlarmScheduler2 store = null;

    /**
     * run() treats state 0 as "poll now" and STATE_IDLE as "sleep next".
     */
    private static final int STATE_IDLE = 1;
    private static final int SLEEP_MILLIS = 10000;

    public final static int PERIOD_YEARLY = 1;
    public final static int PERIOD_MONTHLY = 2;
    public final static int PERIOD_HOURLY = 3;
    public final static int PERIOD_WEEKLY = 4;
    public final static int PERIOD_DAILY = 5;
    public final static int PERIOD_FORTNIGHTLY = 6;
    public final static int PERIOD_QUARTERLY = 7;
    public final static int PERIOD_SEMIANNUAL = 8;


 public boolean load()
    {
	return true;
    }

    /**
     * The lookups run in order, because each one depends on the one before it. save() needs store
     * to be set here, otherwise it fails with a null store. The thread is always created but is
     * started only when enabled is true.
     */
    public boolean load(Configuration qc)
    {
	configuration = qc;
	enabled = configuration.getAttributeAsBoolean(decryptString(""));

	TransferManager transferManager = (TransferManager) PostMasterBootstrap.getRegistered(decryptString(""));
	transfer = (MailTransfer) transferManager.getTransfer(decryptString(""));
	store = transfer.getStore();
	// begin processing by the thread class
	Thread t = new Thread(this);
	if (enabled) t.start();
	return true;
    }

    /*
     * starts another polling thread on this scheduler
     */
    public void restart()
    {
	Thread t = new Thread(this);
	t.start();
    }

    /**
     * state starts at 0, so the first pass polls immediately. An interrupt during the sleep is
     * swallowed and the loop carries on.
     */
    public void run()
    {
	if (PMConf.debugEnabled)
	    System.out.println(decryptString(""));
	// poll the spool directory first, then sleep, and repeat
	int state = 0;

	for (;;)
	{
	    if (state == STATE_IDLE)
	    {
		try
		{
		    Thread.sleep(SLEEP_MILLIS);
		}
		catch (InterruptedException ie)
		{
		}
		state = 0;
	    }
	    else
	    {
		loadAll();
		state = STATE_IDLE;
	    }
	}

    }

    /**
     * Delegates to the store from load(Configuration) and turns a ConfigurationException into
     * false.
     */
    public boolean save()
    {
	try
	{
	    store.save();
	    return true;
	}
	catch (ConfigurationException ce)
	{
	    return false;
	}
    }

    /**
     * The cast requires that every alarm delivered here was created as a KeyedAlarmEntry, as
     * scheduleJob does.
     */
    public  void handleAlarm(AlarmEntry event)
    {
	KeyedAlarmEntry e = (KeyedAlarmEntry) event;
	String key = e.getValue();
	TransferManager manager = (TransferManager) PostMasterBootstrap.getRegistered(decryptString(""));
	TransferSpec job = manager.getEntry(key);
	rollForward(job);
    }

    public boolean loadExpired()
    // schedules the jobs accepted by the ExpiredJobFilter at the current
    // time plus one minute
    {
	if (!initialised)
	    init();
	String oneJob = "";
	String sep = "";
	ExpiredJobFilter fFilter = new ExpiredJobFilter(this);
	// File.list returns null when spoolDir is not an existing directory, and the loop then fails
	// on jobs.length.
	String [] jobs = spoolDir.list(fFilter);
	for (int i = 0; i < jobs.length; i++)
	{
	    oneJob = jobs[i];
	    // Every expired job gets the same time, the start calendar plus one minute; the date
	    // tokens in the file name are ignored. The month is used as Calendar gives it, which is
	    // zero-based.
	    int year = calendar.get(Calendar.YEAR);
	    int month = calendar.get(Calendar.MONTH);
	    int day = calendar.get(Calendar.DATE);
	    int hour = calendar.get(Calendar.HOUR_OF_DAY);
	    int minute = calendar.get(Calendar.MINUTE) + 1;

	    if (PMConf.debugEnabled)
	    {
		System.out.println(decryptString("") + year + decryptString("") + month + decryptString("") + day + decryptString("") + hour + decryptString("") + minute);
	    }

	    String userId = Utils.getToken(oneJob, sep, 6);
	    String ownerOf = Utils.getToken(oneJob, sep, 7);
	    // The filter checks only tokens 1 to 5, so a non-numeric eighth token throws
	    // NumberFormatException out of this method.
	    int priority = new Integer(Utils.getToken(oneJob, sep, 8)).intValue();
	    TransferSpec trs = new TransferSpec(year, month, day, hour, minute, userId, ownerOf, priority);

	    trs.setNote(oneJob);
	    scheduleJob(trs);
	}

	return true;
    }

    public boolean loadAll()
    // called by run() at each polling interval
    {
	if (!initialised)
	    init();
	// job file names hold year, month, day, hour, minute, user id,
	// owner and priority as tokens 1 to 8
	String oneJob = "";
	String sep = "";
	String zero = "";
	UpcomingJobFilter fFilter = new UpcomingJobFilter(this);
	// Each poll re-lists the directory and passes every file the filter accepts to scheduleJob
	// again.
	String [] jobs = spoolDir.list(fFilter);
	for (int i = 0; i < jobs.length; i++)
	{
	    oneJob = jobs[i];
	    int year = Integer.parseInt(Utils.getToken(oneJob, sep, 1));
	    int month = Integer.parseInt(Utils.getToken(oneJob, sep, 2));
	    int day = Integer.parseInt(Utils.getToken(oneJob, sep, 3));
	    int hour = Integer.parseInt(Utils.getToken(oneJob, sep, 4));
	    int minute = Integer.parseInt(Utils.getToken(oneJob, sep, 5));
	    String userId = Utils.getToken(oneJob, sep, 6);
	    String ownerOf = Utils.getToken(oneJob, sep, 7);
	    int priority = new Integer(Utils.getToken(oneJob, sep, 8)).intValue();
	    // Converts the file's 1-based month to the zero-based form. For example, token 7 becomes
	    // 6.
	    TransferSpec trs = new TransferSpec(year, month - 1, day, hour, minute, userId, ownerOf, priority);

	    trs.setNote(oneJob);
	    scheduleJob(trs);
	}

	return true;
    }

   private boolean rollForward(TransferSpec job)
    // roll forward the date contained in the specified TransferSpec
    // according to its level and rename its spec file accordingly;
    // a job without a level is moved out of the spool dir instead
    {
	// If the file is already gone, false is returned and nothing is renamed.
	File jobFile = new File(spoolDir, job.getNote());
	if (jobFile.exists())
	{
	    String rootd = PMConf.getUserDir();
	    // The target path joins the user directory, a fixed suffix and a timestamp. Renaming the
	    // file to it takes an unlevelled job out of the spool directory.
	    File archDir = new File(rootd + decryptString("") + Utils.getTimeStamp());
	    TransferSpec templateSpec = null;
	    if (job.isLevelSet())
	    {
		templateSpec = new TransferSpec(job.getNote());
	    }
	    else
	    {
		final boolean success = jobFile.renameTo(archDir);
		if (success)
		{
		    if (PMConf.debugEnabled)
			System.out.println(decryptString(""));
		    return true;
		}
		else
		{
		    if (PMConf.debugEnabled)
			System.out.println(decryptString(""));
		    return false;
		}
	    }
		// The second number holds a 1-based month, hence the -1 before building the calendar.
		Calendar cc = new GregorianCalendar(templateSpec.getFirstNumber(), templateSpec.getSecondNumber() - 1, templateSpec.getThirdNumber(), templateSpec.getFourthNumber(), templateSpec.getFifthNumber());
	    final int cLevel = templateSpec.getLevel();
	    // Calendar.add clamps the day when needed; for example, a monthly job due on 31 January
	    // moves to the last day of February. For QUARTERLY, FORTNIGHTLY, HOURLY and SEMIANNUAL,
	    // and for any unlisted level, the date stays unchanged.
	    switch (cLevel)
	    {
	    case PERIOD_MONTHLY : cc.add(Calendar.MONTH, 1);
		break;
	    case PERIOD_YEARLY : cc.add(Calendar.YEAR, 1);
		break;
	    case PERIOD_DAILY : cc.add(Calendar.DATE, 1);
		break;
	    case PERIOD_WEEKLY : cc.add(Calendar.WEEK_OF_MONTH, 1);
		break;
	    case PERIOD_QUARTERLY:
	    case PERIOD_FORTNIGHTLY :
	    case PERIOD_HOURLY:
	    case PERIOD_SEMIANNUAL:
		break;
	    }
	    int year = cc.get(Calendar.YEAR);
	    // Turns the month back into 1-based form for the file name. Only year, month and day are
	    // written back, so the hour and minute in the name are kept.
	    int month = cc.get(Calendar.MONTH) + 1;
	    int date = cc.get(Calendar.DATE);
	    templateSpec.setFirstNumber(year);
	    templateSpec.setSecondNumber(month);
	    templateSpec.setThirdNumber(date);
	    // rename the specification file
	    File oldSpecFile = new File(spoolDir, job.getNote());
	    File newSpecFile = new File(spoolDir, templateSpec.toSpecString());
	    oldSpecFile.renameTo(newSpecFile);

	    return true;
	}
	else
	{
	    return false;
	}

   }

    public boolean deleteEntry(String idFrom, String jobAndOwner)
    // deletes the first job file matching both the id and the owner,
    // then removes the owner from the registries
    {
	if (!initialised)
	    init();
	String oneJob = "";
	String sep = "";
	String zero = "";
	// Returns false for a null id or a null owner. It also returns false when a matching file
	// cannot be deleted, and true when no file matches.
	if (idFrom == null)
	{
	    return false;
	}
	if (jobAndOwner != null)
	{
	    String [] jobs = spoolDir.list();
	    for (int i = 0; i < jobs.length; i++)
	    {
		oneJob = jobs[i];
		boolean ok0 = idFrom.equals(Utils.getToken(oneJob, sep, 6));
		// ok1 already includes ok0, so the extra test in the if below changes nothing.
		boolean ok1 = ok0 && jobAndOwner.equals(Utils.getToken(oneJob, sep, 7));

		if (ok0 && ok1)
		{
		    File nJF = new File(spoolDir, oneJob);
		    boolean ok = nJF.delete();
		    if (ok)
		    {
			// The boolean from canSchedule is ignored; success depends only on the file deletion.
			this.canSchedule(jobAndOwner);
			return true;
		    }
		    else return false;
		}
	    }
	    return true;
	}
	return false;
    }

    public boolean deleteByKey(String key)
    {
	String oneJob = "";
	String sep = "";
	String zero = "";
	if (!initialised)
	    init();
	// Matches on token 6 alone. Only the first matching file is deleted, and the owner registered
	// for it is taken from that file's token 7. When nothing matches, true is returned.
	if (key == null)
	    return false;
	{
	    String [] jobs = spoolDir.list();
	    for (int i = 0; i < jobs.length; i++)
	    {
		oneJob = jobs[i];
		boolean ok0 = key.equals(Utils.getToken(oneJob, sep, 6));
		if (ok0)
		{
		    File nJF = new File(spoolDir, oneJob);
		    boolean ok = nJF.delete();
		    if (ok)
		    {
			final String refOw = Utils.getToken(oneJob, sep, 7);
			this.canSchedule(refOw);
			return true;
		    }
		    else return false;
		}
	    }
	}
	return true;
    }

    public boolean isActive()
    {
	return true;
    }

    public boolean scheduleJob(TransferSpec job)
    // registers an alarm for the supplied job and stores the job
    // under its owner name
    {
	try
	{
	    // The date parts are passed from minute up to year, and the owner name becomes the alarm's
	    // key. If the PastDateException comes from building the alarm, neither registry is
	    // changed.
	    KeyedAlarmEntry ur = new KeyedAlarmEntry(job.getFifthNumber(), job.getFourthNumber(), job.getThirdNumber(), job.getSecondNumber(), -1, job.getFirstNumber(), this, decryptString(""), job.getOwnerName());

	    TransferManager transferManager = (TransferManager) PostMasterBootstrap.getRegistered(decryptString(""));
	    transferManager.addTransfer(ur);

	    // and push the job record onto the in-memory store, using
	    // the same key as the alarm entry
	    transferManager = (TransferManager) PostMasterBootstrap.getRegistered(decryptString(""));
	    transferManager.putEntry(job.getOwnerName(), job);

	    return true;
	}
	catch (PastDateException e)
	{
	    return false;
	}
    }

    public boolean validate(KeyedAlarmEntry entry) throws PastDateException
    {
	return true;
    }

    public boolean canSchedule(String key)
    // removes the key from both registries
    {
	TransferManager manager = (TransferManager) PostMasterBootstrap.getRegistered(decryptString(""));
	boolean retVal = manager.removeTransfer(key);
	// Because of short-circuit &&, the entry is removed only if removing the transfer succeeded.
	retVal = retVal && ((TransferManager) PostMasterBootstrap.getRegistered(decryptString(""))).removeEntry(key);
	if (retVal) return true;
	return false;
    }

    public Vector findByKey(String key)
    {
	String oneJob = "";
	String sep = "";
	Vector foundSpecs = new Vector();
	if (!initialised)
	    init();

	// A null key yields an empty vector rather than null. A file name that TransferSpec cannot
	// parse is skipped without error.
	if (key == null)
	    return foundSpecs;
	{
	    String [] jobs = spoolDir.list();
	    for (int i = 0; i < jobs.length; i++)
	    {
		oneJob = jobs[i];
		boolean ok0 = key.equals(Utils.getToken(oneJob, sep, 6));
		if (ok0)
		{
		    try
		    {
			foundSpecs.addElement(new TransferSpec(oneJob));
		    }
		    catch (RuntimeException rtEx)
		    {
		    }
		}
	    }
	}
	return foundSpecs;
    }

    public boolean saveJob(InputStream is, TransferSpec job)
    // stamps the supplied job and creates an empty file named after it
    // in the spool dir; the stream is not read
    {
	if (!initialised)
	    init();
	// The owner name is overwritten with a timestamp before the file name is built from
	// job.toString(). createNewFile returns false for a name that already exists, yet true is
	// still returned in that case.
	job.setOwnerName(Utils.getTimeStamp());

	File f = new File(spoolDir, job.toString());
	try
	{
	    f.createNewFile();
	    return true;
	}
	catch (IOException fne)
	{
	    if (PMConf.debugEnabled)
		System.out.println(decryptString(""));
	    return false;
	}
    }

    /**
     * Calling this again resets the start time that both filters compare against.
     */
    public boolean init()
    {
	Date startup = new Date();
	calendar = new GregorianCalendar();
	calendar.setTime(startup);
	spoolDir = new File(PMConf.getSentDir());
	initialised = true;
	return true;
    }

    public boolean destroy()
    {
	return true;
    }

    /**
     * Builds one TransferSpec per entry key in the manager and reads only the registry, not the
     * spool directory.
     */
    public Vector listJobs()
    {
	Vector jobs = new java.util.Vector();
	String oneJob = "";
	TransferManager manager = (TransferManager) PostMasterBootstrap.getRegistered(decryptString(""));
	for (Enumeration en = manager.entryKeys(); en.hasMoreElements(); )
	{
	    oneJob = (String) en.nextElement();
	    jobs.add(((TransferManager) PostMasterBootstrap.getRegistered(decryptString(""))).getEntry(oneJob));
	}
	return jobs;
    }

    public Vector findJobs(String specifier) throws UnsupportedOperationException
    {
	throw new UnsupportedOperationException(decryptString(""));
    }

    public int getPriority()
    {
	return 4;
    }

    public void setLevel(int level) throws UnsupportedOperationException
    {
	throw new UnsupportedOperationException(decryptString(""));
    }

    public AlarmScheduler2 getStore()
    {
	throw new UnsupportedOperationException(decryptString(""));
    }

    public boolean isBusy()
    {
	return    false;
    }

    /**
     * Runs a single expired-job pass without load(Configuration), so no polling thread starts.
     * Failures are printed only when debugging is enabled.
     */
    public static void main(String args[])
    {
	try
	{
	    JobScheduler scheduler = new JobScheduler();
	    scheduler.init();
	    scheduler.loadExpired();
	}
	catch (Exception ex)
	{
	    if (PMConf.debugEnabled)
	    {
		System.out.println(decryptString("") + ex);
	    }
	}
    }

    // accessors used by the job filters of this package
    static boolean isInitialised(final JobScheduler scheduler)
    {
	return scheduler.initialised;
    }

    static Calendar getCalendar(final JobScheduler scheduler)
    {
	return scheduler.calendar;
    }

    /**
     * XORs each character with a key that repeats every five positions and returns empty input
     * unchanged. Since XOR is its own inverse, applying it twice gives back the input.
     */
    private static String decryptString(final String encoded)
	{
	    	if (encoded.length() == 0) return encoded;
	    	char [] ac = encoded.toCharArray();
	    	final int ai = ac.length;
	    	int di = 0;
	    	do
	    	{
		    	ac[di] = (char)(ac[di] ^ ((di % 5) == 0 ? 33 : ((di %5) ==1 ?
			    	50 : ((di % 5) == 2 ? 39 : ((di % 5) == 3 ? 67 : 84)))));
		    	di++;
	    	}
	    	while (di < ai);
	    	return new String(ac);
	}

}
