/*
 * Serves one monitor page: init parses a single template from a path under the servlet context
 * root, and doGet fills a fresh data hash with the page title and two HTML-escaped request
 * parameters before rendering that template to the response. doPost passes the request straight to
 * doGet, so both methods produce the same page. The template parsed in init is the only state
 * shared across requests.
 */
package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.Template;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import postmaster.client.PMConf;

public class MonitorServlet extends HttpServlet {
    Template mainTemplate;
    Template reportTemplate;
    Template errorTemplate;
	private final static String defaultPrefix = "";
    private final static String defaultSuffix = "";
    
    public void init(ServletConfig config) throws ServletException{
        super.init(config);
        
        //parse the template file
       String tempName = getServletContext().getRealPath(decodeString(""));
       // If the template file cannot be read, UnavailableException takes the servlet out of
       // service instead of letting later requests fail on a null template.
       try {
            mainTemplate = new Template(tempName);
        } catch (IOException e) {
            throw new UnavailableException(this, decodeString("")+tempName+
            decodeString("")+e.toString());
        }
        
        
       
    }
    
    
    public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        response.setContentType(decodeString(""));
        
        PrintWriter out = new PrintWriter(response.getOutputStream());
        // A new hash per request keeps concurrent requests from seeing each other's values.
        SimpleHash tempData = new SimpleHash();
        tempData.put(decodeString(""), PMConf.pageTitle);
        try{
            String firstParam = request.getParameter(decodeString(""));
            String secondParam = request.getParameter(decodeString(""));
            // Parameters are escaped before they reach the template; a missing parameter stays
            // null.
            tempData.put(decodeString(""), escapeHtml(firstParam));
            tempData.put(decodeString(""), escapeHtml(secondParam));
            // Any exception from reading parameters or rendering is caught and dropped, so the
            // client may receive partial or empty output.
            mainTemplate.process(tempData, out);
        } catch(Exception te){
            //errors are ignored
         }
        finally{
			// Closing the writer flushes its buffered page text to the response stream.
			out.close();
        	tempData= null;
        }

        
         
    }
    
    public void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        if(PMConf.debugEnabled)
        	System.out.println(decodeString(""));
        response.setContentType(decodeString(""));
        
        PrintWriter out = new PrintWriter(response.getOutputStream());
        SimpleHash tempData = new SimpleHash();
        tempData.put(decodeString(""), PMConf.pageTitle);
        //all requests are treat as get for now
        try{
            // The page seen after a POST is written and closed entirely by doGet.
            doGet(request, response);
        }catch(Exception te){
            //errors are ignored
         }

        
         
    }
    
    
    /**
     * Replaces the five HTML-significant characters with entities, so "a<b" becomes "a&lt;b"; null
     * passes through as null.
     */
    private static String escapeHtml(String value) {
        if (value == null)
            return null;
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String decodeString(String data) {
        if (data.length() == 0) return data;
        int[] masks = {0x63,0x22,0x12,0x9,0x70};
        char[] cb = data.toCharArray();
        // XOR with a rotating five-value key; the first character is always decoded
        int j = 0;
        // The do-while always touches index 0, which the length check above guarantees exists.
        do
            cb[j] ^= masks[j%5];
        while(++j<cb.length);
        return new String(cb);
    }
}
