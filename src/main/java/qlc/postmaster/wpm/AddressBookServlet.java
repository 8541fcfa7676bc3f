/*
 * Shows and edits a user's address book through FreeMarker templates. init resolves and loads
 * three templates (list, form, error) into fields shared by all requests, while each request
 * builds its own data model. doGet loads the language strings and validates the session, then
 * picks a book from the logged-in user and a request parameter and turns its entries into a list
 * of hashes for the list template, along with encoded navigation links. doPost validates the
 * session, removes every address posted under a marked parameter name, saves the book and hands
 * the same request to doGet to redraw the list. Session failures render the error template
 * instead.
 */
package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleList;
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
import javax.servlet.http.HttpSession;

import postmaster.client.PMConf;
import qlc.postmaster.wpm.addressbook.AddressBook;
import qlc.postmaster.wpm.addressbook.AddressBookManager;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.util.Utils;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;

/** Template-based web servlet for managing Address Books
  */

public class AddressBookServlet extends HttpServlet {
  
  /** Data model handed to the templates */
  private SimpleHash dataModel = null;
  
  /** Template used for display */
  private Template formTemplate;
  
  /** Template used for displaying the address list */
  private Template listTemplate;
  
  /**Template used for displaying error messages */
  private Template errorTemplate;
  
  private static final String defaultValue = "";
  private static final String placeholderValue = "";
  /**
   * Runs once before any request. Every template path is resolved through the servlet context, and
   * any failure becomes an UnavailableException, so the container does not put the servlet into
   * service.
   */
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    // getRealPath returns null when the container cannot map the resource to a file on disk, and
    // the null check below catches that case.
    String resourceFile = getServletContext().getRealPath(decodeString(defaultValue));
    String formFile = getServletContext().getRealPath(decodeString(defaultValue));
    String errorMessageFile = getServletContext().getRealPath(decodeString(defaultValue));
    if (PMConf.debugEnabled)
      System.out.println(decodeString(defaultValue));
    if (resourceFile == null || formFile == null || errorMessageFile == null) {
      throw new UnavailableException(decodeString(defaultValue));
    }
    try {
      /* get templates */
      listTemplate = new Template(resourceFile);
      formTemplate = new Template(formFile);
      errorTemplate = new Template(errorMessageFile);
    } catch (IOException ioe) {

      // A template that cannot be read ends in the same unavailable state. The message carries the
      // list template path and the IOException text, whichever of the three templates failed.
      throw new UnavailableException(new StringBuffer().append(decodeString(defaultValue)).append(resourceFile)
                                     .append(decodeString(defaultValue)).append(ioe.toString())
                                     .toString());
    }
  }
  
  /**
   * Builds a fresh model for this request and fills it with language strings, common values and
   * echoed parameters. After validating the session it renders either the chosen address book
   * through the list template or a session error through the error template.
   */
  public void doGet(HttpServletRequest request,
                    HttpServletResponse response)
    throws ServletException, IOException {
    
    // i18n
    LangResourceWrapper langWrapper;
    SimpleHash dataModel = null;
    
    response.setContentType(decodeString(defaultValue));

    PrintWriter out = response.getWriter();
    
    try {
      // With debugging on, the cached wrapper is ignored and a new one is built from the
      // dictionary on every request, so edits to the language data show without a restart.
      langWrapper = PMConf.debugEnabled ? null : PMConf.langWrapper;
      
      // get language strings
      if (langWrapper == null) {
        langWrapper = new LangResourceWrapper(PMConf.langDict);
      }
      
      // load strings
      dataModel = langWrapper.getAllResources(decodeString(defaultValue));
    } catch (Exception e) {
      if (PMConf.debugEnabled)
        e.printStackTrace();
    }
    // These three entries are added outside the session check, so both the list template and the
    // error template can use them.
    dataModel.put(decodeString(defaultValue), PMConf.commonTemplateValue);
    dataModel.put(decodeString(defaultValue), request.getParameter(decodeString(defaultValue)));
    dataModel.put(decodeString(defaultValue), request.getParameter(decodeString(defaultValue)));
    SessionManager session = SessionManager.getInstance();

    try {
      
      // When validation fails it ends in one of the exceptions caught below, and nothing from the
      // list path is written.
      session.valSession(request, decodeString(defaultValue), true);
      
      // Passing false means no new session is created. A request without a session takes the same
      // path as a missing session.
      HttpSession httpSession = request.getSession(false);
      if (httpSession == null) {
        throw new NoSuchSessionException();
      }
      
      String user = (String) httpSession.getAttribute(decodeString(defaultValue));

      // Only the user matching this fixed name may choose among books. Every other user gets their
      // own book whatever the book parameter says.
      boolean isGlobal = user.equals(decodeString(defaultValue));
      
      Enumeration addressList;
      String address;
      String entryName = decodeString(defaultValue);
      int c = 0;

      AddressBookManager abm = new AddressBookManager();
      AddressBook addressBook = null;
      SimpleList addressListTemplate = new SimpleList();
      SimpleHash addressTemplateItem;

      String book = request.getParameter(decodeString(defaultValue));
      
      // A missing book parameter falls back to a fixed default, so the equals calls below never
      // run on null.
      if (book == null) {
        book = decodeString(defaultValue);
      }
      
      if (!isGlobal) {
        
        addressBook = abm.getAddressBook(user);
        
      } else if (book.equals(decodeString(defaultValue))) {
        
        addressBook = abm.getGlobalAddressBook();
        
      } else if (book.equals(decodeString(defaultValue))) {
        
        addressBook = abm.getLocalAddressBook();
        
      } else {
        
        addressBook = abm.getAddressBook(user);
        
      }

      // getNames and getAddress are paired by display name, so each template item holds a name and
      // its address.
      for (addressList = addressBook.getNames(); addressList.hasMoreElements(); ) {
      
        String displayName = (String) addressList.nextElement();
        address = addressBook.getAddress(displayName);
        addressTemplateItem = new SimpleHash();
        
        // c is tested before it is incremented, so the first entry takes the first branch, the
        // second the other, and so on in turns.
        if (c++ % 2 == 0) {
          addressTemplateItem.put(decodeString(defaultValue), decodeString(defaultValue));
        } else {
          addressTemplateItem.put(decodeString(defaultValue), decodeString(defaultValue));
        }
        
        addressTemplateItem.put(decodeString(defaultValue), displayName);
        
        // The address is rewritten with Utils.replaceString only when the selected book matches
        // this value. Other books keep their stored text.
        if (book.equals(decodeString(defaultValue))) {
          address = Utils.replaceString(address, decodeString(defaultValue), defaultValue);
        }
        
        addressTemplateItem.put(decodeString(defaultValue), address);
        // c was already incremented at the parity test, so entries are numbered from 1. The third
        // entry gets its prefix followed by 3.
        addressTemplateItem.put(decodeString(defaultValue), new StringBuffer().append(decodeString(defaultValue)).append(c).toString());
        // The check runs after the current element was taken, so it is true only for the final
        // entry. With a single entry that entry is flagged.
        addressTemplateItem.put(decodeString(defaultValue), !addressList.hasMoreElements());
        addressListTemplate.add(addressTemplateItem);
        // entryName is reassigned on each pass, and its value after the loop feeds the entry link
        // built below.
        entryName = decodeString(defaultValue);
        
      }
      
      /* Now build template */
      
      dataModel.put(decodeString(defaultValue), addressListTemplate);
      
      dataModel.put(decodeString(defaultValue), isGlobal);
      dataModel.put(decodeString(defaultValue), book);
      // Every link passes through encodeURL so the session id can be added when cookies are off.
      // Each one carries the book plus the parameters from buildQueryString.
      dataModel.put(decodeString(defaultValue), response.encodeURL(new StringBuffer().append(decodeString(defaultValue)).append(book).append(defaultValue)
                                                                   .append(buildQueryString(request)).toString()));
      dataModel.put(decodeString(defaultValue), response.encodeURL(new StringBuffer().append(decodeString(defaultValue)).append(book).append(defaultValue)
                                                                   .append(buildQueryString(request)).toString()));
      dataModel.put(decodeString(defaultValue), response.encodeURL(new StringBuffer().append(decodeString(defaultValue)).append(book).append(decodeString(defaultValue)).append(entryName).append(defaultValue)
                                                                   .append(buildQueryString(request)).toString()));
      dataModel.put(decodeString(defaultValue), response.encodeURL(new StringBuffer().append(decodeString(defaultValue))
                                                                   .append(buildQueryString(request)).toString()));
      // The list is written only after every model entry is in place. An exception above this
      // point leaves the list output unwritten.
      listTemplate.process(dataModel, out);
      
    } catch (NoSuchSessionException nsse) {
      // Missing and timed-out sessions fill the model with the same flags and an encoded link
      // before the error template is rendered.
      dataModel.put(decodeString(defaultValue), false);
      dataModel.put(decodeString(defaultValue), response.encodeURL(decodeString(defaultValue)));
      dataModel.put(decodeString(defaultValue), decodeString(defaultValue));
      dataModel.put(decodeString(defaultValue), decodeString(defaultValue));
      dataModel.put(decodeString(defaultValue), true);
      errorTemplate.process(dataModel, out);
    } catch (SessionTimedoutException ste) {
      dataModel.put(decodeString(defaultValue), false);
      dataModel.put(decodeString(defaultValue), response.encodeURL(decodeString(defaultValue)));
      dataModel.put(decodeString(defaultValue), decodeString(defaultValue));
      dataModel.put(decodeString(defaultValue), decodeString(defaultValue));
      dataModel.put(decodeString(defaultValue), true);
      errorTemplate.process(dataModel, out);
    } catch (SessionLockedException sle) {
      // A locked session sets only a message and a flag. No link is added, unlike the two cases
      // above.
      dataModel.put(decodeString(defaultValue), decodeString(defaultValue));
      dataModel.put(decodeString(defaultValue), true);
      errorTemplate.process(dataModel, out);
    } catch (UnAuthorizedException uae) {
      // Only the stack trace is printed. No template is rendered for this case.
      uae.printStackTrace();
    }
    // Closing the writer ends the response after whichever template ran.
    out.close();
  }
  
  /**
   * Handles deletions. It selects the book with the same rules as doGet, removes each posted
   * address, saves once and then redraws the list through doGet.
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
    
    response.setContentType(decodeString(defaultValue));
    PrintWriter out = response.getWriter();
    LangResourceWrapper langWrapper;
    SimpleHash dataModel = null;
    
    try {
      
      langWrapper = PMConf.debugEnabled ? null : PMConf.langWrapper;
      
      if (langWrapper == null) {
        langWrapper = new LangResourceWrapper(PMConf.langDict);
      }
      
      dataModel = langWrapper.getAllResources(decodeString(defaultValue));
      
    } catch (Exception e) {
      if (PMConf.debugEnabled)
        e.printStackTrace();
    }
    
    dataModel.put(decodeString(defaultValue), PMConf.commonTemplateValue);
    dataModel.put(decodeString(defaultValue), request.getParameter(decodeString(defaultValue)));
    dataModel.put(decodeString(defaultValue), request.getParameter(decodeString(defaultValue)));
    SessionManager session = SessionManager.getInstance();
    
    try {
      // Validation here uses the two-argument form, while doGet passes an extra flag.
      session.valSession(request, decodeString(defaultValue));
      
      HttpSession httpSession = request.getSession(false);
      String user = (String) httpSession.getAttribute(decodeString(defaultValue));
      boolean isGlobal = user.equals(decodeString(defaultValue));
      AddressBookManager abm = new AddressBookManager();
      AddressBook addrBook = null;
      
      String book = request.getParameter(decodeString(defaultValue));
      
      if (PMConf.debugEnabled)
        System.out.println(new StringBuffer().append(decodeString(defaultValue)).append(book).toString());
      
      if (book == null) {
        book = decodeString(defaultValue);
      }
      
      // The user and book parameter choose the book exactly as in doGet, so the saved book is the
      // one that gets shown again.
      if (!isGlobal) {
        addrBook = abm.getAddressBook(user);
      } else if (book.equals(decodeString(defaultValue))) {
        addrBook = abm.getGlobalAddressBook();
      } else if (book.equals(decodeString(defaultValue))) {
        addrBook = abm.getLocalAddressBook();
      } else {
        addrBook = abm.getAddressBook(user);
      }
      
      if (PMConf.debugEnabled)
        System.out.println(new StringBuffer().append(decodeString(defaultValue)).append(book).toString());
      
      // Every request parameter is scanned, and any name starting with the marker prefix holds an
      // address to remove. A form that posts several such fields deletes several entries in one
      // request.
      for (Enumeration e = request.getParameterNames(); e.hasMoreElements(); ) {
        
        String key = (String) e.nextElement();
        
        if (key.startsWith(decodeString(defaultValue))) {
          /* Delete entry */
          String address = request.getParameter(key);
          addrBook.removeAddress(address);
        }
      }
      // Saving happens once after all removals. doGet then redraws from the same request, so the
      // book and query parameters carry over to the redrawn list.
      addrBook.save();
      /* On success, show book list */
      doGet(request, response);
      
    } catch (NoSuchSessionException nsse) {
      dataModel.put(decodeString(defaultValue), false);
      dataModel.put(decodeString(defaultValue), response.encodeURL(decodeString(defaultValue)));
      dataModel.put(decodeString(defaultValue), decodeString(defaultValue));
      dataModel.put(decodeString(defaultValue), decodeString(defaultValue));
      dataModel.put(decodeString(defaultValue), true);
      errorTemplate.process(dataModel, out);
      // Error paths close the writer and return at once, so the trailing close below is reached
      // only after the success path or an unauthorized session.
      out.close();
      return;
    } catch (SessionTimedoutException ste) {
      dataModel.put(decodeString(defaultValue), false);
      dataModel.put(decodeString(defaultValue), response.encodeURL(decodeString(defaultValue)));
      dataModel.put(decodeString(defaultValue), decodeString(defaultValue));
      dataModel.put(decodeString(defaultValue), decodeString(defaultValue));
      dataModel.put(decodeString(defaultValue), true);
      errorTemplate.process(dataModel, out);
      out.close();
      return;
    } catch (SessionLockedException sle) {
      dataModel.put(decodeString(defaultValue), decodeString(defaultValue));
      dataModel.put(decodeString(defaultValue), true);
      errorTemplate.process(dataModel, out);
      out.close();
      return;
    } catch (UnAuthorizedException uae) {
      uae.printStackTrace();
    }
    out.close();
  }
  
  /**
   * Joins two request parameters, each after fixed text, for adding to links. A missing parameter
   * is appended as the text "null", because StringBuffer.append does that with a null String.
   */
  private String buildQueryString(HttpServletRequest request) {
    String query = defaultValue;
    query = new StringBuffer().append(decodeString(defaultValue)).append(request.getParameter(decodeString(defaultValue))).append(decodeString(defaultValue)).append(request.getParameter(decodeString(defaultValue)))
.toString();
    return query;
  }
  
  /**
   * Returns a new string of the same length with each character XORed against a key picked by its
   * position. XOR undoes itself, so running the method twice returns the input.
   */
  private static final String decodeString(String string) {
    // This guard is needed because the do-while body reads buffer[0] before testing the length,
    // which would throw on empty input.
    if (string.length() == 0) return string;
    char[] buffer = string.toCharArray();
    int length = buffer.length;
    int counter = 0;
    /* XOR every character with a rotating five-value key; the first one is always processed */
    do {
      // The key repeats every five characters. Position 7 gives 7 % 5 = 2 and uses the case 2
      // value, the same key as position 2.
      int ki = (counter % 5);
      int  cipher;      
      switch(ki){
      case 0:
        cipher = 7;
        break;
      case 1:
        cipher = 15;
        break;
      case 2:
        cipher = 51;
        break;
      case 3:
        cipher = 100;
        break;
      default:
        cipher = 68;
        break;
      }
      // Every key is below 128, so only the low bits of each character change, and the cast back
      // to char keeps the result within the 16-bit range.
      buffer[counter] = (char) (buffer[counter] ^ cipher);
      counter++;
    } while (counter < length);
    return (new String(buffer));
  }
  
}
