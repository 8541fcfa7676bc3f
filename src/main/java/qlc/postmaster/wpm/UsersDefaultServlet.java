/*
 * Serves the page that shows and edits the single mail rule held by the registered MailStore,
 * rendering it through FreeMarker templates. init loads three templates once, and each GET or POST
 * fills the dataModel field with language resources and then with the rule's flags, date range,
 * time filter, address lists and account choices before processing the main template. A POST first
 * validates the session and then runs one or more handlers chosen by prefixes of a mode parameter:
 * applySettings writes the submitted form into the rule and stores it, while the add and remove
 * handlers only rebuild the page's address lists from numbered request parameters. Session
 * exceptions render the session error template, and in doPost a ValidationFailureException renders
 * the validation error template. dataModel is assigned at the start of each request, passed to the
 * handlers and set back to null in each request's finally block.
 */
package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.license.License;
import qlc.postmaster.store.Account;
import qlc.postmaster.store.MailRule;
import qlc.postmaster.store.MailStore;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.util.help.MemoryProcessor;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;
import qlc.qsm.wpm.ValidationFailureException;

/**
 * UsersDefaultServlet - servlet for the users default settings page.
 */

public class UsersDefaultServlet extends HttpServlet
{
	/**
	 * Looked up once per servlet instance from the PostMasterBootstrap registry, under a name
	 * passed through decodeLiteral. Every request reads the rule and the account list from this
	 * store, and applySettings writes the rule back to it.
	 */
	private MailStore store =
		(MailStore) PostMasterBootstrap.getRegistered(decodeLiteral(""));

	/**
	 * Used for every normal render in doGet and doPost. It is built once in init from a real file
	 * path, so a changed template file needs a servlet reload to show.
	 */
	private Template mainTemplate;
	/**
	 * Rendered only by doPost's ValidationFailureException handler, with the failure text placed
	 * in the model under a key.
	 */
	private Template validationErrorTemplate;
	/**
	 * Rendered by the four session exception handlers in both doGet and doPost, using whatever the
	 * model already holds plus the keys each handler adds.
	 */
	private Template sessionErrorTemplate;
	/**
	 * Root hash handed to every template. Each request replaces it with the resources from
	 * LangResourceWrapper, the add and remove handlers receive it as a parameter, and the finally
	 * blocks reset it to null after rendering.
	 */
	private SimpleHash dataModel = null;

	/**
	 * Resolves the three template paths through the servlet context and parses each into a
	 * Template. Any IOException from parsing is turned into UnavailableException, which tells the
	 * container that this servlet cannot serve requests.
	 */
	public void init(ServletConfig config) throws ServletException
	{
		// Must run first: GenericServlet keeps the config here, and getServletContext below
		// depends on it.
		super.init(config);

		// start template

		String templatePath = getServletContext().getRealPath(decodeLiteral(""));

		// validation error template

		String valErrorTemplatePath =
			getServletContext().getRealPath(decodeLiteral(""));

		// session error template

		String sessionErrorTemplatePath =
			getServletContext().getRealPath(decodeLiteral(""));

		// All three templates are parsed in one try block in a fixed order. If the second or third
		// fails, the templates parsed before it stay assigned, but the servlet is still reported
		// unavailable.
		try
		{
			mainTemplate = new Template(templatePath);
			validationErrorTemplate = new Template(valErrorTemplatePath);
			sessionErrorTemplate = new Template(sessionErrorTemplatePath);
		}
		catch (IOException ie)
		{
			// The message joins two literals with the main template path and the IOException text.
			// It names the main path whichever of the three templates failed.
			throw new UnavailableException(
				this,
				decodeLiteral("")
					+ templatePath
					+ decodeLiteral("")
					+ ie.toString());
		}
	}

	/**
	 * Builds the settings page from the stored rule. It sets up language resources and footer data
	 * first, then validates the session, and only then reads the rule, so an invalid session never
	 * touches the store beyond the field lookup. The normal path ends in mainTemplate.process.
	 * Each session exception adds error keys and renders sessionErrorTemplate instead.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		// process the GET request and return a content type

		response.setContentType(decodeLiteral(""));
		// Wraps the raw output stream. The writer is flushed and closed only by out.close at the
		// end of the method, after the finally block.
		PrintWriter out = new PrintWriter(response.getOutputStream());

		try
		{
			// dataModel root for language processing - get all resources

			LangResourceWrapper wrapper = null;

			// When debug is off, the shared wrapper from PMConf is reused. When debug is on, or no
			// shared wrapper exists, a new wrapper is built from PMConf.langDict on every request,
			// so dictionary changes show up on each request.
			if (PMConf.debugEnabled == false)
			{
				wrapper = PMConf.langWrapper;
			}

			if (wrapper == null)
			{
				wrapper = new LangResourceWrapper(PMConf.langDict);
			}

			// Replaces the whole model with the resource hash for this page. Any exception here is
			// caught and only printed in debug mode, and the puts below then run on whatever
			// dataModel holds.
			dataModel = wrapper.getAllResources(decodeLiteral(""));
		}
		catch (Exception sx)
		{
			if (PMConf.debugEnabled == true)
			{
				sx.printStackTrace();
			}
		}
		// Added before session validation, so the session error pages also receive this value and
		// the memory footer.
		dataModel.put(decodeLiteral(""), PMConf.valid);

		// get memory usage in allocated blocks and display in footer

		String memFooter = MemoryProcessor.getInstance().getMemoryBlocks(decodeLiteral(""));
		// The footer text comes from the MemoryProcessor singleton and is stored under a key as a
		// plain string.
		dataModel.put(decodeLiteral(""), memFooter);

		// the licence flag is read, its value is not used here

		License.getIntlRespFlag();

		// The licence configuration state is put into the model as a boolean for the template.
		dataModel.put(decodeLiteral(""), License.isConfigured());

		// A singleton shared by every request. valSession inside the try reports a failed check
		// only by throwing one of the four session exceptions caught at the end of this method.
		SessionManager sessionManager = SessionManager.getInstance();

		// After valSession succeeds, everything up to mainTemplate.process reads the rule. A
		// session exception skips all of it and goes straight to the matching handler.
		try
		{

			// validate session

			sessionManager.valSession(request, decodeLiteral(""));

			// get programme data

			MailRule rule = store.getMailRule();

			// sourceVector and targetVector keep the addresses in display order. The position of
			// each address in these lists becomes the index used in the remove selects built
			// further down.
			ArrayList sourceVector = new ArrayList();
			ArrayList targetVector = new ArrayList();
			StringBuffer avSelect = new StringBuffer();
			StringBuffer sourceAddresses = new StringBuffer();
			StringBuffer targetAddresses = new StringBuffer();

			// get all source addresses in vector - refresh address list

			rule.refresh();
			// rule.refresh runs just before this read, so the source list comes from the refreshed
			// rule rather than from state cached by an earlier request.
			ArrayList addressVector = rule.getSourceAddresses();
			int addressIteratorCount = addressVector.size();

			// For each source address, escaped markup is appended for the page and the string is
			// kept in sourceVector. The trim call's result is not assigned, so the vector holds
			// the address as the rule returned it.
			for (int addressCount = 0; addressCount < addressIteratorCount; ++addressCount)
			{
				String address = new String((String) addressVector.get(addressCount));

				sourceAddresses.append(decodeLiteral(""));
				address.trim();

				sourceAddresses.append(escapeHtml(address));
				sourceAddresses.append(decodeLiteral(""));
				// sourceVector later drives two things: which accounts are left out of the
				// available select, and the indexed remove list.
				sourceVector.add(address);
			}

			// get all target addresses in vector

			ArrayList rcpVector = rule.getTargetAddresses();
			int rcpIteratorCount = rcpVector.size();

			// Same pattern for target addresses, taken from the same refreshed rule. Escaped
			// markup goes into targetAddresses and the raw strings go into targetVector.
			for (int rcpCount = 0; rcpCount < rcpIteratorCount; ++rcpCount)
			{
				String targetAddr = new String((String) rcpVector.get(rcpCount));

				targetAddresses.append(decodeLiteral(""));
				targetAddr.trim();

				targetAddresses.append(escapeHtml(targetAddr));
				targetAddresses.append(decodeLiteral(""));
				targetVector.add(targetAddr);
			}

			// enter addresses as strings into dataModel

			String srcAddrStr = new String(sourceAddresses);
			String tgtAddrStr = new String(targetAddresses);

			// The two address strings are wrapped as SimpleScalar values for the template. An
			// empty list gives an empty string, not a missing key.
			dataModel.put(decodeLiteral(""), new SimpleScalar(srcAddrStr));
			dataModel.put(decodeLiteral(""), new SimpleScalar(tgtAddrStr));

			// get accounts and concatenate string and alternate select options

			Enumeration accountIterator = store.getAccounts().elements();

			// Offers only accounts that are not already source addresses. For example, accounts a,
			// b and c with sources [b] produce options a and c. The match is exact and
			// case-sensitive after trimming.
			while (accountIterator.hasMoreElements())
			{
				String accountNode = ((Account) accountIterator.nextElement()).getName().trim();

				// Names equal to this literal are skipped before the membership test. accountNode
				// is already trimmed, so the second trim changes nothing.
				if (accountNode.trim().equals(decodeLiteral("")))
				{
					continue;
				}

				if (sourceVector.contains(accountNode))
				{
					continue;
				}

				// Each kept name is escaped before it is placed between the two literal fragments,
				// so characters such as < or & in account names cannot break the markup.
				avSelect.append(decodeLiteral(""));
				avSelect.append(escapeHtml(accountNode));
				avSelect.append(decodeLiteral(""));
			}

			// define select string

			String avSelectStr = new String(avSelect);

			dataModel.put(decodeLiteral(""), new SimpleScalar(avSelectStr));

			// get all items to display

			StringBuffer removeItemSelect = new StringBuffer();

			// Each entry joins a literal with its position, so sources [x, y] produce entries
			// built with indices 0 and 1. Each entry ends with a newline.
			for (int q = 0; q < sourceVector.size(); ++q)
			{
				removeItemSelect.append(decodeLiteral(""));
				removeItemSelect.append(
					new String(decodeLiteral("")).concat(new Integer(q).toString()));
				removeItemSelect.append(decodeLiteral(""));
				removeItemSelect.append(escapeHtml((String) sourceVector.get(q)));
				removeItemSelect.append(decodeLiteral(""));
				removeItemSelect.append("\n");
			}

			String ritStr = new String(removeItemSelect);

			dataModel.put(decodeLiteral(""), new SimpleScalar(ritStr));

			// get all options to display

			StringBuffer removeOptionSelect = new StringBuffer();

			// Built the same way from targetVector, with indices counted from 0 again.
			for (int r = 0; r < targetVector.size(); ++r)
			{
				removeOptionSelect.append(decodeLiteral(""));
				removeOptionSelect.append(
					new String(decodeLiteral("")).concat(new Integer(r).toString()));
				removeOptionSelect.append(decodeLiteral(""));
				removeOptionSelect.append(escapeHtml((String) targetVector.get(r)));
				removeOptionSelect.append(decodeLiteral(""));
				removeOptionSelect.append("\n");
			}

			String rotStr = new String(removeOptionSelect);

			dataModel.put(decodeLiteral(""), new SimpleScalar(rotStr));

			// build timeout radio insertion

			int optionTimeOut = rule.getTimeout();

			// Only timeout values 1, 2 and 3 set a key, each with its own literal. Any other
			// stored value leaves all three keys absent, so the template shows no radio as chosen.
			if (optionTimeOut == 1)
			{
				dataModel.put(decodeLiteral(""), new SimpleScalar(decodeLiteral("")));
			}

			if (optionTimeOut == 3)
			{
				dataModel.put(decodeLiteral(""), new SimpleScalar(decodeLiteral("")));
			}

			if (optionTimeOut == 2)
			{
				dataModel.put(decodeLiteral(""), new SimpleScalar(decodeLiteral("")));
			}

			// now get the flags for settings

			if (rule.isStopped() == true)
			{
				// The quota is put only while the rule reports stopped. It is rendered as a
				// decimal string, for example 50 becomes "50".
				String qNode = Integer.toString(rule.getQuota());
				dataModel.put(decodeLiteral(""), new SimpleScalar(qNode));
			}

			// Each flag below is put as true only when the rule has it set. A false flag leaves
			// its key out of the model entirely, so the template has to test whether the key
			// exists rather than compare it with false.
			if (rule.getMarked() == true)
			{
				dataModel.put(decodeLiteral(""), new SimpleScalar(true));
			}

			if (rule.isQuiet() == true)
			{
				dataModel.put(decodeLiteral(""), new SimpleScalar(true));
			}

			if (rule.isDebug() == true)
			{
				dataModel.put(decodeLiteral(""), new SimpleScalar(true));
			}

			if (rule.getNotify() == true)
			{
				dataModel.put(decodeLiteral(""), new SimpleScalar(true));
			}

			if (rule.isTracing() == true)
			{
				// The batch size is exposed only while tracing is on.
				String batchNode = Integer.toString(rule.getBatchSize());
				dataModel.put(decodeLiteral(""), new SimpleScalar(batchNode));
			}

			if (rule.hasMaxAge() == true)
			{
				// The maximum age is exposed only when the rule says one is set.
				String ageNode = Integer.toString(rule.getMaxAge());
				dataModel.put(decodeLiteral(""), new SimpleScalar(ageNode));
			}

			if (rule.getLogged() == true)
			{
				dataModel.put(decodeLiteral(""), new SimpleScalar(true));
			}

			if (rule.getBounced() == true)
			{
				dataModel.put(decodeLiteral(""), new SimpleScalar(true));
			}

			if (rule.isVerified() == true)
			{
				dataModel.put(decodeLiteral(""), new SimpleScalar(true));
			}

			if (rule.getMasquerade() == true)
			{
				dataModel.put(decodeLiteral(""), new SimpleScalar(true));
			}

			// get start date from rule, or today if no range is set

			Calendar startCalendar = new GregorianCalendar();
			Calendar expireCalendar = new GregorianCalendar();

			// With a range, a true flag is put and both calendars take the rule's stored dates.
			// Without one, both calendars show the current date, so the form opens with today as
			// both start and end.
			if (rule.hasRange() == true)
			{
				dataModel.put(decodeLiteral(""), new SimpleScalar(true));

				startCalendar.setTime(rule.getStartDate());
				expireCalendar.setTime(rule.getEndDate());
			}
			else
			{
				Date nowDate = new Date();
				startCalendar.setTime(nowDate);
				expireCalendar.setTime(nowDate);
			}

			// strings for dates

			String startingMonth = new Integer(startCalendar.get(Calendar.MONTH)).toString();
			// Calendar.MONTH is zero-based, so the month string runs from "0" for January to "11"
			// for December. DAY_OF_MONTH starts at 1.
			String startingDay = new Integer(startCalendar.get(Calendar.DAY_OF_MONTH)).toString();
			String startingYear = new Integer(startCalendar.get(Calendar.YEAR)).toString();

			Date currDate = new Date();
			Calendar yrSlice = new GregorianCalendar();

			yrSlice.setTime(currDate);
			// The year list is anchored on the current year, read from a fresh Date, and not on
			// the rule's start year.
			int currYear = yrSlice.get(Calendar.YEAR);

			StringBuffer yearStartOption = new StringBuffer();

			// The start year goes first, wrapped in its own pair of literals that differ from the
			// ones used in the loop, so it can be marked as the chosen entry.
			yearStartOption.append(new StringBuffer().append(decodeLiteral(""))
			.append(startingYear).append(decodeLiteral("")).toString());

			yearStartOption.append(startingYear);
			yearStartOption.append(decodeLiteral(""));

			// create option list for years

			for (int year = currYear; year <= currYear + 30; ++year)
			{
				// The loop covers currYear through currYear + 30, which is 31 years, and skips the
				// start year so it is not listed twice. With current year Y and start year Y + 2,
				// the list is Y + 2, then Y, Y + 1, Y + 3 and so on up to Y + 30, 31 entries in
				// all. A start year before Y adds a 32nd entry at the top.
				String yearStr = new Integer(year).toString();

				if (yearStr.equals(startingYear) == false)
				{
					yearStartOption.append(
						new StringBuffer().append(decodeLiteral(""))
							.append(yearStr)
							.append(decodeLiteral(""))
							.toString());
					yearStartOption.append(yearStr);
					yearStartOption.append(decodeLiteral(""));
				}
			}

			// insert case for START

			dataModel.put(decodeLiteral(""), new SimpleScalar(startingDay));
			dataModel.put(decodeLiteral(""), new SimpleScalar(startingMonth));
			// Day and month go in as plain numbers. The year goes in as the finished option
			// markup.
			dataModel.put(decodeLiteral(""), new SimpleScalar(new String(yearStartOption)));

			// do end of range

			String endingMonth = new Integer(expireCalendar.get(Calendar.MONTH)).toString();
			// The end date is handled the same way from expireCalendar, and its year list is also
			// anchored on the current year.
			String endingDay = new Integer(expireCalendar.get(Calendar.DAY_OF_MONTH)).toString();
			String endingYear = new Integer(expireCalendar.get(Calendar.YEAR)).toString();

			StringBuffer yearEndOption = new StringBuffer();

			yearEndOption.append(new StringBuffer().append(decodeLiteral(""))
			.append(endingYear).append(decodeLiteral("")).toString());

			yearEndOption.append(endingYear);
			yearEndOption.append(decodeLiteral(""));

			// create option list

			for (int ay = currYear; ay <= currYear + 30; ++ay)
			{
				String yearStr = new Integer(ay).toString();

				// The end year is skipped here because it was already emitted first as the chosen
				// entry.
				if (yearStr.equals(endingYear) == false)
				{
					yearEndOption.append(
						new StringBuffer().append(decodeLiteral(""))
							.append(yearStr)
							.append(decodeLiteral(""))
							.toString());
					yearEndOption.append(yearStr);
					yearEndOption.append(decodeLiteral(""));
				}
			}

			// insert case for STOP

			dataModel.put(decodeLiteral(""), new SimpleScalar(endingDay));
			dataModel.put(decodeLiteral(""), new SimpleScalar(endingMonth));
			// End day, zero-based month and year option markup mirror the three start keys.
			dataModel.put(decodeLiteral(""), new SimpleScalar(new String(yearEndOption)));

			// time filter

			if (rule.getTimeFilter() == true)
			{
				// With the filter on, a true flag is put and the two stored integers are turned
				// into four-character strings that split into hour and minute pairs. With the
				// filter off, the else branch shows the current time.
				dataModel.put(decodeLiteral(""), new SimpleScalar(true));

				// form hour and minute strings of four digits

				String hr = new Integer(rule.getRetryLimit()).toString();
				// hr comes from getRetryLimit and mn from getPriority. Integer.toString never
				// pads, so 930 gives "930" and 5 gives "5" before the length branches run.
				String mn = new Integer(rule.getPriority()).toString();

				// The branches run in descending order of length as separate ifs, so a string
				// prefixed by one branch is not caught again by a shorter-length branch further
				// down. The length-3 branch appends an empty string and leaves the value
				// unchanged.
				if (hr.length() == 3)
				{
					hr = new StringBuffer().append("").append(hr).toString();
				}

				if (hr.length() == 2)
				{
					hr = new StringBuffer().append(decodeLiteral("")).append(hr).toString();
				}

				if (hr.length() == 1)
				{
					hr = new StringBuffer().append(decodeLiteral("")).append(hr).toString();
				}

				if (hr.length() == 0)
				{
					hr = decodeLiteral("");
				}

				if (mn.length() == 3)
				{
					mn = new StringBuffer().append("").append(mn).toString();
				}

				if (mn.length() == 2)
				{
					mn = new StringBuffer().append(decodeLiteral("")).append(mn).toString();
				}

				if (mn.length() == 1)
				{
					mn = new StringBuffer().append(decodeLiteral("")).append(mn).toString();
				}

				if (mn.length() == 0)
				{
					mn = decodeLiteral("");
				}

				// A value whose string has five or more characters, such as 10000, matches none of
				// the padding branches and fails this check. The exception carries text looked up
				// from the model.
				if (hr.length() != 4)
				{
					String valFailureFlag = null;

					try
					{
						// The error text is read from the model under a key. If the lookup throws
						// TemplateModelException, the flag stays null and the exception is built
						// with null.
						valFailureFlag = ((SimpleScalar) dataModel.get(
								decodeLiteral(""))).getAsString();
					}
					catch (TemplateModelException tmex)
					{
						if (PMConf.debugEnabled == true)
						{
							tmex.printStackTrace();
						}
					}

					throw new ValidationFailureException(valFailureFlag);
				}

				// The same four-character check applies to the second value.
				if (mn.length() != 4)
				{
					String valFailureFlag = null;

					try
					{
						valFailureFlag = ((SimpleScalar) dataModel.get(
								decodeLiteral(""))).getAsString();
					}
					catch (TemplateModelException tmex)
					{
						if (PMConf.debugEnabled == true)
						{
							tmex.printStackTrace();
						}
					}

					throw new ValidationFailureException(valFailureFlag);
				}

				// A checked four-character string splits into its first two and last two
				// characters. For example, "1430" gives hour "14" and minute "30".
				String fSt_hour = hr.substring(0, 2);
				String fSt_minute = hr.substring(2, 4);
				String fSt_start_hour = mn.substring(0, 2);
				String fSt_start_minute = mn.substring(2, 4);

				// insert hour and minutes

				dataModel.put(decodeLiteral(""), new SimpleScalar(fSt_hour));
				dataModel.put(decodeLiteral(""), new SimpleScalar(fSt_minute));
				dataModel.put(decodeLiteral(""), new SimpleScalar(fSt_start_hour));
				dataModel.put(decodeLiteral(""), new SimpleScalar(fSt_start_minute));
			}
			else
			{
				// Without a filter, the current hour (HOUR_OF_DAY, 0 to 23) and minute are written
				// unpadded, so 9:05 becomes "9" and "5". The same pair is put under both the start
				// keys and the end keys.
				Date timeDate = new Date();
				Calendar nomDate = new GregorianCalendar();

				nomDate.setTime(timeDate);

				String hour = new Integer(nomDate.get(Calendar.HOUR_OF_DAY)).toString();
				String minute = new Integer(nomDate.get(Calendar.MINUTE)).toString();

				// copy to parameters

				dataModel.put(decodeLiteral(""), hour);
				dataModel.put(decodeLiteral(""), minute);
				dataModel.put(decodeLiteral(""), hour);
				dataModel.put(decodeLiteral(""), minute);
			}

			// set response and perform service request

			dataModel.put(decodeLiteral(""), response.encodeURL(decodeLiteral("")));
			// The URL put just before this line goes through encodeURL, which adds the session ID
			// when the client does not use cookies. The template then writes the whole page to
			// out.
			mainTemplate.process(dataModel, out);
		}
		catch (NoSuchSessionException esx)
		{
			// A missing session puts a false flag, an encoded URL, two literal strings and a true
			// flag, then renders the session error page with the resources loaded earlier.
			dataModel.put(decodeLiteral(""), false);
			dataModel.put(decodeLiteral(""), response.encodeURL(decodeLiteral("")));
			dataModel.put(decodeLiteral(""), decodeLiteral(""));
			dataModel.put(decodeLiteral(""), decodeLiteral(""));
			dataModel.put(decodeLiteral(""), true);
			sessionErrorTemplate.process(dataModel, out);
		}
		catch (SessionTimedoutException timedOutException)
		{
			// A timed-out session puts the same set of keys as a missing session.
			dataModel.put(decodeLiteral(""), false);
			dataModel.put(decodeLiteral(""), response.encodeURL(decodeLiteral("")));
			dataModel.put(decodeLiteral(""), decodeLiteral(""));
			dataModel.put(decodeLiteral(""), decodeLiteral(""));
			dataModel.put(decodeLiteral(""), true);
			sessionErrorTemplate.process(dataModel, out);
		}
		catch (UnAuthorizedException aex)
		{
			// An unauthorized user gets three keys only, and no URL is encoded here.
			dataModel.put(decodeLiteral(""), false);
			dataModel.put(decodeLiteral(""), decodeLiteral(""));
			dataModel.put(decodeLiteral(""), true);
			sessionErrorTemplate.process(dataModel, out);
		}
		catch (SessionLockedException lx)
		{
			// A locked session puts just a message literal and a true flag.
			dataModel.put(decodeLiteral(""), decodeLiteral(""));
			dataModel.put(decodeLiteral(""), true);
			sessionErrorTemplate.process(dataModel, out);
		}
		finally
		{
			// Runs after whichever template rendered, and also when an exception leaves the
			// method. In that case out.close below is not reached.
			dataModel = null;
		}

		// Closing the PrintWriter flushes its buffer to the response stream. Output stays buffered
		// until this call.
		out.close();
	}

	/**
	 * Handles every form submission. The rule is fetched before the session is checked. Language
	 * resources and the footer are loaded, and after valSession the mode parameter selects the
	 * handlers, which either store settings or only rebuild the address markup in the model. The
	 * rule's flags, dates and time filter are then put into the model from the rule fetched at the
	 * top, and the main template is rendered.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		// debug

		if (PMConf.debugEnabled == true)
		{
			System.out.println(decodeLiteral(""));
		}

		// get rule from store

		MailRule rule = store.getMailRule();

		// set up session

		SessionManager sessionManager = SessionManager.getInstance();

		// process the POST request and return a content type

		response.setContentType(decodeLiteral(""));
		// Wraps the response stream. It is closed at the end of the method, which the normal path
		// and every caught exception both reach.
		PrintWriter out = new PrintWriter(response.getOutputStream());

		// get dataModel root for language processing - get all resources

		try
		{
			LangResourceWrapper wrapper = null;

			if (PMConf.debugEnabled == false)
			{
				wrapper = PMConf.langWrapper;
			}

			if (wrapper == null)
			{
				wrapper = new LangResourceWrapper(PMConf.langDict);
			}

			// The empty hash is replaced at once by getAllResources. If that call throws, the
			// empty hash remains, so the puts that follow still have a model to write into.
			dataModel = new SimpleHash();
			dataModel = wrapper.getAllResources(decodeLiteral(""));
		}
		catch (Exception ex)
		{
			if (PMConf.debugEnabled == true)
			{
				ex.printStackTrace();
			}
		}

		// As in doGet, the valid flag and the footer are put before session validation, so they
		// also reach the error pages.
		dataModel.put(decodeLiteral(""), PMConf.valid);

		// get memory usage in allocated blocks and display in footer

		String memFooter = MemoryProcessor.getInstance().getMemoryBlocks(decodeLiteral(""));
		dataModel.put(decodeLiteral(""), memFooter);

		// extract args and perform operation

		try
		{
			// A session failure throws one of the four exceptions caught below, so no handler runs
			// and the store is not written.
			sessionManager.valSession(request, decodeLiteral(""));

			// The mode is compared with five prefixes in separate ifs, not else-ifs. A value that
			// starts with more than one prefix runs every matching handler, in this order:
			// applySettings, addItem, removeItem, addOption, removeOption.
			String oMode = request.getParameter(decodeLiteral(""));

			if (oMode.startsWith(decodeLiteral("")))
			{
				// applySettings validates the whole form, stores the rule and rebuilds the address
				// keys. A ValidationFailureException from any handler skips the rest of the try
				// block and renders the validation error page.
				applySettings(request, response, dataModel);
			}

			if (oMode.startsWith(decodeLiteral("")))
			{
				// The add and remove handlers change only the model built from the posted hidden
				// fields. Nothing reaches the store until applySettings runs on a later submit.
				addItem(request, response, dataModel, out);
			}

			if (oMode.startsWith(decodeLiteral("")))
			{
				removeItem(request, response, dataModel, out);
			}

			if (oMode.startsWith(decodeLiteral("")))
			{
				addOption(request, response, dataModel, out);
			}

			if (oMode.startsWith(decodeLiteral("")))
			{
				removeOption(request, response, dataModel, out);
			}

			// get options

			int isTimeOut = rule.getTimeout();

			// From here on, settings are read from the rule variable fetched at the top of doPost,
			// not from the rule that applySettings fetched and stored. The timeout mapping matches
			// doGet: 1, 2 and 3 each set one key, and other values set none.
			if (isTimeOut == 1)
			{
				dataModel.put(decodeLiteral(""), new SimpleScalar(decodeLiteral("")));
			}

			if (isTimeOut == 3)
			{
				dataModel.put(decodeLiteral(""), new SimpleScalar(decodeLiteral("")));
			}

			if (isTimeOut == 2)
			{
				dataModel.put(decodeLiteral(""), new SimpleScalar(decodeLiteral("")));
			}

			// Flags are put only when true, as in doGet. The order differs from doGet, but each
			// put is independent of the others.
			if (rule.getMarked() == true)
			{
				dataModel.put(decodeLiteral(""), new SimpleScalar(true));
			}

			if (rule.isStopped() == true)
			{
				String qNode = Integer.toString(rule.getQuota());
				dataModel.put(decodeLiteral(""), new SimpleScalar(qNode));
			}

			if (rule.isQuiet() == true)
			{
				dataModel.put(decodeLiteral(""), new SimpleScalar(true));
			}

			if (rule.isDebug() == true)
			{
				dataModel.put(decodeLiteral(""), new SimpleScalar(true));
			}

			if (rule.getNotify() == true)
			{
				dataModel.put(decodeLiteral(""), new SimpleScalar(true));
			}

			if (rule.getLogged() == true)
			{
				dataModel.put(decodeLiteral(""), new SimpleScalar(true));
			}

			if (rule.getBounced() == true)
			{
				dataModel.put(decodeLiteral(""), new SimpleScalar(true));
			}

			if (rule.isTracing() == true)
			{
				String batchNode = Integer.toString(rule.getBatchSize());
				dataModel.put(decodeLiteral(""), new SimpleScalar(batchNode));
			}

			if (rule.hasMaxAge() == true)
			{
				String ageNode = Integer.toString(rule.getMaxAge());
				dataModel.put(decodeLiteral(""), new SimpleScalar(ageNode));
			}

			if (rule.isVerified() == true)
			{
				dataModel.put(decodeLiteral(""), new SimpleScalar(true));
			}

			if (rule.getMasquerade() == true)
			{
				dataModel.put(decodeLiteral(""), new SimpleScalar(true));
			}

			// get start date from rule, or today if no range is set

			Calendar startCalendar = new GregorianCalendar();

			Calendar expireCalendar = new GregorianCalendar();

			// A range puts a true flag and loads the stored dates. Without one, both calendars
			// show today.
			if (rule.hasRange() == true)
			{
				dataModel.put(decodeLiteral(""), new SimpleScalar(true));

				startCalendar.setTime(rule.getStartDate());
				expireCalendar.setTime(rule.getEndDate());
			}
			else
			{
				Date nowDate = new Date();
				startCalendar.setTime(nowDate);
				expireCalendar.setTime(nowDate);
			}

			// strings for dates

			String startingMonth = new Integer(startCalendar.get(Calendar.MONTH)).toString();

			String startingDay = new Integer(startCalendar.get(Calendar.DAY_OF_MONTH)).toString();

			// The year is kept as an int first and then turned into the string that the option
			// loop compares against.
			int yrOb = startCalendar.get(Calendar.YEAR);

			String startingYear = new Integer(yrOb).toString();

			// get year for modeled today

			Date currDate = new Date();
			Calendar yrSlice = new GregorianCalendar();
			yrSlice.setTime(currDate);
			int currYear = yrSlice.get(Calendar.YEAR);

			// create option list

			StringBuffer yearStartOption = new StringBuffer();
			// The selected start year goes first, followed by up to 31 other years counted from
			// the current year, the same layout as in doGet.
			yearStartOption.append(new StringBuffer().append(decodeLiteral(""))
				.append(startingYear).append(decodeLiteral("")).toString());

			yearStartOption.append(startingYear);

			yearStartOption.append(decodeLiteral(""));

			// create option list for years

			for (int year = currYear; year <= currYear + 30; ++year)
			{
				String yearStr = new Integer(year).toString();

				if (yearStr.equals(startingYear) == false)
				{
					yearStartOption.append(
						new StringBuffer().append(decodeLiteral(""))
							.append(yearStr)
							.append(decodeLiteral(""))
							.toString());
					yearStartOption.append(yearStr);
					yearStartOption.append(decodeLiteral(""));
				}
			}

			// insert case for START

			dataModel.put(decodeLiteral(""), new SimpleScalar(startingDay));
			dataModel.put(decodeLiteral(""), new SimpleScalar(startingMonth));
			dataModel.put(decodeLiteral(""), new SimpleScalar(new String(yearStartOption)));

			// do end of range

			String endingMonth = new Integer(expireCalendar.get(Calendar.MONTH)).toString();
			String endingDay = new Integer(expireCalendar.get(Calendar.DAY_OF_MONTH)).toString();
			// The end year feeds a list built in the same way. Its month is again zero-based.
			int enyr = expireCalendar.get(Calendar.YEAR);
			String endingYear = new Integer(enyr).toString();

			StringBuffer yearEndOption = new StringBuffer();
			yearEndOption.append(new StringBuffer().append(decodeLiteral(""))
				.append(endingYear).append(decodeLiteral("")).toString());

			yearEndOption.append(endingYear);
			yearEndOption.append(decodeLiteral(""));

			// create option list

			for (int ay = currYear; ay <= currYear + 30; ++ay)
			{
				String yearStr = new Integer(ay).toString();

				if (yearStr.equals(endingYear) == false)
				{
					yearEndOption.append(
						new StringBuffer().append(decodeLiteral(""))
							.append(yearStr)
							.append(decodeLiteral(""))
							.toString());
					yearEndOption.append(yearStr);
					yearEndOption.append(decodeLiteral(""));
				}
			}

			// insert case for STOP

			dataModel.put(decodeLiteral(""), new SimpleScalar(endingDay));
			dataModel.put(decodeLiteral(""), new SimpleScalar(endingMonth));
			dataModel.put(decodeLiteral(""), new SimpleScalar(new String(yearEndOption)));

			// handle time filter

			if (rule.getTimeFilter() == true)
			{
				// The two stored integers are padded with the same descending-length branches as
				// in doGet. There is no length check in this method before the substring calls.
				dataModel.put(decodeLiteral(""), new SimpleScalar(true));

				// form hour and minute strings

				String hr = new Integer(rule.getRetryLimit()).toString();

				// mn comes from getPriority and is padded independently of hr.
				String mn = new Integer(rule.getPriority()).toString();

				if (hr.length() == 3)
				{
					hr = new StringBuffer().append("").append(hr).toString();
				}

				if (hr.length() == 2)
				{
					hr = new StringBuffer().append(decodeLiteral("")).append(hr).toString();
				}

				if (hr.length() == 1)
				{
					hr = new StringBuffer().append(decodeLiteral("")).append(hr).toString();
				}

				if (hr.length() == 0)
				{
					hr = decodeLiteral("");
				}

				if (mn.length() == 3)
				{
					mn = new StringBuffer().append("").append(mn).toString();
				}

				if (mn.length() == 2)
				{
					mn = new StringBuffer().append(decodeLiteral("")).append(mn).toString();
				}

				if (mn.length() == 1)
				{
					mn = new StringBuffer().append(decodeLiteral("")).append(mn).toString();
				}

				if (mn.length() == 0)
				{
					mn = decodeLiteral("");
				}

				// get fragments of hr and mn

				String fSt_hour = hr.substring(0, 2);

				// The two-character split is the same as in doGet: for "0815", hour "08" and
				// minute "15".
				String fSt_minute = hr.substring(2, 4);

				String fSt_start_hour = mn.substring(0, 2);
				String fSt_start_minute = mn.substring(2, 4);

				// insert hour and minutes

				dataModel.put(decodeLiteral(""), new SimpleScalar(fSt_hour));
				dataModel.put(decodeLiteral(""), new SimpleScalar(fSt_minute));
				dataModel.put(decodeLiteral(""), new SimpleScalar(fSt_start_hour));
				dataModel.put(decodeLiteral(""), new SimpleScalar(fSt_start_minute));
			}
			else
			{
				// Without a filter, the unpadded current hour and minute go under both the start
				// keys and the end keys.
				Date timeDate = new Date();
				Calendar nomDate = new GregorianCalendar();

				nomDate.setTime(timeDate);

				String hour = new Integer(nomDate.get(Calendar.HOUR_OF_DAY)).toString();
				String minute = new Integer(nomDate.get(Calendar.MINUTE)).toString();

				// copy to parameters

				dataModel.put(decodeLiteral(""), hour);
				dataModel.put(decodeLiteral(""), minute);
				dataModel.put(decodeLiteral(""), hour);
				dataModel.put(decodeLiteral(""), minute);
			}

			// Reached only when every handler and every put succeeded.
			mainTemplate.process(dataModel, out);
		}
		catch (NoSuchSessionException esx)
		{
			dataModel.put(decodeLiteral(""), false);
			dataModel.put(decodeLiteral(""), response.encodeURL(decodeLiteral("")));
			dataModel.put(decodeLiteral(""), decodeLiteral(""));
			dataModel.put(decodeLiteral(""), decodeLiteral(""));
			dataModel.put(decodeLiteral(""), true);
			sessionErrorTemplate.process(dataModel, out);
		}
		catch (SessionTimedoutException sx)
		{
			dataModel.put(decodeLiteral(""), false);
			dataModel.put(decodeLiteral(""), response.encodeURL(decodeLiteral("")));
			dataModel.put(decodeLiteral(""), decodeLiteral(""));
			dataModel.put(decodeLiteral(""), decodeLiteral(""));
			dataModel.put(decodeLiteral(""), true);
			sessionErrorTemplate.process(dataModel, out);
		}
		catch (UnAuthorizedException ux)
		{
			dataModel.put(decodeLiteral(""), false);
			dataModel.put(decodeLiteral(""), decodeLiteral(""));
			dataModel.put(decodeLiteral(""), true);
			sessionErrorTemplate.process(dataModel, out);
		}
		catch (SessionLockedException lx)
		{
			dataModel.put(decodeLiteral(""), decodeLiteral(""));
			dataModel.put(decodeLiteral(""), true);
			sessionErrorTemplate.process(dataModel, out);
		}
		catch (ValidationFailureException vx)
		{
			// Builds the validation page: a false flag, a literal, an encoded URL and the failure
			// text, then the validation template instead of the main one.
			dataModel.put(decodeLiteral(""), false);
			dataModel.put(decodeLiteral(""), decodeLiteral(""));
			dataModel.put(decodeLiteral(""), response.encodeURL(decodeLiteral("")));
			// Takes the text after the first colon in vx.toString(). When no colon is present,
			// indexOf returns -1, substring(0) keeps the whole string, and that whole string
			// becomes the shown text.
			int vxj = vx.toString().indexOf(':');
			// With the usual "class: message" form of toString, the result keeps the space that
			// follows the colon.
			String valFailureFlag = vx.toString().substring(vxj + 1);
			dataModel.put(decodeLiteral(""), valFailureFlag);
			validationErrorTemplate.process(dataModel, out);
		}
		finally
		{
			// Clears the model reference after any of the renders above, and also when an uncaught
			// exception leaves the method.
			dataModel = null;
		}

		out.close();
	}

	/**
	 * Copies each form field into the rule in a fixed order, throwing ValidationFailureException
	 * at the first bad field. Setters already called before a failure have changed the rule
	 * object, but storeRule is reached only after every check passes. After storing, the rule is
	 * fetched again and the address markup is rebuilt from it into the model. When
	 * PMConf.validatorSwitch is set, the method ends by inverting Validator.strictMode.
	 */
	public void applySettings(
		HttpServletRequest request,
		HttpServletResponse response,
		SimpleHash dataModel)
		throws ServletException, IOException, ValidationFailureException
	{
		// The shared strict flag is copied here at the start. It is used only by the inversion at
		// the end of the method.
		boolean strictMode = Validator.strictMode;

		MailRule rule = store.getMailRule();

		// timeout setting

		String settingParameter = request.getParameter(decodeLiteral(""));

		// The timeout radio changes the rule only when its value equals one of three literals,
		// compared case-insensitively. An absent or unmatched value leaves the stored timeout as
		// it was.
		if (settingParameter != null)
		{
			if (settingParameter.equalsIgnoreCase(decodeLiteral("")))
			{
				rule.setTimeout(1);
			}

			if (settingParameter.equalsIgnoreCase(decodeLiteral("")))
			{
				rule.setTimeout(2);
			}

			if (settingParameter.equalsIgnoreCase(decodeLiteral("")))
			{
				rule.setTimeout(3);
			}
		}

		// Checkbox pattern used throughout this method: browsers send a checkbox only when it is
		// ticked, so any value at all turns the flag on and absence turns it off.
		settingParameter = request.getParameter(decodeLiteral(""));

		if (settingParameter != null)
		{
			rule.setMarked(true);
		}
		else
		{
			rule.setMarked(false);
		}

		// handle delivery quota

		settingParameter = request.getParameter(decodeLiteral(""));

		// An empty quota field turns the limit off. Otherwise the trimmed text must parse as an
		// int, so "  " passes this check, trims to "" and fails the parse, while "-3" and "+3"
		// parse.
		if (settingParameter.length() == 0)
		{
			rule.setStopped(false);
		}
		else
		{
			settingParameter = settingParameter.trim();

			// stopped is set before the parse, so a bad number leaves stopped true on the rule
			// object when the exception is thrown.
			rule.setStopped(true);

			try
			{
				// The parsed number is passed to setPriority.
				int counter = Integer.parseInt(settingParameter);
				rule.setPriority(counter);
			}
			catch (NumberFormatException nfx)
			{
				// Every validation failure in this class follows this pattern: look up a message
				// string in the model, leave it null if the lookup throws TemplateModelException,
				// and throw ValidationFailureException with it.
				String valFailureFlag = null;

				try
				{
					valFailureFlag = ((SimpleScalar) dataModel.get(
							decodeLiteral(""))).getAsString();
				}
				catch (TemplateModelException tmex)
				{
					if (PMConf.debugEnabled == true)
					{
						tmex.printStackTrace();
					}
				}

				throw new ValidationFailureException(valFailureFlag);
			}
		}

		// The next three flags follow the same presence check: the quiet, debug and logged
		// checkboxes.
		settingParameter = request.getParameter(decodeLiteral(""));

		if (settingParameter != null)
		{
			rule.setQuiet(true);
		}
		else
		{
			rule.setQuiet(false);
		}

		settingParameter = request.getParameter(decodeLiteral(""));

		if (settingParameter != null)
		{
			rule.setDebug(true);
		}
		else
		{
			rule.setDebug(false);
		}

		settingParameter = request.getParameter(decodeLiteral(""));

		if (settingParameter != null)
		{
			rule.setLogged(true);
		}
		else
		{
			rule.setLogged(false);
		}

		settingParameter = request.getParameter(decodeLiteral(""));

		// Ticking bounced also forces logged on. This works only because it runs after the logged
		// checkbox; if the order were swapped, an unticked logged box would clear it again.
		if (settingParameter != null)
		{
			rule.setBounced(true);
			rule.setLogged(true);
		}
		else
		{
			rule.setBounced(false);
		}

		settingParameter = request.getParameter(decodeLiteral(""));

		if (settingParameter != null)
		{
			rule.setNotify(true);
		}
		else
		{
			rule.setNotify(false);
		}

		// batch size

		settingParameter = request.getParameter(decodeLiteral(""));

		// The batch size has the same rules as the quota: empty turns tracing off, and otherwise
		// the trimmed text must parse as an int.
		if (settingParameter.length() == 0)
		{
			rule.setTracing(false);
		}
		else
		{
			settingParameter = settingParameter.trim();

			rule.setTracing(true);

			try
			{
				int counter = Integer.parseInt(settingParameter);
				rule.setBatchSize(counter);
			}
			catch (NumberFormatException fx)
			{
				String valFailureFlag = null;

				try
				{
					valFailureFlag = ((SimpleScalar) dataModel.get(
							decodeLiteral(""))).getAsString();
				}
				catch (TemplateModelException tmex)
				{
					if (PMConf.debugEnabled == true)
					{
						tmex.printStackTrace();
					}
				}

				throw new ValidationFailureException(valFailureFlag);
			}
		}

		// retry limit

		settingParameter = request.getParameter(decodeLiteral(""));

		// The retry limit follows the same empty-or-int rule and enables retries when present.
		if (settingParameter.length() == 0)
		{
			rule.setRetries(false);
		}
		else
		{
			settingParameter = settingParameter.trim();

			rule.setRetries(true);

			try
			{
				int counter = Integer.parseInt(settingParameter);
				rule.setRetryLimit(counter);
			}
			catch (NumberFormatException fx)
			{
				String valFailureFlag = null;

				try
				{
					valFailureFlag = ((SimpleScalar) dataModel.get(
							decodeLiteral(""))).getAsString();
				}
				catch (TemplateModelException tmex)
				{
					if (PMConf.debugEnabled == true)
					{
						tmex.printStackTrace();
					}
				}

				throw new ValidationFailureException(valFailureFlag);
			}
		}

		// The any-day and forward-copy flags use the plain presence check.
		settingParameter = request.getParameter(decodeLiteral(""));

		if (settingParameter != null)
		{
			rule.setAnyDay(true);
		}
		else
		{
			rule.setAnyDay(false);
		}

		settingParameter = request.getParameter(decodeLiteral(""));

		if (settingParameter != null)
		{
			rule.setForwardCopy(true);
		}
		else
		{
			rule.setForwardCopy(false);
		}

		// date range

		settingParameter = request.getParameter(decodeLiteral(""));

		// When the range checkbox is present, the day, month and year fields for both dates are
		// required. Any missing field, a failed validateDate call, a failed int parse or an end
		// date that is not after the start date throws.
		if (settingParameter != null)
		{
			rule.setIncludeRange(true);

			// The start day is read first. Null means the field was not posted at all.
			String t_sd_sd_si = request.getParameter(decodeLiteral(""));

			if (t_sd_sd_si == null)
			{
				String valFailureFlag = null;

				try
				{
					valFailureFlag = ((SimpleScalar) dataModel.get(
							decodeLiteral(""))).getAsString();
				}
				catch (TemplateModelException tmex)
				{
					if (PMConf.debugEnabled == true)
					{
						tmex.printStackTrace();
					}
				}

				throw new ValidationFailureException(valFailureFlag);
			}

			String t_sd_sm_si = request.getParameter(decodeLiteral(""));

			if (t_sd_sm_si == null)
			{
				String valFailureFlag = null;

				try
				{
					valFailureFlag = ((SimpleScalar) dataModel.get(
							decodeLiteral(""))).getAsString();
				}
				catch (TemplateModelException tmex)
				{
					if (PMConf.debugEnabled == true)
					{
						tmex.printStackTrace();
					}
				}

				throw new ValidationFailureException(valFailureFlag);
			}

			// translate the start month value

			if (t_sd_sm_si.equalsIgnoreCase(decodeLiteral("")))
			{
				// The month text goes through twelve case-insensitive comparisons. Each match
				// replaces the value with another literal. These are separate ifs, so a
				// replacement that equals a later comparison is replaced again.
				t_sd_sm_si = decodeLiteral("");
			}

			if (t_sd_sm_si.equalsIgnoreCase(decodeLiteral("")))
			{
				t_sd_sm_si = decodeLiteral("");
			}

			if (t_sd_sm_si.equalsIgnoreCase(decodeLiteral("")))
			{
				t_sd_sm_si = decodeLiteral("");
			}

			if (t_sd_sm_si.equalsIgnoreCase(decodeLiteral("")))
			{
				t_sd_sm_si = decodeLiteral("");
			}

			if (t_sd_sm_si.equalsIgnoreCase(decodeLiteral("")))
			{
				t_sd_sm_si = decodeLiteral("");
			}

			if (t_sd_sm_si.equalsIgnoreCase(decodeLiteral("")))
			{
				t_sd_sm_si = decodeLiteral("");
			}

			if (t_sd_sm_si.equalsIgnoreCase(decodeLiteral("")))
			{
				t_sd_sm_si = decodeLiteral("");
			}

			if (t_sd_sm_si.equalsIgnoreCase(decodeLiteral("")))
			{
				t_sd_sm_si = decodeLiteral("");
			}

			if (t_sd_sm_si.equalsIgnoreCase(decodeLiteral("")))
			{
				t_sd_sm_si = decodeLiteral("");
			}

			if (t_sd_sm_si.equalsIgnoreCase(decodeLiteral("")))
			{
				t_sd_sm_si = decodeLiteral("");
			}

			if (t_sd_sm_si.equalsIgnoreCase(decodeLiteral("")))
			{
				t_sd_sm_si = decodeLiteral("");
			}

			if (t_sd_sm_si.equalsIgnoreCase(decodeLiteral("")))
			{
				t_sd_sm_si = decodeLiteral("");
			}

			// The start year is required like the day and the month.
			String t_sd_sy_si = request.getParameter(decodeLiteral(""));

			if (t_sd_sy_si == null)
			{
				String valFailureFlag = null;

				try
				{
					valFailureFlag = ((SimpleScalar) dataModel.get(
							decodeLiteral(""))).getAsString();
				}
				catch (TemplateModelException tmex)
				{
					if (PMConf.debugEnabled == true)
					{
						tmex.printStackTrace();
					}
				}

				throw new ValidationFailureException(valFailureFlag);
			}

			// Validator checks the translated day, month and year strings together. Its rules are
			// in Validator, and a false result becomes a validation failure.
			if (!Validator.validateDate(t_sd_sd_si, t_sd_sm_si, t_sd_sy_si))
			{
				String valFailureFlag = null;

				try
				{
					valFailureFlag = ((SimpleScalar) dataModel.get(
							decodeLiteral(""))).getAsString();
				}
				catch (TemplateModelException tmex)
				{
					if (PMConf.debugEnabled == true)
					{
						tmex.printStackTrace();
					}
				}

				throw new ValidationFailureException(valFailureFlag);
			}

			// The end date goes through the same sequence: required day, month translation,
			// required year, then validateDate.
			String t_sd_ed_si = request.getParameter(decodeLiteral(""));

			if (t_sd_ed_si == null)
			{
				String valFailureFlag = null;

				try
				{
					valFailureFlag = ((SimpleScalar) dataModel.get(
							decodeLiteral(""))).getAsString();
				}
				catch (TemplateModelException tmex)
				{
					if (PMConf.debugEnabled == true)
					{
						tmex.printStackTrace();
					}
				}

				throw new ValidationFailureException(valFailureFlag);
			}

			String t_sd_em_si = request.getParameter(decodeLiteral(""));

			if (t_sd_em_si == null)
			{
				String valFailureFlag = null;

				try
				{
					valFailureFlag = ((SimpleScalar) dataModel.get(
							decodeLiteral(""))).getAsString();
				}
				catch (TemplateModelException tmex)
				{
					if (PMConf.debugEnabled == true)
					{
						tmex.printStackTrace();
					}
				}

				throw new ValidationFailureException(valFailureFlag);
			}

			// translate the end month value

			if (t_sd_em_si.equalsIgnoreCase(decodeLiteral("")))
			{
				// The end month translation repeats the twelve comparisons applied to the start
				// month.
				t_sd_em_si = decodeLiteral("");
			}

			if (t_sd_em_si.equalsIgnoreCase(decodeLiteral("")))
			{
				t_sd_em_si = decodeLiteral("");
			}

			if (t_sd_em_si.equalsIgnoreCase(decodeLiteral("")))
			{
				t_sd_em_si = decodeLiteral("");
			}

			if (t_sd_em_si.equalsIgnoreCase(decodeLiteral("")))
			{
				t_sd_em_si = decodeLiteral("");
			}

			if (t_sd_em_si.equalsIgnoreCase(decodeLiteral("")))
			{
				t_sd_em_si = decodeLiteral("");
			}

			if (t_sd_em_si.equalsIgnoreCase(decodeLiteral("")))
			{
				t_sd_em_si = decodeLiteral("");
			}

			if (t_sd_em_si.equalsIgnoreCase(decodeLiteral("")))
			{
				t_sd_em_si = decodeLiteral("");
			}

			if (t_sd_em_si.equalsIgnoreCase(decodeLiteral("")))
			{
				t_sd_em_si = decodeLiteral("");
			}

			if (t_sd_em_si.equalsIgnoreCase(decodeLiteral("")))
			{
				t_sd_em_si = decodeLiteral("");
			}

			if (t_sd_em_si.equalsIgnoreCase(decodeLiteral("")))
			{
				t_sd_em_si = decodeLiteral("");
			}

			if (t_sd_em_si.equalsIgnoreCase(decodeLiteral("")))
			{
				t_sd_em_si = decodeLiteral("");
			}

			if (t_sd_em_si.equalsIgnoreCase(decodeLiteral("")))
			{
				t_sd_em_si = decodeLiteral("");
			}

			String t_sd_ey_si = request.getParameter(decodeLiteral(""));

			if (t_sd_ey_si == null)
			{
				String valFailureFlag = null;

				try
				{
					valFailureFlag = ((SimpleScalar) dataModel.get(
							decodeLiteral(""))).getAsString();
				}
				catch (TemplateModelException tmex)
				{
					if (PMConf.debugEnabled == true)
					{
						tmex.printStackTrace();
					}
				}

				throw new ValidationFailureException(valFailureFlag);
			}

			// The end date strings get the same Validator check as the start date strings.
			if (!Validator.validateDate(t_sd_ed_si, t_sd_em_si, t_sd_ey_si))
			{
				String valFailureFlag = null;

				try
				{
					valFailureFlag = ((SimpleScalar) dataModel.get(
							decodeLiteral(""))).getAsString();
				}
				catch (TemplateModelException tmex)
				{
					if (PMConf.debugEnabled == true)
					{
						tmex.printStackTrace();
					}
				}

				throw new ValidationFailureException(valFailureFlag);
			}

			// Declared without values. Each is assigned inside a try whose catch always throws, so
			// the compiler knows all six are set by the time the Date objects are built.
			int IPD_d_sd_si;
			int IPD_d_sm_si;
			int IPD_d_sy_si;
			int IPD_d_ed_si;
			int IPD_d_em_si;
			int IPD_d_ey_si;

			// The strings already passed validateDate, but they are still parsed here with their
			// own failure path.
			try
			{
				IPD_d_sd_si = Integer.parseInt(t_sd_sd_si);
			}
			catch (NumberFormatException nfx)
			{
				String valFailureFlag = null;

				try
				{
					valFailureFlag = ((SimpleScalar) dataModel.get(
							decodeLiteral(""))).getAsString();
				}
				catch (TemplateModelException tmex)
				{
					if (PMConf.debugEnabled == true)
					{
						tmex.printStackTrace();
					}
				}

				throw new ValidationFailureException(valFailureFlag);
			}

			try
			{
				IPD_d_sm_si = Integer.parseInt(t_sd_sm_si);
			}
			catch (NumberFormatException nfx)
			{
				String valFailureFlag = null;

				try
				{
					valFailureFlag = ((SimpleScalar) dataModel.get(
							decodeLiteral(""))).getAsString();
				}
				catch (TemplateModelException tmex)
				{
					if (PMConf.debugEnabled == true)
					{
						tmex.printStackTrace();
					}
				}

				throw new ValidationFailureException(valFailureFlag);
			}

			try
			{
				// The deprecated Date(int, int, int) constructor counts years from 1900, so year
				// text Y becomes Y - 1900 here.
				IPD_d_sy_si = Integer.parseInt(t_sd_sy_si) - 1900;
			}
			catch (NumberFormatException nfx)
			{
				String valFailureFlag = null;

				try
				{
					valFailureFlag = ((SimpleScalar) dataModel.get(
							decodeLiteral(""))).getAsString();
				}
				catch (TemplateModelException tmex)
				{
					if (PMConf.debugEnabled == true)
					{
						tmex.printStackTrace();
					}
				}

				throw new ValidationFailureException(valFailureFlag);
			}

			try
			{
				IPD_d_ed_si = Integer.parseInt(t_sd_ed_si);
			}
			catch (NumberFormatException fx)
			{
				String valFailureFlag = null;

				try
				{
					valFailureFlag = ((SimpleScalar) dataModel.get(
							decodeLiteral(""))).getAsString();
				}
				catch (TemplateModelException tmex)
				{
					if (PMConf.debugEnabled == true)
					{
						tmex.printStackTrace();
					}
				}

				throw new ValidationFailureException(valFailureFlag);
			}

			try
			{
				IPD_d_em_si = Integer.parseInt(t_sd_em_si);
			}
			catch (NumberFormatException fx)
			{
				String valFailureFlag = null;

				try
				{
					valFailureFlag = ((SimpleScalar) dataModel.get(
							decodeLiteral(""))).getAsString();
				}
				catch (TemplateModelException tmex)
				{
					if (PMConf.debugEnabled == true)
					{
						tmex.printStackTrace();
					}
				}

				throw new ValidationFailureException(valFailureFlag);
			}

			try
			{
				// The end year gets the same minus-1900 offset.
				IPD_d_ey_si = Integer.parseInt(t_sd_ey_si) - 1900;
			}
			catch (NumberFormatException nfx)
			{
				String valFailureFlag = null;

				try
				{
					valFailureFlag = ((SimpleScalar) dataModel.get(
							decodeLiteral(""))).getAsString();
				}
				catch (TemplateModelException tmex)
				{
					if (PMConf.debugEnabled == true)
					{
						tmex.printStackTrace();
					}
				}

				throw new ValidationFailureException(valFailureFlag);
			}

			// Date also reads the month as zero-based and rolls over out-of-range values, so month
			// 12 becomes January of the next year and day 31 in a 30-day month becomes the 1st of
			// the next month. Both dates fall at local midnight.
			Date startDate = new Date(IPD_d_sy_si, IPD_d_sm_si, IPD_d_sd_si);

			Date endDate = new Date(IPD_d_ey_si, IPD_d_em_si, IPD_d_ed_si);

			// the end date must come after the start date

			if (endDate.compareTo(startDate) <= 0)
			{
				// compareTo returning 0 also fails, so a range whose end equals its start is
				// rejected. The shortest range accepted is one day.
				String valFailureFlag = null;

				try
				{
					valFailureFlag = ((SimpleScalar) dataModel.get(
							decodeLiteral(""))).getAsString();
				}
				catch (TemplateModelException tmex)
				{
					if (PMConf.debugEnabled == true)
					{
						tmex.printStackTrace();
					}
				}

				throw new ValidationFailureException(valFailureFlag);
			}

			// Stored only after both dates parsed and the order check passed.
			rule.setStartDate(startDate);

			rule.setEndDate(endDate);
		}
		else
		{
			// Without a range, both dates are set to now. Either page then shows today when no
			// range is set.
			rule.setIncludeRange(false);

			rule.setStartDate(new Date());

			rule.setEndDate(new Date());
		}

		// time filter

		settingParameter = request.getParameter(decodeLiteral(""));

		// Each time is built by joining the posted hour and minute strings and parsing the result
		// as one int, so the rule keeps times as HHMM numbers: "09" and "30" give 930, "14" and
		// "05" give 1405.
		if (settingParameter != null)
		{
			rule.setTimeFilter(true);

			String f_st_hr = request.getParameter(decodeLiteral(""));
			String f_st_min = request.getParameter(decodeLiteral(""));

			// StringBuffer.append writes "null" for a null String, so a missing hour or minute
			// field makes the parse fail rather than throw a NullPointerException.
			String expr_n = new StringBuffer().append(f_st_hr).append(f_st_min).toString();

			int parsedTime;

			try
			{
				// Any non-numeric text in either part fails here and becomes a validation failure.
				parsedTime = Integer.parseInt(expr_n);
			}
			catch (NumberFormatException nfx)
			{
				String valFailureFlag = null;

				try
				{
					valFailureFlag = ((SimpleScalar) dataModel.get(
							decodeLiteral(""))).getAsString();
				}
				catch (TemplateModelException tmex)
				{
					if (PMConf.debugEnabled == true)
					{
						tmex.printStackTrace();
					}
				}

				throw new ValidationFailureException(valFailureFlag);
			}

			// do end data

			String f_ed_hr = request.getParameter(decodeLiteral(""));
			String f_ed_min = request.getParameter(decodeLiteral(""));

			// The end time is joined and parsed the same way.
			expr_n = new StringBuffer().append(f_ed_hr).append(f_ed_min).toString();

			int gateEndTime;

			try
			{
				// By the checks below, both hour strings are non-null, because a null would have
				// made one of the parses above fail.
				gateEndTime = Integer.parseInt(expr_n);
			}
			catch (NumberFormatException fx)
			{
				String valFailureFlag = null;

				try
				{
					valFailureFlag = ((SimpleScalar) dataModel.get(
							decodeLiteral(""))).getAsString();
				}
				catch (TemplateModelException tmex)
				{
					if (PMConf.debugEnabled == true)
					{
						tmex.printStackTrace();
					}
				}

				throw new ValidationFailureException(valFailureFlag);
			}

			// Rejects the case where the start hour equals the literal compared on the left while
			// the end hour differs from the literal compared on the right.
			if (f_st_hr.equals(decodeLiteral("")) && !f_ed_hr.equals(decodeLiteral("")))
			{
				String valFailureFlag = null;

				try
				{
					valFailureFlag = ((SimpleScalar) dataModel.get(decodeLiteral(""))).getAsString();
				}
				catch (TemplateModelException tmex)
				{
					if (PMConf.debugEnabled == true)
					{
						tmex.printStackTrace();
					}
				}

				throw new ValidationFailureException(valFailureFlag);
			}

			// a start not before the end is only accepted in one hour combination

			if (parsedTime >= gateEndTime)
			{
				// When the start is not before the end, the times pass only if the end hour equals
				// the first literal and the start hour differs from the second. Every other such
				// pair throws.
				if (!f_ed_hr.equals(decodeLiteral("")) || f_st_hr.equals(decodeLiteral("")))
				{
					String valFailureFlag = null;

					try
					{
						valFailureFlag = ((SimpleScalar) dataModel.get(decodeLiteral(""))).getAsString();
					}
					catch (TemplateModelException tmex)
					{
						if (PMConf.debugEnabled == true)
						{
							tmex.printStackTrace();
						}
					}

					throw new ValidationFailureException(valFailureFlag);
				}
			}

			// The two HHMM integers are stored as they were parsed.
			rule.setFilterStart(parsedTime);

			rule.setFilterEnd(gateEndTime);
		}
		else
		{
			// Turning the filter off also resets both stored times to 0.
			int gBS = 0;
			rule.setTimeFilter(false);
			rule.setFilterStart(gBS);
			rule.setFilterEnd(gBS);
		}

		// debug

		if (PMConf.debugEnabled == true)
		{
			System.out.println(decodeLiteral(""));
		}

		// The source list is taken from the posted hidden fields, not from the rule, so whatever
		// list the page sent replaces the stored one.
		ArrayList collect = collectParameters(request, response);

		// The target list is rebuilt from its own numbered parameters the same way.
		ArrayList collect_two = collectIndexedParameters(request, response);

		// set addresses into rule

		rule.setSourceAddresses(collect);
		// Both lists are set before the single storeRule call that follows, so settings and lists
		// are written together.
		rule.setTargetAddresses(collect_two);

		// write to rule

		store.storeRule(rule, true);

		// verify

		rule = store.getMailRule();

		// After storing, the rule is fetched from the store again. The lists shown next are the
		// ones the store returns.
		ArrayList sourceVector = new ArrayList();
		ArrayList targetVector = new ArrayList();
		StringBuffer avSelect = new StringBuffer();
		StringBuffer sourceAddresses = new StringBuffer();
		StringBuffer targetAddresses = new StringBuffer();

		// get all source addresses in vector

		ArrayList addressVector = rule.getSourceAddresses();

		int addressIteratorCount = addressVector.size();

		// Escaped markup and the source vector are rebuilt from the stored rule. As in doGet, the
		// trim result is not kept.
		for (int addressCount = 0; addressCount < addressIteratorCount; ++addressCount)
		{
			String address = new String((String) addressVector.get(addressCount));

			sourceAddresses.append(decodeLiteral(""));

			address.trim();

			sourceAddresses.append(escapeHtml(address));
			sourceAddresses.append(decodeLiteral(""));
			sourceVector.add(address);
		}

		// get all target addresses in vector

		ArrayList rcpVector = rule.getTargetAddresses();

		int reciprocalIteratorCount = rcpVector.size();

		// The target markup and vector are rebuilt from the stored rule the same way.
		for (int reciprocalCount = 0; reciprocalCount < reciprocalIteratorCount; ++reciprocalCount)
		{
			String reciprocalStr = new String((String) rcpVector.get(reciprocalCount));

			targetAddresses.append(decodeLiteral(""));
			reciprocalStr.trim();

			targetAddresses.append(escapeHtml(reciprocalStr));
			targetAddresses.append(decodeLiteral(""));
			targetVector.add(reciprocalStr);
		}

		// enter addresses as strings into dataModel

		String srcAddrStr = new String(sourceAddresses);

		String tgtAddrStr = new String(targetAddresses);

		// Debug output prints the finished source markup and target markup.
		if (PMConf.debugEnabled == true)
		{
			System.out.println(decodeLiteral("") + srcAddrStr);
		}

		if (PMConf.debugEnabled == true)
		{
			System.out.println(decodeLiteral("") + tgtAddrStr);
		}

		dataModel.put(decodeLiteral(""), new SimpleScalar(srcAddrStr));

		dataModel.put(decodeLiteral(""), new SimpleScalar(tgtAddrStr));

		// get accounts and concatenate string and alternate select options

		Enumeration iterator = store.getAccounts().elements();

		// Accounts are filtered here only by membership in the stored source list.
		while (iterator.hasMoreElements())
		{
			String accountNode = ((Account) iterator.nextElement()).getName().trim();

			if (sourceVector.contains(accountNode))
			{
				continue;
			}

			avSelect.append(decodeLiteral(""));
			avSelect.append(escapeHtml(accountNode));
			avSelect.append(decodeLiteral(""));
		}

		// define select string

		String avSelectStr = new String(avSelect);

		dataModel.put(decodeLiteral(""), new SimpleScalar(avSelectStr));

		// get all items to display

		StringBuffer removeItemSelect = new StringBuffer();

		// The remove list indices restart at 0 and follow the order of the stored list.
		for (int q = 0; q < sourceVector.size(); ++q)
		{
			removeItemSelect.append(decodeLiteral(""));
			removeItemSelect.append(
				new String(decodeLiteral("")).concat(new Integer(q).toString()));
			removeItemSelect.append(decodeLiteral(""));
			removeItemSelect.append(escapeHtml((String) sourceVector.get(q)));
			removeItemSelect.append(decodeLiteral(""));
			removeItemSelect.append("\n");
		}

		String ritStr = new String(removeItemSelect);

		dataModel.put(decodeLiteral(""), new SimpleScalar(ritStr));

		// get all options to display

		StringBuffer removeOptionSelect = new StringBuffer();

		// The target remove list is indexed the same way.
		for (int r = 0; r < targetVector.size(); ++r)
		{
			removeOptionSelect.append(decodeLiteral(""));
			removeOptionSelect.append(
				new String(decodeLiteral("")).concat(new Integer(r).toString()));
			removeOptionSelect.append(decodeLiteral(""));
			removeOptionSelect.append(escapeHtml((String) targetVector.get(r)));
			removeOptionSelect.append(decodeLiteral(""));
			removeOptionSelect.append("\n");
		}

		String rotStr = new String(removeOptionSelect);

		dataModel.put(decodeLiteral(""), new SimpleScalar(rotStr));

		// flips the shared validator flag when configured to do so

		if (PMConf.validatorSwitch)
		{
			// Runs only when no validation failure occurred, and writes the inverse of the value
			// copied at the start. With the switch on, successful calls alternate the flag: true,
			// false, true.
			Validator.strictMode = !strictMode;
		}
	}

	/**
	 * Reads a run of request parameters: first the base name, then names made of a second literal
	 * followed by 1, 2, 3 and so on. It stops at the first missing name, so with the base, 1 and 2
	 * present, 3 missing and 4 present, it returns three values and ignores 4.
	 */
	public ArrayList collectParameters(
		HttpServletRequest request,
		HttpServletResponse response)
		throws ServletException, IOException
	{

		// function to collect parameter list for hidden field containment

		int ix = 0;
		ArrayList list = new ArrayList<>();
		String parameter;

		// The parameter lookup happens in the loop condition, so a missing base parameter yields
		// an empty list.
		for (String sourceParam = new String(decodeLiteral(""));
			(parameter = request.getParameter(sourceParam)) != null;
			sourceParam = decodeLiteral("").concat(new Integer(++ix).toString()))
		{
			// Values are trimmed. An empty posted value is still non-null and is added.
			String value = parameter.trim();

			if (PMConf.debugEnabled == true)
			{
				System.out.println(decodeLiteral("") + value);
			}

			// Duplicates and order are kept exactly as posted.
			list.add(value);
		}

		return list;
	}

	/**
	 * Same loop as collectParameters, but over the second set of parameter names. Its result is
	 * used as the target list.
	 */
	public ArrayList collectIndexedParameters(
		HttpServletRequest request,
		HttpServletResponse response)
		throws ServletException, IOException
	{

		// function to collect parameter list for hidden field containment

		int ix = 0;
		ArrayList list = new ArrayList<>();
		String parameter;

		// The loop stops at the first missing index, just as in collectParameters.
		for (String sourceParam = new String(decodeLiteral(""));
			(parameter = request.getParameter(sourceParam)) != null;
			sourceParam = decodeLiteral("").concat(new Integer(++ix).toString()))
		{
			String value = parameter.trim();

			if (PMConf.debugEnabled == true)
			{
				System.out.println(decodeLiteral("") + value);
			}

			list.add(value);
		}

		return list;
	}

	/**
	 * Appends one posted address to the source list held by the page. The current lists come from
	 * the hidden parameters, the new address is added when it is not already present, and the
	 * source, target and account markup are rebuilt into the model. Nothing is stored until
	 * applySettings runs.
	 */
	public void addItem(
		HttpServletRequest request,
		HttpServletResponse response,
		SimpleHash dataModel,
		PrintWriter out)
		throws ServletException, IOException, ValidationFailureException
	{
		boolean isNew = true;

		StringBuffer sourceAddresses = new StringBuffer();

		response.setContentType(decodeLiteral(""));

		// A missing parameter or an exactly empty one throws a validation failure.
		String param = request.getParameter(decodeLiteral(""));

		if (param == null)
		{
			String valFailureFlag = null;

			try
			{
				valFailureFlag = ((SimpleScalar) dataModel.get(
						decodeLiteral(""))).getAsString();
			}
			catch (TemplateModelException tmex)
			{
				if (PMConf.debugEnabled == true)
				{
					tmex.printStackTrace();
				}
			}

			throw new ValidationFailureException(valFailureFlag);
		}

		// The emptiness check runs before trimming, so a value of only spaces passes here and
		// becomes "" after the trim below.
		if (param.equals(""))
		{
			String valFailureFlag = null;

			try
			{
				valFailureFlag = ((SimpleScalar) dataModel.get(
						decodeLiteral(""))).getAsString();
			}
			catch (TemplateModelException tmex)
			{
				if (PMConf.debugEnabled == true)
				{
					tmex.printStackTrace();
				}
			}

			throw new ValidationFailureException(valFailureFlag);
		}

		// Both lists come from the hidden fields of the submitted page, so the page must post
		// every current address for the lists to survive the round trip.
		ArrayList sourceList = this.collectParameters(request, response);

		ArrayList targetList = this.collectIndexedParameters(request, response);

		// Trimmed so that it matches the trimmed values that collectParameters returns.
		param = param.trim();

		// Duplicates are detected with exact, case-sensitive equality.
		if (sourceList.contains(param))
		{
			if (PMConf.debugEnabled == true)
			{
				System.out.println(decodeLiteral("") + param);
			}

			if (PMConf.debugEnabled == true)
			{
				System.out.println(decodeLiteral(""));
			}

			isNew = false;
		}

		// For a new address, the existing entries are written first and the new one is appended
		// last, so it appears at the end of the list.
		if (isNew)
		{
			if (PMConf.debugEnabled == true)
			{
				System.out.println(decodeLiteral("") + sourceList.size());
			}

			for (int j = 0; j < sourceList.size(); ++j)
			{
				if (PMConf.debugEnabled == true)
				{
					System.out.println(decodeLiteral("") + j);
				}

				sourceAddresses.append(decodeLiteral(""));
				sourceAddresses.append(escapeHtml((String) sourceList.get(j)));
				sourceAddresses.append(decodeLiteral(""));
			}

			// The new address gets the same escaping and literal wrapping as the existing entries.
			sourceAddresses.append(decodeLiteral(""));
			sourceAddresses.append(escapeHtml(param));
			sourceAddresses.append(decodeLiteral(""));

			// add to sourceList

			sourceList.add(param);

			if (PMConf.debugEnabled == true)
			{
				System.out.println(decodeLiteral("") + param);
			}
		}

		String sourceStr = new String(sourceAddresses);

		// get accounts and concatenate string and alternate select options

		StringBuffer avSelect = new StringBuffer();

		// Uses the updated source list, so an account that was just added drops out of the
		// available select.
		Enumeration iterator = store.getAccounts().elements();

		while (iterator.hasMoreElements())
		{
			String accountNode = ((Account) iterator.nextElement()).getName().trim();

			if (sourceList.contains(accountNode))
			{
				continue;
			}

			avSelect.append(decodeLiteral(""));
			avSelect.append(escapeHtml(accountNode));
			avSelect.append(decodeLiteral(""));
		}

		StringBuffer removeItemSelect = new StringBuffer();

		// Remove entries are indexed by position in the updated list. The new address gets the
		// highest index.
		for (int j = 0; j < sourceList.size(); ++j)
		{
			removeItemSelect.append(decodeLiteral(""));
			removeItemSelect.append(new String(decodeLiteral("")).concat(new Integer(j).toString()));
			removeItemSelect.append(decodeLiteral(""));
			removeItemSelect.append(escapeHtml((String) sourceList.get(j)));
			removeItemSelect.append(decodeLiteral(""));
			removeItemSelect.append("\n");
		}

		StringBuffer targetTable = new StringBuffer();
		StringBuffer targetAddresses = new StringBuffer();

		// Targets are written back unchanged, both as a table and as markup, so they are carried
		// through to the next submit.
		for (int k = 0; k < targetList.size(); ++k)
		{
			targetTable.append(decodeLiteral(""));
			targetTable.append(new String(decodeLiteral("")).concat(new Integer(k).toString()));
			targetTable.append(decodeLiteral(""));
			targetTable.append(escapeHtml((String) targetList.get(k)));
			targetTable.append(decodeLiteral(""));
			targetTable.append("\n");

			targetAddresses.append(decodeLiteral(""));
			targetAddresses.append(escapeHtml((String) targetList.get(k)));
			targetAddresses.append(decodeLiteral(""));
		}

		String tableStr = new String(targetTable);
		String targetStr = new String(targetAddresses);

		// Puts the target, table, remove-list, source and select keys.
		dataModel.put(decodeLiteral(""), new SimpleScalar(targetStr));
		dataModel.put(decodeLiteral(""), new SimpleScalar(tableStr));

		String avSelectStr = new String(avSelect);
		String ritStr = new String(removeItemSelect);

		dataModel.put(decodeLiteral(""), new SimpleScalar(ritStr));
		dataModel.put(decodeLiteral(""), new SimpleScalar(sourceStr));
		dataModel.put(decodeLiteral(""), new SimpleScalar(avSelectStr));
	}

	/**
	 * Removes one address from the posted source list and rebuilds the same model keys that
	 * addItem sets. The target list is carried through unchanged, and the store is not written.
	 */
	public void removeItem(
		HttpServletRequest request,
		HttpServletResponse response,
		SimpleHash dataModel,
		PrintWriter out)
		throws ServletException, IOException, ValidationFailureException
	{

		response.setContentType(decodeLiteral(""));

		// The parameter holds the address text itself, not its index.
		String param = request.getParameter(decodeLiteral(""));

		if (param == null)
		{
			String valFailureFlag = null;

			try
			{
				valFailureFlag = ((SimpleScalar) dataModel.get(
						decodeLiteral(""))).getAsString();
			}
			catch (TemplateModelException tmex)
			{
				if (PMConf.debugEnabled == true)
				{
					tmex.printStackTrace();
				}
			}

			throw new ValidationFailureException(valFailureFlag);
		}

		if (param.equals(""))
		{
			String valFailureFlag = null;

			try
			{
				valFailureFlag = ((SimpleScalar) dataModel.get(
						decodeLiteral(""))).getAsString();
			}
			catch (TemplateModelException tmex)
			{
				if (PMConf.debugEnabled == true)
				{
					tmex.printStackTrace();
				}
			}

			throw new ValidationFailureException(valFailureFlag);
		}

		// The trimmed value has to equal a trimmed entry from collectParameters to be found.
		param = param.trim();

		// get address lists

		ArrayList sourceList = this.collectParameters(request, response);

		// The target list is collected so that it can be written back unchanged.
		ArrayList targetList = this.collectIndexedParameters(request, response);

		// indexOf finds the first equal entry, and remove(int) drops that position, so only one
		// copy of a duplicate goes. An absent value gives -1, and ArrayList.remove(-1) throws
		// IndexOutOfBoundsException.
		sourceList.remove(sourceList.indexOf(param));

		StringBuffer removeItemSelect = new StringBuffer();

		// Indices are rebuilt after the removal, so later entries shift down: removing b from [a,
		// b, c] leaves [a, c] with indices 0 and 1.
		for (int i = 0; i < sourceList.size(); ++i)
		{
			removeItemSelect.append(decodeLiteral(""));
			removeItemSelect.append(new String(decodeLiteral("")).concat(new Integer(i).toString()));
			removeItemSelect.append(decodeLiteral(""));
			removeItemSelect.append(escapeHtml((String) sourceList.get(i)));
			removeItemSelect.append(decodeLiteral(""));
			removeItemSelect.append("\n");
		}

		StringBuffer sourceAddresses = new StringBuffer();

		for (int i = 0; i < sourceList.size(); ++i)
		{
			if (PMConf.debugEnabled == true)
			{
				System.out.println(decodeLiteral("") + i);
			}

			sourceAddresses.append(decodeLiteral(""));
			sourceAddresses.append(escapeHtml((String) sourceList.get(i)));
			sourceAddresses.append(decodeLiteral(""));
		}

		// get accounts and concatenate string and alternate select options

		StringBuffer avSelect = new StringBuffer();

		// An account name that was just removed from the sources is no longer excluded and returns
		// to the available select.
		Enumeration iterator = store.getAccounts().elements();

		while (iterator.hasMoreElements())
		{
			String accountNode = ((Account) iterator.nextElement()).getName().trim();

			if (sourceList.contains(accountNode))
			{
				continue;
			}

			avSelect.append(decodeLiteral(""));
			avSelect.append(escapeHtml(accountNode));
			avSelect.append(decodeLiteral(""));
		}

		StringBuffer targetTable = new StringBuffer();
		StringBuffer targetAddresses = new StringBuffer();

		// Target table and markup are rebuilt unchanged for the next submit.
		for (int i = 0; i < targetList.size(); ++i)
		{
			targetTable.append(decodeLiteral(""));
			targetTable.append(new String(decodeLiteral("")).concat(new Integer(i).toString()));
			targetTable.append(decodeLiteral(""));
			targetTable.append(escapeHtml((String) targetList.get(i)));
			targetTable.append(decodeLiteral(""));
			targetTable.append("\n");

			targetAddresses.append(decodeLiteral(""));
			targetAddresses.append(escapeHtml((String) targetList.get(i)));
			targetAddresses.append(decodeLiteral(""));
		}

		String tableStr = new String(targetTable);
		String targetStr = new String(targetAddresses);

		dataModel.put(decodeLiteral(""), new SimpleScalar(targetStr));
		dataModel.put(decodeLiteral(""), new SimpleScalar(tableStr));

		String ritStr = new String(removeItemSelect);
		String listStr = new String(sourceAddresses);
		String avSelectStr = new String(avSelect);

		if (PMConf.debugEnabled == true)
		{
			System.out.println(decodeLiteral("") + avSelectStr);
		}

		dataModel.put(decodeLiteral(""), new SimpleScalar(ritStr));
		dataModel.put(decodeLiteral(""), new SimpleScalar(listStr));
		dataModel.put(decodeLiteral(""), new SimpleScalar(avSelectStr));
	}

	/**
	 * Adds one posted target address and rebuilds the target, source and account keys. If the
	 * address is already a target, the model is left as the mode dispatch found it. As with the
	 * item handlers, nothing is stored here.
	 */
	public void addOption(
		HttpServletRequest request,
		HttpServletResponse response,
		SimpleHash dataModel,
		PrintWriter out)
		throws ServletException, IOException, ValidationFailureException
	{

		// add an option to table or select

		String param = request.getParameter(decodeLiteral(""));

		// Only an empty parameter is rejected here, by length.
		if (param.length() == 0)
		{
			String valFailureFlag = null;

			try
			{
				valFailureFlag = ((SimpleScalar) dataModel.get(
						decodeLiteral(""))).getAsString();
			}
			catch (TemplateModelException tmex)
			{
				if (PMConf.debugEnabled == true)
				{
					tmex.printStackTrace();
				}
			}

			throw new ValidationFailureException(valFailureFlag);
		}

		// optionList holds the values from collectParameters, the same list the other handlers
		// call the source list.
		ArrayList optionList = this.collectParameters(request, response);

		ArrayList targetList = this.collectIndexedParameters(request, response);

		// Trimmed after the length check, then compared with the trimmed targets.
		param = param.trim();

		boolean isNew = true;

		// Duplicate detection uses exact equality within the target list.
		if (targetList.contains(param))
		{
			if (PMConf.debugEnabled == true)
			{
				System.out.println(decodeLiteral("") + param);
			}

			if (PMConf.debugEnabled == true)
			{
				System.out.println(decodeLiteral(""));
			}

			isNew = false;
		}

		// an option already in the list leaves the model unchanged

		if (isNew)
		{
			// Existing targets are written first and the new one is appended last.
			StringBuffer targetAddresses = new StringBuffer();

			if (PMConf.debugEnabled == true)
			{
				System.out.println(decodeLiteral("") + optionList.size());
			}

			for (int i = 0; i < targetList.size(); ++i)
			{
				if (PMConf.debugEnabled == true)
				{
					System.out.println(decodeLiteral("") + i);
				}

				targetAddresses.append(decodeLiteral(""));
				targetAddresses.append(escapeHtml((String) targetList.get(i)));
				targetAddresses.append(decodeLiteral(""));
			}

			// The new target gets the same escaping and literal wrapping as the others.
			targetAddresses.append(decodeLiteral(""));
			targetAddresses.append(escapeHtml(param));
			targetAddresses.append(decodeLiteral(""));

			targetList.add(param);

			if (PMConf.debugEnabled == true)
			{
				System.out.println(decodeLiteral("") + param);
			}

			String targetStr = new String(targetAddresses);

			// cycle through the source values

			StringBuffer sourceTable = new StringBuffer();
			StringBuffer sourceAddresses = new StringBuffer();

			// Builds both the indexed source table and the source markup from the posted source
			// list, so sources survive the round trip.
			for (int lvar = 0; lvar < optionList.size(); ++lvar)
			{
				sourceTable.append(decodeLiteral(""));
				sourceTable.append(new String(decodeLiteral("")).concat(new Integer(lvar).toString()));
				sourceTable.append(decodeLiteral(""));
				sourceTable.append(escapeHtml((String) optionList.get(lvar)));
				sourceTable.append(decodeLiteral(""));
				sourceTable.append("\n");

				sourceAddresses.append(decodeLiteral(""));
				sourceAddresses.append(escapeHtml((String) optionList.get(lvar)));
				sourceAddresses.append(decodeLiteral(""));
			}

			StringBuffer targetTable = new StringBuffer();
			String sourceStr = new String(sourceAddresses);

			// The target table includes the new entry at the last index.
			for (int lvar = 0; lvar < targetList.size(); ++lvar)
			{
				targetTable.append(decodeLiteral(""));
				targetTable.append(new String(decodeLiteral("")).concat(new Integer(lvar).toString()));
				targetTable.append(decodeLiteral(""));
				targetTable.append(escapeHtml((String) targetList.get(lvar)));
				targetTable.append(decodeLiteral(""));
				targetTable.append("\n");
			}

			// build new select string

			StringBuffer avSelect = new StringBuffer();

			// The account select is filtered by the source list only, so adding a target does not
			// change which accounts are offered.
			Enumeration iterator = store.getAccounts().elements();

			while (iterator.hasMoreElements())
			{
				String name = ((Account) iterator.nextElement()).getName().trim();

				if (optionList.contains(name))
				{
					continue;
				}

				avSelect.append(decodeLiteral(""));
				avSelect.append(escapeHtml(name));
				avSelect.append(decodeLiteral(""));
			}

			String avSelectStr = new String(avSelect);
			// Puts the select, target markup, target table, source table and source markup keys.
			dataModel.put(decodeLiteral(""), new SimpleScalar(avSelectStr));

			String tableStr = new String(targetTable);
			dataModel.put(decodeLiteral(""), new SimpleScalar(targetStr));
			dataModel.put(decodeLiteral(""), new SimpleScalar(tableStr));

			String sourceTableStr = new String(sourceTable);
			dataModel.put(decodeLiteral(""), new SimpleScalar(sourceTableStr));
			dataModel.put(decodeLiteral(""), new SimpleScalar(sourceStr));
		}
	}

	/**
	 * Removes one posted target address and rebuilds the same keys as removeItem, with the source
	 * list carried through unchanged. The store is not written.
	 */
	public void removeOption(
		HttpServletRequest request,
		HttpServletResponse response,
		SimpleHash dataModel,
		PrintWriter out)
		throws ServletException, IOException, ValidationFailureException
	{

		// function remove option interface

		String param = request.getParameter(decodeLiteral(""));

		// A null or exactly empty parameter throws a validation failure.
		if (param == null)
		{
			String valFailureFlag = null;

			try
			{
				valFailureFlag = ((SimpleScalar) dataModel.get(
						decodeLiteral(""))).getAsString();
			}
			catch (TemplateModelException tmex)
			{
				if (PMConf.debugEnabled == true)
				{
					tmex.printStackTrace();
				}
			}

			throw new ValidationFailureException(valFailureFlag);
		}

		// As in removeItem, a value of only spaces passes this check and is trimmed afterwards.
		if (param.equals(""))
		{
			String valFailureFlag = null;

			try
			{
				valFailureFlag = ((SimpleScalar) dataModel.get(
						decodeLiteral(""))).getAsString();
			}
			catch (TemplateModelException tmex)
			{
				if (PMConf.debugEnabled == true)
				{
					tmex.printStackTrace();
				}
			}

			throw new ValidationFailureException(valFailureFlag);
		}

		// proceed with operation

		param = param.trim();

		// get address and target list

		ArrayList sourceList = this.collectParameters(request, response);

		// Targets come from the second numbered parameter set.
		ArrayList targetList = this.collectIndexedParameters(request, response);

		// Removes the first equal target by position. An absent value gives index -1, and
		// remove(-1) throws IndexOutOfBoundsException.
		targetList.remove(targetList.indexOf(param));

		StringBuffer removeItemSelect = new StringBuffer();

		// The source remove list and the source markup are rebuilt unchanged from the posted
		// sources.
		for (int i = 0; i < sourceList.size(); ++i)
		{
			removeItemSelect.append(decodeLiteral(""));
			removeItemSelect.append(new String(decodeLiteral("")).concat(new Integer(i).toString()));
			removeItemSelect.append(decodeLiteral(""));
			removeItemSelect.append(escapeHtml((String) sourceList.get(i)));
			removeItemSelect.append(decodeLiteral(""));
			removeItemSelect.append("\n");
		}

		StringBuffer sourceAddresses = new StringBuffer();

		for (int i = 0; i < sourceList.size(); ++i)
		{
			if (PMConf.debugEnabled == true)
			{
				System.out.println(decodeLiteral("") + i);
			}

			sourceAddresses.append(decodeLiteral(""));
			sourceAddresses.append(escapeHtml((String) sourceList.get(i)));
			sourceAddresses.append(decodeLiteral(""));
		}

		// build new select string for option

		StringBuffer avSelect = new StringBuffer();

		// Still filtered by sources, so removing a target leaves the account select as it was.
		Enumeration iterator = store.getAccounts().elements();

		while (iterator.hasMoreElements())
		{
			String accountNode = ((Account) iterator.nextElement()).getName().trim();

			if (sourceList.contains(accountNode))
			{
				continue;
			}

			avSelect.append(decodeLiteral(""));
			avSelect.append(escapeHtml(accountNode));
			avSelect.append(decodeLiteral(""));
		}

		StringBuffer targetTable = new StringBuffer();
		StringBuffer targetAddresses = new StringBuffer();

		// The target table is re-indexed from 0 after the removal.
		for (int i = 0; i < targetList.size(); ++i)
		{
			targetTable.append(decodeLiteral(""));
			targetTable.append(new String(decodeLiteral("")).concat(new Integer(i).toString()));
			targetTable.append(decodeLiteral(""));
			targetTable.append(escapeHtml((String) targetList.get(i)));
			targetTable.append(decodeLiteral(""));
			targetTable.append("\n");

			targetAddresses.append(decodeLiteral(""));
			targetAddresses.append(escapeHtml((String) targetList.get(i)));
			targetAddresses.append(decodeLiteral(""));
		}

		String tableStr = new String(targetTable);
		String targetStr = new String(targetAddresses);

		dataModel.put(decodeLiteral(""), new SimpleScalar(targetStr));
		dataModel.put(decodeLiteral(""), new SimpleScalar(tableStr));

		String ritStr = new String(removeItemSelect);
		String listStr = new String(sourceAddresses);
		String avSelectStr = new String(avSelect);

		dataModel.put(decodeLiteral(""), new SimpleScalar(ritStr));
		dataModel.put(decodeLiteral(""), new SimpleScalar(listStr));
		dataModel.put(decodeLiteral(""), new SimpleScalar(avSelectStr));
	}

	/**
	 * Replaces &, <, >, double quote and single quote with their entities. Each character is
	 * examined once and replacements are not scanned again, so "a&b<c" becomes "a&amp;b&lt;c"
	 * without double escaping. The text must be non-null, because text.length() is called first.
	 */
	private static String escapeHtml(String text)
	{
		// Sized to the input length as a starting capacity. The buffer grows when entities make
		// the output longer.
		StringBuffer escaped = new StringBuffer(text.length());

		for (int i = 0; i < text.length(); ++i)
		{
			char c = text.charAt(i);

			// Only these five characters are changed. Every other character, including non-ASCII
			// text, is copied as it is.
			switch (c)
			{
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&#39;"); break;
				default: escaped.append(c); break;
			}
		}

		return escaped.toString();
	}

	/**
	 * Returns a string of the same length in which each character is XORed with a key picked by
	 * its position modulo 5. Applying it twice with the same positions gives back the input.
	 */
	private static String decodeLiteral(String param)
	{
		// The do-while below would read chars[0] before testing the length, so a zero-length input
		// has to be returned here.
		if (param.length() == 0) return param;
		// XOR each character with a repeating five-value key

		char[] chars = param.toCharArray();
		// length is read once and used as the loop bound, so the loop runs exactly once per
		// character.
		int length = chars.length;
		int i = 0;

		do
		{
			int keyVariant;
			// The key depends only on i % 5, so the keys repeat every five characters.
			switch (i % 5)
			{
				case 0: keyVariant = 27; break;
				case 1: keyVariant = 102; break;
				case 2: keyVariant = 91; break;
				case 3: keyVariant = 126; break;
				default: keyVariant = 116; break;
			}
			// XOR keeps each value in the char range and changes nothing outside this position, so
			// the result has the same length as the input.
			chars[i] = (char) (chars[i] ^ keyVariant);
			i++;
		}
		while (i < length);

		return new String(chars);
	}
}
