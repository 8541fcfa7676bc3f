/*
 * Serves a page that lists mail store accounts grouped by kind, and handles form posts that change
 * an account's level, state or flag. doGet and doPost both load language resources into the model
 * field and validate the session through SessionManager. They then build sorted name and address
 * text plus a list of configured domains and render mainTemplate; session failures render
 * failureTemplate instead. doPost first reads an action parameter to choose a level (1, 2, or 3
 * for a domain) and a second parameter that routes to showAccountPageWithFlag, the grant helpers,
 * toggleAccount or rule selection before it falls through to the listing. Helpers raise
 * ValidationFailureException with a message read from model, which is rendered through
 * errorTemplate.
 */
package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleList;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import postmaster.client.PMConf;
import postmaster.client.PostMaster;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.license.License;
import qlc.postmaster.mail.auth.ConnectionInfo;
import qlc.postmaster.mail.auth.MailSettings;
import qlc.postmaster.store.Account;
import qlc.postmaster.store.Mailing;
import qlc.postmaster.store.MailStore;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;
import qlc.qsm.wpm.ValidationFailureException;

/**
 * Every request this instance serves shares the action and model fields, so helpers must run after
 * the calling request has refilled model, and doGet sees the action left by the most recent
 * doPost.
 */
public class UsersAccountsServlet extends HttpServlet {

    /**
     * Looked up once, in the constructor, from the PostMasterBootstrap registry; every read and
     * every change to accounts goes through it.
     */
    private MailStore accounts;

    /**
     * Each of the four templates is parsed once in init and reused for every request.
     */
    private Template mainTemplate;
    private Template errorTemplate;
    private Template failureTemplate;
    private Template successTemplate;

    private static final String defaultAction = "";
    private static final String defaultTarget = "";
    
    /**
     * Starts from the decoded default and is overwritten by each doPost; doGet never assigns it.
     */
    private String action = decodeString(defaultAction);

    /**
     * Replaced at the start of each doGet and doPost with the language resources; the helpers cast
     * entries of it to SimpleScalar to get localized error messages.
     */
    private SimpleHash model = null;

    public UsersAccountsServlet() {
	// Runs when the container instantiates the servlet, before init, so the store must already be
	// registered by then.
	accounts = (MailStore)
	    PostMasterBootstrap.getRegistered(decodeString(""));
    }

    /**
     * Resolves the template names against the web application root with getRealPath and parses
     * them; the servlet cannot serve until all four templates load.
     */
    public void init(ServletConfig config)
	throws ServletException
    {
	super.init(config);

	String ename = decodeString("");
	String vname = decodeString("");
	String fname = decodeString("");
	String sname = decodeString("");

	String estr = getServletContext().getRealPath(ename);
	String vstr = getServletContext().getRealPath(vname);
	String fstr = getServletContext().getRealPath(fname);
	String sstr = getServletContext().getRealPath(sname);

	try {
	    mainTemplate = new Template(estr);
	    errorTemplate = new Template(vstr);
	    failureTemplate = new Template(fstr);
	    successTemplate = new Template(sstr);
	}
	catch(IOException ex) {
	    // The message always names the main template's path, even when a later template was the
	    // one that failed to load.
	    throw new UnavailableException
		(this, decodeString("")
		 + estr + decodeString("")
		 + ex.toString());
	}

    }

    /**
     * Renders the account listing for the level derived from the current action field, or a
     * failure page when session validation throws.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException
    {
	boolean  hasMoreElements;

	res.setContentType(decodeString(""));
	// The writer wraps the raw output stream; it is flushed by the close at the end of the method.
	PrintWriter out = new PrintWriter(res.getOutputStream());

	try {
	    LangResourceWrapper lang = null;
	    // With debugging on, a fresh LangResourceWrapper is built from PMConf.langDict on every
	    // request, so dictionary edits show at once; otherwise the shared PMConf.langWrapper is
	    // used unless it is null.
	    if(!PMConf.debugEnabled) {
		lang = PMConf.langWrapper;
	    }
	    if(lang==null) {
		lang = new LangResourceWrapper(PMConf.langDict);
	    }
	    model = lang.getAllResources(decodeString("") );
	} catch(Exception ex) {
	    if(PMConf.debugEnabled) {
		ex.printStackTrace();
	    }
	}

	model.put(decodeString(""), PMConf.valueA);
	model.put(decodeString(""), false);

	SessionManager mgr = SessionManager.getInstance();
	try {
	    // Throws one of the four session exceptions caught below when the session is missing,
	    // expired, unauthorized or locked, so nothing after this runs for a bad session.
	    mgr.valSession(req, decodeString(""));

	    Vector reg = accounts.getAccounts();

	    StringBuffer buf = new StringBuffer();
	    // HashMap iteration order is unspecified, so the order of entries in this text can vary;
	    // doPost sorts the same data before writing it.
	    HashMap map = accounts.getAccountMap();

	    HashMap nameMap = new HashMap();
	    ArrayList addrList = new ArrayList();

	    for(Iterator keys = map.keySet().iterator();
		keys.hasNext();) {
		String key    = (String)keys.next();
		String val    = (String)map.get(key);

		buf.append(decodeString(""));
		buf.append(key);
		buf.append(decodeString(""));
		buf.append(val);

		buf.append(decodeString("")); 
	    }

	    model.put(decodeString(""), buf.toString());

	    // level 2 is the default; a non-empty unmatched action selects level 3
	    int level = 2;
	    
	    // Values that match neither keyword and are not the default are taken as a domain name and
	    // give level 3; the default or a null action keeps level 2.
	    if(action != null) {
		action = action.trim();
		hasMoreElements = action.equalsIgnoreCase(decodeString(""));
		if(hasMoreElements) {
		    level = 2;
		} else {
		    hasMoreElements = action.equalsIgnoreCase(decodeString(""));
		    if(hasMoreElements) {
			level = 1;
		    } else {
			hasMoreElements = action.equals(defaultAction);
			if(!hasMoreElements) {
			    level = 3;
			}
		    }
		}
	    }

	    StringBuffer sbuf = new StringBuffer();

	    Enumeration e =  reg.elements();

	    // Walks every registered account, keeping those whose kind equals the chosen level; kind 3
	    // accounts are kept only when their transport's domain equals the action text.
	    do {
		if(!e.hasMoreElements()) {
		    break;
		}

		Account account = (Account)e.nextElement();
		
		if(account.getKind() == level) {
		    if(account.getKind() == 3) {
			ConnectionInfo info =
			    ((Mailing)account).getTransport();
			
			if(action.equals(info.getDomain())) {
			    String id = account.getName();
			    String addr = account.getAddress();
			    // nameMap is keyed by address, so if two kept accounts share an address both list
			    // entries show the name stored last.
			    nameMap.put(addr, id);
			    addrList.add(addr);
			}
		    } else {
			String id = account.getName();
			String addr = account.getAddress();
			    nameMap.put(addr, id);
			    addrList.add(addr);
		    }
		}
	    } while(true);

	    // Only the addresses are sorted; names are looked up afterwards through nameMap.
	    Collections.sort(addrList, new AccountSortComparator(this));

	    for(int iterator = 0; iterator < addrList.size(); iterator++) {
		String recipient = (String)addrList.get(iterator);
		// The do-while(false) body runs exactly once per address.
		do {
		    String name = (String)nameMap.get(recipient);
		    if(PMConf.debugEnabled) {
			System.out.println(decodeString("")
					   + name);
		    }
		    
		    sbuf.append(decodeString(""));
		    sbuf.append(name);
		    sbuf.append(decodeString(""));
		    sbuf.append(recipient);
		    sbuf.append(decodeString(""));
		} while(false);
	    }
	    
	    model.put(decodeString(""),
		      new SimpleScalar(new String(sbuf)));

	    MailSettings settings = (MailSettings)
		PostMasterBootstrap.getRegistered(decodeString(""));
		
	    // Entries of type 3 are the same kind used above for domain-bound accounts; each becomes
	    // one row in the domain list.
	    e = settings.getEntriesOfType(3);
	    ConnectionInfo info;
	    
	    SimpleList list = new SimpleList();
	    
	    // Each configured domain gets its own hash holding its domain name and, at level 3, a flag
	    // telling whether it equals the action; once the enumeration is empty the finished list is
	    // stored in model and the loop ends.
	    for(;;) {
		SimpleHash hash;
		if(!e.hasMoreElements()) {
		    hash = model;
		    hash.put(decodeString(""), list);
		    break;
		}
		else {
		    hash = new SimpleHash();
		}
		
		info = (ConnectionInfo)e.nextElement();
		hash.put(decodeString(""), info.getDomain());
		
		do {
		    if(level != 3) {
			break;
		    }
		    String path = action;
		    if(path == null) {
			break;
		    }
		    if(action.equals(info.getDomain())) {
			hash.put(decodeString(""), true);
		    }
		    else {
			hash.put(decodeString(""), false);
		    }
		} while(false);
		
		list.add(hash);
	    }
	    
	    // Levels 1 and 2 each set their own flag for the template; level 3 sets neither and relies
	    // on the per-domain flags instead.
	    switch(level) {
	    case 1:
		model.put(decodeString(""),
			  new SimpleScalar(true));
		break;
		
	    case 2:
		model.put(decodeString(""),
			  new SimpleScalar(true));
		break;
	    }

	    // encodeURL adds the session id to the link when the container tracks the session by URL
	    // rewriting.
	    model.put(decodeString(""),
		      res.encodeURL(decodeString("")));
	    mainTemplate.process(model, out);
	}
	catch(NoSuchSessionException ex) {
	    model.put(decodeString(""), 
		      false);
	    model.put(decodeString(""), 
		      res.encodeURL(decodeString("")));
	    model.put(decodeString(""), 
		      decodeString(""));
	    model.put(decodeString(""), 
		      decodeString("")); 
	    model.put(decodeString(""), 
		      true);

	    failureTemplate.process(model, out);
	}
	catch(SessionTimedoutException ex) {
	    model.put(decodeString(""), 
		      false);
	    model.put(decodeString(""), 
		      res.encodeURL(decodeString("")));
	    model.put(decodeString(""), 
		      decodeString(""));
	    model.put(decodeString(""), 
		      decodeString("")); 
	    model.put(decodeString(""), 
		      true);
	    
	    failureTemplate.process(model, out);
	}
	catch(UnAuthorizedException ex) {
	    model.put(decodeString(""), 
		      false);
	    model.put(decodeString(""),
		      decodeString(""));
	    model.put(decodeString(""),
		      true);

	    failureTemplate.process(model, out);
	} 
	catch(SessionLockedException ex) {
	    model.put(decodeString(""),
		      decodeString(""));
	    model.put(decodeString(""),
		      true);

	    failureTemplate.process(model, out);
	}

	// Reached after the main page or any caught session failure; an uncaught exception skips it.
	out.close();
    }
    
    /**
     * Applies the posted change, if any, then redisplays the listing; some branches return early
     * after their helper has written its own response.
     */
    public void doPost(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException
    {
	boolean   hasMoreElements;
	boolean   hasGivenRole;
	Object    megaTempObject;
	String    megaTempString;

	SessionManager mgr = SessionManager.getInstance();

	try {
	    LangResourceWrapper lang = null;
	    if(!PMConf.debugEnabled) {
		lang = PMConf.langWrapper;
	    }
	    if(lang==null) {
		lang = new LangResourceWrapper(PMConf.langDict);
	    }
	    model = lang.getAllResources(decodeString(""));
	} catch(Exception ex) {
	    if(PMConf.debugEnabled) {
		ex.printStackTrace();
	    }
	}

	model.put(decodeString(""), PMConf.valueA);
	model.put(decodeString(""), false);

	try {
	    // Runs before the session is read, so the getSession(false) call below finds the session
	    // this validation accepted.
	    mgr.valSession(req, decodeString(""));

	    HttpSession session = req.getSession(false);
	    // Stored in the field, so the next doGet lists by this value too.
	    action = req.getParameter(decodeString(""));
	    int level = 2;
	    boolean doAction = false;

	    // The do-while(false) block lets each branch leave with break and fall through to the
	    // listing, while return skips the listing entirely.
	    do {
		if(action == null)
		    break;

		action = action.trim();
		hasMoreElements = action.equalsIgnoreCase(decodeString(""));
		if(hasMoreElements) {
		    level = 2;
		} else {
		    hasMoreElements = action.equalsIgnoreCase(decodeString(""));
		    if(hasMoreElements) {
			level = 1;
		    } else {
			hasMoreElements = action.equals(defaultAction);
			if(!hasMoreElements) {
			    level = 3;
			}
		    }
		} 

		// Read only when action is present, so a request with an action must also carry this
		// parameter.
		String dft = req.getParameter(decodeString(""));

		dft = dft.trim();

		// doAction is true when the second parameter matches either of the first two strings; it
		// becomes the show flag of the helpers and decides whether doPost goes on to render the
		// listing afterwards.
		hasGivenRole = dft.equals(decodeString(""));
		if(!hasGivenRole) {
		    hasGivenRole = dft.equals(decodeString(""));
		}
		doAction = hasGivenRole;

		hasGivenRole = dft.equals(decodeString(""));
		if(!hasGivenRole) {
		    hasGivenRole = dft.equals(decodeString(""));
		}

		// The page helper catches its own validation failures and writes the error page itself.
		if(hasGivenRole) {
		    showAccountPageWithFlag(req, res, doAction);

		    if(!doAction)
			return;

		    break;
		}

		hasGivenRole = dft.equals(decodeString(""));
		if(!hasGivenRole) {
		    hasGivenRole = dft.equals(decodeString(""));
		}

		if(hasGivenRole) {
		    switch (level) {
		    case 1:
			grantLevelOneWithFlag(req, res, doAction);
			break;
		    case 2:
			// Refuses the grant once the store already holds more than the licensed number of
			// users; for a limit of 10, a count of 11 gives 11 <= 11 and throws, while a count of
			// 10 gives 11 <= 10 and goes ahead.
			if((License.getUserLimit() + 1)
			   <= accounts.getUserCount()) {
			    String key = null;
			    try {
				key = ((SimpleScalar)model.get(decodeString("")))
				    .getAsString();
			    } catch(TemplateModelException ex) {
				if(PMConf.debugEnabled) {
				    ex.printStackTrace();
				}
			    }
			    throw new ValidationFailureException(key);
			}
			grantLevelTwoWithFlag(req, res, doAction);
			break;
		    case 3:
			if((License.getUserLimit() + 1)
			   <= accounts.getUserCount()) {
			    String key = null;
			    try {
				key = ((SimpleScalar)model.get(decodeString("")))
				    .getAsString();
			    } catch(TemplateModelException ex) {
				if(PMConf.debugEnabled) {
				    ex.printStackTrace();
				}
			    }
			    throw new ValidationFailureException(key);
			}
			// Level 1 grants skip the user limit check that levels 2 and 3 perform.
			grantLevelThreeWithFlag(req, res, doAction);
			break;
		    }

		    if(!doAction)
			return;

		    break;
		}

		megaTempString = dft;

		// These calls pass show as false, so the helpers forward the request elsewhere and doPost
		// must not also write a page.
		if (megaTempString.equals(decodeString(""))) {
		    switch (level) {
		    case 1:
			grantLevelOne(req, res);
			return;
		    case 2:
			grantLevelTwo(req, res);
			return;
		    case 3:
			grantLevelThree(req, res);
			return;
		    default:
			return;
		    }
		}

	    } while(false);

	    // A non-null value of this parameter asks for a state or flag change; a
	    // ValidationFailureException from toggleAccount goes to the catch below.
	    Object foo = req.getParameter(decodeString(""));	    
	    if(foo != null) {
		if(PMConf.debugEnabled) {
		    System.out.println(decodeString("")
				       + req.getParameter(decodeString("")));
		}
		toggleAccount(req, res);
	    }

	    // The parameter name is built from PostMaster.serviceName; a null value skips the rule
	    // handling block.
	    foo = req.getParameter(PostMaster.serviceName + decodeString(""));

	    do {
		if(foo == null)
		    break;

		foo = req.getParameter(PostMaster.serviceName + decodeString(""));

		megaTempString = (String)foo;
		
		hasMoreElements = megaTempString.equals(decodeString(""));

		if(hasMoreElements) {
		    foo = req.getParameter(decodeString(""));

		    hasMoreElements = ((String)foo).equals(decodeString(""));

		    if(hasMoreElements) {
			// Reselects the rule the store already has selected, applying it again.
			this.accounts.selectRule(this.accounts.getSelectedRule());

			foo = session.getAttribute(decodeString(""));

			// The session must already hold this Hashtable; this branch does not check for null.
			Hashtable sessStorage = (Hashtable) foo;

			sessStorage.put(PostMaster.serviceName, decodeString(""));
		
			// Storing the table again tells the container the attribute changed, even though the
			// same object was modified in place.
			session.setAttribute(decodeString(""), sessStorage);

			res.sendRedirect(decodeString(""));
		    }
		    else {
			getServletContext().getRequestDispatcher(decodeString(""))
			    .forward(req, res);
		    }

		    break;
		}

		// Any other value of the service parameter clears the selected rule.
		this.accounts.selectRule(null);

		foo = session.getAttribute(decodeString(""));

		Hashtable existing = (Hashtable) foo;

		// The session table is updated only when it already exists.
		if(existing != null) {
		    existing.put(PostMaster.serviceName, decodeString(""));

		    session.setAttribute(decodeString(""), existing);
		}

		res.sendRedirect(decodeString(""));
		
	    } while(false);

	    res.setContentType(decodeString(""));
	    PrintWriter out = new PrintWriter(res.getOutputStream());

	    // Rebuilds the account list the same way as doGet, but sorts it with
	    // AccountOrderComparator, which is a different comparator from the one doGet uses.
	    Vector reg = accounts.getAccounts();

	    ArrayList addresses = new ArrayList();
	    HashMap nameMap = new HashMap();

	    Enumeration e =  reg.elements();

	    do {
		if(!e.hasMoreElements()) {
		    break;
		}

		Account account = (Account)e.nextElement();
		
		if(account.getKind() == level) {
		    if(account.getKind() == 3) {
			ConnectionInfo info =
			    ((Mailing)account).getTransport();
			
			if(action.equals(info.getDomain())) {
			    String id = account.getName();
			    String addr = account.getAddress();

			    nameMap.put(addr, id);
			    addresses.add(addr);			    
			}
		    } else {
			String id = account.getName();
			String addr = account.getAddress();

			nameMap.put(addr, id);
			addresses.add(addr);			
		    }
		}
	    } while(true);

	    Collections.sort(addresses, new AccountOrderComparator(this));

	    HashMap iter = accounts.getAccountMap();
	    Iterator it = iter.keySet().iterator();
	    	    
	    String key, val;
	    key = val = null;

	    StringBuffer mailbuf = new StringBuffer();
	    HashMap revIter = new HashMap();
	    ArrayList mailList = new ArrayList();

	    // Builds a reverse map from each value of the account map to its key so the values can be
	    // sorted and their keys found again.
	    do {
		if(!it.hasNext()) {
		    break;
		}
		    
		key = (String)it.next();
		val = (String)iter.get(key);

		mailList.add(val);
		    
		// Duplicate values keep only the last key seen, so every copy of such a value in mailList
		// is written with that one key.
		revIter.put(val, key);
	    } while(true);
	    
	    Collections.sort(mailList, new RecipientSortComparator(this));
	    
	    for(int idx = 0; idx < mailList.size(); idx++) {
		megaTempObject = mailList.get(idx);
		    
		val = (String)megaTempObject;
		
		key = (String)revIter.get(val);
		    
		mailbuf.append(decodeString(""));
		mailbuf.append(key);
		mailbuf.append(decodeString(""));
		    
		mailbuf.append(val);
		
		mailbuf.append(decodeString(""));
	    }

	    model.put(decodeString(""), mailbuf.toString());	    
		
	    StringBuffer alistBuffer = new StringBuffer();

	    for(int iterator = 0; iterator < addresses.size(); iterator++) {
		megaTempObject = addresses.get(iterator);

		String recipient = (String) megaTempObject;		
		do {
		    String name = (String)nameMap.get(recipient);
		    
		    alistBuffer.append(decodeString(""));
		    alistBuffer.append(name);
		    alistBuffer.append(decodeString(""));
		    alistBuffer.append(recipient);
		    alistBuffer.append(decodeString(""));
		} while(false);
	    }

	    model.put(decodeString(""),
		      new SimpleScalar(new String(alistBuffer)));

	    MailSettings settings = (MailSettings)
		PostMasterBootstrap.getRegistered(decodeString(""));
		
	    e = settings.getEntriesOfType(3);
	    ConnectionInfo info;
	    
	    SimpleList list = new SimpleList();
	    
	    // Same domain list as in doGet, with selection flags only at level 3.
	    for(;;) {
		SimpleHash hash;
		if(!e.hasMoreElements()) {
		    hash = model;
		    hash.put(decodeString(""), list);
		    break;
		}
		else {
		    hash = new SimpleHash();
		}
		
		info = (ConnectionInfo)e.nextElement();
		hash.put(decodeString(""), info.getDomain());
		
		do {
		    if(level != 3) {
			break;
		    }
		    String path = action;
		    if(path == null) {
			break;
		    }
		    if(action.equals(info.getDomain()))
			hash.put(decodeString(""), true);
		    else
			hash.put(decodeString(""), false);

		} while(false);
		
		list.add(hash);
	    }

	    switch(level) {
	    case 1:
		model.put(decodeString(""),
			  new SimpleScalar(true));
		break;

	    case 2:
		model.put(decodeString(""),
			  new SimpleScalar(true));
		break;
	    }

	    model.put(decodeString(""),
		      res.encodeURL(decodeString("")));
		
	    mainTemplate.process(model, out);

	    // Closes only on the success path; each catch below opens and closes its own writer.
	    out.close();

	} catch(NoSuchSessionException ex) {
	    res.setContentType(decodeString(""));
	    PrintWriter out = new PrintWriter(res.getOutputStream());

	    model.put(decodeString(""), PMConf.valueA);
	    model.put(decodeString(""), false);

	    model.put(decodeString(""), 
		      res.encodeURL(decodeString("")));
	    model.put(decodeString(""), 
		      decodeString(""));
	    model.put(decodeString(""),
		      decodeString(""));
	    model.put(decodeString(""), 
		      true);
	    
	    failureTemplate.process(model, out);

	    out.close();
	}
	catch(SessionTimedoutException ex) {
	    res.setContentType(decodeString(""));
	    PrintWriter out = new PrintWriter(res.getOutputStream());

	    model.put(decodeString(""), PMConf.valueA);
	    model.put(decodeString(""), false);

	    model.put(decodeString(""), 
		      res.encodeURL(decodeString("")));
	    model.put(decodeString(""), 
		      decodeString(""));
	    model.put(decodeString(""), 
		      decodeString(""));
	    model.put(decodeString(""), 
		      true);

	    failureTemplate.process(model, out);
	    out.close();
	}
	catch(UnAuthorizedException ex) {
	    res.setContentType(decodeString(""));
	    PrintWriter out = new PrintWriter(res.getOutputStream());

	    model.put(decodeString(""),PMConf.valueA);
	    model.put(decodeString(""), false);

	    model.put(decodeString(""),
		      decodeString(""));
	    model.put(decodeString(""),
		      true);

	    failureTemplate.process(model, out);
	    out.close();
	} 
	catch(SessionLockedException ex) {
	    res.setContentType(decodeString(""));
	    PrintWriter out = new PrintWriter(res.getOutputStream());

	    model.put(decodeString(""),PMConf.valueA);
	    model.put(decodeString(""),
		      decodeString(""));
	    model.put(decodeString(""),
		      true);

	    failureTemplate.process(model, out);
	    out.close();
	} 
	catch(ValidationFailureException ex) {
	    res.setContentType(decodeString(""));
	    PrintWriter out = new PrintWriter(res.getOutputStream());
	   
	    model.put(decodeString(""), PMConf.valueA);
	    model.put(decodeString(""), false);

	    model.put(decodeString(""),
		      decodeString(""));

	    model.put(decodeString(""), 
		      res.encodeURL(decodeString("")));

	    // If the exception uses the standard Throwable.toString form "name: message", this keeps
	    // the text after the first colon, so "Name: Limit reached" becomes " Limit reached";
	    // without a colon, indexOf returns -1 and substring(0) keeps the whole string.
	    String err = ex.toString();
	    int idx = err.indexOf(':');
	    err = err.substring(idx+1);

	    model.put(decodeString(""), err);
	    
	    errorTemplate.process(model, out);	    
	    out.close();
	} catch(Exception ex) {
	    System.out.println(decodeString(""));
	    ex.printStackTrace();
	}
    }

    /**
     * Calls the flag version with show false, which forwards the request instead of saving a
     * change.
     */
    private void grantLevelTwo(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException, ValidationFailureException
    {
	grantLevelTwoWithFlag(req, res, false);
    }		

    /**
     * Checks the request fields, then either sets the named account to level 2 and saves the store
     * (show true) or forwards the request to another resource (show false).
     */
    private void grantLevelTwoWithFlag
	(HttpServletRequest req, HttpServletResponse res, boolean show)
	throws ServletException, IOException, ValidationFailureException
    {
	boolean hasMoreElements;
	String megaTempString;

	// When this parameter is absent the next one is required; a missing one would make the equals
	// call throw.
	Object foo = req.getParameter(decodeString(""));
	if (foo == null) {
	    hasMoreElements = req.getParameter(decodeString("")).equals(decodeString(""));

	    if (hasMoreElements) {
		String key = null;
		try {
		    key = ((SimpleScalar)model.get(decodeString("")))
			.getAsString();
		} catch(TemplateModelException ex) {
		    if(PMConf.debugEnabled) {
			ex.printStackTrace();
		    }
		}
		throw new ValidationFailureException(key);
	    }
	}

	foo = req.getParameter(decodeString(""));

	megaTempString = (String)foo;

	hasMoreElements = megaTempString.equals(decodeString(""));

	if (hasMoreElements) {
	    foo = req.getParameter(decodeString(""));

	    // The compared parameter may be present but empty; an empty value is rejected with a
	    // localized message.
	    if (((String)foo).equals("")) {
		String key = null;
		try {
		    key = ((SimpleScalar)model.get(decodeString("")))
			.getAsString();
		} catch(TemplateModelException ex) {
		    if(PMConf.debugEnabled) {
			ex.printStackTrace();
		    }
		}
		throw new ValidationFailureException(key);
	    }
	}

	if (show) {
	    foo = req.getParameter(decodeString(""));

	    // A present, non-empty value names the account to change; anything else falls through to
	    // the throw below.
	    do {
		if (foo == null) {
		    break;
		}

		foo = req.getParameter(decodeString(""));

		hasMoreElements = ((String)foo).equals("");

		if (!hasMoreElements) {
		    accounts.setLevel
			(req.getParameter(decodeString("")), 2);
				
		    // save persists the level change; returning here leaves the response to the caller.
		    accounts.save();
		    return;
		}
	    } while(false);

	    String key = null;
	    try {
		key = ((SimpleScalar)model.get(decodeString("")))
		    .getAsString();
	    } catch(TemplateModelException ex) {
		if(PMConf.debugEnabled) {
		    ex.printStackTrace();
		}
	    }
	    throw new ValidationFailureException(key);
	}

	// Reached only when show is false.
	getServletContext().getRequestDispatcher(decodeString(""))
	    .forward(req, res);

    }

    /**
     * Level 1 counterpart of grantLevelTwo.
     */
    private void grantLevelOne(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException, ValidationFailureException
    {
	grantLevelOneWithFlag(req, res, false);
    }
		
    /**
     * Same checks and flow as grantLevelTwoWithFlag, except that a saved change sets level 1.
     */
    private void grantLevelOneWithFlag
	(HttpServletRequest req, HttpServletResponse res, boolean show)
	throws ServletException, IOException, ValidationFailureException
    {
	boolean hasMoreElements;
	String megaTempString;

	Object foo = req.getParameter(decodeString(""));
	if (foo == null) {
	    hasMoreElements = req.getParameter(decodeString("")).equals(decodeString(""));

	    if (hasMoreElements) {
		String key = null;
		try {
		    key = ((SimpleScalar)model.get(decodeString("")))
			.getAsString();
		} catch(TemplateModelException ex) {
		    if(PMConf.debugEnabled) {
			ex.printStackTrace();
		    }
		}
		throw new ValidationFailureException(key);
	    }
	}

	foo = req.getParameter(decodeString(""));

	megaTempString = (String)foo;

	hasMoreElements = megaTempString.equals(decodeString(""));

	if (hasMoreElements) {
	    foo = req.getParameter(decodeString(""));

	    if (((String)foo).equals("")) {
		String key = null;
		try {
		    key = ((SimpleScalar)model.get(decodeString("")))
			.getAsString();
		} catch(TemplateModelException ex) {
		    if(PMConf.debugEnabled) {
			ex.printStackTrace();
		    }
		}
		throw new ValidationFailureException(key);
	    }
	}

	if (show) {
	    foo = req.getParameter(decodeString(""));

	    do {
		if (foo == null) {
		    break;
		}

		foo = req.getParameter(decodeString(""));

		hasMoreElements = ((String)foo).equals("");

		if (!hasMoreElements) {
		    accounts.setLevel
			(req.getParameter(decodeString("")), 1);
				
		    accounts.save();
		    return;
		}
	    } while(false);

	    String key = null;
	    try {
		key = ((SimpleScalar)model.get(decodeString("")))
		    .getAsString();
	    } catch(TemplateModelException ex) {
		if(PMConf.debugEnabled) {
		    ex.printStackTrace();
		}
	    }
	    throw new ValidationFailureException(key);
	}
	
	// Forwards without writing output here; the target resource produces the response.
	getServletContext().getRequestDispatcher(decodeString(""))
	    .forward(req, res);
    }
		
    /**
     * Level 3 counterpart of grantLevelTwo.
     */
    private void grantLevelThree(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException, ValidationFailureException
    {
	grantLevelThreeWithFlag(req, res, false);
    }		
		
    /**
     * Like the other grant helpers, but level 3 is bound to a domain taken from a request
     * parameter, which is passed to setLevelWithDomain or appended to the forward path.
     */
    private void grantLevelThreeWithFlag
	(HttpServletRequest req, HttpServletResponse res, boolean show)
	throws ServletException, IOException, ValidationFailureException
    {
	boolean hasMoreElements;
	String megaTempString;

	Object foo = req.getParameter(decodeString(""));
	if (foo == null) {
	    hasMoreElements = req.getParameter(decodeString("")).equals(decodeString(""));

	    if (hasMoreElements) {
		String key = null;
		try {
		    key = ((SimpleScalar)model.get(decodeString("")))
			.getAsString();
		} catch(TemplateModelException ex) {
		    if(PMConf.debugEnabled) {
			ex.printStackTrace();
		    }
		}
		throw new ValidationFailureException(key);
	    }
	}

	foo = req.getParameter(decodeString(""));

	megaTempString = (String)foo;

	hasMoreElements = megaTempString.equals(decodeString(""));

	if (hasMoreElements) {
	    foo = req.getParameter(decodeString(""));

	    if (((String)foo).equals("")) {
		String key = null;
		try {
		    key = ((SimpleScalar)model.get(decodeString("")))
			.getAsString();
		} catch(TemplateModelException ex) {
		    if(PMConf.debugEnabled) {
			ex.printStackTrace();
		    }
		}
		throw new ValidationFailureException(key);
	    }
	}

	// Read before the show branch so both the save and the forward paths use the same domain
	// value.
	String value = req.getParameter(decodeString(""));
	
	if (show) {
	    foo = req.getParameter(decodeString(""));

	    do {
		if (foo == null) {
		    break;
		}

		foo = req.getParameter(decodeString(""));

		hasMoreElements = ((String)foo).equals("");

		if (!hasMoreElements) {
		    // This path saves the domain as given; the configured-domain check below runs only on
		    // the forward path.
		    accounts.setLevelWithDomain
			(req.getParameter(decodeString("")),
			 3, value);
				
		    accounts.save();
		    return;
		}
	    } while(false);

	    String key = null;
	    try {
		key = ((SimpleScalar)model.get(decodeString("")))
		    .getAsString();
	    } catch(TemplateModelException ex) {
		if(PMConf.debugEnabled) {
		    ex.printStackTrace();
		}
	    }
	    throw new ValidationFailureException(key);
	}
	
	// Only a domain that appears among the configured type 3 entries is appended to the dispatcher
	// path.
	if (!isConfiguredDomain(value)) {
	    String key = null;
	    try {
		key = ((SimpleScalar)model.get(decodeString("")))
		    .getAsString();
	    } catch(TemplateModelException ex) {
		if(PMConf.debugEnabled) {
		    ex.printStackTrace();
		}
	    }
	    throw new ValidationFailureException(key);
	}

	getServletContext().getRequestDispatcher(decodeString("") + value)
	    .forward(req, res);
    }

    /**
     * Returns true only when the domain equals, case-sensitively, the domain of some type 3 entry
     * in the registered MailSettings; null and unknown domains return false.
     */
    private boolean isConfiguredDomain(String domain) {
	if (domain == null) {
	    return false;
	}
	MailSettings settings = (MailSettings)
	    PostMasterBootstrap.getRegistered(decodeString(""));
	Enumeration e = settings.getEntriesOfType(3);
	while (e.hasMoreElements()) {
	    ConnectionInfo info = (ConnectionInfo)e.nextElement();
	    if (domain.equals(info.getDomain())) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Prints a line to standard output and then runs the flag version with show false.
     */
    private void showAccountPage(HttpServletRequest req,
		HttpServletResponse res)
	throws ServletException, IOException
    {
	System.out.println(decodeString(""));
	showAccountPageWithFlag(req, res, false);
    }    

    /**
     * Validates three request parameters, looks up the account by the trimmed address, and either
     * changes its state (kinds 1 and 3) or renders successTemplate for that address; validation
     * failures are caught here and rendered with errorTemplate, so callers never see them.
     */
    private void showAccountPageWithFlag(HttpServletRequest req,
		HttpServletResponse res, boolean show)
	throws ServletException, IOException
    {
	try {
	    Object foo = req.getParameter(decodeString(""));

	    do {
		if(foo == null) {
		    String key = null;
		    try {
			key = ((SimpleScalar)model.get(decodeString("")))
			    .getAsString();
		    } catch(TemplateModelException ex) {
			if(PMConf.debugEnabled) {
			    ex.printStackTrace();
			}
		    }
		    throw new ValidationFailureException(key);
		}
	    } while(false);

	    foo = req.getParameter(decodeString(""));

	    do {
		// The second parameter must be present; a null value would make this cast-and-equals
		// throw, which the catch below does not handle.
		if(((String)foo).equals("")) {
		    String key = null;
		    try {
			key = ((SimpleScalar)model.get(decodeString("")))
			    .getAsString();
		    } catch(TemplateModelException ex) {
			if(PMConf.debugEnabled) {
			    ex.printStackTrace();
			}
		    }

		    throw new ValidationFailureException(key);
		}
	    } while(false);
		
	    foo = req.getParameter(decodeString(""));
	
	    String megaTempString = (String) foo;
		
	    do {
		if(megaTempString.equals(decodeString(""))) {
		    String key = null;
		    try {
			key = ((SimpleScalar)model.get(decodeString("")))
			    .getAsString();
		    } catch(TemplateModelException ex) {
			if(PMConf.debugEnabled) {
			    ex.printStackTrace();
			}
		    }
		    throw new ValidationFailureException(key);
		}
		String useraddr = null;
		// Trimmed before lookup so surrounding whitespace in the form field does not prevent a
		// match.
		useraddr = ((String)foo).trim();

		Account iterat = accounts.findAccount(useraddr);
		do {
		    if(iterat == null) {
			String key = null;
			try {
			    key = ((SimpleScalar)model.get(decodeString("")))
				.getAsString();
			} catch(TemplateModelException ex) {
			    if(PMConf.debugEnabled) {
				ex.printStackTrace();
			    }
			}
			throw new ValidationFailureException(key);
		    }
		} while(false);

		// accounts of kind 1 or 3 have their state changed instead of showing the page
		if(iterat.getKind() == 1 ||
		   iterat.getKind() == 3) {

		    // Both state-changing branches require canModify; a refusal is reported with a
		    // localized message.
		    boolean modifiable = this.accounts.canModify(iterat);

		    if(!modifiable) {
			String key = null;
			try {
			    key = ((SimpleScalar)model.get(decodeString("")))
				.getAsString();
			} catch(TemplateModelException ex) {
			    if(PMConf.debugEnabled) {
				ex.printStackTrace();
			    }
			}
			throw new ValidationFailureException(key);
		    }

		    // With show false the state is applied with true and a status page is written; with
		    // show true it is applied with false and nothing is written here.
		    if(!show) {
			accounts.applyState(iterat, true);		
			    
			renderStatusPage(res);
			return;
		    }

		    accounts.applyState(iterat, false);
		    return;
		}

		res.setContentType(decodeString(""));
		PrintWriter out = new PrintWriter
		    (res.getOutputStream());
			
		model.put(decodeString(""), decodeString(""));
		model.put(decodeString(""), useraddr);

		// The template receives one of two strings depending on show, so it can word the page for
		// either case.
		if(show) {
		    model.put(decodeString(""), decodeString(""));
		}
		else {
		    model.put(decodeString(""), decodeString(""));
		}
		successTemplate.process(model, out);
		out.close();
	    } while(false);
	} catch(ValidationFailureException ex) {
	    // Same error rendering as the ValidationFailureException handler in doPost, including the
	    // text after the first colon.
	    res.setContentType(decodeString(""));
	    PrintWriter out = new PrintWriter(res.getOutputStream());

	    model.put(decodeString(""), PMConf.valueA);
	    model.put(decodeString(""), false);

	    model.put(decodeString(""),
		      decodeString(""));

	    model.put(decodeString(""), 
		      res.encodeURL(decodeString("")));

	    String err = ex.toString();
	    int idx = err.indexOf(':');
	    err = err.substring(idx+1);

	    model.put(decodeString(""), err);
	    
	    errorTemplate.process(model, out);	    
	    out.close();
	}
    }

    /**
     * Finds the account named by the request, optionally applies a flag or checks modifiability,
     * then applies a state chosen by the action parameter and may write a status page.
     */
    private void toggleAccount(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException, ValidationFailureException 
    {
	String useraddr = req.getParameter(decodeString(""));
	Account account = this.accounts.findAccount(useraddr);

	do {
	    if(account == null) {
		String key = null;
		try {
		    key = ((SimpleScalar)model.get(decodeString("")))
			.getAsString();
		} catch(TemplateModelException ex) {
		    if(PMConf.debugEnabled) {
			ex.printStackTrace();
		    }
		}
		throw new ValidationFailureException(key);
	    }
	} while(false);
	
	// This local variable hides the action field, so the listing in doPost still uses the field
	// value.
	String action = req.getParameter(decodeString(""));

	boolean hasMoreElements =
	    req.getParameter(decodeString("")).equals(decodeString(""));
	    
	// On this branch a flag is applied whose boolean depends on the action keyword, and a false
	// result from applyFlag is reported as a validation failure.
	if(hasMoreElements) {
	    boolean successful;

	    hasMoreElements =
		action.equalsIgnoreCase(decodeString(""));

	    if(hasMoreElements) {
		successful = this.accounts.applyFlag
		    (account, false);
	    } else {
		successful = this.accounts.applyFlag
		    (account, true);
	    }

	    if(!successful) {
		String key = null;
		try {
		    key = ((SimpleScalar)model.get(decodeString("")))
			.getAsString();
		} catch(TemplateModelException ex) {
		    if(PMConf.debugEnabled) {
			ex.printStackTrace();
		    }
		}
		throw new ValidationFailureException(key);
	    }
	} else {
	    // The other branch only checks canModify; the state is applied below either way.
	    hasMoreElements = req.getParameter(decodeString("")).equals(decodeString(""));
		
	    if(hasMoreElements) {
		if(PMConf.debugEnabled) {
		    System.out.println(decodeString(""));
		}

		if(!this.accounts.canModify(account)) {
		    String key = null;
		    try {
			key = ((SimpleScalar)model.get(decodeString("")))
			    .getAsString();
		    } catch(TemplateModelException ex) {
			if(PMConf.debugEnabled) {
			    ex.printStackTrace();
			}
		    }
		    throw new ValidationFailureException(key);
		}
	    }
	}

	hasMoreElements = action.equalsIgnoreCase(decodeString(""));

	if(hasMoreElements) {
	    this.accounts.applyState(account, true);
	} else {
	    this.accounts.applyState(account, false);
	}

	// Only one action value writes a status page; other values leave the response to doPost.
	if(action.equals(decodeString(""))) {
	    renderStatusPage(res);
	}

    }

    /**
     * Writes the status page through errorTemplate, reusing a localized message from model as the
     * displayed text.
     */
    private void renderStatusPage(HttpServletResponse res) {
	try {
	    res.setContentType(decodeString(""));
	    PrintWriter out;
	    out = new PrintWriter(res.getOutputStream());

	    model.put(decodeString(""), PMConf.valueA);
	    
	    model.put(decodeString(""), decodeString(""));
	    String key = null;
	    try {
		key = ((SimpleScalar)model.get(decodeString("")))
		    .getAsString();
	    } catch(TemplateModelException ex) {
		if(PMConf.debugEnabled) {
		    ex.printStackTrace();
		}
	    }
	    model.put(decodeString(""), key);

	    model.put(decodeString(""), 
		      res.encodeURL(decodeString("")));
	        
	    errorTemplate.process(model, out);
	    
	    out.close();
	} catch(IOException ex) {
	    // An IOException from the output stream is discarded, so callers get no signal that the
	    // page was not written.
	    ;
	}			
    }

    /**
     * XORs each character with one of five constants chosen by its position modulo 5; for index 7,
     * 7 % 5 = 2 selects the third constant. Because XOR is its own inverse, applying the method
     * twice returns the input, and the output is always as long as the input.
     */
    private static String decodeString(String arg) {
        /*
         * Deobfuscate the input string.
         */

        char inp[] = arg.toCharArray();
        int len = inp.length;
        
        for(int i = 0; i < len; i++) {
            char out;

            switch(i%5) {
            case 0:
                out = 22;
                break;

            case 1:
                out = 68;
                break;

            case 2:
                out = 14;
                break;

            case 3:
                out = 22;
                break;

            default:
                out = 66;
            }

            inp[i] = (char) (inp[i] ^ out);
                        
        }

        return new String(inp);
    }
}
