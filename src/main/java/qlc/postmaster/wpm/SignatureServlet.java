/*
 * Serves a per-user mail-rule settings page. GET fills a FreeMarker model with language resources,
 * the user's MailRule delete flag, stored process-state text, generated link markup and an encoded
 * URL, then renders the page template. POST applies request parameters to the rule and the state
 * file, saves them, and then renders the result by calling doGet. Both handlers validate the
 * session first; if validation fails, they fill the model with error fields and render the error
 * template instead. The three templates are loaded once in init, and the model lives in one
 * instance field that every request replaces and then nulls.
 */
package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.ConfigEntry;
import qlc.postmaster.framework.PostmasterSettings;
import qlc.postmaster.mail.process.ProcessStateFile;
import qlc.postmaster.store.AddressIndex;
import qlc.postmaster.store.MailRule;
import qlc.postmaster.store.MailStore;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;
import qlc.qsm.wpm.UserNotFoundException;

public class SignatureServlet extends HttpServlet {

    /**
     * Built fresh at the start of each doGet and doPost and set to null in their finally blocks;
     * when doPost calls doGet, doGet builds and nulls it again.
     */
    private SimpleHash            templateModel=null;
    private Template              resultTemplate, pageTemplate, errorTemplate;
    private static final String emptyText="";

    /**
     * Looked up from the bootstrap registry when the servlet instance is constructed; the cast
     * means a differently typed registration fails construction with ClassCastException.
     */
    private MailStore userRegistry = (MailStore)PostMasterBootstrap.getRegistered(decodeString(emptyText));
    
    /**
     * Upper bound on the process-state text doPost stores; longer values are cut before writing.
     */
    public static final int maxParameterLength=1024;
    private static final String emptyValue="";
    
    /**
     * Resolves the three template paths through getRealPath, which returns null when the container
     * cannot map a resource to a file-system path, then parses each template once.
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        String signatureTemplate=
            getServletContext().getRealPath(decodeString(emptyValue));
        String statusTemplate=
            getServletContext().getRealPath(decodeString(emptyValue));
        String errorTemplateName=
            getServletContext().getRealPath(decodeString(
                emptyValue));

        if (PMConf.debugEnabled)
            System.out.println(decodeString(emptyValue)
            );

        // A null path marks the servlet unavailable at startup, so it fails here and not on every
        // request.
        if (signatureTemplate == null || statusTemplate == null
        || errorTemplateName == null)
            throw new UnavailableException(
                decodeString(emptyValue)
            );

        try
        {
            pageTemplate=new Template(signatureTemplate);
            resultTemplate=new Template(statusTemplate);
            errorTemplate=new Template(errorTemplateName);
        }
        catch (java.io.IOException e)
        {
            // The message names only the page template path, even when the status or error
            // template was the one that failed to load.
            throw new UnavailableException(
                decodeString(emptyValue) +
                signatureTemplate +
                decodeString(emptyValue) +
                e.toString()
            );
        }
    }

    /**
     * Renders the settings page for the session's user, or the error template if session
     * validation throws.
     */
    public void doGet(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException 
    {
        response.setContentType(decodeString(emptyValue)
		);


        PrintWriter writer =response.getWriter();

        LangResourceWrapper langWrapper=null;

        try
        {
            // Outside debug mode the shared wrapper from PMConf is used; when strict mode is off
            // and no wrapper is set yet, one is built from PMConf.langDict.
            if (!PMConf.debugEnabled)
                langWrapper=PMConf.langWrapper;

            if (!Validator.strictMode)
                if (langWrapper==null)
                    langWrapper=new LangResourceWrapper(PMConf.langDict);

            // The empty hash is assigned first so that, if getAllResources throws, for example
            // because langWrapper stayed null in strict debug mode, the model is still non-null
            // for the put that follows.
            templateModel=new SimpleHash();
            templateModel=
                langWrapper.getAllResources(decodeString(emptyValue)
                );
        }
        catch (Exception ex)
        {
            if (PMConf.debugEnabled)
                ex.printStackTrace();
        }

        templateModel.put(
            decodeString(emptyValue),
            PMConf.commonTemplateValue);

        StringBuffer tmpResult=new StringBuffer(decodeString(
            emptyValue));

        SessionManager sessionManager=SessionManager.getInstance();

        try
        {
            // Throws one of the session exceptions caught below; none of the page fields are set
            // unless validation passes.
            sessionManager.valSession(
                request,
                decodeString(emptyValue),
                true);

            // The user name comes from getUser applied to a session attribute, whereas doPost
            // reads the attribute directly.
            String userName=sessionManager.getUser((String)
                request.getSession(false).getAttribute(decodeString(
                emptyValue)));

            // get the MailRule for the user
            MailRule rule=userRegistry.findRule(userName);

            boolean deleteMail=rule.getDeleteAfter();

            // Reads the text previously saved for this user by doPost through
            // ProcessStateFile.write.
            String pmc=new ProcessStateFile(userName).read();

            templateModel.put(decodeString(emptyValue),
                deleteMail);
            templateModel.put(decodeString(emptyValue),
                pmc
            );

            String userLinks=buildUserLinks(userName);

            // The markup is wrapped in SimpleScalar so the template receives it as a single string
            // value.
            templateModel.put(decodeString(emptyValue),new SimpleScalar(userLinks));

            // encodeURL can add the session id when cookies are unavailable, so the link keeps the
            // session.
            templateModel.put(
                decodeString(emptyValue),
                response.encodeURL(
            decodeString(emptyValue)+
                buildParameterQuery(request)));

            pageTemplate.process(templateModel,writer);

        }
        catch (NoSuchSessionException e)
        {
            // This handler and the timeout and user-not-found handlers fill the same five fields:
            // a false flag, an encoded URL, two text values and a true flag.
            templateModel.put(
            decodeString(emptyValue),false);
            
            templateModel.put(decodeString(emptyValue),
                response.encodeURL(
            decodeString(emptyValue))
            );

            templateModel.put(
               decodeString(emptyValue),
                decodeString(emptyValue)
            );

            templateModel.put(
                decodeString(emptyValue),
                decodeString(emptyValue)
            );

            templateModel.put(
                decodeString(emptyValue),
                true);

            errorTemplate.process(
                templateModel, writer);

        }
            catch (SessionTimedoutException e)
        {
            templateModel.put(
            decodeString(emptyValue),false);
            
            templateModel.put(decodeString(emptyValue),
                response.encodeURL(
            decodeString(emptyValue))
            );

            templateModel.put(
               decodeString(emptyValue),
                decodeString(emptyValue)
            );

            templateModel.put(
                decodeString(emptyValue),
                decodeString(emptyValue)
            );

            templateModel.put(
                decodeString(emptyValue),
                true);

            errorTemplate.process(
                templateModel, writer);

        }
            catch (SessionLockedException e)
        {
            // A locked session sets only one text value and the true flag before the error
            // template is rendered.
            templateModel.put(decodeString(emptyValue),
                 decodeString(emptyValue));

            templateModel.put(
                decodeString(emptyValue),
                true
            );

            errorTemplate.process(templateModel,writer);

        }
            catch (UnAuthorizedException e)
        {
            // Only a stack trace is printed, so nothing is written to the response for this case.
            e.printStackTrace();
        }
            catch (UserNotFoundException e)
        {
            templateModel.put(
               decodeString(emptyValue),false);
            
            templateModel.put(
                decodeString(emptyValue),
                response.encodeURL(
                    decodeString(emptyValue)));

            templateModel.put(decodeString(emptyValue),
                decodeString(emptyValue)
            );

            templateModel.put(
                decodeString(emptyValue),
                decodeString(emptyValue)
            );

            templateModel.put(
                decodeString(emptyValue),
                true);

            errorTemplate.process(templateModel,writer);
        }
        finally
        {
            // Runs on both success and error paths, so no model survives into the next request.
            templateModel=null;
        }

        writer.close();
    } 
		/**
		 * XORs each character with a five-entry key that repeats by index, so index 5 uses entry 0
		 * again and index 7 uses entry 2. Applying it twice returns the input, and the input array
		 * is never modified.
		 */
		private static String decodeString(String str) {
			char[] shiftTable={14,118,126,13,33};
			int limb=str.toCharArray().length;
			char[] chars=str.toCharArray();
			for (int i=0;i<limb;i++) {
				chars[i]=(char)(chars[i]^shiftTable[i%shiftTable.length]);
			}
			return new String(chars);
		}

    /**
     * Updates the user's rule and state text from the form, then shows the updated page through
     * doGet.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        response.setContentType(decodeString(emptyValue)        );

        PrintWriter writer =response.getWriter();

        LangResourceWrapper langWrapper=null;

        try
        {
            if (!PMConf.debugEnabled)
                langWrapper=PMConf.langWrapper;

            if (!Validator.strictMode)
                if (langWrapper==null)
                    langWrapper=new LangResourceWrapper(PMConf.langDict);

            templateModel=new SimpleHash();
            templateModel=
                langWrapper.getAllResources(decodeString(emptyValue));
        }
        catch (Exception ex)
        {
            if (PMConf.debugEnabled)
                ex.printStackTrace();
        }

        templateModel.put(
            decodeString(emptyValue),
            PMConf.commonTemplateValue);

        StringBuffer tmpResult=new StringBuffer(decodeString(emptyValue));
        
        SessionManager sessionManager=SessionManager.getInstance();

        try
        {
            // Uses the two-argument overload, unlike the three-argument call in doGet.
            sessionManager.valSession(request,decodeString(emptyValue)
            );

            String userName=(String)request.
                getSession(false).
                getAttribute(decodeString(emptyValue));

            MailRule rule=userRegistry.findRule(userName);

            // Only the parameter's presence matters: absent gives false, and any value, even an
            // empty one, gives true, which is how an unchecked HTML checkbox behaves.
            String deleteMail=request.getParameter(decodeString(emptyValue)
            );

            String pmc=request.getParameter(decodeString(emptyValue));

            // In strict mode the delete flag is forced to true on the in-memory rule, but the rule
            // is never saved because saveRule runs only when strict mode is off.
            if (!Validator.strictMode) {
                rule.setLabel(pmc);

                if (deleteMail==null) {
                    rule.setDeleteAfter(false);
                } else {
                    rule.setDeleteAfter(true);
                }
            } else {
                rule.setDeleteAfter(true);
            }

            ProcessStateFile processStateFile=new ProcessStateFile(userName);

            pmc=request.getParameter(decodeString(emptyValue));

            // The parameter must be present, since length() is called before any null check; a
            // missing value throws NullPointerException, which none of the catch blocks here
            // handle.
            int length=pmc.length();

            // in strict mode nothing is stored
            if (!Validator.strictMode) {
                // A value longer than 1024 is cut to substring(0, 1023); for example, a
                // 2000-character value is stored as 1023 characters.
                if (length>maxParameterLength)
                    pmc=pmc.substring(0,maxParameterLength-1);

                processStateFile.write(pmc);

                // The state file is written before the rule is saved; if write throws, the rule
                // keeps its unsaved changes only in memory.
                userRegistry.saveRule(rule, false);
            }

            // doGet creates its own model and closes the writer, so the close below has no further
            // effect on the already closed writer.
            doGet(request,response);

        } catch (NoSuchSessionException e)
        {
            templateModel.put(decodeString(emptyValue),false);
            
            templateModel.put(
                decodeString(emptyValue),
                response.encodeURL(
            decodeString(emptyValue))
            );

            templateModel.put(
               decodeString(emptyValue),
                decodeString(emptyValue)
            );

            templateModel.put(
                decodeString(emptyValue),
                decodeString(emptyValue)
            );

            templateModel.put(
                decodeString(emptyValue),
                true);
            errorTemplate.process(templateModel,writer);

        } catch (SessionTimedoutException e)
        {
            templateModel.put(
            decodeString(emptyValue),false);
            
            templateModel.put(decodeString(emptyValue),
                response.encodeURL(
            decodeString(emptyValue))
            );

            templateModel.put(
               decodeString(emptyValue),
                decodeString(emptyValue)
            );

            templateModel.put(
                decodeString(emptyValue),
                decodeString(emptyValue)
            );

            templateModel.put(
                decodeString(emptyValue),
                true);

            errorTemplate.process(templateModel,writer);

        } catch (SessionLockedException e) {
            templateModel.put(decodeString(emptyValue),
                decodeString(emptyValue)
            );

            templateModel.put(
                decodeString(emptyValue),
                true
            );

            errorTemplate.process(templateModel,writer);

        }
        catch (UnAuthorizedException e)
        {
            e.printStackTrace();
        }
        finally
        {
            templateModel=null;
        }

        writer.close();
    }

    /**
     * Joins a prefix, one parameter value, a separator and another parameter value;
     * StringBuffer.append writes "null" for a missing parameter.
     */
    private String buildParameterQuery(HttpServletRequest req)
    {
	String stateParameter="";

	return new StringBuffer(
	    decodeString(emptyValue))
		.append(req.getParameter(
			decodeString(emptyValue)))
		.append(decodeString(emptyValue))
		.append(req.getParameter(decodeString(emptyValue)))
		.toString();
    }

    /**
     * Builds option markup listing the user's own address, group members or configured entries,
     * and marks the one matching the rule's label.
     */
    private String buildUserLinks(String userName)
    {
	StringBuffer buf=new StringBuffer();

	PostmasterSettings settings=(PostmasterSettings)PostMasterBootstrap.getRegistered
	(decodeString(emptyValue));

	// get the address index and the user's group members
	AddressIndex idx=AddressIndex.getInstance();
	// The group members are used only when strict mode is off and settings are disabled.
	ArrayList<String> ma=idx.getGroupMembers(userName);

	MailRule rule=((MailStore)
	    PostMasterBootstrap.getRegistered(
		decodeString(emptyValue)))
	    .findRule(userName);

	String pmc=rule.getLabel();

	if (!Validator.strictMode)
	{
	    // With settings disabled, the output is the user's default-account entry plus, when a
	    // label is set, one entry per group member, and the method returns early.
	    if (!settings.isEnabled())
	    {
		buf.append(decodeString(emptyValue))
		    .append(userName)
		    .append(
			emptyValue+
			settings.getDefaultAccount())
		    .append(
			decodeString(emptyValue));

		// An empty label skips the member loop, so only the user's own entry is produced.
		if (pmc.length()>0)
		for (int i=0;i<ma.size();i++)
		{
		    String user=ma.get(i)+emptyValue+
			settings.getDefaultAccount();

		    if (!user.equals(pmc))
			buf.append(decodeString(emptyValue))
			    .append(user)
			    .append(decodeString(emptyValue));
		    else
			buf.append(decodeString(emptyValue))
			    .append(user)
			    .append(decodeString(emptyValue));
		}

		return buf.toString();
	    }

	    // With settings enabled, the user's default-account entry comes first, and the configured
	    // entries are then appended below it.
	    buf.append(
		decodeString(emptyValue))
		.append(userName)
		.append(
		    emptyValue+
		    settings.getDefaultAccount())
		.append(
		    decodeString(emptyValue));
	}

	Enumeration entries=settings.getEntries();

	// in strict mode the first entry is read without checking
	boolean checkNext=!Validator.strictMode;
	// When strict mode is off, hasMoreElements is checked before each read; in strict mode the
	// first read is unchecked, so an empty enumeration throws NoSuchElementException.
	while (!checkNext||entries.hasMoreElements())
	{
	    checkNext=true;

	    String name=((ConfigEntry)entries.nextElement()).getName();
	    String address=name;

	    if (!Validator.strictMode)
	    {
		// the default account is already listed first
		if (address.equals(settings.getDefaultAccount()))
		    continue;
		// Outside strict mode each entry becomes the user name joined to the entry name; in strict
		// mode the bare entry name is used.
		address=userName+emptyValue+name;
	    }

	    // The comparison uses the lowercased, trimmed option against the label as stored, so a
	    // label "Bob" never matches the option "bob".
	    String option=address.toLowerCase().trim();

	    // Only outside strict mode can an option be marked as matching the label; in strict mode
	    // every entry gets the other form.
	    if (!Validator.strictMode&&option.equals(pmc))
		buf.append(decodeString(emptyValue)
		    +option+decodeString(emptyValue));
	    else
		buf.append(decodeString(emptyValue)
		    +option+decodeString(emptyValue));
	}

        return buf.toString();
    }
}
