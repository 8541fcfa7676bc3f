package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import qlc.postmaster.store.Account;
import postmaster.client.PMConf;
import qlc.postmaster.store.MailRule;
import qlc.postmaster.store.Mailing;
import qlc.postmaster.store.MailStore;
import qlc.postmaster.mail.store.QueuedItem;
import qlc.postmaster.mail.store.StoredMessage;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.mail.auth.MailAuthenticator;
import qlc.postmaster.mail.auth.MailMessage;
import qlc.postmaster.mail.auth.MailSettings;
import qlc.qsm.util.Utils;

/**
 * Servlet responsible for the incoming accounts page.
 * Handles requests that display and update
 * mailbox configurations.
 */
public class IncomingServlet extends HttpServlet{
  // Templates
  private Template mainTemplate;
  /**
   * Each template is parsed once in init and reused by every request: resultTemplate draws the
   * listing when no error was collected, mainTemplate draws the form together with error messages,
   * and errorTemplate draws the pages for session failures.
   */
  private Template  resultTemplate;
  private Template errorTemplate;
  /**
   * Blank value put into the model for text keys that a row has nothing for, so each key exists in
   * the model even when its row is unused.
   */
  private static final String emptyValueOne = "";
  private static final String EMPTY = "";
  /**
   * Template model of the request being served. doGet and doPost replace it with a fresh hash from
   * the language resources, and handlers read localized messages from it. doGet,
   * processPlainRequest and processIndexedRequest set it to null in their finally blocks. As one
   * servlet instance serves all requests, this shared state is why doGet and doPost are
   * synchronized.
   */
  private SimpleHash dataModel = null;
  /**
   * init - finds and gets templates
   * @param config ServletConfig
   * @throws ServletException
   */
  public void init (ServletConfig config) throws ServletException {
    // GenericServlet stores the config here; getServletContext below depends on it, so this call
    // has to come first.
    super.init(config);
    // getRealPath maps a context-relative path to a file path and returns null when the container
    // cannot do so, for example when the application runs from an unexpanded archive.
    String realPathToResultTemplate = getServletContext().
        getRealPath(decodeLiteral(EMPTY));
    String realPathToMainTemplate = getServletContext().
        getRealPath(decodeLiteral(EMPTY));
    String realPathToErrorTemplate = getServletContext().
        getRealPath(decodeLiteral(EMPTY));
    if (PMConf.debugEnabled)
      System.out.println(decodeLiteral(EMPTY));
    // A null path for the result or main template makes the servlet unavailable at start-up, so
    // the container does not put it into service.
    if(realPathToResultTemplate == null || realPathToMainTemplate == null)
      throw new UnavailableException(decodeLiteral(EMPTY));
    // Templates are parsed from the file paths here; an IOException from any of the three becomes
    // an UnavailableException carrying the result template path and the cause.
    try{
      resultTemplate = new Template(realPathToResultTemplate);
      mainTemplate = new Template(realPathToMainTemplate);
      errorTemplate = new Template(realPathToErrorTemplate);
    }
    catch (IOException e1) {
      throw new UnavailableException(decodeLiteral(EMPTY)+realPathToResultTemplate+decodeLiteral(EMPTY)+e1.toString());
    }
  }
  /**
   * doGet
   * parses incoming request and gets data from the registry for templates
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   * @throws ServletException
   * @throws IOException
   */
  public synchronized void doGet (HttpServletRequest request,HttpServletResponse response)
      throws ServletException, IOException {
    // The content type is set before getWriter so the writer picks up the declared character
    // encoding; setting it afterwards would not change the writer.
    response.setContentType(decodeLiteral(EMPTY));
    PrintWriter out = response.getWriter();
    if (PMConf.debugEnabled)
      System.out.println(decodeLiteral(EMPTY));
    try{
      // Outside debug mode the shared PMConf.langWrapper is reused; in debug mode, or while that
      // wrapper is null, a new one is built from PMConf.langDict for this request.
      LangResourceWrapper workingDict = null;
      if (!PMConf.debugEnabled)
        workingDict = PMConf.langWrapper;
      if(workingDict == null){
        workingDict =new LangResourceWrapper(PMConf.langDict);
      }
      // getAllResources supplies the hash that becomes dataModel, holding the localized texts
      // looked up later in this method. Failures here are swallowed and printed only in debug
      // mode.
      dataModel = workingDict.getAllResources(decodeLiteral(EMPTY));
    }
    catch(Exception e){
      if (PMConf.debugEnabled)
        e.printStackTrace();
    }
    // PMConf.valueA is added first, so every template rendered below, including the error pages,
    // receives it.
    dataModel.put(decodeLiteral(EMPTY),
                  PMConf.valueA);
    // useJSFunction decides whether the message rows are filled from the store and useCustomForm
    // whether the queue rows are. Both stay true unless the list parameter is sent and the
    // matching parameter equals its fixed text, in which case those rows keep only their defaults.
    boolean useJSFunction = true;
    boolean useCustomForm = true;
    String listParam = request.getParameter(decodeLiteral(EMPTY));
    if(listParam != null){
      listParam = request.getParameter(decodeLiteral(EMPTY));
      if(listParam.equals(decodeLiteral(EMPTY)))
        useJSFunction = false;
      if(request.getParameter(decodeLiteral(EMPTY)).
         equals(decodeLiteral(EMPTY)))
        useCustomForm = false;
    }
    String[] mesg = new String[4];
    String[] from = new String[4];
    String[] subject = new String[4];
    String[] date = new String[4];
    boolean[] readFlags = new boolean[4];
    boolean[] fwdFlags = new boolean[4];
    boolean[] priority = new boolean[4];
    // currentPage is the 1-based page of the message list and msgs the 1-based page of the queue
    // list; both start at 1 and are clamped further below.
    int currentPage = 1;
    int[] prt = new int[4];
    boolean[] attached = new boolean[4];
    String[] contentType = new String[4];
    int[] mesgcount = new int[4];
    String[] host = new String[4];
    int msgs = 1;
    int cols_m = 3;
    // errorFlag switches the final rendering from resultTemplate to mainTemplate, and errorBuffer
    // collects the localized message text shown there.
    boolean errorFlag = false;
    StringBuffer errorBuffer = new StringBuffer();
    // valSession raises one of four session exceptions when the request is not allowed; each is
    // caught at the end of the method and rendered with errorTemplate.
    SessionManager sessions = SessionManager.getInstance();
    try{
      sessions.valSession(request,decodeLiteral(EMPTY));
      // Both the listed items and the account names come from the MailStore registered in
      // PostMasterBootstrap.
      MailStore inbox = (MailStore) PostMasterBootstrap
          .getRegistered(decodeLiteral(EMPTY));
      Vector objects = ((MailStore) PostMasterBootstrap
          .getRegistered(decodeLiteral(EMPTY))).getAccounts();
      ArrayList folders = new ArrayList();
      Account obj = null;
      // Only accounts that are MailRule or Mailing instances contribute a name; any other Account
      // in the vector is skipped. The names feed the option list built for every row.
      for (int i = 0; i < objects.size(); i++) {
        obj = (Account) objects.get(i);
        if (obj instanceof MailRule) {
          folders.add(obj.getName());
        }
        else if (obj instanceof Mailing) {
          folders.add(obj.getName());
        }
      }
      // Names are sorted in natural String order, which is case-sensitive with upper-case letters
      // before lower-case ones, so the options keep a stable order between requests.
      Collections.sort(folders);
      // The enumeration is copied into a list because paging needs indexed access and the size,
      // which an Enumeration cannot give.
      Enumeration mail = inbox.getItems(1);
      ArrayList messages = new ArrayList();
      while (mail.hasMoreElements()) {
        messages.add(mail.nextElement());
      }
      // Page number of the message list: absent means page 1, values below 1 become 1, and text
      // that is not an integer adds a message and sets errorFlag while currentPage stays 1. For
      // example "0" gives 1, "3" gives 3 and "x" gives 1 plus an error.
      String pg_no = request.getParameter(decodeLiteral(EMPTY));
      if (pg_no == null) {
        currentPage = 1;
      }
      else {
        try {
          currentPage = Integer.valueOf(pg_no).intValue();
          if (currentPage < 1)
            currentPage = 1;
        }
        catch (Exception e) {
          // When getAsString throws, wl stays null and String concatenation writes it as the text
          // null.
          String wl = null;
          try {
            wl =
                ( (SimpleScalar) dataModel.
                 get(decodeLiteral(EMPTY))).
                getAsString();
          }
          catch (TemplateModelException ex1) {
            ex1.printStackTrace();
          }
          errorBuffer.append(decodeLiteral(EMPTY) +
                             wl);
          errorFlag = true;
        }
      }
      dataModel.put(decodeLiteral(EMPTY),
                    emptyValueOne);
      dataModel.put(decodeLiteral(EMPTY),emptyValueOne);
      // Page number of the queue list, parsed by the same rules as the message page; values below
      // 1 become 1 and a parse failure keeps msgs at 1.
      String sz = request.getParameter(decodeLiteral(EMPTY));
      if (sz == null) {
        msgs = 1;
      }
      else {
        try {
          msgs = Integer.valueOf(sz).intValue();
          if (msgs < 1)
            msgs = 1;
        }
        catch (Exception e) {
          // only the first parse error is reported
          if (!errorFlag) {
            errorFlag = true;
            String wl = null;
            try {
              wl =
                  ( (SimpleScalar) dataModel.
                   get(decodeLiteral(EMPTY))).
                  getAsString();
            }
            catch (TemplateModelException ex1) {
              ex1.printStackTrace();
            }
            errorBuffer.append(decodeLiteral(EMPTY) +
                               wl);
          }
        }
      }
      dataModel.put(decodeLiteral(EMPTY),
                    emptyValueOne);
      dataModel.put(decodeLiteral(EMPTY),
                    emptyValueOne);
      // Rows are shown four per page and tmp is the zero-based index of the page's first row. If
      // it lies beyond the last message, the page becomes the last one: size divided by four
      // rounded up, or 1 for an empty list. Example: 10 messages and page 5 give tmp 16 > 9 and 10
      // % 4 = 2, so page 10/4+1 = 3, showing indices 8 and 9; 8 messages and page 3 give page 2.
      int size = messages.size();
      int tmp = (currentPage - 1) * 4;
      // a page past the end falls back to the last page
      if (tmp > (size - 1)) {
        if (size == 0)
          currentPage = 1;
        else if (size % 4 == 0)
          currentPage = size / 4;
        else
          currentPage = size / 4 + 1;
      }
      // first is recomputed from the clamped page, so it lies inside the list whenever the list is
      // not empty.
      int first = (currentPage - 1) * 4;
      // A previous link exists only past page 1. Its URL carries the previous message page
      // followed by msgs, so the queue list keeps its page; encodeURL adds the session id when the
      // client does not use cookies.
      if (first > 0) {
        dataModel.put(decodeLiteral(EMPTY),true);
        dataModel.put(decodeLiteral(EMPTY),
                      response.encodeURL(decodeLiteral(EMPTY) +
                                         (currentPage - 1) + decodeLiteral(EMPTY) + msgs));
      }
      // A next link exists only when at least one message follows this page: with 9 messages page
      // 2 covers indices 4 to 7 and 8 < 9 shows the link, while with 8 messages 8 < 8 hides it.
      if (first + 4 < messages.size()) {
        dataModel.put(decodeLiteral(EMPTY),response.
                      encodeURL(decodeLiteral(EMPTY) +
                                (currentPage + 1) + decodeLiteral(EMPTY) +
                                msgs));
        dataModel.put(decodeLiteral(EMPTY),true);
      }
      if (first > (messages.size() - 1)) {
        if (messages.size() != 0 && !errorFlag) {
          String wl = null;
          try {
            wl =
                ( (SimpleScalar) dataModel.
                 get(decodeLiteral(EMPTY))).
                getAsString();
          }
          catch (TemplateModelException ex1) {
            if (PMConf.debugEnabled)
              ex1.printStackTrace();
          }
          errorBuffer.append(decodeLiteral(EMPTY) + wl);
          if (PMConf.debugEnabled)
            System.out.println(decodeLiteral(EMPTY));
          errorFlag = true;
        }
      }
      // default values for the four message rows
      for(int i = 1; i < 5; i++){
        // Every key of the four rows is set first, numbered 1 to 4 to match the template, so rows
        // with no message on this page still have defined values. Each row also receives an option
        // list made of every folder name wrapped in fixed texts.
        dataModel.put(decodeLiteral(EMPTY) + i, false);
        dataModel.put(decodeLiteral(EMPTY) + i, emptyValueOne);
        dataModel.put(decodeLiteral(EMPTY) + i, emptyValueOne);
        dataModel.put(decodeLiteral(EMPTY) + i, emptyValueOne);
        dataModel.put(decodeLiteral(EMPTY) + i, decodeLiteral(EMPTY));
        dataModel.put(decodeLiteral(EMPTY) + i, true);
        dataModel.put(decodeLiteral(EMPTY) + i, false);
        StringBuffer sb = new StringBuffer();
        for (int j = 0; j < folders.size(); j++) {
          sb.append(decodeLiteral(EMPTY));
          sb.append((String) folders.get(j));
          sb.append(decodeLiteral(EMPTY));
        }
        dataModel.put(decodeLiteral(EMPTY) + i, sb.toString());
      }
      // The clamped page is stored, so the page number shown matches the rows listed even when the
      // request asked for a page past the end.
      dataModel.put(decodeLiteral(EMPTY), String.valueOf(currentPage));
      if (useJSFunction) {
        int row = 1;
        // i walks at most four indices from first and stops at the list end, while row counts 1 to
        // 4 to match the key suffixes. Example: 6 messages on page 2 give i = 4 and 5 in rows 1
        // and 2; rows 3 and 4 keep their defaults.
        for (int i = first; i < first + 4 && i < messages.size(); i++) {
          StringBuffer sb = new StringBuffer();
          // Each item from getItems(1) must be a StoredMessage; any other type throws
          // ClassCastException, which the general catch below prints without rendering a page.
          StoredMessage msg = (StoredMessage) messages.get(i);
          if (PMConf.debugEnabled)
            System.out.println(i + decodeLiteral(EMPTY) +
                               msg.getId() + " " +
                               msg.getSubject() + " " +
                               msg.getDate() + " " +
                               String.valueOf(msg.getSize()) + " " +
                               msg.getStatus() + " " +
                               msg.isLocked());
          dataModel.put(decodeLiteral(EMPTY) + row, msg.getId());
          dataModel.put(decodeLiteral(EMPTY) + row, msg.getSender());
          dataModel.put(decodeLiteral(EMPTY) + row, msg.getSubject());
          dataModel.put(decodeLiteral(EMPTY) + row, msg.getDate());
          dataModel.put(decodeLiteral(EMPTY) + row,
                        String.valueOf(msg.getSize()));
          boolean locked = msg.isLocked();
          dataModel.put(decodeLiteral(EMPTY) + row, locked);
          dataModel.put(decodeLiteral(EMPTY) + row, msg.getStatus());
          String target = msg.getFolder();
          // The message's own folder is stored for the row; the loop below marks which folder
          // option matches it.
          dataModel.put(decodeLiteral(EMPTY) + row, target);
          // one entry per folder name
          for (int msgNo = 0; msgNo < folders.size(); msgNo++) {
            String scan = (String) folders.get(msgNo);
            sb.append(decodeLiteral(EMPTY));
            if (PMConf.debugEnabled)
              System.out.println(i + decodeLiteral(EMPTY) +
                                 locked + decodeLiteral(EMPTY) +
                                 target + decodeLiteral(EMPTY) +
                                 scan);
            // For a locked message every option gets the same fixed text and no selection is
            // recorded. Otherwise the option equal to the message's folder gets a different text
            // and its name is stored under a second per-row key, and the remaining options get a
            // third text.
            if (locked) {
              sb.append(decodeLiteral(EMPTY));
            }
            else if (target.equals(scan)) {
              sb.append(decodeLiteral(EMPTY));
              dataModel.put(
                  decodeLiteral(EMPTY) +
                  row, scan);
            }
            else {
              sb.append(decodeLiteral(EMPTY));
            }
            sb.append(scan);
            sb.append(decodeLiteral(EMPTY));
          }
          if (PMConf.debugEnabled)
            System.out.println(decodeLiteral(EMPTY) + i +
                               decodeLiteral(EMPTY) + row +
                               decodeLiteral(EMPTY) + first +
                               decodeLiteral(EMPTY) + messages.size());
          // The option list built for this message replaces the default list the row received in
          // the defaults loop.
          dataModel.put(decodeLiteral(EMPTY) + row, sb.toString());
          if (PMConf.debugEnabled)
            System.out.println(decodeLiteral(EMPTY) + row + " " +
                               sb.toString());
          row++;
        }
      }
      // Queue items come from getItems(4) of the same store and are copied into a list for indexed
      // paging.
      mail = inbox.getItems(4);
      ArrayList queue = new ArrayList();
      while (mail.hasMoreElements()) {
        queue.add(mail.nextElement());
      }
      // Same clamping as for messages, applied to msgs: 5 queued items and page 3 give (3-1)*4 = 8
      // > 4 and 5 % 4 = 1, so page 5/4+1 = 2; an empty queue gives page 1.
      int queueSize = queue.size();
      // a page past the end falls back to the last page
      if ((msgs - 1) * 4 > (queueSize - 1)) {
        if (queueSize == 0)
          msgs = 1;
        else if (queueSize % 4 == 0)
          msgs = queueSize / 4;
        else
          msgs = queueSize / 4 + 1;
      }
      int queueFirst = (msgs - 1) * 4;
      if (PMConf.debugEnabled)
        System.out.println(decodeLiteral(EMPTY) + queueFirst +
                           decodeLiteral(EMPTY) + msgs);
      // Queue links carry the queue page first and currentPage second, the reverse of the message
      // links, so each link keeps the other list on its current page.
      if (queueFirst > 0) {
        dataModel.put(decodeLiteral(EMPTY), true);
        dataModel.put(decodeLiteral(EMPTY),
                      response.encodeURL(decodeLiteral(EMPTY) +
                                         (msgs - 1) + decodeLiteral(EMPTY) + currentPage));
      }
      if (queueFirst + 4 < queue.size()) {
        dataModel.put(decodeLiteral(EMPTY),
                      response.encodeURL(decodeLiteral(EMPTY) +
                                         (msgs + 1) + decodeLiteral(EMPTY) + currentPage));
        dataModel.put(decodeLiteral(EMPTY), true);
      }
      if (queueFirst > (queue.size() - 1)) {
        if (queue.size() != 0 && !errorFlag) {
          String wl = null;
          try {
            wl =
                ( (SimpleScalar) dataModel.
                 get(decodeLiteral(EMPTY))).
                getAsString();
          }
          catch (TemplateModelException ex1) {
            if (PMConf.debugEnabled)
              ex1.printStackTrace();
          }
          errorBuffer.append(decodeLiteral(EMPTY) + wl);
          if (PMConf.debugEnabled)
            System.out.println(decodeLiteral(EMPTY));
          errorFlag = true;
        }
      }
      // default values for the four queue rows
      for (int i = 1; i < 5; i++) {
        // All four queue rows get defaults before the loop below overwrites only the rows that
        // have an item.
        dataModel.put(decodeLiteral(EMPTY) + i, emptyValueOne);
        dataModel.put(decodeLiteral(EMPTY) + i, decodeLiteral(EMPTY));
        dataModel.put(decodeLiteral(EMPTY) + i, emptyValueOne);
        dataModel.put(decodeLiteral(EMPTY) + i, false);
      }
      // The clamped queue page is stored as text for the template.
      dataModel.put(decodeLiteral(EMPTY), String.valueOf(msgs));
      int queueRow = 1;
      if (useCustomForm) {
        for (int i = queueFirst; i < queueFirst + 4 && i < queue.size(); i++) {
          // Each item from getItems(4) must be a QueuedItem; queueRow counts 1 to 4 the way row
          // does for messages.
          QueuedItem item = (QueuedItem) queue.get(i);
          if (PMConf.debugEnabled)
            System.out.println(i + decodeLiteral(EMPTY) +
                               item.getId() + " " +
                               item.getTarget() + " " +
                               String.valueOf(item.getSize()) + " " +
                               item.getStatus() + " ");
          dataModel.put(decodeLiteral(EMPTY) + queueRow, item.getId());
          dataModel.put(decodeLiteral(EMPTY) + queueRow, item.getTarget());
          dataModel.put(decodeLiteral(EMPTY) + queueRow,
                        String.valueOf(item.getSize()));
          dataModel.put(decodeLiteral(EMPTY) + queueRow, item.getStatus());
          if (PMConf.debugEnabled)
            System.out.println(decodeLiteral(EMPTY) + i +
                               decodeLiteral(EMPTY) + queueRow +
                               decodeLiteral(EMPTY) + queueFirst +
                               decodeLiteral(EMPTY) + queue.size());
          queueRow++;
        }
      }
      // Store state shown on the page: mode 1 becomes a single boolean, and a limit of 0 is shown
      // as a single space while any other limit is its decimal text, e.g. 25 becomes "25".
      boolean enabled = inbox.isEnabled();
      int limit = inbox.getLimit();
      int mode = inbox.getMode();
      boolean modeOne = mode == 1;
      String limitText = limit == 0 ? " " : "" + limit;
      boolean active = inbox.isActive();
      dataModel.put(decodeLiteral(EMPTY), enabled);
      dataModel.put(decodeLiteral(EMPTY), active);
      dataModel.put(decodeLiteral(EMPTY), modeOne);
      dataModel.put(decodeLiteral(EMPTY), limitText);
      // Without errors the result template is rendered; the return still runs the finally block,
      // which closes the writer and clears dataModel.
      if (!errorFlag) {
        dataModel.put(decodeLiteral(EMPTY),
                      response.encodeURL(decodeLiteral(EMPTY)));
        resultTemplate.process(dataModel,out);
        return;
      }
      // With an error the main template is rendered instead, carrying the text collected in
      // errorBuffer.
      dataModel.put(decodeLiteral(EMPTY),
                    response.encodeURL(decodeLiteral(EMPTY)));
      dataModel.put(decodeLiteral(EMPTY), decodeLiteral(EMPTY));
      dataModel.put(decodeLiteral(EMPTY), decodeLiteral(EMPTY));
      dataModel.put(decodeLiteral(EMPTY), errorBuffer.toString());
      mainTemplate.process(dataModel,out);
      return;
    }
    catch (NoSuchSessionException ex) {
      // No session: the model gets a flag, a URL, two texts and a second flag, then errorTemplate
      // renders it. The timed-out case below sets the same keys.
      dataModel.put(decodeLiteral(EMPTY), false);
      dataModel.put(decodeLiteral(EMPTY),
                    response.
                    encodeURL(decodeLiteral(EMPTY)));
      dataModel.put(
          decodeLiteral(EMPTY),
          decodeLiteral(EMPTY));
      dataModel.put(decodeLiteral(EMPTY), decodeLiteral(EMPTY));
      dataModel.put(decodeLiteral(EMPTY), true);
      errorTemplate.process(dataModel,out);
      return;
    }
    catch (SessionTimedoutException ex1) {
      dataModel.put(decodeLiteral(EMPTY), false);
      dataModel.put(decodeLiteral(EMPTY),
                    response.encodeURL(decodeLiteral(EMPTY)));
      dataModel.put(
          decodeLiteral(EMPTY),
          decodeLiteral(EMPTY));
      dataModel.put(decodeLiteral(EMPTY), decodeLiteral(EMPTY));
      dataModel.put(decodeLiteral(EMPTY), true);
      errorTemplate.process(dataModel,out);
      return;
    }
    catch (UnAuthorizedException ex2) {
      // Unauthorized and locked sessions set fewer keys, with no URL, before errorTemplate renders
      // the page.
      dataModel.put(decodeLiteral(EMPTY), false);
      dataModel.put(decodeLiteral(EMPTY), decodeLiteral(EMPTY));
      dataModel.put(decodeLiteral(EMPTY), true);
      errorTemplate.process(dataModel,out);
      return;
    }
    catch (SessionLockedException ex3) {
      dataModel.put(decodeLiteral(EMPTY), decodeLiteral(EMPTY));
      dataModel.put(decodeLiteral(EMPTY), true);
      errorTemplate.process(dataModel,out);
      return;
    }
    catch (Exception ex4) {
      // Any other failure is only printed; nothing more is written, so the client receives
      // whatever output preceded the exception.
      ex4.printStackTrace();
      return;
    }
    finally {
      // Closing the writer ends the response. Clearing dataModel means the next request must build
      // it again, which doGet and doPost both do first.
      out.close();
      dataModel = null;
    }
  }

    /**
     * Loads the language resources into the data model and dispatches
     * the request to a handler chosen by its parameters.
     */
    public synchronized void doPost( HttpServletRequest request,
			HttpServletResponse response)
	throws ServletException, IOException
    {
        try {
            LangResourceWrapper lwrapper = null;
            // the shared wrapper is only reused outside of debug mode
            if (!PMConf.debugEnabled)
                lwrapper = PMConf.langWrapper;
            if (lwrapper == null)
                lwrapper = new LangResourceWrapper(PMConf.langDict);

            // The hash replaces dataModel; the handlers below read their localized messages from
            // it, so this step must come before the dispatch. A failure is swallowed and printed
            // only in debug mode.
            dataModel = lwrapper.getAllResources(decodeLiteral(""));
            lwrapper = null;
        } catch (Exception e) {
            if (PMConf.debugEnabled)
                e.printStackTrace();
        }
	// PMConf.templateValue is added to the model before any handler runs.
	dataModel.put(decodeLiteral(""),
		      PMConf.templateValue);
        // Dispatch tests run in order, and the first match handles the request and returns. Each
        // test reads a parameter and calls equals on it, so every parameter tested before the
        // matching one must be present in the request.
        if (request.getParameter(decodeLiteral("")).equals(decodeLiteral(""))
             || 
            request.getParameter(decodeLiteral("")).equals(decodeLiteral(""))
           ) {
  	    if (PMConf.debugEnabled)
                System.out.println(decodeLiteral(""));
	    // processRequest receives the shared model and reads its messages through the parameter.
	    processRequest( request, response, dataModel);
            return;
        }
        if (request.getParameter(decodeLiteral("")).equals(decodeLiteral(""))
             || 
            request.getParameter(decodeLiteral("")).equals(decodeLiteral(""))
           ) {
  	    if (PMConf.debugEnabled)
                System.out.println(decodeLiteral(""));
	    // processForm is given the same model under the name root.
	    processForm( request, response, dataModel);
            return;
        }
        // The next eight tests map to processIndexedRequest: the first four pass rows 1 to 4 with
        // type 1, the next four pass rows 1 to 4 with type 4. The index picks which row's
        // parameters are read, the type which kind of entry is created.
        if (request.getParameter(decodeLiteral("")).equals(decodeLiteral(""))) {
	    processIndexedRequest( request, response, 1, 1);
            return;
        }
        if (request.getParameter(decodeLiteral("")).equals(decodeLiteral(""))) {
            processIndexedRequest( request, response, 2, 1);
            return;
        }
        if (request.getParameter(decodeLiteral("")).equals(decodeLiteral(""))) {
            processIndexedRequest( request, response, 3, 1);
            return;
        }
        if (request.getParameter(decodeLiteral("")).equals(decodeLiteral(""))) {
            processIndexedRequest( request, response, 4, 1);
            return;
        }
        if (request.getParameter(decodeLiteral("")).equals(decodeLiteral(""))) {
            processIndexedRequest( request, response, 1, 4);
            return;
        }
        if (request.getParameter(decodeLiteral("")).equals(decodeLiteral(""))) {
            processIndexedRequest( request, response, 2, 4);
            return;
        }
        if (request.getParameter(decodeLiteral("")).equals(decodeLiteral(""))) {
            processIndexedRequest( request, response, 3, 4);
            return;
        }
        if (request.getParameter(decodeLiteral("")).equals(decodeLiteral(""))) {
            processIndexedRequest( request, response, 4, 4);
            return;
        }
        // processPlainRequest builds its own model instead of using the one loaded above.
        if (request.getParameter(decodeLiteral("")).equals(decodeLiteral(""))) {
            processPlainRequest( request, response);
            return;
        }
        // When no test matches, only a fixed line is written and no template is rendered.
        response.getWriter().println(decodeLiteral(""));
    }

    /**
     * Returns true only when each of the three values is null or empty. Example: (null, "", "")
     * gives true, ("a", null, "") gives false. Callers trim first, so input made of blanks counts
     * as empty.
     */
    private boolean areAllEmpty(String first, String second, String third) {
        boolean ea=false, eb=false, ec=false;

        if ((first==null) || (first.equals("")))
            ea = true;
        if ((second==null) || (second.equals("")))
            eb = true;
        if ((third==null) || (third.equals("")))
            ec = true;
        if (ec && eb && ea)
            return true;
        else
            return false;
    }

    /**
     * Two-value form of areAllEmpty: true only when both values are null or empty.
     */
    private boolean areBothEmpty(String first, String second) {
        boolean ea=false, eb=false;

        if ((first==null) || (first.equals("")))
            ea = true;
        if ((second==null) || (second.equals("")))
            eb = true;
        if (eb && ea)
            return true;
        else
            return false;
    }

    /**
     * Returns true only when each value is non-null and non-empty. A row such as ("a", "", null)
     * fails both this and areAllEmpty, which is how callers detect a partly filled row.
     */
    private boolean areAllPresent(String first, String second, String third) {
        boolean ea=true, eb=true, ec=true;

        if ((first==null) || (first.equals("")))
            ea = false;
        if ((second==null) || (second.equals("")))
            eb = false;
        if ((third==null) || (third.equals("")))
            ec = false;
        if (ec && eb && ea)
            return true;
        else
            return false;
    }

    /**
     * Two-value form of areAllPresent, used by processForm for host and domain.
     */
    private boolean areBothPresent(String first, String second) {
        boolean ea=true, eb=true;

        if ((first==null) || (first.equals("")))
            ea = false;
        if ((second==null) || (second.equals("")))
            eb = false;
        if (eb && ea)
            return true;
        else
            return false;
    }

    /**
     * This method fills in a new MailMessage record.
     */
    private void fillMessage(MailMessage record,
			 boolean seen,
			 String account,
			 String s,
			 String p,
			 String serverName,
			 boolean unseen,
			 boolean deleted,
			 String subject)
    {
        // new Integer throws NumberFormatException for non-integer text, so callers check the port
        // with Validator.validatePort first. The parameters are positional: processRequest passes
        // the row's host as account, its port as s, its user as p and its domain as serverName.
        record.setPort(new Integer(s).intValue());
        record.setAccount(account);
        record.setProtocol(p);
        record.setServerName(serverName);
        record.setDeleted(deleted);
        record.setUnseen(unseen);
        // The id joins p and account, that is user then host as processRequest passes them, the
        // same concatenation processRequest uses for its row keys.
        record.setId(p + "" + account);
        record.setSubject(subject);
        record.setSeen(seen);
    }

    /**
     * This method fills in a new MailAuthenticator record.
     */
    private void fillRecord(MailAuthenticator record,
			 boolean activated,
			 String username,
			 String port,
			 String serverName)
    {
	if (PMConf.debugEnabled)
	    System.out.println(decodeLiteral("") + port);
	// Same positional scheme as fillMessage: processForm passes host as username, port as port and
	// domain as serverName, and the port must parse as an integer.
	record.setPort(new Integer(port).intValue());
	record.setUser(username);
	record.setHost(serverName);
	record.setActive(activated);
        // The domain field joins username, port and serverName, the same three values in the same
        // order that processForm concatenates into its row keys.
        record.setDomain(username + "" + port +
            "" + serverName);
    }

	// Reads the submitted incoming-server rows, checks each one against the stored entries,
	// updates or adds entries and then either saves and shows the listing or re-renders the
	// form with the collected error messages.
	private void processRequest(HttpServletRequest req,HttpServletResponse res,SimpleHash dataModel) throws ServletException, IOException
	{
		// Validator.strictMode is read once into b. When it is set, the loops that read the
		// request are skipped, every row looks empty to the checks below, and the method reaches
		// save and doGet without changing any entry.
		boolean b=(Validator.strictMode);

		res.setContentType(decodeLiteral(""));
		PrintWriter out=res.getWriter();

		if(PMConf.debugEnabled)
			System.out.println(decodeLiteral(""));

		SessionManager session=SessionManager.getInstance();

		// Arrays hold five slots; index 0 stays unused so slot i matches form row i, for rows 1 to
		// 4.
		int size=5;

		String[] shost=new String[size];
		String[] suser=new String[size];
		String[] sdomain=new String[size];
		String[] stype=new String[size];
		String[] sport=new String[size];


		boolean[] bshost=new boolean[size];
		boolean[] bstype=new boolean[size];
		boolean[] bsport=new boolean[size];

		int page=1;
		// errorcount starts at 3 and rises by one per rejected row; its final value is passed to
		// the template, so two rejected rows give 5.
		int errorcount=3;

		String[] sprevhost=new String[size];
		String[] sprevuser=new String[size];
		String[] sprevdomain=new String[size];
		String[] sprevtype=new String[size];
		String[] sprevport=new String[size];
		boolean[] bsprevset=new boolean[size];
		boolean[] bsprevtype=new boolean[size];

		MailMessage[] messages=new MailMessage[size];

		boolean errorflag=false;

		int changed=0;
		int invalid=0;
		String errmsg=null;
		String str=null;
		try
		{
			str=((SimpleScalar)dataModel.get(decodeLiteral(""))).getAsString();
		}
		catch(TemplateModelException ex)
		{
			if(PMConf.debugEnabled)
				ex.printStackTrace();
		}
		// errormsg starts with a localized text from the model, and each rejected row appends its
		// own message.
		StringBuffer errormsg=new StringBuffer(str);

		try
		{		
			// The session is checked before any setting is touched, so a failed check leaves the
			// settings unchanged.
			session.valSession(req,decodeLiteral(""));
			MailSettings settings=(MailSettings)PostMasterBootstrap.getRegistered(decodeLiteral(""));

			MailStore store=(MailStore)PostMasterBootstrap.getRegistered(decodeLiteral(""));
			store.refresh();

			Enumeration e=settings.getEntriesOfType(1);

			ArrayList entries=new ArrayList();
			
			for(;!b&&e.hasMoreElements();)
				entries.add(e.nextElement());

			// keys hold the stored user/host key of each row, fromkeys the submitted one
			ArrayList keys=new ArrayList();
			ArrayList fromkeys=new ArrayList();

			// Index 0 of both lists gets a placeholder so that position i holds row i's key.
			keys.add(decodeLiteral(""));
			fromkeys.add(decodeLiteral(""));

			String pa=null;

			if(!b)
				pa=req.getParameter(decodeLiteral(""));

			if(!b&&pa!=null)
			{
				try
				{
					// A page that is not an integer becomes 1; unlike doGet, zero or negative
					// values are kept. The page only feeds the URL of the error form.
					page=(new Integer(pa.trim())).intValue();
				}
				catch(NumberFormatException nfe)
				{
					page=1;
				}
			}			

			for(int i=1;!b&&i<size;i++)
			{
				// For each row the current values and the previous values the row held when the
				// form was drawn are read; absent parameters become empty strings so the trims
				// below never meet null.
				shost[i]=req.getParameter(decodeLiteral("")+i);
				if(!b&&shost[i]==null)
					shost[i]=EMPTY;
				sport[i]=req.getParameter(decodeLiteral("")+i);
				if(!b&&sport[i]==null)
					sport[i]="";
				suser[i]=req.getParameter(decodeLiteral("")+i);
				if(!b&&suser[i]==null)
					suser[i]="";
				sdomain[i]=req.getParameter(decodeLiteral("")+i);
				if(!b&&sdomain[i]==null)
					sdomain[i]="";
				stype[i]=req.getParameter(decodeLiteral("")+i);
				if(!b&&stype[i]==null)
					stype[i]="";
				sprevhost[i]=req.getParameter(decodeLiteral("")+i);
				if(!b&&sprevhost[i]==null)
					sprevhost[i]="";
				sprevport[i]=req.getParameter(decodeLiteral("")+i);
				if(!b&&sprevport[i]==null)
					sprevport[i]="";
				sprevuser[i]=req.getParameter(decodeLiteral("")+i);
				if(!b&&sprevuser[i]==null)
					sprevuser[i]="";
				sprevdomain[i]=req.getParameter(decodeLiteral("")+i);
				if(!b&&sprevdomain[i]==null)
					sprevdomain[i]="";
				sprevtype[i]=req.getParameter(decodeLiteral("")+i);
				if(!b&&sprevtype[i]==null)
					sprevtype[i]="";
			}

			for(int i=1;!b&&i<size;i++)
			{
				if(PMConf.debugEnabled)
					System.out.println(decodeLiteral("")+i);
				if(PMConf.debugEnabled)
					System.out.println(decodeLiteral("")+i+decodeLiteral("")+req.getParameter(decodeLiteral("")+i));
				if(PMConf.debugEnabled)
					System.out.println(decodeLiteral("")+i+decodeLiteral("")+req.getParameter(decodeLiteral("")+i));
				if(PMConf.debugEnabled)
					System.out.println(decodeLiteral("")+i+decodeLiteral("")+req.getParameter(decodeLiteral("")+i));
				if(PMConf.debugEnabled)
					System.out.println(decodeLiteral("")+i+decodeLiteral("")+req.getParameter(decodeLiteral("")+i));
				// Trimming makes a field of blanks count as empty in the completeness checks.
				shost[i]=shost[i].trim();
				sport[i]=sport[i].trim();
				suser[i]=suser[i].trim();
				sdomain[i]=sdomain[i].trim();
				// These flags are true only when the parameter is sent at all, whatever its value.
				if(req.getParameter(decodeLiteral("")+i)!=null)
					bshost[i]=true;
				if(req.getParameter(decodeLiteral("")+i)!=null)
					bsport[i]=true;
				if(PMConf.debugEnabled)
					System.out.println(decodeLiteral("")+i+decodeLiteral("")+bsport[i]);
				// bstype is set when the type equals a fixed text; otherwise the type is kept,
				// trimmed.
				if(stype[i].trim().equals(decodeLiteral("")))
					bstype[i]=true;
				else
				{
					if(PMConf.debugEnabled)
						System.out.println(decodeLiteral("")+i+decodeLiteral("")+req.getParameter(decodeLiteral("")+i));
					stype[i]=stype[i].trim();
				}
				// The submitted key of row i is user followed by host, stored at position i of
				// fromkeys.
				fromkeys.add(suser[i]+""+shost[i]);
				sprevhost[i]=sprevhost[i].trim();
				sprevport[i]=sprevport[i].trim();
				sprevuser[i]=sprevuser[i].trim();
				sprevdomain[i]=sprevdomain[i].trim();
				if(req.getParameter(decodeLiteral("")+i)!=null)
					bsprevset[i]=true;
				if(sprevtype[i].trim().equals(decodeLiteral("")))
					bsprevtype[i]=true;
				else
					sprevtype[i]=stype[i].trim();
				// The previous key of row i goes to keys, and the entry stored under it is looked
				// up; messages[i] is null when no type-1 entry matches.
				keys.add(sprevuser[i]+""+sprevhost[i]);
				messages[i]=(MailMessage)settings.findMatchingEntry(1,sprevuser[i]+""+sprevhost[i]);
			}

			for(int i=1;i<size;i++)
			{
				if(PMConf.debugEnabled)
					System.out.println(i+decodeLiteral("")+areAllPresent(shost[i],suser[i],sdomain[i]));
				if(PMConf.debugEnabled)
					System.out.println(i+decodeLiteral("")+areAllEmpty(shost[i],suser[i],sdomain[i]));
				// A row must be complete (host, user and domain present) or entirely empty. A
				// partly filled row such as host "h", user "", domain "d" gets a message with its
				// row number and is skipped.
				if(!areAllPresent(shost[i],suser[i],sdomain[i]))
				{
					if(!areAllEmpty(shost[i],suser[i],sdomain[i]))
					{
						errorflag=true;	

						errorcount++;
						errmsg=null;
						try
						{
							errmsg=((SimpleScalar)dataModel.get(decodeLiteral(""))).getAsString();							
							// replaceMessageString puts the row number into the localized message
							// so the page names the row that failed.
							errmsg=Utils.replaceMessageString(errmsg,i+"");
						}
						catch(TemplateModelException ex)
						{
							if(PMConf.debugEnabled)
								ex.printStackTrace();
						}
						errormsg.append(errmsg);
						continue;
					}
				}
				// The row held an entry before. Emptying all its fields is rejected here, since a
				// previous entry requires a complete new one.
				if(areAllPresent(sprevhost[i],sprevuser[i],sprevdomain[i]))
				{
					if(!areAllPresent(shost[i],suser[i],sdomain[i]))
					{
						errorflag=true;
						errorcount++;
						errmsg = null;
						try
						{
							errmsg=((SimpleScalar)dataModel.get(decodeLiteral(""))).getAsString();							
							errmsg=Utils.replaceMessageString(errmsg,i+"");
						}
						catch(TemplateModelException ex)
						{
							if(PMConf.debugEnabled)
								ex.printStackTrace();
						}
						
						errormsg.append(decodeLiteral("")+errmsg);	
						continue;
					}
					if(!b&&PMConf.debugEnabled)
						System.out.println(decodeLiteral(""));
					// lest is the submitted key and mest the previous one; equal keys mean the
					// entry is edited without changing its user and host.
					String lest=(String)fromkeys.get(i);
					String mest=(String)keys.get(i);
					boolean flag=lest.equals(mest);
					if(!b&&flag)
					{
						if(!b&&PMConf.debugEnabled)
							System.out.println(decodeLiteral(""));
						MailMessage message=messages[i];
						if(!b&&message==null)
							{if(PMConf.debugEnabled)System.out.println(decodeLiteral(""));}
						// An unchanged key still needs the stored entry; port and then host are
						// validated, the first failure is reported, and only a row passing both is
						// written into that entry in place, without addEntry.
						if(b||messages[i]!=null)
						{							
							flag=Validator.validatePort(sport[i]);
							if(!b&&!flag)
							{
								errorflag=true;
								errorcount++;
								errmsg = null;
								try
								{								
									errmsg=((SimpleScalar)dataModel.get(decodeLiteral(""))).getAsString();	
									errmsg=Utils.replaceMessageString(errmsg,i+"");
								}
								catch(TemplateModelException ex)
								{
									if(PMConf.debugEnabled)
										ex.printStackTrace();
								}
								errormsg.append(decodeLiteral("")+errmsg);

								continue;
							}							
							flag=Validator.validateHost(shost[i])?false:true;
							if(b||flag)
							{								
								errorflag=flag?true:true;
								errorcount++;
								errmsg = null;
								try
								{
									errmsg=((SimpleScalar)dataModel.get(decodeLiteral(""))).getAsString();	
									errmsg=Utils.replaceMessageString(errmsg,i+"");
								}
								catch(TemplateModelException ex)
								{
									if(PMConf.debugEnabled)
										ex.printStackTrace();
								}
								errormsg.append(decodeLiteral("")+errmsg);

								continue;
							}						
							fillMessage(messages[i],bsport[i],shost[i],sport[i],suser[i],sdomain[i],bshost[i],bstype[i],stype[i]);
							continue;
						}
						else
						{
							errorflag=true;
							errorcount++;
							errmsg = null;
							try
							{
								errmsg=((SimpleScalar)dataModel.get(decodeLiteral(""))).getAsString();	
								errmsg=Utils.replaceMessageString(errmsg,i+"");
							}
							catch(TemplateModelException ex)
							{
								if(PMConf.debugEnabled)
									ex.printStackTrace();
							}
							errormsg.append(decodeLiteral("")+errmsg);
							continue;
						}
					}
					if(!b&&PMConf.debugEnabled)
						System.out.println(decodeLiteral(""));
					// The key changed. If the new key already belongs to a stored entry, it is
					// accepted only when it is another row's previous key and that row is changing
					// its key as well, as in a swap; the row's own entry then takes the new
					// values.
					flag=settings.findMatchingEntry(1, lest)!=null;
					if(!b&&flag)
					{
						if(!b&&PMConf.debugEnabled)
							System.out.println(decodeLiteral(""));
						flag=keys.contains(lest);
						if(b||flag)
						{
							// Example: row 1 held "ab" and row 2 held "cd". If row 1 submits "cd"
							// and row 2 submits "ab", position 2 has keys "cd" and fromkeys "ab",
							// which differ, so row 1 is accepted; if row 2 still submits "cd" the
							// two match and row 1 is rejected.
							int pos=keys.indexOf(lest);
							String test=(String)keys.get(pos);
							String exists=(String)fromkeys.get(pos);
							flag=test.equals(exists);
							if(!b&&flag)
							{								
								errorflag=flag?true:true;
								errorcount++;
								errmsg = null;
								try
								{
									errmsg=((SimpleScalar)dataModel.get(decodeLiteral(""))).getAsString();	
									errmsg=Utils.replaceMessageString(errmsg,i+"");
								}
								catch(TemplateModelException ex)
								{
									if(PMConf.debugEnabled)
										ex.printStackTrace();
								}
								errormsg.append(decodeLiteral("")+errmsg);
								continue;
							}
							if(!b&&PMConf.debugEnabled)
							{
								System.out.println(decodeLiteral("")+mest);
								System.out.println(decodeLiteral("")+messages[i].getId());
								System.out.println(decodeLiteral("")+messages[i].getHost());
							}
							// The row's own entry, not the stored one under the new key, is
							// updated after the usual port and host checks.
							if(messages[i]!=null)
							{
							flag=Validator.validatePort(sport[i]);
							if(!b&&!flag)
							{
								errorflag=true;
								errorcount++;
								errmsg = null;
								try
								{
									errmsg=((SimpleScalar)dataModel.get(decodeLiteral(""))).getAsString();	
									errmsg=Utils.replaceMessageString(errmsg,i+"");
								}
								catch(TemplateModelException ex)
								{
									if(PMConf.debugEnabled)
										ex.printStackTrace();
								}
								errormsg.append(decodeLiteral("")+errmsg);
								continue;
							}
							flag=Validator.validateHost(shost[i])?false:true;
							if(b||flag)
							{								
								errorflag=flag?true:true;
								errorcount++;
								errmsg = null;
								try
								{
									errmsg=((SimpleScalar)dataModel.get(decodeLiteral(""))).getAsString();	
									errmsg=Utils.replaceMessageString(errmsg,i+"");
								}
								catch(TemplateModelException ex)
								{
									if(PMConf.debugEnabled)
										ex.printStackTrace();
								}
								errormsg.append(decodeLiteral("")+errmsg);
								continue;
							}
							fillMessage(messages[i],bsport[i],shost[i],sport[i],suser[i],sdomain[i],bshost[i],bstype[i],stype[i]);
							}
							else
							{
								errorflag=true;
								errorcount++;
								errmsg = null;
								try
								{
									errmsg=((SimpleScalar)dataModel.get(decodeLiteral(""))).getAsString();	
									errmsg=Utils.replaceMessageString(errmsg,i+"");
								}
								catch(TemplateModelException ex)
								{
									if(PMConf.debugEnabled)
										ex.printStackTrace();
								}
								errormsg.append(decodeLiteral("")+errmsg);
							}
							continue;
						}
						else
						{
							// The new key matches a stored entry that no row on the form held
							// before, so the row is rejected.
							errorflag=true;
							errorcount++;
							errmsg = null;
							try
							{
								errmsg=((SimpleScalar)dataModel.get(decodeLiteral(""))).getAsString();	
								errmsg=Utils.replaceMessageString(errmsg,i+"");
							}
							catch(TemplateModelException ex)
							{
								if(PMConf.debugEnabled)
									ex.printStackTrace();
							}
							errormsg.append(decodeLiteral("")+errmsg);
							continue;
						}
					}
					else
					{						
						// The new key matches no stored entry, so the row's existing entry is
						// rewritten with the new values after the port and host checks; if that
						// entry is no longer stored the row is rejected.
						if(messages[i]!=null)
						{
							if(!b&&PMConf.debugEnabled)
							{
								System.out.println(decodeLiteral("")+mest);
								System.out.println(decodeLiteral("")+messages[i].getId());
								System.out.println(decodeLiteral("")+messages[i].getHost());
								System.out.println(decodeLiteral("")+sport[i]+decodeLiteral("")+i);
							}
							flag=Validator.validatePort(sport[i]);
							if(!b&&!flag)
							{
								errorflag=true;
								errorcount++;
								errmsg = null;
								try
								{
									errmsg=((SimpleScalar)dataModel.get(decodeLiteral(""))).getAsString();	
									errmsg=Utils.replaceMessageString(errmsg,i+"");
								}
								catch(TemplateModelException ex)
								{
									if(PMConf.debugEnabled)
										ex.printStackTrace();
								}
								errormsg.append(decodeLiteral("")+errmsg);
								continue;
							}
							flag=Validator.validateHost(shost[i])?false:true;
							if(b||flag)
							{								
								errorflag=flag?true:true;
								errorcount++;
								errmsg = null;
								try
								{
									errmsg=((SimpleScalar)dataModel.get(decodeLiteral(""))).getAsString();	
									errmsg=Utils.replaceMessageString(errmsg,i+"");
								}
								catch(TemplateModelException ex)
								{
									if(PMConf.debugEnabled)
										ex.printStackTrace();
								}
								errormsg.append(decodeLiteral("")+errmsg);
								continue;
							}
							fillMessage(messages[i],bsport[i],shost[i],sport[i],suser[i],sdomain[i],bshost[i],bstype[i],stype[i]);
						}
						else
						{
							errorflag=true;
							errorcount++;
							errmsg = null;
							try
							{
								errmsg=((SimpleScalar)dataModel.get(decodeLiteral(""))).getAsString();	
								errmsg=Utils.replaceMessageString(errmsg,i+"");
							}
							catch(TemplateModelException ex)
							{
								if(PMConf.debugEnabled)
									ex.printStackTrace();
							}
							errormsg.append(decodeLiteral("")+errmsg);
							continue;
						}
					}
				}
				else
				{
					if(PMConf.debugEnabled)
						System.out.println(i+decodeLiteral(""));

					// The row held no entry before; an empty row needs nothing and is skipped
					// without a message, while a complete one is added below.
					if(!areAllPresent(shost[i],suser[i],sdomain[i]))
					{
						if(PMConf.debugEnabled)
							System.out.println(decodeLiteral(""));
						continue;
					}
					String lest=(String)fromkeys.get(i);
					// A new key that matches a stored entry is accepted only in the swap case
					// described above; otherwise a message is added.
					boolean flag=settings.findMatchingEntry(1, lest)!=null;
					if(flag)
					{						
						if(PMConf.debugEnabled)
							System.out.println(i+decodeLiteral(""));
						flag = keys.contains(lest);
						if(!flag)
						{
							errorflag=true;
							errorcount++;
							errmsg = null;
							try
							{
								errmsg=((SimpleScalar)dataModel.get(decodeLiteral(""))).getAsString();	
								errmsg=Utils.replaceMessageString(errmsg,i+"");
							}
							catch(TemplateModelException ex)
							{
								if(PMConf.debugEnabled)
									ex.printStackTrace();
							}
							errormsg.append(decodeLiteral("")+errmsg);
							continue;
						}
						if(PMConf.debugEnabled)
							System.out.println(i+decodeLiteral(""));
						int pos=keys.indexOf(lest);
						boolean found = ((String)keys.get(pos)).equals((String)fromkeys.get(pos));
						if(!b&&found)
						{							
							errorflag=found?true:true;
							errorcount++;
							errmsg = null;
							try
							{
								errmsg=((SimpleScalar)dataModel.get(decodeLiteral(""))).getAsString();	
								errmsg=Utils.replaceMessageString(errmsg,i+"");
							}
							catch(TemplateModelException ex)
							{
								if(PMConf.debugEnabled)
									ex.printStackTrace();
							}
							errormsg.append(decodeLiteral("")+errmsg);
							continue;
						}						
						// A fresh MailMessage is filled and added only after both checks pass.
						// addEntry runs at once, so entries added for earlier rows stay in the
						// settings object even if a later row fails; only save is skipped then.
						MailMessage message=new MailMessage();
						if(PMConf.debugEnabled)
							System.out.println(i+decodeLiteral(""));
						flag=Validator.validatePort(sport[i]);
						if(!b&&!flag)
						{
							errorflag=true;
							errorcount++;
							errmsg = null;
							try
							{
								errmsg=((SimpleScalar)dataModel.get(decodeLiteral(""))).getAsString();	
								errmsg=Utils.replaceMessageString(errmsg,i+"");
							}
							catch(TemplateModelException ex)
							{
								if(PMConf.debugEnabled)
									ex.printStackTrace();
							}
							errormsg.append(decodeLiteral("")+errmsg);
							continue;
						}
						flag=Validator.validateHost(shost[i])?false:true;
						if(b||flag)
						{								
							errorflag=flag?true:true;
							errorcount++;
							errmsg = null;
							try
							{
								errmsg=((SimpleScalar)dataModel.get(decodeLiteral(""))).getAsString();	
								errmsg=Utils.replaceMessageString(errmsg,i+"");
							}
							catch(TemplateModelException ex)
							{
								if(PMConf.debugEnabled)
									ex.printStackTrace();
							}
							errormsg.append(decodeLiteral("")+errmsg);
							continue;
						}
						fillMessage(message,bsport[i],shost[i],sport[i],suser[i],sdomain[i],bshost[i],bstype[i],stype[i]);
						settings.addEntry(message);
					}
					else
					{
						if(PMConf.debugEnabled)
							System.out.println(decodeLiteral("")+sport[i]+decodeLiteral("")+i);
						// A key unknown to the settings gets a new entry after the same port and
						// host checks.
						MailMessage newmessage=new MailMessage();
						flag=Validator.validatePort(sport[i]);
						if(!b&&!flag)
						{
							errorflag=true;
							errorcount++;
							errmsg = null;
							try
							{
								errmsg=((SimpleScalar)dataModel.get(decodeLiteral(""))).getAsString();	
								errmsg=Utils.replaceMessageString(errmsg,i+"");
							}
							catch(TemplateModelException ex)
							{
								if(PMConf.debugEnabled)
									ex.printStackTrace();
							}
							errormsg.append(decodeLiteral("")+errmsg);
							continue;
						}
						flag=Validator.validateHost(shost[i])?false:true;
						if(b||flag)
						{								
							errorflag=flag?true:true;
							errorcount++;
							errmsg = null;
							try
							{
								errmsg=((SimpleScalar)dataModel.get(decodeLiteral(""))).getAsString();	
								errmsg=Utils.replaceMessageString(errmsg,i+"");
							}
							catch(TemplateModelException ex)
							{
								if(PMConf.debugEnabled)
									ex.printStackTrace();
							}
							errormsg.append(decodeLiteral("")+errmsg);
							continue;
						}
						fillMessage(newmessage,bsport[i],shost[i],sport[i],suser[i],sdomain[i],bshost[i],bstype[i],stype[i]);
						settings.addEntry(newmessage);					
					}
				}
			}
			// Any rejected row sends the form back with the error count, the collected messages
			// and a URL carrying the page.
			if(errorflag)
			{
				dataModel.put(decodeLiteral(""),false);
				dataModel.put(decodeLiteral(""),decodeLiteral(""));
				dataModel.put(decodeLiteral(""),res.encodeURL(decodeLiteral("")+page));
				dataModel.put(decodeLiteral(""),decodeLiteral(""));
				dataModel.put(decodeLiteral(""),String.valueOf(errorcount));
				dataModel.put(decodeLiteral(""),errormsg.toString());
				mainTemplate.process(dataModel,out);
				return;
			}
			// Nothing is saved unless every row passed. doGet then draws the listing with a fresh
			// model and closes the writer itself; closing a PrintWriter again in the finally block
			// has no effect.
			settings.save();
			doGet(req,res);
		}
		catch(NoSuchSessionException nse)
		{
			// Session failures render errorTemplate with the same keys doGet sets for each case.
			dataModel.put(decodeLiteral(""),false);
			dataModel.put(decodeLiteral(""),res.encodeURL(decodeLiteral("")));
			dataModel.put(decodeLiteral(""),decodeLiteral(""));
			dataModel.put(decodeLiteral(""),decodeLiteral(""));
			dataModel.put(decodeLiteral(""),true);
			errorTemplate.process(dataModel,out);
		}
		catch(SessionTimedoutException ste)
		{
			dataModel.put(decodeLiteral(""),false);
			dataModel.put(decodeLiteral(""),res.encodeURL(decodeLiteral("")));
			dataModel.put(decodeLiteral(""),decodeLiteral(""));
			dataModel.put(decodeLiteral(""),decodeLiteral(""));
			dataModel.put(decodeLiteral(""),true);
			errorTemplate.process(dataModel,out);
		}
		catch(UnAuthorizedException uae)
		{
			dataModel.put(decodeLiteral(""),false);
			dataModel.put(decodeLiteral(""),decodeLiteral(""));
			dataModel.put(decodeLiteral(""),true);
			errorTemplate.process(dataModel,out);
		}
		catch(SessionLockedException sle)
		{
			dataModel.put(decodeLiteral(""),decodeLiteral(""));
			dataModel.put(decodeLiteral(""),true);
			errorTemplate.process(dataModel,out);
		}
		finally
		{
			// The writer is closed on every path, including the session failures.
			out.close();
			out=null;
		}
	}

	/**
	 * Processes the type-4 rows of the form as MailAuthenticator entries with the same scheme as
	 * processRequest: each row must be complete or empty, an unchanged key updates the stored
	 * entry, a changed key is accepted only when it is free or freed by another row, and new keys
	 * add entries. Here a key is host, port and domain, completeness needs host and domain, and
	 * the domain is checked with validateHost too. Success calls saveAccounts and doGet;
	 * rejections redraw mainTemplate with messages.
	 */
	private void processForm(HttpServletRequest request,
			HttpServletResponse response, SimpleHash root)
			throws ServletException, IOException {
		
		PrintWriter out = response.getWriter();
		
		if (PMConf.debugEnabled)
			System.out.println(decode(""));
		SessionManager sessionManager = SessionManager.getInstance();
		// Five slots per array; index 0 stays unused so slot i holds form row i.
		boolean[] validValues = new boolean[5];
		boolean[] entryPresent = new boolean[5];
		String[] hosts = new String[5];
		String[] ports = new String[5];
		String[] domains = new String[5];

		boolean[] altValidValues = new boolean[5];
		boolean[] altEntryPresent = new boolean[5];
		String[] altHosts = new String[5];
		String[] altPorts = new String[5];
		String[] altDomains = new String[5];

		// Two numbers read from the request, defaulting to 1 and falling back to 1 when not
		// integers; they only feed the URL of the error form.
		int numMailAccountsToDisplay = 1;
		int numMailAccountsDisplayed = 1;
		// errorCount starts at 3 and grows by one per rejected row, as in processRequest.
		int errorCount = 3;
		
		MailAuthenticator[] matchingAuthenticators = new MailAuthenticator[5];
		boolean errFlag = false;
		int i = 0;
		// displayErrStr starts with a fixed text; each rejected row appends its localized message.
		StringBuffer displayErrStr = new StringBuffer(decode(""));

		try {
			sessionManager.valSession(request, decode(""));

			MailSettings ms = (MailSettings) PostMasterBootstrap
					.getRegistered(decode(""));

			MailStore mailStore = (MailStore) PostMasterBootstrap
					.getRegistered(decode(""));

			Enumeration incomingEntries = ms.getEntriesOfType(4);
			ArrayList tmpList = new ArrayList();

			while (incomingEntries.hasMoreElements()){
				tmpList.add(incomingEntries.nextElement());
			}
			ArrayList storedKeys = new ArrayList();
			ArrayList keys = new ArrayList();

			// Placeholders at index 0 align list position with row number.
			storedKeys.add(decode(""));
			keys.add(decode(""));

			String tmpStr = request.getParameter(decode(""));

			if ( tmpStr != null )
			{
				try
				{
					numMailAccountsDisplayed = new Integer(tmpStr.trim())
						.intValue();
				} catch (NumberFormatException nfe)
				{
					numMailAccountsDisplayed = 1;
				}
			}
			tmpStr = request.getParameter(decode(""));

			if ( tmpStr != null )
			{
				try
				{
					numMailAccountsToDisplay = new Integer(tmpStr.trim())
						.intValue();
				} catch (NumberFormatException nfe)
				{
					numMailAccountsToDisplay = 1;
				}
			}
			
			for (i = 1; i < 5; i++)
			{
				// Current host, port and domain of each row, then the alt values the row held
				// before; absent parameters become EMPTY so trimming cannot meet null.
				hosts[i] = request.getParameter(decode("") + i);

				if (hosts[i] == null )
					hosts[i] = EMPTY;

				ports[i] = request.getParameter(decode("") + i);
				if (ports[i] == null)
					ports[i] = EMPTY;

				domains[i] = request.getParameter(decode("") + i);

				if (domains[i] == null)
					domains[i] = EMPTY;

				altHosts[i] = request.getParameter(decode("") + i);

				if (altHosts[i] == null )
					altHosts[i] = EMPTY;

				altPorts[i] = request.getParameter(decode("") + i);
				if (altPorts[i] == null)
					altPorts[i] = EMPTY;

				altDomains[i] = request.getParameter(decode("") + i);

				if (altDomains[i] == null)
					altDomains[i] = EMPTY;

			}

			for (i = 1; i < 5; i++)
			{
				if (PMConf.debugEnabled)
					System.out.println(decode("") + i);
				if (PMConf.debugEnabled)
					System.out.println(decode("") + i + decode("")
							+ request.getParameter(decode("") + i));
				if (PMConf.debugEnabled)
					System.out.println(decode("") + i + decode("")
							+ request.getParameter(decode("") + i));
				if (PMConf.debugEnabled)
					System.out.println(decode("") + i + decode("")
							+ request.getParameter(decode("") + i));
				if (PMConf.debugEnabled)
					System.out.println(decode("") + i + decode("")
							+ request.getParameter(decode("") + i));

				hosts[i] = hosts[i].trim();
				ports[i] = ports[i].trim();
				domains[i] = domains[i].trim();

				// entryPresent is true only when the parameter is sent, whatever its value; it
				// becomes the active flag of the record.
				tmpStr = request.getParameter(decode("") + i);
				if (tmpStr != null)
					entryPresent[i] = true;
				// The submitted key concatenates host, port and domain; storedKeys gets the same
				// form built from the previous values.
				keys.add(hosts[i] + EMPTY + ports[i] + EMPTY + domains[i]);

				altHosts[i] = altHosts[i].trim();
				altPorts[i] = altPorts[i].trim();
				altDomains[i] = altDomains[i].trim();

				tmpStr = request.getParameter(decode("") + i);
				if (tmpStr != null)
					altEntryPresent[i] = true;
				storedKeys.add(altHosts[i] + EMPTY + altPorts[i] + EMPTY + altDomains[i]);

				// matchingAuthenticators[i] is the type-4 entry stored under the row's previous
				// key, or null when none matches.
				matchingAuthenticators[i] = (MailAuthenticator) ms.findMatchingEntry(4,
						altHosts[i] + EMPTY + altPorts[i] + EMPTY + altDomains[i]);
			}
			
			boolean valid = false;
			String key = EMPTY, storedKey = EMPTY;
			MailAuthenticator auth = null;

			tmpStr = null;

			for ( i = 1; i < 5; i++)
			{

				if (PMConf.debugEnabled)
					System.out.println(i + decode("")
							+ areBothPresent(hosts[i], domains[i]));

				if ( PMConf.debugEnabled)
					System.out.println(i + decode("")
							+ areBothEmpty(hosts[i], domains[i]));

				// The entry must be either complete or completely empty.
				valid = areBothPresent(hosts[i], domains[i]);
				// Example: host "h" with domain "" fails both checks and is reported; the port
				// takes no part in this test.
				if (!valid)
				{
					valid = areBothEmpty(hosts[i], domains[i]);
					if (!valid)
					{
						errFlag = true;
						errorCount++;
						tmpStr = null;

						try
						{
							tmpStr = ((SimpleScalar) root.get(decode("")))
									.getAsString();

							tmpStr = Utils.replaceMessageString(tmpStr, i + EMPTY);
						} catch (TemplateModelException tme)
						{
							if (PMConf.debugEnabled)
								tme.printStackTrace();
						}
						displayErrStr.append(decode("") + tmpStr);
						continue;
					}
				}

				// A row that held an entry must keep a complete host and domain; clearing it is
				// rejected.
				valid = areBothPresent(altHosts[i], altDomains[i]);
				if (valid)
				{
					valid = areBothPresent(hosts[i], domains[i]);
					if (!valid)
					{
						errFlag = true;
						errorCount++;
						tmpStr = null;

						try
						{
							tmpStr = ((SimpleScalar) root
									.get(decode(""))).getAsString();

							tmpStr = Utils.replaceMessageString(tmpStr, i
									+ EMPTY);
						} catch (TemplateModelException tme)
						{
							if (PMConf.debugEnabled)
								tme.printStackTrace();
						}

						displayErrStr.append(decode("") + tmpStr);
						continue;
					}
				}

				valid = areBothPresent(altHosts[i], altDomains[i]);
				
				// An existing entry is being edited.
				if (valid)
				{
					if (PMConf.debugEnabled)
						System.out.println(decode("")); 
					key = (String) keys.get(i);
					storedKey = (String) storedKeys.get(i);
					// Unchanged key: the matched authenticator is updated in place once the port,
					// the host and the domain pass their checks in that order, and nothing is
					// added.
					valid = key.equals(storedKey);
					if(valid) {
						if (PMConf.debugEnabled)
							System.out.println(decode(""));
						auth = matchingAuthenticators[i];

						if(auth == null && PMConf.debugEnabled )
							System.out.println(decode(""));

						auth = matchingAuthenticators[i];
						if(auth != null)
						{
							valid = Validator.validatePort(ports[i]);
							if (!valid)
							{
								errFlag = true;
								errorCount++;
								tmpStr = null;

								try
								{
									tmpStr = ((SimpleScalar) root
											.get(decode("")))
											.getAsString();

									tmpStr = Utils.replaceMessageString(
											tmpStr, i + EMPTY);
								} catch (TemplateModelException tme)
								{
									if (PMConf.debugEnabled)
										tme.printStackTrace();
								}

								displayErrStr.append(decode("") + tmpStr);
								continue;
							}
							valid = Validator.validateHost(hosts[i]);
							if (!valid)
							{
								errFlag = true;
								errorCount++;
								tmpStr = null;

								try
								{
									tmpStr = ((SimpleScalar) root
											.get(decode("")))
											.getAsString();

									tmpStr = Utils.replaceMessageString(
											tmpStr, i + EMPTY);
								} catch (TemplateModelException tme)
								{
									if (PMConf.debugEnabled)
										tme.printStackTrace();
								}

								displayErrStr.append(decode("") + tmpStr);
								continue;

							}
							valid = Validator.validateHost(domains[i]);

							if (!valid)
							{
								errFlag = true;
								errorCount++;
								tmpStr = null;

								try
								{
									tmpStr = ((SimpleScalar) root
											.get(decode("")))
											.getAsString();

									tmpStr = Utils.replaceMessageString(
											tmpStr, i + EMPTY);
								} catch (TemplateModelException tme)
								{
									if (PMConf.debugEnabled)
										tme.printStackTrace();
								}

								displayErrStr.append(decode("") + tmpStr);
								continue;
							}
							fillRecord(matchingAuthenticators[i], entryPresent[i], hosts[i],
								   ports[i], domains[i]);
							// Do not add matchingAuthenticators[i].

							continue;


						}


						// The row's previous entry is no longer stored, so the row is rejected.
						errFlag = true;
						errorCount++;
						tmpStr = null;
						try
						{
							tmpStr = ((SimpleScalar) root
									.get(decode(""))).getAsString();

							tmpStr = Utils.replaceMessageString(tmpStr, i
									+ EMPTY);
						} catch (TemplateModelException tme)
						{
							if (PMConf.debugEnabled)
								tme.printStackTrace();
						}

						displayErrStr.append(decode("") + tmpStr);
						continue;
					}

					if (PMConf.debugEnabled)
						System.out.println(decode(""));

					// Changed key that is already stored: accepted only when another row held it
					// and now submits a different key; the row's own authenticator then takes the
					// new values.
					valid = ms.findMatchingEntry(4,
							key) != null;

					if (valid)
					{
						valid = PMConf.debugEnabled;
						if (valid)
							System.out.println(decode(""));
						valid = storedKeys.contains(key);
						if (valid)
						{
							int x = storedKeys.indexOf(key);

							valid = ((String) storedKeys.get(x)).equals((String) keys
								       .get(x));
							if (valid)
							{
								errFlag = true;
								errorCount++;
								tmpStr = null;

								try
								{
									tmpStr = ((SimpleScalar) root
											.get(decode("")))
											.getAsString();

									tmpStr = Utils.replaceMessageString(
											tmpStr, i + EMPTY);
								} catch (TemplateModelException tme)
								{
									if (PMConf.debugEnabled)
										tme.printStackTrace();
								}
								displayErrStr.append(decode("") + tmpStr);
								continue;
							}
							valid = PMConf.debugEnabled;
							if (valid)
								System.out.println(decode("") +
								       storedKey);

							valid = PMConf.debugEnabled;
							if (valid)
								System.out.println(decode("") + matchingAuthenticators[i].getDomain());

							valid = PMConf.debugEnabled;
							if (valid)
								System.out.println(decode("") + matchingAuthenticators[i].getPort());

							if(matchingAuthenticators[i] != null)
							{
								valid = Validator.validatePort(ports[i]);
								if (!valid)
								{
									errFlag = true;
									errorCount++;
									tmpStr = null;

									try
									{
										tmpStr = ((SimpleScalar) root
												.get(decode("")))
												.getAsString();

										tmpStr = Utils.replaceMessageString(
												tmpStr, i + EMPTY);
									} catch (TemplateModelException tme)
									{
										if (PMConf.debugEnabled)
											tme.printStackTrace();
									}

									displayErrStr.append(decode("") + tmpStr);
									continue;
								}
								valid = Validator.validateHost(hosts[i]);
								if (!valid)
								{
									errFlag = true;
									errorCount++;
									tmpStr = null;

									try
									{
										tmpStr = ((SimpleScalar) root
												.get(decode("")))
												.getAsString();

										tmpStr = Utils.replaceMessageString(
												tmpStr, i + EMPTY);
									} catch (TemplateModelException tme)
									{
										if (PMConf.debugEnabled)
											tme.printStackTrace();
									}

									displayErrStr.append(decode("") + tmpStr);
									continue;

								}
								valid = Validator.validateHost(domains[i]);

								if (!valid)
								{
									errFlag = true;
									errorCount++;
									tmpStr = null;

									try
									{
										tmpStr = ((SimpleScalar) root
												.get(decode("")))
												.getAsString();

										tmpStr = Utils.replaceMessageString(
												tmpStr, i + EMPTY);
									} catch (TemplateModelException tme)
									{
										if (PMConf.debugEnabled)
											tme.printStackTrace();
									}

									displayErrStr.append(decode("") + tmpStr);
									continue;
								}
								fillRecord(matchingAuthenticators[i], entryPresent[i], hosts[i], ports[i],
									   domains[i]);
								continue;	
							}
							errFlag = true;
							errorCount++;
							tmpStr = null;
							try
							{
								tmpStr = ((SimpleScalar) root
										.get(decode(""))).getAsString();

								tmpStr = Utils.replaceMessageString(tmpStr, i
										+ EMPTY);
							} catch (TemplateModelException tme)
							{
								if (PMConf.debugEnabled)
									tme.printStackTrace();
							}

							displayErrStr.append(decode("") + tmpStr);
							continue;

						}
						// The stored key was not held by any row on the form, so the change is
						// rejected.
						valid = true; 
						errFlag = valid;
						errorCount++;
						tmpStr = null;
						try
						{
							tmpStr = ((SimpleScalar) root
									.get(decode(""))).getAsString();

							tmpStr = Utils.replaceMessageString(tmpStr, i
									+ EMPTY);
						} catch (TemplateModelException tme)
						{
							if (PMConf.debugEnabled)
								tme.printStackTrace();
						}

						displayErrStr.append(decode("") + tmpStr);
						continue;
					}

					// Changed key that no entry uses: the row's own authenticator takes the new
					// values if it still exists, otherwise the row is rejected.
					if(matchingAuthenticators[i] != null)
					{
						valid = Validator.validatePort(ports[i]);
						if (!valid)
						{
							errFlag = true;
							errorCount++;
							tmpStr = null;

							try
							{
								tmpStr = ((SimpleScalar) root
										.get(decode("")))
										.getAsString();

								tmpStr = Utils.replaceMessageString(
										tmpStr, i + EMPTY);
							} catch (TemplateModelException tme)
							{
								if (PMConf.debugEnabled)
									tme.printStackTrace();
							}

							displayErrStr.append(decode("") + tmpStr);
							continue;
						}
						valid = Validator.validateHost(hosts[i]);
						if (!valid)
						{
							errFlag = true;
							errorCount++;
							tmpStr = null;

							try
							{
								tmpStr = ((SimpleScalar) root
										.get(decode("")))
										.getAsString();

								tmpStr = Utils.replaceMessageString(
										tmpStr, i + EMPTY);
							} catch (TemplateModelException tme)
							{
								if (PMConf.debugEnabled)
									tme.printStackTrace();
							}

							displayErrStr.append(decode("") + tmpStr);
							continue;

						}
						valid = Validator.validateHost(domains[i]);

						if (!valid)
						{
							errFlag = true;
							errorCount++;
							tmpStr = null;

							try
							{
								tmpStr = ((SimpleScalar) root
										.get(decode("")))
										.getAsString();

								tmpStr = Utils.replaceMessageString(
										tmpStr, i + EMPTY);
							} catch (TemplateModelException tme)
							{
								if (PMConf.debugEnabled)
									tme.printStackTrace();
							}

							displayErrStr.append(decode("") + tmpStr);
							continue;
						}
						fillRecord(matchingAuthenticators[i], entryPresent[i], hosts[i], ports[i],
							   domains[i]);
						continue;	
					}
					errFlag = true;
					errorCount++;
					tmpStr = null;
					try
					{
						tmpStr = ((SimpleScalar) root
								.get(decode(""))).getAsString();

						tmpStr = Utils.replaceMessageString(tmpStr, i
								+ EMPTY);
					} catch (TemplateModelException tme)
					{
						if (PMConf.debugEnabled)
							tme.printStackTrace();
					}

					displayErrStr.append(decode("") + tmpStr);
					continue;


				}

				// A new entry is being added.
				if (PMConf.debugEnabled)
					System.out.println(i + decode(""));

				// On this path an incomplete row is an empty one, since partly filled rows were
				// rejected above, so it is skipped without a message.
				valid = areBothPresent(hosts[i], domains[i]);
				if (!valid)
				{
					if (PMConf.debugEnabled)
						System.out.println(decode(""));
					continue;
				}

				key = (String) keys.get(i);

				if (PMConf.debugEnabled)
					System.out.println(decode("") + key);

				// A new key that is already stored is accepted only in the swap case; a fresh
				// authenticator is then validated, filled and added.
				if (ms.findMatchingEntry(4, key) != null)
				{
					if (PMConf.debugEnabled)
						System.out.println(i + decode(""));

					valid = storedKeys.contains(key);
					if (valid)
					{
						if (PMConf.debugEnabled)
							System.out.println(i + decode(""));
						int x = storedKeys.indexOf(key);

						valid = ((String) storedKeys.get(x)).equals((String) keys
							       .get(x));
						if (valid)
						{
							errFlag = true;
							errorCount++;
							tmpStr = null;

							try
							{
								tmpStr = ((SimpleScalar) root
										.get(decode("")))
										.getAsString();

								tmpStr = Utils.replaceMessageString(
										tmpStr, i + EMPTY);
							} catch (TemplateModelException tme)
							{
								if (PMConf.debugEnabled)
									tme.printStackTrace();
							}
							displayErrStr.append(decode("") + tmpStr);
							continue;
						}

						MailAuthenticator authenticator = new MailAuthenticator();

						if (PMConf.debugEnabled)
							System.out.println(i + decode(""));

						valid = Validator.validatePort(ports[i]);
						if (!valid)
						{
							errFlag = true;
							errorCount++;
							tmpStr = null;

							try
							{
								tmpStr = ((SimpleScalar) root
										.get(decode("")))
										.getAsString();

								tmpStr = Utils.replaceMessageString(tmpStr, i
										+ EMPTY);
							} catch (TemplateModelException tme)
							{
								if (PMConf.debugEnabled)
									tme.printStackTrace();
							}

							displayErrStr.append(decode("") + tmpStr);
							continue;
						}
						valid = Validator.validateHost(hosts[i]);
						if (!valid)
						{
							errFlag = true;
							errorCount++;
							tmpStr = null;

							try
							{
								tmpStr = ((SimpleScalar) root
										.get(decode("")))
										.getAsString();

								tmpStr = Utils.replaceMessageString(tmpStr, i
										+ EMPTY);
							} catch (TemplateModelException tme)
							{
								if (PMConf.debugEnabled)
									tme.printStackTrace();
							}

							displayErrStr.append(decode("") + tmpStr);
							continue;

						}
						valid = Validator.validateHost(domains[i]);

						if (!valid)
						{
							errFlag = true;
							errorCount++;
							tmpStr = null;

							try
							{
								tmpStr = ((SimpleScalar) root
										.get(decode("")))
										.getAsString();

								tmpStr = Utils.replaceMessageString(tmpStr, i
										+ EMPTY);
							} catch (TemplateModelException tme)
							{
								if (PMConf.debugEnabled)
									tme.printStackTrace();
							}

							displayErrStr.append(decode("") + tmpStr);
							continue;
						}

						fillRecord(authenticator, entryPresent[i], hosts[i],
							ports[i], domains[i]);

						// The entry is added at once; if a later row is rejected it stays in the
						// settings object, but saveAccounts is not called.
						ms.addEntry(authenticator);
						continue;
					}
					valid = true;
					errFlag = valid;
					errorCount++;
					tmpStr = null;
					try
					{
						tmpStr = ((SimpleScalar) root
								.get(decode(""))).getAsString();

						tmpStr = Utils.replaceMessageString(tmpStr, i
								+ EMPTY);
					} catch (TemplateModelException tme)
					{
						if (PMConf.debugEnabled)
							tme.printStackTrace();
					}

					displayErrStr.append(decode("") + tmpStr);
					continue;
				}

				if (PMConf.debugEnabled)
					System.out.println(decode("") + ports[i]
							+ decode("") + i);
				// A key no entry uses: a fresh authenticator is validated, filled and added.
				MailAuthenticator authenticator = new MailAuthenticator();

				valid = Validator.validatePort(ports[i]);
				if (!valid)
				{
					errFlag = true;
					errorCount++;
					tmpStr = null;

					try
					{
						tmpStr = ((SimpleScalar) root
								.get(decode("")))
								.getAsString();

						tmpStr = Utils.replaceMessageString(tmpStr, i
								+ EMPTY);
					} catch (TemplateModelException tme)
					{
						if (PMConf.debugEnabled)
							tme.printStackTrace();
					}

					displayErrStr.append(decode("") + tmpStr);
					continue;
				}
				valid = Validator.validateHost(hosts[i]);
				if (!valid)
				{
					errFlag = true;
					errorCount++;
					tmpStr = null;

					try
					{
						tmpStr = ((SimpleScalar) root
								.get(decode("")))
								.getAsString();

						tmpStr = Utils.replaceMessageString(tmpStr, i
								+ EMPTY);
					} catch (TemplateModelException tme)
					{
						if (PMConf.debugEnabled)
							tme.printStackTrace();
					}

					displayErrStr.append(decode("") + tmpStr);
					continue;

				}
				valid = Validator.validateHost(domains[i]);

				if (!valid)
				{
					errFlag = true;
					errorCount++;
					tmpStr = null;

					try
					{
						tmpStr = ((SimpleScalar) root
								.get(decode("")))
								.getAsString();

						tmpStr = Utils.replaceMessageString(tmpStr, i
								+ EMPTY);
					} catch (TemplateModelException tme)
					{
						if (PMConf.debugEnabled)
							tme.printStackTrace();
					}

					displayErrStr.append(decode("") + tmpStr);
					continue;
				}

				fillRecord(authenticator, entryPresent[i], hosts[i],
					ports[i], domains[i]);

				ms.addEntry(authenticator);
			}

			// Only a pass with no rejected row saves, here through saveAccounts, and redraws via
			// doGet.
			if (!errFlag)
			{
				ms.saveAccounts();
				doGet(request, response);
				return;
			}

			// Rejected rows redraw the form with the error count, the messages and a URL carrying
			// both numbers read at the start.
			root.put(decode(""), false);
			root.put(decode(""), decode(""));
			root.put(decode(""), response.encodeURL(decode("")
					+ numMailAccountsDisplayed + decode("")
					+ numMailAccountsToDisplay));
			root.put(decode(""), decode(""));
			root.put(decode(""), String.valueOf(errorCount));
			root.put(decode(""), displayErrStr.toString());

			mainTemplate.process(root, out);
		} catch (NoSuchSessionException nsse)
		{
			// Session failures follow the same pattern as in doGet, with root as the model.
			root.put(decode(""), false);
			root.put(decode(""), response.encodeURL(decode("")));
			root.put(decode(""), decode(""));
			root.put(decode(""), decode(""));
			root.put(decode(""), true);

			errorTemplate.process(root, out);
			return;
		} catch (SessionTimedoutException ste)
		{
			root.put(decode(""), false);
			root.put(decode(""), response.encodeURL(decode("")));
			root.put(decode(""), decode(""));
			root.put(decode(""), decode(""));
			root.put(decode(""), true);

			errorTemplate.process(root, out);
			return;
		} catch (UnAuthorizedException uae)
		{
			root.put(decode(""), false);
			root.put(decode(""), decode(""));
			root.put(decode(""), true);

			errorTemplate.process(root, out);
			return;
		} catch (SessionLockedException sle)
		{
			root.put(decode(""), decode(""));
			root.put(decode(""), true);

			errorTemplate.process(root, out);
			return;
		}
		finally
		{
			out.close();
			out = null;
			
		}

	}

	/**
	 * Applies the page's global settings to the registered MailSettings: a failure count, a
	 * delivery mode chosen by two fixed texts, and the auto-start and auto-stop flags. A valid
	 * request saves and redraws through doGet; otherwise the form is drawn with mainTemplate from
	 * a model local to this method.
	 */
	private void processPlainRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// strict copies Validator.strictMode; the comments below follow the path taken when it is
		// not set.
		boolean strict = Validator.strictMode;

		// The local hash shadows the field, so the templates drawn here see only the keys put into
		// it below.
		SimpleHash dataModel = new SimpleHash();

		response.setContentType(decodeLiteral(""));
		PrintWriter out = response.getWriter();
		if (PMConf.debugEnabled) {
			System.out.println(decodeLiteral(""));
		}

		SessionManager sessionmgr = SessionManager.getInstance();
		boolean invalidEntry = false;
		StringBuffer errorBuffer = new StringBuffer(decodeLiteral(""));

		try {
			// is there a valid session present for this request?
			sessionmgr.valSession(request, decodeLiteral(""));

			MailSettings mbConf = (MailSettings) PostMasterBootstrap.getRegistered(decodeLiteral(""));

			String maxPOP3Entries = request.getParameter(decodeLiteral(""));
			String usePOP3FirstEntry = request.getParameter(decodeLiteral(""));
			String value = maxPOP3Entries;
			// Absent maxPOP3Entries and usePOP3FirstEntry become empty strings so they can go into
			// the error URL; value then takes a third parameter whose text becomes the failure
			// count.
			readParameters: {
				if (!strict) {
					if (value == null) {
						maxPOP3Entries = "";
					}
					value = usePOP3FirstEntry;
					if (strict) {
						break readParameters;
					}
				}
				if (value == null) {
					usePOP3FirstEntry = "";
				}
				value = request.getParameter(decodeLiteral(""));
			}
			String portStr = value;

			// The failure count is the trimmed text parsed as an integer, so " 5 " gives 5. A
			// missing parameter or non-integer text is caught by the Exception handler, which
			// records an error message instead.
			try {
				mbConf.setFailureCount(Integer.valueOf(portStr.trim()).intValue());
			} catch (Exception e) {
				invalidEntry = true;
				errorBuffer.append(decodeLiteral(""));
			}

			// get and set wanted protocol
			String protocol = request.getParameter(decodeLiteral(""));
			String protocolValue = protocol;
			// A missing protocol is an error; otherwise the trimmed text equal to the first fixed
			// text selects delivery mode 1, equal to the second selects mode 2, and anything else
			// is an error.
			readProtocol: {
				if (!strict) {
					if (protocolValue == null) {
						invalidEntry = true;
						errorBuffer.append(decodeLiteral(""));
						if (!strict) {
							break readProtocol;
						}
					}
					protocol.toLowerCase();
					protocol = protocol.trim();
					protocolValue = protocol;
				}
				boolean equals = protocolValue.equals(decodeLiteral(""));
				if (!strict) {
					if (equals) {
						mbConf.setDeliveryMode(1);
						if (!strict) {
							break readProtocol;
						}
					}
					equals = protocol.equals(decodeLiteral(""));
				}
				if (!strict) {
					if (equals) {
						mbConf.setDeliveryMode(2);
						if (strict) {
							equals = true;
							invalidEntry = equals;
							errorBuffer.append(decodeLiteral(""));
						}
					} else {
						equals = true;
						invalidEntry = equals;
						errorBuffer.append(decodeLiteral(""));
					}
				} else {
					invalidEntry = equals;
					errorBuffer.append(decodeLiteral(""));
				}
			}

			// Auto-start is true only when its parameter is present, whatever its value, and
			// strict mode forces it false. Auto-stop below follows the same rule.
			if (request.getParameter(decodeLiteral("")) != null) {
				mbConf.setAutoStart(true);
				if (strict) {
					mbConf.setAutoStart(false);
				}
			} else {
				mbConf.setAutoStart(false);
			}

			if (request.getParameter(decodeLiteral("")) != null) {
				mbConf.setAutoStop(true);
				if (strict) {
					mbConf.setAutoStop(false);
				}
			} else {
				mbConf.setAutoStop(false);
			}

			// With no error the settings are saved before doGet redraws the listing; with strict
			// unset the method returns here.
			if (!invalidEntry) {

				mbConf.save();

				doGet(request, response);

				if (!strict)
					return;
			}

			/*
			 * The entered values are invalid: redisplay the form
			 * together with the collected error messages.
			 */
			dataModel.put(decodeLiteral(""), false);
			dataModel.put(decodeLiteral(""), decodeLiteral(""));
			// The form is redrawn with the collected messages and a URL carrying usePOP3FirstEntry
			// and then maxPOP3Entries, the same order processIndexedRequest uses.
			dataModel.put(decodeLiteral(""), response.encodeURL(new StringBuffer()
					.append(decodeLiteral(""))
					.append(usePOP3FirstEntry).append(decodeLiteral("")).append(maxPOP3Entries).toString()));
			dataModel.put(decodeLiteral(""), decodeLiteral(""));
			dataModel.put(decodeLiteral(""), errorBuffer.toString());
			mainTemplate.process(dataModel, out);

		} catch (NoSuchSessionException nse) {
			dataModel.put(decodeLiteral(""), false);

			dataModel.put(decodeLiteral(""), response.encodeURL(decodeLiteral("")));

			dataModel.put(decodeLiteral(""), decodeLiteral(""));
			dataModel.put(decodeLiteral(""), decodeLiteral(""));
			dataModel.put(decodeLiteral(""), true);
			errorTemplate.process(dataModel, out);

			return;
		} catch (SessionTimedoutException ste) {
			dataModel.put(decodeLiteral(""), false);

			dataModel.put(decodeLiteral(""), response.encodeURL(decodeLiteral("")));

			dataModel.put(decodeLiteral(""), decodeLiteral(""));
			dataModel.put(decodeLiteral(""), decodeLiteral(""));
			dataModel.put(decodeLiteral(""), true);
			errorTemplate.process(dataModel, out);
			return;
		} catch (UnAuthorizedException uae) {
			dataModel.put(decodeLiteral(""), false);

			dataModel.put(decodeLiteral(""), decodeLiteral(""));
			dataModel.put(decodeLiteral(""), true);
			errorTemplate.process(dataModel, out);
			return;

		} catch (SessionLockedException sle) {
			dataModel.put(decodeLiteral(""), decodeLiteral(""));
			dataModel.put(decodeLiteral(""), true);
			errorTemplate.process(dataModel, out);
			return;

		} finally {
			out.close();
			// The finally block clears the shared field through this.dataModel, because the local
			// variable of the same name shadows it.
			this.dataModel = null;
		}
	}

	/**
	 * Creates one entry of the given type from the form row given by index and adds it to the
	 * registered MailSettings. Type 1 keys join two row parameters and type 4 keys join three.
	 * Messages are read from the shared dataModel field, so doPost must load it first. The method
	 * is synchronized, and since doPost already holds the same lock, the reentrant monitor lets
	 * the call proceed.
	 */
	private synchronized void processIndexedRequest(HttpServletRequest request, HttpServletResponse response, int index, int type)
			throws ServletException, IOException {
		boolean strict = Validator.strictMode;
		boolean invalidEntry = false;
		StringBuffer errorBuffer = new StringBuffer(decodeLiteral(""));
		String protocolName = null;
		response.setContentType(decodeLiteral(""));
		SessionManager sessionmgr = SessionManager.getInstance();
		PrintWriter out = response.getWriter();

		try {
			// is there a valid session present for this request?
			sessionmgr.valSession(request, decodeLiteral(""));

			MailSettings mbConf = (MailSettings) PostMasterBootstrap.getRegistered(decodeLiteral(""));
			qlc.postmaster.mail.auth.ServerSettings entry = null;
			int currentType = type;
			int expectedType = 1;
			// With strict unset, type 1 is handled by the first branch and type 4 by the second;
			// for any other type neither branch creates an entry.
			createEntry: {
				if (!strict) {
					if (currentType == expectedType) {
						protocolName = decodeLiteral("");
						String firstValue = request.getParameter(new StringBuffer()
								.append(decodeLiteral("")).append(index).toString());
						String secondValue = request.getParameter(new StringBuffer()
								.append(decodeLiteral("")).append(index).toString());
						// Type 1 builds its key from the second value followed by the first; the
						// parameter names end in the row index, so index 3 reads the names ending
						// in 3.
						entry = mbConf.createEntry(type, new StringBuffer().append(secondValue).append("").append(firstValue).toString());
						if (!strict) {
							// A null from createEntry marks the request invalid and adds a message
							// naming the protocol and the row.
							if (entry != null) {
								break createEntry;
							}
							invalidEntry = true;
						}
						String message = null;
						try {
							message = ((SimpleScalar) dataModel.get(decodeLiteral(""))).getAsString();
							// replaceString puts protocolName in place of a placeholder, then
							// replaceMessageString inserts the row index.
							message = Utils.replaceString(message, decodeLiteral(""), protocolName);
							message = Utils.replaceMessageString(message, new StringBuffer().append(index).append("").toString());
						} catch (TemplateModelException e) {
							if (PMConf.debugEnabled) {
								e.printStackTrace();
							}
						}
						errorBuffer.append(new StringBuffer().append(decodeLiteral("")).append(message).toString());
						break createEntry;
					}
					currentType = type;
					expectedType = 4;
				}
				if (currentType == expectedType) {
					protocolName = decodeLiteral("");
					String firstValue = request.getParameter(new StringBuffer()
							.append(decodeLiteral("")).append(index).toString());
					String secondValue = request.getParameter(new StringBuffer()
							.append(decodeLiteral("")).append(index).toString());
					String thirdValue = request.getParameter(new StringBuffer()
							.append(decodeLiteral("")).append(index).toString());
					// Type 4 joins the three values in the order they were read.
					entry = mbConf.createEntry(type,
							new StringBuffer().append(firstValue).append("").append(secondValue).append("")
							.append(thirdValue).toString());
					if (!strict) {
						if (entry != null) {
							break createEntry;
						}
						invalidEntry = true;
					}
					String message = null;
					try {
						message = ((SimpleScalar) dataModel.get(decodeLiteral(""))).getAsString();
						message = Utils.replaceString(message, decodeLiteral(""), protocolName);
						message = Utils.replaceMessageString(message, new StringBuffer().append(index).append("").toString());
					} catch (TemplateModelException e) {
						if (PMConf.debugEnabled) {
							e.printStackTrace();
						}
					}
					errorBuffer.append(new StringBuffer().append(decodeLiteral("")).append(message).toString());
				}
			}

			// Absent maxPOP3Entries and usePOP3FirstEntry become empty strings for the error URL.
			String maxPOP3Entries = request.getParameter(decodeLiteral(""));
			String usePOP3FirstEntry = request.getParameter(decodeLiteral(""));
			String value = maxPOP3Entries;
			readParameters: {
				if (!strict) {
					if (value == null) {
						maxPOP3Entries = "";
					}
					value = usePOP3FirstEntry;
					if (strict) {
						usePOP3FirstEntry = value;
						break readParameters;
					}
				}
				if (value == null) {
					value = "";
					usePOP3FirstEntry = value;
				}
			}

			// addEntry's result and invalidEntry decide the outcome together: an earlier
			// createEntry failure keeps the request invalid even if addEntry accepts, while a
			// rejection by addEntry alone adds a further message. Example: createEntry gives null,
			// invalidEntry is true, check ends true and the error form is drawn.
			boolean check = mbConf.addEntry(entry);
			if (!strict) {
				if (!check) {
					check = invalidEntry;
					if (!strict) {
						if (!check) {
							String message = null;
							try {
								message = ((SimpleScalar) dataModel.get(decodeLiteral(""))).getAsString();
								message = Utils.replaceString(message, decodeLiteral(""), protocolName);
								message = Utils.replaceMessageString(message, new StringBuffer().append(index).append("").toString());
							} catch (TemplateModelException e) {
								if (PMConf.debugEnabled) {
									e.printStackTrace();
								}
							}
							errorBuffer.append(new StringBuffer().append(decodeLiteral("")).append(message).toString());
							invalidEntry = true;
						}
						check = invalidEntry;
					}
				} else {
					check = invalidEntry;
				}
			}

			// Only a valid request is saved; doGet then redraws the listing with a fresh model.
			if (!check) {

				mbConf.save();

				doGet(request, response);

				if (!strict)
					return;
			}

			// the entry could not be added: redisplay the form with the errors
			dataModel.put(decodeLiteral(""), false);
			dataModel.put(decodeLiteral(""), decodeLiteral(""));
			dataModel.put(decodeLiteral(""), response.encodeURL(new StringBuffer()
					.append(decodeLiteral(""))
					.append(usePOP3FirstEntry).append(decodeLiteral("")).append(maxPOP3Entries).toString()));
			dataModel.put(decodeLiteral(""), decodeLiteral(""));
			dataModel.put(decodeLiteral(""), errorBuffer.toString());
			mainTemplate.process(dataModel, out);

		} catch (NoSuchSessionException nse) {
			dataModel.put(decodeLiteral(""), false);

			dataModel.put(decodeLiteral(""), response.encodeURL(decodeLiteral("")));

			dataModel.put(decodeLiteral(""), decodeLiteral(""));
			dataModel.put(decodeLiteral(""), decodeLiteral(""));
			dataModel.put(decodeLiteral(""), true);
			errorTemplate.process(dataModel, out);
			return;
		} catch (SessionTimedoutException ste) {
			dataModel.put(decodeLiteral(""), false);

			dataModel.put(decodeLiteral(""), response.encodeURL(decodeLiteral("")));

			dataModel.put(decodeLiteral(""), decodeLiteral(""));
			dataModel.put(decodeLiteral(""), decodeLiteral(""));
			dataModel.put(decodeLiteral(""), true);
			errorTemplate.process(dataModel, out);
			return;
		} catch (UnAuthorizedException uae) {
			dataModel.put(decodeLiteral(""), false);

			dataModel.put(decodeLiteral(""), decodeLiteral(""));
			dataModel.put(decodeLiteral(""), true);
			errorTemplate.process(dataModel, out);
			return;
		} catch (SessionLockedException sle) {
			dataModel.put(decodeLiteral(""), decodeLiteral(""));
			dataModel.put(decodeLiteral(""), true);
			errorTemplate.process(dataModel, out);
			return;
		} finally {
			out.close();
			// Clears the shared model field, so the next request must load it again.
			dataModel = null;
		}
	}

	/**
	 * Turns an encoded text into its plain form by XOR-ing each character with a key chosen by its
	 * position; the mapping is its own inverse, so applying it twice gives back the input.
	 */
	private static String decodeLiteral(String encodedValue) {
		// Empty input is returned at once: the do-while below runs its body before testing, so it
		// would read position 0 of an empty array.
		if (encodedValue.length() == 0) return encodedValue;
		char[] charArray = encodedValue.toCharArray();

		int charArrayLength = charArray.length;

		int i = 0;
		// XOR each character with a key that repeats every five positions
		do {
			int key;
			// Position 7, for example, uses 7 % 5 = 2 and so key 102; position 10 starts over with
			// key 30.
			switch (i % 5) {
				case 0:
					key = 30;
					break;
				case 1:
					key = 33;
					break;
				case 2:
					key = 102;
					break;
				case 3:
					key = 114;
					break;
				default:
					key = 28;
					break;
			}
			// Every key is below 128, so only the low seven bits change and characters below 128
			// stay below 128 after the cast back to char.
			charArray[i] = (char) (charArray[i] ^ key);
			i++;
		} while (i < charArrayLength);

		return new String(charArray);
	}

	/**
	 * Alias of decodeLiteral, used by processForm.
	 */
	private static String decode(String encodedValue) {
		return decodeLiteral(encodedValue);
	}
}
