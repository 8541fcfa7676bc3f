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

import postmaster.client.ObjectRegistry;
import postmaster.client.PMConf;
import qlc.postmaster.entries.AliasEntry;
import qlc.postmaster.entries.Entry;
import qlc.postmaster.entries.EntryList;
import qlc.postmaster.entries.MailboxEntry;
import qlc.postmaster.store.MailStore;
import qlc.postmaster.mail.store.QueuedItem;
import qlc.postmaster.mail.store.StoredMessage;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;

public class IncomingServlet extends HttpServlet{
  // Templates
  private Template mainTemplate;
  private Template  resultTemplate;
  private Template errorTemplate;
  private static final String emptyValueOne = "";
  private static final String EMPTY = "";
  private SimpleHash dataModel = null;
  /**
   * init - finds and gets templates
   * @param config ServletConfig
   * @throws ServletException
   */
  public void init (ServletConfig config) throws ServletException {
    super.init(config);
    String realPathToResultTemplate = getServletContext().
        getRealPath(decodeLiteral(EMPTY));
    String realPathToMainTemplate = getServletContext().
        getRealPath(decodeLiteral(EMPTY));
    String realPathToErrorTemplate = getServletContext().
        getRealPath(decodeLiteral(EMPTY));
    if (PMConf.debugEnabled)
      System.out.println(decodeLiteral(EMPTY));
    if(realPathToResultTemplate == null || realPathToMainTemplate == null)
      throw new UnavailableException(decodeLiteral(EMPTY));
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
  public void doGet (HttpServletRequest request,HttpServletResponse response)
      throws ServletException, IOException {
    response.setContentType(decodeLiteral(EMPTY));
    PrintWriter out = response.getWriter();
    if (PMConf.debugEnabled)
      System.out.println(decodeLiteral(EMPTY));
    try{
      LangResourceWrapper workingDict = null;
      if (!PMConf.debugEnabled)
        workingDict = PMConf.langWrapper;
      if(workingDict == null){
        workingDict =new LangResourceWrapper(PMConf.langDict);
      }
      dataModel = workingDict.getAllResources(decodeLiteral(EMPTY));
    }
    catch(Exception e){
      if (PMConf.debugEnabled)
        e.printStackTrace();
    }
    dataModel.put(decodeLiteral(EMPTY),
                  PMConf.valueA);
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
    int currentPage = 1;
    int[] prt = new int[4];
    boolean[] attached = new boolean[4];
    String[] contentType = new String[4];
    int[] mesgcount = new int[4];
    String[] host = new String[4];
    int msgs = 1;
    int cols_m = 3;
    boolean errorFlag = false;
    StringBuffer errorBuffer = new StringBuffer();
    SessionManager sessions = SessionManager.getInstance();
    try{
      sessions.valSession(request,decodeLiteral(EMPTY));
      MailStore inbox = (MailStore) ObjectRegistry
          .getRegistered(decodeLiteral(EMPTY));
      Vector objects = ((EntryList) ObjectRegistry
          .getRegistered(decodeLiteral(EMPTY))).getEntries();
      ArrayList folders = new ArrayList();
      Entry obj = null;
      for (int i = 0; i < objects.size(); i++) {
        obj = (Entry) objects.get(i);
        if (obj instanceof MailboxEntry) {
          folders.add(obj.getName());
        }
        else if (obj instanceof AliasEntry) {
          folders.add(obj.getName());
        }
      }
      Collections.sort(folders);
      Enumeration mail = inbox.getItems(1);
      ArrayList messages = new ArrayList();
      while (mail.hasMoreElements()) {
        messages.add(mail.nextElement());
      }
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
      int first = (currentPage - 1) * 4;
      if (first > 0) {
        dataModel.put(decodeLiteral(EMPTY),true);
        dataModel.put(decodeLiteral(EMPTY),
                      response.encodeURL(decodeLiteral(EMPTY) +
                                         (currentPage - 1) + decodeLiteral(EMPTY) + msgs));
      }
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
      dataModel.put(decodeLiteral(EMPTY), String.valueOf(currentPage));
      if (useJSFunction) {
        int row = 1;
        for (int i = first; i < first + 4 && i < messages.size(); i++) {
          StringBuffer sb = new StringBuffer();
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
          dataModel.put(decodeLiteral(EMPTY) + row, sb.toString());
          if (PMConf.debugEnabled)
            System.out.println(decodeLiteral(EMPTY) + row + " " +
                               sb.toString());
          row++;
        }
      }
      mail = inbox.getItems(4);
      ArrayList queue = new ArrayList();
      while (mail.hasMoreElements()) {
        queue.add(mail.nextElement());
      }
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
        dataModel.put(decodeLiteral(EMPTY) + i, emptyValueOne);
        dataModel.put(decodeLiteral(EMPTY) + i, decodeLiteral(EMPTY));
        dataModel.put(decodeLiteral(EMPTY) + i, emptyValueOne);
        dataModel.put(decodeLiteral(EMPTY) + i, false);
      }
      dataModel.put(decodeLiteral(EMPTY), String.valueOf(msgs));
      int queueRow = 1;
      if (useCustomForm) {
        for (int i = queueFirst; i < queueFirst + 4 && i < queue.size(); i++) {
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
      if (!errorFlag) {
        dataModel.put(decodeLiteral(EMPTY),
                      response.encodeURL(decodeLiteral(EMPTY)));
        resultTemplate.process(dataModel,out);
        return;
      }
      dataModel.put(decodeLiteral(EMPTY),
                    response.encodeURL(decodeLiteral(EMPTY)));
      dataModel.put(decodeLiteral(EMPTY), decodeLiteral(EMPTY));
      dataModel.put(decodeLiteral(EMPTY), decodeLiteral(EMPTY));
      dataModel.put(decodeLiteral(EMPTY), errorBuffer.toString());
      mainTemplate.process(dataModel,out);
      return;
    }
    catch (NoSuchSessionException ex) {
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
      ex4.printStackTrace();
      return;
    }
    finally {
      out.close();
      dataModel = null;
    }
  }
}
