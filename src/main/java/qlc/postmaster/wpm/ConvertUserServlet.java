package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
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
import qlc.postmaster.mail.auth.ConnectionInfo;
import qlc.postmaster.store.Account;
import qlc.postmaster.store.Mailing;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.license.LicenseException;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;

/**
 * Servlet for the convert user web page,
 * it requires a valid HTTP session.
 */
   
public class ConvertUserServlet extends HttpServlet {
    
    private SimpleHash model=null;
    private Template mainTemplate;
    private Template errorTemplate;
    private Template sessionErrorTemplate;
    
    private static final String emptyText = ""; 
    private static final String emptyLabel = ""; 

    qlc.postmaster.store.MailStore     mailboxStore = 
	(qlc.postmaster.store.MailStore)PostMasterBootstrap.getRegistered(decodeLiteral(""));
    qlc.postmaster.mail.auth.MailSettings 	   mailService = 
	(qlc.postmaster.mail.auth.MailSettings)PostMasterBootstrap.getRegistered(decodeLiteral(""));
    
    
  /**
   * Call super init() and setup FreeMarker template.
   */
    
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
	String  templateFile, errorTemplateFile, sessionErrorTemplateFile;
	
	templateFile = getServletContext().getRealPath(decodeLiteral(""));
	sessionErrorTemplateFile = getServletContext().getRealPath(decodeLiteral(""));
	errorTemplateFile = getServletContext().getRealPath(decodeLiteral(""));
        
	try {
	    mainTemplate = new Template(templateFile);
	    errorTemplate = new Template(errorTemplateFile);
	    sessionErrorTemplate = new Template(sessionErrorTemplateFile);  
	}
	catch (IOException e) {
	    throw new UnavailableException(decodeLiteral("") + e.toString());
	}
    }

   /**
    * Handle HTTP GET method.
    * It renders the listing page using FreeMarker.
    *
    * @throws IOException if an I/O error occurs. 
    * @throws ServletException if throw an servlet exception.
    */
    
    public synchronized void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        boolean strict = qlc.postmaster.wpm.Validator.strictMode;
	
	response.setContentType(decodeLiteral(""));
	
	SessionManager sm = SessionManager.getInstance();
        
        // build the model for first FTL template (FreeMarker)
       
        try
        {
	    LangResourceWrapper wrapper = null;
	    
	    if( !PMConf.debugEnabled )
	    	wrapper = PMConf.langWrapper;
	    
	    LangResourceWrapper tmp_langWrapper = wrapper;
	    if( !strict && tmp_langWrapper==null )
	    {
	    	tmp_langWrapper = new LangResourceWrapper(PMConf.langDict);
	    	wrapper = tmp_langWrapper;
	    }
	    
	    this.model = wrapper.getAllResources(decodeLiteral(""));

        }
 	catch( Exception ex )
	{
	    if( PMConf.debugEnabled )
		ex.printStackTrace();
	}
       
	model.put(decodeLiteral(""), PMConf.valueA);

	try {        
	    // check the session here 	    
	    // this will throw exceptions if something is wrong. 
	    sm.valSession(request, decodeLiteral(""));
	    
	    renderGroupList(request, response);	
	}
	
	catch(NoSuchSessionException ex) {		    
	    PrintWriter out = new PrintWriter(response.getOutputStream());	
	    model.put(decodeLiteral(""), false);	
	    model.put(decodeLiteral(""), decodeLiteral(""));
	    model.put(decodeLiteral(""), response.encodeURL(decodeLiteral("")));	
	    model.put(decodeLiteral(""), decodeLiteral(""));	
	    model.put(decodeLiteral(""), true);	
	    // render the response page from the template and the response data
	    
	    sessionErrorTemplate.process(model, out);
            out.close();
	}
	catch(SessionTimedoutException e) {
	    model.put(decodeLiteral(""), PMConf.valueA);	
	    PrintWriter out = new PrintWriter(response.getOutputStream());	
	    model.put(decodeLiteral(""), false);	
	    model.put(decodeLiteral(""), response.encodeURL(decodeLiteral("")));
	    model.put(decodeLiteral(""), decodeLiteral(""));	
	    model.put(decodeLiteral(""), decodeLiteral(""));	
	    model.put(decodeLiteral(""), true);

	    // render the response page from the template and the response data
	    
	    sessionErrorTemplate.process(model, out);
            out.close();
	}
	catch(UnAuthorizedException e) {
	    model.put(decodeLiteral(""), PMConf.valueA);	
	    PrintWriter out = new PrintWriter(response.getOutputStream());	

	    model.put(decodeLiteral(""), false);	
	    model.put(decodeLiteral(""), decodeLiteral(""));	
	    model.put(decodeLiteral(""), true);
	    // render the response page from the template and the response data
	    
	    sessionErrorTemplate.process(model, out);
            out.close();
	}
	catch(SessionLockedException e) {
	    model.put(decodeLiteral(""), PMConf.valueA);	
	    PrintWriter out = new PrintWriter(response.getOutputStream());	
	    
            model.put(decodeLiteral(""), decodeLiteral(""));	// LABEL
	    model.put(decodeLiteral(""), true);	
	    // render the response page from the template and the response data
	    
	    sessionErrorTemplate.process(model, out);
            out.close();	    
	}
	finally {
	    model = null;
	}
    }

   /**
    * Handle HTTP POST method.
    * 
    * @throws IOException if an I/O error occurs.
    * @throws ServletException if throw an servlet exception.  
    */
        
    public synchronized void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        boolean strict = qlc.postmaster.wpm.Validator.strictMode;
	
	// session check
	
	SessionManager sm = SessionManager.getInstance();

	try
	{
	    LangResourceWrapper wrapper = null;
	    
	    if( !PMConf.debugEnabled )
	    	wrapper = PMConf.langWrapper;
	    
	    LangResourceWrapper tmp_langWrapper = wrapper;
	    if( !strict && tmp_langWrapper==null )
	    {
	    	tmp_langWrapper = new LangResourceWrapper(PMConf.langDict);
	    	wrapper = tmp_langWrapper;
	    }
	    
	    this.model = wrapper.getAllResources(decodeLiteral(""));	
	}
 	catch( Exception ex )
	{
	    if( PMConf.debugEnabled )
		ex.printStackTrace();
	}

	model.put(decodeLiteral(""), PMConf.valueA);	
	
	try {	
	    sm.valSession(request, decodeLiteral(""));
	    
	    // fall out if no exceptions
	    
	    Enumeration e = request.getParameterNames();
	    
	    while( e.hasMoreElements() ) 
	    {
		String name = (String)e.nextElement();
		
		if( name.startsWith(decodeLiteral("")) ) {
			saveNamedItems(request, response);
			return;
		}
		
		if( name.startsWith(decodeLiteral("")) ) {
			saveSelectedItems(request, response);
			return;
		}
	    }

	    // otherwise look for the submit parameter

	    Enumeration ee = request.getParameterNames();
		
		while( ee.hasMoreElements() ) {
		
		String name = (String)ee.nextElement();
		
		if( name.equals(decodeLiteral("")) ) {
		    
		    handleSubmit(request, response);
		    return;
		}
	    }	    
	}
        catch (LicenseException ex) {
	    PrintWriter out = new PrintWriter(response.getOutputStream());	
   
	    model.put(decodeLiteral(""), decodeLiteral(""));
	    model.put(decodeLiteral(""), ex.getMessage());
	    model.put(decodeLiteral(""), response.encodeURL(decodeLiteral("")));	
	    
	    errorTemplate.process(model, out);		
	    out.close();
	    return;	 
	}
	
	catch(NoSuchSessionException e) {
	    
	    model.put(decodeLiteral(""), PMConf.valueA);	
	    PrintWriter out = new PrintWriter(response.getOutputStream());	
	    model.put(decodeLiteral(""), false);	
	    model.put(decodeLiteral(""), response.encodeURL(decodeLiteral("")));	
	    model.put(decodeLiteral(""), decodeLiteral(""));	// LABEL
	    model.put(decodeLiteral(""), decodeLiteral(""));	
	    model.put(decodeLiteral(""), true);	// LABEL
	    // render the response page from the template and the response data
	    
	    sessionErrorTemplate.process(model, out);
            out.close();
	    return;
	}
	catch(SessionTimedoutException e) {
	    model.put(decodeLiteral(""), PMConf.valueA);	
	    PrintWriter out = new PrintWriter(response.getOutputStream());	
	    model.put(decodeLiteral(""), false);	
	    model.put(decodeLiteral(""), response.encodeURL(decodeLiteral("")));
	    model.put(decodeLiteral(""), decodeLiteral(""));	
	    model.put(decodeLiteral(""), decodeLiteral(""));	
	    model.put(decodeLiteral(""), true);

	    // render the response page from the template and the response data
	    
	    sessionErrorTemplate.process(model, out);
            out.close();
	    return;
	}
	catch(UnAuthorizedException e) {
	    model.put(decodeLiteral(""), PMConf.valueA);	
	    PrintWriter out = new PrintWriter(response.getOutputStream());	
	    model.put(decodeLiteral(""), false);	
	    model.put(decodeLiteral(""), decodeLiteral(""));	
	    model.put(decodeLiteral(""), true);
	    // render the response page from the template and the response data
	    
	    sessionErrorTemplate.process(model, out);
            out.close();
	    return;	    
	}	
	catch(SessionLockedException e) {
	    model.put(decodeLiteral(""), PMConf.valueA);	
	    PrintWriter out = new PrintWriter(response.getOutputStream());	
	    model.put(decodeLiteral(""), decodeLiteral(""));	
	    model.put(decodeLiteral(""), true);	
	    // render the response page from the template and the response data
	    
	    sessionErrorTemplate.process(model, out);
            out.close();
	    return;	    
	    
	}
	finally {
	    model = null;
	}	
    }
    
  /**
   * Applies removeAccount to each selected name, saves the store
   * and renders the listing again.
   *
   * @throws IOException if an I/O error occurs.
   * @throws ServletException if throw an servlet exception.  
   * @throws LicenseException on a license violation.
   */	
    
    private void saveSelectedItems(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, LicenseException{
	
	response.setContentType(decodeLiteral(""));

	String groupName = request.getParameter(decodeLiteral(""));
	String[] userNames = request.getParameterValues(decodeLiteral(""));
    
	String g_s = groupName;
	
	if( groupName != null )
		g_s = groupName.trim();
    
	if( g_s != null && 
	    !g_s.equals(emptyText) )
	{
	    String[] u_s_arr = userNames;
	    
	    if( u_s_arr != null )
	    {
		if( !u_s_arr.equals(emptyText) )
		{
		    
		    for( int w = 0; w<userNames.length; w=w+1 ) 
		    {
			if( !(userNames[w].trim().equals(emptyText)) )
			{
			    mailboxStore.removeAccount(userNames[w]);			    
			}
		    }
		    
		    mailboxStore.save();	
		    
		    renderUserList(request, response, groupName);
		    return;
	    	}
	    }
	}	
    
	String unchecked_val = null;

	try{
	unchecked_val =(
	    (SimpleScalar)(this.model.get(decodeLiteral("")))
	    ).getAsString();
	}
	catch(TemplateModelException tex) {
	    if( PMConf.debugEnabled )
		tex.printStackTrace();
	}

	renderResult(request, response, unchecked_val);


    }
  /**
   * Applies renameAccount with the given group name to each selected name,
   * saves the store and renders the listing again.
   * 
   * @throws IOException if an I/O error occurs.
   * @throws ServletException if throw an servlet exception.  
   * @throws LicenseException on a license violation.
   */	

   private void saveNamedItems(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, LicenseException{
	response.setContentType(decodeLiteral(""));

	String groupName = request.getParameter(decodeLiteral(""));
    
	String g_s = groupName;

	if( groupName != null )
		g_s = groupName.trim();

	   
	   if( g_s != null && !g_s.equals(emptyText) )
	   {
	       String[] u_s_arr = request.getParameterValues(decodeLiteral(""));
	       
	       if( u_s_arr != null )
	       {
		   
		   if( !u_s_arr.equals(emptyText) ) {
		       
		       for( int w = 0; w<u_s_arr.length; w=w+1 ) 
		       {
			   if( !(u_s_arr[w].trim().equals("")) )
			   {
			       mailboxStore.renameAccount(u_s_arr[w], groupName);
			   }
		       }
		       
		       mailboxStore.save();	
		       
		       renderUserList(request, response, groupName);
		       return;
		   }
	       }
	   }	
 
	String unchecked_val = null;

	try{
	unchecked_val =
	    ((SimpleScalar)(this.model.get(decodeLiteral("")))
	     ).getAsString();
	}
	catch(TemplateModelException tex) {
	    
	    if( PMConf.debugEnabled )
		tex.printStackTrace();
	}
	  
	renderResult(request, response, unchecked_val);

    }    
  /**
   * Renders the listing for the group name given in the request.
   *
   * @throws IOException if an I/O error occurs.
   * @throws ServletException if throw an servlet exception.  
   */    
        
    private void handleSubmit(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	
	response.setContentType(decodeLiteral(""));

	String groupName = request.getParameter(decodeLiteral(""));
	if( groupName == null || groupName.trim().equals(emptyText) )
	    return;

	if( groupName != null )
	    renderUserList(request, response, groupName);

    }    

  /**
   * Renders the listing page for the given group name.
   *
   * @param	groupName	access group name 
   *
   * @throws IOException if an I/O error occurs.
   * @throws ServletException if throw an servlet exception.
   */    
    
    private void renderUserList(HttpServletRequest request, HttpServletResponse response, String groupName) throws ServletException, IOException {
	
	response.setContentType(decodeLiteral(""));
	
	PrintWriter out = new PrintWriter(response.getOutputStream());	
	
	// retrieve all accounts
	
	Vector accounts = mailboxStore.getAccounts();
    
	// options built from the names of kind 2 accounts
	
	StringBuffer buf = new StringBuffer();

	// names of kind 2 accounts
	Vector vc = new Vector();

	for( int w = 0; w < accounts.size(); w=w+1 ) {

	    Account acc = (Account)accounts.get(w);
	    
	    int kind_type = acc.getKind();

	    if( kind_type == 2 ) {

		String rc = acc.getName();
		vc.add(rc);
	    }
	}
    
	Collections.sort(vc);
    
	for( int u = 0; u < vc.size(); u=u+1 ) {
	    buf.append(decodeLiteral("") + (String)vc.get(u) + decodeLiteral(""));
	    buf.append((String)vc.get(u));
	    buf.append(decodeLiteral(""));
	}
   
	// retrieve domain names, the given group name comes first
	StringBuffer domains = new StringBuffer();
	domains.append(decodeLiteral(""));
	domains.append(escapeHtml(groupName));
	domains.append(decodeLiteral(""));
	
	Enumeration en = mailService.getEntriesOfType(3);
	
	while( en.hasMoreElements() ) {
	    
	    String d = ((ConnectionInfo)en.nextElement()).getDomain();
	    
	    if( d.equals(groupName) )
		continue;

	    domains.append(decodeLiteral(""));
	    domains.append(d);
	    domains.append(decodeLiteral(""));
	}  
	
	// retrieve alias names
	
	StringBuffer aliases = new StringBuffer();

	ConnectionInfo smonfo = (ConnectionInfo)
	    mailService.findMatchingEntry(3,
						      groupName);
	Vector uunn = new Vector();
	for( int w = 0; w<accounts.size(); w=w+1 ) {
	    
	    Account acc = (Account)accounts.get(w);
	    
	    int kind_type = acc.getKind();
	    
	    if( kind_type == 3 ) {
		
		boolean flag = ((Mailing)acc).getTransport().equals(smonfo);
		
		if( flag )
		    uunn.add(((Mailing)acc).getName());
	    }
	}    
	Collections.sort(uunn);
    
	for( int u = 0; u < uunn.size(); u=u+1 ) 
	{
	    aliases.append(decodeLiteral("") + (String)uunn.get(u)
			   + decodeLiteral(""));
	    aliases.append((String)uunn.get(u));
	    aliases.append(decodeLiteral(""));
	}
	
	// the default input text field    

	StringBuffer text_field_buf = new StringBuffer(decodeLiteral(""));

	text_field_buf.append(escapeHtml(groupName));
	text_field_buf.append(decodeLiteral(""));
	
	
	// convert the buffers to strings
	    String alias_names = new String(aliases);
	    String user_names = new String(buf);
	    String domain_names = new String(domains);
	    String text_field = new String(text_field_buf);

	// render the template (FreeMarker)	
	
	    this.model.put(decodeLiteral(""), new SimpleScalar(text_field));
	    this.model.put(decodeLiteral(""), new SimpleScalar(alias_names));
	    this.model.put(decodeLiteral(""), new SimpleScalar(domain_names));
	    this.model.put(decodeLiteral(""), new SimpleScalar(user_names));
	    this.model.put(decodeLiteral(""), response.encodeURL(decodeLiteral("")));
	mainTemplate.process(this.model, out);	
	
	out.close();
	this.model = null;
	
    }
    
    /**
     * Renders the listing page, using the first domain as the default.
     *
     * @throws IOException if an I/O error occurs.
     * @throws ServletException if throw an servlet exception.
     */
    
    private void renderGroupList(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	
	response.setContentType(decodeLiteral(""));
	
	PrintWriter out = new PrintWriter(response.getOutputStream());	
	
	// retrieve all accounts
	
	Vector accounts = mailboxStore.getAccounts();
    
	// options built from the names of kind 2 accounts
	
	StringBuffer buf = new StringBuffer();

	// names of kind 2 accounts
	Vector vc = new Vector();
	
	for( int w = 0; w < accounts.size(); w=w+1 ) {
	    
	    Account acc = (Account)accounts.get(w);
	    
	    int kind_type = acc.getKind();
	    
	    if( kind_type == 2 ) {
		
		String rc = acc.getName();
		vc.add(rc);
	    }
	}
    
	Collections.sort(vc);
	
	for( int u = 0; u < vc.size(); u=u+1 ) {
	    buf.append(decodeLiteral("") + (String)vc.get(u) + decodeLiteral(""));
	    buf.append((String)vc.get(u));
	    buf.append(decodeLiteral(""));
	}
    
	// retrieve domain names, the first one is the default group name
	
	StringBuffer domains = new StringBuffer();

	String groupname = null;  
	
	int mm = 0;
	Enumeration en = mailService.getEntriesOfType(3);
	
	while( en.hasMoreElements() ) {
	    
	    String d = ((ConnectionInfo)en.nextElement()).getDomain();
	    domains.append(decodeLiteral(""));
	    domains.append(d);
	    domains.append(decodeLiteral(""));
	    
	    if( mm == 0 )
		groupname = new String(d);
	    
	    mm = mm + 1;
	}  

	// retrieve alias names
	
	StringBuffer aliases = new StringBuffer();

	ConnectionInfo smonfo = (ConnectionInfo)
	    mailService.findMatchingEntry(3,
						      groupname);
	
	Vector uunn = new Vector();

	for( int w = 0; w<accounts.size(); w=w+1 ) 
	{
	    Account acc = (Account)accounts.get(w);
	    
	    int kind_type = acc.getKind();
	    
	    if( kind_type == 3 ) {
		
		boolean flag = ((Mailing)acc).getTransport().equals(smonfo);
		if( flag )
		    uunn.add(((Mailing)acc).getName());
	    }
	}
    
	Collections.sort(uunn);
	
	for( int u = 0; u < uunn.size(); u=u+1 ) 
	{
	    aliases.append(decodeLiteral("") + (String)uunn.get(u)
			   + decodeLiteral(""));
	    aliases.append((String)uunn.get(u));
	    aliases.append(decodeLiteral(""));
	}

	// the default input text field    
	
	StringBuffer text_field_buf = new StringBuffer(decodeLiteral(""));
	if( groupname != null )
	    text_field_buf.append(groupname);
	text_field_buf.append(decodeLiteral(""));
	
	// convert the buffers to strings
	    String alias_names = new String(aliases);
	    String user_names = new String(buf);
	    String domain_names = new String(domains);
	    String text_field = new String(text_field_buf);
	
	// render the template (FreeMarker)

	    this.model.put(decodeLiteral(""), new SimpleScalar(text_field));
	    this.model.put(decodeLiteral(""), new SimpleScalar(alias_names));
	    this.model.put(decodeLiteral(""), new SimpleScalar(domain_names));
	    this.model.put(decodeLiteral(""), new SimpleScalar(user_names));
	    this.model.put(decodeLiteral(""), response.encodeURL(decodeLiteral("")));
	mainTemplate.process(this.model, out);	
	
	out.close();
	this.model = null;
	
    }


    /**
     * Renders the result page with the error template.
     *
     * @throws IOException if an I/O error occurs.
     * @throws ServletException if throw an servlet exception.
     */    

    private void renderResult(HttpServletRequest request, HttpServletResponse response, String unchecked_val) throws ServletException, IOException {
	
	response.setContentType(decodeLiteral(""));
	model.put(decodeLiteral(""), PMConf.valueA);	
	PrintWriter out = new PrintWriter(response.getOutputStream());	
	String message = new String(decodeLiteral(""));
	model.put(decodeLiteral(""), response.encodeURL(decodeLiteral("")));	
	
	model.put(decodeLiteral(""), new SimpleScalar(message));
	model.put(decodeLiteral(""), new SimpleScalar(unchecked_val));	
	
	
	// render the response page from the template and the response data
        
	errorTemplate.process(model, out);		
	out.close();
        model = null;
    }

    /**
     * Encodes the HTML special characters of a plain text value.
     */
    private static String escapeHtml(String s)
    {
	if( s == null )
	    return s;
	StringBuffer sb = new StringBuffer(s.length());
	for( int i = 0; i < s.length(); i = i + 1 ) {
	    char c = s.charAt(i);
	    switch( c ) {
	    case '&': sb.append("&amp;"); break;
	    case '<': sb.append("&lt;"); break;
	    case '>': sb.append("&gt;"); break;
	    case '"': sb.append("&quot;"); break;
	    case '\'': sb.append("&#39;"); break;
	    default: sb.append(c);
	    }
	}
	return sb.toString();
    }

    /**
     * Decodes a literal by XOR-ing each character with a key that
     * repeats every five characters. The first character is always
     * decoded, so the literal must not be empty.
     */
    private static String decodeLiteral(String literal)
    {
	if (literal.length() == 0) return literal;
	char[] ch = literal.toCharArray();
	
	int length = ch.length;
	
	int i = 0;
	
	do
	{
	    char xorAlpha = ch[i];
	    
	    int key;
	    
	    switch( i % 5 )
	    {
	    case 0:
		key = 0x3B;
		break;
	    case 1:
		key = 0x2;
		break;
	    case 2:
		key = 0x21;
		break;
	    case 3:
		key = 0x5A;
		break;
	    default:
		key = 0x60;
		break;
	    }
	    
	    ch[i] = (char)(xorAlpha ^ key);
	    
	    i = i + 1;
	}
	while( i < length );

    return new String(ch);
}
    
}
