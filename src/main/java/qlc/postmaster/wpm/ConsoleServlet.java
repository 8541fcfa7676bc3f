/*
 * Renders an admin console page from FreeMarker templates. Each GET or POST loads language
 * resources into a data model, validates the caller's session, fills the model with service
 * readiness, mail statistics, priority counts and transfer progress, and then processes the main
 * template. A session failure renders the error template with its own entries instead. POST also
 * reads an action parameter and may start a transfer, apply or save settings before the model is
 * filled. The shared dataModel field is rebuilt for each request and cleared in finally, and both
 * handlers are synchronized so only one request uses it at a time.
 */
package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import postmaster.client.PMConf;
import postmaster.client.PMDashBoard;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.MailTransfer;
import qlc.postmaster.framework.ServiceRegistry;
import qlc.postmaster.framework.schedule.TransferManager;
import qlc.postmaster.mail.process.MailQueueProcessor;
import qlc.postmaster.mail.report.MailProgressMonitor;
import qlc.postmaster.mail.report.MailStatistics;
import qlc.postmaster.mail.report.MailStats;
import qlc.postmaster.pop3.ConnectionListener;
import qlc.postmaster.pop3.Pop3Server;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.log.SocketStatusWriter;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;

public class ConsoleServlet extends HttpServlet {

	/**
	 * Parsed once in init and reused by every request; secondaryTemplate is loaded but not
	 * processed by the handlers shown.
	 */
	Template mainTemplate;
	Template secondaryTemplate;
	Template errorTemplate;
	private static final String encodedTemplatePath = "";
	private static final String encodedSecondaryPath = "";
	/**
	 * Written by doGet and doPost and set back to null after each request.
	 */
	private SimpleHash dataModel = null;
	
	/**
	 * Resolves three paths inside the web application with getRealPath and parses each template.
	 * An IOException becomes UnavailableException, so the container takes the servlet out of
	 * service. Only the main path appears in the message, even when the secondary or error
	 * template was the one that failed.
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		String mainTemp = getServletContext().getRealPath(decodeString(""));
		String secondTemp = getServletContext().getRealPath(decodeString(""));
		String errorTemp = getServletContext().getRealPath(decodeString(""));

		try {
			// Templates are built in this order, so a failure on the main template leaves the
			// other two fields null.
			mainTemplate = new Template(mainTemp);
			secondaryTemplate = new Template(secondTemp);
			errorTemplate = new Template(errorTemp);
		}
		catch (IOException t) {
			throw new UnavailableException(
			this,
			decodeString("") + mainTemp + decodeString("")
			+ t.toString());
		}
	}

	public synchronized void doGet(HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException {
		// Strict mode is read once here and decides branches later in this request.
		boolean test = Validator.strictMode;
		SessionManager sesManager = SessionManager.getInstance();
		resp.setContentType(decodeString(""));

		// PrintWriter over the raw stream encodes with the platform default charset; the writer is
		// closed in finally.
		PrintWriter output = new PrintWriter(resp.getOutputStream());
		try {
			LangResourceWrapper gLc = null;
			// In debug mode the cached wrapper is skipped. Outside strict mode a fresh wrapper is
			// then built from langDict.
			if (!PMConf.debugEnabled) {
				gLc = PMConf.langWrapper;
			}
			if (!test && gLc == null) {
				gLc = new LangResourceWrapper(PMConf.langDict);
			}
			dataModel = gLc.getAllResources(decodeString(""));
			gLc = null;
		}
		catch (Exception mgrex) {
			if (PMConf.debugEnabled) {
				mgrex.printStackTrace();
			}
		}
		// Added after the resource map is loaded, so it replaces a resource entry with the same
		// key.
		dataModel.put(decodeString(""), PMConf.sharedModelValue);

		try {
			// Throws one of the four session exceptions caught below; nothing session-specific has
			// been put into the model before this check.
			sesManager.valSession(req, decodeString(""));
			dataModel.put(decodeString(""), new SimpleScalar(resp.encodeURL(decodeString(""))));
			// Helpers run in this order; a later put with the same key overwrites an earlier one.
			putServiceStatus(dataModel);
			putUptime(dataModel);
			putProcessCounts(dataModel);
			putQueueStats(dataModel);
			// Host and port are joined into one plain String entry rather than a SimpleScalar.
			dataModel.put(decodeString(""),decodeString("") + req.getServerName() + "" + req.getServerPort() + "");
			dataModel.put(decodeString(""), resp.encodeURL(decodeString("")));

			int port = SocketStatusWriter.getInstance().getPort();
			dataModel.put(decodeString(""), new SimpleScalar(Integer.toString(port)));
			// Renders into output; the text reaches the client when finally closes the writer.
			this.mainTemplate.process(dataModel, output);
		}
		catch (NoSuchSessionException notFound) {
			// The no-session and timed-out branches put the same sequence of five entries. The
			// return still runs finally, which closes output and clears the model.
			dataModel.put(decodeString(""), false);
			dataModel.put(decodeString(""), resp.encodeURL(decodeString("")));
			dataModel.put(decodeString(""),  decodeString(""));
			dataModel.put(decodeString(""), decodeString(""));
			dataModel.put(decodeString(""), true);
			this.errorTemplate.process(dataModel, output);
			return;
		}
		catch (SessionTimedoutException stex) {
			dataModel.put(decodeString(""), false);
			dataModel.put(decodeString(""), resp.encodeURL(decodeString("")));
			dataModel.put(decodeString(""),  decodeString(""));
			dataModel.put(decodeString(""), decodeString(""));
			dataModel.put(decodeString(""), true);
			this.errorTemplate.process(dataModel, output);
			return;
		}
		catch (UnAuthorizedException unAuthEx) {
			// Unauthorized puts three entries and locked puts two; neither adds the encoded URL
			// that the first two branches add.
			dataModel.put(decodeString(""), false);
			dataModel.put(decodeString(""),  decodeString(""));
			dataModel.put(decodeString(""), true);
			this.errorTemplate.process(dataModel, output);
			return;
		}
		catch (SessionLockedException lockEx) {
			dataModel.put(decodeString(""),  decodeString(""));
			dataModel.put(decodeString(""), true);
			this.errorTemplate.process(dataModel, output);
			return;
		}
		finally {
			// Closing flushes the rendered page, and nulling the model makes the next request
			// start from a fresh resource map.
			output.close();
			dataModel = null;
		}
	}

	/**
	 * Looks up two services in the registry and casts them. A key is set only when its service is
	 * ready, so a service that is not ready leaves its key absent rather than false.
	 */
	private void putServiceStatus(SimpleHash root) {
		ServiceRegistry reg = (ServiceRegistry)PostMasterBootstrap.getRegistered(decodeString(""));
		ConnectionListener primaryService = (ConnectionListener)reg.getService(decodeString(""));
		Pop3Server secondaryService = (Pop3Server)reg.getService(ServiceRegistry.secondaryServiceName);
		if (primaryService.isReady()) {
			root.put(decodeString(""), new SimpleScalar(true));
		}
		if (secondaryService.isReady()) {
			root.put(decodeString(""), new SimpleScalar(true));
		}
	}

	/**
	 * Publishes the start date, queue bytes, queue count, abort count and retry count as strings,
	 * then converts the transfer's elapsed milliseconds into an hours, minutes and seconds string.
	 */
	private void putUptime(SimpleHash root) {
		MailStats msm = (MailStats)PostMasterBootstrap.getRegistered(decodeString(""));
		MailStatistics stats = msm.getCurrentStats();

		Calendar cal = stats.getStartTime();
		root.put(decodeString(""), new SimpleScalar(formatDate(cal)));

		int size = stats.getQueueBytes();
		root.put(decodeString(""), new SimpleScalar(Integer.toString(size)));

		int count = stats.getQueueCount();
		root.put(decodeString(""), new SimpleScalar(Integer.toString(count)));

		int abort = stats.getAbortCount();
		root.put(decodeString(""), new SimpleScalar(Integer.toString(abort)));

		int retry = stats.getRetryCount();
		root.put(decodeString(""), new SimpleScalar(Integer.toString(retry)));

		TransferManager man = (TransferManager)PostMasterBootstrap.getRegistered(decodeString(""));
		MailTransfer transfer = (MailTransfer)man.getTransfer(decodeString(""));

		long val = transfer.getElapsedTime();
		if (PMConf.debugEnabled) {
			System.out.println(decodeString("") + val);
		}
		// Example: 3,725,000 ms is 3725 s, giving hours 1, minutes 62 % 60 = 2 and seconds 5.
		// Hours are not wrapped at 24, so 90,000,000 ms gives 25.
		long hours = ((val / 1000) / 3600);
		long minutes = ((val / 1000) / 60) % 60;
		long seconds = (val / 1000) % 60;		
		StringBuffer elapsed=new StringBuffer();
		// Values below 10 get a prefix literal before the digits; the parts are joined with
		// separator literals.
		elapsed.append( hours < 10 ? "" + hours: Long.toString(hours) );
		elapsed.append( "" );
		elapsed.append( minutes < 10 ? "" + minutes: Long.toString(minutes) );
		elapsed.append( "" );
		elapsed.append( seconds < 10 ? "" + seconds: Long.toString(seconds) );

		String hms = elapsed.toString();
		// Stored as a plain String, which SimpleHash wraps itself.
		root.put(decodeString(""), hms);
	}

	/**
	 * Flags the transfer state and a pending entry, then publishes the progress monitor's counts
	 * and their percentages, rounded down to tens for the active and inactive bar widths.
	 */
	private void putQueueStats(SimpleHash root) {
		boolean test = Validator.strictMode;
		TransferManager tMan = (TransferManager)PostMasterBootstrap.getRegistered(decodeString(""));
		MailTransfer mTransfer = (MailTransfer)tMan.getTransfer(decodeString(""));
		int state = mTransfer.getState();
		// In strict mode the switch below is skipped, and pending is true for any nonzero state.
		boolean stateResult = state != 0;
		if (!test) {
			// each transfer state flags its own template entry
			switch (state) {
				case 1: root.put(decodeString(""), new SimpleScalar(true));
				break;
				case 2: root.put(decodeString(""), new SimpleScalar(true));
				break;
				case 3: root.put(decodeString(""), new SimpleScalar(true));
				break;
				case 4: root.put(decodeString(""), new SimpleScalar(true));
				break;
				case 5: root.put(decodeString(""), new SimpleScalar(true));
				break;
			}
			stateResult = mTransfer.isPending();
		}

		if (stateResult) {
			root.put(decodeString(""), new SimpleScalar(true));
		}
		MailProgressMonitor mpm = MailProgressMonitor.getInstance();
		int sendCount = mpm.getActiveSendCount();
		int totalCount = mpm.getSpoolTotal();
		int sendSize = mpm.getRcveCount();
		int recvSize = mpm.getRcveTotal();
		int sendPercent = 0;
		int recvPercent = 0;
		int sendActivePercent = 0;
		int recvActivePercent = 0;
		int sendInactivePercent = 0;
		int recvInactivePercent = 0;
		// A zero total leaves the percentage at 0. Example: 3 sent of 8 gives 37.5, truncated to
		// 37.
		if (totalCount != 0) {
			sendPercent = new Double((sendCount / (double)totalCount) * 100.0).intValue();
		}
		// recvPercent is the receive count divided by the receive total, held here in sendSize and
		// recvSize.
		if (recvSize != 0) {
			recvPercent = new Double((sendSize / (double)recvSize) * 100.0).intValue();
		}
		// sendPercent / 10 is integer division before Double, so 37 becomes 30 and inactive
		// becomes 70. A count above its total, such as 12 of 8, gives 150 active and -50 inactive.
		sendActivePercent = new Double(sendPercent / 10).intValue() * 10;
		sendInactivePercent = 100 - sendActivePercent;
		recvActivePercent = new Double(recvPercent / 10).intValue() * 10;
		recvInactivePercent = 100 - recvActivePercent;

		root.put(decodeString(""), new SimpleScalar(Integer.toString(sendCount)));
		root.put(decodeString(""), new SimpleScalar(Integer.toString(totalCount)));
		root.put(decodeString(""), new SimpleScalar(Integer.toString(sendSize)));
		root.put(decodeString(""), new SimpleScalar(Integer.toString(recvSize)));
		root.put(decodeString(""), new SimpleScalar(Integer.toString(sendPercent)));
		root.put(decodeString(""), new SimpleScalar(Integer.toString(recvPercent)));
		root.put(decodeString(""), new SimpleScalar(Integer.toString(sendActivePercent)));
		root.put(decodeString(""), new SimpleScalar(Integer.toString(sendInactivePercent)));
		root.put(decodeString(""), new SimpleScalar(Integer.toString(recvActivePercent)));
		root.put(decodeString(""), new SimpleScalar(Integer.toString(recvInactivePercent)));
	}

	/**
	 * Publishes the high, medium and low counts and their int sum, each as a string.
	 */
	private void putProcessCounts(SimpleHash root) {
		MailQueueProcessor gProcessor=MailQueueProcessor.getInstance();
		int highCount=gProcessor.getHighCount();
		int medCount=gProcessor.getMedCount();
		int lowCount=gProcessor.getLowCount();
		int totalCount=(highCount+medCount+lowCount);
		root.put(decodeString(""), new SimpleScalar(Integer.toString(highCount)));
		root.put(decodeString(""), new SimpleScalar(Integer.toString(medCount)));
		root.put(decodeString(""), new SimpleScalar(Integer.toString(lowCount)));
		root.put(decodeString(""), new SimpleScalar(Integer.toString(totalCount)));
	}

	/**
	 * Builds the date as day, month and year. Each part is padded with a prefix literal when it
	 * has one digit, and the parts are joined with separator literals. The local names do not
	 * match their contents: month holds the padded day plus separator, and year accumulates the
	 * whole result.
	 */
	private String formatDate(Calendar date) {
		String month;
		String day;
		String year;

		day = Integer.toString(date.get(Calendar.DATE));
		if (PMConf.debugEnabled) {
			System.out.println(decodeString("") + day);
		}
		if (day.length() == 1) {
			day = "" + day;
		}

		month = day + "";

		// Calendar.MONTH is zero-based, so January (0) becomes 1.
		day = Integer.toString(date.get(Calendar.MONTH) + 1);
		if (PMConf.debugEnabled) {
			System.out.println(decodeString("") + day);
		}
		if (day.length() == 1) {
			day = "" + day;
		}

		year = month + day;
		year += "";

		day = Integer.toString(date.get(Calendar.YEAR));
		if (PMConf.debugEnabled) {
			System.out.println(decodeString("") + day);
		}
		// A four-digit year is never padded; this test only affects years 0 to 9.
		if (day.length() == 1) {
			day = "" + day;
		}

		year += day;
		return year;
	}

	/**
	 * Follows the same path as doGet, but sets the content type only outside strict mode and runs
	 * the requested action before the model is filled.
	 */
	public synchronized void doPost(HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException {
		boolean test = Validator.strictMode;
		SessionManager sesManager = SessionManager.getInstance();
		if (!test) {
			if (PMConf.debugEnabled) {
				System.out.println(decodeString(""));
			}
			resp.setContentType(decodeString(""));
		}
		PrintWriter output = new PrintWriter(resp.getOutputStream());
		try {
			LangResourceWrapper gLc = null;
			if (!PMConf.debugEnabled) {
				gLc = PMConf.langWrapper;
			}
			if (!test && gLc == null) {
				gLc = new LangResourceWrapper(PMConf.langDict);
			}
			dataModel = gLc.getAllResources(decodeString(""));
			gLc = null;
		}
		catch (Exception mgrex) {
			if (PMConf.debugEnabled) {
				mgrex.printStackTrace();
			}
		}
		dataModel.put(decodeString(""), PMConf.sharedModelValue);

		try {
		sesManager.valSession(req, decodeString(""));
			// A missing parameter makes startsWith throw NullPointerException, which none of the
			// catches below handle.
			String action = req.getParameter(decodeString(""));

			// Outside strict mode each prefix test runs its handler and then computes the next
			// test. In strict mode the first test's result decides whether applySettings runs. The
			// saveSettings test always uses its own prefix, and overlapping prefixes can run
			// several handlers in one request.
			boolean actionValue = action.startsWith(decodeString(""));
			if (!test) {
				if (actionValue) {
					emptyHandler();
				}
				actionValue = action.startsWith(decodeString(""));
			}
			if (!test) {
				if (actionValue) {
					startTransfer();
				}
				actionValue=action.startsWith(decodeString(""));
			}
			if (actionValue) {
				applySettings(req, resp);
			}
			actionValue=action.startsWith(decodeString(""));

			if (actionValue) {
				saveSettings(req, resp);
			}
			// The model is filled after the action, so the page shows the state that the action
			// left behind.
			putServiceStatus(dataModel);
			putUptime(dataModel);
			putProcessCounts(dataModel);
			putQueueStats(dataModel);
			dataModel.put(decodeString(""), resp.encodeURL(decodeString("")));
			dataModel.put(decodeString(""),decodeString("") + req.getServerName() + "" + req.getServerPort() + "");
			dataModel.put(decodeString(""), new SimpleScalar(resp.encodeURL(decodeString(""))));

			int port = SocketStatusWriter.getInstance().getPort();
			dataModel.put(decodeString(""), new SimpleScalar(Integer.toString(port)));
			this.mainTemplate.process(dataModel, output);
		}
		catch (NoSuchSessionException notFound) {
			dataModel.put(decodeString(""), false);
			dataModel.put(decodeString(""), resp.encodeURL(decodeString("")));
			dataModel.put(decodeString(""),  decodeString(""));
			dataModel.put(decodeString(""), decodeString(""));
			dataModel.put(decodeString(""), true);
			this.errorTemplate.process(dataModel, output);
			return;
		}
		catch (SessionTimedoutException stex) {
			dataModel.put(decodeString(""), false);
			dataModel.put(decodeString(""), resp.encodeURL(decodeString("")));
			dataModel.put(decodeString(""),  decodeString(""));
			dataModel.put(decodeString(""), decodeString(""));
			dataModel.put(decodeString(""), true);
			this.errorTemplate.process(dataModel, output);
			return;
		}
		catch (UnAuthorizedException unAuthEx) {
			dataModel.put(decodeString(""), false);
			dataModel.put(decodeString(""),  decodeString(""));
			dataModel.put(decodeString(""), true);
			this.errorTemplate.process(dataModel, output);
			return;
		}
		catch (SessionLockedException lockEx) {
			dataModel.put(decodeString(""),  decodeString(""));
			dataModel.put(decodeString(""), true);
			this.errorTemplate.process(dataModel, output);
			return;
		}
		finally {
			output.close();
			dataModel = null;
		}
	}

	/**
	 * Maps the state parameter to a numeric state from 1 to 5 using independent equals tests.
	 * Because they are not else-if, the last match wins. If nothing matches, the state is
	 * unchanged, but save, refresh and the worker start still run. A missing parameter throws
	 * NullPointerException at the first equals.
	 */
	private void applySettings(HttpServletRequest request, HttpServletResponse response) {
		TransferManager tMan = (TransferManager)PostMasterBootstrap.getRegistered(decodeString(""));
		MailTransfer transfer = (MailTransfer)tMan.getTransfer(decodeString(""));
		String state = request.getParameter(decodeString(""));

		if (state.equals(decodeString(""))) {
			transfer.setState(3);
		}
		if (state.equals(decodeString(""))) {
			transfer.setState(4);
		}
		if (state.equals(decodeString(""))) {
			transfer.setState(1);
		}
		if (state.equals(decodeString(""))) {
			transfer.setState(2);
		}
		if (state.equals(decodeString(""))) {
			transfer.setState(5);
		}
		// Persists the new state, then reloads the transfer before the progress worker starts.
		transfer.save();
		transfer.refresh();
		MailProgressMonitor mpm = MailProgressMonitor.getInstance();
		if (PMConf.debugEnabled) {
			System.out.println(decodeString(""));
		}
		mpm.startWorker();
		if (PMConf.debugEnabled) {
			System.out.println(decodeString(""));
		}
	}

	/**
	 * Marks the monitor status dirty, then chooses feedback by mode. Strict mode shows the
	 * connection status; otherwise it shows the connection status when the dashboard is disabled,
	 * or tells the dashboard the transfer stopped when it is enabled. It then calls start and stop
	 * on the transfer in that order and stops the progress worker.
	 */
	private void startTransfer() {
		boolean test = Validator.strictMode;
		TransferManager tMan = (TransferManager)PostMasterBootstrap.getRegistered(decodeString(""));
		MailProgressMonitor.statusDirty = true;
		boolean dashBoardEnabled=PMConf.dashboardEnabled();
		if (!test && !dashBoardEnabled) {
			MailProgressMonitor.getInstance().showConnectionStatus();
		}
		else if (!test && dashBoardEnabled) {
			PMDashBoard.getInstance().mailTransferStop();
		}
		if (test) {
			MailProgressMonitor.getInstance().showConnectionStatus();
		}
		MailTransfer gTransfer = (MailTransfer)tMan.getTransfer(decodeString(""));
		gTransfer.start();
		gTransfer.stop();
		MailProgressMonitor.getInstance().stopWorker();
	}

	/**
	 * Does nothing, so its action prefix only affects the later actionValue tests.
	 */
	private void emptyHandler() {
	}

	/**
	 * Uses the same state mapping as applySettings but only saves; there is no refresh and no
	 * worker start.
	 */
	private void saveSettings(HttpServletRequest request, HttpServletResponse response) {
		TransferManager tMan = (TransferManager)PostMasterBootstrap.getRegistered(decodeString(""));
		MailTransfer transfer = (MailTransfer)tMan.getTransfer(decodeString(""));
		String state = request.getParameter(decodeString(""));

		if (state.equals(decodeString(""))) {
			transfer.setState(3);
		}
		if (state.equals(decodeString(""))) {
			transfer.setState(4);
		}
		if (state.equals(decodeString(""))) {
			transfer.setState(1);
		}
		if (state.equals(decodeString(""))) {
			transfer.setState(2);
		}
		if (state.equals(decodeString(""))) {
			transfer.setState(5);
		}
		transfer.save();
	}

	// XORs each character with a repeating five-value key
	private static String decodeString(String keyValue) {
		// An empty input is returned unchanged, and no key is applied.
		if (keyValue.length() == 0) return keyValue;
		// toCharArray returns a new array that goDecode aliases, so the characters are changed in
		// place without touching the argument.
		char[] keyArray = keyValue.toCharArray();
		int arrayCount = 0;
		int arrayLength = keyArray.length;
		int keyCount = 0;
		// isActive alternates the loop between a bounds-check step and a transform step, and the
		// loop ends when the bounds check finds every character done.
		boolean isActive = true;
		boolean increaseIndex = true;

		// A one-character input starts on the transform step, so its only character is changed
		// before the bounds check ends the loop. Longer inputs check bounds first.
		if (arrayLength <= 1) {
			isActive = false;
		}

		char[] goDecode = keyArray;

		while (increaseIndex) {
			if (isActive) {
				if (arrayCount < arrayLength) {
					increaseIndex = true;
				}
				else {
					increaseIndex = false;
				}
				isActive = !isActive;
			}
			else {
				// Position keyCount % 5 picks the key value, and 4 falls through to this default
				// of 32. Example: keyCount 7 gives 7 % 5 = 2, which selects 114.
				int cryptoIndex = 32;
				switch (keyCount % 5) {
					case 0 : cryptoIndex = 18;
					break;
					case 1 : cryptoIndex = 45;
					break;
					case 2 : cryptoIndex = 114;
					break;
					case 3 : cryptoIndex = 43;
					break;
				}
				goDecode[arrayCount] = (char)(goDecode[arrayCount] ^ cryptoIndex);
				arrayCount++;
				keyCount++;
				isActive = !isActive;
			}
		}
		// keyArray now holds the transformed characters because goDecode points to the same array.
		return new String(keyArray);
	}
}
