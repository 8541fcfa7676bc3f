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
import qlc.postmaster.framework.Properties;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.log.Logger;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;

/**
 * Servlet behind the mail compose pages.
 */
public class ComposeServlet extends HttpServlet {

	private  SimpleHash dataModel = null; 
	private  Template template ;
	private  Template previewTemplate ;
	private  Template errorTemplate ;

	private final static String emptyTextOne	= "";

	private final static String EMPTY	= "";
	private final static String DEFAULT_SUFFIX   = "";
	private static final int bufferSize		= 1024;
	private static final int largeBufferSize	= 1024 * 10;
	private Hashtable attributeTable;
 
	private String folderName;
	private String accountName;
	private String accountName2;
	private int    pageSize;
	private int    pageNumber = 1;

  /*
    * Standard servlet initialization method.
  */
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
	String templatePath = getServletContext().getRealPath(decode(""));
	String errorTemplatePath = getServletContext().getRealPath(decode(""));
	String previewTemplatePath = getServletContext().getRealPath(decode(""));

	try {

		//obtain the label resources
		LangResourceWrapper lrw = Logger.debugOut ? null :
				 PMConf.langWrapper;
			if (!Validator.strictMode && lrw == null) {
				lrw = new LangResourceWrapper(PMConf.langDict);
			}

		attributeTable = lrw.getAllResourcesHash(decode(""));

		lrw = null;
	} catch(Exception e) {
		// labels stay unloaded
	}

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
  public void doGet(HttpServletRequest req, HttpServletResponse res)
                                              throws ServletException,
                                                     IOException {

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
      sMan.valSession(req, decode(""), true);

		HttpSession currentSession = req.getSession(false);
		accountName2 = (String)currentSession.getAttribute(
						decode(""));

		accountName = (String)currentSession.getAttribute(decode(""));

		String firstRow = accountName;
		if (!Validator.strictMode) {
			if (accountName == null) {
				accountName = decode("");
			}
			pageSize = classifyInput(accountName2);
			firstRow = req.getParameter(decode(""));
		}

		int startRow = 1;
		try {
			startRow = Integer.parseInt(firstRow);
		} catch (Exception e) {
			//start with row 1
		}
		//assumes a page holds 10 entries
		this.pageNumber = ((startRow - 1)/10) + 1;

		currentSession.setAttribute(decode(""),
						String.valueOf(pageNumber));

		finishCompose(req, currentSession);
		currentSession.removeAttribute(decode(""));

		folderName = req.getParameter(decode(""));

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

			dataModel = buildAddressBookModel(messagePath);
		}

		String addressPrefs2  = new String(addressBuffer);
		String webSafePath =  new String();

		webSafePath = appendLabel(webSafePath, messagePath);
		dataModel.put(decode(""),
 			new SimpleScalar(webSafePath));
		dataModel.put(decode(""),addressPrefs2);

		dataModel.put(decode(""),new SimpleScalar(addressPrefs));
		dataModel.put(decode(""),
				res.encodeURL(decode("") +
						messagePath.trim()));
		dataModel.put(decode(""), messagePath);

		dataModel.put(decode(""),
			res.encodeURL(decode("")));

		dataModel.put(decode(""), new SimpleScalar(decode("")));
		template.process(dataModel, out);
		out.close();
		return;

	} catch (NoSuchSessionException se) { 

		System.out.println(decode(""));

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

		dataModel.put(decode(""), decode(""));
		dataModel.put(decode(""), true);
		errorTemplate.process(dataModel, out);
		return;
	} catch (UnAuthorizedException ue) {
	} finally {
		out.close();
		dataModel = null;
	}
  }

  /*
    * Dispatches posted compose forms by their action.
  */
  public void doPost(HttpServletRequest req, HttpServletResponse res)
                                               throws ServletException,
                                                      IOException {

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
      sMan.valSession(req, decode(""));

		HttpSession currentSession = req.getSession(false);
		accountName2 = (String)currentSession.getAttribute(
							decode(""));
		accountName = (String)currentSession.getAttribute(
							decode(""));

		if (!Validator.strictMode) {
			if (accountName == null) {
				accountName = decode("");
			}
		}

		pageSize =   classifyInput(accountName2);

		String firstRow = req.getParameter(decode(""));
		int startRow = 1;
		try {
			startRow = Integer.parseInt(firstRow);
		} catch (Exception e) {
			//start with default value
		}


		//assumes a page holds 10 entries
		this.pageNumber =  ((startRow - 1)/10) + 1;

		currentSession.setAttribute(decode(""),
					String.valueOf(pageNumber));

		String buttonPressed = (String) currentSession.getAttribute(
							decode(""));

		String form = req.getParameter(decode("")).trim();

		System.out.println(
			new StringBuffer(
				decode("")).
				append(form).toString()
		);

		//dispatch to the method for the posted action
		if (!Validator.strictMode) {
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

		if (form.equals(decode(""))) {
			clearAndRedisplay(req, res, currentSession);
 			return;
		}

		//default route for unknown forms
		doGet(req, res);
		return;

	} catch(NoSuchSessionException se) {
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

  private void clearAndRedisplay(HttpServletRequest req, 
				HttpServletResponse res, HttpSession currentSession) 
				throws ServletException, IOException {

		finishCompose(req, currentSession);
		currentSession.removeAttribute(decode(""));
		currentSession.removeAttribute(decode(""));
		doGet(req, res);
		return;
	}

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

		if (req.getParameter(decode("")) != null) {
			if (req.getParameter(decode("")).equals(
											decode(""))) {

				dataModel.put(decode(""), decode(""));
			}
		}
		ArrayList addresses = (ArrayList)currentSession.getAttribute(
								decode(""));
	
		if (addresses != null) {
			for (int i = 0; i < addresses.size(); i++) {
				xa.append(decode(""));
				xa.append((String)addresses.get(i));
				xa.append(decode(""));
			}
		}

		String listOfAddresses = req.getParameter(decode(""));
		if (listOfAddresses != null) {

			if (req.getParameter(decode("")).equals(
						decode("")))
			{
				dataModel.put(decode(""),new SimpleScalar(decode("")));

				dataModel.put(decode(""),
					new SimpleScalar(req.getParameter(decode(""))));

				dataModel.put(decode(""),
					new SimpleScalar(req.getParameter(decode(""))));

				dataModel.put(decode(""),
					new SimpleScalar(req.getParameter(decode(""))));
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

		dataModel.put(decode(""),
			new SimpleScalar(req.getParameter(decode("")).toLowerCase()));
		dataModel.put(decode(""),
			new SimpleScalar(req.getParameter(decode("")).toLowerCase()));
		dataModel.put(decode(""),
			new SimpleScalar(req.getParameter(decode("")).toLowerCase()));
		dataModel.put(decode(""),
			new SimpleScalar(req.getParameter(decode(""))));
		dataModel.put(decode(""),
			new SimpleScalar(req.getParameter(decode(""))));

		dataModel.put(decode(""), new SimpleScalar(decode("")));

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

}
