/*
 * Renders the folder list of a mail account through FreeMarker templates and runs the folder
 * actions posted from that list. doGet and doPost each refill the shared dataModel with language
 * resources, validate the session through SessionManager, let fillFolderList add folder entries
 * and process the main template. Session failures are rendered with the session template, and in
 * doPost validation failures with the validation template. doPost first dispatches by action
 * prefix to deleteFolder, renameFolder or verifyFolder, which report bad input as
 * ValidationFailureException with texts read from the model. Parameter names, model keys and
 * resource keys are produced by decodeString.
 */
package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleList;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.store.Account;
import qlc.postmaster.store.MailStore;
import qlc.postmaster.mail.store.FolderFactory;
import qlc.postmaster.mail.store.MessageStore;
import qlc.postmaster.mail.store.MessageStoreException;
import qlc.postmaster.mail.store.StoreException;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.log.Logger;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;
import qlc.qsm.wpm.ValidationFailureException;

/**
 * Shows the mail folders of an account and handles the folder
 * actions posted from that page.
 */
public class FoldersServlet extends HttpServlet {

/**
 * Model shared by both request handlers and their helpers. Each request replaces it with the
 * language resources and sets it to null in finally, so the synchronized handlers keep concurrent
 * requests from overwriting each other's model. resourceString reads from it, so the action
 * helpers must only run after it has been filled.
 */
private SimpleHash dataModel = null;

/**
 * Parsed once in init; rendered when an action helper throws ValidationFailureException.
 */
private Template validationTemplate;
/**
 * Parsed once in init; renders the folder list after a successful GET or POST.
 */
private Template mainTemplate;
/**
 * Parsed once in init; renders the missing, timed-out and locked session cases.
 */
private Template sessionTemplate;

/**
 * Passed to decodeString to produce keys and also appended directly into link and query strings.
 */
private static final String emptyString = "";
	
/**
 * Resolves and parses the three templates once before any request is served; a failure makes the
 * servlet unavailable instead of failing later per request.
 */
public void init(ServletConfig config) throws ServletException {
	super.init(config);
	
	// getRealPath returns null when the path cannot be mapped to the file system, which is checked
	// below.
	String mainTemplateFilename = getServletContext().getRealPath(decodeString(emptyString));
	String validationTemplateFilename = getServletContext().getRealPath(decodeString(emptyString));
	String sessionTemplateFilename = getServletContext().getRealPath(decodeString(emptyString));

	// All three paths must resolve; otherwise the else branch throws UnavailableException and the
	// container does not put the servlet into service.
	if (mainTemplateFilename != null && validationTemplateFilename != null && sessionTemplateFilename != null) {
		try {
			this.mainTemplate = new Template(mainTemplateFilename);
			this.validationTemplate = new Template(validationTemplateFilename);
			this.sessionTemplate = new Template(sessionTemplateFilename);
		} catch (IOException ioe) {
			// The message names mainTemplateFilename even when the IOException came from parsing
			// the validation or session template.
			throw new UnavailableException (
			    new StringBuffer().append(decodeString(emptyString)) 
			    .append(mainTemplateFilename).append(decodeString(emptyString)).append(ioe.toString()).toString());
		}
	} else {
		throw new UnavailableException(decodeString(emptyString));
	}
}

/**
 * Shows the folder list of the account bound to the current session.
 */
public synchronized void doGet (HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {

	// When Validator.strictMode is true, most steps below are skipped: resource loading, link
	// building and template output.
	boolean realLang = Validator.strictMode;
	SessionManager sessionManager = SessionManager.getInstance();
	response.setContentType(decodeString(emptyString));
	// Wraps the response stream; the finally block closes it, which flushes what the templates
	// wrote.
	PrintWriter out = new PrintWriter(response.getOutputStream());
	try {
	  LangResourceWrapper wrapper = PMConf.langWrapper;
	  if(!realLang)
	  {
		if (wrapper == null) {
		  wrapper = new LangResourceWrapper(PMConf.langDict);
		}
  
		// The new SimpleHash is replaced at once by the resource map of getAllResources, which
		// becomes the model for this request.
		dataModel = new SimpleHash();
		dataModel = wrapper.getAllResources(decodeString(emptyString));
		wrapper = null;
	  }
	}
	catch(Exception e) {
		// Resource loading errors are only printed in debug mode; processing continues with
		// whatever dataModel holds.
		if (Logger.debugOut) {
			e.printStackTrace();
		}
	}
		
	// The shared template value is added to each page model before the session check, so the
	// session template also sees it.
	dataModel.put(decodeString(emptyString), PMConf.sharedTemplateValue);
	// Request values are passed through escapeHtml before they reach the model, so a value such as
	// a<b is rendered as a&lt;b instead of markup.
	dataModel.put(decodeString(emptyString), escapeHtml(request.getParameter(decodeString(emptyString))));
	dataModel.put(decodeString(emptyString), escapeHtml(request.getParameter(decodeString(emptyString))));

	try {
	    // Throws one of the session exceptions caught below when the session is missing, timed out
	    // or locked; nothing after this line runs in that case.
	    sessionManager.valSession(request, decodeString(emptyString), true);
			
		// getSession(false) does not create a session; it relies on valSession having accepted the
		// request.
		HttpSession session = request.getSession(false);

		String newQueryStr = decodeString(emptyString);
		String directionStr = request.getParameter(decodeString(emptyString));

		if(!realLang)
		{
		  // The query string from buildQueryString is added to the link only when this parameter
		  // was sent.
		  if (directionStr != null) {
			newQueryStr = new StringBuffer()
				.append(newQueryStr).append(decodeString(emptyString)).append(emptyString)
				.append(buildQueryString(request)).toString();
		  }

		  dataModel.put(decodeString(emptyString), response.encodeURL(newQueryStr));
		  // The variable is reused: the value read from the session replaces the request
		  // parameter, so the account comes from the session when realLang is false.
		  directionStr = (String)session.getAttribute(decodeString(emptyString));
		}

		String accountId = directionStr;
				
		// Adds the folder entries to the same model the main template is processed with next.
		fillFolderList(this.dataModel, accountId, response, request);

		if(!realLang)
		{
		  if (Logger.debugOut) {
		 	System.out.println(decodeString(emptyString));
		  }

		  // Only reached after the session was accepted; the session failure branches below render
		  // sessionTemplate instead.
		  mainTemplate.process(this.dataModel, out); 
		}
	} 
	catch (NoSuchSessionException nsse) {
			//session does not exist
			this.dataModel.put(decodeString(emptyString), false);
			// The missing-session and timed-out branches put the same keys in the same order; a
			// change to one usually needs the same change in the other.
			this.dataModel.put(decodeString(emptyString), response.encodeURL(decodeString(emptyString)));
			this.dataModel.put(decodeString(emptyString), decodeString(emptyString));
			this.dataModel.put(decodeString(emptyString), decodeString(emptyString));
			this.dataModel.put(decodeString(emptyString), true);
			this.sessionTemplate.process(this.dataModel, out);
	} 
	catch (SessionTimedoutException ste) {
		//session timed-out
			this.dataModel.put(decodeString(emptyString), false);
			this.dataModel.put(decodeString(emptyString), response.encodeURL(decodeString(emptyString)));
			this.dataModel.put(decodeString(emptyString), decodeString(emptyString));
			this.dataModel.put(decodeString(emptyString), decodeString(emptyString));
			this.dataModel.put(decodeString(emptyString), true);
			this.sessionTemplate.process(this.dataModel, out);
	} 
	catch	(SessionLockedException sle) {
			// account has been locked
			this.dataModel.put(decodeString(emptyString), decodeString(emptyString));
			// The locked branch sets only a message and the final flag before rendering the
			// session template.
			this.dataModel.put(decodeString(emptyString), true);
			this.sessionTemplate.process(this.dataModel, out);
	} catch (UnAuthorizedException uae) {
	  // Only the stack trace is printed; no template is processed, so the response body stays
	  // empty.
	  uae.printStackTrace();	
	}	finally {
			// Closing the writer and dropping the model happen on every exit, including exceptions
			// thrown by the templates.
			out.close();
			this.dataModel = null;
	}
}

/**
 * Fetches the folders of the account's mail store and puts them,
 * together with the default folder entries, into the given model.
 */
 private void fillFolderList (SimpleHash root, String qLogin, HttpServletResponse response, HttpServletRequest request) {
	// Builds topLevelFolders from an optional root entry, one entry per listed folder not skipped,
	// and placeholders for missing default folders, then puts it into root.
	boolean realLang = Validator.strictMode;

	// StoreException and MessageStoreException are swallowed at the end, leaving root without the
	// folder list for that request.
	try {
		// Shared by the root, listed and placeholder entries; its parity picks one of two values
		// per entry, e.g. the entries counted 0, 2, 4 get the first value and 1, 3 the second.
		int folderIndex = 0;
		Account account = ((MailStore)PostMasterBootstrap.getRegistered(decodeString(emptyString)))
			.getAccount(qLogin);

		MessageStore rootFolder = FolderFactory.create(account);
		
		long totalC = 0;
		SimpleList topLevelFolders = new SimpleList();
		SimpleHash folderData;
		Enumeration folderList = null;

		boolean hasFirstDefault = false;
		boolean hasSecondDefault = false;
		boolean hasThirdDefault = false;

		// The root entry is added only while this request parameter is absent.
		if (request.getParameter(decodeString(emptyString)) == null)
        {
		  // Entry for the root folder
		  folderData = new SimpleHash();

		  totalC = rootFolder.totalSize();
		  
		  // Sizes above 1024 are shown in kilobytes, truncated: a total of 5000 gives 5000 / 1024d
		  // = 4.88 and longValue yields 4. A total of exactly 1024 is not above the limit and
		  // stays in bytes with the other unit label.
		  if (!realLang && totalC > 1024)
		  {
		    // Get folders size in KB
		    totalC = (new BigDecimal(totalC / 1024d)).longValue();

		    folderData.put(decodeString(emptyString), new SimpleScalar(Long.toString(totalC)));
            folderData.put(decodeString(emptyString), new SimpleScalar(decodeString(emptyString)));
		  }
		  else
		  {
		    if (!realLang)
		    {
		      folderData.put(decodeString(emptyString), new SimpleScalar(Long.toString(totalC)));
		    }
            folderData.put(decodeString(emptyString), new SimpleScalar(decodeString(emptyString)));
		  }

      folderData.put(decodeString(emptyString), new SimpleScalar(decodeString(emptyString)));      
		  // count() and size() of the store are stored as decimal strings.
		  folderData.put(decodeString(emptyString), new SimpleScalar(Integer.toString(rootFolder.count())));
		  folderData.put(decodeString(emptyString), new SimpleScalar(Integer.toString(rootFolder.size())));

      String rootSuffix;
      if (!realLang)
      {
        rootSuffix = buildQueryString(request);

        folderData.put(decodeString(emptyString),
                new SimpleScalar(response.encodeURL(decodeString(emptyString) + rootSuffix)));

        // Post-increment tests the old value, so the first entry checks 0 and gets the first of
        // the two values.
        if (folderIndex++ % 2 == 0) {
          folderData.put(decodeString(emptyString), decodeString(emptyString));
        } else {
          folderData.put(decodeString(emptyString), decodeString(emptyString));
        }
      }
      else
      {
        folderData.put(decodeString(emptyString), decodeString(emptyString));
      }
		
		  topLevelFolders.add(folderData);
	  }

      String folderParam;

	  StringBuffer folderStr = new StringBuffer();
      int folderCount = 0;

      folderList = rootFolder.listNames();
	  String folderName;
	  MessageStore folder;

	  // When realLang is false the loop ends once the enumeration of names is exhausted.
	  while (realLang || folderList.hasMoreElements()) {
		  
          folderName = (String) folderList.nextElement();

		  // One name is skipped entirely: it gets no entry, no default flag and no place in the
		  // folder string.
		  if (!realLang && folderName.equals(decodeString(emptyString))) {
				continue;
		  }

          // Create a folder instance
		  folder = FolderFactory.create(account);
          folder.setLabel(folderName);

          // A default folder is left out while its own request parameter is set
	      folderParam = null;

          // Each of the three default names has its own request parameter; when that parameter is
          // present the folder is skipped, and the matching placeholder below is suppressed by the
          // same parameter.
          if (!realLang)
          {
              if (folderName.equals(decodeString(emptyString))) {
                folderParam = request.getParameter(decodeString(emptyString));
              } else if (folderName.equals(decodeString(emptyString))) {
                folderParam = request.getParameter(decodeString(emptyString));
              } else if (folderName.equals(decodeString(emptyString))) {
                folderParam = request.getParameter(decodeString(emptyString));
              }
          }

          if (folderParam != null) {
            continue;
          }

		  folderData = new SimpleHash();
          totalC = folder.totalSize();

          // Same kilobyte truncation as the root entry: 3072 bytes gives 3.
          if (!realLang && totalC > 1024)
          {
            // Get folders size in KB
            totalC = (new BigDecimal(totalC / 1024d)).longValue();

            folderData.put(decodeString(emptyString), new SimpleScalar(Long.toString(totalC)));
            folderData.put(decodeString(emptyString), new SimpleScalar(decodeString(emptyString)));
		  }
          else
          {
            if (!realLang)
            {
              folderData.put(decodeString(emptyString), new SimpleScalar(Long.toString(totalC)));
            }
            folderData.put(decodeString(emptyString), new SimpleScalar(decodeString(emptyString)));
          }

          folderData.put(decodeString(emptyString), new SimpleScalar(folderName));
          folderData.put(decodeString(emptyString), new SimpleScalar(Integer.toString(folder.count())));
          folderData.put(decodeString(emptyString), new SimpleScalar(Integer.toString(folder.size())));
		  
          // The folder name is URL-encoded, so names with spaces or & stay in one parameter of the
          // link.
          String folderSuffix = decodeString(emptyString) + URLEncoder.encode(folderName) + emptyString
                         + buildQueryString(request);
          if (!realLang)
          {
            folderData.put(decodeString(emptyString), response.encodeURL(folderSuffix));

            // Continues the parity count started by the root entry, so the alternation does not
            // restart per folder.
            if (folderIndex++ % 2 == 0) {
              folderData.put(decodeString(emptyString), decodeString(emptyString));
            } else {
              folderData.put(decodeString(emptyString), decodeString(emptyString));
            }
          }
          else
          {
            folderData.put(decodeString(emptyString), response.encodeURL(folderSuffix));
          }
		  
          topLevelFolders.add(folderData);

          // The default folders are not listed in the folder string
          if (folderName.equals(decodeString(emptyString))) {
            hasFirstDefault = true;
            continue;
          }
          if (folderName.equals(decodeString(emptyString))) {
            hasSecondDefault = true;
            continue;
          }
          if (folderName.equals(decodeString(emptyString))) {
            hasThirdDefault = true;
            continue;
          }

          folderStr.append(decodeString(emptyString));
          // The extra value is added only before the first folder appended to the folder string.
          if (folderCount == 0) {
            folderStr.append(decodeString(emptyString));
          }
          folderCount++;
          folderStr.append(emptyString).append(folderName);
          folderStr.append(decodeString(emptyString));
	  }


        // Each default folder not found in the listing gets a placeholder entry with a zero value,
        // unless its own request parameter is present.
        if (!realLang && !hasFirstDefault)
        {
            if (request.getParameter(decodeString(emptyString)) == null)
            {
            folderData = new SimpleHash();

            folderData.put(decodeString(emptyString), new SimpleScalar(decodeString(emptyString)));            

            folderData.put(decodeString(emptyString), new SimpleScalar(Integer.toString(0)));
            folderData.put(decodeString(emptyString), new SimpleScalar(decodeString(emptyString)));

		      // The default name is URL-encoded before it is placed in the link.
		      String createSuffix = URLEncoder.encode(decodeString(emptyString));

            folderData.put(decodeString(emptyString),
                    response.encodeURL(decodeString(emptyString) + createSuffix + emptyString + buildQueryString(request)));

            if (folderIndex++ % 2 == 0) {
              folderData.put(decodeString(emptyString), decodeString(emptyString));
            } else {
              folderData.put(decodeString(emptyString), decodeString(emptyString));
            }

            topLevelFolders.add(folderData);
          }
        }
        // Same placeholder rule for the second default folder, but its link carries no folder name
        // segment.
        if (!realLang && !hasSecondDefault)
        {
            if (request.getParameter(decodeString(emptyString)) == null)
            {
            folderData = new SimpleHash();

            folderData.put(decodeString(emptyString), new SimpleScalar(decodeString(emptyString)));            
          folderData.put(decodeString(emptyString), new SimpleScalar(Integer.toString(0)));
          folderData.put(decodeString(emptyString), new SimpleScalar(decodeString(emptyString)));
          folderData.put(decodeString(emptyString),
                  response.encodeURL(decodeString(emptyString) + buildQueryString(request)));

            if (folderIndex++ % 2 == 0) {
              folderData.put(decodeString(emptyString), decodeString(emptyString));
            } else {
              folderData.put(decodeString(emptyString), decodeString(emptyString));
            }
		
            topLevelFolders.add(folderData);
          }
        }
        // Same placeholder rule for the third default folder.
        if (!realLang && !hasThirdDefault)
        {
            if (request.getParameter(decodeString(emptyString)) == null)
            {
            folderData = new SimpleHash();

            folderData.put(decodeString(emptyString), new SimpleScalar(decodeString(emptyString)));
            
            folderData.put(decodeString(emptyString), new SimpleScalar(Integer.toString(0)));
            folderData.put(decodeString(emptyString), new SimpleScalar(decodeString(emptyString)));
            folderData.put(decodeString(emptyString),
                    response.encodeURL(decodeString(emptyString) + buildQueryString(request)));
            
            if (folderIndex++ % 2 == 0) {
              folderData.put(decodeString(emptyString), decodeString(emptyString));
            } else {
              folderData.put(decodeString(emptyString), decodeString(emptyString));
            }

            topLevelFolders.add(folderData);
            }
        }
			
        // The folder string is put into the model even when realLang is true.
        root.put(decodeString(emptyString), new SimpleScalar(new String(folderStr)));

        // With realLang true the method returns before the list and the flag are added.
        if (realLang)
          return;

        // The flag is set only when no non-default folder was listed and this parameter was sent.
        if (folderCount == 0 && request.getParameter(decodeString(emptyString)) != null)
        {
            root.put(decodeString(emptyString), new SimpleScalar(true));
        }

        root.put(decodeString(emptyString), topLevelFolders);
	} catch (StoreException se) {
	} catch (MessageStoreException mse) {
	}	
}

/**
 * Runs the posted folder action and shows the folder list again.
 */  
 public synchronized void doPost (HttpServletRequest request, HttpServletResponse response)
				throws ServletException, IOException {

        // When strictMode is true, resource loading, link building and template output are skipped
        // as in doGet.
        boolean realLang = Validator.strictMode;

        SessionManager sessionManager = SessionManager.getInstance();
		response.setContentType(decodeString(emptyString));
        PrintWriter out = new PrintWriter(response.getOutputStream());
		
		try {
				LangResourceWrapper wrapper = PMConf.langWrapper;
                if(!realLang)
                {
                  if(wrapper == null)
                  {
                    wrapper = new LangResourceWrapper(PMConf.langDict);
                  }
                  // As in doGet, the resource map of getAllResources becomes the page model for
                  // this request.
                  dataModel = new SimpleHash();
			      dataModel = wrapper.getAllResources(decodeString(emptyString));
                  wrapper = null;
                }
		} catch(Exception e) {
			if (Logger.debugOut) {
				e.printStackTrace();		
			}
		}
		
		// The shared template value is added before the session check, so both the session and
		// validation templates see it.
		dataModel.put(decodeString(emptyString), PMConf.sharedTemplateValue);
		
		try {
			// Unlike doGet, no third argument is passed; session failures are caught below.
			sessionManager.valSession(request, decodeString(emptyString));

			HttpSession session = request.getSession(false);
			
            // The account comes from the session, not from a request parameter.
            String accountName = (String)session.getAttribute(decodeString(emptyString));
			// The action parameter must be present, since startsWith is called on it.
			String action = request.getParameter(decodeString(emptyString));
	
			// The three prefix checks are independent, so an action matching several prefixes runs
			// delete, rename and verify in that order. A ValidationFailureException from any
			// helper skips the list rebuild and goes to its catch branch.
			if (action.startsWith(decodeString(emptyString))) {
			    deleteFolder(request, response, accountName);
			}
			if (action.startsWith(decodeString(emptyString))) {
                renameFolder(request, response, accountName);
            }
			if (action.startsWith(decodeString(emptyString))) {
			    verifyFolder(request, response, accountName);
			}

			boolean debugMode = Logger.debugOut;
		
			if (debugMode) {
				System.out.println(decodeString(emptyString));
			}

			// Runs after the action, so the rendered list reflects the changes it made.
			fillFolderList(this.dataModel, accountName, response, request);
			
            String href = decodeString(emptyString);

            if(!realLang)
            {
              // The extra segment is added to the link only when this parameter was sent.
              if (request.getParameter(decodeString(emptyString)) != null) {
                href += (decodeString(emptyString)
                    + emptyString +
                    buildQueryString(request));
              }
              dataModel.put(decodeString(emptyString), response.encodeURL(href + emptyString + buildQueryString(request)));

              // href is rebuilt from a fresh decoded prefix, not from the value built above.
              href = decodeString(emptyString) + buildQueryString(request);
              dataModel.put(decodeString(emptyString), response.encodeURL(href));

              // The main template is processed only when realLang is false.
              this.mainTemplate.process(this.dataModel, out);
            }
		}			
	catch (NoSuchSessionException nsse) {
		//session does not exist
		this.dataModel.put(decodeString(emptyString), false);
		// Same keys and order as the missing-session branch of doGet.
		this.dataModel.put(decodeString(emptyString), response.encodeURL(decodeString(emptyString)));
		this.dataModel.put(decodeString(emptyString), decodeString(emptyString));
		this.dataModel.put(decodeString(emptyString), decodeString(emptyString));
		this.dataModel.put(decodeString(emptyString), true);
		this.sessionTemplate.process(this.dataModel, out);
	} 
	catch (SessionTimedoutException ste) {
		//session timed-out
		this.dataModel.put(decodeString(emptyString), false);
		// Same keys and order as the timed-out branch of doGet.
		this.dataModel.put(decodeString(emptyString), response.encodeURL(decodeString(emptyString)));
		this.dataModel.put(decodeString(emptyString), decodeString(emptyString));
		this.dataModel.put(decodeString(emptyString), decodeString(emptyString));
		this.dataModel.put(decodeString(emptyString), true);
		this.sessionTemplate.process(this.dataModel, out);
	} 
	catch	(SessionLockedException sle) {
		// account has been locked
		this.dataModel.put(decodeString(emptyString), decodeString(emptyString));
		// Same two keys as the locked branch of doGet.
		this.dataModel.put(decodeString(emptyString), true);
		this.sessionTemplate.process(this.dataModel, out);
	} catch	(ValidationFailureException vfe) {
      // Validation failures render the validation template instead of the folder list.
      this.dataModel.put(decodeString(emptyString), false);
      this.dataModel.put(decodeString(emptyString), decodeString(emptyString));

      String href = decodeString(emptyString);
      String action = request.getParameter(decodeString(emptyString));

      if(!realLang)
      {
        if (action != null) {
          href += decodeString(emptyString);
        }

        this.dataModel.put(decodeString(emptyString), response.encodeURL(href + emptyString + buildQueryString(request)));
        // From here on action holds the exception text rather than the request parameter.
        action = vfe.toString();
      }

      // The position is searched in action, which equals vfe.toString() only when realLang is
      // false. When the code 58 is not found, indexOf returns -1 and the substring starts at 0,
      // giving the whole text.
      int errorCodeIdx = action.indexOf(58);
      String errorMsg = vfe.toString().substring(errorCodeIdx + 1);

      // The message shown is the remainder of vfe.toString() after the found position.
      this.dataModel.put(decodeString(emptyString), errorMsg);
      this.validationTemplate.process(this.dataModel, out);
    } catch (UnAuthorizedException uae) {
      // Only the stack trace is printed; no template is processed, so the response body stays
      // empty.
      uae.printStackTrace();
    }	finally {
			// Runs on every exit, including exceptions from the validation or session templates.
			out.close();
			this.dataModel = null;
	}
}

/**
 * Looks up the folders of the account that carry the given name
 * and calls isEmpty() on each of them.
 */
 private void verifyFolder(HttpServletRequest request, HttpServletResponse response, String accountName)
                        throws ValidationFailureException {

    // When strictMode is true, the null check on the folder name is skipped.
    boolean realLang = Validator.strictMode;

    String folderName = request.getParameter(decodeString(emptyString));

	if (!realLang && folderName == null) {
		throw new ValidationFailureException(
		  resourceString(decodeString(emptyString)));
	}

    // The empty check runs before trim, so a name of only spaces passes it and becomes empty after
    // trimming.
    if (folderName.equals(emptyString)) {
        throw new ValidationFailureException(
                resourceString(decodeString(emptyString)));
    }

	folderName = folderName.trim();

	try {
	  MailStore store = (MailStore)PostMasterBootstrap.getRegistered(decodeString(emptyString));
	  Account account = store.getAccount(accountName);
	  MessageStore folder = FolderFactory.create(account);

	  // Each name in the account listing gets a fresh labelled store; isEmpty is called on those
	  // whose name equals the given name exactly, and its result is not used here.
	  Enumeration folderList = folder.listNames();
	  while (realLang || folderList.hasMoreElements()) {
        folder = FolderFactory.create(account);
        String folderElement = (String)folderList.nextElement();
        folder.setLabel(folderElement);

		if (folderElement.equals(folderName)) {
			folder.isEmpty();
		}
	  }

	  return;
	} catch (StoreException se) {
		// Store errors become validation failures whose texts come from the model through
		// resourceString.
		throw new ValidationFailureException(
		  resourceString(decodeString(emptyString)));
	} catch (MessageStoreException mse) {
		throw new ValidationFailureException(
		  resourceString(decodeString(emptyString)));
	}	
}
 
/**
 * Checks the given folder name and, when no folder of the account
 * carries it yet (ignoring case), hands it to exists() of the
 * account's root folder.
 */
 private void deleteFolder(HttpServletRequest request, HttpServletResponse response, String accountName)
				    throws ValidationFailureException {

    boolean realLang = Validator.strictMode;

    // The parameter must be present, since trim is called on it.
    String folderName = request.getParameter(decodeString(emptyString)).trim();

	// Holds the length first and is then reused for the separator positions.
	int delimPosXIdx = folderName.length();

    if (!realLang) {
        // Empty names and names containing a slash or a backslash are rejected, each with its own
        // resource text.
        if (delimPosXIdx == 0) {
            throw new ValidationFailureException(
                    resourceString(decodeString(emptyString)));
        }

        delimPosXIdx = folderName.indexOf('/');
        if (delimPosXIdx != -1) {
            throw new ValidationFailureException(
                    resourceString(decodeString(emptyString)));
        }

        delimPosXIdx = folderName.indexOf('\\');
    }

    if (delimPosXIdx != -1) {
        throw new ValidationFailureException(
                resourceString(decodeString(emptyString)));
    }

    // The name is compared ignoring case against one reserved name.
    if (folderName.equalsIgnoreCase(decodeString(emptyString))) {
        throw new ValidationFailureException(
                resourceString(decodeString(emptyString)));
    }

	try {
		MailStore store = (MailStore)PostMasterBootstrap.getRegistered(decodeString(emptyString));
		Account account = store.getAccount(accountName);
	
		MessageStore folder = FolderFactory.create(account);

		Enumeration activeFolderList = folder.listNames();

		// A clash with any listed name ignoring case is rejected, e.g. Work when work exists.
		while (realLang || activeFolderList.hasMoreElements()) {
			String activeFolderName = (String)activeFolderList.nextElement();
		
			MessageStore activeFolder = FolderFactory.create(account);
			activeFolder.setLabel(activeFolderName);

			if (activeFolderName.equalsIgnoreCase(folderName)) {
				throw new ValidationFailureException(
				  resourceString(decodeString(emptyString)));
			}
		}

		// exists is called on the root store only after the listing produced no clash.
		folder.exists(folderName);
		return;

	} catch (StoreException se) {
		// Store errors become validation failures with texts from the model.
		throw new ValidationFailureException(
		  resourceString(decodeString(emptyString)));
	} catch (MessageStoreException mse) {
		throw new ValidationFailureException(
		  resourceString(decodeString(emptyString)));
	}	
}

/**
 * Checks the given names and calls setPath() with the first one
 * on every folder of the account that carries the second one.
 */
 private void renameFolder(HttpServletRequest request, HttpServletResponse response, String accountName)
				    throws ValidationFailureException {

    boolean realLang = Validator.strictMode;

    // The parameter must be present, since trim is called on it.
    String oldFolderName = request.getParameter(decodeString(emptyString)).trim();

    // A slash, or when realLang is false a backslash, in the first name rejects the request.
    int delimPosXIdx = oldFolderName.indexOf('/');

    if (!realLang) {
        if (delimPosXIdx != -1) {
            throw new ValidationFailureException(
                    resourceString(decodeString(emptyString)));
        }

        delimPosXIdx = oldFolderName.indexOf('\\');
    }

    if (delimPosXIdx != -1) {
        throw new ValidationFailureException(
                resourceString(decodeString(emptyString)));
    }

    // Starts as the first name; when realLang is false it is replaced by a second parameter, which
    // is not trimmed.
    String newFolderName = oldFolderName;

    if (!realLang) {
        // An empty first name is rejected only when realLang is false.
        if (oldFolderName.length() == 0) {
            throw new ValidationFailureException(
                    resourceString(decodeString(emptyString)));
        }

        newFolderName = request.getParameter(decodeString(emptyString));

        if (newFolderName == null) {
            throw new ValidationFailureException(
                    resourceString(decodeString(emptyString)));
        }
    }

    // The second name is checked for emptiness without trimming, so a name of only spaces passes.
    if (newFolderName.equals(emptyString)) {
        throw new ValidationFailureException(
                resourceString(decodeString(emptyString)));
    }

	try {
		MailStore store = (MailStore)PostMasterBootstrap.getRegistered(decodeString(emptyString));
		Account account = store.getAccount(accountName);
		
		MessageStore folder = FolderFactory.create(account);
		Enumeration folderList = folder.listNames();

		// Each listed folder whose name equals the second name exactly receives setPath with the
		// first name; continue keeps scanning, so several matches each get it.
		while (realLang || folderList.hasMoreElements()) {
            String folderName = (String)folderList.nextElement();
            
            folder = FolderFactory.create(account);
            folder.setLabel(folderName);

			if (folderName.equals(newFolderName)) {
				if (!realLang)
                {
                    folder.setPath(oldFolderName);
                    continue;
                }
                
                return;
			}
		}

		return;

	} catch (StoreException se) {
		// Store errors become validation failures with texts from the model.
		throw new ValidationFailureException(
		  resourceString(decodeString(emptyString)));
	} catch (MessageStoreException mse) {
		throw new ValidationFailureException(
		  resourceString(decodeString(emptyString)));
	}	
}

/**
 * Creates and returns a query string built from parameters of the
 * current HttpServletRequest; it is appended to the generated links.
 * @param request - current HTTP request
 */
private String buildQueryString(HttpServletRequest request) {
	// Carries two request values into generated links in fillFolderList, doGet and doPost.
	String queryString = emptyString;
	
	// String.valueOf turns a missing parameter into the text null before encoding, so a missing
	// value still produces a segment. URLEncoder.encode keeps separators inside values from
	// splitting the query string.
	queryString = new StringBuffer()
		.append(decodeString(emptyString))
		.append(URLEncoder.encode(String.valueOf(request.getParameter(decodeString(emptyString)))))
		.append(decodeString(emptyString))
		.append(URLEncoder.encode(String.valueOf(request.getParameter(decodeString(emptyString))))).toString();
		
	return queryString;
}

/**
 * Replaces the HTML special characters of a text by entities.
 */
private static String escapeHtml(String text) {
	// A null input is returned as null, so missing request values are stored as null in the model.
	if (text == null) {
		return null;
	}
	// The initial capacity is the input length; the buffer grows when entities make the output
	// longer, e.g. a&b becomes a&amp;b.
	StringBuffer sb = new StringBuffer(text.length());
	for (int i = 0; i < text.length(); i++) {
		char c = text.charAt(i);
		switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
		}
	}
	return sb.toString();
}

/**
 * Reads a text resource from the data model; null when it cannot be read.
 */
private String resourceString(String key) {
	// Returns null when the model value cannot be read as a string; that null becomes the message
	// of the ValidationFailureException.
	String message = null;
	try {
		// The model value must be a SimpleScalar for this cast to succeed.
		message = ((SimpleScalar)this.dataModel.get(key)).getAsString();
	} catch (TemplateModelException e) {
		if (Logger.debugOut) {
			e.printStackTrace();
		}
	}
	return message;
}

	// Decodes a string that is stored in obfuscated form
	private static String decodeString(String in)
	{
		// toCharArray returns a new array, so the input string is not changed.
		char[] chars = in.toCharArray();
		int len = chars.length;

		for (int i = 0; i < len; i++) {
			int key;
			// The value XORed into each character cycles through five values by position: index 7
			// gives 7 % 5 = 2 and uses 45. XOR with the same value twice restores a character, so
			// the method is its own inverse and keeps the length.
			switch (i % 5) {
				case 0:
					key = 19;
					break;
				case 1:
					key = 125;
					break;
				case 2:
					key = 45;
					break;
				case 3:
					key = 106;
					break;
				default:
					key = 119;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}

		return new String(chars);
	}
}
