package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;

import java.io.File;
import java.util.ArrayList;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.mail.store.FolderFactory;
import qlc.postmaster.mail.store.MailFolder;
import qlc.postmaster.mail.store.MessageStore;
import qlc.postmaster.store.MailStore;
import qlc.postmaster.wpm.list.MessageList;
import qlc.qsm.log.Logger;

public class ComposeServlet extends HttpServlet {

	// Template data model.
	private SimpleHash dataModel = null;

	private String accountName;

	private String accountName2;	

	private int pageSize;
	
	private int pageNumber = 1;
	

	// -------------------------------------------------------------------------
	//
	//						FINISH COMPOSE
	//		Runs the pending message transfer when the request asks for it,
	//		then deletes the session's compose data file, the files listed
	//		in the session and the session's data directory.
	//
	// -------------------------------------------------------------------------	
		private void finishCompose(HttpServletRequest request, 
											HttpSession session) { 
			boolean evalOn = Validator.strictMode;
			String sessionID = (String)session.getAttribute(decrypt(""));
			Object param = request.getParameter(decrypt(""));
			boolean doTransfer = evalOn || param != null;
			if(!evalOn && doTransfer) {
				param = request.getParameter(decrypt(""));
				doTransfer = ((String)param).equals(decrypt(""));
			}
			if(doTransfer) {
				try {
					if(!evalOn) {
						param = PostMasterBootstrap.getRegistered(decrypt(""));
					}
					MessageStore ms = 
				       FolderFactory.open(((MailStore)param).forSession(sessionID));
					ms.setLabel(decrypt(""));
					if(!evalOn && ms instanceof MailFolder) {
						ms.setAttribute(
						accountName2, accountName);
					}
		            MessageList ml = 
					MessageList.create(ms, 
					pageSize, 
					pageNumber, 
					accountName);
					request.getParameter(decrypt(""));
					String targetParam = request.getParameter(decrypt(""));
					ml.transfer(request.getParameter(decrypt("")), 
					targetParam);    
				} catch (Exception e1) {
					if(Logger.debugOut) { 
					   System.out.println(
					   decrypt("") + e1);
					}
				}
			} 
			StringBuffer fnPath =
			new StringBuffer(PMConf.getDataDir()) 
			.append(sessionID)			
			.append(PMConf.fileSeparator)
			.append(decrypt(""));

			String pathName = new String(fnPath);
			if(Logger.debugOut) {
				System.out.println(decrypt("") + pathName);
			}
			boolean removed = new File (pathName).delete();  
			// Report whether the file was removed.
			if(evalOn) {
				if(removed) {
					System.out.println(decrypt(""));
				}
			} else if(Logger.debugOut) {
				if(removed) {
					System.out.println(decrypt(""));
				} else {
					System.out.println(decrypt(""));
				}
			}

			Object folders = session.getAttribute(decrypt(""));
			if(evalOn || folders != null) {
				if(!evalOn) {
					folders = session.getAttribute(decrypt(""));
				}
				ArrayList al = (ArrayList)folders;
				for(int i = 0; (evalOn && i == 0) || i < al.size(); i++) {
					fnPath =
					new StringBuffer(PMConf.getDataDir()) 
					.append(sessionID)			
					.append(PMConf.fileSeparator)
					.append(al.get(i));
 
					pathName = new String(fnPath);
					removed = new File (pathName).delete();  
					if(evalOn) {
						if(removed) {
							System.out.println(decrypt(""));
						}
					} else if(Logger.debugOut) {
						if(removed) {
							System.out.println(decrypt(""));
						} else {
							System.out.println(decrypt(""));
						}
					}
				}
			}
			fnPath =
			new StringBuffer(PMConf.getDataDir()) 
			.append(sessionID);			
 
			pathName = new String(fnPath);
			removed = new File (pathName).delete();  
			if(evalOn) {
				if(removed) {
					System.out.println(decrypt(""));
				}
			} else if(Logger.debugOut) {
				if(removed) {
					System.out.println(decrypt(""));
				} else {
					System.out.println(decrypt(""));
				}
			}
		}

}
