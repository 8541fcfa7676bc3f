/*
 * Serves a web page that shows a log one page at a time, each page holding up to chunkSize lines.
 * It fills a FreeMarker SimpleHash with language resources and log lines and renders it through
 * one of three templates parsed in init. doGet and doPost both build the model, validate the
 * session through SessionManager, and render the error template when validation throws. doPost
 * reads a button value to choose the page; the last-page case goes through openLogDisplayer, which
 * only counts chunks before handing on to fillLogChunk. The model, the last log filter and the
 * title are instance fields, so their values carry over between requests on the same servlet
 * instance, and most branches depend on the static Validator.strictMode flag.
 */
package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleList;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;

import java.io.File;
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
import qlc.postmaster.net.QLCDialer;
import qlc.postmaster.util.DefinedLogConfig;
import qlc.postmaster.util.ProfileExporter;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.log.LogDisplayer;
import qlc.qsm.log.LogManager;
import qlc.qsm.util.help.MemoryProcessor;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;

/*********************************************************************
* <p><b>PostMaster Log Display Servlet.</b></p>
* <p>
* This class contains code that displays
* sections of log files using the freemarker template system. Excluded the
* blank lines from the log file during the retrieval.
* </p>
* 
*/


public class LogDisplayServlet extends HttpServlet {
	
	/** Template for postmethod. */
	private Template postTemplate;   

	/** Template for error rendering. */
	private Template errorTemplate;
	
	/** Template for getmethod. */
	private Template getTemplate;
	
	/** User requested Log. */
	private String requestedLog = decode("");	

    /** Last log that was loaded. */
    private String lastLogFilter = null;
	
	/** Log Title to render on the screen. */
	private String logTitle = decode(""); 

	/** Users model. */
	private SimpleHash templateModel = null;
	
    /** Auxilary Empty String A. */
    private static final String emptyTextA = "";

    /** Auxilary Empty String B. */
    private static final String emptyTextB = "";
	
	/** Line Chunk Size. */
	private final int chunkSize = 100;
	
	/** Constructor. */
	public LogDisplayServlet() {}

	/** Servlet initialization - gets the template set up. */
	public void init(ServletConfig config) throws ServletException {
    	// super.init must run first, because getServletContext reads the config that
    	// GenericServlet stores here.
    	super.init(config);
    	
    	// getRealPath turns each context-relative template name into a filesystem path for the
    	// Template constructor.
    	String postTemplFile = getServletContext().getRealPath(decode(""));
    	String getTemplFile  = getServletContext().getRealPath(decode(""));
  	
    	String errTemplFile  = getServletContext().getRealPath(decode(""));
    	    	// The three templates are parsed once and then shared by every request; an
    	    	// IOException from any of them makes the whole servlet unavailable rather than
    	    	// leaving some templates null.
    	    	try {
			postTemplate = new Template(postTemplFile);
			getTemplate  = new Template(getTemplFile);
			errorTemplate = new Template(errTemplFile);
		} catch (IOException e) {
			// The message joins a decoded prefix with the text of the IOException that stopped
			// template loading.
			throw new UnavailableException(this, decode("") + e.toString());
		}
	}

	/** Method used to handle get requests. */
	public void doGet(
			HttpServletRequest request,
			HttpServletResponse response)
			throws ServletException, IOException {
        // The flag is copied once so that the whole request follows one mode even if the static
        // value changes while the request runs.
        boolean strictMode = Validator.strictMode;
        // When this request attribute is present, doPost handles the request first, and doGet then
        // carries on with its own rendering to the same response.
        if(request.getAttribute(decode("")) != null) {
            System.out.println(decode(""));
            doPost(request, response);                   
        }
		
		SessionManager sesManager = SessionManager.getInstance();
		response.setContentType(decode(""));
		// A PrintWriter built on an OutputStream encodes with the platform default charset, not
		// with any charset named in the content type.
		PrintWriter out = new PrintWriter(response.getOutputStream());		
		try {
            // The shared wrapper from PMConf is used unless debugging is enabled; outside strict
            // mode, a new wrapper is built from PMConf.langDict when none was picked up.
            LangResourceWrapper lrw = null;
            
            if(!PMConf.debugEnabled){
                lrw = PMConf.langWrapper;
            }
            
            if(!strictMode){
                if (lrw == null) {
                    lrw = new LangResourceWrapper(PMConf.langDict);
                }                
            }
            
			// Replaces the templateModel field for this request; if anything in this try throws,
			// the exception is swallowed and the field keeps the model left by the previous
			// request.
			templateModel = lrw.getAllResources(decode(""));
              lrw = null;
		} catch (Exception e){
            if(PMConf.debugEnabled){
                e.printStackTrace();
            }
		}

		templateModel.put(decode(""),PMConf.valueA);
		// Memory usage text from the MemoryProcessor singleton is added to the model next to the
		// PMConf value.
		String memUsage = MemoryProcessor.getInstance().getMemoryBlocks(decode(""));
		templateModel.put(decode(""),memUsage);
		memUsage = null;
		try {
			// valSession either returns normally, and the normal page renders, or throws one of
			// the four exceptions handled below, which switch rendering to the error template.
			sesManager.valSession(request,
							decode("")
							);
			templateModel.put(decode(""),new SimpleScalar(decode("")));
			templateModel.put(decode(""),
							  new SimpleScalar(decode("")));
            // On the first get outside strict mode, lastLogFilter gets a decoded default, so the
            // page can show which log was last loaded; later requests reuse whatever fillLogChunk
            // stored.
            if(!strictMode){                             
            	if (lastLogFilter == null) {
            		lastLogFilter = decode("");
            	}
            	templateModel.put(decode(""),
                        new SimpleScalar(lastLogFilter));
            }                         
			// The template writes straight into out; nothing reaches the client until out is
			// flushed or closed.
			getTemplate.process(templateModel,out);
		} catch (NoSuchSessionException nsse)    {
			// For a missing session, the error model gets a false flag, a URL passed through
			// encodeURL (so the session id can be appended when cookies are off), two message
			// values and a true flag.
			templateModel.put(decode(""),
								false
							 );						 	    	
			templateModel.put(decode(""),
								response.encodeURL(decode(""))
							 );
		 	templateModel.put(decode(""),
 								decode("")
 							 );						 	    	
		 	templateModel.put(decode(""),
 								decode("")
 							 );
		 	templateModel.put(decode(""),
							true
						 );		 	
			errorTemplate.process(templateModel,out);				
		} catch (SessionTimedoutException ste){
			// A timed-out session fills the same kinds of error values as a missing session.
			templateModel.put(decode(""),
								false
							 );						 	    	
			templateModel.put(decode(""),
								response.encodeURL(decode(""))
							 );
		 	templateModel.put(decode(""),
								decode("")
							 );						 	    	
		 	templateModel.put(decode(""),
								decode("")
							 );	
		 	templateModel.put(decode(""),
							true
						 );		 	
			errorTemplate.process(templateModel,out);			
		} catch (UnAuthorizedException uae) {
			// An unauthorized user gets no URL, only a message and the two flags.
			templateModel.put(decode(""),
								false
							  );
		 	templateModel.put(decode(""),
								decode("")
							 );
		 	templateModel.put(decode(""),
							true
						 );		 							  
			errorTemplate.process(templateModel,out);
		} catch(SessionLockedException sle) {
		 	// A locked session puts only a message and the true flag into the error model.
		 	templateModel.put(decode(""),
								decode("")
 							 );			 		 		 			 	
		 	templateModel.put(decode(""),
							true
						 );						 	
			errorTemplate.process(templateModel,out);
		}
		// Closing flushes the buffered template output to the response stream.
		out.close();	
	}

	/** Method used to handle post requests. */
	public void doPost(	HttpServletRequest request,
						HttpServletResponse response)
						throws ServletException, IOException {
        boolean strictMode = Validator.strictMode;
		SessionManager sesManager = SessionManager.getInstance();		
		response.setContentType(decode(""));
		 
		PrintWriter out = new PrintWriter(response.getOutputStream());
		// First, call the method to get data to fill out the template with.		
		try {
            LangResourceWrapper lrw = null;
            
            if(!PMConf.debugEnabled){
                lrw = PMConf.langWrapper;
            }
            
            if(!strictMode){
                if (lrw == null){
                    lrw = new LangResourceWrapper(PMConf.langDict);
                }                
            }
            
			templateModel = lrw.getAllResources(decode(""));
            lrw = null;
		} catch(Exception e) {
            if(PMConf.debugEnabled){
                e.printStackTrace();
            }
		}

		templateModel.put(decode(""),PMConf.valueA);

		try {			
			// A null button value falls through to the final else branches below and loads page 1.
			String pressedBtn = request.getParameter(decode(""));
			sesManager.valSession(request,
							decode(""));
            // Outside strict mode the button decides the page: next adds one to the posted page
            // number, previous subtracts one but never goes below 1, one button loads page 1, one
            // opens the last page, and any other value loads page 1.
            if(!strictMode){                             
                        	   if (pressedBtn != null && pressedBtn.equals(decode(""))){
                                   String cPage = request.getParameter(decode(""));
                                   int pageNo = 1;
                                   try {
                                       // new Integer also throws NumberFormatException on a null
                                       // string, so a missing page parameter gives page 1. With 5
                                       // chunks and cPage "5", this yields 6, which fillLogChunk
                                       // clamps back to 5.
                                       pageNo = (new Integer(cPage)).intValue() + 1;
                                   } catch (NumberFormatException nfe){
                                       pageNo = 1;
                                   }                             
                                   fillLogChunk(request,response,templateModel,pageNo);
                               } else if (pressedBtn != null && pressedBtn.equals(decode(""))){
                                   String cPage = request.getParameter(decode(""));
                                   int pageNo = 1;
                                   try {
                                       // cPage "4" gives 3; cPage "1" or "-2" gives 0 or -3, and
                                       // the ternary raises either to 1.
                                       pageNo = (new Integer(cPage)).intValue() - 1;
                                       pageNo = (pageNo > 0) ? pageNo : 1;
                                   } catch (NumberFormatException nfe){
                                       pageNo = 1;
                                   }                             
                                   fillLogChunk(request,response,templateModel,pageNo);
                               } else if (pressedBtn != null && pressedBtn.equals(decode(""))){
                                   fillLogChunk(request,response,templateModel,1);
                               } else if (pressedBtn != null && pressedBtn.equals(decode(""))){
                                   openLogDisplayer(request,response,templateModel);
                               } else {
                                   fillLogChunk(request,response,templateModel,1);
                               }
                           } else {
                                     // In strict mode page 1 is always loaded; when the button
                                     // matches, it is loaded a second time, overwriting the same
                                     // model entries.
                                     fillLogChunk(request,response,templateModel,1);
                                     if (pressedBtn != null && pressedBtn.equals(decode(""))){
                                         fillLogChunk(request,response,templateModel,1);                                     
                                     }    
                           }
			// requestedLog is overwritten on every post, with null when the parameter is absent.
			requestedLog = request.getParameter(decode(""));
            
            // Outside strict mode, a missing request gets a decoded default. lastLogFilter and
            // logTitle reach the model only after fillLogChunk has set them during this request.
            if(!strictMode){                  
                if(requestedLog == null){
                    requestedLog = decode("");
                }
                templateModel.put(decode(""),
                        new SimpleScalar(lastLogFilter));
        		templateModel.put(decode(""),
        						  new SimpleScalar(decode("")));
        		templateModel.put(decode(""),
        						  new SimpleScalar(logTitle));
        		templateModel.put(decode(""),
        				          new SimpleScalar(decode("")));
        		templateModel.put(decode(""),
                				  new SimpleScalar(requestedLog));
            }
			// The post template renders only after session validation and page selection have both
			// completed.
			postTemplate.process(templateModel,out);
		} catch (NoSuchSessionException nsse)    {
			templateModel.put(decode(""),
								false
							 );						 	    	
			templateModel.put(decode(""),
								response.encodeURL(decode(""))
							 );
		 	templateModel.put(decode(""),
								decode("")
							 );						 	    	
		 	templateModel.put(decode(""),
								decode("")
							 );						 	    	
		 	templateModel.put(decode(""),
							true
						 );		 	
			// The return ends the request after the error page; the finally block still closes
			// out.
			errorTemplate.process(templateModel,out);
			return ;		
		} catch (SessionTimedoutException ste){
			templateModel.put(decode(""),
								false
							 );						 	    	
			templateModel.put(decode(""),
								response.encodeURL(decode(""))
							 );
		 	templateModel.put(decode(""),
								decode("")
							 );						 	    	
		 	templateModel.put(decode(""),
								decode("")
							 );						 	    	
		 	templateModel.put(decode(""),
							true
						 );		 	
			errorTemplate.process(templateModel,out);
			return ;
		} catch (UnAuthorizedException uae) {
			templateModel.put(decode(""),
								false
							  );
		 	templateModel.put(decode(""),
								decode("")
							 );
		 	templateModel.put(decode(""),
							true
						 );		 							  
			errorTemplate.process(templateModel,out);
			return ;
		} catch(SessionLockedException sle){
		 	templateModel.put(decode(""),
								decode("")
 							 );			 		 		 			 	
		 	templateModel.put(decode(""),
							true
						 );						 	
			errorTemplate.process(templateModel,out);
			return;
		} finally {
			// The finally runs on normal completion, on each return and on any exception, so the
			// writer is closed in every case.
			out.close();
		}		
	} 

	/** Utility method use to open the log file and make it ready for display.
	 * */
	private void openLogDisplayer(HttpServletRequest request, HttpServletResponse response,
								  SimpleHash templateModel){
		// The LogManager is found in the bootstrap registry under a decoded name; a registered
		// object of another type would cause a ClassCastException here.
		LogManager logManager = (LogManager)PostMasterBootstrap.getRegistered(decode(""));
		// The system log is the default; each later matching test replaces it, and because the
		// tests are separate ifs rather than else-ifs, the last match wins.
		LogDisplayer logDisplayer =
				 new LogDisplayer(logManager,
						 		  DefinedLogConfig.systemLogName,
						 		  chunkSize);
		// whatToLoad is read only after this null check, so the equals calls below cannot fail on
		// a missing parameter.
		if(request.getParameter(decode("")) != null) {
			String whatToLoad = request.getParameter(decode(""));
			if (whatToLoad.equals(decode(""))) {
				logDisplayer = new LogDisplayer(logManager,
   			 		  DefinedLogConfig.logSlot0,
   			 		  chunkSize);						
			}
			if (whatToLoad.equals(decode(""))) {
				logDisplayer = new LogDisplayer(logManager,
   			 		  DefinedLogConfig.logSlot1,
   			 		  chunkSize);						
			}
			if (whatToLoad.equals(decode(""))) {
				logDisplayer = new LogDisplayer(logManager,
   			 		  DefinedLogConfig.logSlot4,
   			 		  chunkSize);						
			}
			if (whatToLoad.equals(decode(""))) {
				logDisplayer = new LogDisplayer(logManager,
   			 		  DefinedLogConfig.logSlot2,
   			 		  chunkSize);						
			}
			if (whatToLoad.equals(decode(""))) {
				logDisplayer = new LogDisplayer(logManager,
   			 		  DefinedLogConfig.logSlot3,
   			 		  chunkSize);						
			}
			if (whatToLoad.equals(decode(""))) {
				 // The spool directory and the decoded name are joined as they stand; no separator
				 // is added here.
				 String fileName = PMConf.getSpoolDir() +
				 						decode("");
				logDisplayer =
				          	new LogDisplayer(fileName,
								  			 chunkSize,
								  			 true);
			}
			if (whatToLoad.equals(decode(""))) {
				 String fileName = PMConf.getSpoolDir() +
 								   decode("");								    	
				logDisplayer =
				          	new LogDisplayer(fileName,
								  			 chunkSize,
								  			 true);						  			 
			}
			if (whatToLoad.equals(decode(""))) {
				 // The dialer log is opened from a static file name held by QLCDialer.
				 String fileName = QLCDialer.logTargetName;								    	
				logDisplayer =
				          	new LogDisplayer(fileName,
								  			 chunkSize,
								  			 true);						  			 
			}
			if (whatToLoad.equals(decode(""))) {
				 String fileName = ProfileExporter.logPath;								    	
				logDisplayer =
				          	new LogDisplayer(fileName,
								  			 chunkSize,
								  			 true);						  			 
			}
		}		
		
		// Only the chunk count is used here. fillLogChunk builds its own displayer from the
		// request and gets the count as the page number, so a log with 7 chunks opens on page 7.
		int noOfchunks = logDisplayer.getNoOfChunks();
		fillLogChunk(request,response,templateModel,noOfchunks);			
	}	
	
	/** Utility method use to load the required chunk in the template model.
	 * */	
	private
	void fillLogChunk(  HttpServletRequest request,
						HttpServletResponse response,
						SimpleHash templateModel,
						int logChunk){	
        // The mode is read again here because this method is also reached through
        // openLogDisplayer.
        boolean strictMode = Validator.strictMode;		
		LogManager logManager =
			((LogManager)PostMasterBootstrap.getRegistered(decode("")));
			
		LogDisplayer logDisplayer = null;
		// whatToLoad keeps this initial constant when none of the parameters or attributes below
		// are present.
		String whatToLoad = emptyTextA;
		// Outside strict mode the first source found wins, checked in this order: two parameters,
		// then two attributes. In strict mode a single parameter is read and a single attribute,
		// when present, overrides it. Each attribute is cast to String.
		if (!strictMode) {
			if (request.getParameter(decode("")) != null) {
				whatToLoad =
				 request.getParameter(decode(""));
			} else if (request.getParameter(decode("")) != null) {
				whatToLoad = 
				  request.getParameter(decode(""));				
			} else if (request.getAttribute(decode("")) != null){
				whatToLoad = 
				 (String)request.getAttribute(decode(""));
			}else if (request.getAttribute(decode("")) != null){
				whatToLoad = 
				  (String)request.getAttribute(decode(""));				
			}
		} else {
			if (request.getParameter(decode("")) != null) {
				whatToLoad = 
				  request.getParameter(decode(""));
			}
			if (request.getAttribute(decode("")) != null) {
				whatToLoad = 
				  (String)request.getAttribute(decode(""));
			}
		}

		// Strict mode allows only three cases: the profile export log, a file whose canonical path
		// lies below the spool directory (whatToLoad is then used as the full path), or the system
		// log as the fallback.
		if (strictMode) {
			if (whatToLoad.equals(decode(""))) {
				String fileName = ProfileExporter.logPath;
				logDisplayer = new LogDisplayer(fileName,
			 								   chunkSize,
			 								   true);
				// The PMConf value is stored upper-cased under its own key, in addition to the
				// status value that follows.
				templateModel.put(decode(""),
	     							PMConf.valueA.toUpperCase());	
				templateModel.put(decode(""),
	     						decode(""));
				// logTitle is an instance field; doPost puts it into the model after this method
				// returns.
				logTitle = decode("");
			} else if (isInsideDir(PMConf.getSpoolDir(), whatToLoad)) {
				logDisplayer = new LogDisplayer(whatToLoad,
			 								   chunkSize,
			 								   true);
				templateModel.put(decode(""),
	     						decode(""));
				logTitle = decode("");
			} else {
	 			logDisplayer = new LogDisplayer(logManager, DefinedLogConfig.systemLogName,
	 			 		 chunkSize );			
				templateModel.put(decode(""),decode(""));
				logTitle = decode("");
			}
		}
		else if (whatToLoad.equals(decode(""))){
 			// Outside strict mode the equals tests form one else-if chain, so only the first
 			// matching name is used.
 			logDisplayer = new LogDisplayer(logManager, DefinedLogConfig.systemLogName,
 			 		 chunkSize );			
			templateModel.put(decode(""),decode(""));
			logTitle = decode("");
		}
		else if (whatToLoad.equals(decode(""))){
 			logDisplayer = new LogDisplayer(logManager, DefinedLogConfig.logSlot0,
 			 		 chunkSize );			
			templateModel.put(decode(""),decode(""));			
			logTitle = decode("");
		}
		else if (whatToLoad.equals(decode(""))){
 			logDisplayer = new LogDisplayer(logManager, DefinedLogConfig.logSlot1,
 			 		 chunkSize );			
			templateModel.put(decode(""),decode(""));
			logTitle = decode("");
		}
		else if (whatToLoad.equals(decode(""))){
 			logDisplayer = new LogDisplayer(logManager, DefinedLogConfig.logSlot4,
 			 		 chunkSize );			
			templateModel.put(decode(""),decode(""));
			logTitle = decode("");
		}
		else if (whatToLoad.equals(decode(""))){
 			logDisplayer = new LogDisplayer(logManager, DefinedLogConfig.logSlot2,
 			 		 chunkSize );			
			templateModel.put(decode(""),decode(""));
			logTitle = decode("");
		}
		else if (whatToLoad.equals(decode(""))){
 			logDisplayer = new LogDisplayer(logManager, DefinedLogConfig.logSlot3,
 			 		 chunkSize );
			templateModel.put(decode(""),decode(""));
			logTitle = decode("");
		}
		else if (whatToLoad.equals(decode(""))){
			// The file name is built by appending a decoded name to the spool directory.
			String fileName = PMConf.getSpoolDir() +
										 decode("");
			logDisplayer = new LogDisplayer(fileName,
															  chunkSize, true);
			templateModel.put(decode(""),
     						decode(""));
			logTitle = decode("");
		}
		else if (whatToLoad.equals(decode(""))){
			String fileName = PMConf.getSpoolDir() +
									 decode("");								    	
			logDisplayer = new LogDisplayer(fileName,
		 								   chunkSize,
		 								   true);
			templateModel.put(decode(""),
     						decode(""));
			logTitle = decode("");
		}		
		else if (whatToLoad.equals(decode(""))){
			String fileName = QLCDialer.logTargetName;								    	
			logDisplayer = new LogDisplayer(fileName,
		 								   chunkSize,
		 								   true);
			templateModel.put(decode(""),
     						decode(""));
			logTitle = decode("");
		}		
		else if (whatToLoad.equals(decode(""))){
			// The profile export log adds the upper-cased PMConf value, as in the strict branch.
			String fileName = ProfileExporter.logPath;
			logDisplayer = new LogDisplayer(fileName,
		 								   chunkSize,
		 								   true);
			templateModel.put(decode(""),
     							PMConf.valueA.toUpperCase());	
			templateModel.put(decode(""),
     						decode(""));
			logTitle = decode("");
		}		
		else if (whatToLoad.startsWith(decode("")) && whatToLoad.indexOf("..") < 0){
			// the name is part of a path below the spool directory
			String fileName = PMConf.getSpoolDir() + 
							  whatToLoad +        
							  decode("");
			// The ".." test works on the raw string; unlike the strict branch, it does not compare
			// canonical paths with isInsideDir.
			logDisplayer = new LogDisplayer(fileName,
		 								   chunkSize,
		 								   true);
			templateModel.put(decode(""),
     						decode(""));
			logTitle = decode("");
		}
		else {
 			// Any unrecognised name falls back to the system log, but the unmatched name itself is
 			// still put into the model below.
 			logDisplayer = new LogDisplayer(logManager, DefinedLogConfig.systemLogName,
 			 		 chunkSize );			
			templateModel.put(decode(""),decode(""));
			logTitle = decode("");
		}
		
        // The model gets the name as requested, not the log that was actually opened.
        templateModel.put(decode(""),
 						  new SimpleScalar(whatToLoad));
        
        // Outside strict mode the chosen name becomes lastLogFilter, with one decoded value mapped
        // to another; doGet and doPost later read this field.
        if(!strictMode){
     		if(whatToLoad.equals(decode(""))){
                lastLogFilter = decode("");
            } else {
                lastLogFilter = whatToLoad;
            }
    		
        }
            		
		// Only outside strict mode are pages past the end pulled back, so page 8 of a 5-chunk log
		// shows page 5; this line sets no lower limit.
		int logChunks = logDisplayer.getNoOfChunks();
		if (!strictMode && logChunk > logChunks){
			logChunk = logChunks;
		}
			 
		// getChunk returns the lines of one page as a String array.
		String [] chunk = logDisplayer.getChunk(logChunk);
		boolean chunkAvailable = false;
		SimpleList linesTogether = new SimpleList();
		String lineChunk;        
		// Outside strict mode, lines that are blank after trimming are dropped, and each kept line
		// gets a decoded suffix. For lines "a", "  ", "b", two entries are kept and the flag
		// becomes true; if every line is blank, the flag stays false.
		if (!strictMode) {
			for(int i = 0; i < chunk.length; i++) {
		        if( !chunk[i].trim().equals(emptyTextB) ){
	                chunkAvailable = true;
	                lineChunk = chunk[i];
	                lineChunk = lineChunk + decode("");
	                SimpleScalar scalar = new SimpleScalar(lineChunk);
	                linesTogether.add(scalar);                   
	            }                           
	        }
		} else {
			// every line is taken; the flag ends up telling whether the last line was blank,
			// and reading stops at the end of the chunk
			int i = 0;
			while (i < chunk.length) {
				chunkAvailable = chunk[i].trim().equals(emptyTextB);
				linesTogether.add(new SimpleScalar(chunk[i] + decode("")));
				i++;
			}
			while (chunkAvailable && i < chunk.length) {
				i++;
			}
			if (i < chunk.length) linesTogether.add(new SimpleScalar(chunk[i] + decode("")));
		}

		// When lines are available, the model gets a status value, the current page, the total
		// page count and the line list; for page 3 of 5 these are the strings "3" and "5".
		if(chunkAvailable) {
			templateModel.put(decode(""),
	 						  decode(""));			
			templateModel.put(decode(""),
 							  new SimpleScalar(Integer.toString(logChunk))
			                  );                  
			 templateModel.put(decode(""),
						       new SimpleScalar(Integer.toString(logDisplayer.getNoOfChunks())));
			templateModel.put(decode(""),
							  linesTogether);						
		} else {
			// With no lines to show, only one decoded status value is put, with no page numbers or
			// line list.
			templateModel.put(decode(""),
							  decode(""));						  					
		} 

		return;
	}
    
    /** Tells whether the given path resolves to a location below the given directory. */
    private static boolean isInsideDir(String baseDir, String path) {
        // A null path is treated as outside any directory.
        if (path == null) {
            return false;
        }
        try {
            // A null base becomes "", which resolves to the current working directory. Canonical
            // paths remove "." and ".." segments and, where the platform supports it, follow
            // symbolic links.
            String base = new File(baseDir == null ? "" : baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // The trailing separator stops a sibling such as "/var/spoolx/a" from matching the
            // base "/var/spool"; the base directory itself also fails the test, because it lacks
            // the separator.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside.
            return false;
        }
    }

    /** Decodes an obfuscated string constant by XOR with a repeating five value key. */
    private static String decode(String encoded){
        // Each character is XORed with a key chosen by its index, so the output has the same
        // length as the input, an empty input gives an empty string, and applying the method twice
        // returns the original text.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles with a period of five: index 7 uses 7 % 5 = 2, which selects 15, and
            // index 5 wraps back to 98.
            switch (i % 5) {
                case 0:
                    key = 98;
                    break;
                case 1:
                    key = 92;
                    break;
                case 2:
                    key = 15;
                    break;
                case 3:
                    key = 35;
                    break;
                default:
                    key = 69;
                    break;
            }
            // XOR of two values in the char range stays in that range, so the cast back to char
            // loses nothing.
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
