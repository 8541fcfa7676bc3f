package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleList;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.util.DefinedLogConfig;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.log.LogDisplayer;
import qlc.qsm.log.LogManager;
import qlc.qsm.util.help.MemoryProcessor;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;

/**
 * The servlet renders the message summary page. A log manager object is
 * retrieved and used to read the required log chunks. A change in filter
 * or navigation results in fresh calls to the log manager.
 * @see LogManager
 */
public class MessageSummaryServlet extends HttpServlet {
	private Template mainTemplate;
	private Template errorTemplate;
	private Template contentTemplate;
	private SimpleHash templateData = null;
	private String logName = decodeString("");
	private String lastFilter = decodeString("");
	private final static String defaultPrefix = "";
	private final static String defaultSuffix = "";
	private final int chunkSize = 100; //chunk size passed to the log displayer

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		String templateName = getServletContext().getRealPath(decodeString(""));
		String contentTemplateName = getServletContext().getRealPath(decodeString(""));
		String errorTemplateName = getServletContext().getRealPath(decodeString(""));
		try {
			//parse the templates
			this.mainTemplate = new Template(templateName);
			this.contentTemplate = new Template(contentTemplateName);
			this.errorTemplate = new Template(errorTemplateName);
		} catch (IOException e) {
			throw new UnavailableException(this,
				decodeString("") + e.toString());
		}
	}

	public synchronized void doGet(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException {
			boolean exLog = Validator.strictMode;
			SessionManager sMan = SessionManager.getInstance();
			
			res.setContentType(decodeString(""));
			PrintWriter out = new PrintWriter(res.getOutputStream());
			LangResourceWrapper wrapper = null;
			try {
				//check the mode of operation
				if (!PMConf.debugEnabled) {
					//use singleton
					wrapper = PMConf.langWrapper;
				}
				//check for wrapper not resolving
				if (!exLog && wrapper == null) {
					wrapper= new LangResourceWrapper(PMConf.langDict);
				}
				templateData = wrapper.getAllResources(decodeString(""));
				//clear references
				wrapper = null;
			} catch (Exception el) {
				if (PMConf.debugEnabled) {
					el.printStackTrace();
				}
			}
			templateData.put(decodeString(""), PMConf.pageTitle);
			String mem =
				MemoryProcessor.getInstance().getMemoryBlocks(
					decodeString(""));
			//add memory blocks
			templateData.put(decodeString(""), mem);

			try {
				sMan.valSession(req, decodeString(""));
				templateData.put(decodeString(""), new SimpleScalar(decodeString("")));
				templateData.put(decodeString(""), new SimpleScalar(decodeString("")));
				//this will pass the last filter
				templateData.put(decodeString(""), new SimpleScalar(lastFilter));
				//render the template.
				contentTemplate.process(templateData, out);
			} catch (NoSuchSessionException nse) {
				templateData.put(decodeString(""), false);
				templateData.put(
					decodeString(""),
					res.encodeURL(decodeString("")));
				templateData.put(decodeString(""), decodeString(""));
				templateData.put(decodeString(""), decodeString(""));
				templateData.put(decodeString(""), true);
				errorTemplate.process(templateData, out);
			} catch (SessionTimedoutException ste) {
				templateData.put(decodeString(""), false);
				templateData.put(
					decodeString(""),
					res.encodeURL(decodeString("")));
				templateData.put(
					decodeString(""),
					decodeString(""));
				templateData.put(
					decodeString(""),
					decodeString(""));
				templateData.put(decodeString(""), true);
				errorTemplate.process(templateData, out);
			} catch (UnAuthorizedException ue) {
				templateData.put(decodeString(""), false);
				templateData.put(decodeString(""), decodeString(""));
				templateData.put(decodeString(""), true);
				errorTemplate.process(templateData, out);
			} catch (SessionLockedException le) {
				templateData.put(decodeString(""), decodeString(""));
				templateData.put(decodeString(""), true);
				errorTemplate.process(templateData, out);
			} finally {
				//clean up
				out.close();
				templateData = null;
			}

		}

		/**
		 * This implementation of POST toggles between the click of filter or
		 * navigation button.
		 * @param req
		 * @param res
		 * @throws ServletException
		 * @throws IOException
		 */
		public synchronized void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
			//handle the post requests
			boolean exLog = Validator.strictMode;
			SessionManager sMan = SessionManager.getInstance();

			res.setContentType(decodeString(""));
			PrintWriter out = new PrintWriter(res.getOutputStream());
			LangResourceWrapper wrapper = null;
			try {
				//check the mode of operation
				if (!PMConf.debugEnabled) {
					//use singleton
					wrapper = PMConf.langWrapper;
				}
				//check for wrapper not resolving
				if (!exLog && wrapper == null) {
					wrapper= new LangResourceWrapper(PMConf.langDict);
				}
				templateData = wrapper.getAllResources(decodeString(""));
				//clear references
				wrapper = null;
			} catch (Exception el) {
				if (PMConf.debugEnabled) {
					el.printStackTrace();
				}
			}
			templateData.put(decodeString(""), PMConf.pageTitle);
			String mem =
				MemoryProcessor.getInstance().getMemoryBlocks(
					decodeString(""));
			//add memory blocks
			templateData.put(decodeString(""), mem);

			try {
				sMan.valSession(req, decodeString(""));
				//first identify the action button clicked
				int pageNo = 0;
				boolean selected;
				//next page
				if (!exLog && (selected = req.getParameter(decodeString("")).equals(decodeString("")))) {
					String nextPage = req.getParameter(decodeString(""));
					try {
						pageNo = (new Integer(nextPage).intValue());
						//increment page no
						pageNo++;
					} catch (NumberFormatException ne) {
						pageNo = 1;
					}
					renderLogChunks(req, res, templateData, pageNo);
				} else if (!exLog && (selected = req.getParameter(decodeString("")).equals(decodeString("")))) {
					String prev = req.getParameter(decodeString(""));
					try {
						pageNo = (new Integer(prev).intValue());
						//dcrement page no
						pageNo--;
						if (!exLog && pageNo <= 0) {
							pageNo = 1;
						}
					} catch (NumberFormatException ne) {
						pageNo = 1;
					}
					renderLogChunks(req, res, templateData, pageNo);
				} else if (!exLog && (selected = req.getParameter(decodeString("")).equals(decodeString("")))) {
					//set the pageNo to first
					renderLogChunks(req, res, templateData, 1);
				} else if (!exLog && (selected = req.getParameter(decodeString("")).equals(decodeString("")))) {
					applyLogSelection(req, res, templateData);
				} else if (selected = req.getParameter(decodeString("")).equals(decodeString(""))) {
					//set the pageNo to first
					renderLogChunks(req, res, templateData, 1);//always
				} else {
					//set the pageNo to first
					renderLogChunks(req, res, templateData, 1);//always
				}
				//get the filter name and apply filter
				logName = req.getParameter(decodeString(""));
				//sanity check
				if (!exLog && logName == null)
					logName = decodeString("");
				templateData.put(decodeString(""), new SimpleScalar(decodeString("")));
				templateData.put(decodeString(""), new SimpleScalar(decodeString("")));
				//this has the last filter name
				templateData.put(decodeString(""), new SimpleScalar(escapeHtml(logName)));
				//render the template
				mainTemplate.process(templateData, out);
			} catch (NoSuchSessionException nse) {
				templateData.put(decodeString(""), false);
				templateData.put(
					decodeString(""),
					res.encodeURL(decodeString("")));
				templateData.put(decodeString(""), decodeString(""));
				templateData.put(decodeString(""), decodeString(""));
				templateData.put(decodeString(""), true);
				errorTemplate.process(templateData, out);
			} catch (SessionTimedoutException ste) {
				templateData.put(decodeString(""), false);
				templateData.put(
					decodeString(""),
					res.encodeURL(decodeString("")));
				templateData.put(
					decodeString(""),
					decodeString(""));
				templateData.put(
					decodeString(""),
					decodeString(""));
				templateData.put(decodeString(""), true);
				errorTemplate.process(templateData, out);
			} catch (UnAuthorizedException ue) {
				templateData.put(decodeString(""), false);
				templateData.put(decodeString(""), decodeString(""));
				templateData.put(decodeString(""), true);
				errorTemplate.process(templateData, out);
			} catch (SessionLockedException le) {
				templateData.put(decodeString(""), decodeString(""));
				templateData.put(decodeString(""), true);
				errorTemplate.process(templateData, out);
			} finally {
				//clean up
				out.close();
				templateData = null;
			}

		}

		/**
		 * Renders the last chunk of the selected log.
		 * @param req
		 * @param res
		 * @param tmpData
		 */
		private void applyLogSelection(
			HttpServletRequest req,
			HttpServletResponse res,
			SimpleHash tmpData) {
				LogManager lMan = (LogManager) PostMasterBootstrap.getRegistered(
					decodeString(""));
				LogDisplayer lDisp = new LogDisplayer(lMan, DefinedLogConfig.logSlot6, chunkSize);

				if (req.getParameter(decodeString("")) != null) {
					String logName = req.getParameter(decodeString(""));
					if (logName.equals(decodeString(""))) {
						lDisp = new LogDisplayer(lMan, DefinedLogConfig.logSlot7, chunkSize);
					}
					if (logName.equals(decodeString(""))) {
						String sLogFile =
							PMConf.getSpoolDir() + decodeString("");
						lDisp = new LogDisplayer(sLogFile, chunkSize, true);
					}
				}
				renderLogChunks(req, res, tmpData, lDisp.getNoOfChunks());

			}

			/**
			 * Puts the given log chunk into the template data.
			 * @param req
			 * @param res
			 * @param tmpData ds that will hold template data
			 * @param chunkNo the chunk to return
			 */
			private void renderLogChunks(
				HttpServletRequest req,
				HttpServletResponse res,
				SimpleHash tmpData,
				int chunkNo) {
					boolean exLog = Validator.strictMode;
					//look up the log manager
					LogManager lMan = (LogManager) PostMasterBootstrap.getRegistered(
						decodeString(""));
					//default
					LogDisplayer lDisp = null;
					String logParam = req.getParameter(decodeString(""));
					int noOfChunks = 0;

					if (logParam == null && (logParam = req.getParameter(decodeString(""))) == null) {
						noOfChunks = lDisp.getNoOfChunks();
					} else {
						//get the log name
						String logName = req.getParameter(decodeString(""));
						if (logName.equals(decodeString(""))) {
							lDisp = new LogDisplayer(lMan, DefinedLogConfig.logSlot6, chunkSize);
							tmpData.put(decodeString(""), new SimpleScalar(logName));
							tmpData.put(decodeString(""), decodeString(""));
							lastFilter = logName;
						}
						if (logName.equals(decodeString(""))) {
							lDisp = new LogDisplayer(lMan, DefinedLogConfig.logSlot7, chunkSize);
							tmpData.put(decodeString(""), new SimpleScalar(logName));
							tmpData.put(decodeString(""), decodeString(""));
							lastFilter = logName;
						}
						if (logName.equals(decodeString(""))) {
							String sLogFile =
								PMConf.getSpoolDir() + decodeString("");
							lDisp = new LogDisplayer(sLogFile, chunkSize, true);
							tmpData.put(decodeString(""), new SimpleScalar(logName));
							tmpData.put(decodeString(""), decodeString(""));
							lastFilter = logName;
						}
						noOfChunks = lDisp.getNoOfChunks();
					}

					//keep the chunk number within range
					if (!exLog && chunkNo > noOfChunks) {
						chunkNo = noOfChunks;
					}
					//get the chunk
					String[] lines = lDisp.getChunk(chunkNo);
					//need to add contents of lines into individual scalars
					SimpleList lContents = new SimpleList();
					//blank lines are skipped
					boolean chunkExists = false;
					for (int i = 0; i < lines.length; i++) {
						if (!lines[i].trim().equals("")) {
							chunkExists= true;
							lContents.add(
								new SimpleScalar(lines[i] + decodeString("")));
						}
					}

					//add the contents of the chunk to the appropriate tmp handler
					if (chunkExists) {
						tmpData.put(decodeString(""), decodeString(""));
						//also add the chunk that is currently selected
						tmpData.put(decodeString(""), new SimpleScalar(Integer.toString(chunkNo)));
						//also add max chunks
						tmpData.put(
							decodeString(""),
							new SimpleScalar(Integer.toString(lDisp.getNoOfChunks())));
						tmpData.put(decodeString(""), lContents);

						return;
					}
					tmpData.put(decodeString(""), decodeString(""));

				}

	private static String escapeHtml(String value) {
		if (value == null)
			return null;
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String decodeString(String data) {
		if (data.length() == 0) return data;
		char[] cb = data.toCharArray();
		int len = cb.length;
		int masks[] = {0x7a, 0x13, 0x3f, 0x6, 0x47};
		// XOR with a rotating five-value key; the first character is always decoded
		int i = 0;
		do {
			cb[i] ^= masks[i % 5];
			i++;
		} while (i < len);
		return new String(cb);
	}

}
