/*
 * Servlet that shows a form for writing an SMS and sends the message a logged-in subscriber
 * submits. init loads the language resources into resourceTable and builds three FreeMarker
 * templates: compose, error and result. doGet checks the session through SessionManager, fills the
 * templateModel field and renders the compose form. doPost checks the session too, then uses an
 * action parameter to pick sendSms, showComposeForm or doGet. Both request methods are
 * synchronized because they share the single templateModel field. Each request rebuilds that
 * field, and the finally blocks set it back to null. String literals pass through decodeString
 * before use.
 */
package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.io.PrintWriter;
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
import qlc.postmaster.framework.PostmasterSettings;
import qlc.postmaster.mail.filter.PostmasterException;
import qlc.postmaster.mail.routing.MessageRouter;
import qlc.postmaster.store.MailRule;
import qlc.postmaster.store.MailStore;
import qlc.postmaster.util.StringValueHolder;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.log.Logger;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;

/**
 * Servlet to send text SMS.
 */
public class SMSComposeServlet extends HttpServlet {
	
	/**
	 * Runs once before any request is served. If loading the language resources fails, the
	 * exception is swallowed and resourceTable stays null. getResource then catches the failed
	 * lookup and returns an empty string. A template that cannot be read stops the servlet from
	 * being put into service.
	 */
	public void init( ServletConfig aConfig ) throws ServletException {
		super.init( aConfig );
 

		try{
			LangResourceWrapper lResourceWrapper = null;
			// The shared PMConf.langWrapper is reused only when Logger.debugOut is false. In debug
			// mode, or when that shared wrapper is null, a new wrapper is built from
			// PMConf.langDict.
			if (!Logger.debugOut) lResourceWrapper 
				= PMConf.langWrapper;
			
			if (lResourceWrapper == null ) {
				lResourceWrapper=
					new LangResourceWrapper(PMConf.langDict);
			}
		
			// Only getResource reads this table, to build the status line after a successful send.
			resourceTable=lResourceWrapper.getAllResourcesHash(decodeString( "" ));
		} catch(Exception e){}

		
		// Resolve the real paths of the templates
	
		String 
	 	lRealPathCompose = 
	 		getServletContext().getRealPath( decodeString( 
	 			"" ) );

		String 
	 	lRealPathError = 
	 		getServletContext().getRealPath( decodeString( 
	 			"" ) );
	 		
		String 
	 	lRealPathResult = 
	 		getServletContext().getRealPath( decodeString( 
	 			"" ) );
	 			
		try {

			composeTemplate = new Template(lRealPathCompose);
			errorTemplate = new Template(lRealPathError);
			resultTemplate = new Template(lRealPathResult);


		} catch (IOException ioe) {

			// Throwing UnavailableException tells the container this servlet cannot serve. The
			// text of the IOException is appended so the missing template can be found.
			throw new UnavailableException( decodeString( 
				"" ) + ioe.toString() );

		}

	}
	
	/**
	 * Render the form used to compose a message, to be sent via servlet
	 * request.
	 */
	public synchronized void doGet
		( HttpServletRequest aRequest, HttpServletResponse aResponse ) 
		throws ServletException, IOException {

		System.out.println(decodeString(""));
		
		LangResourceWrapper lResourceWrapper=null;
		
		try{
			if (!PMConf.debugEnabled) 
				lResourceWrapper 
					= PMConf.langWrapper;
					
			if (lResourceWrapper == null ) {
				lResourceWrapper=
					new LangResourceWrapper(PMConf.langDict);
			}
			
	
		
			// The model is rebuilt from the resources on every request. A loading failure is
			// printed only when PMConf.debugEnabled is set.
			templateModel=lResourceWrapper.getAllResources(decodeString( "" ));	 
		} catch(Exception e){
			if (PMConf.debugEnabled) e.printStackTrace();
		}
		templateModel.put( decodeString( "" ), 
			PMConf.sharedModelValue );
		aResponse.setContentType( decodeString( "" ) );

		// The writer wraps the raw output stream, so the page reaches the client only once it is
		// flushed by close().
		PrintWriter out = new PrintWriter( aResponse.getOutputStream() );

		SessionManager t_sm = SessionManager.getInstance();

		try {
			// valSession reports a bad session by throwing one of the exceptions caught below, and
			// each one leads to its own error page. After it returns normally, getSession(false)
			// finds the existing session and does not create one.
			t_sm.valSession( aRequest, 
				decodeString( "" ) );
			
			HttpSession session = aRequest.getSession( false );
			
			PostmasterSettings u_settings = (PostmasterSettings) PostMasterBootstrap.getRegistered( 
				decodeString( "" ) );
			
			SessionManager mgr = SessionManager.getInstance(); 

			try{ 
				templateModel.put( decodeString( "" ), aResponse.encodeURL( decodeString( "" ) ) );
				templateModel.put( decodeString( "" ), new SimpleScalar( decodeString( "" ) ) );
				templateModel.put( decodeString( "" ), String.valueOf( MAX_SMS_LENGTH ) );
				// MAX_SMS_LENGTH is put into the model as a String, so the template receives "140"
				// rather than a number.
				composeTemplate.process( templateModel, out );
				out.close();
			 } catch ( Exception e ) {
				// If rendering the compose form fails, the error template is rendered into the
				// same writer with the same model.
				templateModel.put( decodeString( "" ), false );
				templateModel.put( decodeString( "" ), aResponse.encodeURL( decodeString( "" ) ) );
				templateModel.put( decodeString( "" ), decodeString( "" ) );
				templateModel.put( decodeString( "" ), decodeString( "" ) );
				templateModel.put( decodeString( "" ), true );
				errorTemplate.process( templateModel, out );
			 }
			
		} catch ( NoSuchSessionException nsse ) {

			templateModel.put( decodeString( "" ), false );
			// encodeURL adds the session id to the link when the client does not accept cookies,
			// so the link keeps the session.
			templateModel.put( decodeString( "" ), 
				 aResponse.encodeURL( decodeString( "" ) ) );
			templateModel.put( decodeString( "" ), decodeString( "" ) );
			templateModel.put( decodeString( "" ), decodeString( "" ) );
			templateModel.put( decodeString( "" ), true );
			errorTemplate.process( templateModel, out );

		} catch ( SessionTimedoutException ste ) {
		
			templateModel.put( decodeString( "" ), false );
			templateModel.put( decodeString( "" ), 
				aResponse.encodeURL( decodeString( "" ) ) );
			templateModel.put( decodeString( "" ), decodeString( "" ) );
			templateModel.put( decodeString( "" ), decodeString( "" ) );
			templateModel.put( decodeString( "" ), true );
			errorTemplate.process( templateModel, out );
			
		} catch ( SessionLockedException sle ) {
			templateModel.put( decodeString( "" ), decodeString( "" ) );
			templateModel.put( decodeString( "" ), true );
			errorTemplate.process( templateModel, out );
		} catch ( UnAuthorizedException ue ) {
			ue.printStackTrace();
		} catch ( Exception anEx ) {
			templateModel.put( decodeString( "" ), decodeString( "" ) );
			templateModel.put( decodeString( "" ), true );
			errorTemplate.process( templateModel, out );
			anEx.printStackTrace();
		} finally {
			// The reference is dropped on every exit path. The close that follows flushes whatever
			// an error branch wrote.
			templateModel = null;
		}
		out.close();
	}

 
	/**
	 * The post method sends the text/sms message or presents the compose
	 * page, depending on the action request parameter.
	 */
	public synchronized void doPost( 
		HttpServletRequest aRequest, HttpServletResponse aResponse ) 
		throws ServletException, IOException{
		
		System.out.println(decodeString(""));
		aResponse.setContentType( decodeString( "" ) );
		if (PMConf.debugEnabled) System.out.println( aRequest.getContentType() );
		
		LangResourceWrapper lResourceWrapper=null;
		
		try{
			if (!PMConf.debugEnabled) 
				lResourceWrapper 
					= PMConf.langWrapper;
					
			if (lResourceWrapper == null ) {
				lResourceWrapper=
					new LangResourceWrapper(PMConf.langDict);
			}
			
	
		
			templateModel=lResourceWrapper.getAllResources(decodeString( "" ));	 
		} catch(Exception e){
			if (PMConf.debugEnabled) e.printStackTrace();
		}
		
		
		templateModel.put( decodeString( "" ), PMConf.sharedModelValue );

		PrintWriter out = new PrintWriter( aResponse.getOutputStream() );

		
		// These lookups happen before the session check, so they run even for requests that are
		// later rejected.
		PostmasterSettings t_settings = (PostmasterSettings) PostMasterBootstrap.getRegistered( 
					decodeString( "" ) );
	
		SessionManager mgr = SessionManager.getInstance(); 
		
		try{ 
			mgr.valSession(aRequest,
							decodeString( "" ));

			HttpSession t_session = aRequest.getSession( false );

			// This is the phone number stored in the session at login. sendSms reads the same
			// session itself.
			String t_phoneNumber = 
				(String)t_session.getAttribute(
					decodeString(( "" )));

			// Get the message action (send, or compose again) 
			String t_action = aRequest.getParameter(decodeString( "" ));

			// The first action value sends the message and the second redisplays the form. Any
			// other value falls through to doGet, which reloads the resources and revalidates the
			// session. doPost already holds the lock on this servlet, and Java monitors are
			// reentrant, so the nested synchronized doGet does not block. The early returns skip
			// the close below because each branch writes its own output.
			if(t_action.equals(decodeString( "" ) ) ) {
				sendSms( aRequest, aResponse, t_session );
				return;
			} else if( t_action.equals(decodeString( "" ) )) {
				showComposeForm( aRequest, aResponse, t_session );
				return;
			} else {
				doGet( aRequest, aResponse);
			}
		} catch ( NoSuchSessionException nsse ) {
			templateModel.put( decodeString( "" ), false );
			templateModel.put( decodeString( "" ), aResponse.encodeURL( decodeString( "" ) ) );
			templateModel.put( decodeString( "" ), decodeString( "" ) );
			templateModel.put( decodeString( "" ), decodeString( "" ) );
			templateModel.put( decodeString( "" ), true );
			errorTemplate.process( templateModel, out );
	
		} catch ( SessionTimedoutException ste ) {
			templateModel.put( decodeString( "" ), false );
			templateModel.put( decodeString( "" ), aResponse.encodeURL( decodeString( "" ) ) );
			templateModel.put( decodeString( "" ), decodeString( "" ) );
			templateModel.put( decodeString( "" ), decodeString( "" ) );
			templateModel.put( decodeString( "" ), true );
			errorTemplate.process( templateModel, out );
	
		} catch ( SessionLockedException sle ) {
			templateModel.put( decodeString( "" ), decodeString( "" ) );
			templateModel.put( decodeString( "" ), true );
			errorTemplate.process( templateModel, out );
	
		} catch ( UnAuthorizedException ue ) {
			ue.printStackTrace();
		} catch ( Exception anEx ) {
			templateModel.put( decodeString( "" ), decodeString( "" ) );
			templateModel.put( decodeString( "" ), true );
			errorTemplate.process( templateModel, out );
			anEx.printStackTrace();
		} finally {
			templateModel = null;
		}
			out.close();

	}

	/**
	 * Send the composed sms.
	 */
	private void sendSms(HttpServletRequest aRequest, 
		HttpServletResponse aResponse, HttpSession aSession ) 
			throws ServletException, IOException, Exception {
		String t_recipientAddress = null;
		String t_smsBody          = null;
		String t_from             = null;
		String t_sentMessage     = null;
		boolean t_copyToSelf = false;
		System.out.println(decodeString( "" ));

		try {

			t_smsBody = 
				aRequest.getParameter(decodeString(( "" )));
			t_recipientAddress = 
				aRequest.getParameter(decodeString(( "" )));
			t_from = 
				(String)aSession.getAttribute
					(decodeString(( "" )));
			
			// Only the presence of this parameter matters, not its value, as with a checkbox that
			// is sent only when ticked.
			String t_dummy = aRequest.getParameter( decodeString( "" ) );
			if ( t_dummy !=null  ){
				t_copyToSelf = true;
			}
			
			// the sender must be a valid subscriber
			if( !isSessionValid( t_from ) ) {
				throw new PostmasterException
					( decodeString( "" ) );
			}
		
			// A body or recipient made only of spaces counts as empty. Either one leads to a
			// PostmasterException, caught below and shown on the result template with a false
			// status.
			if( t_smsBody.trim().length() == 0 
				|| t_recipientAddress.trim().length() == 0 ) {
				throw new PostmasterException(
					decodeString( "" )
						);
			}
		
			PrintWriter out = 
				new PrintWriter( aResponse.getOutputStream() );
			
			// The account to send from is the default account of the registered settings, not
			// anything the user picked.
			String t_accountName = 
				((PostmasterSettings)
					PostMasterBootstrap.getRegistered (decodeString((
						"")))).getDefaultAccount();
		
			if (PMConf.debugEnabled) System.out.println( decodeString( 
				"" ));	
			//postfix the suffix
			if(t_recipientAddress.indexOf("") == -1) {
				t_recipientAddress = t_recipientAddress + "";
			}			
				
			// The boolean result picks between the success and failure branches below. Exceptions
			// from send other than the two caught here go to the caller.
			boolean t_status = MessageRouter.send(t_from, t_accountName, t_recipientAddress,
					t_smsBody, 2, t_copyToSelf);
			
			System.out.println(decodeString( "" )+t_recipientAddress);	
			System.out.println(decodeString( "" )+t_status);	
			
			// On success the flag is set to true. A line made of two localized strings, the sender
			// and the recipient is stored in the StringValueHolder singleton, for example "<text1>
			// 5551234 <text2> 5559876". On failure only the flag and the session attribute change.
			if( t_status ) {
				t_sentMessage = decodeString( "" );
				aSession.setAttribute(decodeString(( "" )), decodeString(( "" )));
				templateModel.put
					( decodeString( "" ), true );
				// getResource returns "" for a missing key, so this line is still built when
				// resources failed to load.
				StringValueHolder.getInstance().setValue
					( getResource(decodeString( "" )) + " " + t_from + " " + getResource(decodeString( "" ))+ 
					" " + t_recipientAddress );
			} else {
				t_sentMessage = decodeString( "" );
				aSession.setAttribute(decodeString(( "" )), decodeString(( "" )));
				templateModel.put
					( decodeString( "" ), false );
			}

			templateModel.put(decodeString( "" ), aResponse.encodeURL(decodeString( "" )) );
			templateModel.put(decodeString( "" ), t_sentMessage);
			resultTemplate.process(templateModel, out);
			

		} catch(TemplateModelException tme) {
			// A template failure is only printed, and no page is written.
			tme.printStackTrace();
		} catch(PostmasterException pme) {
			// The exception message is shown to the user as the result text, next to a link back.
			PrintWriter out = 
				new PrintWriter( aResponse.getOutputStream() );
			String t_errMessage = pme.getMessage();
			templateModel.put( decodeString( "" ), false );
			templateModel.put( decodeString( "" ), aResponse.encodeURL( decodeString( "" ) ) );
			templateModel.put( decodeString( "" ), t_errMessage );
			resultTemplate.process( templateModel, out );
		} finally {
			templateModel = null;
		}

	}
	
	private void showComposeForm(HttpServletRequest aRequest, 
		HttpServletResponse aResponse, HttpSession aSession ) 
			throws ServletException, IOException {
			System.out.println(decodeString( "" ));
			
			// Delegates so the form is built by one code path, including the session check and
			// resource loading.
			doGet(aRequest, aResponse );
		}
	
	
	
	/**
	 * Check whether the given subscriber is logged in.
	 * @param a_phone the sender taken from the session
	 */
	
	private static boolean isSessionValid(String a_phone){
		// True only when the number is non-null, a MailStore is registered, the lookup returns a
		// MailRule, and that rule reports a logged-in subscriber. Every other case, including a
		// lookup result of any other type, gives false.
		boolean t_ret = false;
		if(a_phone!=null){
			MailStore u = (MailStore) PostMasterBootstrap.getRegistered (
					decodeString(("")));
			if( u != null ) {
					
				Object obj = u.lookup(a_phone);
				if( obj instanceof MailRule ){
					t_ret = ((MailRule)obj).getLogged();
					
					obj = null;
				
				} 
			
			}
			
			
		} 
		return t_ret ;
		
	}
	
	/**
	 * A null table or a missing key gives "", and the value is trimmed. For example, a stored "
	 * Sent to " comes back as "Sent to".
	 */
	public String getResource(String key){
		String lRet="";
		
		try{
			lRet = (String) resourceTable.get(key);
		}catch(Exception e){
      	if (PMConf.debugEnabled) {
      		System.out.println(decodeString( "" ));
      		System.out.println(decodeString( "" )+key);
      		System.out.println(decodeString( "" ));
      	}
		}
		
		if (lRet == null){
			lRet="";
		}
		return lRet.trim();
	}
	
	
	
	/**
	 * Each character is XORed with a key chosen by its index modulo 5. For example, index 7 gives
	 * 7 % 5 = 2 and so uses key 58. XOR is its own inverse, so running a string through twice
	 * gives back the input.
	 */
	private static String decodeString(String encoded) {
	  int length = encoded.length();
	
	  char[] chars = encoded.toCharArray();
	 
	  // XOR each character with a five-value repeating key
	  for (int i=0;i<length; i++)
	  { 
	    int key;
	    switch (i % 5) {
	      case 0:
	        key = 41;
	        break;
	      case 1:
	        key = 58;
	        break;
	      case 2:
	        key = 58;
	        break;
	      case 3:
	        key = 95;
	        break;
	      default:
	        key = 105;
	        break;
	    }
	    chars[i]=(char)(chars[i]^key);
	  }
	   
	  String s=new String(chars);
	  return s;
	}
	
	/**
	 * The templates are built once in init and shared by all requests. Only the model changes
	 * between requests.
	 */
	private Template composeTemplate;
	private Template resultTemplate;
	private Template errorTemplate; 
	/**
	 * A single model is shared by all requests, which is why the request methods are synchronized.
	 * It is null between requests and is filled again at the start of each one.
	 */
	private SimpleHash templateModel;

	private static final String emptyValue = "";
	private static final String emptyText  = "";
	private static final int MAX_SMS_LENGTH = 140;
	/**
	 * A raw Hashtable, so getResource casts each value to String.
	 */
	private Hashtable resourceTable;
}
