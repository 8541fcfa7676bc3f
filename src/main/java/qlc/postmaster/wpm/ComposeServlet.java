/*
 * Serves the mail compose pages. It validates the web session and fills a FreeMarker data model
 * with labels, address books and account options. It then either renders a compose view pre-filled
 * from a stored message, or turns a posted form into a MimeMessage that is validated, checked
 * against the sender's mail rule and stored. doGet and doPost load the labels, read the sort
 * settings and page number into instance fields, and route by request parameters to helpers that
 * read those fields and the shared dataModel; both entry points are synchronized on the servlet,
 * so one of them runs at a time. Send-path results are reported by setting session and request
 * attributes and forwarding through the servlet context. Attachment files are copied to
 * per-account directories and tracked in a session list, and finishCompose deletes the per-session
 * files and directory when a compose cycle ends.
 */
package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.log.Logger;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;
import freemarker.template.SimpleList;
import freemarker.template.TemplateModelException;
import freemarker.template.utility.StringUtil;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import qlc.postmaster.framework.PostmasterSettings;
import qlc.postmaster.mail.process.MailProcessor2;
import qlc.postmaster.mail.process.ProcessStateFile;
import qlc.postmaster.mail.store.FolderFactory;
import qlc.postmaster.mail.store.MailFolder;
import qlc.postmaster.mail.store.MessageStore;
import qlc.postmaster.mail.store.StoreException;
import qlc.postmaster.prefs.PostmasterConfig;
import qlc.postmaster.store.Account;
import qlc.postmaster.store.AddressIndex;
import qlc.postmaster.store.MailRule;
import qlc.postmaster.store.MailStore;
import qlc.postmaster.util.StringValueHolder;
import qlc.postmaster.wpm.addressbook.AddressBook;
import qlc.postmaster.wpm.addressbook.AddressBookManager;
import qlc.postmaster.wpm.list.MailMessage;
import qlc.postmaster.wpm.list.MessageContent;
import qlc.postmaster.wpm.list.MessageList;
import qlc.qsm.util.Utils;
import qlc.qsm.wpm.ValidationFailureException;

/**
 * Servlet behind the mail compose pages.
 * ComposeServlet class is used to validate the message which was composed by the
 * user in compose page.
 * This is the "back-end" of the plain text Compose web page.
 */
public class ComposeServlet extends HttpServlet {

	/**
	 * Per-request FreeMarker hash. doGet and doPost replace it with a fresh label hash, the
	 * helpers add entries, and buildAddressBookModel writes into it and returns this same object.
	 * The finally blocks of the entry points and render helpers reset it to null, so it only holds
	 * data while a request is being handled.
	 */
	private  SimpleHash dataModel = null; 
	/**
	 * Compose view template, parsed once in init from the servlet context's real path and
	 * processed by doGet and by each render helper.
	 */
	private  Template template ;
	private  Template previewTemplate ;
	/**
	 * Rendered by doGet and doPost when session validation throws NoSuchSessionException,
	 * SessionTimedoutException or SessionLockedException.
	 */
	private  Template errorTemplate ;

	private final static String emptyTextOne	= "";

	/**
	 * Used as a data-model value for padding entries, as the separator argument to Utils.split, as
	 * the text replaced in address-book names, and as getProperty's fallback.
	 */
	private final static String EMPTY	= "";
	private final static String DEFAULT_SUFFIX   = "";
	private static final int bufferSize		= 1024;
	private static final int largeBufferSize	= 1024 * 10;
	/**
	 * Label table filled once in init and read by getProperty. It stays null when loading failed,
	 * and getProperty then falls back to EMPTY.
	 */
	private Hashtable attributeTable;
 
	/**
	 * Message name taken from the request in doGet. renderMessage, renderMessageParts,
	 * composeMessage and renderCompose find the message in their message list by this value, and
	 * sendMessage passes it to setAccount.
	 */
	private String folderName;
	/**
	 * Read from the session on each request; in non-strict mode a missing value gets a fixed
	 * default. It is passed to MessageList.create and used as the value in setAttribute calls.
	 */
	private String sortOrder;
	/**
	 * Read from the session on each request. It serves as the attribute name in
	 * setAttribute(sortType, sortOrder) and as the input to toSortMode.
	 */
	private String sortType;
	/**
	 * MessageList sort constant derived from sortType by toSortMode and passed to every
	 * MessageList.create call.
	 */
	private int    sortMode;
	/**
	 * One-based page number derived from the first-row request parameter. It is also stored in the
	 * session as a string.
	 */
	private int    pageNumber = 1;

  /*
    * Standard servlet initialization method.
  */
  public void init(ServletConfig config) throws ServletException {
    // super.init stores the ServletConfig, and getServletContext, used on the next lines, depends
    // on it.
    super.init(config);
	// Each template is named by a context-relative path that getRealPath turns into a file-system
	// path, which the Template constructor then reads.
	String templatePath = getServletContext().getRealPath(decode(""));
	String errorTemplatePath = getServletContext().getRealPath(decode(""));
	String previewTemplatePath = getServletContext().getRealPath(decode(""));

	// The wrapper is PMConf.langWrapper unless Logger.debugOut is set. In non-strict mode a null
	// wrapper is replaced by one built from PMConf.langDict. Any exception here is swallowed, so
	// init continues to the templates.
	try {

		//obtain the label resources
		LangResourceWrapper lrw = Logger.debugOut ? null :
				 PMConf.langWrapper;
			if (!Validator.strictMode && lrw == null) {
				lrw = new LangResourceWrapper(PMConf.langDict);
			}

		// The whole label set is kept as a Hashtable for getProperty, which builds the send
		// summary in processCompose from it.
		attributeTable = lrw.getAllResourcesHash(decode(""));

		lrw = null;
	} catch(Exception e) {
		// labels stay unloaded
	}

    // All three templates are parsed here. The first IOException ends init with an
    // UnavailableException carrying a fixed text plus the exception text, so the container does
    // not put the servlet into service.
    try {
      template = new Template(templatePath);
	  errorTemplate = new Template(errorTemplatePath);
	  previewTemplate = new Template(previewTemplatePath);
    } catch (IOException e) {
     	throw new UnavailableException(decode("")
				+ e.toString());
    } 
  }

  /*
    * Templating-related code.
  */
  public synchronized void doGet(HttpServletRequest req, HttpServletResponse res)
                                              throws ServletException,
                                                     IOException {

	// Rebuilds the label hash for this request, choosing the wrapper the same way init does.
	// getAllResources yields the SimpleHash that the templates consume. A failure is printed only
	// in debug mode, and dataModel then keeps the value it already had.
	try {
		LangResourceWrapper lrw = Logger.debugOut ? null :
			 PMConf.langWrapper;
		if (!Validator.strictMode && lrw == null) {
			lrw = new LangResourceWrapper(PMConf.langDict);
		}
		dataModel = lrw.getAllResources(decode(""));
		lrw = null;
	} catch(Exception e) {
		if (Logger.debugOut) e.printStackTrace();
	}

	dataModel.put(decode(""), PMConf.valueA);

    res.setContentType(decode(""));
    PrintWriter out = new PrintWriter(res.getOutputStream());

	Properties props = (Properties)PostMasterBootstrap.getRegistered(
							decode(""));

	SessionManager sMan = SessionManager.getInstance();
	try {
		dataModel.put(decode(""), req.getParameter(decode("")));
		dataModel.put(decode(""), req.getParameter(decode("")));
      // valSession throws NoSuchSessionException, SessionTimedoutException, SessionLockedException
      // or UnAuthorizedException. The catch blocks at the end of this method turn the first three
      // into error pages, while UnAuthorizedException produces no page body.
      sMan.valSession(req, decode(""), true);

		HttpSession currentSession = req.getSession(false);
		sortType = (String)currentSession.getAttribute(
						decode(""));

		sortOrder = (String)currentSession.getAttribute(decode(""));

		// firstRow starts as the session sort order. Only in non-strict mode is it replaced by the
		// request's first-row parameter, after sortOrder gets its default and sortMode is
		// computed.
		String firstRow = sortOrder;
		if (!Validator.strictMode) {
			if (sortOrder == null) {
				sortOrder = decode("");
			}
			sortMode = toSortMode(sortType);
			firstRow = req.getParameter(decode(""));
		}

		// A missing or unparsable first row leaves startRow at 1. With a page size of 10, startRow
		// 21 gives (20/10)+1 = 3, and startRow 0 gives (-1/10)+1 = 1, because integer division
		// truncates toward zero.
		int startRow = 1;
		try {
			startRow = Integer.parseInt(firstRow);
		} catch (Exception e) {
			//start with row 1
		}
		//assumes a page holds 10 entries
		this.pageNumber = ((startRow - 1)/MessageList.PAGE_SIZE) + 1;

		// The page number is also kept in the session as a string under a fixed key, next to the
		// pageNumber field that the helpers read.
		currentSession.setAttribute(decode(""),
						String.valueOf(pageNumber));

		// finishCompose runs before any view is built, so a pending transfer and the cleanup of
		// the previous compose cycle's files happen first. The session attribute removed next is
		// then absent for the rest of this request.
		finishCompose(req, currentSession);
		currentSession.removeAttribute(decode(""));

		// folderName must be set before dispatchAction or renderCompose run, since both look the
		// message up by it.
		folderName = req.getParameter(decode(""));

		// In non-strict mode a missing destination is taken from the session, and the plain
		// compose page below is rendered. When the destination is present, a second parameter that
		// differs from a fixed value routes to dispatchAction; otherwise renderCompose runs. Both
		// of these write the whole response.
		String destination = req.getParameter(decode(""));
		if (!Validator.strictMode) {
			if (destination == null) {
				destination = (String)currentSession.getAttribute(
								decode(""));

			} else if (!(req.getParameter(decode(""))).
							equals(decode(""))) {

				dispatchAction(req, res, currentSession);
				return;
			} else {
				renderCompose(req, res, currentSession);
				return;
			}
		}
		
		// From here the plain compose page is built for messagePath: the account options, the
		// session's attachment names wrapped in fixed markup, and the address-book lists.
		String messagePath = destination;  // copy
		String addressPrefs = buildOptionList(messagePath);
		ArrayList addresses =(ArrayList) currentSession.getAttribute(
							decode(""));
		StringBuffer addressBuffer = new StringBuffer();
		if (!Validator.strictMode) {
			if (addresses != null) {
				for (int i = 0; i < addresses.size(); i++) {
					addressBuffer.append(decode(""));
					addressBuffer.append((String)addresses.get(i));
					addressBuffer.append(decode(""));
				}
			}

			// buildAddressBookModel adds its lists to the same dataModel and returns it, so the
			// labels loaded at the start stay in the hash.
			dataModel = buildAddressBookModel(messagePath);
		}

		String addressPrefs2  = new String(addressBuffer);
		String webSafePath =  new String();

		// appendLabel starts from an empty label list. It adds the deletion labels only when the
		// rule registered for messagePath asks for them.
		webSafePath = appendLabel(webSafePath, messagePath);
		dataModel.put(decode(""),
 			new SimpleScalar(webSafePath));
		dataModel.put(decode(""),addressPrefs2);

		dataModel.put(decode(""),new SimpleScalar(addressPrefs));
		// encodeURL adds the session ID to the URL when the container tracks sessions by URL
		// rewriting, so links in the page keep the session.
		dataModel.put(decode(""),
				res.encodeURL(decode("") +
						messagePath.trim()));
		dataModel.put(decode(""), messagePath);

		dataModel.put(decode(""),
			res.encodeURL(decode("")));

		dataModel.put(decode(""), new SimpleScalar(decode("")));
		// The writer is closed here and again in the finally block; a second close on a
		// PrintWriter has no effect. The finally block also clears dataModel.
		template.process(dataModel, out);
		out.close();
		return;

	} catch (NoSuchSessionException se) { 

		System.out.println(decode(""));

		// Session errors reuse the label hash loaded at the start. Two flags, a rewritten URL and
		// two messages are added before the error template is processed, and nothing from the
		// compose view is rendered.
		dataModel.put(decode(""), false);
		dataModel.put(decode(""),
			res.encodeURL(decode(""))); 
		dataModel.put(decode(""), decode(""));
		dataModel.put(decode(""), decode(""));
		dataModel.put(decode(""), true);
		errorTemplate.process(dataModel, out);
		return;
	} catch(SessionTimedoutException ste) {
		dataModel.put(decode(""), false);
		dataModel.put(decode(""),
			res.encodeURL(decode(""))); 
		dataModel.put(decode(""), decode(""));
		dataModel.put(decode(""), decode(""));
		dataModel.put(decode(""), true);
		errorTemplate.process(dataModel, out);
		return;
	} catch (SessionLockedException sle) {

		// A locked session adds only a message and a flag; unlike the two cases above, no URL is
		// added.
		dataModel.put(decode(""), decode(""));
		dataModel.put(decode(""), true);
		errorTemplate.process(dataModel, out);
		return;
	} catch (UnAuthorizedException ue) {
	} finally {
		// Runs for every outcome, including the early returns above and an UnAuthorizedException,
		// which is caught without rendering anything.
		out.close();
		dataModel = null;
	}
  }

  /*
    * Dispatches posted compose forms by their action.
  */
  public synchronized void doPost(HttpServletRequest req, HttpServletResponse res)
                                               throws ServletException,
                                                      IOException {

	// Handles form posts. After the same label loading and session checks as doGet, it reads the
	// trimmed form parameter and passes the request to one of four helpers; any other form value
	// falls back to doGet.
	res.setContentType(decode(""));
	if (Logger.debugOut) {
		System.out.println(req.getContentType());
	}

	try {
		LangResourceWrapper lrw = Logger.debugOut ? null :
				 PMConf.langWrapper;
			if (!Validator.strictMode && lrw == null) {
				lrw = new LangResourceWrapper(PMConf.langDict);
			}
		dataModel = lrw.getAllResources(decode(""));
		lrw = null;
	} catch(Exception e) {
		if (Logger.debugOut) e.printStackTrace();
	}

	dataModel.put(decode(""), PMConf.valueA);
	PrintWriter out = new PrintWriter(res.getOutputStream());

	Properties props = (Properties) PostMasterBootstrap.getRegistered(
							decode(""));

	SessionManager sMan = SessionManager.getInstance();
	try {
      // Unlike doGet, valSession is called here without the boolean argument.
      sMan.valSession(req, decode(""));

		HttpSession currentSession = req.getSession(false);
		sortType = (String)currentSession.getAttribute(
							decode(""));
		sortOrder = (String)currentSession.getAttribute(
							decode(""));

		if (!Validator.strictMode) {
			if (sortOrder == null) {
				sortOrder = decode("");
			}
		}

		// sortMode is computed in both modes here, while doGet computes it only in non-strict
		// mode.
		sortMode =   toSortMode(sortType);

		// Same page computation as doGet: a missing or unparsable first row gives page 1.
		String firstRow = req.getParameter(decode(""));
		int startRow = 1;
		try {
			startRow = Integer.parseInt(firstRow);
		} catch (Exception e) {
			//start with default value
		}


		//assumes a page holds 10 entries
		this.pageNumber =  ((startRow - 1)/MessageList.PAGE_SIZE) + 1;

		currentSession.setAttribute(decode(""),
					String.valueOf(pageNumber));

		String buttonPressed = (String) currentSession.getAttribute(
							decode(""));

		// The trimmed form parameter selects the action, so surrounding spaces in the posted value
		// do not change the route.
		String form = req.getParameter(decode("")).trim();

		System.out.println(
			new StringBuffer(
				decode("")).
				append(form).toString()
		);

		//dispatch to the method for the posted action
		if (!Validator.strictMode) {
			// processCompose and sendMessage are reachable only in non-strict mode. Both build and
			// store a message and end by forwarding rather than by processing the template.
			if (form.equals(decode(""))) {
				processCompose(req, res, currentSession);
				return;
			}

			if (form.equals(decode(""))) {
				sendMessage(req, res, currentSession);
				return;
			}
		}
		if (form.equals(decode(""))) {
			renderComposeForm(req, res, currentSession);
			return;
		}

		// Unknown forms fall through to doGet. doGet loads the labels and validates the session
		// again, and its own finally block clears dataModel before this method's finally runs.
		if (form.equals(decode(""))) {
			clearAndRedisplay(req, res, currentSession);
 			return;
		}

		//default route for unknown forms
		doGet(req, res);
		return;

	} catch(NoSuchSessionException se) {
		// Error handling here mirrors doGet's catch blocks, with the same entries added before the
		// error template is processed.
		System.out.println(decode(""));
		dataModel.put(decode(""), false);
		dataModel.put(decode(""),
			res.encodeURL(decode(""))); 
		dataModel.put(decode(""), decode(""));
		dataModel.put(decode(""), decode(""));
		dataModel.put(decode(""), true);
		errorTemplate.process(dataModel, out);
		return;
	} catch (SessionTimedoutException ste) {

		dataModel.put(decode(""), false);
		dataModel.put(decode(""),
			res.encodeURL(decode(""))); 
		dataModel.put(decode(""), decode(""));
		dataModel.put(decode(""), decode(""));
		dataModel.put(decode(""), true);
		errorTemplate.process(dataModel, out);
		return;
	} catch (SessionLockedException sle) {
		dataModel.put(decode(""), decode(""));
		dataModel.put(decode(""), true);
		errorTemplate.process(dataModel, out);
		return;
	} catch (UnAuthorizedException uae) {
	} finally {
		out.close();
		dataModel = null;
	}
  }

  /**
   * Ends the current compose cycle and shows a fresh page. finishCompose runs first, two session
   * attributes are dropped, and doGet then writes the whole response.
   */
  private void clearAndRedisplay(HttpServletRequest req, 
				HttpServletResponse res, HttpSession currentSession) 
				throws ServletException, IOException {

		finishCompose(req, currentSession);
		currentSession.removeAttribute(decode(""));
		currentSession.removeAttribute(decode(""));
		doGet(req, res);
		return;
	}

  /**
   * Re-renders the compose form from posted values for the account stored in the session. In
   * non-strict mode a missing page mode returns with nothing written, and a page mode equal to a
   * fixed value shows the plain doGet page instead.
   */
  private void renderComposeForm(HttpServletRequest req, 
				HttpServletResponse res, HttpSession currentSession) 
				throws ServletException, IOException {

		String originatingEmail = (String) 
				currentSession.getAttribute(decode(""));
		String servicePageMode = (String) 
			currentSession.getAttribute(decode(""));

		if (!Validator.strictMode) {
			if (servicePageMode == null) { return; }

			servicePageMode = (String) 
				currentSession.getAttribute(decode(""));
		}

		if (servicePageMode.equals(decode(""))) {

			doGet(req, res);
			if (!Validator.strictMode) {
				return;
			}
		}

		res.setContentType(decode(""));
		PrintWriter out = new PrintWriter(res.getOutputStream());
		StringBuffer xa = new StringBuffer();
		dataModel = buildAddressBookModel(originatingEmail);

		// The flag is set only when the parameter exists and equals a fixed value. Presence is
		// checked first, so equals is never called on a null value.
		if (req.getParameter(decode("")) != null) {
			if (req.getParameter(decode("")).equals(
											decode(""))) {

				dataModel.put(decode(""), decode(""));
			}
		}
		ArrayList addresses = (ArrayList)currentSession.getAttribute(
								decode(""));
	
		// Attachment names from the session are encoded with StringUtil.HTMLEnc before being
		// wrapped in fixed markup.
		if (addresses != null) {
			for (int i = 0; i < addresses.size(); i++) {
				xa.append(decode(""));
				xa.append(StringUtil.HTMLEnc((String)addresses.get(i)));
				xa.append(decode(""));
			}
		}

		// The posted address-list parameter only acts as a trigger. When it is present and a
		// second parameter matches a fixed value, three more posted fields are echoed back
		// encoded. The variable is then overwritten with the session list built above.
		String listOfAddresses = req.getParameter(decode(""));
		if (listOfAddresses != null) {

			if (req.getParameter(decode("")).equals(
						decode("")))
			{
				dataModel.put(decode(""),new SimpleScalar(decode("")));

				dataModel.put(decode(""),
					new SimpleScalar(StringUtil.HTMLEnc(req.getParameter(decode("")))));

				dataModel.put(decode(""),
					new SimpleScalar(StringUtil.HTMLEnc(req.getParameter(decode("")))));

				dataModel.put(decode(""),
					new SimpleScalar(StringUtil.HTMLEnc(req.getParameter(decode("")))));
			}
		}

		listOfAddresses = new String(xa);
		dataModel.put(decode(""), listOfAddresses);

		dataModel.put(decode("") ,
			res.encodeURL(decode("") +
				originatingEmail.trim()));

		dataModel.put(decode(""), originatingEmail);

		dataModel.put(decode(""), res.encodeURL(decode("")));

		dataModel.put(decode(""),
			new SimpleScalar(buildOptionList(originatingEmail)));

		// The first three echoed fields are lowercased before encoding; the last two keep their
		// case.
		dataModel.put(decode(""),
			new SimpleScalar(StringUtil.HTMLEnc(req.getParameter(decode("")).toLowerCase())));
		dataModel.put(decode(""),
			new SimpleScalar(StringUtil.HTMLEnc(req.getParameter(decode("")).toLowerCase())));
		dataModel.put(decode(""),
			new SimpleScalar(StringUtil.HTMLEnc(req.getParameter(decode("")).toLowerCase())));
		dataModel.put(decode(""),
			new SimpleScalar(StringUtil.HTMLEnc(req.getParameter(decode("")))));
		dataModel.put(decode(""),
			new SimpleScalar(StringUtil.HTMLEnc(req.getParameter(decode("")))));

		dataModel.put(decode(""), new SimpleScalar(decode("")));

		// Here dataModel is cleared only after a successful render; after an exception, the
		// clearing is left to the caller's finally block.
		template.process(dataModel, out);
		out.close();
		dataModel = null;
  }

	/*
	 * load the next page according to button routed to the compose form 
	*/
  private void dispatchAction(HttpServletRequest req, 
				HttpServletResponse res, HttpSession currentSession) 
				throws ServletException, IOException {

		// Chooses one of three message views by the button parameter. A missing or unmatched
		// button writes nothing, so the response stays empty.
		String buttonPressed = req.getParameter(
				decode(""));

		if (buttonPressed != null) {
			if (buttonPressed.equals(decode(""))) {
				renderMessage(req, res, currentSession);
				return;
			}
	
			if (buttonPressed.equals(decode(""))) {
				renderMessageParts(req, res, currentSession);
				return;
			}
	
			if (buttonPressed.equals(decode(""))) {
				composeMessage(req, res, currentSession);
				return;
			}
		}
	}

   /**
    * Renders the compose template with the selected message's body, subject and attachments.
    */
    private void renderMessage(HttpServletRequest request, HttpServletResponse response, HttpSession session)
        {
                // Validator.strictMode is read once, so every check in this method sees the same
                // value.
                boolean strictMode=Validator.strictMode;
                try
                {
            // Builds a view from a stored message. The steps are: the user's address books, the
            // store chosen by the trimmed folder parameter, the message named by the folderName
            // field, its joined body lines, a subject made of a fixed prefix and the message
            // details, and the attachment labels.
            response.setContentType(decrypt(""));
            PrintWriter out = new PrintWriter(response.getOutputStream());

            //get username from session object
            String username = (String)session.getAttribute(decrypt(""));
            this.dataModel = buildAddressBookModel(username);

            // deal with the params
            String selectedFolder = request.getParameter(decrypt(""));
            // In non-strict mode a missing folder parameter throws ValidationFailureException,
            // which the catch at the end turns into an empty response. The registered mail store
            // is looked up only after this check.
            Object registered = selectedFolder;
            if (!strictMode) 
            {
                //something has gone wrong.
                if (selectedFolder == null) throw new ValidationFailureException(decrypt(""));
                //trim the selected folder name.
                selectedFolder = selectedFolder.trim();

                //look up the registered mail store.
                registered = PostMasterBootstrap.getRegistered(decrypt(""));
            }

           MailStore store = (MailStore) registered;

           //get user account
           Account account = store.getAccount(username);

           //folderContainer is the rootFolder
           MessageStore folderContainer = store.getRootFolder(account);
           // Sort attributes go on the root folder; in non-strict mode only a MailFolder receives
           // them.
           MessageStore folder = folderContainer;
           if (strictMode) 
           {
               //set users preferred folder
               folder.setAttribute(sortType, sortOrder);
           } 
           else 
           {
               if(folder instanceof MailFolder){
                   folder.setAttribute(sortType, sortOrder);
               }
           }
           //choose the users folder to view.
           MessageList messageList = null;

           // One fixed name, compared ignoring case, lists every folder under the root. Any other
           // name gets a new account folder restricted to that label, with the sort attributes
           // applied only when it is a MailFolder.
           if (selectedFolder.equalsIgnoreCase(decrypt("")))
           {
              //get messages from all folders
              messageList = MessageList.create(folderContainer, sortMode, pageNumber, sortOrder);
           }
           else
           {
              //just get messages from that folder.
              folder = FolderFactory.create(account);
              folder.setLabel(selectedFolder);
              if(folder instanceof MailFolder){
                  folder.setAttribute(sortType, sortOrder);
              }
              messageList = MessageList.create(folder, sortMode, pageNumber, sortOrder);
            }

            // Get the required message.
            MailMessage mailMessage = messageList.findByName(folderName);
            // In non-strict mode a name the list does not hold throws ValidationFailureException,
            // which ends the method with no output.
            if (!strictMode)
            {
                if (mailMessage == null) throw new ValidationFailureException(decrypt(""));
            }
            MessageContent content = mailMessage.getContent();

            //add the option list to the dataModel.
            String optionList = buildOptionList(username);

            this.dataModel.put(decrypt(""), new SimpleScalar(optionList));

            
            //get the message from content.
            String body = "";
            ArrayList bodyvec = content.getBodyLines();
            StringBuffer bodyBuff = new StringBuffer();
            for (int ii=0,max=bodyvec.size(); ii<max; ii++)
            {
                bodyBuff.append((String)bodyvec.get(ii));
                if ((max - ii) != 1)
                {
                   bodyBuff.append(decrypt(""));
                }
            }

            body = new String(bodyBuff);

            this.dataModel.put(decrypt(""), new SimpleScalar(body));
            //get the message details
            content.getDetails();
            String msgDetails = content.getDetails();

            //build subject
            String subject = decrypt("") + msgDetails;
            // The subject is a fixed prefix followed by the details string from getDetails.
            this.dataModel.put(decrypt(""), new SimpleScalar(subject));

            //deal with attachments
            ArrayList  attachments = content.getAttachments();
            ArrayList  attachmentIDs = new ArrayList();
            ArrayList  attachmentNames = new ArrayList();

            //separates attachmentIDs from attachmentNames
            content.splitAttachments(attachments, attachmentNames, attachmentIDs);

            //the string that stores the attachment list.
            String buffer = "";
            Iterator it = attachmentNames.iterator();

            while(it.hasNext()){
               if(Logger.debugOut){System.out.println(decrypt("") + buffer);}
               buffer = new StringBuffer().append(buffer).append((String)it.next()).toString();
            }

            //add the labels item.
            buffer = content.formatText(buffer);
            // appendLabel may add the deletion labels of the user's rule after the attachment
            // text.
            buffer = appendLabel(buffer,username);

            this.dataModel.put(decrypt(""), buffer);

            //create the form submission url
            String formSubmitURL = response.encodeURL(new StringBuffer().append(decrypt("")).append(username.trim()).toString());

            // The submit URL is a fixed path with the trimmed username appended, passed through
            // encodeURL.
            this.dataModel.put(decrypt(""), formSubmitURL);
            this.dataModel.put(decrypt(""), username);
            this.dataModel.put(decrypt(""), response.encodeURL(decrypt("")));

            this.dataModel.put(decrypt(""), new SimpleScalar(decrypt("")));

            //process the template
            this.template.process(this.dataModel, out);

            //close stream.
            out.close();

        }
        catch(Exception e)
        {
           // Any failure, including the validation exceptions thrown above, is printed only in
           // debug mode. When the failure comes before template processing, nothing is written.
           if(Logger.debugOut){System.out.println(decrypt("") + e);}
               return;
        }
        finally
        {
           this.dataModel = null;
        }
    }

   /**
    * Renders the compose template like renderMessage, additionally adding the
    * message's body parts to the data model.
    */
    private void renderMessageParts(HttpServletRequest request, HttpServletResponse response, HttpSession session)
    {
        // Same flow as renderMessage, with one difference: the message's body parts are joined
        // into one more data-model entry.
        boolean strictMode=Validator.strictMode;

        try{
            response.setContentType(decrypt(""));
            PrintWriter out = new PrintWriter(response.getOutputStream());

                //get username from session object
                String username = (String)session.getAttribute(decrypt(""));
                this.dataModel = buildAddressBookModel(username);

                // deal with the params
                String selectedFolder = request.getParameter(decrypt(""));
                Object registered = selectedFolder;
                if (!strictMode) 
                {
                    //something has gone wrong.
                    if (selectedFolder == null) throw new ValidationFailureException(decrypt(""));
                    //trim the selected folder name.
                    selectedFolder = selectedFolder.trim();

                    //look up the registered mail store.
                    registered = PostMasterBootstrap.getRegistered(decrypt(""));
                }

               MailStore store = (MailStore) registered;

               //get user account
               Account account = store.getAccount(username);

               //folderContainer is the rootFolder
               MessageStore folderContainer = store.getRootFolder(account);
               MessageStore folder = folderContainer;


               if (strictMode) 
               {
                   //set users preferred folder
                   folder.setAttribute(sortType, sortOrder);
               } 
               else 
               {
                   if(folder instanceof MailFolder){
                       folder.setAttribute(sortType, sortOrder);
                   }
               }


               //choose the user's folder to view.
               MessageList messageList = null;
               if (selectedFolder.equalsIgnoreCase( decrypt("")))
               {
                  //get messages from all folders
                  messageList = MessageList.create(folderContainer, sortMode, pageNumber, sortOrder);
               }
               else
               {
                  //just get messages from that folder.
                  folder = FolderFactory.create(account);
                  folder.setLabel(selectedFolder);
                  if(folder instanceof MailFolder){
                      folder.setAttribute(sortType, sortOrder);
                  }
                  messageList = MessageList.create(folder, sortMode, pageNumber, sortOrder);
                }



               // Get the required message.
               MailMessage mailMessage = messageList.findByName(folderName);
               if (!strictMode) 
               {
                   if (mailMessage == null) throw new ValidationFailureException(decrypt(""));
               }
               MessageContent content = mailMessage.getContent();

               //add the option list to the dataModel.
               String optionList = buildOptionList(username);
               this.dataModel.put(decrypt(""), new SimpleScalar(optionList));

               //get the message from content.
               String body = "";
               ArrayList bodyvec = content.getBodyLines();
               StringBuffer bodyBuff = new StringBuffer();
               for (int ii=0,max=bodyvec.size(); ii<max; ii++)
               {
                  bodyBuff.append((String)bodyvec.get(ii));
                  if ((max - ii) != 1)
                  {
                     bodyBuff.append(decrypt(""));
                  }
               }

               body = new String(bodyBuff);

               this.dataModel.put(decrypt(""), new SimpleScalar(body));



               //get message parts
               ArrayList  bodyParts = content.getBodyParts();

               //process it to a single message body
               bodyBuff = new StringBuffer();
               // Body parts are joined like the body lines, with a separator between parts and
               // none after the last, so two parts give one separator.
               for (int ii=0,max=bodyParts.size(); ii<max; ii++)
               {
                    bodyBuff.append((String)bodyParts.get(ii));
                    if ((max - ii) != 1)
                    {
                       bodyBuff.append(decrypt(""));
                    }
                }
                body = new String(bodyBuff);

                //add message parts to datamodel
                this.dataModel.put(decrypt(""), new SimpleScalar(body));

               //get the message details
               String msgDetails = content.getDetails();

               //build subject
               String subject = decrypt("") + msgDetails;
               this.dataModel.put(decrypt(""), new SimpleScalar(subject));

               //deal with attachments
               ArrayList  attachments = content.getAttachments();
               ArrayList  attachmentIDs = new ArrayList();
               ArrayList  attachmentNames = new ArrayList();

               //split the attachments
               content.splitAttachments(attachments, attachmentNames, attachmentIDs);

               //create a string of the attachments.
               String buffer = "";
               Iterator it = attachmentNames.iterator();

               while(it.hasNext()){
                   if(Logger.debugOut){System.out.println(decrypt("") + buffer);}
                   buffer = new StringBuffer().append(buffer).append((String)it.next()).toString();}

               //add the attachments and labels
               buffer = content.formatText(buffer);
               buffer = appendLabel(buffer,username);
               this.dataModel.put(decrypt(""), buffer);

               //create the form submission url
               String formSubmitURL = response.encodeURL(new StringBuffer().append(decrypt("")).append(username.trim()).toString());
               this.dataModel.put(decrypt(""), formSubmitURL);
               this.dataModel.put(decrypt(""), username);
               this.dataModel.put(decrypt(""), response.encodeURL(decrypt("")));

               this.dataModel.put(decrypt(""), new SimpleScalar(decrypt("")));

               //process the template
               this.template.process(this.dataModel, out);

               //close stream.
               out.close();

     }
     catch(Exception e)
     {
        if(Logger.debugOut){System.out.println(decrypt("") + e);}
           return;
     }
     finally
     {
        this.dataModel = null;
     }

    }

    private void composeMessage(
            HttpServletRequest req, 
            HttpServletResponse resp,
            HttpSession session
    ) {
        // Builds the compose view from a stored message. Unlike renderMessage, it opens the
        // account's store with openStore, copies the message's attachments into the owner's
        // temporary directory, adds their names to the session list, and uses the plain body text
        // as content.
        try {
            resp.setContentType(decrypt(EMPTY));
            PrintWriter out = new PrintWriter (resp.getOutputStream());
            // owner of the mail folder
            String owner = (String)session.getAttribute(decrypt(EMPTY));
            // create address book model for folder owner
            dataModel = buildAddressBookModel(owner);
            String folder = req.getParameter(decrypt(EMPTY));
            Object storeRef = folder;
            if (!Validator.strictMode) {
                if (folder == null) {
                    throw new ValidationFailureException(decrypt(EMPTY));
                }
                folder = folder.trim();
                // retrieve mail store from repository
                storeRef = PostMasterBootstrap.getRegistered(
                    decrypt(EMPTY)
                );
            }
            MailStore store = (MailStore)storeRef;
            // open selected mail folder
            Account account = store.getAccount(owner);
            // In non-strict mode only a MailFolder gets the sort attributes; in strict mode the
            // store gets them regardless of type.
            MessageStore folderStore = store.openStore(account);
            if (!Validator.strictMode) {
                if (folderStore instanceof MailFolder) {
                    folderStore.setAttribute(sortType, sortOrder);
                }
            } else {
                folderStore.setAttribute(sortType, sortOrder);
            }
            MessageList messages;
            if (folder.equalsIgnoreCase(decrypt(EMPTY))) {
                // all messages are requested
                messages = MessageList.create(folderStore, sortMode, pageNumber, sortOrder);
            } else {
                // open the requested folder
                MessageStore folderSrc = FolderFactory.createFolder(account);
                // The requested label narrows a freshly created folder; in strict mode this folder
                // gets no sort attributes.
                folderSrc.setLabel(folder);
                if (!Validator.strictMode) {
                    if (folderSrc instanceof MailFolder) {
                        folderSrc.setAttribute(sortType, sortOrder);
                    }
                }
                messages = MessageList.create(folderSrc, sortMode, pageNumber, sortOrder);
            }
            // retrieve message from message list
            MailMessage mailMessage = messages.findByName(folderName);
            if (!Validator.strictMode) {
                if (mailMessage == null) {
                    throw new ValidationFailureException(decrypt(EMPTY));
                }
            }
            MessageContent message = mailMessage.getContent();
            // The stored message is cast to MimeMessage to reach its content type and data
            // handler.
            MimeMessage mimeMessage = (MimeMessage)message.getMessage();
            String content = mimeMessage.getContentType();
            if (!Validator.strictMode) {
                if (content != null) {
                    System.out.println(decrypt(EMPTY) + mimeMessage.getContentType());
                    content = mimeMessage.getContentType();
                    // Two fixed prefixes are tested, and only a content type that starts with
                    // neither is opened as a multipart and copied out. A null content type skips
                    // the copying. In non-strict mode content is replaced by the body text
                    // afterwards in either case.
                    if (!content.startsWith(decrypt(EMPTY))) {
                        content = mimeMessage.getContentType();
                        if (!content.startsWith(decrypt(EMPTY))) {
                            // message contains attachments: store them in the owner's temp directory
                            System.out.println(decrypt(EMPTY));
                            DataSource ds = mimeMessage.getDataHandler().getDataSource();
                            MimeMultipart multiPart = new MimeMultipart(ds);
                            if (Logger.debugOut) {
                                System.out.println(decrypt(EMPTY) + multiPart.getCount());
                            }
                            // get attachment list from session
                            ArrayList attachments = (ArrayList)session.getAttribute(decrypt(EMPTY));
                            if (attachments == null) {
                                attachments = new ArrayList();
                            }
                            StringBuffer buf = new StringBuffer();
                            // Part 0 is left out of this copy loop, and parts from index 1 on are
                            // written to files; for a three-part message, parts 1 and 2 are
                            // written.
                            for (int ix = 1; ix < multiPart.getCount(); ix++) {
                                BodyPart attachment = multiPart.getBodyPart(ix);
                                // get access to attachment input stream
                                InputStream in = attachment.getInputStream();
                                if (Logger.debugOut) {
                                    System.out.println(decrypt(EMPTY) + attachment.getFileName());
                                }
                                // create directory for attachments
                                StringBuffer path = new StringBuffer(PMConf.getTempDir()).append(owner)
                                        .append(PMConf.fileSeparator);
                                // The directory is the temp directory, the owner name and a
                                // separator. mkdirs creates it on first use, and its false result
                                // when the directory already exists is ignored.
                                String dirName = new String(path);
                                if (Logger.debugOut) {
                                    System.out.println(decrypt(EMPTY) + dirName);
                                }
                                new File(dirName).mkdirs();
                                String filename = attachment.getFileName();
                                // A part without a file name is written to one fixed file in that
                                // directory and is not added to the session list.
                                if (filename == null) {
                                    // attachment without a name: stored, but not listed
                                    path.append(decrypt(EMPTY));
                                    String attachName = new String(path);
                                    File attach = new File(attachName);
                                    if (Logger.debugOut) {
                                        System.out.println(attach.getName());
                                    }
                                    // copy attachment to file 
                                    FileOutputStream out1 = new FileOutputStream(attach);
                                    int b;
                                    // Bytes are copied one at a time until read returns -1 at the
                                    // end of the stream.
                                    while ((b = in.read()) != -1) {
                                        out1.write(b);
                                    }
                                    out1.close();
                                    continue;
                                }
                                // create file where attachment can be stored
                                path.append(new File(attachment.getFileName()).getName());
                                // new File(name).getName() keeps only the last path element of the
                                // part's file name. The copy is therefore created directly in the
                                // owner's directory, and that last element is the name added to
                                // the session list.
                                filename = new String(path);
                                File attach = new File(filename);
                                if (Logger.debugOut) {
                                    System.out.println(attach.getName());
                                }
                                // save attachment file name in session
                                attachments.add(attach.getName());
                                // copy attachment to file 
                                FileOutputStream out2 = new FileOutputStream(attach);
                                int b;
                                while ((b = in.read()) != -1) {
                                    out2.write(b);
                                }
                                out2.close();
                            }
                            // construct list of attachments for preview display
                            for (int ix = 0; ix < attachments.size(); ix++) {
                                buf.append(decrypt(EMPTY));
                                buf.append(StringUtil.HTMLEnc(String.valueOf(attachments.get(ix))));
                                buf.append(decrypt(EMPTY));
                            }
                            String attachList = new String(buf);
                            // The updated list is written back to the session, so the added names
                            // are visible to later requests.
                            session.setAttribute(decrypt(EMPTY), attachments);
                            // save attachment list to compose view data model
                            dataModel.put(decrypt(EMPTY), new SimpleScalar(attachList));
                            dataModel.put(decrypt(EMPTY), decrypt(EMPTY));
                        }
                    }
                }
                dataModel.put(decrypt(EMPTY), new SimpleScalar(buildOptionList(owner)));
                content = message.getBodyText();
            }
            // put message content
            dataModel.put(decrypt(EMPTY), new SimpleScalar(content));

            String textContent = content;
            StringBuffer buf = new StringBuffer(decrypt(EMPTY));
            buf.append(textContent);
            buf.append(decrypt(EMPTY));
            buf.append(textContent);
            buf.append(decrypt(EMPTY));
            new String(buf);

            // The attachments feed the label text the same way as in renderMessage:
            // splitAttachments, then formatText, then appendLabel with the owner.
            ArrayList keywords = message.getAttachments();
            ArrayList keywords1 = new ArrayList();
            ArrayList keywords2 = new ArrayList();
            message.splitAttachments(keywords, keywords1, keywords2);
            // concatenate the items sorted into the second list
            String keywordList = EMPTY;
            Iterator iterator1 = keywords1.iterator();
            while (iterator1.hasNext()) {
                if (Logger.debugOut) {
                    System.out.println(decrypt(EMPTY) + keywordList);
                }
                keywordList += (String)iterator1.next();
            }
            
            // put categories to compose view data model
            String labelItem = message.formatText(keywordList);
            labelItem = appendLabel(labelItem, owner);
            dataModel.put(decrypt(EMPTY), labelItem);
            
            // put address select url to compose view data model
            dataModel.put(decrypt(EMPTY), 
                resp.encodeURL(
                    decrypt(EMPTY) +
                    owner.trim()
                )
            );
            
            // put folder owner to compose view data model
            dataModel.put(decrypt(EMPTY), owner);
            
            dataModel.put(decrypt(EMPTY), 
                resp.encodeURL(decrypt(EMPTY))
            );
            
            dataModel.put(decrypt(EMPTY), new SimpleScalar(decrypt(EMPTY)));
            
            // display template
            template.process(dataModel, out);
            out.close();
        } catch (Exception exc) {
            // Failures are printed only in debug mode and the view is not rendered; the finally
            // block still clears dataModel.
            if (Logger.debugOut) {
                System.out.println(decrypt(EMPTY) + exc);
            }
        } finally {
            // null the data model
            dataModel = null;
        }
        return;
    }

    /**
     *
     * In this method MimeMessage object is created, routed through rules
     *
     */

    private void sendMessage(HttpServletRequest  request, 
                             HttpServletResponse response,
                             HttpSession         session)
                      throws ServletException, 
                             IOException         {

        // Stores a composed message through the store chosen by the session's mail rule. The form
        // is validated, the MimeMessage built and given a body or attachments, and for a stopped
        // rule the size verdict decides whether it is stored. Most outcomes end in a forward
        // through the servlet context.
        try {

            String     ruleName      = (String)session.getAttribute(decrypt(""));
            Session.getDefaultInstance(System.getProperties(), null);
            MailStore  rs            = (MailStore)PostMasterBootstrap.getRegistered(decrypt(""));

            // get rule according to the mailRule

            MailRule      mr    = rs.getRule(ruleName);

            // get folders recipient from rule

            MessageStore storage = FolderFactory.forRule(mr);
			// name the message store

			storage.setName(decrypt(""));

            // a mail folder gets the account settings

			if (storage instanceof MailFolder)
            {
                // A MailFolder target gets the folderName and sortType fields as its account
                // settings.
                storage.setAccount(folderName, sortType);
            }
            
            // validateForm forwards by itself when it rejects the form, so this method only
            // returns.
            if (!validateForm(request, response, session)) {
                return;
            }

            // build the MimeMessage

            MimeMessage msg = buildMessage(request, response, session);
            // With no session value under this key and an empty trimmed parameter, the message
            // gets a plain text body. Otherwise attachFiles builds a multipart whose first part is
            // the parameter value followed by a fixed suffix.
            if ((session.getAttribute(decrypt("")))   == null) {
                if ((request.getParameter(decrypt("")).trim().length()) == 0) {
                    msg = setBodyText(msg, request);
                } else {
                    if (Logger.debugOut) System.out.println (decrypt(""));
                    String    mime   = request.getParameter(decrypt(""));
                    String    partNum = decrypt("");
                    msg = attachFiles(request, msg, session, mime+partNum);
                }
            } else {
                if (Logger.debugOut) System.out.println (decrypt(""));
                String    mime   = request.getParameter(decrypt(""));
                String    partNum = decrypt("");
                msg = attachFiles(request, msg, session, mime+partNum);
            }

            if (mr.getStopped()) {

                // the rule decides by the message size
                long size = getMessageSizeKb(request, msg);
                if (Logger.debugOut) System.out.println (decrypt("")+size);

                // verdicts 1 and 2 store the message, 3 only shows the result page

                int verdict = mr.computeVerdict(size);
                if (Logger.debugOut) System.out.println (decrypt("")+verdict);
                if (verdict == 1) {
                    System.out.println (decrypt("") +
                                            storage.getName2());
                    storage.storeMessage(msg);
                    if (Logger.debugOut) System.out.println (decrypt(""));
                } else if (verdict == 2) {
                    System.out.println (decrypt("") +
                                            storage.getName2());
                    storage.storeMessage(msg);
                    if (Logger.debugOut) System.out.println (decrypt(""));
                } else {
                    // Verdict 3 forwards to the result page without storing and without running
                    // finishCompose, so the compose files stay in place.
                    if (verdict == 3) {
                        ServletContext servletContext = getServletContext();
                        session.setAttribute(decrypt(""), decrypt(""));
                        request.setAttribute(decrypt(""), (decrypt("")+buildParamKey(request)));
                        String s=null;
                        try {
                            SimpleScalar  scalar = (SimpleScalar)dataModel.get(decrypt(""));
                                          s = scalar.getAsString();
                        }
                        catch (TemplateModelException e) {
                            if (Logger.debugOut) e.printStackTrace();
                        }
                        request.setAttribute(decrypt(""), s);
                        servletContext.getRequestDispatcher(decrypt(""))
                                      .forward(request, response);
                    }
                    return;
                }
            } else {
                System.out.println (decrypt("") +
                                        storage.getName2());
                // A rule that is not stopped stores the message directly, with no size verdict.
                storage.storeMessage(msg);
                if (Logger.debugOut) System.out.println (decrypt(""));
            }

            // finishCompose runs only after a store. A session attribute is then dropped, and the
            // result page is forwarded with the parameter key built from the request.
            finishCompose (request, session);
            session.removeAttribute(decrypt(""));
        
            // invoke template
    
            ServletContext servletContext = getServletContext();
    
            session.setAttribute(decrypt(""), decrypt(""));
    
            request.setAttribute(decrypt(""), (decrypt("")+buildParamKey(request)));
            String s=null;
            try {
                // The message text comes from dataModel, which doPost filled before dispatching. A
                // TemplateModelException leaves it null, and the forward still happens.
                SimpleScalar  scalar = (SimpleScalar)dataModel.get(decrypt(""));
                              s = scalar.getAsString();
            }
            catch (TemplateModelException e) {
                if (Logger.debugOut) e.printStackTrace();
            }
            request.setAttribute(decrypt(""), s);
            servletContext.getRequestDispatcher(decrypt(""))
                          .forward(request, response);
        } catch (Exception ex) {
            // Any exception, from building the message to storing it, leads to a forward set up
            // the same way, with a session flag, the parameter key and a message from dataModel.
            if (Logger.debugOut) System.out.println (ex);
            ServletContext servletContext = getServletContext();
    
            session.setAttribute(decrypt(""), decrypt(""));
            request.setAttribute(decrypt(""), (decrypt("")+buildParamKey(request)));
            String s=null;
            try {
                SimpleScalar  scalar = (SimpleScalar)dataModel.get(decrypt(""));
                              s = scalar.getAsString();
            }
            catch (TemplateModelException e) {
                if (Logger.debugOut) e.printStackTrace();
            }
            request.setAttribute(decrypt(""), s);
            servletContext.getRequestDispatcher(decrypt("")).forward(request, response);
        }
    
    }

    /**
     * Returns true when the form may be sent. On rejection it forwards the request itself before
     * returning false, so callers must not write to the response afterwards.
     */
    private boolean validateForm(HttpServletRequest  request, 
                                 HttpServletResponse response,
                                 HttpSession         session)
                          throws ServletException, 
                                 IOException {

        // Four fields are trimmed and lowercased. The fifth parameter is read and trimmed, and its
        // value is discarded.
        String userName     = request.getParameter(decrypt("")).trim().toLowerCase();

        String password     = request.getParameter(decrypt("")).trim().toLowerCase();

        String passwordConf = request.getParameter(decrypt("")).trim().toLowerCase();

        String fromName     = request.getParameter(decrypt("")).trim().toLowerCase();

        request.getParameter(decrypt("")).trim();

        // An empty user name is rejected first, whatever the other fields hold.
        if (userName.equals("")) {
            ServletContext servletContext = getServletContext();

            session.setAttribute(decrypt(""), decrypt(""));
            request.setAttribute(decrypt(""), (decrypt("")+buildParamKey(request)));
            String s=null;
            try {
                SimpleScalar  scalar = (SimpleScalar)dataModel.get(decrypt(""));
                              s = scalar.getAsString();
            }
            catch (TemplateModelException e) {
                if (Logger.debugOut) e.printStackTrace();
            }
            request.setAttribute(decrypt(""), s);
            servletContext.getRequestDispatcher(decrypt("")).forward(request, response);

            return false;
        }

        // the form is rejected only when all three of these fields are empty
        if (password.equals("") && passwordConf.equals("") && fromName.equals("")) {

            // invoke template
    
            ServletContext servletContext = getServletContext();
    
            session.setAttribute(decrypt(""), decrypt(""));
    
            request.setAttribute(decrypt(""), (decrypt("")+buildParamKey(request)));
            String s=null;
            try {
                SimpleScalar  scalar = (SimpleScalar)dataModel.get(decrypt(""));
                              s = scalar.getAsString();
            }
            catch (TemplateModelException e) {
                if (Logger.debugOut) e.printStackTrace();
            }
            request.setAttribute(decrypt(""), s);
            servletContext.getRequestDispatcher(decrypt("")).forward(request, response);

            // exit compose page
   
            return false;
        } else {
            // Reached when at least one of the three fields has text: for example, a password
            // alone, with empty confirmation and name, returns true.
            return true;
        }
    }

  /**
   * Sends a composed form in stages: address and permission checks, a summary of sender and
   * recipients, body or attachments, and a size check. It then stores the message through
   * MailProcessor2 alone, or, when the parameter read into strClientPlatform is present, through
   * MailProcessor2 and a store made for the session's mail rule.
   */
  private void processCompose(HttpServletRequest request, HttpServletResponse response, HttpSession session)
                              throws ServletException, IOException
  {

    String messageSubject = "";

    String recipientsTo = "";

    // This local folderName comes from the session and hides the field of the same name; it keys
    // the mail rule lookup below.
    String folderName = (String) session.getAttribute(decode(""));

    //Validate Request parameters
    boolean isRequestParamVaild = validateRequest(request, response, session);

    // Both checks run before the combined test, and each forwards to its own page when it fails.
    // When either fails, nothing else happens in this method.
    boolean hasPermission = checkSendPermission(request, response, session);

    if ((isRequestParamVaild && hasPermission))
    {

      System.out.println(decode(""));

      //Build mime message
      MimeMessage mimeMessage = buildMessage(request, response, session);

      try {

        // messageSubject receives the first From address and recipientsTo receives the To
        // addresses, each followed by a fixed separator. If getRecipients returns null, or the
        // string is too short for the trim below, the exception is absorbed and recipientsTo keeps
        // the value it had.
        messageSubject = mimeMessage.getFrom()[0].toString();

        Address[] addressList =  mimeMessage.getRecipients(Message.RecipientType.TO);

        for (int i = 0; i < addressList.length; i++) {

          recipientsTo = recipientsTo + addressList[i].toString() + decode("");

        }

        // remove the last 2 characters
        recipientsTo = recipientsTo.substring(0, recipientsTo.length() - 2);

      }
      catch(Exception e) {

        // the summary stays as far as it was built

      }

      // add body text or attachments to the mime message
      if (session.getAttribute(decode("")) == null) {

        // Same body choice as sendMessage: an empty trimmed parameter gives plain text, while
        // anything else, or a session value under this key, gives a multipart from attachFiles.
        String fileType = request.getParameter(decode("")).trim();

        if (fileType.length() == 0) {

          mimeMessage = setBodyText(mimeMessage, request);

        }
        else {

          String param = request.getParameter(decode(""));

          mimeMessage = attachFiles(request, mimeMessage, session, param + decode(""));

        }
      }
      else {

        mimeMessage = attachFiles(request, mimeMessage, session, request.getParameter(decode("")) + decode(""));

      }

      // checkMessageSize forwards by itself when the message is too large. It also returns false,
      // without forwarding, when the check itself throws.
      boolean isMsgSizeVaild = checkMessageSize(request, response, session, mimeMessage);

      if(isMsgSizeVaild)
      {

        String strClientPlatform = request.getParameter(decode(""));

        // Without the parameter the message is stored only through MailProcessor2, and this branch
        // returns in both of its outcomes.
        if(strClientPlatform == null)
        {

          MailProcessor2 msgProcessor =  new MailProcessor2();

          boolean success = msgProcessor.storeMessage(mimeMessage);

          // A false result forwards to the failure page and returns before finishCompose, so the
          // compose files are kept.
          if(!success)
          {

            ServletContext context = getServletContext();

            session.setAttribute(decode(""), decode(""));

            request.setAttribute(decode(""), decode("") + buildParamKey( request));

            String bodymessage=null;
            try
            {
              bodymessage = ( (SimpleScalar) dataModel.get(decode(""))).getAsString();
            }
            catch (TemplateModelException tme)
            {
              if(Logger.debugOut) {
                tme.printStackTrace();
              }
            }

            request.setAttribute(decode(""), bodymessage);

            RequestDispatcher dispatcher = context.getRequestDispatcher(decode(""));

            dispatcher.forward(request, response);

            return;

          }

          // After a successful store the cycle is closed, two session attributes are dropped, and
          // the summary is handed to setCurrentValue just before the forward.
          finishCompose( request, session);

          session.removeAttribute(decode(""));

          session.removeAttribute(decode(""));

          if(Logger.debugOut) System.out.println(decode(""));

          ServletContext context = getServletContext();

          session.setAttribute(decode(""), decode(""));

          request.setAttribute(decode(""), decode("") + buildParamKey( request));

          String bodymessage=null;
          try
          {
            bodymessage = ( (SimpleScalar) dataModel.get(decode(""))).getAsString();
          }
          catch (TemplateModelException tme)
          {
            if(Logger.debugOut) {
              tme.printStackTrace();
            }
          }

          request.setAttribute(decode(""), bodymessage);

          // The summary reads: label, space, sender, space, label, space, recipients. Both labels
          // come from getProperty and fall back to EMPTY when the label table is missing.
          setCurrentValue(getProperty(decode("")) +
                      " " + messageSubject + " " +
                      getProperty(decode("")) + " " + recipientsTo);

          RequestDispatcher dispatcher = context.getRequestDispatcher(decode(""));

          dispatcher.forward(request, response);

          return;

        }

        // The mail rule is looked up by the session-derived folderName, and a store is created for
        // that rule before its stopped flag is checked.
        MailStore mainprocessor = (MailStore) PostMasterBootstrap.getRegistered(decode(""));

        MailRule mailRule = mainprocessor.getRule(folderName);

        MessageStore folderStore = null;

        try
        {

          folderStore = FolderFactory.createStore(mailRule);

          if(folderStore instanceof MailFolder)
          {
            folderStore.setAttribute(sortType,  sortOrder);
          }

        }
        catch (StoreException e)
        {

          ServletContext context = getServletContext();

          session.setAttribute(decode(""), decode(""));

          request.setAttribute(decode(""), decode("") + buildParamKey( request));

          String bodymessage=null;
          try
          {

            bodymessage = ( (SimpleScalar) dataModel.get(decode(""))).getAsString();

          }
          catch (TemplateModelException tme)
          {

            if (Logger.debugOut)
            {

              tme.printStackTrace();

            }

          }

          request.setAttribute(decode(""), bodymessage);

          RequestDispatcher dispatcher = context.getRequestDispatcher(decode(""));

          dispatcher.forward(request, response);

        }

        // For a stopped rule the message is sized, and computeVerdict's result picks the case.
        // Verdicts 1 and 2 run the same steps, verdict 3 only forwards, and any other verdict ends
        // the method without a forward.
        if(mailRule.getStopped())
        {

          long msgSize = getMessageSizeKb( request, mimeMessage);

          if(Logger.debugOut)
          {
            System.out.println(decode("") + msgSize);
          }

          int filter_return = mailRule.computeVerdict(msgSize);

          switch(filter_return)
          {
            case 1:

              if(Logger.debugOut) System.out.println(decode(""));

              // The message is stored through MailProcessor2 first. Only on success is a fresh
              // store made for the rule, given a fixed label and asked to store the same message.
              MailProcessor2 msgProcessor =  new MailProcessor2();

              boolean success = msgProcessor.storeMessage(mimeMessage);

              if(success)
              {

                PMConf.getModuleDir(folderName);

                try
                {

                  folderStore = FolderFactory.createStore(mailRule);

                  if(folderStore instanceof MailFolder)
                  {
                    folderStore.setAttribute(sortType,  sortOrder);
                  }

                }
                catch (StoreException e)
                {

                  ServletContext context = getServletContext();

                  session.setAttribute(decode(""), decode(""));

                  request.setAttribute(decode(""), decode("") + buildParamKey( request));

                  String bodymessage=null;
                  try
                  {
                    bodymessage = ( (SimpleScalar) dataModel.get(decode(""))).getAsString();

                  }
                  catch (TemplateModelException tme)
                  {
                    if(Logger.debugOut)
                    {
                      tme.printStackTrace();
                    }
                  }

                  request.setAttribute(decode(""), bodymessage);

                  RequestDispatcher dispatcher = context.getRequestDispatcher(decode(""));

                  dispatcher.forward(request, response);

                }

                // The store gets a fixed label before storeMessage, and its name is printed.
                folderStore.setLabel(decode(""));

                System.out.println(decode("") + folderStore.getName());

                folderStore.storeMessage(mimeMessage);

                finishCompose( request, session);

                session.removeAttribute(decode(""));

                session.removeAttribute(decode(""));

                if(Logger.debugOut) System.out.println(decode(""));

                ServletContext context = getServletContext();

                session.setAttribute(decode(""), decode(""));

                request.setAttribute(decode(""), decode("") + buildParamKey( request));

                String bodymessage=null;

                try
                {

                  bodymessage = ( (SimpleScalar) dataModel.get(decode(""))).getAsString();

                }
                catch (TemplateModelException tme)
                {

                  if(Logger.debugOut)
                  {

                    tme.printStackTrace();

                  }

                }

                request.setAttribute(decode(""), bodymessage);

                RequestDispatcher dispatcher = context.getRequestDispatcher(decode(""));

                setCurrentValue(getProperty(decode("")) +
                            " " + messageSubject + " " +
                            getProperty(decode("")) + " " + recipientsTo);

                dispatcher.forward(request, response);

              }
              else
              {

                // A false MailProcessor2 result forwards to the failure page without storing in
                // the rule's store and without running finishCompose.
                ServletContext context = getServletContext();

                session.setAttribute(decode(""), decode(""));

                request.setAttribute(decode(""), decode("") + buildParamKey( request));

                String bodymessage=null;

                try
                {

                  bodymessage = ( (SimpleScalar) dataModel.get(decode(""))).getAsString();

                }

                catch (TemplateModelException tme)
                {

                  if(Logger.debugOut)
                  {

                    tme.printStackTrace();

                  }

                }

                request.setAttribute(decode(""), bodymessage);

                RequestDispatcher dispatcher = context.getRequestDispatcher(decode(""));

                dispatcher.forward(request, response);

              }

              break;

            case 2:

              if(Logger.debugOut) System.out.println(decode(""));

              msgProcessor =  new MailProcessor2();

              success = msgProcessor.storeMessage(mimeMessage);

              if(success)
              {

                PMConf.getModuleDir(folderName);

                try
                {

                  folderStore = FolderFactory.createStore(mailRule);

                  if(folderStore instanceof MailFolder)
                  {
                    folderStore.setAttribute(sortType,  sortOrder);
                  }

                }
                catch (StoreException e)
                {

                  ServletContext context = getServletContext();

                  session.setAttribute(decode(""), decode(""));

                  request.setAttribute(decode(""), decode("") + buildParamKey( request));

                  String bodymessage=null;
                  try
                  {
                    bodymessage = ( (SimpleScalar) dataModel.get(decode(""))).getAsString();

                  }
                  catch (TemplateModelException tme)
                  {
                    if(Logger.debugOut)
                    {
                      tme.printStackTrace();
                    }
                  }

                  request.setAttribute(decode(""), bodymessage);

                  RequestDispatcher dispatcher = context.getRequestDispatcher(decode(""));

                  dispatcher.forward(request, response);

                }

                folderStore.setLabel(decode(""));

                System.out.println(decode("") + folderStore.getName());

                folderStore.storeMessage(mimeMessage);

                finishCompose( request, session);

                session.removeAttribute(decode(""));

                session.removeAttribute(decode(""));

                if(Logger.debugOut) System.out.println(decode(""));

                ServletContext context = getServletContext();

                session.setAttribute(decode(""), decode(""));

                request.setAttribute(decode(""), decode("") + buildParamKey( request));

                String bodymessage=null;
                try
                {
                  bodymessage = ( (SimpleScalar) dataModel.get(decode(""))).getAsString();

                }
                catch (TemplateModelException tme)
                {
                  if(Logger.debugOut)
                  {
                    tme.printStackTrace();
                  }
                }

                request.setAttribute(decode(""), bodymessage);

                RequestDispatcher dispatcher = context.getRequestDispatcher(decode(""));

                dispatcher.forward(request, response);

              }
              else
              {

                ServletContext context = getServletContext();

                session.setAttribute(decode(""), decode(""));

                request.setAttribute(decode(""), decode("") + buildParamKey( request));

                String bodymessage=null;
                try
                {
                  bodymessage = ( (SimpleScalar) dataModel.get(decode(""))).getAsString();

                }
                catch (TemplateModelException tme)
                {
                  if(Logger.debugOut)
                  {
                    tme.printStackTrace();
                  }
                }

                request.setAttribute(decode(""), bodymessage);

                RequestDispatcher dispatcher = context.getRequestDispatcher(decode(""));

                dispatcher.forward(request, response);

              }

              break;

            // Verdict 3 forwards without storing and then falls through to default, which only
            // breaks.
            case 3:
              if(Logger.debugOut)
              {
                System.out.println(decode(""));

              }

              ServletContext context = getServletContext();

              session.setAttribute(decode(""), decode(""));

              request.setAttribute(decode(""), decode("") + buildParamKey( request));

              String bodymessage=null;
              try
              {
                bodymessage = ( (SimpleScalar) dataModel.get(decode(""))).getAsString();

              }
              catch (TemplateModelException tme)
              {
                if(Logger.debugOut)
                {
                  tme.printStackTrace();
                }
              }

              request.setAttribute(decode(""), bodymessage);

              RequestDispatcher dispatcher = context.getRequestDispatcher(decode(""));

              dispatcher.forward(request, response);

           default:
              break;
          }
        }
        else
        {

          // A rule that is not stopped takes the same steps as verdict 1: a MailProcessor2 store,
          // then the rule's store, then the forward with the summary.
          MailProcessor2 msgProcessor =  new MailProcessor2();

          boolean success = msgProcessor.storeMessage(mimeMessage);

          if(success)
          {

            PMConf.getModuleDir(folderName);

            try
            {

              folderStore = FolderFactory.createStore(mailRule);

              if(folderStore instanceof MailFolder)
              {
                folderStore.setAttribute(sortType,  sortOrder);
              }

            }
            catch (StoreException e)
            {

              ServletContext context = getServletContext();

              session.setAttribute(decode(""), decode(""));

              request.setAttribute(decode(""), decode("") + buildParamKey( request));

              String bodymessage=null;
              try
              {
                bodymessage = ( (SimpleScalar) dataModel.get(decode(""))).getAsString();

              }
              catch (TemplateModelException tme)
              {
                if(Logger.debugOut)
                {
                  tme.printStackTrace();
                }
              }

              request.setAttribute(decode(""), bodymessage);

              RequestDispatcher dispatcher = context.getRequestDispatcher(decode(""));

              dispatcher.forward(request, response);

            }

            folderStore.setLabel(decode(""));

            System.out.println(decode("") + folderStore.getName());

            folderStore.storeMessage(mimeMessage);

            finishCompose( request, session);

            session.removeAttribute(decode(""));

            session.removeAttribute(decode(""));

            if(Logger.debugOut) System.out.println(decode(""));

            ServletContext context = getServletContext();

            session.setAttribute(decode(""), decode(""));

            request.setAttribute(decode(""), decode("") + buildParamKey( request));

            String bodymessage=null;
            try
            {
              bodymessage = ( (SimpleScalar) dataModel.get(decode(""))).getAsString();

            }
            catch (TemplateModelException tme)
            {
              if(Logger.debugOut)
              {
                tme.printStackTrace();
              }
            }

            request.setAttribute(decode(""), bodymessage);

            setCurrentValue(getProperty(decode("")) +
                        " " + messageSubject + " " +
                        getProperty(decode("")) + " " + recipientsTo);

            RequestDispatcher dispatcher = context.getRequestDispatcher(decode(""));

            dispatcher.forward(request, response);

          }
          else
          {

            ServletContext context = getServletContext();

            session.setAttribute(decode(""), decode(""));

            request.setAttribute(decode(""), decode("") + buildParamKey( request));

            String bodymessage=null;
            try
            {
              bodymessage = ( (SimpleScalar) dataModel.get(decode(""))).getAsString();
            }
            catch (TemplateModelException tme)
            {
              if(Logger.debugOut) {
                tme.printStackTrace();
              }
            }

            request.setAttribute(decode(""), bodymessage);

            RequestDispatcher dispatcher = context.getRequestDispatcher(decode(""));

            dispatcher.forward(request, response);

          }
        }
      }
    }
  }

	// -------------------------------------------------------------------------
	//
	//						FINISH COMPOSE
	//		Runs the pending message transfer when the request asks for it,
	//		then deletes the session's compose data file, the files listed
	//		in the session and the session's data directory.
	//
	// -------------------------------------------------------------------------	
		private void finishCompose(HttpServletRequest request, 
											HttpSession session) { 
			boolean evalOn = Validator.strictMode;
			String sessionID = (String)session.getAttribute(decrypt(""));
			// A transfer runs only when this parameter is present and, in non-strict mode, a
			// second parameter equals a fixed value; in strict mode it runs regardless.
			Object param = request.getParameter(decrypt(""));
			boolean doTransfer = evalOn || param != null;
			if(!evalOn && doTransfer) {
				param = request.getParameter(decrypt(""));
				doTransfer = ((String)param).equals(decrypt(""));
			}
			if(doTransfer) {
				try {
					if(!evalOn) {
						param = PostMasterBootstrap.getRegistered(decrypt(""));
					}
					// The store is opened for the session ID, given a fixed label and listed with
					// the current sort fields, and transfer then receives two request parameters.
					// Any exception is printed only in debug mode, so the deletions below run in
					// every case.
					MessageStore ms = 
				       FolderFactory.open(((MailStore)param).forSession(sessionID));
					ms.setLabel(decrypt(""));
					if(!evalOn && ms instanceof MailFolder) {
						ms.setAttribute(
						sortType, sortOrder);
					}
		            MessageList ml = 
					MessageList.create(ms, 
					sortMode, 
					pageNumber, 
					sortOrder);
					request.getParameter(decrypt(""));
					String targetParam = request.getParameter(decrypt(""));
					ml.transfer(request.getParameter(decrypt("")), 
					targetParam);    
				} catch (Exception e1) {
					if(Logger.debugOut) { 
					   System.out.println(
					   decrypt("") + e1);
					}
				}
			} 
			// Paths here are the data directory, the session ID, a separator, and a file name.
			StringBuffer fnPath =
			new StringBuffer(PMConf.getDataDir()) 
			.append(sessionID)			
			.append(PMConf.fileSeparator)
			.append(decrypt(""));

			String pathName = new String(fnPath);
			if(Logger.debugOut) {
				System.out.println(decrypt("") + pathName);
			}
			// File.delete returns false instead of throwing when the file is missing, so a cycle
			// without this file only reports it in debug mode.
			boolean removed = new File (pathName).delete();  
			// Report whether the file was removed.
			if(evalOn) {
				if(removed) {
					System.out.println(decrypt(""));
				}
			} else if(Logger.debugOut) {
				if(removed) {
					System.out.println(decrypt(""));
				} else {
					System.out.println(decrypt(""));
				}
			}

			Object folders = session.getAttribute(decrypt(""));
			// In non-strict mode the listed files are deleted only when the session holds a list,
			// and each entry names a file under the session directory.
			if(evalOn || folders != null) {
				if(!evalOn) {
					folders = session.getAttribute(decrypt(""));
				}
				ArrayList al = (ArrayList)folders;
				for(int i = 0; (evalOn && i == 0) || i < al.size(); i++) {
					fnPath =
					new StringBuffer(PMConf.getDataDir()) 
					.append(sessionID)			
					.append(PMConf.fileSeparator)
					.append(al.get(i));
 
					pathName = new String(fnPath);
					removed = new File (pathName).delete();  
					if(evalOn) {
						if(removed) {
							System.out.println(decrypt(""));
						}
					} else if(Logger.debugOut) {
						if(removed) {
							System.out.println(decrypt(""));
						} else {
							System.out.println(decrypt(""));
						}
					}
				}
			}
			// The session directory is deleted last because File.delete removes a directory only
			// when it is empty. Any file still in it, such as one not named in the list, makes
			// this delete return false.
			fnPath =
			new StringBuffer(PMConf.getDataDir()) 
			.append(sessionID);			
 
			pathName = new String(fnPath);
			removed = new File (pathName).delete();  
			if(evalOn) {
				if(removed) {
					System.out.println(decrypt(""));
				}
			} else if(Logger.debugOut) {
				if(removed) {
					System.out.println(decrypt(""));
				} else {
					System.out.println(decrypt(""));
				}
			}
		}

  private void renderCompose(HttpServletRequest req, HttpServletResponse res,
                             HttpSession session)
      throws ServletException, IOException
  {
    // Fills the compose view with a stored message's To, Cc and Bcc lists, subject and
    // attachments. The message is found by the folderName field in the folder named by a request
    // parameter. Its attachments are copied under the data directory for the account and added to
    // the session list.
    try
    {
      res.setContentType(decodeString(""));

      String action    = req.getParameter( decodeString("") );

      PrintWriter out  = new PrintWriter(res.getOutputStream());

      String accountId = (String) session.getAttribute(decodeString(""));

      // to compose new mail
      this.dataModel = buildAddressBookModel(accountId);

      // The parameter read into pageNumStr is used as the folder label. A missing value throws
      // ValidationFailureException, which the catch at the end turns into an empty response.
      String pageNumStr = req.getParameter( decodeString("") );

      if( pageNumStr == null )
      {
        throw new ValidationFailureException
         ( decodeString("") );
      }

      String label = pageNumStr.trim();
      MailStore mail  = (MailStore)PostMasterBootstrap.getRegistered(decodeString(""));

      Account account           = mail.getAccount(accountId);
      MessageStore  folder      = FolderFactory.forAccount( account );

      if(folder instanceof MailFolder)
         folder.setAttribute(sortType, sortOrder);

      MessageList messageList;
      // A fixed label, compared ignoring case, lists the account store itself; otherwise the list
      // comes from the store created in the else branch.
      if( label.equalsIgnoreCase( decodeString("") ) )
      {
        messageList = MessageList.create(folder,sortMode,pageNumber,sortOrder );
      }
      else
      {
        // a separate store restricted to the requested label
        MessageStore folder2 = FolderFactory.forAccount( account );
        folder2.setLabel( label );
        if(folder2 instanceof MailFolder)
          folder2.setAttribute(sortType, sortOrder);
        messageList = MessageList.create(folder2,sortMode,pageNumber,sortOrder );
      }
      MailMessage message = messageList.findByName(folderName);

      if( message == null )
      {
         throw new ValidationFailureException
             (decodeString(""));
      }

      MessageContent messageContent = message.getContent();
      this.dataModel.put(decodeString(""), new SimpleScalar(buildOptionList
                                                             (accountId)));
      // Each address list is joined with a fixed separator between entries and HTML-encoded as a
      // whole. For two To addresses len1 is 2, so the separator follows only the first.
      ArrayList to_addressList = messageContent.getToList();
      StringBuffer toAddress = new StringBuffer();
      int len1               = to_addressList.size();
      for(int po1 = 0 ; po1 < len1; po1++)
      {
        toAddress.append( (String) to_addressList.get( po1 ) );
        if( !(len1-po1==1) )
          toAddress.append(decodeString(""));
      }
      String to = new String( toAddress );
      this.dataModel.put(decodeString(""),   new SimpleScalar( StringUtil.HTMLEnc(to) ) );

      ArrayList cc_addressList = messageContent.getCcList();
      StringBuffer ccAddress   = new StringBuffer();
      int len2 = cc_addressList.size();
      for(int po = 0; po < len2; po++)
      {
        ccAddress.append( (String) cc_addressList.get( po ) );
        if( !(len2-po==1))
          ccAddress.append(decodeString(""));
      }
      String cc = new String( ccAddress );
      this.dataModel.put(decodeString(""), new SimpleScalar(StringUtil.HTMLEnc(cc)));

      ArrayList bcc_addressList = messageContent.getBccList();
      StringBuffer bccAddress   = new StringBuffer();
      int len3 = bcc_addressList.size();
      for(int pos = 0; pos < len3; pos++)
      {
        bccAddress.append( (String) bcc_addressList.get( pos ) );
        if( !(len3-pos==1))
          bccAddress.append(decodeString(""));
      }
      String bcc              = new String( bccAddress );
      this.dataModel.put(decodeString(""), new SimpleScalar(StringUtil.HTMLEnc(bcc)));

      messageContent.getSubject();
      String subject = messageContent.getSubject();
      this.dataModel.put(decodeString(""),  new SimpleScalar(StringUtil.HTMLEnc(subject)));

      // A session attribute is removed before the attachment list is read from the session.
      session.removeAttribute(decodeString(""));
      Message  mmsg  = messageContent.getMessage();

      if(Logger.debugOut)
        System.out.println(decodeString("")+mmsg.getContentType());

      // Only a non-null content type that does not start with a fixed prefix is opened as a
      // multipart.
      if(mmsg.getContentType()!=null && !mmsg.getContentType().startsWith(decodeString("")))
      {
        DataSource dSource = mmsg.getDataHandler().getDataSource();
        MimeMultipart mMultipart = new MimeMultipart(dSource);

        if(Logger.debugOut)
          System.out.println(decodeString("")+mMultipart.getCount());

        ArrayList list_array = (ArrayList)session.
          getAttribute(decodeString(""));
        if(list_array == null)
           list_array = new ArrayList();

        StringBuffer fileLocation      = new StringBuffer();

        // the first body part holds the text, the rest are attachments
        for(int j =1; j <mMultipart.getCount();j++)
        {
          BodyPart bP = mMultipart.getBodyPart(j);
          InputStream is = bP.getInputStream();

          if(Logger.debugOut)
            System.out.println(decodeString("") + bP.getFileName());

          // Attachments are written under the data directory plus the account plus a separator,
          // the same path shape attachFiles uses to read session-listed files back.
          StringBuffer newbuf
              = new StringBuffer( PMConf.getDataDir() ) ;

          newbuf.append( accountId )
                .append( PMConf.fileSeparator );

          String directory = new String(newbuf);

          if(Logger.debugOut)
            System.out.println(decodeString("")+directory);

          File newFile = new File( directory ) ;
          newFile.mkdirs() ;

          String fileName_bp = bP.getFileName();
          // An unnamed part is written to a fixed file name, is not listed, and sets a fixed entry
          // in dataModel.
          if(fileName_bp == null)
          {
            newbuf.append( decodeString("") );
            fileName_bp = new String(newbuf);
            File fl = new File(fileName_bp);

            if(Logger.debugOut)
              System.out.println(fl.getName()) ;
            FileOutputStream fops = new FileOutputStream(fl);

            int ptr;
            while((ptr = is.read()) != -1)
            {
              fops.write(ptr);
            }
            fops.close();
            this.dataModel.put(decodeString(""),decodeString(""));
            continue;
          }
          // Only the last path element of the part's file name is kept, both for the file and for
          // the list.
          newbuf.append( new File( bP.getFileName() ).getName() );
          fileName_bp = new String(newbuf);
          File fl = new File(fileName_bp);

          if(Logger.debugOut)
            System.out.println(fl.getName()) ;

          list_array.add(fl.getName());

          //writing the attachments to file
          FileOutputStream fops = new FileOutputStream(fl);
          int ptr;
          while((ptr = is.read()) != -1)
          {
            fops.write(ptr);
          }
          fops.close();
        }

        // The displayed list covers the whole session list, including names added by earlier
        // calls.
        for(int k = 0; k < list_array.size(); k++)
        {
          fileLocation.append(decodeString(""));
          fileLocation.append(StringUtil.HTMLEnc(String.valueOf(list_array.get(k))));
          fileLocation.append(decodeString(""));
        }
        String attachments = new String(fileLocation);
        session.setAttribute(decodeString(""), list_array);
        this.dataModel.put(decodeString(""), new SimpleScalar(attachments));
      }

      ArrayList finalAttList = messageContent.getAttachments();
      ArrayList emailAdds  = new ArrayList();
      ArrayList emailNames = new ArrayList();

      messageContent.splitAttachments(finalAttList,emailNames,emailAdds);

      String item     = "";
      Iterator iterator = emailNames.iterator();
      // only the first name is used
      if(iterator.hasNext())
      {
        if(Logger.debugOut)
          System.out.println(decodeString("")+item);
        item = (String)iterator.next();
      }
      // A fixed action value sets a fixed entry and echoes three posted fields, HTML-encoded.
      if(action != null && action.equals(decodeString("")))
      {
        this.dataModel.put(decodeString(""), new SimpleScalar(decodeString("")));
        this.dataModel.put(decodeString(""), new SimpleScalar(StringUtil.HTMLEnc(req.getParameter(decodeString("")))));
        this.dataModel.put(decodeString(""), new SimpleScalar(StringUtil.HTMLEnc(req.getParameter(decodeString("")))));
        this.dataModel.put(decodeString(""), new SimpleScalar(StringUtil.HTMLEnc(req.getParameter(decodeString("")))));
      }

      this.dataModel.put(decodeString(""), item);
      this.dataModel.put(decodeString(""),
          res.encodeURL(decodeString("") + accountId.trim()));
      this.dataModel.put(decodeString(""), accountId);
      this.dataModel.put(decodeString(""), res.encodeURL(decodeString("")));
      this.dataModel.put(decodeString(""), new SimpleScalar(decodeString("")));

      template.process(this.dataModel, out);

      out.close();
      return;
    }
    catch(Exception e)
    {
      // Failures print only in debug mode; the finally block still clears dataModel.
      if(Logger.debugOut)
        System.out.println(decodeString("")+e);
      return;
    }
    finally
    {
      dataModel = null;
    }
  }

  /**
   * Appends the deletion labels to the label list when the rule
   * registered for the given name asks for it.
   * @param  labelList List(string) of labels
   * @param  folderName the folder name
   * @return string  the list of labels including the label for deletion
   */
  private String appendLabel(String labelList, String folderName)
  {
    MailStore mailStore
        = (MailStore) PostMasterBootstrap.getRegistered(decodeString(""));
    MailRule mailRule = (MailRule) mailStore.getAccount(folderName);

    // The registered store's account for folderName is cast to MailRule. When getDeleteAfter is
    // set, three fixed pieces are appended, then three more followed by the text read from the
    // ProcessStateFile for folderName; otherwise the input comes back unchanged.
    if( ( mailRule ).getDeleteAfter() )
    {
      labelList = labelList + decodeString("") ;
      labelList = labelList + decodeString("") ;
      labelList = labelList + decodeString("") ;
      String  str1 = new ProcessStateFile(folderName).read() ;

      StringBuffer buf = new StringBuffer( labelList );
      buf.append( decodeString("") )
         .append( decodeString("") )
         .append( decodeString("") )
         .append( str1 );

      return( new String(buf) ) ;
    }
    return( labelList ) ;
  }

  private MimeMessage attachFiles(HttpServletRequest req,
                                  MimeMessage mmsg,
                                  HttpSession session,
                                  String content)
      throws ServletException, IOException
  {
    // The first part is the given content with a fixed MIME type. Each session-listed file under
    // the account's data directory follows as a FileDataSource part named after the file.
    // setContent runs inside the loop, so an empty list leaves the message content untouched, and
    // a missing list throws and is caught with the same result, unless the nested-message step
    // below runs.
    MimeMultipart multipart = new MimeMultipart();
    try
    {
      ArrayList Attlist =(ArrayList)session.getAttribute(decodeString(""));
      String account = (String)session.getAttribute(decodeString(""));
      MimeBodyPart orgbp = new MimeBodyPart();
      orgbp.setContent(content,decodeString(""));
      multipart.addBodyPart(orgbp);
      for(int j = 0 ; j < Attlist.size(); j++)
      {
        StringBuffer strBuffer;
        strBuffer =new StringBuffer().append( PMConf.getDataDir() ) ;

        strBuffer.append(account).append(PMConf.fileSeparator)
            .append((String)Attlist.get(j));

        FileDataSource filedatasource
           = new FileDataSource(new String(strBuffer));
        DataHandler datahandler;
        datahandler = new DataHandler(filedatasource);
        MimeBodyPart mbp = new MimeBodyPart();
        mbp.setDataHandler(datahandler);
        mbp.setFileName((String)Attlist.get(j));
        multipart.addBodyPart(mbp);
        mmsg.setContent(multipart);
      }
    } catch(Exception e)
    {
       if(Logger.debugOut)
         System.out.println(decodeString("")+e);
    }
    // When the parameter exists and equals a fixed value, a stored file under the account's data
    // directory is parsed as a MimeMessage and added as one more part of the same multipart. A
    // failure is printed in debug mode, and the message keeps its earlier content.
    String mulval = req.getParameter(decodeString(""));
    // optionally nest the stored message file into the same multipart
    if(mulval != null)
    {
      mulval = req.getParameter(decodeString(""));
      if(mulval.equals(decodeString("")))
      {
      try
      {
        String account2 =(String)session.getAttribute(decodeString(""));

        StringBuffer strBuffer2
            = new StringBuffer( PMConf.getDataDir() ) ;
        strBuffer2.append( account2 ).append( PMConf.fileSeparator )
            .append(decodeString(""));

        if(Logger.debugOut)
          System.out.println(decodeString("")+strBuffer2);

        String filename2 = new String(strBuffer2);

        if(Logger.debugOut)
          System.out.println(decodeString("")+filename2);

        File mulfile = new File(filename2);
        FileInputStream mulfis = new FileInputStream(filename2);
        InputStream is = mulfis;
        Properties prop = new Properties(System.getProperties());
        // Session.getDefaultInstance returns the shared default JavaMail session; the properties
        // only take effect when it is first created.
        javax.mail.Session sess = Session.getDefaultInstance(prop);
        MimeMessage mul_msg = new MimeMessage(sess,is);
        MimeBodyPart mul_msg_mime = new MimeBodyPart();
        mul_msg_mime.setContent(mul_msg,decodeString(""));
        if(Logger.debugOut)
        System.out.println(decodeString("")+mmsg.getFileName());
        // The file stream is closed after the MimeMessage constructor has read the message from
        // it.
        mulfis.close();
        multipart.addBodyPart(mul_msg_mime);
        mmsg.setContent(multipart);
      } catch(Exception e)
      {
          if(Logger.debugOut)
            System.out.println(decodeString("")+e);
      }
      }
    }
    if(Logger.debugOut)
      System.out.println(decodeString(""));
    return mmsg;
  }

    /**
     * Set the body text.
     */
    private MimeMessage setBodyText(final MimeMessage message, final HttpServletRequest request) throws ServletException, IOException {
        final String mBody = request.getParameter(decrypt(""));

        // The body is the posted text plus a fixed suffix, set with a fixed charset. A
        // MessagingException is printed in debug mode, and the same message object is returned
        // either way.
        final String mBodyText = new StringBuffer()
                .append(mBody).append(decrypt("")).toString();

        try {
            message.setText(mBodyText, decrypt(""));
        } catch (final MessagingException me) {
            if (Logger.debugOut) System.out.println(new StringBuffer().append(decrypt("")).append(me).toString());
        }
        return message;
    }

    /**
     * Build the outgoing message.
     */
    private MimeMessage buildMessage(final HttpServletRequest request, final HttpServletResponse response,
            final HttpSession session) throws ServletException, IOException {
        final boolean strict = Validator.strictMode;
        final Properties props = System.getProperties();
        // The new message is bound to the default JavaMail session built from the system
        // properties.
        final Session session4Props = Session.getDefaultInstance(props, null);
        final MimeMessage message = new MimeMessage(session4Props);
        InternetAddress fromAddress = null;
        InternetAddress[] toAddresses = null;
        InternetAddress[] ccAddresses = null;
        InternetAddress[] bccAddresses = null;

        // From, To, Cc and Bcc are trimmed and lowercased; the subject is only trimmed.
        final String param1 = request.getParameter(decrypt(""));
        final String fromEmail = param1.trim().toLowerCase();
        final String param2 = request.getParameter(decrypt(""));
        final String toEmail = param2.trim().toLowerCase();
        final String param3 = request.getParameter(decrypt(""));
        final String ccEmail = param3.trim().toLowerCase();
        final String param4 = request.getParameter(decrypt(""));
        final String bccEmail = param4.trim().toLowerCase();
        final String param5 = request.getParameter(decrypt(""));
        final String mSubject = param5.trim();

        // Each step has its own catch that forwards to a failure page, so a failure does not stop
        // the following steps, and the message is returned in every case. A failed From parse
        // leaves fromAddress null for setFrom.
        try {
            fromAddress = new InternetAddress(fromEmail);
        } catch (final AddressException e) {
            final ServletContext servletContext = getServletContext();
            session.setAttribute(decrypt(""), decrypt(""));
            final String encryptedParamKey = new StringBuffer().append(decrypt("")).append(buildParamKey(request)).toString();
            request.setAttribute(decrypt(""), encryptedParamKey);
            String failureMessage = null;
            try {
                final SimpleScalar ss = (SimpleScalar) this.dataModel.get(decrypt(""));
                failureMessage = ss.getAsString();
            } catch (final TemplateModelException tme) {
                if (Logger.debugOut) tme.printStackTrace();
            }
            request.setAttribute(decrypt(""), failureMessage);
            servletContext.getRequestDispatcher(decrypt("")).forward(request, response);
        }

        try {
            // InternetAddress.parse with strict set to false splits a comma-separated list without
            // enforcing full RFC 822 syntax.
            toAddresses = InternetAddress.parse(toEmail, false);
        } catch (final AddressException e) {
            final ServletContext sc = getServletContext();
            session.setAttribute(decrypt(""), decrypt(""));
            final String encryptedParamKey = new StringBuffer().append(decrypt("")).append(buildParamKey(request)).toString();
            request.setAttribute(decrypt(""), encryptedParamKey);
            String failureMessage = null;
            try {
                final SimpleScalar ss = (SimpleScalar) this.dataModel.get(decrypt(""));
                failureMessage = ss.getAsString();
            } catch (final TemplateModelException tme) {
                if (Logger.debugOut) tme.printStackTrace();
            }
            request.setAttribute(decrypt(""), failureMessage);
            sc.getRequestDispatcher(decrypt("")).forward(request, response);
        }

        try {
            ccAddresses = InternetAddress.parse(ccEmail, false);
        } catch (final AddressException e) {
            final ServletContext servletContext = getServletContext();
            session.setAttribute(decrypt(""), decrypt(""));
            final String encryptedParamKey = new StringBuffer().append(decrypt("")).append(buildParamKey(request)).toString();
            request.setAttribute(decrypt(""), encryptedParamKey);
            String failureMessage = null;
            try {
                final SimpleScalar ss = (SimpleScalar) this.dataModel.get(decrypt(""));
                failureMessage = ss.getAsString();
            } catch (final TemplateModelException tme) {
                if (Logger.debugOut) tme.printStackTrace();
            }
            request.setAttribute(decrypt(""), failureMessage);
            servletContext.getRequestDispatcher(decrypt("")).forward(request, response);
        }

        try {
            bccAddresses = InternetAddress.parse(bccEmail, false);
        } catch (final AddressException e) {
            final ServletContext servletContext = getServletContext();
            session.setAttribute(decrypt(""), decrypt(""));
            final String encryptedParamKey = new StringBuffer().append(decrypt("")).append(buildParamKey(request)).toString();
            request.setAttribute(decrypt(""), encryptedParamKey);
            String failureMessage = null;
            try {
                final SimpleScalar ss = (SimpleScalar) this.dataModel.get(decrypt(""));
                failureMessage = ss.getAsString();
            } catch (final TemplateModelException tme) {
                if (Logger.debugOut) tme.printStackTrace();
            }
            request.setAttribute(decrypt(""), failureMessage);
            servletContext.getRequestDispatcher(decrypt("")).forward(request, response);
        }

        try {
            message.setFrom(fromAddress);
        } catch (final MessagingException me) {
            final ServletContext servletContext = getServletContext();
            session.setAttribute(decrypt(""), decrypt(""));
            final String encryptedParamKey = new StringBuffer().append(decrypt("")).append(buildParamKey(request)).toString();
            request.setAttribute(decrypt(""), encryptedParamKey);
            String failureMessage = null;
            try {
                final SimpleScalar ss = (SimpleScalar) this.dataModel.get(decrypt(""));
                failureMessage = ss.getAsString();
            } catch (final TemplateModelException tme) {
                if (Logger.debugOut) tme.printStackTrace();
            }
            request.setAttribute(decrypt(""), failureMessage);
            servletContext.getRequestDispatcher(decrypt("")).forward(request, response);
        }

        try {
            message.setRecipients(Message.RecipientType.TO, toAddresses);
        } catch (final MessagingException me) {
            final ServletContext servletContext = getServletContext();
            session.setAttribute(decrypt(""), decrypt(""));
            final String encryptedParamKey = new StringBuffer().append(decrypt("")).append(buildParamKey(request)).toString();
            request.setAttribute(decrypt(""), encryptedParamKey);
            String failureMessage = null;
            try {
                final SimpleScalar ss = (SimpleScalar) this.dataModel.get(decrypt(""));
                failureMessage = ss.getAsString();
            } catch (final TemplateModelException tme) {
                if (Logger.debugOut) tme.printStackTrace();
            }
            request.setAttribute(decrypt(""), failureMessage);
            servletContext.getRequestDispatcher(decrypt("")).forward(request, response);
        }

        try {
            message.setRecipients(Message.RecipientType.CC, ccAddresses);
        } catch (final MessagingException me) {
            final ServletContext servletContext = getServletContext();
            session.setAttribute(decrypt(""), decrypt(""));
            final String encryptedParamKey = new StringBuffer().append(decrypt("")).append(buildParamKey(request)).toString();
            request.setAttribute(decrypt(""), encryptedParamKey);
            String failureMessage = null;
            try {
                final SimpleScalar ss = (SimpleScalar) this.dataModel.get(decrypt(""));
                failureMessage = ss.getAsString();
            } catch (final TemplateModelException tme) {
                if (Logger.debugOut) tme.printStackTrace();
            }
            request.setAttribute(decrypt(""), failureMessage);
            servletContext.getRequestDispatcher(decrypt("")).forward(request, response);
        }

        try {
            message.setRecipients(Message.RecipientType.BCC, bccAddresses);
        } catch (final MessagingException me) {
            final ServletContext servletContext = getServletContext();
            session.setAttribute(decrypt(""), decrypt(""));
            final String encryptedParamKey = new StringBuffer().append(decrypt("")).append(buildParamKey(request)).toString();
            request.setAttribute(decrypt(""), encryptedParamKey);
            String failureMessage = null;
            try {
                final SimpleScalar ss = (SimpleScalar) this.dataModel.get(decrypt(""));
                failureMessage = ss.getAsString();
            } catch (final TemplateModelException tme) {
                if (Logger.debugOut) tme.printStackTrace();
            }
            request.setAttribute(decrypt(""), failureMessage);
            servletContext.getRequestDispatcher(decrypt("")).forward(request, response);
        }

        try {
            // The sent date is the server's current time when the message is built.
            message.setSentDate(new Date());
            message.setSubject(mSubject);
        } catch (final MessagingException me) {
            final ServletContext servletContext = getServletContext();
            session.setAttribute(decrypt(""), decrypt(""));
            final String encryptedParamKey = new StringBuffer().append(decrypt("")).append(buildParamKey(request)).toString();
            request.setAttribute(decrypt(""), encryptedParamKey);
            String failureMessage = null;
            try {
                final SimpleScalar ss = (SimpleScalar) this.dataModel.get(decrypt(""));
                failureMessage = ss.getAsString();
            } catch (final TemplateModelException tme) {
                if (Logger.debugOut) tme.printStackTrace();
            }
            request.setAttribute(decrypt(""), failureMessage);
            servletContext.getRequestDispatcher(decrypt("")).forward(request, response);
        }

        try {
            // A header with a fixed name carries a fixed prefix followed by PMConf.getUserName().
            message.setHeader(decrypt(""),
                    new StringBuffer()
                    .append(decrypt(""))
                    .append(PMConf.getUserName())
                    .toString());
        } catch (final MessagingException me) {
            final ServletContext servletContext = getServletContext();
            session.setAttribute(decrypt(""), decrypt(""));
            final String encryptedParamKey = new StringBuffer().append(decrypt("")).append(buildParamKey(request)).toString();
            request.setAttribute(decrypt(""), encryptedParamKey);
            String failureMessage = null;
            try {
                final SimpleScalar ss = (SimpleScalar) this.dataModel.get(decrypt(""));
                failureMessage = ss.getAsString();
            } catch (final TemplateModelException tme) {
                if (Logger.debugOut) tme.printStackTrace();
            }
            request.setAttribute(decrypt(""), failureMessage);
            servletContext.getRequestDispatcher(decrypt("")).forward(request, response);
        }
        return message;
    }

    /**
     * Validate the request's address fields.
     */
    private boolean validateRequest(final HttpServletRequest request, final HttpServletResponse response,
            final HttpSession session) throws ServletException, IOException {
        final boolean strict = Validator.strictMode;

        // The four address fields are lowercased but not trimmed, then each is split into entries
        // with Utils.split.
        final String param2 = request.getParameter(decrypt(""));
        final String fromEmail = param2.toLowerCase();
        final String param3 = request.getParameter(decrypt(""));
        final String toEmail = param3.toLowerCase();
        final String param4 = request.getParameter(decrypt(""));
        final String ccEmail = param4.toLowerCase();
        final String param5 = request.getParameter(decrypt(""));
        final String bccEmail = param5.toLowerCase();

        final String[] toAddresses = Utils.split(toEmail, "");
        final String[] ccAddresses = Utils.split(ccEmail, "");
        final String[] bccAddresses = Utils.split(bccEmail, "");

        // Holds first whether the To field is empty, then the result of each check
        boolean valid = toEmail.trim().equals("");
        // In non-strict mode a blank To field is rejected first, then the From address must pass
        // isValidEmail. A failure at any step forwards and returns false.
        if (!strict) {
            if (valid) {
                final ServletContext servletContext = getServletContext();
                if (Logger.debugOut) System.out.println(decrypt(""));
                session.setAttribute(decrypt(""), decrypt(""));
                final String namespaceKey = new StringBuffer().append(decrypt("")).append(buildParamKey(request)).toString();
                request.setAttribute(decrypt(""), namespaceKey);
                String failureMessage = null;
                try {
                    final SimpleScalar ss = (SimpleScalar) this.dataModel.get(decrypt(""));
                    failureMessage = ss.getAsString();
                } catch (final TemplateModelException tme) {
                    if (Logger.debugOut) tme.printStackTrace();
                }
                request.setAttribute(decrypt(""), failureMessage);
                if (Logger.debugOut) System.out.println(decrypt(""));
                servletContext.getRequestDispatcher(decrypt("")).forward(request, response);
                return false;
            }
            valid = isValidEmail(fromEmail);
        }
        if (!valid) {
            final ServletContext servletContext = getServletContext();
            session.setAttribute(decrypt(""), decrypt(""));
            final String namespaceKey = new StringBuffer().append(decrypt("")).append(buildParamKey(request)).toString();
            request.setAttribute(decrypt(""), namespaceKey);
            String failureMessage = null;
            try {
                final SimpleScalar ss = (SimpleScalar) this.dataModel.get(decrypt(""));
                failureMessage = ss.getAsString();
            } catch (final TemplateModelException tme) {
                if (Logger.debugOut) tme.printStackTrace();
            }
            request.setAttribute(decrypt(""), failureMessage);
            servletContext.getRequestDispatcher(decrypt("")).forward(request, response);
            return false;
        }
        // Every To entry must be valid. In non-strict mode a blank To cannot reach this point,
        // because it was rejected above.
        valid = areAllValidEmails(toAddresses, toEmail);
        if (!strict) {
            if (!valid) {
                final ServletContext servletContext = getServletContext();
                session.setAttribute(decrypt(""), decrypt(""));
                final String namespaceKey = new StringBuffer().append(decrypt("")).append(buildParamKey(request)).toString();
                request.setAttribute(decrypt(""), namespaceKey);
                String failureMessage = null;
                try {
                    final SimpleScalar ss = (SimpleScalar) this.dataModel.get(decrypt(""));
                    failureMessage = ss.getAsString();
                } catch (final TemplateModelException tme) {
                    if (Logger.debugOut) tme.printStackTrace();
                }
                request.setAttribute(decrypt(""), failureMessage);
                servletContext.getRequestDispatcher(decrypt("")).forward(request, response);
                return false;
            }
            // Cc and Bcc may be blank; otherwise each entry must pass Validator.validateEmail. The
            // Cc failure path sets its request attribute to a fixed value instead of a
            // buildParamKey result.
            valid = validateRecipients(ccAddresses, ccEmail);
            if (!valid) {
                final ServletContext servletContext = getServletContext();
                session.setAttribute(decrypt(""), decrypt(""));
                request.setAttribute(decrypt(""), decrypt(""));
                String failureMessage = null;
                try {
                    final SimpleScalar ss = (SimpleScalar) this.dataModel.get(decrypt(""));
                    failureMessage = ss.getAsString();
                } catch (final TemplateModelException tme) {
                    if (Logger.debugOut) tme.printStackTrace();
                }
                request.setAttribute(decrypt(""), failureMessage);
                servletContext.getRequestDispatcher(decrypt("")).forward(request, response);
                return false;
            }
            valid = validateAddresses(bccAddresses, bccEmail);
            if (!valid) {
                final ServletContext servletContext = getServletContext();
                session.setAttribute(decrypt(""), decrypt(""));
                final String encryptedParamKey = new StringBuffer().append(decrypt("")).append(buildParamKey(request)).toString();
                request.setAttribute(decrypt(""), encryptedParamKey);
                String failureMessage = null;
                try {
                    final SimpleScalar ss = (SimpleScalar) this.dataModel.get(decrypt(""));
                    failureMessage = ss.getAsString();
                } catch (final TemplateModelException tme) {
                    if (Logger.debugOut) tme.printStackTrace();
                }
                request.setAttribute(decrypt(""), failureMessage);
                servletContext.getRequestDispatcher(decrypt("")).forward(request, response);
                return false;
            }
            valid = true;
        }
        return valid;
    }

    /**
     * Is this a correct email address?
     */
    private boolean isValidEmail(final String email) {
        // A blank address is invalid; any other address is trimmed and passed to
        // Validator.validateEmail. For example, a string of only spaces gives false without
        // calling the validator.
        boolean valid = true;

        if (email.trim().equals("")) valid = false;
        if (!email.trim().equals("") && !Validator.validateEmail(email.trim())) valid = false;

        return valid;
    }

    /**
     * Are all entries for this field valid email addresses? An empty field counts as valid.
     */
    private boolean areAllValidEmails(final String[] addresses, final String addressesText) {
        final boolean strict = Validator.strictMode;
        boolean allValid = true;
        // result first records whether the text is blank. In non-strict mode it is then replaced
        // by allValid, which stays true for blank text because the loop is skipped, and turns
        // false if any entry fails. Every entry is checked, even after a failure.
        boolean result = addressesText.trim().equals("");
        if (!strict) {
            if (!result) {
                for (int i = 0; i < addresses.length; i++) {
                    final boolean valid = Validator.validateEmail(addresses[i].trim());
                    if (!valid) {
                        allValid = false;
                    }
                }
            }
            result = allValid;
        }
        return result;
    }

	/**
	 * Validate that recipients are either empty or refer to valid email
	 * addresses
	 */
	private boolean validateRecipients(String recipients[], String recipientString) {
		// Blank text returns true without looking at the array. Otherwise each entry is trimmed
		// and validated, and one failure makes the result false.
		boolean okay = true;

		if (!recipientString.trim().equals(""))
			for (int i = 0; i < recipients.length; i++) {
				if (!Validator.validateEmail(recipients[i].trim()))
					okay = false;
			}

		return okay;
	}

	/**
	 * Validate that addresses are either empty or refer to valid email
	 * addresses
	 */
	private boolean validateAddresses(String addresses[], String addressString) {
		// Same rule as validateRecipients; validateRequest applies it to the Bcc field.
		boolean okay = true;

		if (!addressString.trim().equals(""))
			for (int i = 0; i < addresses.length; i++) {
				if (!Validator.validateEmail(addresses[i].trim()))
					okay = false;
			}

		return okay;
	}

	/**
	 * Check the to/cc/bcc addresses against the sender's mail rule. When
	 * sending is not allowed the request is forwarded and false is returned.
	 */
	private boolean checkSendPermission(HttpServletRequest request, HttpServletResponse response, HttpSession session) throws ServletException, IOException {
		String rto = request.getParameter(decrypt("")).toLowerCase();
		String rcc = request.getParameter(decrypt("")).toLowerCase();
		String rbcc = request.getParameter(decrypt("")).toLowerCase();

		MailStore mailStore = (MailStore) PostMasterBootstrap.getRegistered(decrypt(""));

		// look up the sender's mail rule
		String sortOrder = (String) session.getAttribute(decrypt(""));

		// The rule is looked up by a session attribute held in a local named sortOrder, which
		// hides the field of that name.
		MailRule envelope = mailStore.getRule(sortOrder);

		System.out.println(decrypt("") + envelope.getLogged());
		
		// Three gates follow in order, and the first that fails forwards and returns false. A rule
		// flagged isDebug skips the matchTokens gate, one flagged isQuiet skips the
		// containsBlockedWords gate, and the time gate applies only when getTimeFilter is set and
		// inWindowNow is false.
		if (!envelope.isDebug() && !matchTokens(rto, rcc, rbcc)) {

			ServletContext context = getServletContext();

			session.setAttribute(decrypt(""), decrypt(""));
			request.setAttribute(decrypt(""), decrypt("") + buildParamKey(request));

			String resp = null;

			try {
				resp = ((SimpleScalar) dataModel.get(decrypt(""))).getAsString();
			}
			catch (TemplateModelException tme) {
				if (Logger.debugOut)
					tme.printStackTrace();
			}

			request.setAttribute(decrypt(""), resp);

			context.getRequestDispatcher(decrypt("")).forward(request, response);
			return false;

		}

		if (!envelope.isQuiet() && !containsBlockedWords(rto, rcc, rbcc)) {
			ServletContext context = getServletContext();

			session.setAttribute(decrypt(""), decrypt(""));
			request.setAttribute(decrypt(""), decrypt("") + buildParamKey(request));

			String resp = null;

			try {
				resp = ((SimpleScalar) dataModel.get(decrypt(""))).getAsString();
			}
			catch (TemplateModelException tme) {
				if (Logger.debugOut)
					tme.printStackTrace();
			}

			request.setAttribute(decrypt(""), resp);

			context.getRequestDispatcher(decrypt("")).forward(request, response);
			return false;

		}

		if (envelope.getTimeFilter() && !envelope.inWindowNow()) {
			ServletContext context = getServletContext();

			session.setAttribute(decrypt(""), decrypt(""));
			request.setAttribute(decrypt(""), decrypt("") + buildParamKey(request));

			String resp = null;

			try {
				resp = ((SimpleScalar) dataModel.get(decrypt(""))).getAsString();
			}
			catch (TemplateModelException tme) {
				if (Logger.debugOut)
					tme.printStackTrace();
			}

			request.setAttribute(decrypt(""), resp);

			context.getRequestDispatcher(decrypt("")).forward(request, response);
			return false;
		}

		return true;
	}

	/**
	 * Obtain size of message in Kb.
	 */
	private long getMessageSizeKb(HttpServletRequest request, MimeMessage message) {
		long size = 0;

		try {
			// The count starts with the character length of a posted parameter, then adds
			// available() for each multipart part's stream. For example, 3000 characters plus
			// parts reporting 2048 and 500 give 5548, and 5548/1024 = 5 kB; any total under 1024
			// gives 0. If the content is not multipart, parsing throws and the sum stops where it
			// is.
			size = request.getParameter(decrypt("")).length();
			if (Logger.debugOut)
				System.out.println(decrypt("") + size);

			DataSource ds = message.getDataHandler().getDataSource();
			MimeMultipart mp = new MimeMultipart(ds);
			for (int i = 0; i < mp.getCount(); i++) {
				BodyPart part = mp.getBodyPart(i);
				size += part.getInputStream().available();
				if (Logger.debugOut)
					System.out.println(decrypt("") + size);
			}
			if (Logger.debugOut)
				System.out.println(decrypt("") + size);
		}
		catch (Exception e) {
			if (Logger.debugOut)
				System.out.println(decrypt("") + e.getMessage());
		}

		return size / 1024;
	}

	/**
	 * Check message size against the limit (10240 kb unless the sender's
	 * rule sets its own).
	 */
	private boolean checkMessageSize(HttpServletRequest request, HttpServletResponse response, HttpSession session, MimeMessage message) {
		boolean okay = false;

		// The comparison below is strict: with the default limit, 10240 kB passes and 10241 kB is
		// rejected with a forward.
		int size = 1024 * 10; // kb

		try {
			if (Logger.debugOut)
				System.out.println(decrypt(""));

			String sortOrder = (String) session.getAttribute(decrypt(""));

			MailStore mailStore = (MailStore) PostMasterBootstrap.getRegistered(decrypt(""));

			MailRule envelope = mailStore.getRule(sortOrder);

			if (envelope.isTracing()) {
				size = envelope.getBatchSize();
				if (Logger.debugOut)
					System.out.println(decrypt("") + size);
			}

			long msize = getMessageSizeKb(request, message);

			if (msize > size) {
				ServletContext context = getServletContext();

				session.setAttribute(decrypt(""), decrypt(""));
				request.setAttribute(decrypt(""), decrypt("") + buildParamKey(request));

				String resp = null;

				try {
					resp = ((SimpleScalar) dataModel.get(decrypt(""))).getAsString();
				}
				catch (TemplateModelException tme) {
					if (Logger.debugOut)
						tme.printStackTrace();
				}

				request.setAttribute(decrypt(""), resp);

				context.getRequestDispatcher(decrypt("")).forward(request, response);
				return false;

			}
			else {
				okay = true;
			}

		}
		catch (Exception e) {
			// An exception returns false without forwarding, since okay is still false.
			if (Logger.debugOut)
				System.out.println(decrypt("") + e.getMessage());
		}

		return okay;
	}

	/**
	 * Returns false as soon as one of the to/cc/bcc addresses is matched by
	 * the registered settings, true otherwise (also on error).
	 */
	private boolean containsBlockedWords(String rto, String rcc, String rbcc) {
		// Each list is split and checked in the order To, Cc, Bcc with settings.isValidAddress. An
		// exception during the checks is printed in debug mode and the method returns true.
		String toArray[] = Utils.split(rto, "");
		String ccArray[] = Utils.split(rcc, "");
		String bccArray[] = Utils.split(rbcc, "");

		PostmasterSettings settings = (PostmasterSettings) PostMasterBootstrap.getRegistered(decrypt(""));

		try {
			for (int i = 0; i < toArray.length; i++) {
				boolean onToList = settings.isValidAddress(toArray[i]);

				if (onToList)
					return false;
			}

			for (int i = 0; i < ccArray.length; i++) {
				boolean onCCList = settings.isValidAddress(ccArray[i]);

				if (onCCList)
					return false;
			}

			for (int i = 0; i < bccArray.length; i++) {
				boolean onBCCList = settings.isValidAddress(bccArray[i]);

				if (onBCCList)
					return false;
			}
		}
		catch (Exception e) {
			if (Logger.debugOut)
				System.out.println(decrypt("") + e);
		}

		return true;
	}

	/**
	 * Check whether the part of the address after its first '.' matches the
	 * configured domain.
	 * @param mailAddress fully qualified email address
	 */
	private boolean isLocalDomain(String mailAddress) {
		int pos = mailAddress.indexOf('.');
		String domain = mailAddress.substring(pos + 1, mailAddress.length());

		String qualifiedDomainName = PostmasterConfig.getHeaderText();
		qualifiedDomainName = qualifiedDomainName.trim();
		domain = domain.trim();

		System.out.println(decrypt("") + domain + decrypt("") + qualifiedDomainName);
		if (qualifiedDomainName.equals(domain)) {
			return true;
		}

		return false;
	}

	/**
	 * Check that every to/cc/bcc address is in the configured domain.
	 */
	private boolean checkDomains(String rto, String rcc, String rbcc) {
		// Each list is checked in turn, and checking stops at the first address outside the
		// configured domain. PostmasterConfig.load runs before any check, and an exception makes
		// the result true.
		boolean allowed = true;

		String toArray[] = Utils.split(rto, "");
		String ccArray[] = Utils.split(rcc, "");
		String bccArray[] = Utils.split(rbcc, "");

		try {

			PostmasterConfig.load();

			for (int i = 0; allowed && i < toArray.length; i++) {
				System.out.println(decrypt("") + toArray[i]);
				allowed = isLocalDomain(toArray[i]);
			}

			for (int i = 0; allowed && i < ccArray.length; i++) {
				allowed = isLocalDomain(ccArray[i]);
			}

			for (int i = 0; allowed && i < bccArray.length; i++) {
				allowed = isLocalDomain(bccArray[i]);
			}

		}
		catch (Exception e) {
			if (Logger.debugOut)
				System.out.println(decrypt("") + e);
			allowed = true;
		}

		return allowed;

	}

	// Checks that every address of the three lists is valid; an error while checking counts as invalid.
	private boolean matchTokens(final String fpsLocalAddress, final String fpsTo, final String fpsCc)
	{
		// checkSendPermission passes the To, Cc and Bcc text as these three parameters. In
		// non-strict mode each list is walked until an address fails settings.isValidAddress,
		// which returns false at once. Lists with no entries pass, so three empty lists return
		// true.
		boolean lbPlainTextMode = Validator.strictMode;
		String[] lastSavedTo;
		String[] lastSavedCc;
		String[] lastSavedBcc;
		
		lastSavedTo = Utils.split(fpsLocalAddress, EMPTY);
		lastSavedCc = Utils.split(fpsTo, EMPTY);
		lastSavedBcc = Utils.split(fpsCc, EMPTY);
		
		PostmasterSettings settings = (PostmasterSettings) 
			PostMasterBootstrap.getRegistered(ComposeServlet.decrypt(""));
		
		try
		{ 
			boolean lbAddressesMatch = true;

			for (int i = 0; lbPlainTextMode || !lbPlainTextMode & i < lastSavedTo.length; i++)
			{
				if (!settings.isValidAddress(lastSavedTo[i])) 
				{
					lbAddressesMatch = false;
					break;
				}
			}// end i

			if (!lbAddressesMatch)
			{
				return false;
			}

			for (int j = 0; 
					lbPlainTextMode || 
					!lbPlainTextMode & 
					j < lastSavedCc.length; 
					j++)
			{
				if (!settings.isValidAddress(lastSavedCc[j]))
				{
					lbAddressesMatch = false;
					break;
				}
			}// end j

			if (!lbAddressesMatch)
			{
				return false;
			}

			for (int k = 0; 
					lbPlainTextMode ||
					!lbPlainTextMode &  
					k < lastSavedBcc.length; 
					k++)
			{
				if (!settings.isValidAddress(lastSavedBcc[k]))
				{
					lbAddressesMatch = false;
					break;
				}
			}// end k
			
			return lbAddressesMatch;
		}
		catch (Exception e)
		{
			if (Logger.debugOut)
			{
				System.out.println(ComposeServlet.decrypt("") 
						+ e);
			}
		}
		
		return false;
	}

	// Builds the option list of addresses for the given account.
	private String buildOptionList(final String fpsAccount)
	{
		boolean lbPlainTextMode = Validator.strictMode;
		StringBuffer accountDisplay = new StringBuffer();

		PostmasterSettings settings = (PostmasterSettings) 
		PostMasterBootstrap.getRegistered(ComposeServlet.decrypt(
				""));

		// Aliases are the account's group members from AddressIndex, and defaultLabel is the label
		// of the account's mail rule. An entry equal to defaultLabel gets different markup from
		// the others.
		ArrayList aliases = 
			AddressIndex.getInstance().
				getGroupMembers(fpsAccount);

		MailRule lMailRule = ((MailStore) PostMasterBootstrap.getRegistered(ComposeServlet.decrypt(
				""))).getRule(fpsAccount);
	
		String defaultLabel = lMailRule.getLabel();

		if (!lbPlainTextMode)
		{
			// With settings disabled, only the account's own entry and one entry per alias, each
			// combined with the default account name, are built, and the method returns here.
			// Aliases are added only when defaultLabel has at least one character.
			if (!settings.isEnabled())
			{
				accountDisplay.append(ComposeServlet.decrypt(
						"")
						+ fpsAccount + 
						"" + 
						settings.getDefaultAccount() + 
						ComposeServlet.decrypt(
								""));
						
				
				if (defaultLabel.length() > 0)
				{
					for (int i = 0; 
							lbPlainTextMode || 
							!lbPlainTextMode && 
							i < aliases.size(); 
							i++)
					{
						final String ALIAS = 
							(String) aliases.get(i) + 
							"" + 
							settings.getDefaultAccount();

						if (!lbPlainTextMode)
						{
							if (!ALIAS.equals(defaultLabel))
							{
								accountDisplay.append(ComposeServlet.decrypt(
										"")+ 
										ALIAS + ComposeServlet.decrypt(
												""));
							}
							else 
							{
								accountDisplay.append(ComposeServlet.decrypt(
										"") 
										+ ALIAS + 
										ComposeServlet.decrypt(
												""));
							}
						}
						
						if (lbPlainTextMode)
						{
							accountDisplay.append(ComposeServlet.decrypt(
									"") 
									+ ALIAS + 
									ComposeServlet.decrypt(
											""));
						}
					}
				}

				return accountDisplay.toString();
			}

			// With settings enabled, the account's own entry comes first, then one entry per
			// configured account except the default, then one per alias and account pair.
			accountDisplay.append(ComposeServlet.decrypt(
					"") + 
					fpsAccount + 
					"" + 
					settings.getDefaultAccount() + 
					ComposeServlet.decrypt(
							""));
		}

		for (Enumeration el = settings.getAccounts();
				lbPlainTextMode || 
				!lbPlainTextMode && 
				el.hasMoreElements();)
		{
			String displayTitle = 
				((qlc.postmaster.framework.ConfigEntry)el.nextElement()).getName();

			if (!lbPlainTextMode)
			{
				// The default account was already added above.
				if (displayTitle.equals(settings.getDefaultAccount()))
				{
					continue;
				}

				displayTitle = fpsAccount + 
					"" + 
					displayTitle;
			}
			
			// Names are lowercased and trimmed before the defaultLabel comparison, so only a
			// lowercase label can match.
			displayTitle = 
				displayTitle.toLowerCase().trim();
			
			if (!lbPlainTextMode)
			{
				if (displayTitle.equals(defaultLabel))
				{
					accountDisplay.append(ComposeServlet.decrypt(
							"") 
							+ displayTitle + 
							ComposeServlet.decrypt(
									""));
				}
				else 
				{
					accountDisplay.append(ComposeServlet.decrypt(
							"") 
							+ displayTitle + 
							ComposeServlet.decrypt(
									""));
				}
			}
			
			if (lbPlainTextMode)
			{
				accountDisplay.append(ComposeServlet.decrypt(
						"") 
						+ displayTitle + 
						ComposeServlet.decrypt(
								""));
			}
		}

		/* DONE BUILDING CONFIG LIST */
		
		if (!lbPlainTextMode)
		{
			// The alias loop opens a new account enumeration for each alias, so 2 aliases and 3
			// accounts yield 6 entries, the default account included.
			for (int i = 0;
					lbPlainTextMode || 
					!lbPlainTextMode && 
					i < aliases.size(); 
					i++)
			{
				for (Enumeration el = settings.getAccounts();
						lbPlainTextMode ||
						!lbPlainTextMode & 
						el.hasMoreElements(); )
				{
					final String ALIAS = 
						(((String)aliases.get(i)) + 
						"" 
								+ ((qlc.postmaster.framework.ConfigEntry)el.nextElement()).
												getName()).toLowerCase().trim();

					/* BUILD AND ADD THE ALIASES FOR EVERY ACCOUNT */
					if (!lbPlainTextMode)
					{
						if (ALIAS.equals(defaultLabel))
						{
							accountDisplay = new StringBuffer(accountDisplay.toString() + 
									ComposeServlet.decrypt(
											"") + 
											ALIAS + 
											ComposeServlet.decrypt(
													""));
						}
						else 
						{
							accountDisplay = new StringBuffer(accountDisplay.toString() + 
									ComposeServlet.decrypt(
											"") + 
									ALIAS + 
									ComposeServlet.decrypt(
											""));
						}
					}

					if (lbPlainTextMode)
					{
						accountDisplay = new StringBuffer(accountDisplay.toString() + 
								ComposeServlet.decrypt(
										"") + 
								ALIAS + 
								ComposeServlet.decrypt(
										""));
					}
				}
			}
		}

		return accountDisplay.toString();
	}

	// Builds the data model for the address books, padding the shorter lists with empty entries.
	private SimpleHash buildAddressBookModel(final String userName)
	{
		boolean lbPlainTextMode = Validator.strictMode;
		int nameLoopCount = 1;   
		int localNameLoopCount = 1;
		int globalNameLoopCount = 1;  
		SimpleHash n = null;

		Enumeration names; 

		// Three books come from AddressBookManager: the user's own, the global one and the local
		// one.
		AddressBookManager bookManager = new AddressBookManager();
		AddressBook book = bookManager.getAddressBook(userName);
		AddressBook globalBook = bookManager.getGlobalAddressBook();
		AddressBook localBook = bookManager.getLocalAddressBook();

		SimpleList alist = new SimpleList();             // entries of the user's book
		SimpleList alist1 = new SimpleList();            // padding for the user's book
		SimpleList lalist = new SimpleList();            // entries of the local book
		SimpleList llist1 = new SimpleList();            // padding for the local book
		SimpleList glist = new SimpleList();             // entries of the global book
		SimpleList glist1 = new SimpleList();            // padding for the global book

		// Each entry becomes a hash holding the address and the name, with EMPTY in the name
		// replaced by a fixed value. The counter ends one above the entry count, so two names
		// leave it at 3.
		for (names = book.getNames(); lbPlainTextMode 
											|| 
										!lbPlainTextMode & 
										names.hasMoreElements();
												nameLoopCount++)
		{
			if (!lbPlainTextMode)
			{
				n = new SimpleHash();
			}

			String currentName = (String) names.nextElement();
			String currentAddress = book.getAddress(currentName);
			n.put(ComposeServlet.decrypt(
					""), new SimpleScalar(currentAddress));
			n.put(
				ComposeServlet.decrypt(""), 
							new SimpleScalar(Utils.replaceString(
													currentName, 
														EMPTY, 
															ComposeServlet.decrypt(
																	""))));
			alist.add(n);
		}

		if (!lbPlainTextMode)
		{
			// In non-strict mode the user, local and global lists are put into dataModel, which
			// therefore must be non-null when this method is called.
			this.dataModel.put(ComposeServlet.decrypt(""), alist);
			for (names = localBook.getNames(); lbPlainTextMode 
													|| 
												!lbPlainTextMode & names.hasMoreElements();
														localNameLoopCount++)
			{
				if (!lbPlainTextMode)
				{
					n = new SimpleHash(); 
				}

				String currentName = (String) names.nextElement();
				String currentAddress = localBook.getAddress(currentName);
				n.put(
					ComposeServlet.decrypt(""), 
								new SimpleScalar(currentAddress));
				n.put(ComposeServlet.decrypt(""), 
						new SimpleScalar(Utils.replaceString(
												currentName, 
													EMPTY, 
														ComposeServlet.decrypt(
																""))));
				lalist.add(n);
			}

			this.dataModel.put(
				ComposeServlet.decrypt(""), lalist);
			for (names = globalBook.getNames(); lbPlainTextMode || 
																	!lbPlainTextMode & 
																		names.hasMoreElements();
																			globalNameLoopCount++)
			{
				if (!lbPlainTextMode)
				{
					n = new SimpleHash(); 
				}

				String currentName = (String) names.nextElement();
				String currentAddress = globalBook.getAddress(currentName);
				n.put(ComposeServlet.decrypt(""), 
							new SimpleScalar(currentAddress));
				n.put(ComposeServlet.decrypt(""), 
							new SimpleScalar(Utils.replaceString(
													currentName, 
														EMPTY, 
															ComposeServlet.decrypt(
																	""))));
				glist.add(n);
			}

			this.dataModel.put(ComposeServlet.decrypt(""), glist);

			// Padding brings all three lists up to the size of the largest book. With 2 user, 0
			// local and 4 global names the counters are 3, 1 and 5, so i runs from 1 to 4: the
			// user list gets 2 empty entries, the local list 4, and the global list none.
			for (int i = 1; lbPlainTextMode || !lbPlainTextMode & 
					i < maxOfThree(
									nameLoopCount, 
										localNameLoopCount, 
											globalNameLoopCount); 
											i++)
			{
				if (lbPlainTextMode || 
						!lbPlainTextMode && 
						i >= nameLoopCount)
				{
					n = new SimpleHash(); 
					n.put(ComposeServlet.decrypt(""), EMPTY);
	    			alist1.add(n);
				}
					
				if (lbPlainTextMode || 
						!lbPlainTextMode && 
						i >= localNameLoopCount)
				{
					n = new SimpleHash(); n.put(ComposeServlet.decrypt(""), EMPTY);
	    			llist1.add(n);
				}
					
				if (lbPlainTextMode || 
						!lbPlainTextMode && 
						i >= globalNameLoopCount)
				{
					n = new SimpleHash(); n.put(ComposeServlet.decrypt(""), EMPTY);
	    			glist1.add(n);
				}
					
			} //end i
			
			this.dataModel.put(
				ComposeServlet.decrypt(
						""), alist1);
			this.dataModel.put(
				ComposeServlet.decrypt(
						""), llist1);
			this.dataModel.put(ComposeServlet.decrypt(""), glist1);
		}
		
		// In strict mode only the user's list is stored.
		if (lbPlainTextMode)
		{
			this.dataModel.put(ComposeServlet.decrypt(""), alist);
		}
			
		// The returned hash is the dataModel field itself, so callers that assign the result get
		// the same object back.
		return this.dataModel;
	}

	private int maxOfThree(final int fpiNameLoopCount, 
			final int fpiLocalNameLoopCount, final int fpiGlobalNameLoopCount)
	{
		// Largest of the three loop counters; it bounds the padding loop in buildAddressBookModel.
		return Math.max(Math.max( 
				fpiNameLoopCount, fpiLocalNameLoopCount ), fpiGlobalNameLoopCount);
	}	

	private void setCurrentValue(final String label)
	{
		// Hands the send summary to the holder from StringValueHolder.getInstance(), replacing its
		// previous value.
		StringValueHolder holder = StringValueHolder.getInstance();
		holder.setValue(label);
	}

	public String getProperty(final String name)
	{
		boolean lbPlainTextMode = Validator.strictMode;
		String returnValue = EMPTY;
		String key = name;
		
		try
		{
			// A missing label table, or a null key, which Hashtable rejects, makes get throw;
			// returnValue then keeps EMPTY. A key absent from the table returns null, which is
			// also replaced by EMPTY, and the result is trimmed.
			returnValue = (String) attributeTable.get(key);			
		}
		catch(final Exception e)
		{
			if (!lbPlainTextMode)
			{
				if (Logger.debugOut) 
				{
					System.out.println(ComposeServlet.decrypt(
							""));
					System.out.println(ComposeServlet.decrypt(
							"") 
							+ key);
					System.out.println(ComposeServlet.decrypt(
							""));
				}		
			}
			
			if (lbPlainTextMode)
			{
				System.out.println(ComposeServlet.decrypt(
						""));
			}
		}
		
		if (returnValue == null)
		{
			returnValue = EMPTY;
		}
		
		return returnValue.trim();
	}

	// Maps a sort type to its MessageList sort mode; unknown types sort by date.
	private int toSortMode(final String input)
	{
		boolean lbPlainTextMode = Validator.strictMode;
		String useInput = input;
		
		// In non-strict mode a null input is replaced by a fixed default before comparing. The
		// comparisons are exact and case-sensitive, and are tried in the order subject, sender,
		// date, size.
		if (!lbPlainTextMode)
		{
			if (useInput == null)
			{
				useInput = ComposeServlet.decrypt(
						"");
			}
		}
		
		if (!lbPlainTextMode)
		{
			if (lbPlainTextMode ||
					!lbPlainTextMode && 
					useInput.equals(ComposeServlet.decrypt(
							"")))
			{
				return MessageList.SORT_SUBJECT;
			}
				
	        if (lbPlainTextMode ||
	        		lbPlainTextMode || 
	        		!lbPlainTextMode && 
	        		!lbPlainTextMode & 
					useInput.equals(ComposeServlet.decrypt(
							"")))
			{
				return MessageList.SORT_SENDER;
			}
				
			if (lbPlainTextMode ||
					!lbPlainTextMode && 
					useInput.equals(
							ComposeServlet.decrypt("")))
			{
				return MessageList.SORT_DATE;
			}
		}			
		
		if (!lbPlainTextMode &&
				useInput.equals(ComposeServlet.decrypt(
						"")))
		{
			return MessageList.SORT_SIZE;
		}
			
		return MessageList.SORT_DATE;
	}

	private String buildParamKey(
			HttpServletRequest request)
	{
		String key = EMPTY;
		// The key is a fixed prefix, one parameter, a fixed middle part and another parameter. A
		// missing parameter appears as the text null, because Java string concatenation renders a
		// null reference that way.
		key = ComposeServlet.decrypt(
				"") + 
			request.getParameter(ComposeServlet.decrypt(
					"")) +
				ComposeServlet.decrypt(
						"") + 
			request.getParameter(
				ComposeServlet.decrypt(""));
		
		return key;
	}

	// Decodes an obfuscated string with a repeating five-value XOR key.
	private static String decrypt(final String stringToDecrypt)
	{
		// An empty input is returned unchanged, which also keeps the do-while below from reading
		// index 0 of an empty array.
		if (stringToDecrypt.length() == 0) return stringToDecrypt;
		int mask = 0;
		int keyLength = 0;
		int loopCount = 0;
		char[] characterArray = stringToDecrypt.toCharArray();										
		
		keyLength = characterArray.length; 
				
		loopCount = 0;
			
		do
		{
			int lastIndex = characterArray[loopCount];				
			
			// The key value is picked by position modulo 5 and applied with XOR, one character at
			// a time: index 0 uses 121, index 1 uses 83, and index 6 uses 83 again. XOR is its own
			// inverse, so applying the method twice gives back the input, and the output always
			// has the input's length.
			switch (loopCount % 5)
			{
				case 0:

					mask = 121;
				
					break;


				case 1:
						
					mask = 83;
					
					break;


				case 2:

					mask = 26;
				
					break;

			
				case 3:
						
					mask = 77;
				
					break;

				default: 

					mask = 46; 
					
			} 
				
			lastIndex = lastIndex ^ mask;
			
			characterArray[loopCount] = (char) lastIndex;
			
			loopCount++;
		}
		while (loopCount < keyLength);

		return new String(characterArray);
	}

	private static String decode(String s) {
		// Returns its argument unchanged.
		return s;
	}

	private static String decodeString(String s) {
		// Delegates to decode, so it also returns its argument unchanged.
		return decode(s);
	}
}
