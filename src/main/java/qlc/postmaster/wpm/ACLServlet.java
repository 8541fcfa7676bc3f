/*
 * Shows and changes the three network access lists held by AclConfig, the ones returned by
 * getRelayAcl, getRecipientAcl and getHostAcl, together with its auto-start, logging and verbose
 * flags. Each GET or POST first loads language resources into the shared model field and then asks
 * SessionManager to validate the session; if validation throws, the error template is rendered
 * instead. GET renders the page for one list, chosen by request parameters. POST dispatches on a
 * parameter prefix to add, edit, delete or replace a pattern, or to change modes and flags, saves
 * the configuration and then re-renders the affected page. Every page is produced by filling the
 * model with strings and HTML-escaped pattern lists and processing one of three FreeMarker
 * templates loaded once in init.
 */
package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import postmaster.client.PMConf;
import qlc.postmaster.framework.AclConfig;
import qlc.postmaster.framework.ServiceRegistry;
import qlc.qsm.framework.NetworkACL;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;

/**
 * A single servlet instance serves all requests; the per-request data lives in the instance field
 * model, which is why both entry points are synchronized.
 */
public class ACLServlet extends HttpServlet {
	/**
	 * Template data model for the request currently being handled. It is replaced by freshly
	 * loaded language resources at the start of doGet and doPost, filled by the helper methods,
	 * and set back to null in their finally blocks. Helpers receive it or reassign it, so it must
	 * not be touched by two requests at once.
	 */
	private SimpleHash model=null; 

	/**
	 * Resolves three template files to real filesystem paths through the servlet context and
	 * parses them once, so every request reuses the same Template objects.
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		String inputName;
		String buffer1;
		String buffer2;
		// init template
		inputName=getServletContext().getRealPath(decodeString(""
			));
		// The three paths map to pageTemplate, errorTemplate and resultTemplate. The second and
		// third paths are assigned in swapped order at the construction site below.
		buffer1=getServletContext().getRealPath(decodeString(""));
		buffer2=getServletContext().getRealPath(decodeString(""));

		// If any template cannot be read, init fails, so the servlet is never put into service
		// with a missing template.
		try {
			pageTemplate   =new Template(inputName);
			resultTemplate =new Template(buffer2);
			errorTemplate  =new Template(buffer1);
		} catch(IOException e) {
			// UnavailableException tells the container that the servlet cannot serve requests. The
			// I/O error text is appended so that the cause shows in the container log.
			throw new UnavailableException(decodeString(""
				) + e.toString());
		}
	}

	/**
	 * Renders one of the read-only pages. A parameter pair can select the grant (relay) page or
	 * the deny (recipient) page. Otherwise the main page for the host list is built here directly
	 * from the current AclConfig state.
	 */
	public synchronized void doGet(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException
	{
		res.setContentType(decodeString(""));

		// Loads the language table for this page into a new model. Any failure is swallowed and
		// only printed in debug mode.
		try {
			LangResourceWrapper llangWrapper=null;
			// Outside debug mode the shared PMConf.langWrapper is reused. In debug mode, or when
			// no shared wrapper exists, a new wrapper is built from PMConf.langDict for this
			// request.
			if(!PMConf.debugEnabled) {
				llangWrapper = PMConf.langWrapper;
			}
			if(llangWrapper == null) {
				llangWrapper = new LangResourceWrapper(
					PMConf.langDict);
			}
			model = llangWrapper.getAllResources(decodeString(""
				));
			llangWrapper = null;
		} catch(Exception ex) {
			if(PMConf.debugEnabled) {
				ex.printStackTrace();
			}
		}
		// This must come after getAllResources, because that call replaces the model and would
		// otherwise discard the entry.
		model.put(decodeString(""),
			PMConf.sharedModelValue);

		PrintWriter out;
		// The writer wraps the response's byte stream directly. Output reaches the client only
		// when the writer is flushed by close().
		out=new PrintWriter(res.getOutputStream());

		SessionManager sman;
		sman=SessionManager.getInstance();
		// valSession either returns normally or throws one of the four session exceptions handled
		// at the end of this method. Nothing is written to the response before this check passes.
		try {
			sman.valSession(req,decodeString(
				""));
			// Validation was successfull !
			// decide which template to load
			String dec;
			dec=req.getParameter(decodeString("")
				);
			// When the selector parameter is present, a second parameter decides between the relay
			// and recipient pages. If it matches neither value, control falls through to the host
			// page below.
			if(dec != null) {
				dec=req.getParameter(decodeString(""));
				// Relay branch: the pattern list comes from the ACL that fillPatternListFor maps
				// to ServiceRegistry.secondaryServiceName, and renderGrantPage writes and closes
				// the response.
				if(dec.equals(decodeString(""))) {
					// display page for secondary
					if(PMConf.debugEnabled) {
						System.out.println(decodeString(""));
					}
					// fill list
					model=fillPatternListFor(model,
						ServiceRegistry.secondaryServiceName);

					model.put(decodeString(""),
						decodeString(""));
					renderGrantPage(req,res,model);
					return;
				}
				// Recipient branch: same flow, but the list comes from the recipient ACL and
				// renderDenyPage writes the response.
				if(req.getParameter(decodeString(
					    "")).equals(decodeString(""))) {
					// fill list
					model=fillPatternListFor(model,decodeString(
						""));

					model.put(decodeString(""),
						decodeString(""));
					renderDenyPage(req,res,model);
					return;
				}
			}

			// check config
			NetworkACL hacl;
			// Main (host) page: the host ACL is read once here for its pattern list. Its mode is
			// read again further down through AclConfig.
			hacl=AclConfig.getInstance(
				).getHostAcl();

			model.put(decodeString(""),
				decodeString(""));
			model.put(decodeString(""),
				decodeString(""));

			// Each flag is turned into one of two model values, so the template receives an
			// explicit value for both the on and the off states.
			if(AclConfig.getInstance(
				).isAutoStart()) {
				model.put(decodeString(
					""),
					decodeString(""));
			} else {
				model.put(decodeString(
					""),
					decodeString(""));
			}

			model.put(decodeString(""),
				res.encodeURL(decodeString(
					"")));
			model.put(decodeString(""),
				res.encodeURL(decodeString(
					"")));
			model.put(decodeString(""),
				res.encodeURL(decodeString(
					"")));

			model.put(decodeString(""),
				decodeString(""));
			if(AclConfig.getInstance(
				).isLogging()) {
				model.put(decodeString(""),
					decodeString(""));
			} else {
				model.put(decodeString(""),
					decodeString(""));
			}

			if(AclConfig.getInstance(
				).isVerbose()) {
				model.put(decodeString(""),
					decodeString(""));
			} else {
				model.put(decodeString(""),
					decodeString(""));
			}

			// Only GRANT and DENY put entries. For any other mode value these two model keys are
			// left unset.
			if(AclConfig.getInstance(
				).getHostAcl().getMode()==
				NetworkACL.GRANT) {
				model.put(decodeString(""),
					decodeString(""));

				model.put(decodeString(""),
					decodeString(""));
			} else if(AclConfig.getInstance(
				).getHostAcl(
				).getMode()==
				NetworkACL.DENY) {
				model.put(decodeString(""),
					decodeString(""));

				model.put(decodeString(""),
					decodeString(""));
			}

			// Each host pattern is HTML-escaped and wrapped between a fixed prefix and suffix. For
			// patterns a and b the result is prefix+a+suffix+prefix+b+suffix, and an empty ACL
			// yields an empty string.
			StringBuffer sbuf;
			sbuf=new StringBuffer();

			// iterate
			Enumeration e=hacl.elements();
			while(e.hasMoreElements()) {
				// add element
				dec=(String)e.nextElement();

				sbuf.append(decodeString(
					""));
				sbuf.append(encodeHtml(dec));

				sbuf.append(decodeString(
					""));
			}

			String sstr=new String(sbuf);

			// add it to model
			model.put(decodeString(
				""),
				new SimpleScalar(sstr));

			model.put(decodeString(
				""),
				res.encodeURL(decodeString(
				"")));

			// render page
			pageTemplate.process(
				model,out);

			// Closing flushes the rendered page to the client. Without it the buffered output
			// could be lost.
			out.close();
			return;
		} catch(NoSuchSessionException nsse) {
			// render ErrorDocument
			model.put(decodeString(""),
				false);
			model.put(decodeString(""),
				decodeString(""));
			model.put(decodeString(""),
				res.encodeURL(decodeString(""
				)));
			model.put(decodeString(""),
				decodeString(""));
			model.put(decodeString(""),
				true);
			// Each of the four session failures sets its own model entries and renders
			// errorTemplate, not the resultTemplate used for save failures.
			errorTemplate.process(model,out);

			out.close();
		} catch(SessionTimedoutException ste) {
			// render ErrorDocument
			model.put(decodeString(""),
				false);
			model.put(decodeString(""),
				res.encodeURL(decodeString(""
				)));
			model.put(decodeString(""),
				decodeString(""));
			model.put(decodeString(""),
				decodeString(""));
			model.put(decodeString(""),
				true);
			errorTemplate.process(model,out);

			out.close();
		} catch(UnAuthorizedException uae) {
			// render ErrorDocument
			model.put(decodeString(""),
				false);
			model.put(decodeString(""),
				decodeString(""));
			model.put(decodeString(""),
				true);
			errorTemplate.process(model,out);

			out.close();
		} catch(SessionLockedException sle) {
			model.put(decodeString(""),
				decodeString(""));
			model.put(decodeString(""),
				true);
			errorTemplate.process(model,out);

			out.close();
		} finally {
			// Dropping the model after each request means the next request starts from freshly
			// loaded resources rather than from values left by this one.
			model=null;
		}
	}

	/**
	 * Applies a change sent from one of the pages. After loading resources and validating the
	 * session, it hands the request to one process method based on the prefix of a single
	 * parameter. That method saves the configuration and renders the response itself.
	 */
	public synchronized void doPost(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException
	{
		try {
			LangResourceWrapper llangWrapper=null;
			if(!PMConf.debugEnabled) {
				llangWrapper = PMConf.langWrapper;
			}
			if(llangWrapper == null) {
				llangWrapper = new LangResourceWrapper(
					PMConf.langDict);
			}
			model = llangWrapper.getAllResources(decodeString(""
				));
			llangWrapper = null;
		} catch(Exception ex) {
			if(PMConf.debugEnabled) {
				ex.printStackTrace();
			}
		}
		// As in doGet, this must follow the resource load that replaces the model.
		model.put(decodeString(""),
			PMConf.sharedModelValue);

		SessionManager sman;
		sman=SessionManager.getInstance();
		// A failed validation skips every handler below, so no ACL is changed unless the session
		// is valid.
		try {
			sman.valSession(req,decodeString(
				""));
			// Validation was successfull !
			// decide what to do
			String dec;
			// The five prefix tests are separate ifs, not an else-if chain. Every prefix that
			// matches runs its handler, in the order edit, add, delete, remove, main page.
			dec=req.getParameter(decodeString("")
				);
			// pattern edit
			if(dec.startsWith(
				decodeString(""))) {
				// process request
				processPatternEdit(req,res);
			} 
			// pattern add
			if(dec.startsWith(
				decodeString(""))) {
				// process request
				processPatternAdd(req,res);
			} 
			// pattern delete
			if(dec.startsWith(
				decodeString(""))) {
				// process request
				processPatternDelete(req,res);
			} 
			// pattern remove
			if(dec.startsWith(
				decodeString(""))) {
				// process request
				processPatternRemove(req,res);
			} 
			// process the rest
			if(dec.startsWith(
				decodeString(""))) {
				// process main
				processAclPage(req,res);
			} 
		} catch(NoSuchSessionException nsse) {
			// Here the writer is created only in the error paths, because each process method
			// opens its own writer on the response.
			PrintWriter out;
			out=new PrintWriter(res.getOutputStream());
			// render ErrorDocument
			model.put(decodeString(""),
				false);
			model.put(decodeString(""),
				decodeString(""));
			model.put(decodeString(""),
				res.encodeURL(decodeString(""
				)));
			model.put(decodeString(""),
				decodeString(""));
			model.put(decodeString(""),
				true);
			errorTemplate.process(model,out);

			out.close();
		} catch(SessionTimedoutException ste) {
			PrintWriter out;
			out=new PrintWriter(res.getOutputStream());
			// render ErrorDocument
			model.put(decodeString(""),
				false);
			model.put(decodeString(""),
				res.encodeURL(decodeString(""
				)));
			model.put(decodeString(""),
				decodeString(""));
			model.put(decodeString(""),
				decodeString(""));
			model.put(decodeString(""),
				true);
			errorTemplate.process(model,out);

			out.close();
		} catch(UnAuthorizedException uae) {
			PrintWriter out;
			out=new PrintWriter(res.getOutputStream());
			// render ErrorDocument
			model.put(decodeString(""),
				false);
			model.put(decodeString(""),
				decodeString(""));
			model.put(decodeString(""),
				true);
			errorTemplate.process(model,out);

			out.close();
		} catch(SessionLockedException sle) {
			PrintWriter out;
			out=new PrintWriter(res.getOutputStream());
			model.put(decodeString(""),
				decodeString(""));
			model.put(decodeString(""),
				true);
			errorTemplate.process(model,out);

			out.close();
		} finally {
			model=null;
		}
	}

	/**
	 * Syncs the verbose flag with a checkbox-style parameter and reports whether it changed. A
	 * missing parameter clears the flag and a present one sets it. Example: verbose is true and
	 * the parameter is absent, so the flag is set to false and the method returns true. Verbose is
	 * false and the parameter is absent, so neither test fires and it returns false.
	 */
	private boolean toggleFirstFlag(HttpServletRequest req) {
		// check flag
		String dec;
		
		dec=req.getParameter(decodeString(""));
		// Only a real change returns true, so the caller saves only when something changed.
		if(dec == null &&
		   AclConfig.getInstance(
		   ).isVerbose()) {
			// reset flag
			AclConfig.getInstance(
				).setVerbose(false);
			return true;
		}

		// The parameter is read again here; the set path is reached only when the clear path above
		// did not apply.
		dec=req.getParameter(decodeString(""));
		if(dec != null &&
		   !AclConfig.getInstance(
		   ).isVerbose()) {
			// set flag
			AclConfig.getInstance(
				).setVerbose(true);
			return true;
		}

		// no change, return false; 
		return false;
	}

	/**
	 * Same checkbox logic as toggleFirstFlag, applied to the logging flag: a missing parameter
	 * clears it, a present one sets it, and the result is true only on a change.
	 */
	private boolean toggleSecondFlag(HttpServletRequest req) {
		// check flag
		String dec;
		
		dec=req.getParameter(decodeString(""));
		if(dec == null &&
		   AclConfig.getInstance(
		   ).isLogging()) {
			// reset flag
			AclConfig.getInstance(
				).setLogging(false);
			return true;
		}

		dec=req.getParameter(decodeString(""));
		if(dec != null &&
		   !AclConfig.getInstance(
		   ).isLogging()) {
			// set flag
			AclConfig.getInstance(
				).setLogging(true);
			return true;
		}

		// no change, return false; 
		return false;
	}

	/**
	 * Syncs the auto-start flag from its parameter and, unlike the two toggle methods, calls save
	 * itself on both paths. It returns false on both paths.
	 */
	private boolean applyLockFlag(HttpServletRequest req) {
		// check flag
		String dec;
		
		dec=req.getParameter(decodeString(""));
		if(dec == null &&
		   AclConfig.getInstance(
		   ).isAutoStart()) {
			// reset flag
			AclConfig.getInstance(
				).setAutoStart(false);
			// apply changes
			AclConfig.getInstance(
				).save();
			return false;
		}

		dec=req.getParameter(decodeString(""));
		// A present parameter sets auto-start only if it is currently off. If it is already on,
		// nothing changes, but the save below still runs.
		if(dec != null) {
			if(!AclConfig.getInstance(
				).isAutoStart()) {
				// change autostart
				AclConfig.getInstance(
					).setAutoStart(true);
			}
		}
		// apply changes, already saved here
		AclConfig.getInstance(
			).save();
		// The save has already happened above, so the boolean result carries no change
		// information.
		return false;
	}

	/**
	 * Handles the main form submission. It updates the three flags first, then checks which ACL
	 * the form belongs to, relay, then recipient, then host, and applies the posted mode. It saves
	 * the configuration and renders that ACL's page, or the error page if saving fails. If no ACL
	 * selector matches, nothing is rendered.
	 */
	private void processAclPage(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException
	{
		// generate page
		
		if(PMConf.debugEnabled) {
			System.out.println(decodeString(""));
		}
		res.setContentType(decodeString(""));

		model.put(decodeString(""),
			decodeString(""));

		// toggle some flags
		if(toggleSecondFlag(req)) {
			// apply changes
			AclConfig.getInstance(
				).save();
		}
		// The flags are processed in the order logging, verbose, auto-start, and each toggle saves
		// right away, so a later failure in this method does not undo an earlier flag change.
		if(toggleFirstFlag(req)) {
			// apply changes
			AclConfig.getInstance(
				).save();
		}
		if(applyLockFlag(req)) {
			// apply changes
			AclConfig.getInstance(
				).save();
		}

		// relay acl was altered ?
		String dec;
		
		// Relay form: this branch and the two after it read the same selector parameter against
		// different values, and each ends with a return.
		dec=req.getParameter(decodeString("")
			);
		if(dec.equals(decodeString(""
			))) {
			// get it
			NetworkACL nacl;
			nacl=AclConfig.getInstance(
				).getRelayAcl();
			boolean oldmode;
			// check mode
			dec=req.getParameter(decodeString(""
				));
			// One parameter value selects DENY, another selects GRANT, and if neither matches the
			// mode is left as it was. The configuration is saved in every case.
			if(dec.equals(decodeString(""
				))) {
				nacl.setMode(NetworkACL.DENY);
				// apply it
				oldmode=AclConfig.getInstance(
					).save();
			} else {
				dec=req.getParameter(decodeString(""
					));
				if(dec.equals(decodeString(""
					))) {
					nacl.setMode(
						NetworkACL.GRANT);
				}
				// apply it
				oldmode=AclConfig.getInstance(
					).save();
			}
			// The variable oldmode holds the result of save(), where false means the save failed.
			// The error text is taken from the language entries already loaded into the model.
			if(!oldmode) {
				// failled
				// get error message
				String ret = null;
				try {
					// The cast assumes the language entry is a SimpleScalar. If getAsString
					// throws, ret stays null and the error page is rendered with a null message.
					ret=((SimpleScalar)
						model.get(decodeString(""))).getAsString();
				} catch(TemplateModelException e) {
					if(PMConf.debugEnabled) {
						e.printStackTrace();
					}
				}
				renderErrorPage(
					req,res,ret);
				// and return out
				return;
			}

			// Refill list for secondary service
			model=fillPatternListFor(model,
				ServiceRegistry.secondaryServiceName);
			// render page
			renderGrantPage(req,res,model);
			return;
		}

		// recipient acl was altered ?
		dec=req.getParameter(decodeString("")
			);
		// Recipient form: same mode logic as the relay form, but applied to getRecipientAcl. On
		// success the deny page is rendered.
		if(dec.equals(decodeString(""
			))) {
			// get it
			NetworkACL nacl;
			nacl=AclConfig.getInstance(
				).getRecipientAcl();
			boolean oldmode;
			// check mode
			dec=req.getParameter(decodeString(""
				));
			if(dec.equals(decodeString(""
				))) {
				nacl.setMode(NetworkACL.DENY);
				// apply it
				oldmode=AclConfig.getInstance(
					).save();
			} else {
				dec=req.getParameter(decodeString(""
					));
				if(dec.equals(decodeString(""
					))) {
					nacl.setMode(
						NetworkACL.GRANT);
				}
				// apply it
				oldmode=AclConfig.getInstance(
					).save();
			}
			if(!oldmode) {
				// failled
				// get error message
				String ret = null;
				try {
					ret=((SimpleScalar)
						model.get(decodeString(""))).getAsString();
				} catch(TemplateModelException e) {
					if(PMConf.debugEnabled) {
						e.printStackTrace();
					}
				}
				renderErrorPage(req,res,ret);
				// and return out
				return;
			}

			// Refill list 
			model=fillPatternListFor(model,
				decodeString(""));
			// render page
			renderDenyPage(req,res,model);
			return;
		}

		// host acl was altered ?
		dec=req.getParameter(decodeString("")
			);
		// Host form: same mode logic applied to getHostAcl. The list for the host page is built
		// inline here rather than through fillPatternListFor.
		if(dec.equals(decodeString(""
			))) {
			// get it
			NetworkACL nacl;
			nacl=AclConfig.getInstance(
				).getHostAcl();
			boolean oldmode;
			// check mode
			dec=req.getParameter(decodeString(""
				));
			if(dec.equals(decodeString(""
				))) {
				nacl.setMode(NetworkACL.DENY);
				// apply it
				oldmode=AclConfig.getInstance(
					).save();
			} else {
				dec=req.getParameter(decodeString(""
					));
				if(dec.equals(decodeString(""
					))) {
					nacl.setMode(
						NetworkACL.GRANT);
				}
				// apply it
				oldmode=AclConfig.getInstance(
					).save();
			}
			if(!oldmode) {
				// failled
				// get error message
				String ret = null;
				try {
					ret=((SimpleScalar)
						model.get(decodeString(""))).getAsString();
				} catch(TemplateModelException e) {
					if(PMConf.debugEnabled) {
						e.printStackTrace();
					}
				}
				renderErrorPage(req,res,ret);
				// and return out
				return;
			}

			// The list is built the same way as in doGet: prefix, escaped pattern, suffix for each
			// entry of the host ACL.
			StringBuffer sbuf;
			sbuf=new StringBuffer();

			// iterate
			Enumeration e=nacl.elements();
			while(e.hasMoreElements()) {
				// add element
				dec=(String)e.nextElement();

				sbuf.append(decodeString(""));
				sbuf.append(encodeHtml(dec));

				sbuf.append(decodeString(""));
			}

			String sstr;
			sstr=new String(sbuf);

			// add it to model
			model.put(decodeString(""
				),new SimpleScalar(sstr));

			// render page
			renderListPage(req,res,
				model);
			return;
		}
	}

	/**
	 * Commits an edited pattern: the old value from one parameter is replaced in the selected ACL
	 * by the new value from another. Both are saved, and the refreshed page is rendered.
	 */
	private void processPatternRemove(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException
	{
		if(PMConf.debugEnabled) {
			System.out.println(decodeString(""));
		}
		// get current value
		String dec;
		String shead;
		
		dec=req.getParameter(decodeString("")
			);

		// The original pattern is held in shead and the new pattern in dec. A blank new value, one
		// that is empty after trimming, is refused with an error page before any ACL is touched.
		shead=req.getParameter(decodeString(""));

		// check length
		if(dec.trim().length()==0) {
			// failled
			// get error message
			String ret = null;
			try {
				ret=((SimpleScalar)
					model.get(decodeString(""))).getAsString();
			} catch(TemplateModelException e) {
				if(PMConf.debugEnabled) {
					e.printStackTrace();
				}
			}
			renderErrorPage(req,res,ret);
			return;
		}

		res.setContentType(decodeString(""));
		model.put(decodeString(""),
			decodeString(""));
		
		// relay acl was altered ?
		if(req.getParameter(decodeString("")
			).equals(decodeString(""
			))) {
			// get it
			NetworkACL nacl;
			nacl=AclConfig.getInstance(
				).getRelayAcl();
			// The old pattern is removed before the new one is added, so the pair acts as a
			// replacement of shead by dec in this ACL.
			nacl.removePattern(shead);
			nacl.addPattern(dec);

			// apply it
			boolean oldmode=AclConfig.getInstance(
				).save();
			// If the save fails, the in-memory ACL already holds the replacement while the error
			// page is shown.
			if(!oldmode) {
				// failled
				// get error message
				String ret = null;
				try {
					ret=((SimpleScalar)
						model.get(decodeString(""))).getAsString();
				} catch(TemplateModelException e) {
					if(PMConf.debugEnabled) {
						e.printStackTrace();
					}
				}
				renderErrorPage(req,res,ret);
				// and return out
				return;
			}

			// Refill
			model=fillPatternListFor(model,ServiceRegistry.secondaryServiceName
				);
			renderGrantPage(req,res,model);
			return;
		}

		// recipient acl was altered ?
		if(req.getParameter(decodeString("")
			).equals(decodeString(""
			))) {
			// get it
			NetworkACL nacl;
			nacl=AclConfig.getInstance(
				).getRecipientAcl();
			nacl.removePattern(shead);
			nacl.addPattern(dec);

			// apply it
			boolean oldmode=AclConfig.getInstance(
				).save();
			if(!oldmode) {
				// failled
				// get error message
				String ret = null;
				try {
					ret=((SimpleScalar)
						model.get(decodeString(""))).getAsString();
				} catch(TemplateModelException e) {
					if(PMConf.debugEnabled) {
						e.printStackTrace();
					}
				}
				renderErrorPage(req,res,ret);
				// and return out
				return;
			}

			// Refill
			model=fillPatternListFor(model,decodeString(""
				));
			renderDenyPage(req,res,model);
			return;
		}

		// host acl was altered ?
		if(req.getParameter(decodeString("")
			).equals(decodeString(""
			))) {
			// get it
			NetworkACL nacl;
			nacl=AclConfig.getInstance(
				).getHostAcl();
			nacl.removePattern(shead);
			nacl.addPattern(dec);

			// apply it
			boolean oldmode=AclConfig.getInstance(
				).save();
			if(!oldmode) {
				// failled
				// get error message
				String ret = null;
				try {
					ret=((SimpleScalar)
						model.get(decodeString(""))).getAsString();
				} catch(TemplateModelException e) {
					if(PMConf.debugEnabled) {
						e.printStackTrace();
					}
				}
				renderErrorPage(req,res,ret);
				// and return out
				return;
			}

			StringBuffer sbuf=new StringBuffer();

			// iterate
			Enumeration e=nacl.elements();
			while(e.hasMoreElements()) {
				// add element
				String cur=(String)e.nextElement();

				sbuf.append(decodeString(""));
				sbuf.append(encodeHtml(cur));

				sbuf.append(decodeString(""));
			}

			String sstr;
			sstr=new String(sbuf);

			// add it to model
			model.put(decodeString(""
				),new SimpleScalar(sstr));

			// render page
			renderListPage(req,res,
				model);
			return;
		}
	}

	/**
	 * Prepares the edit form for one pattern. It puts the escaped pattern into the model, both
	 * plain and wrapped between fixed strings, then renders the ACL's page with that pattern left
	 * out of the list, so it appears only in the edit field. Nothing is changed or saved here.
	 */
	private void processPatternEdit(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException
	{
		if(PMConf.debugEnabled) {
			System.out.println(decodeString(""));
		}
		// get shead value
		String shead;
		
		shead=req.getParameter(decodeString("")
			);
		if(PMConf.debugEnabled) {
			System.out.println(
			decodeString("")+shead);
		}

		// is it empty or not ?
		if(shead == null || shead.trim().equals("")) {
			// failled
			// get error message
			String ret = null;
			try {
				ret=((SimpleScalar)
					model.get(decodeString(""))).getAsString();
			} catch(TemplateModelException e) {
				if(PMConf.debugEnabled) {
					e.printStackTrace();
				}
			}
			// A missing or blank pattern cannot be edited, so the error page is shown instead.
			renderErrorPage(req,res,ret);
			return;
		}

		res.setContentType(decodeString(""));

		PrintWriter out;
		out=new PrintWriter(res.getOutputStream());

		String sess;
		
		sess=req.getParameter(decodeString(""));

		// prepare model
		model.put(decodeString(""),
			new SimpleScalar(encodeHtml(shead)));

		// The wrapped copy uses the escaped pattern as well, so the template receives no raw user
		// text.
		StringBuffer sbuf=new StringBuffer(
			decodeString(""));
		sbuf.append(encodeHtml(shead));
		sbuf.append(decodeString(""));
		String tbuf=new String(sbuf);
		model.put(decodeString(""),
			new SimpleScalar(tbuf));

		model.put(decodeString(""),
			decodeString(""));

		// depending on the selected acl
		// create template
		String dec;
		dec=req.getParameter(decodeString("")
			);
		if(dec.equals(decodeString(""
			))) {
			// For relay and recipient, fillPatternList builds the list without shead. For host,
			// the same exclusion is done inline further down.
			NetworkACL nacl;
			nacl=AclConfig.getInstance(
				).getRelayAcl();
			// fill list
			model=fillPatternList(shead,
				model,
				ServiceRegistry.secondaryServiceName);

			// render page
			renderGrantPage(req,res,model);
			return;
		}

		dec=req.getParameter(decodeString("")
			);
		if(dec.equals(decodeString(""
			))) {
			NetworkACL nacl;
			nacl=AclConfig.getInstance(
				).getRecipientAcl();
			// fill list
			model=fillPatternList(shead,
				model,
				decodeString(""));

			// render page
			renderDenyPage(req,res,model);
			return;
		}

		dec=req.getParameter(decodeString("")
			);
		if(dec.equals(decodeString(""
			))) {
			// build main part of acl
			NetworkACL nacl;
			nacl=AclConfig.getInstance(
				).getHostAcl();
			// Host list for the edit view: every entry equal to shead is skipped. For an ACL of a,
			// b, c with shead b, only a and c are listed.
			StringBuffer lbuf=new StringBuffer();

			// iterate, leaving out the edited pattern
			Enumeration e=nacl.elements();
			while(e.hasMoreElements()) {
				// get current token
				String cur=(String)e.nextElement();
				if(shead.equals(cur)) {
					continue;
				}

				sbuf.length();
				lbuf.append(decodeString(""));
				lbuf.append(encodeHtml(cur));

				lbuf.append(decodeString(""));
			}

			String sstr;
			sstr=new String(lbuf);

			// add it to model
			model.put(decodeString(
				""),
				new SimpleScalar(sstr));

			// render page
			renderListPage(req,res,
				model);
			return;
		}
	}

	/**
	 * Removes one pattern from the selected ACL, saves, and renders that ACL's page with the
	 * refreshed list. A missing or blank pattern gives the error page.
	 */
	private void processPatternDelete(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException
	{
		if(PMConf.debugEnabled) {
			System.out.println(decodeString(""));
		}
		// get shead value
		String shead;
		
		shead=req.getParameter(decodeString("")
			);
		if(PMConf.debugEnabled) {
			System.out.println(
			decodeString("")+shead);
		}

		// is it empty or not ?
		if(shead == null || shead.trim().equals("")) {
			// failled
			// get error message
			String ret = null;
			try {
				ret=((SimpleScalar)
					model.get(decodeString(""))).getAsString();
			} catch(TemplateModelException e) {
				if(PMConf.debugEnabled) {
					e.printStackTrace();
				}
			}
			renderErrorPage(req,res,ret);
			return;
		}

		res.setContentType(decodeString(""));

		// generate page
		model.put(decodeString(""),
			decodeString(""));

		// depending on the selected acl
		// create template
		String dec;
		dec=req.getParameter(decodeString("")
			);
		if(dec.equals(decodeString(""
			))) {
			// remove it from relay acl
			NetworkACL nacl;
			nacl=AclConfig.getInstance(
				).getRelayAcl();
			// The pattern is removed in memory before saving, so a failed save leaves the
			// in-memory ACL without it.
			nacl.removePattern(shead);

			// apply it
			boolean oldmode=AclConfig.getInstance(
				).save();
			// On a failed save, the error page replaces the list page and the method returns at
			// once.
			if(!oldmode) {
				// failled
				// get error message
				String ret = null;
				try {
					ret=((SimpleScalar)
						model.get(decodeString(""))).getAsString();
				} catch(TemplateModelException e) {
					if(PMConf.debugEnabled) {
						e.printStackTrace();
					}
				}
				renderErrorPage(req,res,ret);
				// and return out
				return;
			}

			// Refill list for secondary service
			model=fillPatternListFor(model,
				ServiceRegistry.secondaryServiceName);

			// render page grant
			renderGrantPage(req,res,model);
			return;
		}

		dec=req.getParameter(decodeString("")
			);
		if(dec.equals(decodeString(""
			))) {
			// remove it from recipient acl
			NetworkACL nacl;
			nacl=AclConfig.getInstance(
				).getRecipientAcl();
			nacl.removePattern(shead);

			// apply it
			boolean oldmode=AclConfig.getInstance(
				).save();
			if(!oldmode) {
				// failled
				// get error message
				String ret = null;
				try {
					ret=((SimpleScalar)
						model.get(decodeString(""))).getAsString();
				} catch(TemplateModelException e) {
					if(PMConf.debugEnabled) {
						e.printStackTrace();
					}
				}
				renderErrorPage(req,res,ret);
				// and return out
				return;
			}

			// Refill list for recipient
			model=fillPatternListFor(model,decodeString(""
				));

			// and render recipient page
			renderDenyPage(req,res,model);
			return;
		}

		dec=req.getParameter(decodeString("")
			);
		if(dec.equals(decodeString(""
			))) {
			// remove it from host acl
			NetworkACL nacl;
			nacl=AclConfig.getInstance(
				).getHostAcl();
			nacl.removePattern(shead);

			// apply it
			boolean oldmode=AclConfig.getInstance(
				).save();
			if(!oldmode) {
				// failled
				// get error message
				String ret = null;
				try {
					ret=((SimpleScalar)
						model.get(decodeString(""))).getAsString();
				} catch(TemplateModelException e) {
					if(PMConf.debugEnabled) {
						e.printStackTrace();
					}
				}
				renderErrorPage(req,res,ret);
				// and return out
				return;
			}

			StringBuffer sbuf;
			sbuf=new StringBuffer();

			// iterate
			Enumeration e=nacl.elements();
			while(e.hasMoreElements()) {
				// add element
				dec=(String)e.nextElement();

				sbuf.append(decodeString(""));
				sbuf.append(encodeHtml(dec));

				sbuf.append(decodeString(""));
			}

			String sstr;
			sstr=new String(sbuf);

			// add it to model
			model.put(decodeString(""
				),new SimpleScalar(sstr));

			// render page
			renderListPage(req,res,
				model);
			return;
		}
	}

	/**
	 * Adds one pattern to the selected ACL, saves, and renders that ACL's page. A pattern that is
	 * empty after trimming gives the error page instead.
	 */
	private void processPatternAdd(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException
	{
		if(PMConf.debugEnabled) {
			System.out.println(decodeString(""));
		}
		// get shead value
		String shead;
		
		shead=req.getParameter(decodeString("")
			);
		// This debug print concatenates shead before the blank check below, so a missing parameter
		// prints as null.
		if(PMConf.debugEnabled) {
			System.out.println(
			decodeString("")+shead);
		}

		// check length
		if(shead.trim().length()==0) {
			// failled
			// get error message
			String ret = null;
			try {
				ret=((SimpleScalar)
					model.get(decodeString(""))).getAsString();
			} catch(TemplateModelException e) {
				if(PMConf.debugEnabled) {
					e.printStackTrace();
				}
			}
			renderErrorPage(req,res,ret);
			return;
		}
		res.setContentType(decodeString(""));
		model.put(decodeString(""),
			decodeString(""));
		
		// depending on the selected acl
		// create template
		String dec;
		dec=req.getParameter(decodeString("")
			);
		if(dec.equals(decodeString(""
			))) {
			// add it to relay acl
			NetworkACL nacl;
			nacl=AclConfig.getInstance(
				).getRelayAcl();
			// The pattern is added exactly as sent, untrimmed. Only the blank check above looks at
			// the trimmed form.
			nacl.addPattern(shead);

			// apply it
			boolean oldmode=AclConfig.getInstance(
				).save();
			if(!oldmode) {
				// failled
				// get error message
				String ret = null;
				try {
					ret=((SimpleScalar)
						model.get(decodeString(""))).getAsString();
				} catch(TemplateModelException e) {
					if(PMConf.debugEnabled) {
						e.printStackTrace();
					}
				}
				renderErrorPage(req,res,ret);
				// and return out
				return;
			}

			// Refill list for secondary service
			model=fillPatternListFor(model,
				ServiceRegistry.secondaryServiceName);

			// render page grant
			renderGrantPage(req,res,model);
			return;
		}

		dec=req.getParameter(decodeString("")
			);
		if(dec.equals(decodeString(""
			))) {
			// add it to recipient acl
			NetworkACL nacl;
			nacl=AclConfig.getInstance(
				).getRecipientAcl();
			nacl.addPattern(shead);

			// apply it
			boolean oldmode=AclConfig.getInstance(
				).save();
			if(!oldmode) {
				// failled
				// get error message
				String ret = null;
				try {
					ret=((SimpleScalar)
						model.get(decodeString(""))).getAsString();
				} catch(TemplateModelException e) {
					if(PMConf.debugEnabled) {
						e.printStackTrace();
					}
				}
				renderErrorPage(req,res,ret);
				// and return out
				return;
			}

			// Refill list for recipient
			model=fillPatternListFor(model,decodeString(""
				));

			// render recipient page
			renderDenyPage(req,res,model);
			return;
		}

		dec=req.getParameter(decodeString("")
			);
		if(dec.equals(decodeString(""
			))) {
			// build host acl
			NetworkACL nacl;
			// Host additions build the list inline and render the list page, as in the other host
			// branches.
			nacl=AclConfig.getInstance(
				).getHostAcl();
			// add it to acl
			nacl.addPattern(shead);

			// apply it
			boolean oldmode=AclConfig.getInstance(
				).save();
			if(!oldmode) {
				// failled
				// get error message
				String ret = null;
				try {
					ret=((SimpleScalar)
						model.get(decodeString(""))).getAsString();
				} catch(TemplateModelException e) {
					if(PMConf.debugEnabled) {
						e.printStackTrace();
					}
				}
				renderErrorPage(req,res,ret);
				// and return out
				return;
			}

			StringBuffer sbuf;
			sbuf=new StringBuffer();

			// iterate
			Enumeration e=nacl.elements();
			while(e.hasMoreElements()) {
				// add element
				dec=(String)e.nextElement();

				sbuf.append(decodeString(""));
				sbuf.append(encodeHtml(dec));

				sbuf.append(decodeString(""));
			}

			String sstr;
			sstr=new String(sbuf);

			// add it to model
			model.put(decodeString(""
				),new SimpleScalar(sstr));

			// render page
			renderListPage(req,res,
				model);
			return;
		}
	}

	/**
	 * Renders the relay ACL page into the response. It fills navigation URLs, the three flag
	 * values and the relay mode, then processes pageTemplate with the model passed in.
	 */
	private void renderGrantPage(HttpServletRequest req, HttpServletResponse res,
		SimpleHash model) throws ServletException, IOException
	{
		// generate page
		res.setContentType(decodeString(""));
		PrintWriter out;
		// Each render method opens its own writer, so the caller must not have written any page
		// output before calling it.
		out=new PrintWriter(res.getOutputStream());

		// get relay acl
		NetworkACL nacl;
		nacl=AclConfig.getInstance(
			).getRelayAcl();

		model.put(decodeString(""),
			decodeString(""));

		model.put(decodeString(""),
			decodeString(""));
		model.put(decodeString(""),
			res.encodeURL(decodeString(""
			)));
		model.put(decodeString(""),
			res.encodeURL(decodeString(""
			)));
		model.put(decodeString(""),
			res.encodeURL(decodeString(""
			)));
		model.put(decodeString(""),
			res.encodeURL(decodeString(""
			)));

		if(AclConfig.getInstance()
			.isAutoStart()) {
			model.put(decodeString(""),
				decodeString(""));
		} else {
			model.put(decodeString(""),
				decodeString(""));
		}

		nacl=AclConfig.getInstance(
			).getRecipientAcl();
		// The logging test is negated here, so the on value is in the else branch. Reading the
		// recipient ACL just above does not affect this test.
		if(!AclConfig.getInstance(
			).isLogging()) {
			model.put(decodeString(""),
				decodeString(""));
		} else {
			model.put(decodeString(""),
				decodeString(""));
		}

		nacl=AclConfig.getInstance(
			).getRelayAcl();
		if(AclConfig.getInstance(
			).isVerbose()) {
			model.put(decodeString(""),
				decodeString(""));
		} else {
			model.put(decodeString(""),
				decodeString(""));
		}

		// The mode entries come from the relay ACL. For a mode that is neither GRANT nor DENY,
		// they are not set.
		if(AclConfig.getInstance(
			).getRelayAcl(
			).getMode()==NetworkACL.GRANT) {
			model.put(decodeString(""),
				decodeString(""));

			model.put(decodeString(""),
				decodeString(""));
		} else if(AclConfig.getInstance(
					).getRelayAcl(
					).getMode()==
			NetworkACL.DENY) {
			model.put(decodeString(""),
				decodeString(""));

			model.put(decodeString(""),
				decodeString(""));
		}

		model.put(decodeString(""),
			res.encodeURL(decodeString(""
			)));
		// render page
		pageTemplate.process(model,out);

		// Closing flushes and ends the response, so nothing more can be written after this call.
		out.close();
		// This assignment clears only the parameter, not the field of the same name. The field is
		// cleared by the finally block in doGet or doPost.
		model=null;
	}

	/**
	 * Renders the recipient ACL page. It has the same structure as renderGrantPage, but puts one
	 * URL fewer and takes its mode entries from the recipient ACL.
	 */
	private void renderDenyPage(HttpServletRequest req, HttpServletResponse res,
		SimpleHash model) throws ServletException, IOException
	{
		// generate page
		res.setContentType(decodeString(""));
		PrintWriter out;
		out=new PrintWriter(res.getOutputStream());

		// get relay acl
		NetworkACL nacl;
		nacl=AclConfig.getInstance(
			).getRelayAcl();

		model.put(decodeString(""),
			decodeString(""));

		model.put(decodeString(""),
			decodeString(""));
		model.put(decodeString(""),
			res.encodeURL(decodeString(""
			)));
		model.put(decodeString(""),
			res.encodeURL(decodeString(""
			)));
		model.put(decodeString(""),
			res.encodeURL(decodeString(""
			)));

		if(AclConfig.getInstance()
			.isAutoStart()) {
			model.put(decodeString(""),
				decodeString(""));
		} else {
			model.put(decodeString(""),
				decodeString(""));
		}

		nacl=AclConfig.getInstance(
			).getRecipientAcl();
		if(!AclConfig.getInstance(
			).isLogging()) {
			model.put(decodeString(""),
				decodeString(""));
		} else {
			model.put(decodeString(""),
				decodeString(""));
		}

		nacl=AclConfig.getInstance(
			).getRelayAcl();
		if(AclConfig.getInstance(
			).isVerbose()) {
			model.put(decodeString(""),
				decodeString(""));
		} else {
			model.put(decodeString(""),
				decodeString(""));
		}

		// Mode entries are taken from getRecipientAcl, which is what makes this the recipient
		// page.
		if(AclConfig.getInstance(
			).getRecipientAcl(
			).getMode()==NetworkACL.GRANT) {
			model.put(decodeString(""),
				decodeString(""));

			model.put(decodeString(""),
				decodeString(""));
		} else if(AclConfig.getInstance(
					).getRecipientAcl(
					).getMode()==
			NetworkACL.DENY) {
			model.put(decodeString(""),
				decodeString(""));

			model.put(decodeString(""),
				decodeString(""));
		}

		model.put(decodeString(""),
			res.encodeURL(decodeString(""
			)));
		// render page
		pageTemplate.process(model,out);

		out.close();
		model=null;
	}

	/**
	 * Renders the host ACL page. The caller must already have placed the host pattern list in the
	 * model.
	 */
	private void renderListPage(HttpServletRequest req, HttpServletResponse res,
		SimpleHash model) throws ServletException, IOException
	{
		// generate page
		res.setContentType(decodeString(""));
		PrintWriter out;
		out=new PrintWriter(res.getOutputStream());

		// get host acl
		NetworkACL nacl;
		nacl=AclConfig.getInstance(
			).getHostAcl();

		model.put(decodeString(""),
			decodeString(""));

		model.put(decodeString(""),
			decodeString(""));
		model.put(decodeString(""),
			res.encodeURL(decodeString(""
			)));
		model.put(decodeString(""),
			res.encodeURL(decodeString(""
			)));
		model.put(decodeString(""),
			res.encodeURL(decodeString(""
			)));

		if(AclConfig.getInstance()
			.isAutoStart()) {
			model.put(decodeString(""),
				decodeString(""));
		} else {
			model.put(decodeString(""),
				decodeString(""));
		}

		AclConfig.getInstance(
			).getRecipientAcl();
		if(!AclConfig.getInstance(
			).isLogging()) {
			model.put(decodeString(""),
				decodeString(""));
		} else {
			model.put(decodeString(""),
				decodeString(""));
		}

		AclConfig.getInstance(
			).getRelayAcl();
		if(AclConfig.getInstance(
			).isVerbose()) {
			model.put(decodeString(""),
				decodeString(""));
		} else {
			model.put(decodeString(""),
				decodeString(""));
		}

		// The mode is read from the host ACL fetched at the top of this method.
		if(nacl.getMode()==
			NetworkACL.GRANT) {
			model.put(decodeString(""),
				decodeString(""));

			model.put(decodeString(""),
				decodeString(""));
		} else if(nacl.getMode()==
					NetworkACL.DENY) {
			model.put(decodeString(""),
				decodeString(""));

			model.put(decodeString(""),
				decodeString(""));
		}

		model.put(decodeString(""),
			res.encodeURL(decodeString(""
			)));
		// render page
		pageTemplate.process(model,out);

		out.close();
		model=null;
	}

	/**
	 * Shows a message page through resultTemplate, used for blank input and failed saves. It
	 * receives the error text as a plain string.
	 */
	private void renderErrorPage(HttpServletRequest req, HttpServletResponse res,
		String errormsg) throws ServletException, IOException
	{
		// generate page
		res.setContentType(decodeString(""
			));
		PrintWriter out;
		out=new PrintWriter(res.getOutputStream());

		String str=new String(decodeString(""));
		model.put(decodeString(""),
			res.encodeURL(decodeString(""
			)));
		model.put(decodeString(""),
			new SimpleScalar(str));
		// The message comes from a language entry and is not escaped, unlike pattern text.
		model.put(decodeString(""),
			new SimpleScalar(errormsg));

		// render page
		resultTemplate.process(model,out);

		out.close();
		// There is no parameter named model here, so this clears the instance field itself. Every
		// caller returns right after calling this method.
		model=null;
	}

	/**
	 * Builds the escaped pattern list for the recipient or relay ACL, chosen by what, and skips
	 * every entry equal to pattern. The list is stored in the model passed in, and that same model
	 * is returned.
	 */
	private SimpleHash fillPatternList(String pattern, SimpleHash model,
		String what) {
		StringBuffer sbuf;
		sbuf=new StringBuffer();

		// find acl
		NetworkACL nacl=null;
		// Only two values of what are recognised. For any other value nacl stays null.
		if(what.equals(decodeString(""
			))) {
			nacl=AclConfig.getInstance().getRecipientAcl();
		} else if(what.equals(
			ServiceRegistry.secondaryServiceName)) {
			nacl=AclConfig.getInstance().getRelayAcl();
		} 

		// iterate, leaving out the given pattern
		Enumeration e=nacl.elements();
		// The comparison is exact and case-sensitive. A null pattern excludes nothing, because
		// equals(null) is false for every entry.
		while(e.hasMoreElements()) {
			// get current token
			String cur=(String)e.nextElement();
			if(cur.equals(pattern)) {
				continue;
			}

			sbuf.append(decodeString(""));
			sbuf.append(encodeHtml(cur));

			sbuf.append(decodeString(""));
		}

		String sstr;
		sstr=new String(sbuf);

		// add it to model
		model.put(decodeString(""
			),new SimpleScalar(sstr));

		// The model is changed in place. The return value only lets callers write model =
		// fillPatternList(...).
		return model;
	}

	/**
	 * Same as fillPatternList, but includes every entry of the chosen ACL, in the order its
	 * elements enumeration yields them.
	 */
	private SimpleHash fillPatternListFor(SimpleHash model, String what) {
		StringBuffer sbuf;
		sbuf=new StringBuffer();

		// find acl
		NetworkACL nacl=null;
		if(what.equals(decodeString(""
			))) {
			nacl=AclConfig.getInstance().getRecipientAcl();
		} else if(what.equals(
			ServiceRegistry.secondaryServiceName)) {
			nacl=AclConfig.getInstance().getRelayAcl();
		} 

		// iterate
		Enumeration e=nacl.elements();
		while(e.hasMoreElements()) {
			// get current token
			String cur=(String)e.nextElement();

			sbuf.append(decodeString(""));
			sbuf.append(encodeHtml(cur));

			sbuf.append(decodeString(""));
		}

		String sstr;
		sstr=new String(sbuf);

		// add it to model
		model.put(decodeString(""
			),new SimpleScalar(sstr));

		// Returns the same, now updated, model object it was given.
		return model;
	}

	/**
	 * The three templates are parsed in init and then only read. pageTemplate serves all list
	 * pages, resultTemplate serves renderErrorPage, and errorTemplate serves the session failure
	 * handlers.
	 */
	private Template pageTemplate;
	private Template resultTemplate;
	private Template errorTemplate;

	/**
	 * Escapes the five HTML-significant characters so that pattern text cannot break the page
	 * markup. Example: a<b&"c" becomes a&lt;b&amp;&quot;c&quot;. Null input returns null.
	 */
	private static String encodeHtml(String str) {
		if(str == null) {
			return null;
		}
		// The initial capacity is the input length. The buffer grows when entities make the output
		// longer.
		StringBuffer ebuf=new StringBuffer(str.length());
		for(int i=0;i<str.length();i++) {
			char c=str.charAt(i);
			switch(c) {
				case '&': ebuf.append("&amp;"); break;
				case '<': ebuf.append("&lt;"); break;
				case '>': ebuf.append("&gt;"); break;
				case '"': ebuf.append("&quot;"); break;
				case '\'': ebuf.append("&#39;"); break;
				default: ebuf.append(c); break;
			}
		}
		return ebuf.toString();
	}

	private static final String host_usage=
		"";
	private static final String relay_usage=
		"";

	/**
	 * Reverses the XOR applied to string literals. Character i is XORed with one of five constants
	 * chosen by i modulo 5, so characters 0 and 5 use the same constant. Because XOR is its own
	 * inverse, applying the method twice returns the input.
	 */
	private static String decodeString(String str) {
		// The do-while loop below touches index 0 before it tests the length, so an empty input
		// must return early to avoid indexing an empty array.
		if (str.length() == 0) return str;
		char[] tmpbuf=str.toCharArray();
		int tmpbuf_len=tmpbuf.length;
		// decoding: xor every character with a five-value key
		int i=0;
		do {
			int offset=0;
			switch(i%5) {
				case 0: offset=0x15; break;
				case 1: offset=0x11; break;
				case 2: offset=0x5b; break;
				case 3: offset=0x6b; break;
				default: offset=0x26; break;
			}
			// XOR keeps each value within the char range, and the cast back to char keeps the
			// result the same length as the input.
			tmpbuf[i]=(char)((int)tmpbuf[i]^offset);
			i++;
		} while(i<tmpbuf_len);
		String ret=new String(tmpbuf);
		tmpbuf=null;
		return ret;
	}

}
