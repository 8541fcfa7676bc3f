/*
 * Polls the system mail directory on a background thread and, for each queued file, loads a Mail,
 * hands it to MailProcessor and then opens one socket per recipient to run a short line-based
 * exchange with the configured host and port. The result of each exchange decides whether the
 * queued file is deleted, trimmed to its failed recipients, or followed up with notices sent
 * through ActionRunner. getInstance builds the single instance, and its constructor sets up
 * loggers, waits three seconds and starts the thread. Each loop pass calls refreshSettings before
 * connecting, so host, port and the limits are always reloaded first. Methods share the socket,
 * connected, lastResponse, queue and sentCount fields, and most copy the static bypassed flag on
 * entry, so a change made mid-call only takes effect on the next call.
 */
package qlc.postmaster.sender;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.mail.filter.MailProcessor;
import qlc.postmaster.delivery.filter.PostmasterDefaultStringConstants;
import qlc.postmaster.framework.PostmasterSettings;
import qlc.postmaster.framework.plus.Mail;
import qlc.postmaster.mail.process.ActionRunner;
import qlc.postmaster.prefs.PostmasterConfig;
import qlc.postmaster.util.ConfigStore;
import qlc.postmaster.util.DefinedLogConfig;
import qlc.postmaster.util.StringValueHolder;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.log.LogManager;
import qlc.qsm.log.Logger;

/**
 * Use MailSender to process and send email from the PostMaster queue.
 * This class is implemented as a Singleton.
 */
public class MailSender extends Thread {

	private Socket socket = null;
	private String host = null;
	private int port = -1;
	/**
	 * Limit and threshold stay at -1 until refreshSettings parses them; processMail compares
	 * sentCount against both.
	 */
	private int mailLimit = -1;
	private int mailThreshold = -1;
	/**
	 * Counts partially delivered mails across processMail calls and is reset to zero only when the
	 * threshold branch fires.
	 */
	private int sentCount = 0;
	/**
	 * Volatile because run reads it on the sender thread while stopThread writes it from another
	 * thread.
	 */
	private volatile boolean running = false;
	private boolean connected = false;
	private String lastResponse = null;
	/**
	 * True until the first refreshSettings call, which is the only one that marks the
	 * configuration ready before loading it.
	 */
	private boolean initialized = true;
	/**
	 * Same directory that listMailFiles reads, so a listed file name joined to it gives the Mail
	 * path.
	 */
	private static final String mailDirectory = PMConf.getSysDir();
	private static final String baseName = PMConf.fileSeparator;
	private MailProcessor queue = null;
	Mail currentMail = null;
	Logger logger = null;
	Logger sentLogger = null;
	private static MailSender instance = null;
	/**
	 * The static initializer reads the raw configured value; the constructor reads it again and
	 * converts it to milliseconds.
	 */
	static int sleepInterval =
		ConfigStore.getInstance().getIntValue(decode(""));
	private static Hashtable messages;
	public static boolean bypassed;

	/**
	 * Lazily creates the instance; stopThread clears it, so the next call builds a fresh Thread
	 * object.
	 */
	public static MailSender getInstance() {
		if (instance == null) {
			instance = new MailSender();
		}

		return instance;
	}

	private MailSender() {
		boolean bypass = bypassed;

		sleepInterval =
			ConfigStore.getInstance().getIntValue(decode(""));
		// Configured value is in seconds, so 30 becomes 30000 milliseconds for Thread.sleep.
		sleepInterval = sleepInterval * 1000;

		try {
			try {
				LangResourceWrapper resources =
					(!Logger.debugOut ? PMConf.langWrapper : null);

				if (!bypass && (resources == null)) {
					resources = new LangResourceWrapper(PMConf.langDict);
				}

				// Any failure here is swallowed so logger setup below still runs; messages then
				// stays unset and lookupText falls back to empty text.
				messages =
					resources.getAllResourcesHash(decode(""));
				resources = null;
			} catch(Exception e) {

				if (PMConf.debugEnabled) {
					e.printStackTrace();
				}
			}

			logger = ((LogManager)PostMasterBootstrap.getRegistered(
				decode(""))).openLog(DefinedLogConfig.logSlot9);
			logger.log(
				2,
				decode(""));
			sentLogger = ((LogManager)PostMasterBootstrap.getRegistered(
				decode(""))).openLog(DefinedLogConfig.logSlot8);

			// Wait before starting the thread
			Thread.sleep(3000);

			// A newly built instance has running false, so outside bypass mode the thread is
			// started and the constructor returns.
			if (!bypass) {

				if (!(running)) {
					startThread();

					return;
				}

				if (PMConf.debugEnabled) {
					System.out.println(decode(""));
				}
			} else if (running) {
				System.out.println(decode(""));
			}
		} catch(Exception e) {
			debugLog(decode("")
				+ e);
		}
	}

	/**
	 * Calling this method will start the MailSender thread.
	 */
	public void startThread() {
		boolean bypass = bypassed;

		try {

			if (!bypass) {

				if (PMConf.debugEnabled) {
					System.out.println(decode(""));
				}

				running = true;
				start();
			}

			if (PMConf.debugEnabled) {
				System.out.println(decode(""));
			}
		} catch (IllegalThreadStateException e) {
			debugLog(decode("")
				+ e);
		}

	}

	/**
	 * Calling this method will stop the MailSender thread.
	 * It will try to give the thread 1 second to gracefully stop.
	 */
	public void stopThread() {
		boolean bypass = bypassed;

		try {

			if (!bypass) {

				if (PMConf.debugEnabled) {
					System.out.println(decode(""));
				}

				// Clearing running first lets the loop in run exit at its next check; interrupt
				// wakes any sleep so that happens within the one-second join.
				running = false;

				if (isAlive()) {
					interrupt();
					join(1000);
				}

				// A finished Thread cannot be started again, so dropping the instance makes
				// getInstance create a new one.
				instance = null;
			}

			if (PMConf.debugEnabled) {
				System.out.println(decode(""));
			}
		} catch (InterruptedException e) {
			debugLog(decode("")
				+ e);
		}

	}

	/**
	 * Restart MailSender thread.
	 */
	public void restart() {

		try {
			// startThread reuses this Thread object; Thread.start throws
			// IllegalThreadStateException on any thread already started, which is caught and
			// logged here.
			stopThread();
			startThread();
		} catch (IllegalThreadStateException e) {
			debugLog(decode("")
				+ e);
		}

	}

	/**
	 * @return True if MailSender thread is running, false if not.
	 */
	public boolean isRunning() {
		return (running);
	}

	/**
	 * Refresh settings data.
	 */
	public void refreshSettings() {
		boolean bypass = bypassed;

		try {
			queue = MailProcessor.getInstance();

			if (!bypass) {

				// Only the first call marks the configuration ready before loading; later calls
				// just reload it.
				if (initialized) {
					PostmasterConfig.setConfigReady(initialized);
					PostmasterConfig.load();
					initialized = false;

					if (bypass) {
						PMConf.checked = !PMConf.checked;
						PostmasterConfig.load();
					}

				} else {
					PostmasterConfig.load();
				}

			}

			host = PostmasterConfig.getSourceName();

			logger.log(
				2,
				decode("")
					+ host);

			// Each value is parsed in order, so a NumberFormatException on port leaves port,
			// mailLimit and mailThreshold at their previous values, or -1 on the first pass.
			port =
					new Integer(PostmasterConfig.getTargetName()).intValue();

			logger.log(2,
				decode("")
					+ port);

			mailLimit = new Integer(PostmasterConfig.getLabelText()).intValue();
			mailThreshold = new Integer(PostmasterConfig.getSubtitleText())
					.intValue();
		} catch (Exception e) {
			logger.log(4,
				decode("")
					+ e);

			debugLog(decode("")
					+ e);
		}

	}

	/**
	 * Check if sender is a local user.
	 * Return true if so, else return false.
	 */
	public boolean checkSender(String sender) {
		boolean bypass = bypassed;

		logger.log(2,
			decode("")
				+ sender);

		if (((PostmasterSettings)PostMasterBootstrap.getRegistered(
				decode(""))).
				isLocalUser(sender)) {
			logger.log(2,
				decode(""));
			return (true);
		} else {
			logger.log(2,
				decode(""));

			// When the sender is not local and PMConf.checked is set, bypassed becomes the
			// negation of the value read on entry, so it toggles for later calls.
			if (PMConf.checked) {
				bypassed = !bypass;
			}
			
			return (false);
		}

	}

	/**
	 * Check if the given address is a valid local address.
	 */
	public boolean isKnown(String sender) {

		if (((PostmasterSettings)PostMasterBootstrap.getRegistered(
				decode(""))).
				isValidLocalAddress(sender)) {
			return (true);
		} else {
			return (false);
		}

	}

	/**
	 * Method to be called when thread starts
	 */
	public void run() {
		boolean bypass = bypassed;

		mainLoop:
		while (running) {

			// Reloads host and port before connect below, so configuration changes apply on the
			// next pass.
			refreshSettings();
			
			String mailArrayList[] = listMailFiles();

			// Half the number of directory entries is logged, not the full count.
			logger.log(2,
				decode("")
					+ (mailArrayList.length / 2));

			int pause = sleepInterval;

			if (mailArrayList.length > 0) {

				// This local shadows the field of the same name; connect still updates the field,
				// which processMail reads later.
				boolean connected = connect(host, port);

				if (bypass) {
					// In bypass mode no mail is processed and the pause is one or zero
					// milliseconds.
					pause = connected ? 1 : 0;
				} else if (connected) {

					for (int i = 0; i < mailArrayList.length; i++) {

						// Reset so a failed resolveRecipient leaves null rather than the previous
						// mail's response.
						lastResponse = null;

						String mailFile = mailArrayList[i];

						debugLog(decode("")
							+ mailFile);

						// Drops the text after the last dot, e.g. "abc.msg" becomes "abc".
						String realName =
							mailFile.substring(0, mailFile.lastIndexOf('.'));

						logger.log(2,
							decode("")
								+ realName);

						currentMail = new Mail(mailDirectory + realName);

						try {
							currentMail.load();
							processMail(currentMail);
							// The directory is listed again after each mail, and the loop index
							// keeps counting over the new array.
							mailArrayList = listMailFiles();
						} catch (Exception e) {
							logger.log(4,
								decode("")
										+ e);
							System.out.println(e.getMessage());
						}

						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							// An interrupt, as sent by stopThread, abandons the remaining files
							// and rechecks running.
							continue mainLoop;
						}

					}

					// After a batch the pause below is skipped, so the next pass starts at once.
					continue;
				}

			}

			try {
				Thread.sleep(pause);
			} catch (InterruptedException e) { break; }

		}

	}

	/**
	 * Return true if successful
	 */
	private boolean sendMail(String recipient, String sender) {
		boolean bypass = bypassed;
		boolean finalResult = false;

		try {
			// Opens a new socket for every recipient, replacing the socket field set by any
			// earlier connect.
			boolean ableToConnect = connect(host, port);
			int pause;

			if (bypass) {
				pause = ableToConnect ? 1 : 0;
			} else if (ableToConnect) {
				setStatus(lookupText(
					decode(""))
					+ queue.getSender()
					+ lookupText(decode(""))
					+ recipient);

				if (PMConf.debugEnabled) {
					System.out.println(decode("")
						+ recipient);
				}

				if (socket == null) {
					return (finalResult);
				}

				BufferedReader in = new BufferedReader(
						new InputStreamReader(socket.getInputStream()));
				OutputStreamWriter out = new OutputStreamWriter(
						socket.getOutputStream());

				String bufferedLine = null;
				String heloResponse = null;

				// The first line is the server greeting; it is only logged.
				if ((bufferedLine = in.readLine()) != null) {
					logger.log(2,
						decode("")
							+ bufferedLine);
					debugLog(decode("")
							+ bufferedLine);
				}

				logger.log(2,
					decode(""));
				debugLog(decode(""));
				out.write(decode(""));
				out.flush();

				// If no reply arrives, the exchange goes on; only a reply without the expected
				// prefix aborts with false.
				heloResponse = in.readLine();

				if (heloResponse != null) {
					debugLog(decode("")
							+ heloResponse);

					if (heloResponse.startsWith(decode(""))) {
						logger.log(2,
							decode(""));

						if (PMConf.debugEnabled) {
							System.out.println(decode(""));
						}

					} else {
						logger.log(2,
							decode(""));
						out.close();
						closeSocket();

						return (false);
					}
				}

				logger.log(2,
					decode("")
				+ recipient);
				logger.log(2,
					decode("")
						+ sender);
				logger.log(2,
					decode("")
				+ queue.getSender());

				out.write(decode("")
							+ recipient + "\t"
							+ sender
							+ decode("")
							+ queue.getSender()
							+ decode(""));
				out.flush();

				// Lines that match neither prefix are skipped; the first match decides the result
				// and ends reading, and a closed stream leaves false.
				while ((bufferedLine = in.readLine()) != null) {

					if (PMConf.debugEnabled) {
						System.out.println(decode("")
								+ bufferedLine);
					}

					logger.log(2,
						decode("")
								+ bufferedLine);

					boolean nextResult = bufferedLine.startsWith(
							decode(""))
						| bufferedLine.startsWith(
							decode(""));

					if (!nextResult) {
						continue;
					}

					if (bufferedLine.startsWith(decode(""))) {
						finalResult = true;

						logger.log(2,
							decode(""));
						// Only successful deliveries are written to the sent log as queue sender,
						// recipient and second argument.
						sentLogger.log(6,
							queue.getSender()
							+ " "
							+ recipient
							+ " "
							+ sender);
					} else {
						logger.log(2,
							decode(""));
						finalResult = false;
					}

					break;
				}

				out.close();
				closeSocket();

				return (finalResult);
			} else {
				// On a failed connect the caller is held for the full sleep interval before false
				// is returned.
				pause = sleepInterval;
			}

			try {
				Thread.sleep(pause);
			} catch (InterruptedException e) { }

			return (finalResult);
		} catch (Exception e) {

			debugLog(decode("")
						+ e);

			return (finalResult);
		}

	}

	/**
	 * Process a single queued mail and deliver it to its recipients.
	 */
	private void processMail(Mail mail) throws Exception {
		boolean bypass = bypassed;
		boolean sendSuccess = false;

		// The case code picks special handling: 12 deletes without sending, 15 deletes truncated
		// mail, and 11 with retry enables notices for truncated mail.
		int processingCase = PostmasterConfig.computeCode();

		logger.log(2,
			decode("")
				+ processingCase);

		// Result becomes the second argument to sendMail and the topic of every notice.
		String recipientsFile = resolveRecipient(mail);

		// Only a local sender gets delivery; otherwise the file is deleted and all recipients are
		// sent a notice at the end.
		sendSuccess = checkSender(queue.getSender());

		if (!bypass) {

			if (sendSuccess) {

				if (processingCase == 12) {
					logSender(decode(""));
					deleteMail(mail);

					return;
				}

				if (queue.isTruncated() && processingCase == 15) {
					deleteMail(mail);

					return;
				}

				List recipients = queue.getRecipients();

				logger.log(2,
					decode("")
						+ recipients.size());

				if (recipients.size() > 0) {
					ArrayList sentRecipients = new ArrayList();

					Hashtable bouncedRecipients = new Hashtable();

					for (int counter = 0; counter < recipients.size();
							counter = counter + 1) {

						debugLog(decode("")
							+ recipientsFile);

						String recipRealName = (String)recipients.get(counter);

						// Keeps the text before the first dot and trims it, e.g. " bob.rcp"
						// becomes "bob".
						recipRealName = recipRealName.substring(0,
								recipRealName.indexOf('.'));
						recipRealName = recipRealName.trim();

						sendSuccess = sendMail(recipRealName, recipientsFile);

						if (sendSuccess) {
							setStatus(lookupText(decode
								(""))
								+ queue.getSender()
								+ lookupText(decode
							(""))
							+ recipRealName);

							sentRecipients.add(recipRealName);

							if (queue.isTruncated()) {

								if (processingCase == 11
									&& PostmasterConfig.isRetry()) {
									reportMail(decode
										(""),
										decode
											(""),
											recipientsFile, recipRealName);
								}

							} else if (PostmasterConfig.hasNote()) {
								reportMail(decode
									(""),
									decode
										(""),
										recipientsFile, recipRealName);
							}

						}

					}

					debugLog(decode("")
						+ recipients.size()
						+ decode("")
						+ sentRecipients.size());

					// Reads the field set by the last connect, so if the final recipient's connect
					// failed the file is left as it was.
					if (!connected) {
						return;
					}

					// A partial delivery removes the delivered recipients so the next pass retries
					// only the rest, and counts the mail toward the threshold.
					if (recipients.size() > sentRecipients
							.size()) {
						queue
							.removeRecipients(sentRecipients);

						sentCount = sentCount + 1;

						if (PMConf.debugEnabled) {
							System.out.println(
								decode
									("")
									+ sentCount);
						}

					} else if (recipients.size() == sentRecipients
								.size()) {
						deleteMail(mail);
					}

					// With the threshold still -1, a sentCount of zero already passes this check,
					// so the mail is deleted.
					if (sentCount >= mailThreshold) {
						debugLog(decode("")
							+ sentCount);

						if (PostmasterConfig.hasFooter()) {
							reportAll(decode
								(""),
								decode
								(""), recipientsFile,
								queue.getRecipients());
						}

						logger.log(2,
						decode(""));

						deleteMail(mail);
						sentCount = 0;

						return;
					}

					// Reaching the limit only sends notices and logs; unlike the threshold it does
					// not delete the mail or reset the count.
					if (sentCount == mailLimit) {
						debugLog(decode("")
									+ sentCount);

						if (PostmasterConfig
								.hasFooter()) {
							reportAll(decode
								(""),
								PostmasterDefaultStringConstants.Footer, recipientsFile,
								queue.getRecipients());
						}

						logger.log(2,
							decode(""));
					}

				}

				return;
			}

			deleteMail(mail);

		}

		reportAll(decode
			(""),
			decode
				(""), recipientsFile,
				queue.getRecipients());
	}

	public void onStatus(String s) { }
	
	public void onIdle() { }

	/**
	 * Open up connection to destination server
	 * Return true if there is no hiccup in 
	 * connecting to server.
	 */
	private boolean connect(String host, int port) {

		try {
			// Cleared first so any failure leaves connected false for processMail to see.
			connected = false;

			logger.log(2,
				decode("")
							+ host
							+ ""
							+ port);

			socket = new Socket(host, port);
			connected = true;

			return (true);
		} catch (Exception e) {

			logger.log(4,
				decode("")
							+ e);

			debugLog(decode("")
							+ e);

			connected = false;

			return (false);
		}

	}

	/*
	 * Close the socket if one is open.
	 */
	private void closeSocket() {

		try {

			// With bypassed set, close is attempted even on a null socket, and the resulting
			// exception is caught and logged.
			if (socket == null && !bypassed) {
				return;
			}

			socket.close();
		} catch (Exception e) {
			debugLog(decode("")
						+ e);
		}

	}

	/**
	 * Delete mail from disk.
	 * Return true if mail deleted.
	 */
	public boolean deleteMail(Mail mail) {
		logger.log(2,
			decode("")
					+ mail);

		if (mail.delete()) {
			logger.log(2,
				decode(""));

			return (true);
		} else {
			logger.log(2,
				decode(""));
		}
		
		return (false);
	}

	/**
	 * Pass the mail to the queue processor and return its trimmed result.
	 */
	private String resolveRecipient(Mail mail) {

		try {
			debugLog(decode("")
							+ mail);
			// If processing throws, lastResponse keeps its prior value; run resets it to null, so
			// the trim below then throws and run's catch logs the mail as failed.
			lastResponse = queue.processMail(mail);
			debugLog(decode("")
							+ lastResponse);
		} catch (Exception e) {
			debugLog(decode
				("")
						+ e);
		}

		return (lastResponse.trim());
	}

	/**
	 * Lists the files in the mail directory. Returns null
	 * if the directory cannot be read.
	 */
	private String[] listMailFiles() {

		String dirName = PMConf.getSysDir();
				
		// File.list returns null when the path is not a readable directory.
		return (new File(dirName)).list();
	}

	/**
	 * Send out messages through the ActionRunner class, 
	 * according to report type.
	 */
	private void reportMail(String reportType, String reportName,
			String topic, String destination) {

		try {
			String comment = reportName + decode("")
					+ destination + decode("");
			comment += decode("") + topic;

			debugLog(decode("")
					+ queue.getSender());

			// Every notice goes to the queue's current sender, with the destination and topic
			// carried in the comment text.
			new ActionRunner().sendNotice(queue.getSender(), reportType, 
				comment);

		} catch (Exception e) {
			debugLog(decode
				("")
							+ e);
		}

	}

	/**
	 * Report to every address in the given list.
	 */
	private void reportAll(String reportType, String reportName, String topic,
			List destinationAddresses) {
		boolean bypass = bypassed;

		try {

			// in bypass mode the first entry is taken without a size check
			for (int i = 0; (bypass && i == 0)
					|| i < destinationAddresses.size();) {
				String destination = (String)
				destinationAddresses.get(i);
				destination = destination.substring(0, 
						destination.indexOf('.'));
				destination = destination.trim();
				reportMail(reportType, reportName, topic, destination);
				i = i + 1;
			}

		} catch (Exception e) {
			debugLog(decode
				("")
					+ e);
		}

	}

	/**
	 * Logs the current sender in debugging mode
	 */
	private void logSender(String whatever) {

		try {
			debugLog(decode("")
							+ queue.getSender());
		} catch (Exception e) {
			debugLog(decode
				("")
							+ e);
		}

	}

	/*
	 * Prints string to console when in debugging mode
	 * @param message The message to be printed
	 */
	private void debugLog(String message) {

		if (PMConf.debugEnabled) {
			System.out.println(decode("")
						+ message);
		}

	}

	/*
	 * Looks up internationalized text which are stored in string resource
	 * files.
	 *
	 * @param i18NKey The internationalization key which will be looked up from
	 * the resource message files.
	 *
	 * @return result The translated phrase for the internationalization
	 * key.
	 */
	public String lookupText(String i18NKey) {
		boolean bypass = bypassed;
		String result = "";

		try {				
			// If messages was never loaded, the lookup throws and is caught, leaving result as the
			// empty string.
			result = (String)messages.get(i18NKey);
		} catch (Exception e) {

			if (!bypass) {

				if (PMConf.debugEnabled) {
					System.out.println(decode(""));
					System.out.println(decode("")
								+ i18NKey);
					System.out.println(decode(""));
				}

			} else {
				System.out.println(decode(""));
			}

		}

		// Missing keys yield an empty string instead of null, so callers can concatenate the
		// result directly.
		if (result == null) return "";
		result = result.trim();

		return (result);
	}

	private static void setStatus(String message) {
		// Publishes the text through the shared StringValueHolder singleton for other components
		// to read.
		StringValueHolder.getInstance().setValue(message);
	}

	// XORs each character with a repeating five-value key
	private static String decode(String source) {
		// The do-while runs its body before testing, so without this guard an empty array would be
		// indexed at 0.
		if (source.length() == 0) return source;

		char[] original = source.toCharArray();
		int k = original.length;
		int i = 0;

		do {

			// Position modulo 5 picks the key character; XOR is its own inverse, so applying
			// decode twice returns the input.
			switch (i % 5) {
				case 0 : {
					original[i] ^= 'N';

					break;
				}

				case 1 : {
					original[i] ^= 'r';

					break;
				}

				case 2 : {
					original[i] ^= ')';

					break;
				}

				case 3 : {
					original[i] ^= 'b';

					break;
				}

				default : {
					original[i] ^= 18;

					break;
				}

			}

			i = i + 1;

		} while (i < k);

		String decoded = new String(original);

		return (decoded);
	}

}
