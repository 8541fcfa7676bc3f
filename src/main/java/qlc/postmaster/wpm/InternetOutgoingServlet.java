/*
 * Shows and edits an outgoing mail transfer configuration through FreeMarker pages. Every request
 * first fills the shared templateData map with localized resources and checks the session through
 * SessionManager. It then reads the single MailTransfer held in mailTransfer to fill the page
 * model before processing pageTemplate. POST requests choose handlers by the prefix of one request
 * parameter; the handlers change domains, host and port, authentication, retention and range
 * settings, call save, and reject bad input with ValidationFailureException, which is rendered on
 * validationErrorTemplate. The domain picked by a selection request is kept in selectedEntry, so a
 * replace request only works after a selection request.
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
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.MailTransfer;
import qlc.postmaster.framework.schedule.TransferManager;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.util.Utils;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;
import qlc.qsm.wpm.ValidationFailureException;

/**
 * doGet and doPost are synchronized on the servlet instance because templateData and selectedEntry
 * are instance fields that the helpers read and overwrite. Without the lock, one request could
 * replace or null the map while another request is still filling it.
 */
public class InternetOutgoingServlet extends HttpServlet {
  
  /**
   * These are parsed once in init and shared by all requests: pageTemplate renders the settings
   * page, validationErrorTemplate shows rejected input and sessionErrorTemplate shows session
   * failures.
   */
  private Template pageTemplate;
  private Template validationErrorTemplate;
  private Template sessionErrorTemplate;
  /**
   * Holds the domain chosen by handleSelection across requests. replaceEntry needs it to be set
   * and clears it after saving, and addEntry adds only while it is null.
   */
  private String selectedEntry = null;
  /**
   * Holds the page model for the request in progress. It is built from language resources at the
   * start of doGet and doPost, read by the helpers to look up localized error messages, and set to
   * null in each finally block, so the helpers only work while a request has filled it.
   */
  private SimpleHash templateData = null;
  /**
   * Filled once per servlet instance: the registered TransferManager is fetched from
   * PostMasterBootstrap and one transfer is taken from it. All handlers edit this one object in
   * memory and make their changes durable by calling save.
   */
  MailTransfer mailTransfer = (MailTransfer)((TransferManager)PostMasterBootstrap.getRegistered(decodeString(""))).getTransfer(decodeString(""));
  private static final String DEFAULT_VALUE = "";
  private static final String EMPTY_VALUE = "";

  /**
   * Resolves three template paths inside the web application with getRealPath and parses one
   * FreeMarker template from each. An IOException becomes UnavailableException, which tells the
   * container the servlet cannot serve requests.
   */
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    String file1 = getServletContext().getRealPath(decodeString(""));
    String file2 = getServletContext().getRealPath(decodeString(""));
    String file3 = getServletContext().getRealPath(decodeString(""));
    try {
      pageTemplate = new Template(file1);
      validationErrorTemplate = new Template(file2);
      sessionErrorTemplate = new Template(file3);
    } catch(IOException e) {
      throw new UnavailableException(this, decodeString("") + e.toString());
    }
  }

  /**
   * Only reads settings: after the session check it copies the current transfer settings into
   * templateData and renders pageTemplate, and it never changes mailTransfer.
   */
  public synchronized void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    
      res.setContentType(decodeString(""));
      // The writer wraps the raw output stream with buffering, so the page reaches the client when
      // the writer is flushed or closed in the finally block.
      PrintWriter out = new PrintWriter(res.getOutputStream());
      try {
        LangResourceWrapper lrw = null;
        // Outside debug mode the shared PMConf.langWrapper is reused, and a wrapper is only built
        // when none is shared. In debug mode a new wrapper is built from PMConf.langDict on every
        // request. Any failure here is printed in debug mode and otherwise ignored.
        if(!PMConf.debugEnabled){
          lrw = PMConf.langWrapper;
          if(lrw == null) {
            lrw = new LangResourceWrapper(PMConf.langDict);
          }
        }else lrw = new LangResourceWrapper(PMConf.langDict);
        templateData = lrw.getAllResources(decodeString(""));
      }catch(Exception e){if(PMConf.debugEnabled)e.printStackTrace();}
      // The global template value goes into every page model, including the error pages rendered
      // by the catch blocks below.
      templateData.put(decodeString(""), PMConf.globalTemplateValue);
  
    
    
    SessionManager sessionMgr = SessionManager.getInstance();
    try{
      // Throws one of the four session exceptions caught below. When it does, no transfer setting
      // is read and only the session error page is rendered.
      sessionMgr.valSession(req, decodeString(""));

     
      String email = mailTransfer.getEmail();
      String port = Integer.toString(mailTransfer.getPort());
      String host = mailTransfer.getHost();
      String username = mailTransfer.getUsername();
      boolean ssltls = mailTransfer.isSslTls();
      boolean smtpauth = mailTransfer.isSmtpAuth();
  
      // Each domain is written between the same leading and trailing text, so [a.com, b.org]
      // becomes lead+a.com+trail+lead+b.org+trail. An empty list yields an empty string. The loop
      // ends through the break once the iterator is exhausted.
      StringBuffer domains = new StringBuffer();
      Iterator it = mailTransfer.getDomains().iterator();
      boolean doContinue = true;
      while(doContinue){
        if(it.hasNext()){
          String currDomain = (String)it.next();
          domains.append(decodeString("")).append(currDomain);
          domains.append(decodeString(""));
        }else{
          doContinue = false;
          break;
        }
      }
      String domainsString = new String(domains);
      
      // The four range bounds are shown as decimal strings, and isModeEnabled tells the page
      // whether range mode 2 is the active one.
      int deliveryAttempts = mailTransfer.getSecondRangeLow();
      int deliveryRetries = mailTransfer.getSecondRangeHigh();
      int idleTimeout = mailTransfer.getFirstRangeLow();
      int maxtasks = mailTransfer.getFirstRangeHigh();
      boolean enableTls = isModeEnabled();
      
      templateData.put(decodeString(""), new SimpleScalar(email));
      templateData.put(decodeString(""), new SimpleScalar(port));
      templateData.put(decodeString(""), new SimpleScalar(host));
      templateData.put(decodeString(""), new SimpleScalar(username));
      templateData.put(decodeString(""), new SimpleScalar(ssltls));
      templateData.put(decodeString(""), new SimpleScalar(smtpauth));
      templateData.put(decodeString(""), domainsString);
      templateData.put(decodeString(""), new SimpleScalar(new Integer(deliveryAttempts).toString()));
      templateData.put(decodeString(""), new SimpleScalar(new Integer(deliveryRetries).toString()));
      templateData.put(decodeString(""), new SimpleScalar(new Integer(idleTimeout).toString()));
      templateData.put(decodeString(""), new SimpleScalar(new Integer(maxtasks).toString()));
      templateData.put(decodeString(""), new SimpleScalar(enableTls));
  
      // Retention settings: here the count is shown as its decimal value, including 0, and the
      // expire mode becomes a single boolean that is true only for mode 2.
      boolean enableDKIM = mailTransfer.isRetainEnabled();
      String dkimSelector = Integer.toString(mailTransfer.getRetainCount());
      int dkimExpire = mailTransfer.getExpireMode();
      boolean enableIdentity = mailTransfer.isOptionEnabled();
      
      templateData.put(decodeString(""), new SimpleScalar(enableDKIM));
      templateData.put(decodeString(""), new SimpleScalar(dkimSelector));
      if(dkimExpire == 2)
        templateData.put(decodeString(""), new SimpleScalar(true));
      else
        templateData.put(decodeString(""), new SimpleScalar(false));
      templateData.put(decodeString(""), new SimpleScalar(enableIdentity));
      
      templateData.put(decodeString(""), res.encodeURL(decodeString("")));
  
      pageTemplate.process(templateData, out);
      
    }catch(NoSuchSessionException e){
      // NoSuchSessionException and SessionTimedoutException fill the same five entries, including
      // an encoded URL, before the session error page is rendered.
      templateData.put(decodeString(""), false);
      templateData.put(decodeString(""), res.encodeURL(decodeString("")));
      templateData.put(decodeString(""), decodeString(""));
      templateData.put(decodeString(""), decodeString(""));
      templateData.put(decodeString(""), true);
      sessionErrorTemplate.process(templateData, out);
    }catch(SessionTimedoutException e){
      templateData.put(decodeString(""), false);
      templateData.put(decodeString(""), res.encodeURL(decodeString("")));
      templateData.put(decodeString(""), decodeString(""));
      templateData.put(decodeString(""), decodeString(""));
      templateData.put(decodeString(""), true);
      sessionErrorTemplate.process(templateData, out);
    }catch(UnAuthorizedException e) {
      // Unauthorized and locked sessions put no URL, only a message and flags, before the same
      // error page.
      templateData.put(decodeString(""), false);
      templateData.put(decodeString(""), decodeString(""));
      templateData.put(decodeString(""), true);
      sessionErrorTemplate.process(templateData, out);
    }catch(SessionLockedException e){
     templateData.put(decodeString(""), decodeString(""));
      templateData.put(decodeString(""), true);
      sessionErrorTemplate.process(templateData, out);
    }finally{
      // Runs on every path, including when template processing throws. The writer is closed, which
      // flushes the page, and the map is dropped so the next request starts from fresh resources.
      out.close();
      templateData = null;
    }
  }
  
  /**
   * Applies the changes chosen by a request parameter, then renders the page with the settings as
   * they stand afterwards. A ValidationFailureException from any handler stops the handlers after
   * it, skips the normal page and shows validationErrorTemplate instead.
   */
  public synchronized void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    
    SessionManager sessionMgr = SessionManager.getInstance();
    res.setContentType(decodeString(""));
    PrintWriter out = new PrintWriter(res.getOutputStream());
    
    try {
      LangResourceWrapper lrw = null;
      if(!PMConf.debugEnabled){
        lrw = PMConf.langWrapper;
        if(lrw == null) {
          lrw = new LangResourceWrapper(PMConf.langDict);
        }
      }else lrw = new LangResourceWrapper(PMConf.langDict);
      templateData = lrw.getAllResources(decodeString(""));
    }catch(Exception e){if(PMConf.debugEnabled)e.printStackTrace();}
    templateData.put(decodeString(""), PMConf.globalTemplateValue);
    
    
      try {
        sessionMgr.valSession(req, decodeString(""));
        
        String whatToDo = req.getParameter(decodeString(""));
        // the selection handler renders the page itself
        if(whatToDo.startsWith(decodeString(""))){
          handleSelection(req, res);
          // The return still passes through the finally below, which closes this method's writer
          // and clears templateData again after handleSelection has done the same.
          return;
        }
        // These tests are not chained with else, so every handler whose prefix matches the action
        // runs, in this order.
        if(whatToDo.startsWith(decodeString("")))
          replaceEntry(req, res);
        if(whatToDo.startsWith(decodeString("")))
          addEntry(req, res);
        if(whatToDo.startsWith(decodeString("")))
          removeEntry(req, res);
        if(whatToDo.startsWith(decodeString("")))
          updateSettings(req, res);
        if(whatToDo.startsWith(decodeString("")))
          updateOptions(req, res);
        
        // These values are read after the handlers ran, so the rendered page reflects what they
        // just changed.
        int deliveryAttempts = mailTransfer.getSecondRangeLow();
        int deliveryRetries = mailTransfer.getSecondRangeHigh();
        int idleTimeout = mailTransfer.getFirstRangeLow();
        int maxtasks = mailTransfer.getFirstRangeHigh();
        boolean enableTls = isModeEnabled();
  
        String email = mailTransfer.getEmail();
        String port = Integer.toString(mailTransfer.getPort());
        String host = mailTransfer.getHost();
        String username = mailTransfer.getUsername();
        boolean ssltls = mailTransfer.isSslTls();
        boolean smtpauth = mailTransfer.isSmtpAuth();
  
        StringBuffer domains = new StringBuffer();
        Iterator it = mailTransfer.getDomains().iterator();
        boolean doContinue = true;
        while(doContinue){
          if(it.hasNext()){
            String currDomain = (String)it.next();
            domains.append(decodeString("")).append(currDomain).append(decodeString(""));
          }else{
            doContinue = false;
            break;
          }
        }
        String domainsString = new String(domains);
        
        templateData.put(decodeString(""), new SimpleScalar(email));
        templateData.put(decodeString(""), new SimpleScalar(port));
        templateData.put(decodeString(""), new SimpleScalar(host));
        templateData.put(decodeString(""), new SimpleScalar(username));
        templateData.put(decodeString(""), new SimpleScalar(ssltls));
        templateData.put(decodeString(""), new SimpleScalar(smtpauth));
        templateData.put(decodeString(""), domainsString);
        templateData.put(decodeString(""), new SimpleScalar(new Integer(deliveryAttempts).toString()));
        templateData.put(decodeString(""), new SimpleScalar(new Integer(deliveryRetries).toString()));
        templateData.put(decodeString(""), new SimpleScalar(new Integer(idleTimeout).toString()));
        templateData.put(decodeString(""), new SimpleScalar(new Integer(maxtasks).toString()));
        templateData.put(decodeString(""), new SimpleScalar(enableTls));
  
        boolean enableDKIM = mailTransfer.isRetainEnabled();
        String dkimSelector = Integer.toString(mailTransfer.getRetainCount());
        // Unlike doGet and handleSelection, this path shows a retain count of 0 as a single space:
        // count 0 gives " " and count 7 gives "7".
        if(mailTransfer.getRetainCount() == 0)
            dkimSelector = " ";
        else
            dkimSelector = "" + mailTransfer.getRetainCount();
        int dkimExpire = mailTransfer.getExpireMode();
        boolean enableIdentity = mailTransfer.isOptionEnabled();
        
        templateData.put(decodeString(""), new SimpleScalar(enableDKIM));
        templateData.put(decodeString(""), new SimpleScalar(dkimSelector));
        if(dkimExpire == 2)
          templateData.put(decodeString(""), new SimpleScalar(true));
        else
          templateData.put(decodeString(""), new SimpleScalar(false));
        templateData.put(decodeString(""), new SimpleScalar(enableIdentity));
        
        
        templateData.put(decodeString(""), res.encodeURL(decodeString("")));
  
        pageTemplate.process(templateData, out);
        
      } catch(NoSuchSessionException e){
        templateData.put(decodeString(""), false);
        templateData.put(decodeString(""), res.encodeURL(decodeString("")));
        templateData.put(decodeString(""), decodeString(""));
        templateData.put(decodeString(""), decodeString(""));
        templateData.put(decodeString(""), true);
        sessionErrorTemplate.process(templateData, out);
      }catch(SessionTimedoutException e){
        templateData.put(decodeString(""), false);
        templateData.put(decodeString(""), res.encodeURL(decodeString("")));
        templateData.put(decodeString(""), decodeString(""));
        templateData.put(decodeString(""), decodeString(""));
        templateData.put(decodeString(""), true);
        sessionErrorTemplate.process(templateData, out);
      }catch(UnAuthorizedException e){
        templateData.put(decodeString(""), false);
        templateData.put(decodeString(""), decodeString(""));
        templateData.put(decodeString(""), true);
        sessionErrorTemplate.process(templateData, out);
      }catch(SessionLockedException e){
        templateData.put(decodeString(""), decodeString(""));
        templateData.put(decodeString(""), true);
        sessionErrorTemplate.process(templateData, out);
      }catch(ValidationFailureException e){
        templateData.put(decodeString(""), false);
        templateData.put(decodeString(""), decodeString(""));
        templateData.put(decodeString(""), res.encodeURL(decodeString("")));
        // The cause is the text after the first colon of the exception's toString. For "X: Bad
        // host" that is " Bad host", keeping its leading space. With no colon, indexOf gives -1
        // and substring(0) keeps the whole string.
        int index = e.toString().indexOf(':');
        String cause = e.toString().substring(index + 1);
        templateData.put(decodeString(""), cause);
        validationErrorTemplate.process(templateData, out);
      }finally{
        out.close();
        templateData = null;
      }
    
  }

  /**
   * Records the domain picked in the list and renders the page with that domain set apart: it is
   * stored in selectedEntry, put into the model and left out of the rendered domain list. A
   * missing or empty choice throws ValidationFailureException, which is caught here rather than in
   * doPost, so this method itself renders either the page or the validation error page.
   */
  private void handleSelection(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
  
    PrintWriter out = new PrintWriter(res.getOutputStream());
    try{
      selectedEntry = req.getParameter(decodeString(""));
      if(selectedEntry == null){
        String message = null;
        try{
          // Each rejection looks up its text in templateData. A TemplateModelException while
          // reading it leaves the message null, and the exception is thrown anyway.
          message = (((SimpleScalar)templateData.get(decodeString(""))).getAsString());
        }catch(TemplateModelException e){if(PMConf.debugEnabled)e.printStackTrace();}
        throw new ValidationFailureException(message);
      }else if(selectedEntry.equals("")){
        // An empty choice also clears any earlier selection, so a later replace request is
        // rejected until a new selection is made.
        selectedEntry = null;
        String message = null;
        try{
          message = (((SimpleScalar)templateData.get(decodeString(""))).getAsString());
        }catch(TemplateModelException e){if(PMConf.debugEnabled)e.printStackTrace();}
        throw new ValidationFailureException(message);
      }else selectedEntry = selectedEntry.trim();
      templateData.put(decodeString(""), new SimpleScalar(selectedEntry));
    
      res.setContentType(decodeString(""));
      String email = mailTransfer.getEmail();
      String port = Integer.toString(mailTransfer.getPort());
      String host = mailTransfer.getHost();
      String username = mailTransfer.getUsername();
      boolean ssltls = mailTransfer.isSslTls();
      boolean smtpauth = mailTransfer.isSmtpAuth();
  
      StringBuffer domains = new StringBuffer();
      Iterator it = mailTransfer.getDomains().iterator();
      boolean doContinue = true;
      while(doContinue){
        if(it.hasNext()){
          String currDomain = (String)it.next();
          // the selected entry is left out of the list
          if(selectedEntry != null){
            // The comparison ignores case, so selecting A.com also hides a.com from the list.
            if(!currDomain.equalsIgnoreCase(selectedEntry))
              domains.append(decodeString("")).append(currDomain).append(decodeString(""));
          }else
            domains.append(decodeString("")).append(currDomain).append(decodeString(""));
        }else{
          doContinue = false;
          break;
        }
      }
      String domainsString = new String(domains);
      
      templateData.put(decodeString(""), new SimpleScalar(email));
      templateData.put(decodeString(""), new SimpleScalar(port));
      templateData.put(decodeString(""), new SimpleScalar(host));
      templateData.put(decodeString(""), new SimpleScalar(username));
      templateData.put(decodeString(""), new SimpleScalar(ssltls));
      templateData.put(decodeString(""), new SimpleScalar(smtpauth));
      templateData.put(decodeString(""), domainsString);
      
      // No range values are put into the model on this path, unlike doGet and doPost.
      boolean enableDKIM = mailTransfer.isRetainEnabled();
      String dkimSelector = Integer.toString(mailTransfer.getRetainCount());
      int dkimExpire = mailTransfer.getExpireMode();
      boolean enableIdentity = mailTransfer.isOptionEnabled();
      
      templateData.put(decodeString(""), new SimpleScalar(enableDKIM));
      templateData.put(decodeString(""), new SimpleScalar(dkimSelector));
      if(dkimExpire == 2)
        templateData.put(decodeString(""), new SimpleScalar(true));
      else
        templateData.put(decodeString(""), new SimpleScalar(false));
      templateData.put(decodeString(""), new SimpleScalar(enableIdentity));
      
      
      templateData.put(decodeString(""), res.encodeURL(decodeString("")));
  
      pageTemplate.process(templateData, out);
      
    }catch(ValidationFailureException e){
      templateData.put(decodeString(""), false);
      templateData.put(decodeString(""), decodeString(""));
      templateData.put(decodeString(""), res.encodeURL(decodeString("")));
      int index = e.toString().indexOf(':');
      String cause = e.toString().substring(index + 1);
      templateData.put(decodeString(""), cause);
      validationErrorTemplate.process(templateData, out);
    }finally{
      out.close();
      templateData = null;
    }
  }
  
  /**
   * Swaps the domain chosen earlier by handleSelection for the submitted one. It requires a prior
   * selection and a non-empty new value. The selection is cleared only after save, so a request
   * rejected for an empty new value keeps the selection for a retry.
   */
  private void replaceEntry(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    String newEntry = req.getParameter(decodeString(""));
    if(selectedEntry == null){
      String message = null;
      try{
        message = (((SimpleScalar)templateData.get(decodeString(""))).getAsString());
      }catch(TemplateModelException e){if(PMConf.debugEnabled)e.printStackTrace();}
      throw new ValidationFailureException(message);
    }else if(selectedEntry.equals("")){
      selectedEntry = null;
      String message = null;
      try{
        message = (((SimpleScalar)templateData.get(decodeString(""))).getAsString());
      }catch(TemplateModelException e){if(PMConf.debugEnabled)e.printStackTrace();}
      throw new ValidationFailureException(message);
    }else if(newEntry.length() == 0){
      String message = null;
      try{
        message = (((SimpleScalar)templateData.get(decodeString(""))).getAsString());
      }catch(TemplateModelException e){if(PMConf.debugEnabled)e.printStackTrace();}
      throw new ValidationFailureException(message);
    }else newEntry = newEntry.trim();
    ArrayList newDomains = mailTransfer.getDomains();
    // The old entry is removed before the duplicate check, so replacing a.com with a.com keeps one
    // copy: [a.com, b.org] loses a.com, indexOf gives -1, and the list becomes [b.org, a.com]. A
    // new value already present elsewhere is not added twice.
    newDomains.remove(selectedEntry);
    mailTransfer.setDomains(newDomains);
    int index = newDomains.indexOf(newEntry);
    if(index == -1)
      newDomains.add(newEntry);
    mailTransfer.save();
    selectedEntry = null;
  }
  
  /**
   * Appends a trimmed domain unless it is empty, already listed with exactly the same text, or a
   * selection is pending in selectedEntry. With a pending selection nothing is changed and nothing
   * is saved.
   */
  private void addEntry(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
  
    String newEntry = req.getParameter(decodeString("")).trim();
    if(newEntry.length() == 0){
      String message = null;
      try{
        message = (((SimpleScalar)templateData.get(decodeString(""))).getAsString());
      }catch(TemplateModelException e){if(PMConf.debugEnabled)e.printStackTrace();}
      throw new ValidationFailureException(message);
    }
    if(newEntry.length() != 0 && selectedEntry == null){
      ArrayList newDomains = mailTransfer.getDomains();
      // indexOf uses equals, so the duplicate check is case sensitive: a.com and A.com can both be
      // listed.
      int index = newDomains.indexOf(newEntry);
      if(index == -1)
        newDomains.add(newEntry);
      mailTransfer.setDomains(newDomains);
      mailTransfer.save();
    }
  }
  
  /**
   * Removes the first list element equal to the trimmed parameter. The match is case sensitive,
   * and a value not in the list leaves the list unchanged, though save is still called.
   */
  private void removeEntry(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException, ValidationFailureException {
    String deleteDomain = req.getParameter(decodeString(""));
    if(deleteDomain == null){
      String message = null;
      try{
        message = (((SimpleScalar)templateData.get(decodeString(""))).getAsString());
      }catch(TemplateModelException e){if(PMConf.debugEnabled)e.printStackTrace();}
      throw new ValidationFailureException(message);
    }else if(deleteDomain.equals("")){
      String message = null;
      try{
        message = (((SimpleScalar)templateData.get(decodeString(""))).getAsString());
      }catch(TemplateModelException e){if(PMConf.debugEnabled)e.printStackTrace();}
      throw new ValidationFailureException(message);
    }else deleteDomain = deleteDomain.trim();
    ArrayList newDomains = mailTransfer.getDomains();
    newDomains.remove(deleteDomain);
    mailTransfer.setDomains(newDomains);
    mailTransfer.save();
  }
  
  /**
   * Applies the delivery form. A mode parameter chooses between the branch that calls
   * setDirectDelivery(true) and the branch that calls setDirectDelivery(false). Host, port,
   * authentication and credentials are set next, and updateRange handles the range fields and the
   * save. Each setter changes mailTransfer at once, so a later rejection leaves earlier changes in
   * memory but unsaved.
   */
  private void updateSettings(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException, ValidationFailureException {
    
    String retries = req.getParameter(decodeString(""));
    
    String idle = req.getParameter(decodeString("")).trim();
    String deliverytasks = req.getParameter(decodeString("")).trim();
    
    // This default port is kept when the mode parameter matches neither branch. The host and port
    // below are still written, so setPort(25) runs in that case.
    int maxtasks = 25;
    // The direct branch needs at least one listed domain and a numeric port field, but it does not
    // check the host field, which is still stored below even when empty.
    if(retries.equalsIgnoreCase(decodeString(""))){
      
      ArrayList email = mailTransfer.getDomains();
      if(email != null && email.size() > 0){
        try{
          maxtasks = Integer.parseInt(deliverytasks);
        }catch(NumberFormatException e){
          String message = null;
          try{
            message = (((SimpleScalar)templateData.get(decodeString(""))).getAsString());
          }catch(TemplateModelException t){if(PMConf.debugEnabled)t.printStackTrace();}
          throw new ValidationFailureException(message);
        }
        mailTransfer.setDirectDelivery(true);
      }else{
        String message = null;
        try{
          message = (((SimpleScalar)templateData.get(decodeString(""))).getAsString());
        }catch(TemplateModelException e){if(PMConf.debugEnabled)e.printStackTrace();}
        throw new ValidationFailureException(message);
      }
      
    } else if(retries.equalsIgnoreCase(decodeString(""))){
      // The relay branch checks a non-empty host, then a non-empty port, then
      // Validator.validateHost, in that order, so the first rule that fails chooses the message.
      if(idle.length() == 0){
        String message = null;
        try{
          message = (((SimpleScalar)templateData.get(decodeString(""))).getAsString());
        }catch(TemplateModelException e){if(PMConf.debugEnabled)e.printStackTrace();}
        throw new ValidationFailureException(message);
      }
      if(deliverytasks.length() == 0){
        String message = null;
        try{
          message = (((SimpleScalar)templateData.get(decodeString(""))).getAsString());
        }catch(TemplateModelException e){if(PMConf.debugEnabled)e.printStackTrace();}
        throw new ValidationFailureException(message);
      }
      boolean host = Validator.validateHost(idle);
      if(!host){
        String message = null;
        try{
          message = (((SimpleScalar)templateData.get(decodeString(""))).getAsString());
        }catch(TemplateModelException e){if(PMConf.debugEnabled)e.printStackTrace();}
        throw new ValidationFailureException(message);
      }
      // Any text Integer.parseInt accepts becomes the port: "587" gives 587, while "58 7" is
      // rejected.
      try{
        maxtasks = Integer.parseInt(deliverytasks);
      }catch(NumberFormatException e){
        String message = null;
        try{
          message = (((SimpleScalar)templateData.get(decodeString(""))).getAsString());
        }catch(TemplateModelException t){if(PMConf.debugEnabled)t.printStackTrace();}
        throw new ValidationFailureException(message);
      }
      mailTransfer.setDirectDelivery(false);
    }
    // Runs after either branch: idle holds the host text and maxtasks holds the parsed port.
    mailTransfer.setHost(idle);
    mailTransfer.setPort(maxtasks);
  
    String remail = req.getParameter(decodeString("")).trim();
    String rhost = req.getParameter(decodeString("")).trim();
    String withauth = req.getParameter(decodeString(""));
    // Without the authentication checkbox, authentication is turned off but the username and
    // password fields are still stored. With it, both fields must be non-empty.
    if(withauth == null){
      mailTransfer.setSmtpAuth(false);
    }else{
      if(remail.length() == 0){
        String message = null;
        try{
          message = (((SimpleScalar)templateData.get(decodeString(""))).getAsString());
        }catch(TemplateModelException e){if(PMConf.debugEnabled)e.printStackTrace();}
        throw new ValidationFailureException(message);
      } else if(rhost.length() == 0){
        String message = null;
        try{
          message = (((SimpleScalar)templateData.get(decodeString(""))).getAsString());
        }catch(TemplateModelException e){if(PMConf.debugEnabled)e.printStackTrace();}
        throw new ValidationFailureException(message);
      } else {
        mailTransfer.setSmtpAuth(true);
      }
    }
    mailTransfer.setUsername(remail);
    mailTransfer.setPassword(rhost);
    // updateRange calls save on every path that returns normally, which also persists the settings
    // made above.
    updateRange(req, res);
    
  }
  
  /**
   * Applies the retention and option fields and saves once at the end, after every check has
   * passed.
   */
  private void updateOptions(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException, ValidationFailureException {
    String number = req.getParameter(decodeString("")).trim();
    String retain = req.getParameter(decodeString(""));
    if(retain == null){
      mailTransfer.setRetainEnabled(false);
    }else{
      if(number.length() == 0){
        String message = null;
        try{
          message = (((SimpleScalar)templateData.get(decodeString(""))).getAsString());
        }catch(TemplateModelException e){if(PMConf.debugEnabled)e.printStackTrace();}
        throw new ValidationFailureException(message);
      }
      mailTransfer.setRetainEnabled(true);
    }
    // The count is parsed even when retention is off. With retention off and an empty field,
    // parseInt("") throws and the whole form is rejected.
    try{
      int nbr = Integer.parseInt(number);
      mailTransfer.setRetainCount(nbr);
    }catch(NumberFormatException e){
      String message = null;
      try{
        message = (((SimpleScalar)templateData.get(decodeString(""))).getAsString());
      }catch(TemplateModelException t){if(PMConf.debugEnabled)t.printStackTrace();}
      throw new ValidationFailureException(message);
    }
    
    // Two separate tests map the expire choice to mode 2 or mode 1. A value matching neither
    // leaves the current mode unchanged.
    String expire = req.getParameter(decodeString(""));
    if(expire.equalsIgnoreCase(decodeString(""))){
      mailTransfer.setExpireMode(2);
    }
    if(expire.equalsIgnoreCase(decodeString(""))){
      mailTransfer.setExpireMode(1);
    }
    // The option is on exactly when its parameter is present, whatever its value, as with an HTML
    // checkbox.
    String enabled = req.getParameter(decodeString(""));
    if(enabled != null){
      mailTransfer.setOptionEnabled(true);
    }else
      mailTransfer.setOptionEnabled(false);
    mailTransfer.save();
  }

  /**
   * Returns true only when the transfer's range mode is 2, the mode that updateRange sets for the
   * second bound pair.
   */
  public boolean isModeEnabled(){
    boolean enabled = false;
    int pmMode = mailTransfer.getRangeMode();
    if(pmMode == 2)
      enabled = true;
    return enabled;
  }
  
  /**
   * Validates and stores one of two bound pairs, using the current bounds as defaults, so a bound
   * whose parameter is absent keeps its stored value. One selector value updates the second pair
   * and sets range mode 2; any other value updates the first pair and sets mode 1. When the
   * leading parameter is missing, the transfer is only saved.
   */
  public void updateRange(HttpServletRequest req, HttpServletResponse res) throws ValidationFailureException {
    mailTransfer.getRangeMode();
    int deliveryAttempts = mailTransfer.getSecondRangeLow();
    int deliveryRetries = mailTransfer.getSecondRangeHigh();
    int idleTimeout = mailTransfer.getFirstRangeLow();
    int maxtasks = mailTransfer.getFirstRangeHigh();
    isModeEnabled();
    
    if(PMConf.debugEnabled)System.out.println(decodeString(""));
    
    String confirm = req.getParameter(decodeString(""));
    if(confirm == null){
      mailTransfer.save();
      return;
    }else{
      confirm = req.getParameter(decodeString(""));
    }
    // Second pair: each bound is replaced only if its parameter is present. A non-numeric value is
    // rejected with a message passed through Utils.replaceMessageString together with the rejected
    // text.
    if(confirm.equalsIgnoreCase(decodeString(""))){
      String settingsDeliveryAttempts = req.getParameter(decodeString(""));
      if(settingsDeliveryAttempts != null){
        String str = req.getParameter(decodeString(""));
        if(PMConf.debugEnabled)System.out.println(decodeString("") + str + decodeString(""));
        try{
          int value = Integer.parseInt(str);
          deliveryAttempts = value;
        }catch(NumberFormatException e){
          String message = null;
          try{
            message = (((SimpleScalar)templateData.get(decodeString(""))).getAsString());
            message = Utils.replaceMessageString(message, str);
          }catch(TemplateModelException t){if(PMConf.debugEnabled)t.printStackTrace();}
          throw new ValidationFailureException(message);
        }
      }
      settingsDeliveryAttempts = req.getParameter(decodeString(""));
      if(settingsDeliveryAttempts != null){
        String str = req.getParameter(decodeString(""));
        if(PMConf.debugEnabled)System.out.println(decodeString("") + str + decodeString(""));
        try{
          int value = Integer.parseInt(str);
          deliveryRetries = value;
        }catch(NumberFormatException e){
          String message = null;
          try{
            message = (((SimpleScalar)templateData.get(decodeString(""))).getAsString());
            message = Utils.replaceMessageString(message, str);
          }catch(TemplateModelException t){if(PMConf.debugEnabled)t.printStackTrace();}
          throw new ValidationFailureException(message);
        }
      }
      // The low bound must be strictly below the high one: 3 and 5 are accepted, while 5 and 5 are
      // rejected.
      if(deliveryAttempts >= deliveryRetries){
        String message = null;
        try{
          message = (((SimpleScalar)templateData.get(decodeString(""))).getAsString());
        }catch(TemplateModelException e){if(PMConf.debugEnabled)e.printStackTrace();}
        throw new ValidationFailureException(message);
      }
      mailTransfer.setRangeMode(2);
      mailTransfer.setSecondRangeLow(deliveryAttempts);
      mailTransfer.setSecondRangeHigh(deliveryRetries);
      mailTransfer.save();
      return;
    }
    // First pair: this is reached for any other selector value, and the bounds follow the same
    // parse rules as above.
    confirm = req.getParameter(decodeString(""));
    if(confirm != null){
      int deliveryAttemptsTls = 0;
      String str = req.getParameter(decodeString(""));
      if(PMConf.debugEnabled)System.out.println(decodeString("") + str + decodeString(""));
      try{
        deliveryAttemptsTls = Integer.parseInt(str);
      }catch(NumberFormatException e){
        String message = null;
        try{
          message = (((SimpleScalar)templateData.get(decodeString(""))).getAsString());
          message = Utils.replaceMessageString(message, str);
        }catch(TemplateModelException t){if(PMConf.debugEnabled)t.printStackTrace();}
        throw new ValidationFailureException(message);
      }
      idleTimeout = deliveryAttemptsTls;
    }
    confirm = req.getParameter(decodeString(""));
    if(confirm != null){
      int maxTasks = 0;
      String str = req.getParameter(decodeString(""));
      if(PMConf.debugEnabled)System.out.println(decodeString("") + str + decodeString(""));
      try{
        maxTasks = Integer.parseInt(str);
      }catch(NumberFormatException e){
        String message = null;
        try{
          message = (((SimpleScalar)templateData.get(decodeString(""))).getAsString());
          message = Utils.replaceMessageString(message, str);
        }catch(TemplateModelException t){if(PMConf.debugEnabled)t.printStackTrace();}
        throw new ValidationFailureException(message);
      }
      maxtasks = maxTasks;
    }
    // Equal bounds are allowed here: 5 and 5 pass and 6 and 5 fail, unlike the strict check on the
    // second pair.
    if(idleTimeout > maxtasks){
      String message = null;
      try{
        message = (((SimpleScalar)templateData.get(decodeString(""))).getAsString());
      }catch(TemplateModelException e){if(PMConf.debugEnabled)e.printStackTrace();}
      throw new ValidationFailureException(message);
    }
    // The mode and bounds are set only after all checks pass, so a rejected form leaves the stored
    // range unchanged.
    mailTransfer.setRangeMode(1);
    mailTransfer.setFirstRangeLow(idleTimeout);
    mailTransfer.setFirstRangeHigh(maxtasks);
    mailTransfer.save();
  }

  /**
   * Returns a copy of the text with each character XORed with a value chosen by its index modulo
   * 5, as the expression below shows; index 7 gives 7 % 5 = 2 and so uses the third choice. Since
   * XOR undoes itself, applying the method twice returns the input. Empty input is returned as is.
   */
  private static String decodeString(String in){
    if (in.length() == 0) return in;
    char[] ch = in.toCharArray();
    int len = ch.length;
    int count = 0;
    // strings of length 0 or 1 get their first character decoded before the bound check
    boolean con = len > 1;
    // The loop alternates between a bound check while con is true and transforming one character
    // while con is false, so every character is transformed exactly once before count reaches len.
    while(true){
      if(con){
        if(count >= len)
          return new String(ch);
        con = false;
        continue;
      }
      ch[count] = (char)(ch[count] ^ (count % 5 == 0?15:count % 5 == 1?2:count % 5 == 2?57:count % 5 == 3?49:101));
      count = count + 1;
      con = true;
    }
  }
}
