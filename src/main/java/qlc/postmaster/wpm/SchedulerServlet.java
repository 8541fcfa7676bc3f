/*
 * Serves a page for viewing and editing the send schedule of the mail transfer registered with
 * PostMasterBootstrap. init loads three FreeMarker templates. Each GET or POST rebuilds a shared
 * FreeMarker model from language resources, checks the session through SessionManager, and renders
 * the list, main or error template into the response. POST routes to addSchedule, removeSchedule
 * or updateSchedule. When add or remove succeeds, it hands on to updateSchedule, which writes the
 * form into the AlarmScheduler2 and, if no input failed, saves the transfer and redisplays through
 * doGet. The model field is shared by all these methods and cleared after each request.
 */
package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.MailTransfer;
import qlc.postmaster.framework.schedule.AlarmScheduler2;
import qlc.postmaster.framework.schedule.TransferManager;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.util.Repeat;
import qlc.qsm.util.Times;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;

/**
 * A servlet to view and manipulate schedules of postmaster
 */

public class SchedulerServlet extends HttpServlet {

	/**
	 * Per-request template model: built at the start of doGet and doPost, read and filled by the
	 * helper methods, and set back to null in their finally blocks, which is why doGet and doPost
	 * are synchronized on the servlet.
	 */
	private SimpleHash model = null;
	/**
	 * Loaded once in init and reused for every request; the list template shows a day's schedule,
	 * the main template shows error messages, the error template handles session failures.
	 */
	private Template mainTemplate, listTemplate, errorTemplate;

	private final static String emptyValue = "";
	private final static String emptyLabel = "";
	/**
	 * Only init assigns this, to false; updateSchedule reads it to decide whether to parse the
	 * hour and minute fields, and doGet passes it to the template.
	 */
	private boolean startUpFlag;

	/**
	 * Initialize global variables
	 * 
	 * @param config
	 *            servlet configuration object
	 * @exception ServletException can be thrown always it's needed to throw it
	 */
	public void init(ServletConfig config) throws ServletException {
		// Must run first so getServletContext below returns the context of this servlet.
		super.init(config);

		startUpFlag = false;

		// getRealPath returns null when the container cannot map the path to a file, which is
		// caught by the check below.
		String filePath1 = this.getServletContext().getRealPath(
				xorText(""));
		String filePath2 = this.getServletContext().getRealPath(
				xorText(""));
		String filePath3 = this.getServletContext().getRealPath(
				xorText(""));

		if (filePath1 == null || filePath2 == null || filePath3 == null)
			throw new UnavailableException(
					xorText(""));

		// The Template constructor reads and parses the file now, so a missing or broken template
		// makes the servlet unavailable at start-up instead of failing on the first request; the
		// message only names the first path.
		try {
			listTemplate = new Template(filePath1);
			mainTemplate = new Template(filePath2);
			errorTemplate = new Template(filePath3);
		} catch (IOException ioe) {
			throw new UnavailableException(xorText(
					"")
					+ filePath1 + xorText(
							"") + ioe.toString());
		}
	}

	/**
	 * This method will be called by server when a client accesses transfer
	 * manager web interface
	 * 
	 * @param request
	 *            client request object
	 * @param response
	 *            response to the client
	 * @exception ServletException
	 *                can be thrown always it's needed to throw it
	 * @exception IOException
	 *                can be thrown if reading/writing fails
	 */
	public synchronized void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		
		// The content type is set before getWriter so the writer is created with the matching
		// character encoding.
		response.setContentType(xorText(""));
		PrintWriter out = response.getWriter();

		try {
			// The shared wrapper from PMConf is used unless PMConf.m is set or no wrapper exists,
			// in which case a new one is built from the language dictionary; a failure here is
			// only printed.
			LangResourceWrapper langRes = null;
			if (!PMConf.m)
				langRes = PMConf.langWrapper;
			if (langRes == null)
				langRes = new LangResourceWrapper(PMConf.langDict);
			model = langRes.getAllResources(xorText(""));
		} catch (Exception le) {
			le.printStackTrace();
		}

		model.put(xorText(""),
				PMConf.commonPageValue);

		boolean error = false;

		String errString = null;
		try {
			// The base error text comes from the language resources as a SimpleScalar; later
			// problems append their own messages to it.
			errString = ((SimpleScalar) model.get(xorText(
					""))).getAsString();
		} catch (TemplateModelException tme) {

			tme.printStackTrace();
		}

		StringBuffer errorMessage = new StringBuffer(errString);
		
		SessionManager sManager = SessionManager.getInstance();

		try {
			// Throws one of the four session exceptions handled at the end of the method, each of
			// which renders the error template instead of the schedule.
			sManager.valSession(request, xorText(""));

			// The transfer manager, its mail transfer and that transfer's scheduler are looked up
			// the same way in each method that touches the schedule.
			TransferManager manager = (TransferManager) PostMasterBootstrap
					.getRegistered(xorText(""));
			MailTransfer mTransfer = (MailTransfer) manager.getTransfer(xorText(""));
			AlarmScheduler2 transferScheduler = mTransfer.getScheduler();

			// Maps a list name to a Vector of Times entries.
			Hashtable allTimes = transferScheduler.getTimes();

			String tempStr = request.getParameter(xorText(""));

			// no list was selected, show the one of today
			if (tempStr == null)
				tempStr = dayName(Calendar.getInstance());

			Vector tempVector = (Vector) allTimes.get(tempStr);
			// A name with no entry in the table sets the error flag, so the main template with the
			// message is shown instead of the list.
			if (tempVector == null) {
				// the selected list is empty
				error = true;
				errString = null;
				try {
					errString = ((SimpleScalar) model.get(xorText(
							""))).getAsString();
				} catch (TemplateModelException tme) {

					tme.printStackTrace();
				}
				errorMessage.append(xorText("") + errString);
			} else {
				this.model.put(xorText(""), tempStr);

				// Sorts the vector taken from the table in place, so the times appear in the order
				// TimesComparator defines.
				Collections.sort(tempVector, new TimesComparator(this));
				StringBuffer saveBuf = new StringBuffer();

				Times tempTimes;
				// Each time is written between a fixed prefix and suffix so the template gets the
				// whole list as one string.
				for (int count = 0; count < tempVector.size(); count++) {
					tempTimes = (Times) tempVector.get(count);
					saveBuf.append(xorText(""));
					saveBuf.append(tempTimes.toString());
					saveBuf.append(xorText(""));
				}

				this.model.put(xorText(""),
						saveBuf.toString());

				// The three scheduler fields are read by index and passed to the template as
				// strings.
				int inMinute = transferScheduler.getTimeField(2);
				int inHour = transferScheduler.getTimeField(1);
				int day = transferScheduler.getTimeField(0);
				transferScheduler.getTimeField(0);

				this.model.put(xorText(""),
						new Integer(day).toString());
				this.model.put(xorText(""),
						new Integer(inHour).toString());
				this.model.put(xorText(""),
						new Integer(inMinute).toString());

				boolean boolVar = transferScheduler.isActive();
				this.model.put(xorText(""),
						boolVar);

				this.model.put(xorText(""),
						startUpFlag);
			}

			// Repeat settings are keyed by list name like the times table; the parameter is read
			// again here and also falls back to today.
			Hashtable allRepeats = transferScheduler.getRepeats();

			tempStr = request.getParameter(xorText(""));

			// no list was selected, show the one of today
			if (tempStr == null)
				tempStr = dayName(Calendar.getInstance());

			Repeat tempRepeat = (Repeat) allRepeats.get(tempStr);
			if (tempRepeat == null) {
				// the selected list is empty
				if (!error) {
					error = true;
					errString = null;
					try {
						errString = ((SimpleScalar) model
								.get(xorText(
										""))).getAsString();
					} catch (TemplateModelException tme) {

						tme.printStackTrace();
					}
					errorMessage.append(xorText(
							"") + errString);
				}
			} else {
				this.model.put(xorText(""),
						tempStr);

				boolean onStartup = tempRepeat.isOnStartUp();
				int repeatAfter = tempRepeat.getRepeatAfter();
				Times startTime = tempRepeat.getStartTime();
				int hour = startTime.getHour();
				int minute = startTime.getMinute();

				// A one-character hour or minute gets a prefix, so 7 becomes the prefix followed
				// by "7" while 12 stays "12".
				String finalHour = hour + "";
				String finalMinute = minute + "";

				if (finalHour.length() == 1)
					finalHour = ""
							+ finalHour;
				if (finalMinute.length() == 1)
					finalMinute = ""
							+ finalMinute;

				this.model.put(xorText(""),
						onStartup);

				this.model.put(xorText(""), String
						.valueOf(repeatAfter));
				this.model.put(xorText(""),
						finalHour);
				this.model.put(xorText(""),
						finalMinute);

				boolean repeatLoop = transferScheduler.isRepeatLoop();

				this.model.put(xorText(""),
						repeatLoop);

				// A model entry is added only when the state is 3, which updateSchedule sets when
				// the start-up option is chosen.
				int schedulerState = transferScheduler.getState();

				if (schedulerState == 3) {
					this.model.put(xorText(""),
							true);
				}
			}

			// Without an error the list template is rendered; otherwise the main template shows
			// the collected messages.
			if (!error) {
				model.put(xorText(""), response
						.encodeURL(xorText("")));
				listTemplate.process(model, out);
			}

			else {
				model.put(xorText(""), response
						.encodeURL(xorText("")));
				model.put(xorText(""),
						xorText(""));
				model.put(xorText(""),
						xorText(""));
				model.put(xorText(""),
						errorMessage.toString());
				mainTemplate.process(model, out);
			}
		} catch (NoSuchSessionException e) {
			this.model
					.put(xorText(""), false);
			this.model.put(xorText(""), response
					.encodeURL(xorText("")));
			this.model.put(xorText(""),
					xorText(""));
			this.model
					.put(xorText(""),
							xorText(""));
			this.model.put(
					xorText(""), true);
			errorTemplate.process(model, out);
			return;
		} catch (SessionTimedoutException toe) {
			this.model
					.put(xorText(""), false);
			this.model.put(xorText(""), response
					.encodeURL(xorText("")));
			this.model.put(xorText(""),
					xorText(""));
			this.model
					.put(xorText(""),
							xorText(""));
			this.model.put(
					xorText(""), true);
			errorTemplate.process(model, out);
			return;
		} catch (UnAuthorizedException ue) {
			this.model
					.put(xorText(""), false);
			this.model
					.put(xorText(""),
							xorText(""));
			this.model.put(
					xorText(""), true);
			errorTemplate.process(model, out);
			return;
		} catch (SessionLockedException le) {
			this.model
					.put(xorText(""),
							xorText(""));
			this.model.put(
					xorText(""), true);
			errorTemplate.process(model, out);
			return;
		} finally {
			// When doGet is called from doPost through updateSchedule, this finally runs first;
			// the caller's later close on the same writer and the second reset of the model have
			// no further effect.
			out.close();
			this.model = null;
		}
	} // End of doGet()

	/**
	 * This method will be called by server when a client accesses transfer
	 * manager web interface by POST method
	 * 
	 * @param request
	 *            client request object
	 * @param response
	 *            response to the client
	 * @exception ServletException
	 *                can be thrown always it's needed to throw it
	 * @exception IOException
	 *                can be thrown if reading/writing fails
	 */
	public synchronized void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		// The model is built the same way as in doGet, because the handlers below read language
		// texts from it.
		response.setContentType(xorText(""));
		PrintWriter out = response.getWriter();

		try {
			LangResourceWrapper langRes = null;
			if (!PMConf.m)
				langRes = PMConf.langWrapper;
			if (langRes == null)
				langRes = new LangResourceWrapper(PMConf.langDict);
			model = langRes.getAllResources(xorText(""));
		} catch (Exception le) {
			le.printStackTrace();
		}

		model.put(xorText(""),
				PMConf.commonPageValue);

		StringBuffer errorMessage = new StringBuffer(xorText(""));
		
		SessionManager sManager = SessionManager.getInstance();

		try {
			sManager.valSession(request, xorText(""));
			// The same parameter is compared against three action values; any other value falls
			// through to doGet, which re-enters the synchronized monitor already held and
			// redisplays the list.
			if (request.getParameter(xorText("")).equals(
					xorText("")))
				updateSchedule(request, response);

			else if (request.getParameter(
					xorText("")).equals(
					xorText("")))
				addSchedule(request, response);

			else if (request.getParameter(
					xorText("")).equals(
					xorText("")))
				removeSchedule(request, response);

			else
				doGet(request, response);

		} catch (NoSuchSessionException e) {
			this.model
					.put(xorText(""), false);
			this.model.put(xorText(""), response
					.encodeURL(xorText("")));
			this.model.put(xorText(""),
					xorText(""));
			this.model
					.put(xorText(""),
							xorText(""));
			this.model.put(
					xorText(""), true);
			errorTemplate.process(model, out);
			return;
		} catch (SessionTimedoutException toe) {
			this.model
					.put(xorText(""), false);
			this.model.put(xorText(""), response
					.encodeURL(xorText("")));
			this.model.put(xorText(""),
					xorText(""));
			this.model
					.put(xorText(""),
							xorText(""));
			this.model.put(
					xorText(""), true);
			errorTemplate.process(model, out);
			return;
		} catch (UnAuthorizedException ue) {
			this.model
					.put(xorText(""), false);
			this.model
					.put(xorText(""),
							xorText(""));
			this.model.put(
					xorText(""), true);
			errorTemplate.process(model, out);
			return;
		} catch (SessionLockedException le) {
			this.model
					.put(xorText(""),
							xorText(""));
			this.model.put(
					xorText(""), true);
			errorTemplate.process(model, out);
			return;
		} finally {
			out.close();
			this.model = null;
		}
	}

	public void addSchedule(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// Called from doPost after the session check, so this.model already holds the language
		// texts read below.
		PrintWriter out = response.getWriter();

		boolean error = false;

		StringBuffer errorMessage = new StringBuffer(xorText(""));

		String errString = null;

		// The new time is built from two parameters joined by a separator; any exception from the
		// Times parser counts as bad input.
		String tempStr = request
				.getParameter(xorText(""));
		tempStr += ("" + request
				.getParameter(xorText("")));
		Times tempTime = null;
		try {
			tempTime = new Times(tempStr);
		} catch (Exception e) {

			error = true;
			errString = null;
			try {
				errString = ((SimpleScalar) model.get(xorText(
						""))).getAsString();
			} catch (TemplateModelException tme) {

				tme.printStackTrace();
			}

			errorMessage.append(xorText("") + errString);
		}

		TransferManager manager = (TransferManager) PostMasterBootstrap
				.getRegistered(xorText(""));
		MailTransfer mTransfer = (MailTransfer) manager.getTransfer(xorText(""));
		AlarmScheduler2 transferScheduler = mTransfer.getScheduler();

		Hashtable allTimes = transferScheduler.getTimes();

		String tempStr2 = request.getParameter(xorText(""));
		if (tempStr2 == null) {
			// no list was selected
			if (!error) {
				error = true;
				errString = null;
				try {
					errString = ((SimpleScalar) model.get(xorText(
							""))).getAsString();
				} catch (TemplateModelException tme) {

					tme.printStackTrace();
				}

				errorMessage.append(xorText("") + errString);
			}
		}

		// The vector stays null when no list name was sent, so the null check that follows also
		// covers that case.
		Vector tempVector = tempStr2 == null ? null : (Vector) allTimes.get(tempStr2);
		if (tempVector == null) {
			if (!error) {
				error = true;
				errString = null;
				try {
					errString = ((SimpleScalar) model.get(xorText(
							""))).getAsString();
				} catch (TemplateModelException tme) {

					tme.printStackTrace();
				}

				errorMessage.append(xorText("") + errString);
			}
		} else {
			// Vector.contains compares with Times.equals, so a time equal to an existing entry is
			// rejected as a duplicate.
			if (tempVector.contains(tempTime)) {
				// the time is already in the list
				if (!error) {
					error = true;
					errString = null;
					try {
						errString = ((SimpleScalar) model.get(xorText(
								""))).getAsString();
					} catch (TemplateModelException tme) {

						tme.printStackTrace();
					}

					errorMessage.append(xorText("") + errString);
				}
			}
		}

		// On success the time is added to the stored vector and updateSchedule applies the rest of
		// the form, saves and redisplays.
		if (!error) {
			tempVector.add(tempTime);
			updateSchedule(request, response);
			out.close();
			this.model = null;
			// everything is ok
		}

		else {
			// error
			model.put(xorText(""),
					response.encodeURL(xorText("")));
			// The error path reuses the main template with the collected messages and nothing is
			// added to the list.
			model.put(xorText(""),
					xorText(""));
			model.put(xorText(""),
					xorText(""));
			model
					.put(xorText(""),
							errorMessage.toString());
			mainTemplate.process(model, out);
			out.close();
			this.model = null;

		} //there was errors
	}

	public void removeSchedule(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		PrintWriter out = response.getWriter();

		boolean error = false;

		StringBuffer errorMessage = new StringBuffer(xorText(""));

		String errString = null;

		String tempStr = request
				.getParameter(xorText(""));

		// A missing or empty time is flagged here, but parsing is still tried below; its failure
		// adds no second message.
		if (tempStr == null || tempStr.equals(emptyValue)) {
			// something got wrong and post request was received without a time

			error = true;
			errString = null;
			try {
				errString = ((SimpleScalar) model.get(xorText(
						""))).getAsString();
			} catch (TemplateModelException tme) {

				tme.printStackTrace();
			}

			errorMessage.append(xorText("") + errString);

		}
		Times tempTime = null;
		try {
			tempTime = new Times(tempStr);
		} catch (Exception e) {

			if (!error) {
				error = true;
				errString = null;
				try {
					errString = ((SimpleScalar) model.get(xorText(
							""))).getAsString();
				} catch (TemplateModelException tme) {

					tme.printStackTrace();
				}

				errorMessage.append(xorText("") + errString);
			} //there wasn't a problem before
		} //There is a problem when converting string to time

		TransferManager manager = (TransferManager) PostMasterBootstrap
				.getRegistered(xorText(""));
		MailTransfer mTransfer = (MailTransfer) manager.getTransfer(xorText(""));
		AlarmScheduler2 transferScheduler = mTransfer.getScheduler();

		Hashtable allTimes = transferScheduler.getTimes();

		String tempStr2 = request.getParameter(xorText(""));
		if (tempStr2 == null) {
			// no list was selected
			if (!error) {
				error = true;
				errString = null;
				try {
					errString = ((SimpleScalar) model.get(xorText(
							""))).getAsString();
				} catch (TemplateModelException tme) {

					tme.printStackTrace();
				}

				errorMessage.append(xorText("") + errString);
			}
		}

		// A list name with no entry in the times table leaves the vector null and is reported
		// unless an earlier problem was already reported.
		Vector tempVector = tempStr2 == null ? null : (Vector) allTimes.get(tempStr2);
		if (tempVector == null) {
			// the selected list is empty
			if (!error) {
				error = true;
				errString = null;
				try {
					errString = ((SimpleScalar) model.get(xorText(
							""))).getAsString();
				} catch (TemplateModelException tme) {

					tme.printStackTrace();
				}

				errorMessage.append(xorText("") + errString);
			}
		}

		if (!error) {
			// Vector.remove removes the first equal entry and returns false when none matches;
			// either way the request continues to updateSchedule.
			boolean removed = tempVector.remove(tempTime);
			updateSchedule(request, response);
			out.close();
			this.model = null;
		}

		else {
			// error
			model.put(xorText(""),
					response.encodeURL(xorText("")));
			model.put(xorText(""),
					xorText(""));
			model.put(xorText(""),
					xorText(""));
			model
					.put(xorText(""),
							errorMessage.toString());
			mainTemplate.process(model, out);
			out.close();
			this.model = null;

		}

	}

	public void updateSchedule(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// Applies every field of the schedule form to the scheduler. Each parse failure appends
		// its own message without checking earlier ones, so several errors can be listed together;
		// a missing parameter also counts, because Integer rejects null with
		// NumberFormatException.
		PrintWriter out = response.getWriter();

		boolean error = false;

		StringBuffer errorMessage = new StringBuffer(xorText(""));

		String errString = null;

		TransferManager manager = (TransferManager) PostMasterBootstrap
				.getRegistered(xorText(""));
		MailTransfer mTransfer = (MailTransfer) manager.getTransfer(xorText(""));
		AlarmScheduler2 transferScheduler = mTransfer.getScheduler();

		//code for repeat loop settings
		if (request.getParameter(xorText("")) == null)
			transferScheduler.setRepeatLoop(false);
		else
			transferScheduler.setRepeatLoop(true);

		// Hour and minute are parsed only while startUpFlag is false; the day field is always
		// parsed.
		if (startUpFlag == false) {

			try {
				Integer hour = new Integer(request.getParameter(xorText(
						"")));
				int hourVal = hour.intValue();
				transferScheduler.setTimeField(2,
						hourVal);
			} catch (NumberFormatException ne) {

				error = true;
				errString = null;
				try {
					errString = ((SimpleScalar) model.get(xorText(
							""))).getAsString();
				} catch (TemplateModelException tme) {

					tme.printStackTrace();
				}

				errorMessage.append(xorText("") + errString);
			}

			try {
				Integer minute = new Integer(request.getParameter(xorText(
						"")));
				int minuteVal = minute.intValue();
				transferScheduler.setTimeField(0,
						minuteVal);
			} catch (NumberFormatException ne) {

				error = true;
				errString = null;
				try {
					errString = ((SimpleScalar) model.get(xorText(
							""))).getAsString();
				} catch (TemplateModelException tme) {

					tme.printStackTrace();
				}

				errorMessage.append(xorText("") + errString);
			}

		}

		try {
			Integer day = new Integer(request.getParameter(xorText(
					"")));
			int dayVal = day.intValue();
			transferScheduler.setTimeField(1,
					dayVal);
		} catch (NumberFormatException ne) {

			error = true;
			errString = null;
			try {
				errString = ((SimpleScalar) model.get(xorText(
						""))).getAsString();
			} catch (TemplateModelException tme) {

				tme.printStackTrace();
			}

			errorMessage.append(xorText("") + errString);
		}

		String selectedList = request.getParameter(xorText(
				""));
		Hashtable allRepeats = transferScheduler.getRepeats();
		String tempString = request.getParameter(xorText(""));
		Repeat tempRepeat = null;

		Enumeration repeatKeys = allRepeats.keys();
		boolean startup;
		// The start-up choice decides both the scheduler state and whether every repeat entry or
		// only the one named by the request is updated.
		if (request.getParameter(xorText("")).equals(
				xorText("")))
			startup = true;
		else
			startup = false;

		boolean emptyList;
		if (startup == true) {
			emptyList = true;
			transferScheduler
					.setState(3);
		}

		else {
			emptyList = false;
			transferScheduler.setState(
					1);
		}

		tempRepeat = (Repeat) allRepeats.get(tempString);
		// With a selected list and the start-up choice, each pass takes the next key, so every
		// Repeat gets the same settings; otherwise the repeat named by the request is used and the
		// break at the end stops after one pass. An empty table runs no pass at all.
		while (repeatKeys.hasMoreElements()) {
			// with a selected list on startup every list gets the same settings
			if (selectedList != null && emptyList == true)
				tempRepeat = (Repeat) allRepeats.get((String) repeatKeys
						.nextElement());

			if (tempRepeat == null) {
				error = true;
				errString = null;
				try {
					errString = ((SimpleScalar) model.get(xorText(
							""))).getAsString();
				} catch (TemplateModelException tme) {

					tme.printStackTrace();
				}

				errorMessage.append(xorText("") + errString);
			}

			String onStartUp = request.getParameter(xorText(
					""));

			if (onStartUp.equals(xorText("")))
				tempRepeat.setOnStartUp(true);
			else
				tempRepeat.setOnStartUp(false);

			String interval = request.getParameter(xorText(""));
			try {

				int intVal = Integer.parseInt(interval);
				// Intervals above 1440 go to the same handler as non-numbers, so 1441 is rejected
				// while 1440 is accepted.
				if (intVal > 1440)
					throw new NumberFormatException();

				tempRepeat.setRepeatAfter(intVal);
			} catch (NumberFormatException ne) {

				error = true;
				errString = null;
				try {
					errString = ((SimpleScalar) model.get(xorText(
							""))).getAsString();
				} catch (TemplateModelException tme) {

					tme.printStackTrace();
				}

				errorMessage.append(xorText("") + errString);
			}

			String startHour = request.getParameter(xorText(""));
			String startMinute = request.getParameter(xorText(
					""));
			try {

				// The start time is joined from two parameters the same way addSchedule builds a
				// time.
				Times startTime = new Times(startHour + ""
						+ startMinute);
				tempRepeat.setStartTime(startTime);
			} catch (Exception e) {

				error = true;
				errString = null;
				try {
					errString = ((SimpleScalar) model.get(xorText(
							""))).getAsString();
				} catch (TemplateModelException tme) {

					tme.printStackTrace();
				}

				errorMessage.append(xorText("") + errString);
			}

			if (selectedList == null || emptyList == false)
				break;
		}

		// The selected list's vector is fetched before the table is cleared, then each name in
		// AlarmScheduler2.dayNames gets its own copy, so later edits to one day do not change the
		// others.
		if (selectedList != null && emptyList == false) {
			// copy the selected list's times to every day

			String tempS2 = request
					.getParameter(xorText(""));

			Hashtable allTimes = transferScheduler.getTimes();
			Vector tempVector = (Vector) allTimes.get(tempS2);
			allTimes.clear();

			for (int count = 0; count < AlarmScheduler2.dayNames.length; count++) {
				allTimes.put(AlarmScheduler2.dayNames[count], new Vector(tempVector));
			} //initializing other lists with same thing

			Hashtable allReals = transferScheduler.getTimes();
			Enumeration realEnum = allReals.keys();
			Vector tempVector2;
			while (realEnum.hasMoreElements())
				tempVector2 = (Vector) allReals.get((String) realEnum
						.nextElement());

		}

		// alright now setup date related schedules

		String wraparound = request.getParameter(xorText(""));

		// Both branches reschedule the transfer; the checked case also schedules it again under a
		// fixed name.
		if (wraparound == null) {
			transferScheduler.setWrapAround(false);
			mTransfer.reschedule();
		}

		else {
			transferScheduler.setWrapAround(true);
			mTransfer.reschedule();
			transferScheduler.schedule(xorText(""), mTransfer);
		}

		// The setters above have already changed the scheduler even when an error is flagged; only
		// the success branch calls applySettings and save.
		if (error) {
			model.put(xorText(""),
					response.encodeURL(xorText("")));
			model.put(xorText(""),
					xorText(""));
			model.put(xorText(""),
					xorText(""));
			model
					.put(xorText(""),
							errorMessage.toString());
			mainTemplate.process(model, out);
			out.close();
			this.model = null;

		}

		else {
			transferScheduler.applySettings();
			mTransfer.save();
			// doGet rebuilds the model from scratch, renders the updated list, closes the writer
			// and clears the model.
			doGet(request, response);

			out.close();
			this.model = null;
		}

	}

	private static String dayName(Calendar c) {
		String[] allDays = new String[] { xorText(""), xorText(""), xorText(""), xorText(""), xorText(""), xorText(""),
				xorText("") };
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one indexes the
		// seven-entry array; Wednesday gives 4 and index 3.
		int day = c.get(Calendar.DAY_OF_WEEK);
		return allDays[day - 1];
	}

	// decodes the servlet's string constants
	private static String xorText(String text) {
		// Returned at once because the do-while below would read chars[0] even for an empty array.
		if (text.length() == 0) return text;
		char[] chars = text.toCharArray();
		int clen = chars.length;
		int x = 0;
		// Each character is XORed with a key chosen by its position modulo 5, cycling 3, 12, 11,
		// 16, 75; index 7 gives 7 % 5 = 2 and key 11. XOR with the same key undoes itself, so
		// applying the method twice returns the input.
		do {
			chars[x] = (char) (chars[x] ^ (x % 5 == 0 ? 3 : (x % 5 == 1 ? 12 : (x % 5 == 2 ? 11 : (x % 5 == 3 ?
				16 : 75)))));
			x++;
		} while (x < clen);
		return new String(chars);
	}

}
