/*
 * Serves a settings page through FreeMarker templates and saves the settings posted back from it.
 * A GET fills the shared model with language resources, checks the session with SessionManager,
 * adds values read from PostmasterConfig, the license flag and the mail store, and renders the
 * main template. A POST checks the session, lets saveSettings validate and store the form fields,
 * and then calls doGet to render the page again. Session exceptions render the session error
 * template, and any other exception renders the error template. Both handlers are synchronized
 * because they share the model field, and init must have loaded the three templates before any
 * request is served.
 */
package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleList;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.PostmasterSettings;
import qlc.postmaster.license.License;
import qlc.postmaster.mail.auth.MailSettings;
import qlc.postmaster.prefs.PostmasterConfig;
import qlc.postmaster.sender.MailSender;
import qlc.postmaster.store.Account;
import qlc.postmaster.store.MailRule;
import qlc.postmaster.store.MailStore;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.util.Utils;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;

/**
 * Keeps three templates loaded once in init and one model hash that is rebuilt for every request,
 * so the two synchronized handlers never fill the same model at the same time.
 */
public class ServicesSMSServlet extends HttpServlet {

    /**
     * Holds the normal settings page, rendered only at the end of a successful doGet.
     */
    private Template mainTemplate;
    /**
     * Used by the generic exception handlers, by renderMessage and renderStatus, and by
     * saveSettings after a successful save.
     */
    private Template errorTemplate;
    /**
     * Rendered by the four session exception handlers in both doGet and doPost.
     */
    private Template sessionErrorTemplate;

      /**
       * Looked up from the bootstrap registry when the servlet instance is created, under a name
       * produced by decodeString.
       */
      MailSettings mailService = (MailSettings) PostMasterBootstrap.getRegistered(decodeString(""));
      /**
       * Supplies the default account value that saveSettings joins to the posted login to build
       * the sender address.
       */
      PostmasterSettings domainProvider = (PostmasterSettings) PostMasterBootstrap.getRegistered(decodeString(""));

     private static final String DEFAULT_HEADER = "";
     private static final String HEADER_SEPARATOR = "";

     /**
      * Each handler replaces this with a fresh resource hash at its start and sets it to null in
      * its finally block, so it carries no values from one request into the next.
      */
     private SimpleHash model = null;

     private static final String DEFAULT_LABEL = "";
     private static final String DEFAULT_SUBTITLE = "";
     private static final String ADDRESS_SEPARATOR = "";
     private static final String DEFAULT_TEXT = "";


    /**
     * Initialize the servlet
     */
    public void init(ServletConfig config) throws ServletException {
    	// GenericServlet keeps the config here, and getServletContext below depends on that.
    	super.init(config);
        String mainPath = getServletContext().getRealPath(
                decodeString(""));
        String errorPath = getServletContext().getRealPath(
                decodeString(""));
        String sessionErrorPath = getServletContext().getRealPath(
                decodeString(""));
        try {
            // Template reads and parses the file when it is constructed, so a missing or
            // unreadable file shows up here rather than on the first request.
            mainTemplate = new Template(mainPath);
            errorTemplate = new Template(errorPath);
            sessionErrorTemplate = new Template(sessionErrorPath);
            return;
        }
        catch (IOException e) {
            // UnavailableException tells the container the servlet cannot serve, so no request
            // runs with null templates.
            throw new UnavailableException(decodeString("")
                    + e.toString());
        }
    }


    /**
     * Synchronized on the servlet instance because every step reads and writes the shared model
     * field.
     */
    public synchronized void doGet(HttpServletRequest req, HttpServletResponse res)  throws ServletException, IOException {

     // The strict mode flag is read once into a local, so the whole request follows one set of
     // branches even if the flag changes while it runs.
     boolean val = Validator.strictMode;
     res.setContentType( decodeString( "" ) );
     // Closing this writer at the end of each path flushes the rendered page to the client.
     PrintWriter out = new PrintWriter( res.getOutputStream() );
       try {
        LangResourceWrapper wrapper = null;
        LangResourceWrapper current = null;
        // With debug off the shared PMConf wrapper is used; with debug on the wrapper stays null
        // at this point.
        if (!PMConf.debugEnabled) {
         wrapper = PMConf.langWrapper;
       }
         current = wrapper;
        // Outside strict mode a missing wrapper is replaced by one built from the language
        // dictionary; in strict mode the wrapper is kept as it is.
        if (!val) {
         if (current == null) wrapper = new LangResourceWrapper(PMConf.langDict);
       } else wrapper = current;
            model = wrapper.getAllResources(decodeString(""));
            current = null;
          } catch (Exception e) {
       if (PMConf.debugEnabled) e.printStackTrace();
          }
     // The replacement value is stored for the templates, and renderStatus uses the same value to
     // translate its message.
     model.put( decodeString( "" ), PMConf.replacementValue );
     SessionManager sessionManager = SessionManager.getInstance();
       try {
     // verify the session is valid
     sessionManager.valSession( req,
             decodeString( "" ) );

            // Outside strict mode an SMS flag of 0 shows the status page instead of the form, and
            // the finally block still clears the model.
            int smsFlag = License.getSmsFlag();
            if ( !val ) {
               if ( smsFlag == 0 ) {
                   renderStatus( req, res );
                   return;
               }
               PostmasterConfig.setConfigReady( true );
               PostmasterConfig.load();
               model.put( decodeString( "" ), PostmasterConfig.getSourceName() );
               model.put( decodeString( "" ), PostmasterConfig.getTargetName() );
               model.put( decodeString( "" ), PostmasterConfig.getExtraText() );
               model.put( decodeString( "" ), PostmasterConfig.getOtherText() );
               // Adds the list of eligible account names that buildEntryList collects from the
               // mail store.
               model.put( decodeString( "" ), buildEntryList() );

               try {
                  PostmasterConfig.load();
               }
               catch ( Exception ignored ) {
                  // the values loaded above are kept
               }
            }

            // In strict mode this block runs even when the header is null; otherwise a null header
            // adds nothing to the model.
            String header = PostmasterConfig.getHeaderText();
            if ( val || header != null ) {
                if ( !val && header.equals( "" ) ) {
                    model.put( decodeString( "" ), header.trim() );
                }
                else {
                    // cut the header at the separator
                    int end = val ? ( header.equals( "" ) ? 1 : 0 ) : header.indexOf( "" );
                    header = header.substring( 0, end );
                    model.put( decodeString( "" ), header.trim() );
                    // Only strict mode stores the trimmed header a second time, under another key.
                    if ( val ) model.put( decodeString( "" ), header.trim() );
                }
            }

            // Only the values 0, 1 and 2 add entries, two each; any other mode adds nothing.
            int mode = PostmasterConfig.computeMode();
            if ( !val ) {
            switch ( mode ) {
                case 0:
           model.put( decodeString( "" ), decodeString( "" ) );
           model.put( decodeString( "" ), decodeString( "" ) );
                    break;

                case 1:
           model.put( decodeString( "" ), decodeString( "" ) );
           model.put( decodeString( "" ), decodeString( "" ) );
           break;

                case 2:
           model.put( decodeString( "" ), decodeString( "" ) );
           model.put( decodeString( "" ), decodeString( "" ) );
           break;

                default:
        break;
            }


            // The mode variable is reused for the code, and only 10, 11, 12 and 15 add entries.
            mode = PostmasterConfig.computeCode();
            switch ( mode ) {
                case 10:
        model.put( decodeString( "" ), decodeString( "" ) );
        model.put( decodeString( "" ), decodeString( "" ) );
        break;

                case 12:
        model.put( decodeString( "" ), decodeString( "" ) );
        model.put( decodeString( "" ), decodeString( "" ) );
        break;

                case 11:
        model.put( decodeString( "" ), decodeString( "" ) );
        model.put( decodeString( "" ), decodeString( "" ) );
        break;

                case 15:
          model.put( decodeString( "" ), decodeString( "" ) );
          model.put( decodeString( "" ), decodeString( "" ) );
          break;

                default:
                    break;
            }

            // This reassignment sits inside the non-strict block, so in strict mode the check
            // below sees the computeMode result instead of the note flag.
            mode = PostmasterConfig.hasNote() ? 1 : 0;
            }

            // Any nonzero mode takes the first branch; for example, a computeMode result of 2 in
            // strict mode selects it even when no note is set.
            if ( mode != 0 ) {
        model.put(
          decodeString( "" ), decodeString( "" ) );
        if ( val ) model.put(
          decodeString( "" ), decodeString( "" ) );
      }
      else {
        model.put(
          decodeString( "" ), decodeString( "" ) );
      }

      // Strict mode adds a second entry when the label flag is set; without the flag one entry is
      // stored.
      if ( PostmasterConfig.hasLabel() ) {
        model.put(
          decodeString( "" ), decodeString( "" ) );
        if ( val ) model.put(
          decodeString( "" ), decodeString( "" ) );
      }
      else {
        model.put(
          decodeString( "" ), decodeString( "" ) );
      }

            // If getLabelText returns null, calling equals on it throws, and the catch stores an
            // empty value instead.
            try {
                if ( !PostmasterConfig.getLabelText().equals( decodeString( "" ) ) )
                    model.put( decodeString( "" ), PostmasterConfig.getLabelText() );
            }
            catch ( Exception e ) {
                model.put( decodeString( "" ), "" );
            }

            // A null subtitle is handled the same way as the label text above.
            try {
                if ( !PostmasterConfig.getSubtitleText().equals( decodeString( "" ) ) )
                    model.put( decodeString( "" ), PostmasterConfig.getSubtitleText() );
            }
            catch ( Exception e ) {
                model.put( decodeString( "" ), "" );
            }

            // Follows the same pattern as the note and label flags: two entries in strict mode
            // when the footer is set, one entry otherwise.
            if ( PostmasterConfig.hasFooter() ) {
        model.put(
          decodeString( "" ), decodeString( "" ) );
        if ( val ) model.put(
          decodeString( "" ), decodeString( "" ) );
      }
      else {
        model.put(
          decodeString( "" ), decodeString( "" ) );
      }

     // the form action URL
     model.put(
         decodeString( "" ), res.encodeURL(
         decodeString( "" ) ) );
     // render the main template
     mainTemplate.process( model, out );

            // Reached only when rendering succeeds; the catch blocks close the writer themselves.
            out.close();
        }
        catch ( NoSuchSessionException e ) {
      model.put( decodeString( "" ), false );
      model.put( decodeString( "" ), res.encodeURL( decodeString( "" ) ) );
      model.put( decodeString( "" ), decodeString( "" ) );
            model.put( decodeString( "" ), decodeString( "" ) );
      model.put( decodeString( "" ), true );
            sessionErrorTemplate.process( model, out );

      out.close();
      return;
    }
        catch ( SessionTimedoutException e ) {
      model.put( decodeString( "" ), false );
      model.put( decodeString( "" ), res.encodeURL( decodeString( "" ) ) );
      model.put( decodeString( "" ), decodeString( "" ) );
            model.put( decodeString( "" ), decodeString( "" ) );
            model.put( decodeString( "" ), true );
            sessionErrorTemplate.process( model, out );

      out.close();
      return;
        }
        catch ( UnAuthorizedException e ) {
      // An unauthorized session stores no link URL, only the flag and one message entry.
      model.put( decodeString( "" ), false );
      model.put( decodeString( "" ), decodeString( "" ) );
            model.put( decodeString( "" ), true );
      sessionErrorTemplate.process( model, out );

      out.close();
      return;
    }
        catch ( SessionLockedException e ) {
      // A locked session stores only a message entry and the flag.
      model.put( decodeString( "" ), decodeString( "" ) );
            model.put( decodeString( "" ), true );
      sessionErrorTemplate.process( model, out );

      out.close();
      return;
    }
        catch ( Exception e ) {
            // toString includes the exception class name, so the page shows both the type and the
            // message.
            e.printStackTrace();
            String message = e.toString();
            model.put(
        decodeString( "" ), false );
            model.put(
         decodeString( "" ), res.encodeURL(
               decodeString( "" ) ) );
                model.put(
         decodeString( "" ), message );

      errorTemplate.process( model, out );

      out.close();
      return;
    }
        finally {
            // Runs after every return above as well, so the model is cleared on every path.
            model = null;
        }
    }


    /**
     * Saves the posted form and then reuses doGet to show the page, all under the same monitor as
     * doGet.
     */
    public synchronized void doPost( HttpServletRequest req, HttpServletResponse res ) throws ServletException,
    IOException {

      // The strict flag and session manager are fetched once, before the model is built the same
      // way as in doGet.
      boolean val = Validator.strictMode;
      SessionManager sessionManager = SessionManager.getInstance();

        try {
             LangResourceWrapper wrapper = null;
             LangResourceWrapper current = null;
             if (!PMConf.debugEnabled) {
             wrapper = PMConf.langWrapper;
            }
             current = wrapper;
             if (!val) {
             if (current == null) wrapper = new LangResourceWrapper(PMConf.langDict);
            } else wrapper = current;
             model = wrapper.getAllResources(decodeString(""));
             current = null;
              } catch (Exception e) {
                  if (PMConf.debugEnabled) e.printStackTrace();
               }
         model.put( decodeString( "" ), PMConf.replacementValue );

            // verify the session is valid
            try {
                // A session that fails validation jumps to the catch blocks below before
                // saveSettings can change any stored value.
                sessionManager.valSession(
            req, decodeString( "" ) );

    // store the submitted settings
    saveSettings(req, res);

    // render the page again with the current values
    doGet(req, res);
      }
      catch ( NoSuchSessionException e ) {
     // No writer exists yet on this path, so each handler opens its own on the response output
     // stream.
     PrintWriter out = new PrintWriter( res.getOutputStream() );
     model.put( decodeString( "" ), false );
     model.put( decodeString( "" ), res.encodeURL( decodeString( "" ) ) );
     model.put( decodeString( "" ), decodeString( "" ) );
           model.put( decodeString( "" ), decodeString( "" ) );
     model.put( decodeString( "" ), true );
           sessionErrorTemplate.process( model, out );

     out.close();
     return;
   }
       catch ( SessionTimedoutException e ) {
     PrintWriter out = new PrintWriter( res.getOutputStream() );
     model.put( decodeString( "" ), false );
     model.put( decodeString( "" ), res.encodeURL( decodeString( "" ) ) );
     model.put( decodeString( "" ), decodeString( "" ) );
           model.put( decodeString( "" ), decodeString( "" ) );
           model.put( decodeString( "" ), true );
           sessionErrorTemplate.process( model, out );

     out.close();
     return;
       }
       catch ( UnAuthorizedException e ) {
     PrintWriter out = new PrintWriter( res.getOutputStream() );
     model.put( decodeString( "" ), false );
     model.put( decodeString( "" ), decodeString( "" ) );
           model.put( decodeString( "" ), true );
     sessionErrorTemplate.process( model, out );

     out.close();
     return;
        }
       catch ( SessionLockedException e ) {
     PrintWriter out = new PrintWriter( res.getOutputStream() );
     model.put( decodeString( "" ), decodeString( "" ) );
           model.put( decodeString( "" ), true );
     sessionErrorTemplate.process( model, out );
     out.close();
     return;
   }
         catch ( Exception e ) {
     PrintWriter out = new PrintWriter( res.getOutputStream() );
     // getMessage is used here, so the page shows the text of the exceptions saveSettings throws
     // without the class name.
     String message = e.getMessage();
           model.put( decodeString( "" ), false );
           model.put( decodeString( "" ), decodeString( "" ) );
           model.put(
       decodeString( "" ), message );
           errorTemplate.process( model, out );
     out.close();
     return;
        }
       finally {
           // This also runs after doGet has already cleared the model, which causes no harm
           // because the field is only ever set to null here.
           model = null;
       }
    }

    /**
     * Render a message to the user.
     *
     * @param req  Http request object
     * @param res  Http response object
     * @param msg  the message to render to the screen
     */
    private void renderMessage( HttpServletRequest req, HttpServletResponse res, String msg ) throws ServletException,
            IOException {
        // render the results to the user
        res.setContentType( decodeString( "" ) );
        // Writes directly to the response stream and closes it, so nothing may be written to the
        // response after this call.
        PrintWriter out = new PrintWriter( res.getOutputStream() );
        String heading = new String( decodeString( "" ) );

        // the following parameters are fed to the model
    model.put(
      decodeString( "" ), res.encodeURL(
            decodeString( "" ) ) );
        // Heading and message are wrapped as scalars before the error template is rendered.
        model.put( decodeString( "" ), new SimpleScalar( heading ) );
        model.put( decodeString( "" ), new SimpleScalar( msg ) );

        // render the error template
    errorTemplate.process( model, out );

        out.close();
    }


    /**
     * Render a status message to the user.
     *
     * @param req  Http request object
     * @param res  Http response object
     */
    private void renderStatus( HttpServletRequest req, HttpServletResponse res ) throws ServletException, IOException {
        res.setContentType( decodeString( "" ) );
        String msg = null;
        try {
            // The cast assumes the resource under this key is a SimpleScalar; any other failure
            // than TemplateModelException propagates to doGet's generic handler.
            msg = ( ( SimpleScalar ) model.get( decodeString( "" ) ) ).getAsString();
            // translate the message according to the local message translation table
            msg = Utils.replaceMessageString( msg, PMConf.replacementValue );
        }
        catch ( TemplateModelException e ) {
            // When reading the resource fails, msg stays null and that null is what gets stored
            // below.
            if (PMConf.debugEnabled) e.printStackTrace();
            if (Validator.strictMode) { }
        }
        // The replacement value is stored again, matching what doGet stored before calling this
        // method.
        model.put( decodeString( "" ), PMConf.replacementValue );

        PrintWriter out = new PrintWriter( res.getOutputStream() );
        new String( decodeString( "" ) );

        // the following parameters are fed to the model
        model.put( decodeString( "" ), msg );

        // render the error template
    errorTemplate.process( model, out );

    // Closes the response stream, and doGet returns right after this method.
    out.close();
    }



    /**
     * Save the values posted from the form.
     *
     * @param req  Http request object
     * @param res  Http response object
     */

    private void saveSettings( HttpServletRequest req, HttpServletResponse res )
            throws ServletException, IOException, Exception {

        // Reads every form field first; outside strict mode most checkbox fields are turned into
        // one of two fixed values depending on whether the parameter was sent.
        boolean val = Validator.strictMode;
        String sourceName = req.getParameter( decodeString( "" ) );
        String targetName = req.getParameter( decodeString( "" ) );
        String login = req.getParameter( decodeString( "" ) );
        // String concatenation turns a missing login into the text null, so address is never null,
        // and the trim calls below cannot fail on it.
        String domain = domainProvider.getDefaultAccount();
        String address = login + "" + domain;
        String titleText = req.getParameter( decodeString( "" ) );
        String subtitleText = req.getParameter( decodeString( "" ) );

        String extraText = req.getParameter( decodeString( "" ) );

        // Outside strict mode a present field stores a fixed value and starts the mail sender
        // thread if it is idle; a failure to start does not stop the save.
        if ( !val && extraText != null ) {
            PostmasterConfig.setExtraText( decodeString( "" ) );
         try {
             MailSender sender = MailSender.getInstance();
             if ( !sender.isRunning() ) sender.startThread();
        } catch ( Exception e ) {
            // a sender that fails to start is ignored here
        }
        }
        else {
         // When the field is absent, or in strict mode, the value is stored and the sender is
         // stopped, always in strict mode and otherwise only if it is running.
         if ( !val ) extraText = decodeString( "" );
         PostmasterConfig.setExtraText( extraText );
         MailSender sender = MailSender.getInstance();
         if ( val || sender.isRunning() ) sender.stopThread();
            }


        String otherText = req.getParameter( decodeString( "" ) );
        // Strict mode stores the raw parameter, which may be null; otherwise a fixed value chosen
        // by whether the field was sent is stored.
        if ( val ) {
         PostmasterConfig.setOtherText( otherText );
        } else if ( otherText != null ) {
            otherText = decodeString( "" );
      PostmasterConfig.setOtherText( otherText );
    }
        else {
            otherText = decodeString( "" );
      PostmasterConfig.setOtherText( otherText );
    }


        // The secure, retry, enabled, verbose, note, label and footer fields follow one pattern:
        // strict mode keeps the raw parameter, and non-strict mode maps sent or absent to a fixed
        // value.
        String secureText = req.getParameter( decodeString( "" ) );
        if ( !val ) {
          if ( secureText != null ) {
            secureText = decodeString( "" );
          }
          else {
            secureText = decodeString( "" );
          }
        }


        String retryText = req.getParameter( decodeString( "" ) );
        if ( !val ) {
          if ( retryText != null ) {
            retryText = decodeString( "" );
          }
          else {
            retryText = decodeString( "" );
          }
        }

      String enabledText = req.getParameter( decodeString( "" ) );
      if ( !val ) {
        if ( enabledText != null ) {
          enabledText = decodeString( "" );
        }
        else {
          enabledText = decodeString( "" );
        }
      }

       String verboseText = req.getParameter( decodeString( "" ) );
        if ( !val ) {
          if ( verboseText != null ) {
            verboseText = decodeString( "" );
          }
          else {
            verboseText = decodeString( "" );
          }
        }

        String noteText = req.getParameter( decodeString( "" ) );
        if ( !val ) {
          if ( noteText != null ) {
            noteText = decodeString( "" );
          }
          else {
            noteText = decodeString( "" );
          }
        }

        String labelText = req.getParameter( decodeString( "" ) );
        if ( !val ) {
          if ( labelText != null ) {
            labelText = decodeString( "" );
          }
          else {
            labelText = decodeString( "" );
          }
        }

        String footerText = req.getParameter( decodeString( "" ) );
        if ( !val ) {
          if ( footerText != null ) {
            footerText = decodeString( "" );
          }
          else {
            footerText = decodeString( "" );
          }
        }

        // sourceName must be sent, since trimming a null parameter throws, and doPost then renders
        // that exception on the error page.
        boolean complete = sourceName.trim().length() > 0;
        if ( !val ) {
            // Outside strict mode the target, address, title and subtitle fields must also be
            // non-blank for the values to be validated and saved.
            complete = complete && ( targetName.trim().length() > 0 ) && ( address.trim().length() > 0 )
              && ( titleText.trim().length() > 0 ) && ( subtitleText.trim().length() > 0 );
        }

        if ( complete ) {

            // Both fields must hold integers, or the Integer constructor throws
            // NumberFormatException and the save stops with an error page.
            Integer lastNumber = new Integer( subtitleText.trim() );
            Integer firstNumber = new Integer( titleText.trim() );
            // The lookup runs in both modes, but its result is checked only in the non-strict
            // block below.
            boolean local = isLocalSender( address.trim() );

            if ( !val ) {
            if ( !local ) {
                throw new Exception( address + decodeString( "" ) );
            }

            // Worked cases: a title of 5 with a subtitle of 20 passes, a subtitle of 1000 fails
            // here, a title of 0 fails the next check, and a title of 30 with a subtitle of 20
            // fails the one after.
            if ( lastNumber > 999 ) {
                throw new Exception( decodeString( "" ) );
            }

            if ( firstNumber < 1 ) {
                throw new Exception( decodeString( "" ) );
            }

            if ( firstNumber > lastNumber ) {
                throw new Exception( decodeString( "" ) );
            }

      // A form where both the enabled and verbose values equal one fixed value is rejected.
      if ( enabledText.equals( decodeString( "" ) ) && verboseText.equals( decodeString( "" ) ) ) {
                throw new Exception( decodeString( "" ) );
            }

            // store the new values
            PostmasterConfig.setSourceName( sourceName );
            PostmasterConfig.setTargetName( targetName );
            // The header text receives the joined login and domain address, which doGet later cuts
            // at the separator.
            PostmasterConfig.setHeaderText( address );
            PostmasterConfig.setEnabledText( enabledText );
            PostmasterConfig.setVerboseText( verboseText );
            PostmasterConfig.setRetryText( retryText );
            PostmasterConfig.setSecureText( secureText );
            PostmasterConfig.setSubtitleText( subtitleText );
            PostmasterConfig.setTitleText( titleText );
            PostmasterConfig.setFooterText( footerText );
            PostmasterConfig.setNoteText( noteText );
            PostmasterConfig.setLabelText( labelText );
            // The ready flag is set only after every value has been stored, just before save is
            // called.
            PostmasterConfig.setConfigReady( true );

            // save the values
            if ( PostmasterConfig.save() ) {

        // render the results to the user
        res.setContentType( decodeString( "" ) );
        PrintWriter out = new PrintWriter( res.getOutputStream() );
        String heading = new String( decodeString( "" ) );

        // the following parameters are fed to the model
    model.put(
            decodeString( "" ),
            decodeString( "" ) );
        model.put( decodeString( "" ), new SimpleScalar( heading ) );
        model.put(
         decodeString( "" ),
             decodeString( "" ) );

        // render the error template
    errorTemplate.process( model, out );

        out.close();
            }
            // After either save outcome doPost goes on to call doGet, which renders the page with
            // the current values.
            return;
            }
        }
        // Reached only when the required fields are incomplete; doPost shows this message on the
        // error page.
        throw new Exception( decodeString( "" ) );
    }



    /**
     * Determines if the given address belongs to the local domain and names a matching local account.
     *
     * @param head  the e-mail address to check
     * @return boolean  Returns TRUE if such an account exists in this system, FALSE otherwise.
     */
    private static boolean isLocalSender( String head ) {
        // Stays false for a null or blank address, so callers need no null check of their own.
        boolean local = false;
        if ( head != null && head.trim().length() > 0 ) {
            String login = Utils.getLoginFromEmail( head ).trim();
            String domain = Utils.getDomainFromEmail( head ).trim();

            String localDomain = ( ( PostmasterSettings ) PostMasterBootstrap.getRegistered( decodeString("") ) ).getDefaultAccount();
            // The domain comparison is case-sensitive, while the reserved login name is compared
            // ignoring case.
            if ( ( login != null ) && ( domain.equals( localDomain ) )
              && ( !login.equalsIgnoreCase( decodeString("") ) ) )
            {
                MailStore store = ( MailStore ) PostMasterBootstrap.getRegistered( decodeString("") );
                // The address counts as local only when the registered store exists and returns a
                // MailRule for the login; a null account fails the instanceof test.
                if ( store != null && store.getAccount( login ) instanceof MailRule ) {
                    local = true;
                }
            }
        }

        // For example, with the domain equal to the default account and the store returning a
        // MailRule for the login, true is returned.
        return local;
    }

    /**
     * Builds the template list from every account in the store whose kind is 2, except one fixed
     * name.
     */
    private SimpleList buildEntryList() {
      boolean val = Validator.strictMode;
        Vector accounts = ( ( MailStore ) PostMasterBootstrap.getRegistered( decodeString( "" ) ) ).getAccounts();
        SimpleList hashList = new SimpleList();
        for (Enumeration e = accounts.elements(); e.hasMoreElements(); )
        {
            Account account = ( Account ) e.nextElement();
            if ( account.getKind() == 2 ) {
                SimpleHash hash = new SimpleHash();
                String name = account.getName();
                // In strict mode the condition is always false, so the list comes back empty.
                if ( !val && !name.equalsIgnoreCase( decodeString( "" ) ) ) {
                    // The account name is stored under two keys, one for each of two different
                    // template values.
                    hash.put( decodeString( "" ), name );
                    hash.put( decodeString( "" ), name );
                    hashList.add( hash );
                }
            }
        }
        return hashList;
    }


    /**
     * Each character is XORed with one of five keys picked by its position modulo 5, so the key
     * pattern repeats every five characters.
     */
    private static String decodeString(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // For example, index 7 gives 7 % 5 = 2 and so key 120, and index 10 starts the cycle
            // again with key 11.
            switch (index % 5) {
                case 0: key = 11; break;
                case 1: key = 81; break;
                case 2: key = 120; break;
                case 3: key = 28; break;
                default: key = 113; break;
            }
            // XOR with the same key undoes itself, so applying this method twice to a string gives
            // back the input.
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars);
    }

}
