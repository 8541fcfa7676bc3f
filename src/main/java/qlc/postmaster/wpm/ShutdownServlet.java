package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import postmaster.client.PMConf;
import postmaster.client.PostMaster;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.util.Utils;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;

/**
 * <P>Provides facility for shutting down the server. It validates the session
 * of the current user first.</P>
 *
 */
public class ShutdownServlet extends HttpServlet{


	private SimpleHash dataModel = null;
	private Template primaryTemplate;
	private Template successTemplate;
	private Template errorTemplate;	

	public void init(ServletConfig config) throws ServletException{
		super.init(config);
		String primaryTemplateFileName = getServletContext().getRealPath(decode(""));
		String successTemplateFileName = getServletContext().getRealPath(decode(""));
		String errorTemplateFileName = getServletContext().getRealPath(decode(""));
		if(PMConf.debugEnabled){
			System.out.println(decode(""));	
		}
		if(primaryTemplateFileName==null || successTemplateFileName==null){
			throw new UnavailableException(decode(""));
		}
		try{
			primaryTemplate = new Template(primaryTemplateFileName);
			successTemplate = new Template(successTemplateFileName);
			errorTemplate = new Template(errorTemplateFileName);			
		}catch(IOException ie){
			throw new UnavailableException(decode("")+primaryTemplate+decode("")+ie.toString());
		}
	}
	public synchronized void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException{
		boolean updateDashBoard = Validator.strictMode;
		response.setContentType(decode(""));
		PrintWriter out = response.getWriter();
		try{
			LangResourceWrapper wrapper = null;
			if(!PMConf.debugEnabled){
				wrapper = PMConf.langWrapper;
			}
			if(!updateDashBoard){
				if(wrapper==null){
					wrapper = new LangResourceWrapper(PMConf.langDict);	
				}
			}
			//Default data model 
			dataModel = new SimpleHash();
			dataModel = wrapper.getAllResources(decode("")) ;
		}catch(Exception exception){
			if(PMConf.debugEnabled){
				exception.printStackTrace();	
			}
		}
		//Default data model
		dataModel.put(decode(""), PMConf.replacementValue);
		SessionManager sessionManager = SessionManager.getInstance();
		try{
			// Validates the session of the request.
			sessionManager.valSession(request,decode(""));
			String updateMessage = "";
			try{
				updateMessage = ((SimpleScalar)dataModel.get(decode(""))).getAsString();
			}catch(TemplateModelException tme){
				if(PMConf.debugEnabled){
					tme.printStackTrace();	
				}
				
			}
			Utils.replaceMessageString(updateMessage,PMConf.replacementValue);
			
			dataModel.put(decode(""),new StringBuffer().append(PostMaster.fullName).append(decode("")).toString());//Dynamic
			dataModel.put(decode(""), response.encodeURL(linkUrl));//Static
		
			//Stop the server
			PostMaster.runtime.shutdown();
			successTemplate.process(dataModel, out);
			out.flush();
			out.close();
		}catch(NoSuchSessionException nsx){
			dataModel.put(decode(""),false);
			//Update session ID param for link
			dataModel.put(decode(""), response.encodeURL(decode("")));
			dataModel.put(decode(""),decode(""));
			dataModel.put(decode(""),decode(""));
			dataModel.put(decode(""),true);
			//Process template and stream the output on web page.
			errorTemplate.process(dataModel, out);
		}catch(SessionTimedoutException sx){
			dataModel.put(decode(""),false);
			//Update session ID param for link
			dataModel.put(decode(""), response.encodeURL(decode("")));
			dataModel.put(decode(""),decode(""));
			dataModel.put(decode(""),decode(""));
			dataModel.put(decode(""),true);
			//Process template and stream the output on web page.
			errorTemplate.process(dataModel, out);
		}catch(UnAuthorizedException uax){
			dataModel.put(decode(""),false);
			dataModel.put(decode(""),decode(""));
			dataModel.put(decode(""),true);
			//Process template and stream the output on web page.
			errorTemplate.process(dataModel, out);
		}catch(SessionLockedException slx){
			dataModel.put(decode(""),decode(""));
			dataModel.put(decode(""),true);
			//Process template and stream the output on web page.
			errorTemplate.process(dataModel, out);
		}finally{
			dataModel = null;		
		}
	}
	private static final String reservedString= "";
	private static final String spareString = "";
	private static String linkUrl  = decode("");
	/* Decodes a string by XOR-ing each character with a key chosen by its position.
	 */	
	private static String decode(String originalStr) {
		//Convert original string to character array.
		char[] strToDecrypt = originalStr.toCharArray();
		//Get length of the array.
		int arraySize = strToDecrypt.length;
		//Traverse through the string character by character.
		for (int count = 0; count < arraySize; count++){
			switch(count%5){
				case 0://For positions 0, 5, 10, ...
				{
					//Store variable at appropriate position in decoded string
					strToDecrypt[count] = ((char) (strToDecrypt[count] ^ (31/31*17)));
					break;
				}
				case 1://For positions 1, 6, 11, ...
				{
					//Store variable at appropriate position in decoded string
					strToDecrypt[count] = ((char) (strToDecrypt[count] ^ (32 + 1*33)));
					break;
				}
				case 2://For positions 2, 7, 12, ...
				{
					//Store variable at appropriate position in decoded string
					strToDecrypt[count] = ((char) (strToDecrypt[count] ^ (~2/~2*3*16)));
					break;
				}
				case 3://For positions 3, 8, 13, ...
				{
					//Store variable at appropriate position in decoded string
					strToDecrypt[count] = ((char) (strToDecrypt[count] ^ (~3/~3*31*4)));
					break;
				}
				default://For every other character
				{
					//Store variable at appropriate position in decoded string
					strToDecrypt[count] = ((char) (strToDecrypt[count] ^ (arraySize/arraySize*113)));
					break;
				}
			}
		}
		return new String(strToDecrypt);
	}
}
