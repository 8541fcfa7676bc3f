/*
 * Renders and updates a FreeMarker page for two string lists and two enabled flags held by
 * PrefsStore, after checking the caller's session through SessionManager. init loads the page,
 * error and login templates once. Each GET builds a data model from language resources, the
 * licence check and list state, then processes the page template; session failures switch to the
 * login template. Each POST picks one action by testing the action parameter against a series of
 * prefixes, changes PrefsStore, saves its config and re-renders through doGet. Selection state
 * stays on the servlet instance between requests, and Validator.strictMode, read per request,
 * changes which branches run.
 */
package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import postmaster.client.PMConf;
import qlc.postmaster.license.License;
import qlc.postmaster.prefs.PrefsStore;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.util.Utils;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;
import qlc.qsm.wpm.ValidationFailureException;

/**
 * A single servlet instance serves every request, so the selection fields below are shared by all
 * clients; both handlers are synchronized on this instance.
 */
public class ServicesPMDSNServlet extends HttpServlet {
    private Template pageTemplate;
    private Template errorTemplate;
    private Template loginTemplate;
    private static final String blankPrefix = "";
    private static final String blankSuffix = "";
    /**
     * Holds the model for the request in progress only: each handler assigns it from the language
     * resources and clears it in its finally block, so any other method that reads it must run
     * inside a handler.
     */
    private SimpleHash dataModel = null;
    /**
     * Set by the first-list select action in doPost and cleared by the first-list add and edit
     * actions and by the flag-saving fallthrough; in non-strict mode doGet shows firstSelection
     * only while this is true.
     */
    private boolean firstSelected = false;
    private boolean secondSelected = false;
    /**
     * Last value chosen by the first-list select action; the first-list edit action removes this
     * value from the list before adding the replacement.
     */
    private String firstSelection = "";
    private String secondSelection = "";
    
    /**
     * Writes the decodeString result to standard output when the container creates the instance.
     */
    public ServicesPMDSNServlet() {
    	System.out.println(decodeString(""));
    }

    /**
     * Resolves three template paths against the web application's directory and parses each into a
     * Template held for the servlet's lifetime.
     */
    public void init(ServletConfig config) throws ServletException {
    	System.out.println(decodeString(""));
    	
        super.init(config);

        String templatePath = getServletContext().getRealPath(decodeString(""));
        String tmplErrorPath = getServletContext().getRealPath(decodeString(""));
        String loginTemplatePath = getServletContext().getRealPath(decodeString(""));
        

        // If any template fails to load, UnavailableException tells the container the servlet
        // cannot serve requests.
        try {
            pageTemplate = new Template(templatePath);
            errorTemplate = new Template(tmplErrorPath);
            loginTemplate = new Template(loginTemplatePath);
        } catch (IOException e) {
            // The message joins decoded pieces, the page template path and the IOException text.
            throw new UnavailableException(this, decodeString("")+
                                           templatePath+
                                           decodeString("")+
                                           e.toString());
        }

        return;
    }

    /**
     * Synchronized so that requests cannot interleave on dataModel and the selection fields;
     * doPost calls this method while holding the same monitor, which Java allows because monitors
     * are reentrant.
     */
    public synchronized void doGet(HttpServletRequest req,HttpServletResponse rsp) 
    throws ServletException,IOException {

        // Read once so that the whole request follows one mode even if the static flag changes
        // meanwhile.
        boolean strictMode = Validator.strictMode;

        try {
            LangResourceWrapper lang = null;
            // Uses the cached PMConf.langWrapper unless debugging is on; in non-strict mode a
            // fresh wrapper is built from PMConf.langDict whenever none is set.
            if (!PMConf.debugEnabled) {
                lang = PMConf.langWrapper;
            }
            if (!strictMode) {
	            if (lang == null) {
	                lang = new LangResourceWrapper(PMConf.langDict);
	            }
            }
            // A failure here is printed only in debug mode and rendering continues.
            dataModel = lang.getAllResources(); 
        } catch (Exception e) {
            if (PMConf.debugEnabled) {
                e.printStackTrace();
            }
        }

        PrintWriter out = new PrintWriter(rsp.getOutputStream());

        try {
            SessionManager sessionMgr = SessionManager.getInstance();
            // Any of the four session exceptions caught below skips the page and renders the login
            // template instead.
            sessionMgr.valSession(req, decodeString(""));
            boolean licensed = License.checkPmdnPeriod();
            // In strict mode the licence result alone decides whether the first selection is
            // shown.
            boolean showFirstSelection = licensed;
            if (!strictMode) {
                if (!licensed) {
                    if (PMConf.debugEnabled) {
                        System.out.println(decodeString(""));
                    }
                    renderMessage(req,rsp);
                    return;
                }
                // Reached only when licensed, since the unlicensed case returned above; the
                // finally block still clears dataModel after that early return.
                showFirstSelection = firstSelected;
            }
            // Example: non-strict, licensed, firstSelected true and firstSelection "x" puts true
            // and "x"; with firstSelected false only false is put.
            if (showFirstSelection) {
                dataModel.put(decodeString(""), 
                              new SimpleScalar(true));
                dataModel.put(decodeString(""), 
                              new SimpleScalar(firstSelection));
                if (strictMode) {
                    dataModel.put(decodeString(""),
                                  new SimpleScalar(false));
                }
            } else {
                dataModel.put(decodeString(""),
                              new SimpleScalar(false));
            }
            
            // The second selection is never shown in strict mode, whatever secondSelected holds.
            if (!strictMode && secondSelected) {
                dataModel.put(decodeString(""), 
                              new SimpleScalar(true));
                dataModel.put(decodeString(""), 
                              new SimpleScalar(secondSelection));
            } else {
                dataModel.put(decodeString(""),
                              new SimpleScalar(false));
            }

            // Each enabled flag from PrefsStore becomes a boolean scalar; in strict mode a put of
            // false follows the put of true.
            if (PrefsStore.isEnabled()) {
                 dataModel.put(decodeString(""), 
                               new SimpleScalar(true));
                 if (strictMode) {
                     dataModel.put(decodeString(""), 
                                   new SimpleScalar(false));
                 }
            } else {
                dataModel.put(decodeString(""), 
                              new SimpleScalar(false));
            }

            if (PrefsStore.isAltEnabled()) {
                 dataModel.put(decodeString(""), 
                               new SimpleScalar(true));
                 if (strictMode) {
                     dataModel.put(decodeString(""), 
                                   new SimpleScalar(false));
                 }
            } else {
                dataModel.put(decodeString(""), 
                              new SimpleScalar(false));
            }

            Iterator iterator;
            StringBuffer listbuf = new StringBuffer();
            ArrayList list = PrefsStore.getFirstList();
            // A null list yields an empty option string in non-strict mode.
            if (strictMode || list != null) {
                iterator = list.iterator();
                // in strict mode the first element is read without a hasNext() check
                for (boolean bln = strictMode; bln || iterator.hasNext(); bln = false) {
	                // Each entry is HTML-escaped, then placed twice between three literal pieces,
	                // so an entry "a<b" appears as "a&lt;b" in both places.
	                String str = escapeHtml((String)iterator.next());
	                str = 
	                    new StringBuffer(decodeString("")).
	                    append(str).append(decodeString("")).
	                    append(str).append(decodeString("")).toString();
	                listbuf.append(str);
                }
            }
            // All entries joined in list order make one scalar for the template.
            String optionlist = new String(listbuf);
            dataModel.put(decodeString(""), 
                          new SimpleScalar(optionlist));

            listbuf = new StringBuffer();
            list = PrefsStore.getSecondList();
            if (strictMode || list != null) {
                iterator = list.iterator();
                for (boolean bln = strictMode; bln || iterator.hasNext(); bln = false) {
	                String str = escapeHtml((String)iterator.next());
	                str = 
	                    new StringBuffer(decodeString("")).
	                    append(str).append(decodeString("")).
	                    append(str).append(decodeString("")).toString();
	                listbuf.append(str);
                }
            }
            optionlist = new String(listbuf);
            dataModel.put(decodeString(""), 
                          new SimpleScalar(optionlist));

            // encodeURL adds the session ID when the container needs it to track the session
            // without cookies.
            dataModel.put(decodeString(""), 
                          rsp.encodeURL(decodeString("")));
       
            rsp.setContentType(decodeString(""));

            pageTemplate.process(dataModel, out);
        } catch (UnAuthorizedException e) {
             dataModel.put(decodeString(""), false);
             dataModel.put(decodeString(""), decodeString(""));
             dataModel.put(decodeString(""), true);
             rsp.setContentType(decodeString(""));
             loginTemplate.process(dataModel, out);
        } catch (SessionLockedException e) {
             dataModel.put(decodeString(""), decodeString(""));
             dataModel.put(decodeString(""), true);
             rsp.setContentType(decodeString(""));
             loginTemplate.process(dataModel, out);
        } catch (NoSuchSessionException e) {
             dataModel.put(decodeString(""), false);
             dataModel.put(decodeString(""),rsp.encodeURL(decodeString("")));
             dataModel.put(decodeString(""), decodeString(""));
             dataModel.put(decodeString(""), decodeString(""));
             dataModel.put(decodeString(""), true);
             rsp.setContentType(decodeString(""));
             loginTemplate.process(dataModel, out);
        } catch (SessionTimedoutException e) {
             dataModel.put(decodeString(""), false);
             dataModel.put(decodeString(""),rsp.encodeURL(decodeString("")));
             dataModel.put(decodeString(""), decodeString(""));
             dataModel.put(decodeString(""), decodeString(""));
             dataModel.put(decodeString(""), true);
             rsp.setContentType(decodeString(""));
             loginTemplate.process(dataModel, out);
        } catch (Exception ex) {
             ex.printStackTrace();
        } finally {
             // Clearing here runs even after the early return for the licence message.
             dataModel = null;
        }

        out.close();

        return;
    }



    /**
     * Handles every form action; each matching branch saves PrefsStore and re-renders through
     * doGet, which must be the last step because doGet clears dataModel in its finally block.
     */
    public synchronized void doPost(HttpServletRequest req,HttpServletResponse rsp) 
    throws ServletException,IOException {
            boolean strictMode = Validator.strictMode;
            // The content type is set before any branch, since most branches end in doGet and
            // doGet sets it again.
            rsp.setContentType(decodeString(""));

            try {
                LangResourceWrapper lang = null;
                if (!PMConf.debugEnabled) {
                    lang = PMConf.langWrapper;
                }
                if (!strictMode) {
		            if (lang == null) {
		                lang = new LangResourceWrapper(PMConf.langDict);
		            }
                }
                dataModel = lang.getAllResources(); 
            } catch (Exception e) {
                if (PMConf.debugEnabled) {
                    e.printStackTrace();
                }
            }

            PrintWriter out = new PrintWriter(rsp.getOutputStream());

            try {
                SessionManager sessionMgr = SessionManager.getInstance();
                sessionMgr.valSession(req, decodeString(""));
		        // A missing action parameter makes startsWith throw NullPointerException, which
		        // the handler below turns into the error page.
		        String action =  req.getParameter(decodeString(""));
		        // bln is reassigned before each later test only inside the non-strict blocks; in
		        // strict mode the removal test at the first-list remove branch reuses this first
		        // result.
		        boolean bln = action.startsWith(decodeString(""));
		        if (!strictMode) { if (bln) {
               		// First-list add: a non-empty trimmed value adds the raw, untrimmed parameter
               		// to the list.
               		String newFirstPMDN 
               		    = req.getParameter(decodeString(""));
               		if (!strictMode) { if (newFirstPMDN != null) {
               		    newFirstPMDN = newFirstPMDN.trim();
               		    if (!strictMode) { if (newFirstPMDN.length() != 0) {
		                    PrefsStore.addToFirstList(
		                        req.getParameter(decodeString("")));
               		    } }
		                // After the add, the enabled flag follows whether this parameter is
		                // present in the request, not its value.
		                newFirstPMDN = req.getParameter(decodeString(""));
               		} else {
               		    newFirstPMDN = req.getParameter(decodeString(""));
               		} }
               		if (newFirstPMDN != null) { 
               		    PrefsStore.setEnabled(true); if (strictMode) 
                            { PrefsStore.setEnabled(false); }
               		}
		            else {
               		    PrefsStore.setEnabled(false);
               		}
               		// Changes reach stored config only through saveConfig, so every branch calls
               		// it before re-rendering.
               		PrefsStore.saveConfig();
               		// Clearing the selection hides the first selection on the next render.
               		firstSelected = false;
               		doGet(req,rsp);
               		return;
		        }
		        bln = action.startsWith(decodeString("")); }
     		   	if (!strictMode) { if (bln) {
                    // First-list select: only records the choice; PrefsStore is not changed or
                    // saved.
                    firstSelection = req.getParameter(decodeString(""));
                    // A missing selection is thrown as NullPointerException on purpose, so the
                    // handler below renders the error page.
                    if (!strictMode) { if (firstSelection == null) {
                        throw new NullPointerException();
                    } firstSelected = true; }

                    doGet(req,rsp);
                    return;
               	}
               	bln = action.startsWith(decodeString("")); }
		        // First-list edit: removes the currently selected value, then adds the new one if
		        // its trimmed form is non-empty, as in the add branch.
		        if (!strictMode) { if (bln) {
                    PrefsStore.removeFromFirstList(firstSelection);
                    String newFirstPMDN = req.getParameter(decodeString(""));
                if (!strictMode) { if (newFirstPMDN != null) {
		            newFirstPMDN = newFirstPMDN.trim();
		            if (!strictMode) { if (newFirstPMDN.length() != 0) {
                        PrefsStore.addToFirstList(
                            req.getParameter(decodeString("")));
		            } }
                    newFirstPMDN = req.getParameter(decodeString(""));
		        } else {
		            newFirstPMDN = req.getParameter(decodeString(""));
		        } }
                if (newFirstPMDN != null) { 
                    PrefsStore.setEnabled(true); if (strictMode)
                        { PrefsStore.setEnabled(false); }
                }
		        else {
                    PrefsStore.setEnabled(false);
		        }
                PrefsStore.saveConfig();
                firstSelected = false;
                doGet(req,rsp);
                return;
                }
                bln = action.startsWith(decodeString("")); }
        		// Removes the value named by a request parameter rather than the stored selection,
        		// and runs in both modes.
        		if (bln) {
                    PrefsStore.removeFromFirstList(
                                   req.getParameter(decodeString("")));
                    PrefsStore.saveConfig();
                    doGet(req,rsp);
                    return;
               	}
		       	bln = action.startsWith(decodeString(""));
		        // The second-list add, select, edit and remove branches mirror the first-list
		        // ones, using the alt flag, secondSelection and secondSelected.
		        if (!strictMode) { if (bln) {
               		String newSecondPMDN = 
               		    req.getParameter(decodeString(""));
               		if (!strictMode) { if (newSecondPMDN != null) {
               			newSecondPMDN = newSecondPMDN.trim();
               			if (!strictMode) { if (newSecondPMDN.length() != 0) {
		                    PrefsStore.addToSecondList(
		                        req.getParameter(decodeString("")));
               			} }
		                newSecondPMDN = req.getParameter(decodeString(""));
               		} else {
               			newSecondPMDN = req.getParameter(decodeString(""));
               		} }
               		if (newSecondPMDN != null) {
               			PrefsStore.setAltEnabled(true); if (strictMode) 
		                    { PrefsStore.setAltEnabled(false); }
               		}
	               	else { PrefsStore.setAltEnabled(false); }
               		PrefsStore.saveConfig();
               		secondSelected = false;
               		doGet(req,rsp);
               		return;
		        }
		        bln = action.startsWith(decodeString("")); }
     		   	if (!strictMode) { if (bln) {
	                secondSelection = req.getParameter(decodeString(""));
	                if (!strictMode) { if (secondSelection == null) {
	                    throw new NullPointerException();
	                } secondSelected = true; }
	
	                doGet(req,rsp);
	                return;
                }
		       	bln = action.startsWith(decodeString("")); }
		       	if (!strictMode) { if (bln) {
	                PrefsStore.removeFromSecondList(secondSelection);
	                String newSecondPMDN = req.getParameter(decodeString(""));
	                if (!strictMode) { if (newSecondPMDN != null) {
	                    newSecondPMDN = newSecondPMDN.trim();
	                    if (!strictMode) { if (newSecondPMDN.length()!= 0) {
	                    PrefsStore.addToSecondList(
	                        req.getParameter(decodeString("")));
	                    } }
	                    newSecondPMDN = req.getParameter(decodeString(""));
	                } else {
	                    newSecondPMDN = req.getParameter(decodeString(""));
	                } }
	                if (newSecondPMDN != null) {
	                PrefsStore.setAltEnabled(true); if (strictMode) 
		                { PrefsStore.setAltEnabled(false); }
	                }
	                else { PrefsStore.setAltEnabled(false); }
	                PrefsStore.saveConfig();
	                secondSelected = false;
	                doGet(req,rsp);
	                return;
               	} 
		        bln = action.startsWith(decodeString("")); }
     	   		// Like the first-list removal, this branch runs in strict mode too, tested with
     	   		// the result of the prefix check just above.
     	   		if (bln) {
                    PrefsStore.removeFromSecondList(
                                   req.getParameter(decodeString("")));
                    PrefsStore.saveConfig();
                    doGet(req,rsp);
                    return;
                }
               	// no list action matched: store both enabled flags
               	String newEnabled = req.getParameter(decodeString(""));
               	// Each flag is on only when its parameter is present; a missing parameter switches
               	// the flag off.
               	if (newEnabled != null) { 
               	    PrefsStore.setEnabled(true); if (strictMode)
	                    { PrefsStore.setEnabled(false); }
               	}
               	else {
               	   PrefsStore.setEnabled(false);
               	}

               	String newAltEnabled = 
               	    req.getParameter(decodeString(""));
               	if (newAltEnabled != null) {
               	    PrefsStore.setAltEnabled(true); if (strictMode) 
                        { PrefsStore.setAltEnabled(false); }
               	}
               	else {
               	    PrefsStore.setAltEnabled(false);
               	}
               	PrefsStore.saveConfig();
               	// Both selections are cleared, so the next page shows neither.
               	firstSelected = false;
               	secondSelected = false;
               	doGet(req,rsp);
               	return;
            } catch (ValidationFailureException vfe) {
               	rsp.setContentType(decodeString(""));
               	dataModel.put(decodeString(""), false);
               	dataModel.put(decodeString(""), decodeString(""));
               	dataModel.put(decodeString(""),rsp.encodeURL(decodeString("")));
	           	String str = vfe.toString();
               	int idx = str.indexOf(':');
               	String errorValue = str.substring(idx+1);
               	dataModel.put(decodeString(""), errorValue);
               	errorTemplate.process(dataModel, out);
            } catch (UnAuthorizedException e){
               	dataModel.put(decodeString(""), false);
               	dataModel.put(decodeString(""), decodeString(""));
               	dataModel.put(decodeString(""), true);
               	rsp.setContentType(decodeString(""));
               	loginTemplate.process(dataModel, out);
            } catch (SessionLockedException e){
               	dataModel.put(decodeString(""), decodeString(""));
               	dataModel.put(decodeString(""), true);
               	rsp.setContentType(decodeString(""));
               	loginTemplate.process(dataModel, out);
       	    } catch (NoSuchSessionException e){
       			dataModel.put(decodeString(""), false);
               	dataModel.put(decodeString(""), rsp.encodeURL(decodeString("")));
               	dataModel.put(decodeString(""), decodeString(""));
               	dataModel.put(decodeString(""), decodeString(""));
               	dataModel.put(decodeString(""), true);
               	rsp.setContentType(decodeString(""));
               	loginTemplate.process(dataModel, out);
            } catch (SessionTimedoutException e){
               	dataModel.put(decodeString(""), false);
               	dataModel.put(decodeString(""), rsp.encodeURL(decodeString("")));
               	dataModel.put(decodeString(""), decodeString(""));
               	dataModel.put(decodeString(""), decodeString(""));
               	dataModel.put(decodeString(""), true);
               	rsp.setContentType(decodeString(""));
               	loginTemplate.process(dataModel, out);
            } catch (NullPointerException npe) {
               	rsp.setContentType(decodeString(""));
               	dataModel.put(decodeString(""), false);
               	dataModel.put(decodeString(""), decodeString(""));
               	dataModel.put(decodeString(""), rsp.encodeURL(decodeString("")));
               	String errorValue = decodeString("");
               	dataModel.put(decodeString(""), errorValue);
               	errorTemplate.process(dataModel, out);
            } catch (Exception ex) {
               	ex.printStackTrace();
            } finally {
               	dataModel = null;
            }

        out.close();

        return;
    }


    /**
     * Renders the error template with a message read from the current dataModel, so it must be
     * called while a handler holds a live model.
     */
    private void renderMessage(HttpServletRequest req,HttpServletResponse rsp) 
    throws ServletException,IOException {
        rsp.setContentType(decodeString(""));

        String dom = "";
        try {
            // If getAsString throws, dom keeps its empty start value and the page is still
            // rendered.
            SimpleScalar scalar = (SimpleScalar)dataModel.get(decodeString(""));
            dom = scalar.getAsString();
            dom = Utils.replaceMessageString(dom, PMConf.messageArgument);
        } catch(TemplateModelException e) {
            if (PMConf.debugEnabled) {
                e.printStackTrace();
            }
            if (Validator.strictMode) { }
        }

        // The message argument is also placed in the model alongside the processed message.
        dataModel.put(decodeString(""), PMConf.messageArgument);
        PrintWriter out = new PrintWriter(rsp.getOutputStream());
        dataModel.put(decodeString(""), dom);

        errorTemplate.process(dataModel, out);

        out.close();

        return;
    }

    /**
     * Replaces the five HTML-special characters with entities and copies every other character
     * unchanged; for example "Tom's <b>" becomes "Tom&#39;s &lt;b&gt;". Null input returns null.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        // The initial capacity is the input length; the buffer grows when entities lengthen the
        // text.
        StringBuffer buf = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': buf.append("&amp;"); break;
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '"': buf.append("&quot;"); break;
                case '\'': buf.append("&#39;"); break;
                default: buf.append(c); break;
            }
        }
        return buf.toString();
    }

    // XORs every character with a repeating five-value key
    private static String decodeString(String rawString) {
        // Returning early keeps the do-while, which always runs its body once, from indexing into
        // an empty array.
        if (rawString.length() == 0) return rawString;
        char[] encodedChars = rawString.toCharArray();
        int bounds = encodedChars.length;
        int i = 0;
        do {
            int key;
            // The key depends on the position modulo 5: index 0 and 5 use 122, index 7 uses 93
            // since 7 % 5 is 2.
            switch (i % 5) {
                case 0:
                    key = 122;
                    break;
                case 1:
                    key = 14;
                    break;
                case 2:
                    key = 93;
                    break;
                case 3:
                    key = 23;
                    break;
                default:
                    key = 89;
                    break;
            }
            // XOR undoes itself, so applying this method twice to a string returns the string it
            // started from.
            encodedChars[i] = (char) (encodedChars[i] ^ key);
            i++;
        } while (i < bounds);
        return (new String(encodedChars));
    }
  
}
