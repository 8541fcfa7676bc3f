/*
 * Serves a logging configuration page through FreeMarker templates, reading its state from a
 * LogManager taken from the PostMasterBootstrap registry and writing settings back to it. init
 * loads a main template and an error template. doGet and doPost each build a data model from
 * language resources, shared values, memory usage, the license flag, the logging switch and level,
 * one flag per allowed log and the size in kilobytes of each known log, then render the main
 * template. doPost first applies posted settings through applyLogSettings or purges logs through
 * purgeLogs, chosen by a request parameter, so the rebuilt page shows the new state. When session
 * validation throws, the error template is rendered instead, and both handlers are synchronized
 * because they share the dataModel field, which is cleared after every request.
 */
package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;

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
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.license.License;
import qlc.postmaster.util.DefinedLogConfig;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.log.LogManager;
import qlc.qsm.util.help.MemoryProcessor;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;

/**
 * These are the logging configuration pages.
 */

public class ServicesLoggingServlet extends HttpServlet 
{

    /**
     * Main page template, loaded once in init and rendered by doGet and doPost when the session is
     * valid.
     */
    private Template template;
    /**
     * Rendered in place of the main template when session validation throws one of the four
     * session exceptions caught in the handlers.
     */
    private Template errorTemplate;
    /**
     * Looked up once, when the servlet instance is constructed, and then shared by every request;
     * the cast throws ClassCastException if the registered object is not a LogManager.
     */
    LogManager logManager = (LogManager) PostMasterBootstrap.getRegistered(decryptString(emptyTextOne));
    /**
     * The data-model keys, template paths, parameter names and messages in this class all come
     * from passing one of these constants through decryptString where they are used. As static
     * constants they are already set when the instance initializer above runs.
     */
    private static final String emptyTextOne = "";
    private static final String emptyTextTwo = "";

    /**
     * Template values and variables
     */
    private SimpleHash dataModel = null;


    /**
     * Resolves both template paths against the web application directory and loads the templates
     * once, so the request handlers only render templates that are already in memory. getRealPath
     * can return null when a path cannot be mapped to the file system. A read failure arrives as
     * IOException and is turned into UnavailableException, which tells the container the servlet
     * cannot serve requests.
     */
    public void init(ServletConfig config) throws ServletException 
    {
        super.init(config);
        String realPath = getServletContext().getRealPath(decryptString(emptyTextOne));
        String strPath = getServletContext().getRealPath(decryptString(emptyTextTwo));

        try 
        {
            // Both templates are built in one try, so if the first fails the second is never
            // attempted and the servlet does not start.
            template = new Template(realPath);            
            errorTemplate = new Template(strPath);            
        } 
        catch (IOException e) 
        {
            // The exception text is appended to the message so the container log shows the
            // underlying cause.
            throw new UnavailableException(this,decryptString(emptyTextOne) + e.toString());
        }
    }

    /**
     * Synchronized on the servlet instance, so doGet and doPost never run at the same time. This
     * matters because both build the page in the shared dataModel field rather than in a local
     * variable.
     */
    public synchronized void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
    {
       LangResourceWrapper lrWrapper = null;
       // The SessionManager singleton is used only for the valSession check further down.
       SessionManager sessionMgr = SessionManager.getInstance();

       //sets content type of response
	   response.setContentType(decryptString(emptyTextOne));

	   //gets a stream to which text can be wrote
	   PrintWriter output = new PrintWriter(response.getOutputStream());

	   // Errors while loading language resources are caught here and not rethrown, so the page is
	   // still built, starting from whatever model exists at that point.
	   try 
	   {
         // With debugging off, the shared wrapper from PMConf is reused. With debugging on, or
         // when no shared wrapper exists, a new wrapper is built from PMConf.langDict for this
         // request only.
         if(PMConf.debugEnabled == false)
         {
             lrWrapper = PMConf.langWrapper;
         } 
         
         if(lrWrapper == null)
         {
             lrWrapper = new LangResourceWrapper(PMConf.langDict);
         }

         // If getAllResources throws, dataModel keeps this empty hash instead of the null left
         // behind by the previous request's finally block.
         this.dataModel = new SimpleHash();
         dataModel = lrWrapper.getAllResources(decryptString(emptyTextOne));    
         Template langTemplate = null;
       }
       catch(Exception render)
       {
           // Stack traces are printed only in debug mode; otherwise the failure leaves no output
           // at all.
           if(PMConf.debugEnabled)
           {
               render.printStackTrace();
           }
       }

       // These shared entries are put after the language resources, so on a key clash they replace
       // the resource value.
       dataModel.put(decryptString(emptyTextOne), PMConf.commonModelValue);
       // Memory usage text from the MemoryProcessor singleton, put into the model as a plain
       // string.
       String memUse = MemoryProcessor.getInstance().getMemoryBlocks(decryptString(emptyTextOne));
       dataModel.put(decryptString(emptyTextOne), memUse);

       Template topTemplate = null;
       // The license flag and the two entries above are added before session validation, so they
       // are also present when the error template renders.
       dataModel.put(decryptString(emptyTextOne), License.isConfigured());

       // valSession runs first in this try. If it throws, none of the logging entries below are
       // added and control moves to the matching catch. Any exception other than the four session
       // exceptions propagates out of the method to the container.
       try
       {
           //session start
           sessionMgr.valSession(request,decryptString(emptyTextOne));

            // Only the enabled case adds an entry; when logging is off, the key is simply absent
            // from the model.
            if(this.logManager.isLogEnabled())
            {
                dataModel.put(decryptString(emptyTextOne), new SimpleScalar(true));
            }

            // Level 1 and level 2 each set their own flag; any other level value adds neither.
            int logLevel = this.logManager.getLogLevel();

            if(logLevel ==1)
            {
                dataModel.put(decryptString(emptyTextOne), new SimpleScalar(true));
            }
            else if(logLevel == 2)
            {
                dataModel.put(decryptString(emptyTextOne), new SimpleScalar(true));
            }

            // Each allowed name is compared against the known log names with independent if
            // statements rather than else-if, so one name sets every flag whose constant it
            // equals.
            Enumeration allowedLogs = this.logManager.getAllowedLogs();

          while(allowedLogs.hasMoreElements())
          { 
              // Elements must be Strings; any other element type fails this cast with
              // ClassCastException.
              String temp = (String)allowedLogs.nextElement();

              if(temp.equals(DefinedLogConfig.logSlot0))
              {
                  dataModel.put(decryptString(emptyTextOne), new SimpleScalar(true));
              }

              if(temp.equals(DefinedLogConfig.logSlot1))
              {
                  dataModel.put(decryptString(emptyTextOne), new SimpleScalar(true));
              } 

              if(temp.equals(DefinedLogConfig.logSlot2))
              {
                  dataModel.put(decryptString(emptyTextOne), new SimpleScalar(true));
              } 

              if(temp.equals(DefinedLogConfig.logSlot3))
              {
                  dataModel.put(decryptString(emptyTextOne), new SimpleScalar(true));
              } 

              if(temp.equals(DefinedLogConfig.logSlot4))
              { 
                  dataModel.put(decryptString(emptyTextOne), new SimpleScalar(true));
              } 

              if(temp.equals(DefinedLogConfig.systemLogName))
              {
                  dataModel.put(decryptString(emptyTextOne), new SimpleScalar(true));
              } 

              if(temp.equals(DefinedLogConfig.logSlot10))
              {
                  dataModel.put(decryptString(emptyTextOne), new SimpleScalar(true));
              }

              if(temp.equals(DefinedLogConfig.logSlot9))
              {
                  dataModel.put(decryptString(emptyTextOne), new SimpleScalar(true));
              } 

              if(temp.equals(decryptString(emptyTextOne)))
              {
                  dataModel.put(decryptString(emptyTextOne), new SimpleScalar(true));
              } 

              if(temp.equals(DefinedLogConfig.logSlot6))
              {
                  dataModel.put(decryptString(emptyTextOne), new SimpleScalar(true));
              }

              if(temp.equals(DefinedLogConfig.logSlot7))
              {
                 dataModel.put(decryptString(emptyTextOne), new SimpleScalar(true));
              } 

              if(temp.equals(DefinedLogConfig.systemLogName))
              {
                 dataModel.put(decryptString(emptyTextOne), new SimpleScalar(true));
              } 
          }

          // Each log size below follows the same steps: open the log, read its size, round up to
          // whole kilobytes, close it, and put the figure into the model as text.
          long logA = (this.logManager.openLog(DefinedLogConfig.logSlot0)).size();

          if(PMConf.debugEnabled)
          {
              System.out.println(decryptString(emptyTextOne) + logA);
          }

          // Dividing by 1024.0 forces floating-point division, so ceil can round up. For example,
          // 1500 bytes gives 1.46 and becomes 2, 1024 gives exactly 1, and 0 stays 0. Integer
          // division, 1500/1024, would yield 1 and lose the round-up.
          logA = (long)(Math.ceil((logA/1024.0)));

          // The log is closed right after its size is read, so each open in this method is matched
          // by a close for the same name.
          logManager.closeLog(DefinedLogConfig.logSlot0);

          if(PMConf.debugEnabled)
          {
              System.out.println(decryptString(emptyTextOne) + logA);
          }

          // The size is turned into a String before it is wrapped in SimpleScalar, so the template
          // receives text rather than a number.
          String logASize = Long.toString(logA);

          if(PMConf.debugEnabled)
          {
              System.out.println(decryptString(emptyTextOne) + logASize);
          }

          dataModel.put(decryptString(emptyTextOne), new SimpleScalar(logASize));

          long logC = (this.logManager.openLog(DefinedLogConfig.logSlot2)).size();

          if(PMConf.debugEnabled)
          {
              System.out.println(decryptString(emptyTextOne) + logC);
          }

          logC = (long)(Math.ceil((logC/1024.0)));

          logManager.closeLog(DefinedLogConfig.logSlot2);

          if(PMConf.debugEnabled)
          {
              System.out.println(decryptString(emptyTextOne) + logC);
          }

          String logCSize = Long.toString(logC);

          if(PMConf.debugEnabled)
          {
              System.out.println(decryptString(emptyTextOne) + logCSize);
          }

          dataModel.put(decryptString(emptyTextOne), new SimpleScalar(logCSize));

          long logB = (this.logManager.openLog(DefinedLogConfig.logSlot1)).size();

          if(PMConf.debugEnabled)
          {
              System.out.println(decryptString(emptyTextOne) + logB);
          }

          logB = (long)(Math.ceil((logB/1024.0)));

          logManager.closeLog(DefinedLogConfig.logSlot1);

          if(PMConf.debugEnabled)
          {
              System.out.println(decryptString(emptyTextOne) + logB);
          }

          String logBSize = Long.toString(logB);

          if(PMConf.debugEnabled)
          {
              System.out.println(decryptString(emptyTextOne) + logBSize);
          }

          dataModel.put(decryptString(emptyTextOne), new SimpleScalar(logBSize));

          long logD = (this.logManager.openLog(DefinedLogConfig.logSlot3)).size();

          if(PMConf.debugEnabled)
          {
              System.out.println(decryptString(emptyTextOne) + logD);
          }

          logD = (long)(Math.ceil((logD/1024.0)));

          logManager.closeLog(DefinedLogConfig.logSlot3);

          if(PMConf.debugEnabled)
          {
              System.out.println(decryptString(emptyTextOne) + logD);
          }

          String logDSize = Long.toString(logD);

          if(PMConf.debugEnabled)
          {
              System.out.println(decryptString(emptyTextOne) + logDSize);
          }

          dataModel.put(decryptString(emptyTextOne), new SimpleScalar(logDSize));

          long logE = (this.logManager.openLog(DefinedLogConfig.logSlot4)).size();

          if(PMConf.debugEnabled)
          {
              System.out.println(decryptString(emptyTextOne) + logE);
          }

          logE = (long)(Math.ceil((logE/1024.0)));

          logManager.closeLog(DefinedLogConfig.logSlot4);

          if(PMConf.debugEnabled)
          {
              System.out.println(decryptString(emptyTextOne) + logE);
          }

          String logESize = Long.toString(logE);

          if(PMConf.debugEnabled)
          {
              System.out.println(decryptString(emptyTextOne) + logESize);
          }

          dataModel.put(decryptString(emptyTextOne), new SimpleScalar(logESize));

          long logI = (this.logManager.openLog(DefinedLogConfig.logSlot9)).size();

          if(PMConf.debugEnabled)
          {
              System.out.println(decryptString(emptyTextOne) + logI);
          }

          logI = (long)(Math.ceil((logI/1024.0)));

          logManager.closeLog(DefinedLogConfig.logSlot9);

          String logISize = Long.toString(logI);

          dataModel.put(decryptString(emptyTextOne), new SimpleScalar(logISize));

          long logJ = (this.logManager.openLog(DefinedLogConfig.logSlot10)).size();

          if(PMConf.debugEnabled)
          {
              System.out.println(decryptString(emptyTextOne) + logJ);
          }

          logJ = (long)(Math.ceil((logJ/1024.0)));

          logManager.closeLog(DefinedLogConfig.logSlot10);

          String logJSize = Long.toString(logJ);

          dataModel.put(decryptString(emptyTextOne), new SimpleScalar(logJSize));

          // The system log is measured the same way; its debug output is printed only after
          // rounding.
          long logSys = (this.logManager.openLog(DefinedLogConfig.systemLogName)).size();

          logSys = (long)(Math.ceil((logSys/1024.0)));

          logManager.closeLog(DefinedLogConfig.systemLogName);

          if(PMConf.debugEnabled)
          {
              System.out.println(decryptString(emptyTextOne) + logSys);
          }

          if(PMConf.debugEnabled)
          {
              System.out.println(decryptString(emptyTextOne) + logSys);
          }

          String logSysSize = Long.toString(logSys);

          if(PMConf.debugEnabled)
          {
              System.out.println(decryptString(emptyTextOne) + logSysSize);
          }

          dataModel.put(decryptString(emptyTextOne), new SimpleScalar(logSysSize));

          // This log takes its name from decryptString rather than DefinedLogConfig. The same call
          // is used for opening and closing, so both refer to the same log.
          long logHTTP = (this.logManager.openLog(decryptString(emptyTextOne))).size();

          logHTTP = (long)(Math.ceil((logHTTP/1024.0)));

          logManager.closeLog(decryptString(emptyTextOne));

          if(PMConf.debugEnabled)
          {
              System.out.println(decryptString(emptyTextOne) + logHTTP);
          }

          if(PMConf.debugEnabled)
          {
              System.out.println(decryptString(emptyTextOne) + logHTTP);
          }

          String logHTTPSize = Long.toString(logHTTP);

          if(PMConf.debugEnabled)
          {
              System.out.println(decryptString(emptyTextOne) + logHTTPSize);
          }

          dataModel.put(decryptString(emptyTextOne), new SimpleScalar(logHTTPSize));

          // encodeURL adds the session identifier to the link when the container needs it, for
          // example when the browser does not return cookies, so links from the page keep the
          // session.
          dataModel.put(decryptString(emptyTextOne), new SimpleScalar(response.encodeURL(decryptString(emptyTextOne))));
 
          // Rendering happens only after every entry is in place. The template writes into the
          // PrintWriter, and the output reaches the client when the writer is closed below.
          template.process(dataModel, output);
       }      
       catch(NoSuchSessionException sess0)
       {
           // A missing session and a timed-out session fill the same five entries, including an
           // encoded link. The error template is then rendered together with the language
           // resources and shared values added earlier.
           dataModel.put(decryptString(emptyTextOne),false);
           dataModel.put(decryptString(emptyTextOne),response.encodeURL(decryptString(emptyTextOne)));
           dataModel.put(decryptString(emptyTextOne),decryptString(emptyTextOne));
           dataModel.put(decryptString(emptyTextOne),decryptString(emptyTextOne));
           dataModel.put(decryptString(emptyTextOne), true);
           errorTemplate.process(dataModel,output);
       }
       catch(SessionTimedoutException sess1)
       {
           dataModel.put(decryptString(emptyTextOne),false);
           dataModel.put(decryptString(emptyTextOne),response.encodeURL(decryptString(emptyTextOne)));
           dataModel.put(decryptString(emptyTextOne),decryptString(emptyTextOne));
           dataModel.put(decryptString(emptyTextOne),decryptString(emptyTextOne));
           dataModel.put(decryptString(emptyTextOne), true);
           errorTemplate.process(dataModel,output);
       } 
       catch(UnAuthorizedException sess2)
       {      
           // An unauthorized request gets three entries and no encoded link before the error
           // template is rendered.
           dataModel.put(decryptString(emptyTextOne), false);
           dataModel.put(decryptString(emptyTextOne),decryptString(emptyTextOne));
           dataModel.put(decryptString(emptyTextOne), true);
           errorTemplate.process(dataModel,output);
       }
       catch(SessionLockedException sess3)
       {
           // A locked session adds only two entries before the error template is rendered.
           dataModel.put(decryptString(emptyTextOne),decryptString(emptyTextOne));
           dataModel.put(decryptString(emptyTextOne),true);
           errorTemplate.process(dataModel,output);
       }
       finally
       {
           // Runs on every path, including an exception leaving the method, so no request's model
           // carries over to the next; each request builds a fresh one.
           dataModel = null;
       }

	   // Closing the writer flushes the rendered page into the response stream. This line is not
	   // reached when an exception escapes the try above.
	   output.close();
    } 

    /**
     * doPost(HttpServletRequest, HttpServletResponse)
     * @param     HttpServletRequest
     * @param     HttpServletResponse
     * Purpose  - Applies the posted logging settings or purges logs, then shows the logging page
     */

    public synchronized void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
    {
        // The language-resource and shared-entry setup matches doGet, so both handlers start from
        // the same kind of model.
        LangResourceWrapper lrWrapper = null;
        SessionManager sessionMgr = SessionManager.getInstance();
        // Debug-only trace printed on entry to doPost.
        if(PMConf.debugEnabled)
        {
            System.out.println(decryptString(emptyTextOne));
        }
        //sets content type of response
	    response.setContentType(decryptString(emptyTextOne));

	    //gets a stream to which text can be wrote
	    PrintWriter output = new PrintWriter(response.getOutputStream());

	    try 
	    {
          if(PMConf.debugEnabled == false)
          {
              lrWrapper = PMConf.langWrapper;
          }

          if(lrWrapper == null)
          {
              lrWrapper = new LangResourceWrapper(PMConf.langDict);
          }

          // As in doGet, this empty hash stays as the model if getAllResources throws.
          this.dataModel = new SimpleHash();
          dataModel =  lrWrapper.getAllResources(decryptString(emptyTextOne));
          Template langTemplate = null;
        }
        catch(Exception e)
        {
            if(PMConf.debugEnabled)
            {
                e.printStackTrace();
            }
        }

        // Shared entries go in before session validation, so the error template also receives
        // them.
        dataModel.put(decryptString(emptyTextOne), PMConf.commonModelValue);
        String memUse = MemoryProcessor.getInstance().getMemoryBlocks(decryptString(emptyTextOne));
        dataModel.put(decryptString(emptyTextOne), memUse);

        Template topTemplate = null;
        dataModel.put(decryptString(emptyTextOne), License.isConfigured());

        // The session is validated before the posted action, so applyLogSettings and purgeLogs run
        // only for a valid session.
        try
        {
            //session start
            sessionMgr.valSession(request,decryptString(emptyTextOne));

            // The value of this parameter selects the posted action by its prefix.
            String userReq = request.getParameter(decryptString(emptyTextOne));

            if(PMConf.debugEnabled)
            {
                System.out.println(decryptString(emptyTextOne) + userReq);
            }

            // The two prefix checks are independent. A value matching both runs applyLogSettings
            // first and purgeLogs second, and a value matching neither only redisplays the page.
            if(userReq.startsWith(decryptString(emptyTextOne)))
            {
               applyLogSettings(request, response);
            } 

            if(userReq.startsWith(decryptString(emptyTextOne)))
            { 
               purgeLogs(request, response);
            }
          
            // Logging state is read after the action above, so the page shows the settings just
            // applied.
            if(this.logManager.isLogEnabled())
            {
                dataModel.put(decryptString(emptyTextOne), new SimpleScalar(true));
            }

            int logLevel = this.logManager.getLogLevel();

            if(logLevel ==1)
            {
                dataModel.put(decryptString(emptyTextOne), new SimpleScalar(true));
            }
            else if(logLevel == 2)
            {
                dataModel.put(decryptString(emptyTextOne), new SimpleScalar(true));
            }

            // Same matching as in doGet, with the checks in a different order. Order has no
            // effect, since each match only puts a flag.
            Enumeration allowedLogs = this.logManager.getAllowedLogs();

          while(allowedLogs.hasMoreElements())
          { 
              String temp = (String)allowedLogs.nextElement();

              if(temp.equals(DefinedLogConfig.logSlot0))
              {
                  dataModel.put(decryptString(emptyTextOne), new SimpleScalar(true));
              }

              if(temp.equals(DefinedLogConfig.logSlot1))
              {
                  dataModel.put(decryptString(emptyTextOne), new SimpleScalar(true));
              } 

              if(temp.equals(DefinedLogConfig.logSlot2))
              {
                  dataModel.put(decryptString(emptyTextOne), new SimpleScalar(true));
              } 

              if(temp.equals(DefinedLogConfig.logSlot3))
              {
                  dataModel.put(decryptString(emptyTextOne), new SimpleScalar(true));
              } 

              if(temp.equals(DefinedLogConfig.logSlot4))
              { 
                  dataModel.put(decryptString(emptyTextOne), new SimpleScalar(true));
              } 

              if(temp.equals(DefinedLogConfig.logSlot9))
              {
                  dataModel.put(decryptString(emptyTextOne), new SimpleScalar(true));
              } 

              if(temp.equals(DefinedLogConfig.logSlot10))
              {
                  dataModel.put(decryptString(emptyTextOne), new SimpleScalar(true));
              }

              if(temp.equals(DefinedLogConfig.systemLogName))
              {
                  dataModel.put(decryptString(emptyTextOne), new SimpleScalar(true));
              } 

              if(temp.equals(DefinedLogConfig.systemLogName))
              {
                 dataModel.put(decryptString(emptyTextOne), new SimpleScalar(true));
              } 

              if(temp.equals(decryptString(emptyTextOne)))
              {
                 dataModel.put(decryptString(emptyTextOne), new SimpleScalar(true));
              } 
          }

          // Sizes are measured as in doGet, and are read after any purge requested by this post.
          long logA = (this.logManager.openLog(DefinedLogConfig.logSlot0)).size();

          if(PMConf.debugEnabled)
          {
              System.out.println(decryptString(emptyTextOne) + logA);
          }

          // Rounding up means even a single byte shows as 1, so only an empty log shows 0.
          logA = (long)(Math.ceil((logA/1024.0)));

          logManager.closeLog(DefinedLogConfig.logSlot0);

          if(PMConf.debugEnabled)
          {
              System.out.println(decryptString(emptyTextOne) + logA);
          }

          String logASize = Long.toString(logA);

          if(PMConf.debugEnabled)
          {
              System.out.println(decryptString(emptyTextOne) + logASize);
          }

          dataModel.put(decryptString(emptyTextOne), new SimpleScalar(logASize));

          long logC = (this.logManager.openLog(DefinedLogConfig.logSlot2)).size();

          if(PMConf.debugEnabled)
          {
              System.out.println(decryptString(emptyTextOne) + logC);
          }

          logC = (long)(Math.ceil((logC/1024.0)));

          logManager.closeLog(DefinedLogConfig.logSlot2);

          if(PMConf.debugEnabled)
          {
              System.out.println(decryptString(emptyTextOne) + logC);
          }

          String logCSize = Long.toString(logC);

          if(PMConf.debugEnabled)
          {
              System.out.println(decryptString(emptyTextOne) + logCSize);
          }

          dataModel.put(decryptString(emptyTextOne), new SimpleScalar(logCSize));

          long logB = (this.logManager.openLog(DefinedLogConfig.logSlot1)).size();

          if(PMConf.debugEnabled)
          {
              System.out.println(decryptString(emptyTextOne) + logB);
          }

          logB = (long)(Math.ceil((logB/1024.0)));

          logManager.closeLog(DefinedLogConfig.logSlot1);

          if(PMConf.debugEnabled)
          {
              System.out.println(decryptString(emptyTextOne) + logB);
          }

          String logBSize = Long.toString(logB);

          if(PMConf.debugEnabled)
          {
              System.out.println(decryptString(emptyTextOne) + logBSize);
          }

          dataModel.put(decryptString(emptyTextOne), new SimpleScalar(logBSize));

          long logD = (this.logManager.openLog(DefinedLogConfig.logSlot3)).size();

          logD = (long)(Math.ceil((logD/1024.0)));

          logManager.closeLog(DefinedLogConfig.logSlot3);

          String logDSize = Long.toString(logD);

          if(PMConf.debugEnabled)
          {
              System.out.println(decryptString(emptyTextOne) + logDSize);
          }

          dataModel.put(decryptString(emptyTextOne), new SimpleScalar(logDSize));

          long logE = (this.logManager.openLog(DefinedLogConfig.logSlot4)).size();

          logE = (long)(Math.ceil((logE/1024.0)));

          logManager.closeLog(DefinedLogConfig.logSlot4);

          String logESize = Long.toString(logE);

          if(PMConf.debugEnabled)
          {
              System.out.println(decryptString(emptyTextOne) + logESize);
          }

          dataModel.put(decryptString(emptyTextOne), new SimpleScalar(logESize));

          long logI = (this.logManager.openLog(DefinedLogConfig.logSlot9)).size();

          if(PMConf.debugEnabled)
          {
              System.out.println(decryptString(emptyTextOne) + logI);
          }

          logI = (long)(Math.ceil((logI/1024.0)));

          logManager.closeLog(DefinedLogConfig.logSlot9);

          String logISize = Long.toString(logI);

          dataModel.put(decryptString(emptyTextOne), new SimpleScalar(logISize));

          long logJ = (this.logManager.openLog(DefinedLogConfig.logSlot10)).size();

          if(PMConf.debugEnabled)
          {
              System.out.println(decryptString(emptyTextOne) + logJ);
          }

          logJ = (long)(Math.ceil((logJ/1024.0)));

          logManager.closeLog(DefinedLogConfig.logSlot10);

          String logJSize = Long.toString(logJ);

          dataModel.put(decryptString(emptyTextOne), new SimpleScalar(logJSize));

          long logSys = (this.logManager.openLog(DefinedLogConfig.systemLogName)).size();

          logSys = (long)(Math.ceil((logSys/1024.0)));

          logManager.closeLog(DefinedLogConfig.systemLogName);

          String logSysSize = Long.toString(logSys);

          if(PMConf.debugEnabled)
          {
              System.out.println(decryptString(emptyTextOne) + logSysSize);
          }

          dataModel.put(decryptString(emptyTextOne), new SimpleScalar(logSysSize));

          dataModel.put(decryptString(emptyTextOne), new SimpleScalar(response.encodeURL(decryptString(emptyTextOne))));

          long logHTTP = (this.logManager.openLog(decryptString(emptyTextOne))).size();

          logHTTP = (long)(Math.ceil((logHTTP/1024.0)));

          logManager.closeLog(decryptString(emptyTextOne));

          String logHTTPSize = Long.toString(logHTTP);

          if(PMConf.debugEnabled)
          {
              System.out.println(decryptString(emptyTextOne) + logHTTPSize);
          }

          dataModel.put(decryptString(emptyTextOne), new SimpleScalar(logHTTPSize));
          dataModel.put(decryptString(emptyTextOne), new SimpleScalar(response.encodeURL(decryptString(emptyTextOne))));
          // The main template is rendered only when valSession and the posted action both
          // completed without throwing.
          template.process(dataModel, output);
        }      
        catch(NoSuchSessionException sess0)
        {
            // The session error paths below match those in doGet entry for entry.
            dataModel.put(decryptString(emptyTextOne),false);
            dataModel.put(decryptString(emptyTextOne),response.encodeURL(decryptString(emptyTextOne)));
            dataModel.put(decryptString(emptyTextOne),decryptString(emptyTextOne));
            dataModel.put(decryptString(emptyTextOne),decryptString(emptyTextOne));
            dataModel.put(decryptString(emptyTextOne), true);
            errorTemplate.process(dataModel,output);
        }
        catch(SessionTimedoutException sess1)
        {
            dataModel.put(decryptString(emptyTextOne),false);
            dataModel.put(decryptString(emptyTextOne),response.encodeURL(decryptString(emptyTextOne)));
            dataModel.put(decryptString(emptyTextOne),decryptString(emptyTextOne));
            dataModel.put(decryptString(emptyTextOne),decryptString(emptyTextOne));
            dataModel.put(decryptString(emptyTextOne), true);
            errorTemplate.process(dataModel,output);
        } 
        catch(UnAuthorizedException sess2)
        {      
            dataModel.put(decryptString(emptyTextOne), false);
            dataModel.put(decryptString(emptyTextOne),decryptString(emptyTextOne));
            dataModel.put(decryptString(emptyTextOne), true);
            errorTemplate.process(dataModel,output);
        }
        catch(SessionLockedException sess3)
        {
            dataModel.put(decryptString(emptyTextOne),decryptString(emptyTextOne));
            dataModel.put(decryptString(emptyTextOne),true);
            errorTemplate.process(dataModel,output);
        }
        finally
        {
            // Clears the shared model on every exit path, exactly as in doGet.
            dataModel = null;
        }

	    // Flushes the page to the client; this line is skipped if an exception escapes the try.
	    output.close();
    }

    /**
     * Rewrites every option this page controls from one posted form. Each log is added to the
     * allowed set when its parameter is present and removed when it is absent, whatever the
     * parameter's value. The enable switch follows the same presence rule. The level is set to 1
     * when its parameter equals one specific value and to 2 for any other value, so this method
     * never sets any other level.
     */
    private void applyLogSettings
    (
        HttpServletRequest request, 
        HttpServletResponse response
    ) throws ServletException, IOException
    {
        if(request.getParameter(decryptString(emptyTextOne)) != null)
        {
            this.logManager.setLogEnabled(true);
        } 
        else
        {
            this.logManager.setLogEnabled(false);
        }

        // Only an exact, case-sensitive match selects level 1.
        if(request.getParameter(decryptString(emptyTextOne)).equals(decryptString(emptyTextOne)))
        {
            this.logManager.setLogLevel(1);
        } 
        else
        {
            this.logManager.setLogLevel(2);
        }

        // Presence alone decides: a parameter sent with an empty value is still non-null and adds
        // the log.
        if(request.getParameter(decryptString(emptyTextOne)) != null)
        {
            this.logManager.addAllowedLog(DefinedLogConfig.logSlot0);
        } 
        else
        {
            this.logManager.removeAllowedLog(DefinedLogConfig.logSlot0);
        }

        if(request.getParameter(decryptString(emptyTextOne)) != null)
        {
            this.logManager.addAllowedLog(DefinedLogConfig.logSlot2);
        } 
        else
        {
            this.logManager.removeAllowedLog(DefinedLogConfig.logSlot2);
        }

        if(request.getParameter(decryptString(emptyTextOne)) != null)
        {
            this.logManager.addAllowedLog(DefinedLogConfig.logSlot1);
        } 
        else
        {
            this.logManager.removeAllowedLog(DefinedLogConfig.logSlot1);
        }

        if(request.getParameter(decryptString(emptyTextOne)) != null)
        {
            this.logManager.addAllowedLog(DefinedLogConfig.logSlot3);
        } 
        else
        {
            this.logManager.removeAllowedLog(DefinedLogConfig.logSlot3);
        }
 
        if(request.getParameter(decryptString(emptyTextOne)) != null)
        {
            this.logManager.addAllowedLog(DefinedLogConfig.logSlot4);
        } 
        else
        {
            this.logManager.removeAllowedLog(DefinedLogConfig.logSlot4);
        }

        if(request.getParameter(decryptString(emptyTextOne)) != null)
        {
            this.logManager.addAllowedLog(DefinedLogConfig.logSlot9);
        } 
        else
        {
            this.logManager.removeAllowedLog(DefinedLogConfig.logSlot9);
        }

        if(request.getParameter(decryptString(emptyTextOne)) != null)
        {
            this.logManager.addAllowedLog(DefinedLogConfig.logSlot10);
        } 
        else
        {
            this.logManager.removeAllowedLog(DefinedLogConfig.logSlot10);
        }

        if(request.getParameter(decryptString(emptyTextOne)) != null)
        {
            this.logManager.addAllowedLog(DefinedLogConfig.systemLogName);
        } 
        else
        {
            this.logManager.removeAllowedLog(DefinedLogConfig.systemLogName);
        }

        // This log is named through the same decryptString call used for its size and its purge
        // elsewhere in this class.
        if(request.getParameter(decryptString(emptyTextOne)) != null)
        {
            this.logManager.addAllowedLog(decryptString(emptyTextOne));
        } 
        else
        {
            this.logManager.removeAllowedLog(decryptString(emptyTextOne));
        }

        // save is called once, after every change has been made; if any call above throws, save is
        // not reached.
        this.logManager.save();        
    }

    /**
     * Purges each log whose parameter is present in the request. The checks are independent, so
     * any combination of logs can be purged in one post, and logs without a parameter are left
     * alone. Parameter values are never examined.
     */
    private void purgeLogs
    (
         HttpServletRequest request, 
         HttpServletResponse response
    ) throws ServletException, IOException
    {
        if(request.getParameter(decryptString(emptyTextOne)) != null)
        {
            (this.logManager.openLog(DefinedLogConfig.logSlot0)).purge();
        } 

        if(request.getParameter(decryptString(emptyTextOne)) != null)
        {
            (this.logManager.openLog(DefinedLogConfig.logSlot2)).purge();
        } 

        if(request.getParameter(decryptString(emptyTextOne)) != null)
        {
            // Debug-only trace printed before this log is purged.
            if(PMConf.debugEnabled)
            {
                System.out.println(decryptString(emptyTextOne));
            }
            (this.logManager.openLog(DefinedLogConfig.logSlot1)).purge();
        } 

        if(request.getParameter(decryptString(emptyTextOne)) != null)
        {
            if(PMConf.debugEnabled)
            {
                System.out.println(decryptString(emptyTextOne));
            }
            (this.logManager.openLog(DefinedLogConfig.logSlot3)).purge();
        } 
 
        if(request.getParameter(decryptString(emptyTextOne)) != null)
        {
            (this.logManager.openLog(DefinedLogConfig.logSlot4)).purge();
        } 

        if(request.getParameter(decryptString(emptyTextOne)) != null)
        {
            (this.logManager.openLog(DefinedLogConfig.logSlot9)).purge();
        } 

        if(request.getParameter(decryptString(emptyTextOne)) != null)
        {
            (this.logManager.openLog(DefinedLogConfig.logSlot10)).purge();
        } 

        if(request.getParameter(decryptString(emptyTextOne)) != null)
        {
            (this.logManager.openLog(DefinedLogConfig.systemLogName)).purge();
        } 

        // This log uses the same decryptString call as its size and settings code.
        if(request.getParameter(decryptString(emptyTextOne)) != null)
        {
            (this.logManager.openLog(decryptString(emptyTextOne))).purge();
        }         
    }

 /**
  * Transforms each character by XOR with a key chosen from its position, cycling through five
  * positions. Because XOR undoes itself, applying the method twice returns the original text.
  */
 private static String decryptString(String code)
    {
        // The loop below is a do-while, which would touch index 0 of an empty array and throw
        // ArrayIndexOutOfBoundsException; returning early here prevents that.
        if (code.length() == 0) return code;
        // toCharArray returns a fresh copy, so the caller's String is not altered.
        char[] data = code.toCharArray();
        int codeLength = data.length;
        int i = 0;

        int dataIndex = 0;

        // the first character is decoded before the length is checked
        do
        {
            byte xFrom = 13;

            // The key depends only on i % 5, so index 7 uses the same key as index 2, and
            // positions 0 and 1 share one key.
            switch(i %5)
            {
                case 0: xFrom = 13; break;
                case 1: xFrom = 13; break;
                case 2: xFrom = 58; break;
                case 3: xFrom = 68; break;
                default:
                        xFrom = 82; break;
            }


            // The char is widened to int for the XOR and then cast back to char.
            data[dataIndex] = (char) (data[dataIndex] ^ xFrom);

            // dataIndex and i advance together, so they always hold the same value.
            dataIndex++;
            i++;
         }
         while(i < codeLength);

         // The result is built from the modified copy, one output character for each input
         // character.
         String decrypted = new String(data);
         return decrypted;
    }
}
