/*
 * Tracks how many mail items are queued at each of three priority levels and starts the mail
 * transfer when a level's count reaches the slot the scheduler sets for it. One lazily created
 * instance gets the transfer manager, transfer, scheduler and log from the bootstrap registry and
 * loads language resources. It then seeds the counts by scanning three directories for files whose
 * companion file exists. After that, acquire and release change a level's count under the instance
 * lock and copy each new value into the shared ThresholdHolder, and acquire re-checks the slot to
 * start a transfer.
 */
package qlc.postmaster.mail.process;

import java.io.File;
import java.util.Hashtable;

import postmaster.client.PMConf;
import postmaster.client.PMDashBoard;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.MailTransfer;
import qlc.postmaster.framework.schedule.TransferManager;
import qlc.postmaster.license.License;
import qlc.postmaster.util.DefinedLogConfig;
import qlc.postmaster.util.ThresholdHolder;
import qlc.qsm.QSMConf;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.log.LogManager;
import qlc.qsm.log.Logger;
import qlc.qsm.log.SocketStatusWriter;
import qlc.qsm.util.Utils;

/**
 * Keeps count of the queued mail per priority level and starts a transfer
 * when the count of a level reaches the slot of the schedule policy.
 * 
 */

public class MailQueueProcessor {

	private SocketStatusWriter statusWriter;

	private Hashtable resources;

	/**
	 * Indexed by LEVEL_LOW, LEVEL_MEDIUM and LEVEL_HIGH (0 to 2); each change here is copied into
	 * the matching ThresholdHolder value so other code sees the same counts.
	 */
	private int[] counts = new int[3];

	TransferManager locator;

	MailTransfer transfer;

	/**
	 * Supplies the startup-only and enabled flags and the per-level slot that counts are compared
	 * against; the constructor's startup check tolerates it being null.
	 */
	qlc.postmaster.framework.schedule.AlarmScheduler2 policy;

	public static final int LEVEL_LOW = 0;

	public static final int LEVEL_MEDIUM = 1;

	public static final int LEVEL_HIGH = 2;

	/**
	 * Display names indexed by level, used only in dashboard text when a transfer is started.
	 */
	private static final String[] LEVEL_NAMES = { decodeString(""),
			decodeString(""), decodeString("") };

	/**
	 * Set once from License.hasNoType() during construction; when true, the startup scan skips the
	 * low and high levels, leaving them at zero.
	 */
	private boolean licensed;

	/**
	 * The instance vairiable for the singleton instance.
	 */
	private static MailQueueProcessor instance;

	Logger logger;

	/**
	 * Creates the singleton instance and counts the mail already queued in
	 * the directory of each level.
	 */
	private MailQueueProcessor() {
		statusWriter = SocketStatusWriter.getInstance();
		// The lookups depend on each other in order: the transfer comes from the manager and the
		// scheduler from the transfer, so if a lookup returns null the next call throws
		// NullPointerException and no instance is created.
		locator = (TransferManager) PostMasterBootstrap
				.getRegistered(decodeString(""));
		transfer = (MailTransfer) locator
				.getTransfer(decodeString(""));
		policy = transfer.getScheduler();
		logger = ((LogManager) PostMasterBootstrap
				.getRegistered(decodeString(""))).openLog(DefinedLogConfig.systemLogName);
		try {
			LangResourceWrapper rsW = null;
			// The shared wrapper from PMConf is used only when debug output is off; otherwise, or
			// if it is unset, a new wrapper over PMConf.langDict is built. Any failure leaves
			// resources null, and getResource then returns an empty string.
			if (!Logger.debugOut)
				rsW = PMConf.langWrapper;
			if (rsW == null)
				rsW = new LangResourceWrapper(PMConf.langDict);
			resources = rsW.getAllResourcesHash(decodeString(""));
		} catch (Exception e) {
			if (PMConf.debugEnabled)
				e.printStackTrace();
		}
		String dir = null;
		String[] files = null;
		licensed = License.hasNoType();
		String keyPath = PMConf.getKeyDir();
		String libPath = PMConf.getLibDir();
		String binPath = PMConf.getBinDir();
		File keyDir = new File(keyPath);
		File libDir = new File(libPath);
		File binDir = new File(binPath);
		if (PMConf.debugEnabled)
			System.out.println(decodeString("") + keyPath);
		if (PMConf.debugEnabled)
			System.out.println(decodeString("") + libPath);
		if (PMConf.debugEnabled)
			System.out.println(decodeString("") + binPath);
		// Level 0 (low) is read from the bin directory, level 1 (medium) from the lib directory
		// and level 2 (high) from the key directory.
		for (int k = 0; k < 3; k++) {
			// when licensed, only the medium level is counted
			if (licensed && k != LEVEL_MEDIUM)
				continue;
			if (k == 0) {
				files = binDir.list();
				dir = binPath;
			} else if (k == 1) {
				files = libDir.list();
				dir = libPath;
			} else if (k == 2) {
				files = keyDir.list();
				dir = keyPath;
			}
			if (PMConf.debugEnabled)
				System.out.println(decodeString("") + files.length);
			// A file counts only if it has the expected suffix, splits into exactly three parts
			// and has an existing companion file built from its first two parts; for example,
			// three such files in the lib directory give counts[1] = 3.
			for (int i = 0; i < files.length; i++) {
				if (PMConf.debugEnabled)
					System.out.println(decodeString("") + files[i]);
				if (!files[i].endsWith(decodeString(""))) {
					if (PMConf.debugEnabled)
						System.out.println(decodeString(""));
					continue;
				}
				String name[] = Utils.split(files[i], "");
				if (name.length != 3) {
					if (PMConf.debugEnabled)
						System.out.println(decodeString(""));
					continue;
				}
				// The directory string is joined directly to the name parts, with no separator
				// added.
				File log = new File(dir + name[0] + "" + name[1] + ""
						+ decodeString(""));
				if (!log.exists()) {
					if (PMConf.debugEnabled)
						System.out.println(decodeString(""));
					continue;
				}

				counts[k]++;

				// The holder is updated after every increment, so it ends up holding the final
				// seeded count for that level.
				if (k == LEVEL_HIGH)
					ThresholdHolder.getInstance().setHighValue(counts[k]);
				if (k == LEVEL_MEDIUM)
					ThresholdHolder.getInstance().setMedValue(counts[k]);
				if (k == LEVEL_LOW)
					ThresholdHolder.getInstance().setLowValue(counts[k]);
				if (PMConf.debugEnabled)
					System.out.println(decodeString("") + counts);
			}
		}

		// starts a transfer for the first level whose count reaches its slot
		for (int i = 0; i < 3; i++) {
			// Levels are checked from low to high, and the break means at most one transfer starts
			// here even if several levels are at or above their slots.
			if (policy != null && policy.isStartupOnly()
					&& policy.isEnabled()
					&& counts[i] >= policy.getSlot(i)) {
				if (QSMConf.getDashBoardState())
					PMDashBoard.getInstance().setDashBoardText(
							getResource(decodeString(""))
									+ getResource(decodeString("")) + " "
									+ LEVEL_NAMES[i] + "");
				transfer.startTransfer();
				break;
			}
		}
		if (PMConf.debugEnabled)
			System.out.println(decodeString("") + counts);
		// Logs the seeded counts, high level first.
		logger.log(decodeString("") + counts[LEVEL_HIGH]);
		logger.log(decodeString("") + counts[LEVEL_MEDIUM]);
		logger.log(decodeString("") + counts[LEVEL_LOW]);
	}

	/**
	 * Lowers the level's count but never below zero; a call at zero returns without touching
	 * ThresholdHolder. The type must be 0 to 2, or the array access throws.
	 */
	public synchronized void release(int type) {
		if (PMConf.debugEnabled)
			System.out.println(decodeString("")
					+ ThresholdHolder.getInstance().getHighValue());
		if (PMConf.debugEnabled)
			System.out.println(decodeString("")
					+ ThresholdHolder.getInstance().getMedValue());
		if (PMConf.debugEnabled)
			System.out.println(decodeString("")
					+ ThresholdHolder.getInstance().getLowValue());

		if (counts[type] == 0)
			return;
		counts[type]--;

		if (type == LEVEL_HIGH)
			ThresholdHolder.getInstance().setHighValue(counts[type]);
		if (type == LEVEL_MEDIUM)
			ThresholdHolder.getInstance().setMedValue(counts[type]);
		if (type == LEVEL_LOW)
			ThresholdHolder.getInstance().setLowValue(counts[type]);
	}

	/**
	 * Raises the level's count, copies it to ThresholdHolder, then starts a transfer if the policy
	 * is startup-only and enabled and the new count is at or above the level's slot. Unlike the
	 * startup check, this runs on every such call: with a slot of 5, the 5th, 6th and later
	 * acquires each call startTransfer until release brings the count below 5.
	 */
	public synchronized void acquire(int type) {
		System.out.println(decodeString("")
				+ ThresholdHolder.getInstance().getHighValue());
		System.out.println(decodeString("")
				+ ThresholdHolder.getInstance().getMedValue());
		System.out.println(decodeString("")
				+ ThresholdHolder.getInstance().getLowValue());

		counts[type]++;

		if (type == LEVEL_HIGH)
			ThresholdHolder.getInstance().setHighValue(counts[type]);
		if (type == LEVEL_MEDIUM)
			ThresholdHolder.getInstance().setMedValue(counts[type]);
		if (type == LEVEL_LOW)
			ThresholdHolder.getInstance().setLowValue(counts[type]);
		if (!policy.isStartupOnly()) {
			return;
		}
		if (policy.isEnabled()) {
			if (counts[type] >= policy.getSlot(type)) {
				if (QSMConf.getDashBoardState())
					PMDashBoard.getInstance().setDashBoardText(
							getResource(decodeString(""))
									+ " "
									+ getResource(decodeString(""))
									+ " "
									+ LEVEL_NAMES[type]
									+ " "
									+ getResource(decodeString("")));
				transfer.startTransfer();
			}
		}

	}

	public int getHighCount() {
		return counts[LEVEL_HIGH];
	}

	public int getLowCount() {
		return counts[LEVEL_LOW];
	}

	public int getMedCount() {
		return counts[LEVEL_MEDIUM];
	}

	/**
	 * Returns the singleton instance, creating it on first use.
	 * 
	 * @return MailQueueProcessor single instance of the MailQueueProcessor.
	 */
	public static synchronized MailQueueProcessor getInstance() {
		// Creation happens under the class lock, so concurrent first calls build one instance and
		// run the directory scan once.
		if (MailQueueProcessor.instance == null) {
			MailQueueProcessor.instance = new MailQueueProcessor();
		}

		return instance;
	}

	/**
	 * Looks up a language resource by key and trims it; if resources is null, the exception is
	 * caught and an empty string is returned.
	 */
	public String getResource(String key) {
		String res = "";
		try {
			res = (String) resources.get(key);
		} catch (Exception e) {
			if (PMConf.debugEnabled) {
				System.out.println(decodeString(""));
				System.out.println(decodeString("") + key);
				System.out.println(decodeString(""));
			}

		}
		if (PMConf.debugEnabled)
			System.out.println(decodeString("") + key
					+ decodeString("") + res.trim());
		return res.trim();
	}

	/**
	 * Each character is XORed with a key chosen by its index modulo 5 (67, 11, 97, 87, then 114
	 * for index 4); because XOR is its own inverse, applying this twice returns the input.
	 */
	private static String decodeString(String str) {
		char[] in = str.toCharArray();
		int len = in.length;
		for (int ii=0; ii<len; ++ii) {
			int mod = ii % 5;
			int xor = 114;
			switch (mod) {
				case 0:
					xor = 67;
					break;
				case 1:
					xor = 11;
					break;
				case 2:
					xor = 97;
					break;
				case 3:
					xor = 87;
					break;
			}
			in[ii] = (char)(in[ii] ^ xor);
		}
		return new String(in);
	}

}
