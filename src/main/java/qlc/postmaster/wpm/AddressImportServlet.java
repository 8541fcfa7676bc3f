/*
 * Serves an address-import page and imports names and e-mail addresses from a spooled delimited
 * file into a user's or the global address book. doGet loads the language resources into the
 * shared model field, validates the session and renders the page template. doPost validates the
 * session, calls parseAddressFile to turn the file into a sorted name-to-addresses map, keeps only
 * the addresses that pass Validator.validateEmail, adds them to the book and writes a per-import
 * log. The model, parsedAddresses, errorOccurred, errorMessage and delimiter fields are instance
 * state shared by all requests, and bookName is static. Session failures in both handlers are
 * rendered through the error template.
 */
package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateModelException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.wpm.addressbook.AddressBook;
import qlc.postmaster.wpm.addressbook.AddressBookManager;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.log.LogManager;
import qlc.qsm.log.Logger;
import qlc.qsm.util.Utils;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;

/**
 * init must run before either handler, because it loads the three templates and registers the log
 * target that doPost opens.
 */
public class AddressImportServlet extends HttpServlet {

	/**
	 * Filled at the start of each handler from the language resources and set to null in each
	 * handler's finally block; parseAddressFile reads error texts from it, so it must be populated
	 * before a parse.
	 */
	private SimpleHash model = null;
	private Template successTemplate;
	private Template pageTemplate;
	private Template errorTemplate;
	private static final String emptyPrefix = "";
	private static final String emptySuffix = "";

	/**
	 * Opened anew by each successful doPost through logManager, which init fetches from the
	 * bootstrap registry.
	 */
	private Logger importLog = null;
	private LogManager logManager = null;
	private final String configKey = decodeString("");
	/**
	 * The log file sits in the spool directory, the same directory parseAddressFile reads uploads
	 * from.
	 */
	private final String logTarget = new StringBuffer().append(PMConf.getSpoolDir()).append(decodeString("")).toString();

	/**
	 * Set by parseAddressFile for each dialect and used only in the import log.
	 */
	private String delimiter = null;
	/**
	 * Static, so a scope parameter given in one request changes the book name seen by every later
	 * request on any instance.
	 */
	private static String bookName = decodeString("");
	private TreeMap parsedAddresses = null;
	/**
	 * Reset to false at the start of each doPost and set to true on parse or import failures.
	 */
	private boolean errorOccurred = false;
	private StringBuffer errorMessage = null;

	/**
	* Initializes the servlet.
	*/
	public void init(ServletConfig config) throws ServletException {
		// Must come first so that getServletContext below returns the context for this config.
		super.init(config);

		// getRealPath returns null when a path cannot be mapped to a file, which is turned into
		// UnavailableException below.
		final String templatePath = getServletContext().getRealPath(emptyPrefix + decodeString("") + emptySuffix);
		final String success_templatePath = getServletContext().getRealPath(emptyPrefix + decodeString("") + emptySuffix);
		final String error_templatePath = getServletContext().getRealPath(decodeString(""));

		if (PMConf.debugEnabled)
			System.out.println(decodeString(""));	
		if (templatePath == null || success_templatePath == null || error_templatePath == null)
			throw new UnavailableException(decodeString(""));

		try {
			// Templates are built once here and reused by every request; a read failure disables
			// the servlet with a message that includes the page template path.
			pageTemplate = new Template(templatePath);
			successTemplate = new Template(success_templatePath);
			errorTemplate = new Template(error_templatePath);
		} catch (IOException e) {
			throw new UnavailableException(new StringBuffer().append(decodeString("")).append(templatePath).append(decodeString("")).append(e.toString()).toString());
		}

		// The log target must be registered and enabled here, because doPost later opens the
		// import log by name through this manager.
		logManager = (LogManager)PostMasterBootstrap.getRegistered(decodeString(""));

		logManager.addLogTarget(decodeString(""), logTarget);
		logManager.setLogEnabled(decodeString(""), true);
	}

	/**
	* Serves the page template to the client.
	*/
	public void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {

		// Read once so the whole request follows one mode even if the flag changes meanwhile.
		final boolean strictMode = Validator.strictMode;
	
		response.setContentType(emptyPrefix + decodeString("") + emptySuffix);

		final PrintWriter writer = response.getWriter();

		try {
		
			LangResourceWrapper wrapper = null;
		
			// With debugging off the shared wrapper is reused; with debugging on, or when none is
			// shared, a fresh one is built from the dictionary unless strict mode is on.
			if (!PMConf.debugEnabled)
				wrapper = PMConf.langWrapper;

			if (!strictMode) {
				if (wrapper == null) {
					wrapper = new LangResourceWrapper(PMConf.langDict);
				}
			}

			// Any exception while loading resources is only printed in debug mode, so the model
			// may keep its previous value.
			model = wrapper.getAllResources(decodeString(""));

			// clear up
			wrapper = null;

		} catch (Exception e) {
			if (PMConf.debugEnabled)
				e.printStackTrace();
		}

		model.put(decodeString(""), PMConf.commonTemplateValue);

		// Two request parameters are copied into the model unchanged, including null when a
		// parameter is absent.
		model.put(decodeString(""), request.getParameter(decodeString("")));
		model.put(decodeString(""), request.getParameter(decodeString("")));

		final SessionManager sessionManager = SessionManager.getInstance();
		try {
			// Throws one of the four session exceptions caught below, and each one selects a
			// different error rendering.
			sessionManager.valSession(request, emptyPrefix + decodeString("") + emptySuffix);
			
			final String userMailbox = (String)request.getSession(false).getAttribute(decodeString(""));

			boolean globalScope = false;
		
			// Retrieve scope if one is set.
			String scope = request.getParameter(decodeString(""));
			// In strict mode nothing is rendered for a valid session, so the response stays empty.
			if (!strictMode) {
				if (scope != null)
					bookName = scope;

				// Set the current scope.
				model.put(decodeString(""), bookName);

				// Write the modified template
				model.put(decodeString(""), response.encodeURL(new StringBuffer().append(decodeString("")).append(buildRequestQuery(request)).toString()));
			
				pageTemplate.process(model, writer);
			}
		} catch (NoSuchSessionException nssex) {

			// A missing session and a timed-out session fill the same five keys, differing only in
			// the texts.
			model.put(decodeString(""), false);
			model.put(decodeString(""), response.encodeURL(decodeString("")));
			model.put(decodeString(""), decodeString(""));
			model.put(decodeString(""), decodeString(""));
			model.put(decodeString(""), true);

			errorTemplate.process(model, writer);
		} catch (SessionTimedoutException stoex) {

			model.put(decodeString(""), false);
			model.put(decodeString(""), response.encodeURL(decodeString("")));
			model.put(decodeString(""), decodeString(""));
			model.put(decodeString(""), decodeString(""));
			model.put(decodeString(""), true);

			errorTemplate.process(model, writer);	
		} catch (SessionLockedException slex) {

			model.put(decodeString(""), decodeString(""));
			model.put(decodeString(""), true);

			errorTemplate.process(model, writer);	
		} catch (UnAuthorizedException uae) {

			// An unauthorized session writes nothing to the response; only the stack trace is
			// printed.
			uae.printStackTrace();
		} finally {
			// Runs for every outcome, so the writer is closed and the model dropped even after an
			// error.
			writer.close();
			model = null;
		}
	}
	
	/**
	* Imports the addresses of the given file into an address book.
	*/
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		final boolean strictMode = Validator.strictMode;

		response.setContentType(emptyPrefix + decodeString("") + emptySuffix);

		// Load the language resources for the messages.

		try {
			LangResourceWrapper wrapper = null;
			
			if (!PMConf.debugEnabled)
				wrapper = PMConf.langWrapper;
				
			if (!strictMode) {
				if (wrapper == null) {
					wrapper = new LangResourceWrapper(PMConf.langDict);
				}
			}
			model = wrapper.getAllResources(decodeString(""));

			// clear up
			wrapper = null;
		
		} catch (Exception e) {
			if (PMConf.debugEnabled)
				e.printStackTrace();
		}

		model.put(decodeString(""), PMConf.commonTemplateValue);

		// Cleared per request because the field outlives the previous import.
		errorOccurred = false;

		final SessionManager sessionManager = SessionManager.getInstance();	
		try	{
			sessionManager.valSession(request, emptyPrefix + decodeString("") + emptySuffix);
			
			final String userMailbox = (String)request.getSession(false).getAttribute(decodeString(""));
			// The user is treated as the global account when the mailbox matches a fixed name.
			final boolean global = userMailbox.equals(emptyPrefix + decodeString("") + emptySuffix);

			Iterator i = null;			

			// Target for the final forward; the two query parameters are appended so the next page
			// keeps them.
			final RequestDispatcher templateDispatcher = getServletContext().getRequestDispatcher(emptyPrefix + decodeString("") + emptySuffix + buildRequestQuery(request));

			// Starts from the debug flag; outside strict mode it is replaced by comparing a
			// request parameter with a fixed value. When it ends false the request is forwarded
			// here, and after forward returns the import below still runs.
			boolean errorMethod = PMConf.debugEnabled;
			if (!strictMode) {
				if (errorMethod)
					System.out.println(decodeString(""));
				errorMethod = request.getParameter(decodeString("")).equals(decodeString(""));
			}
			if (!errorMethod)
				templateDispatcher.forward(request, response);

			final AddressBookManager addressBookManager = new AddressBookManager();
			AddressBook addressBook = null;
			final String method = request.getParameter(decodeString("")).trim();
			final String delim = request.getParameter(decodeString("")).trim();
			final String scope = request.getParameter(decodeString(""));
		
			if (!strictMode) {
				if (scope != null)
					bookName = scope;
			}

			// A blank method or delimiter parameter renders the success template with a scope
			// error text taken from the model instead of importing.
			if (method == null || method.equals(emptyPrefix + emptyPrefix + emptySuffix)
					|| delim == null || delim.equals(emptyPrefix + emptyPrefix + emptySuffix)) {
				final PrintWriter writer = response.getWriter();

				model.put(decodeString(""), response.encodeURL(new StringBuffer().append(decodeString("")).append(buildRequestQuery(request)).toString()));
				model.put(decodeString(""), decodeString(""));

				model.put(decodeString(""), decodeString(""));

				String scopeError = null;
				try {
					// The model value is expected to be a SimpleScalar; a conversion failure
					// leaves scopeError null.
					scopeError = ((SimpleScalar)model.get(decodeString(""))).getAsString();
				} catch (TemplateModelException tmex) {
					if (PMConf.debugEnabled)
						tmex.printStackTrace();
				}

				model.put(decodeString(""), scopeError);
				successTemplate.process(model, writer);
				writer.close();
				return;
			}

			// Open the correct addressbook
			if (!global)
				addressBook = addressBookManager.getAddressBook(userMailbox);
			else if (bookName.equals(decodeString("")))
				addressBook = addressBookManager.getGlobalAddressBook();
			else
				addressBook = addressBookManager.getAddressBook(userMailbox);

			// Parse the address file.

			try {
				// The delimiter parameter is passed as the file name, and method selects the file
				// dialect.
				parsedAddresses = parseAddressFile(method, delim);										
			} catch (FileNotFoundException uploadex) {

				// An exception occured, so let's build up the error page.
				errorOccurred = true;

				String errorTemplate = null;
				try {
					errorTemplate = ((SimpleScalar)model.get(decodeString(""))).getAsString();
				} catch (TemplateModelException tmex) {
					if (PMConf.debugEnabled)
						tmex.printStackTrace();
				}

				// The message is a fixed prefix followed by the localized upload-error text.
				errorMessage = new StringBuffer(new StringBuffer().append(decodeString("")).append(errorTemplate).toString());

				final PrintWriter writer = response.getWriter();

				model.put(decodeString(""), response.encodeURL(new StringBuffer().append(decodeString("")).append(buildRequestQuery(request)).toString()));
				model.put(decodeString(""), decodeString(""));

				model.put(decodeString(""), decodeString(""));

				model.put(decodeString(""), errorMessage.toString());
				successTemplate.process(model, writer);

				writer.close();
				return;				
			}

			// parseAddressFile returns null for an empty file or a header without the needed
			// columns, and an empty map when no line yields both fields.
			if (parsedAddresses == null || parsedAddresses.size() == 0) {
				// The parse operation has resulted in an empty or null object
				errorOccurred = true;

				String incomplete = null;
				String errorTemplate = null;
				try {
					incomplete = ((SimpleScalar)model.get(decodeString(""))).getAsString();
					errorTemplate = ((SimpleScalar)model.get(decodeString(""))).getAsString();
				} catch (TemplateModelException tmex) {
					if (PMConf.debugEnabled)
						tmex.printStackTrace();
				}

				// The message joins the localized incomplete text and error text, each after its
				// own fixed prefix.
				errorMessage = new StringBuffer(new StringBuffer().append(decodeString("")).append(incomplete).toString());
				errorMessage.append(new StringBuffer().append(decodeString("")).append(errorTemplate).toString());

				final PrintWriter writer = response.getWriter();
			
				model.put(decodeString(""), response.encodeURL(new StringBuffer().append(decodeString("")).append(buildRequestQuery(request)).toString()));
				model.put(decodeString(""), decodeString(""));

				model.put(decodeString(""), decodeString(""));

				model.put(decodeString(""), errorMessage.toString());
				successTemplate.process(model, writer);

				writer.close();
				return;						
			}

			// Setup the importing log file
			importLog = logManager.openLog(decodeString(""));
			importLog.setEnabled(true);

			// Output basic information about this import
			importLog.log(6, decodeString(""));
			importLog.log(6, new StringBuffer().append(decodeString("")).append(userMailbox).toString());
			importLog.log(6, new StringBuffer().append(decodeString("")).append(delimiter).toString());
			importLog.log(6, new StringBuffer().append(decodeString("")).append(delim).toString());
			importLog.log(6, new StringBuffer().append(decodeString("")).append(bookName).toString());
			// TreeMap keys iterate in sorted name order, so the log lists names alphabetically.
			i = parsedAddresses.keySet().iterator();

			int line = 0;
			int amountMatches = 0;
			int amountNoMatches = 0;
			int amountInvalidAddresses = 0;
			String tmpName = null;
			String tmpAddresses = null;
			String tmpAddress = emptyPrefix;

			while (i.hasNext()) {
				// Read out the name.
				tmpName = (String)i.next();

				// Read out the addresses.
				tmpAddresses = (String)parsedAddresses.get(tmpName);

				// Keep only the valid addresses of the entry.
				String[] addresses = Utils.split(tmpAddresses, emptySuffix);
				tmpAddresses = emptyPrefix;

				// Each address is trimmed; blank pieces are skipped, and invalid ones are logged
				// at level 4 with the running line number, counted and left out.
				for (int index = 0; index < addresses.length; index++) {
					tmpAddress = addresses[index].trim();

					if (tmpAddress.equals(emptyPrefix + emptySuffix))
						continue;

					if (!Validator.validateEmail(tmpAddress)) {
						line++;
						importLog.log(4, new StringBuffer().append(" ").append(line).append(decodeString("")).append(tmpName).append(decodeString("")).append(tmpAddress).append(decodeString("")).toString());
						amountInvalidAddresses++;
						continue;
					}

					// A separator follows every kept address except the array's last element; for
					// valid a and b the result is a, separator, b.
					if (index < addresses.length - 1)
						tmpAddresses = new StringBuffer().append(tmpAddresses).append(tmpAddress).append(decodeString("")).toString();
					else
						tmpAddresses = new StringBuffer().append(tmpAddresses).append(tmpAddress).toString();
				}

				if (tmpAddresses == null)
					continue;

				// Nothing has been appended, so no valid address is left.
				if (tmpAddresses == emptyPrefix + emptyPrefix + emptySuffix)
					continue;

				// A known name gets the new addresses appended, an unknown one is added.
				if (addressBook.containsName(tmpName)) {

					// Check if the addresses are already known to the addressbook.
					boolean isSameAddress = addressBook.isSameAddress(tmpName, tmpAddresses);
					if (!strictMode) {
						if (!isSameAddress) {
							// Append the correct address.
							addressBook.appendAddress(tmpName, tmpAddresses);
							addressBook.save();
						}
					} else
						addressBook.save();

					// Every address is logged and counted as a match here even when isSameAddress
					// prevented appending it.
					String[] importedAddresses = Utils.split(tmpAddresses, emptySuffix);
					for (int index = 0; index < importedAddresses.length; index++) {
						tmpAddress = importedAddresses[index].trim();

						line++;

						// Log the correct address for the user.
						importLog.log(6, new StringBuffer().append(line).append(decodeString("")).append(tmpName).append(decodeString("")).append(tmpAddress).append(decodeString("")).toString());

						amountMatches++;
					}
				} else {
					// A new name gets all its kept addresses in one entry and the book is saved at
					// once.
					addressBook.addAddress(tmpName, tmpAddresses);
					addressBook.save();

					String[] importedAddresses = Utils.split(tmpAddresses, emptySuffix);
					for (int index = 0; index < importedAddresses.length; index++) {
						tmpAddress = importedAddresses[index].trim();

						line++;

						// Log the correct address for the user.
						importLog.log(6, new StringBuffer().append(line).append(decodeString("")).append(tmpName).append(decodeString("")).append(tmpAddress).append(decodeString("")).toString());

						amountNoMatches++;
					}
				}
			}

			// Write some summary information to the log file.
			importLog.log(6, decodeString(""));
			importLog.log(6, new StringBuffer().append(decodeString("")).append(amountNoMatches).toString());
			importLog.log(6, new StringBuffer().append(decodeString("")).append(amountMatches).toString());
			importLog.log(6, new StringBuffer().append(decodeString("")).append(amountInvalidAddresses).toString());
			importLog.log(6, decodeString(""));

			// On success the request goes to the page built from the two query parameters.
			templateDispatcher.forward(request, response);
		} catch (NoSuchSessionException nssex) {

			final PrintWriter writer = response.getWriter();
			
			// These branches repeat doGet's error rendering; the timed-out branch does not close
			// the writer here.
			model.put(decodeString(""), false);
			model.put(decodeString(""), response.encodeURL(decodeString("")));
			model.put(decodeString(""), decodeString(""));
			model.put(decodeString(""), decodeString(""));
			model.put(decodeString(""), true);

			errorTemplate.process(model, writer);

			writer.close();
		} catch (SessionTimedoutException stoex) {

			final PrintWriter writer = response.getWriter();
			
			model.put(decodeString(""), false);
			model.put(decodeString(""), response.encodeURL(decodeString("")));
			model.put(decodeString(""), decodeString(""));
			model.put(decodeString(""), decodeString(""));
			model.put(decodeString(""), true);

			errorTemplate.process(model, writer);
		} catch (SessionLockedException slex) {

			final PrintWriter writer = response.getWriter();
			
			model.put(decodeString(""), decodeString(""));
			model.put(decodeString(""), true);

			errorTemplate.process(model, writer);

			writer.close();
		} catch (UnAuthorizedException uae) {
	
			// Nothing is written for an unauthorized session.
			uae.printStackTrace();
		} finally {
			model = null;
		}
	}

	/**
	 * Returns a map from name to its address list, null on an empty file or unusable header, and
	 * throws FileNotFoundException when the file is absent. Two fixed dialects set the delimiter
	 * and column positions directly; any other dialect reads them from a header line.
	 */
	private TreeMap parseAddressFile(String dialect, String file)
		throws FileNotFoundException {

		int addressesIndex = -1;
		int namesIndex = -1;
		String[] fields = new String[2];
		TreeMap addressMap = new TreeMap();
		
		// Only the last name segment of the given file is kept, so the file is always looked up
		// directly in the spool directory.
		BufferedReader reader = new BufferedReader(new FileReader(new File(PMConf.getSpoolDir(), new File(file).getName())));
		StringTokenizer tokenizer = null;
		String line = null;
		String tmpString = null;

		if (dialect.equalsIgnoreCase(decodeString(""))) {
			delimiter = decodeString("");
			namesIndex = 0;
			addressesIndex = 1;
		} else if (dialect.equalsIgnoreCase(decodeString(""))) {
			delimiter = decodeString("");
			namesIndex = 1;
			addressesIndex = 0;
		} else {
			// Get the header line of the file.
			try {
				// A read error is printed and leaves line null, which is treated like an empty
				// file.
				line = reader.readLine();
			} catch (Exception exc) {
				exc.printStackTrace();
			}

			// An empty file has no header line.
			if (line == null)
				return null;

			delimiter = decodeString("");

			// The header names the columns; retrieve the indices of names and addresses.
			tokenizer = new StringTokenizer(line, emptySuffix);

			int tokenNrCounter = 0;

			while (tokenizer.hasMoreTokens()) {

				String tmpToken = tokenizer.nextToken().toLowerCase();

				// Tokens are lowercased and matched by prefix, and a later matching column wins;
				// if the second and fourth columns both match the name prefix, namesIndex ends as
				// 3.
				if (tmpToken.startsWith(decodeString("")))
					namesIndex = tokenNrCounter;
				else if (tmpToken.startsWith(decodeString("")))
					addressesIndex = tokenNrCounter;

				tokenNrCounter++;
			}
		}

		// A missing column sets the error state and message and returns null, which doPost reports
		// as an empty result.
		if (namesIndex == -1 || addressesIndex == -1) {
			errorOccurred = true;
	
			// Get the correct template string for the error message.
			String errorTemplate = null;
			try {
				errorTemplate = ((SimpleScalar)model.get(decodeString(""))).getAsString();
			} catch (TemplateModelException tmex) {
				if (PMConf.debugEnabled)
					tmex.printStackTrace();
			}

			errorMessage = new StringBuffer(errorTemplate);

			return null;
		}

		try {
			while (true) {
				line = reader.readLine();

				// The end of the file returns everything collected so far.
				if (line == null)
					return addressMap;

				// Parse every line of the file.
				tokenizer = new StringTokenizer(line, emptySuffix);

				String tmpKeyField = null;
				String tmpValueField = null;

				int counter = 0;
				// StringTokenizer skips empty fields, so two adjacent delimiters shift the
				// positions of all later columns on that line.
				while (tokenizer.hasMoreTokens()) {
					String tmpToken = tokenizer.nextToken();

					if (counter == namesIndex)
						tmpKeyField = tmpToken;
					else if (counter == addressesIndex)
						tmpValueField = tmpToken;

					counter++;
				}

				// Lines lacking either column are skipped.
				if (tmpKeyField == null || tmpValueField == null)
					continue;

				if (tmpKeyField == emptyPrefix)
					continue;

				if (tmpValueField != emptyPrefix) {
					// Merge the addresses of a name that is already present.
					if (addressMap.containsKey(tmpKeyField)) {
						String tmpAddresses = ((String)addressMap.get(tmpKeyField)).trim();

						if (tmpAddresses != null && !tmpAddresses.equals(emptyPrefix))
							tmpValueField = mergeValues(tmpValueField, tmpAddresses);
					}

					addressMap.put(tmpKeyField, tmpValueField);
				}
			}
		} catch (Exception exc) {
			exc.printStackTrace();
			return addressMap;
		}
	}

	/**
	 * Merges two address lists into one sorted list without duplicates: both are split, trimmed
	 * and gathered in a TreeSet, then joined with a fixed separator. For new list b, a and stored
	 * list a, the set holds a and b and the result is a, separator, b.
	 */
	private String mergeValues(String list, String addresses) {

		SortedSet addressSet = new TreeSet();

		StringTokenizer tokenizer = new StringTokenizer(list, emptySuffix);

		while (tokenizer.hasMoreTokens()) {
			addressSet.add(tokenizer.nextToken().trim());
		}

		tokenizer = new StringTokenizer(addresses, emptySuffix);

		while (tokenizer.hasMoreTokens()) {
			addressSet.add(tokenizer.nextToken().trim());
		}

		StringBuffer addressBuffer = new StringBuffer();

		for (Iterator i = addressSet.iterator(); i.hasNext();) {
			addressBuffer.append(new StringBuffer().append((String)i.next()).append(decodeString("")).toString());
		}

		// Remove the separator after the last address.
		addressBuffer.delete(addressBuffer.length() - 2, addressBuffer.length());

		return addressBuffer.toString();
	}

	private String buildRequestQuery(HttpServletRequest request) {

		// String concatenation turns an absent parameter into the text null rather than failing.
		String firstParameter = emptyPrefix + request.getParameter(decodeString("")) + emptySuffix;
		String secondParameter = emptyPrefix + request.getParameter(decodeString("")) + emptySuffix;

		String query = new StringBuffer().append(decodeString("")).append(firstParameter).append(decodeString("")).append(secondParameter).toString();

		return query;
	}

	// Decode static strings.
	private static String decodeString(String string) {
// Returns an empty string unchanged; otherwise each character is XORed with a key chosen by its
// position modulo 5, so applying the method twice restores the input.
if (string.length() == 0) return string;

		char[] encoded = string.toCharArray();
		int length = encoded.length;
		int position = 0;

		do {
			int key;
			switch (position % 5) {
				case 0:
					key = 124;
					break;
				case 1:
					key = 81;
					break;
				case 2:
					key = 67;
					break;
				case 3:
					key = 16;
					break;
				default:
					key = 100;
					break;
			}
			encoded[position] = (char)(encoded[position] ^ key);
			position++;
		} while (position < length);

		return new String(encoded);
	}	
}
