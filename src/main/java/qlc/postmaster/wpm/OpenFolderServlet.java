/*
 * Renders a web mail folder listing and carries out delete and move actions on its messages. On
 * GET it validates the session, works out the folder, display mode, page size and page number,
 * opens the folder through a store built from the mail server's rule, and fills a FreeMarker model
 * with message rows, page links and other-folder entries for the main template. POST validates the
 * session and routes on an action parameter, either straight to doGet or through
 * processFolderOperation, which changes messages and then calls doGet. Request state lives in
 * instance fields (model, session, folderName, viewMode, currentPage) shared by these methods,
 * which is why doGet and doPost are synchronized. Failures are gathered in a buffer and shown
 * through the error template, and session problems through the session error template.
 */
package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleList;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.mail.store.FolderFactory;
import qlc.postmaster.mail.store.MailFolder;
import qlc.postmaster.mail.store.MessageStore;
import qlc.postmaster.mail.store.MessageStoreException;
import qlc.postmaster.mail.store.StoreException;
import qlc.postmaster.store.MailRule;
import qlc.postmaster.store.MailStore;
import qlc.postmaster.wpm.list.MailMessage;
import qlc.postmaster.wpm.list.MessageList;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.log.Logger;
import qlc.qsm.util.Utils;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;
import qlc.qsm.wpm.ValidationFailureException;

public class OpenFolderServlet extends HttpServlet {

	/**
	 * Template data model for the request being served. doGet and doPost load it from language
	 * resources and set it to null in their finally blocks, so any method reading it must run
	 * inside one of those calls and before that finally block runs.
	 */
	private SimpleHash model = null; 
	
	/**
	 * Renders the folder listing. It is loaded once in init.
	 */
	private Template mainTemplate;

	/**
	 * Renders errorBuffer after a ValidationFailureException. It is loaded once in init.
	 */
	private Template errorTemplate;
	
	/**
	 * Rendered when the session is unknown, timed out or locked. In doGet it is also rendered for
	 * any other unexpected exception.
	 */
	private Template sessionErrorTemplate;
	
	private static final String defaultEmpty = "";

	private static final String blankValue = "";
	
	/**
	 * Resolved from the bootstrap registry when the servlet instance is built and cast to
	 * MailStore. findRule turns the session's mail server name into the MailRule that
	 * FolderFactory needs to create stores.
	 */
	private MailStore dataStore = (MailStore)PostMasterBootstrap.getRegistered(decryptString(""));	
	
	public static final String placeholderText = "";
	
	/** Default page size. */
	public static final int DEFAULT_PAGE_SIZE = 10;
	
	/** Folder name kept in the session. */
	private String folderName;
	
	/**
	 * Numeric form of the display mode, from 1 to 5, set by doGet. processFolderOperation reuses
	 * the value left by the most recent doGet when it builds its MessageList.
	 */
	private int viewMode;
	
	/**
	 * 1-based page number. It persists in this field between requests and is also saved in the
	 * session by doGet so a later request can resume on the same page.
	 */
	private int currentPage = 1;
	
	/**
	 * Session of the current request, assigned only after valSession succeeds.
	 * processFolderOperation reads the display mode from it, so it depends on doPost having set it
	 * first.
	 */
	HttpSession session = null;

	
	/** 
	 * Resets the folder name kept in the session.
	 */
	private void restoreFolder(HttpSession session) {
		
		//get session folder name.
        folderName = (String)session.getAttribute(decryptString("")); 
		
        // Every branch and the catch set the session attribute and folderName to fixed constants.
        // A missing attribute makes equals throw, and the catch then applies the same reset as the
        // normal branches.
        try {        	
        	if (folderName.equals(decryptString(""))) {
        		session.setAttribute(decryptString(""), decryptString(""));
        		folderName = decryptString("");
        	} else {
        		session.setAttribute(decryptString(""), decryptString(""));
        		folderName = decryptString("");
        	}        	
        } catch (Exception e) {
        	session.setAttribute(decryptString(""), decryptString(""));
    		folderName = decryptString("");
        }		
	}

	  /**
	   * Initialize this servlet.
	   *
	   * @param config

	   * @exception ServletException
	   */  
	  public void init(ServletConfig config) throws ServletException {
		// Must run first, because getServletContext below depends on the stored config.
		super.init(config);
		
		// getRealPath returns null when the resource cannot be mapped to a file system path, which
		// is what the null checks below guard against.
		String template_path = getServletContext().getRealPath(decryptString(""));
		String error_template_path = getServletContext().getRealPath(decryptString(""));
		String session_error_template_path = getServletContext().getRealPath(decryptString(""));
		
		if (Logger.debugOut)
			System.out.println(decryptString(""));
		
		// All three templates are required. If any path is missing, or any template file fails to
		// load, UnavailableException marks the servlet as unable to serve.
		if ((template_path != null) && (error_template_path != null) && 
				(session_error_template_path != null)) {
			try {
				mainTemplate = new Template(template_path);
				errorTemplate = new Template(error_template_path);
				sessionErrorTemplate = new Template(session_error_template_path);
			} catch(IOException ex) {
				throw new UnavailableException(decryptString("") + template_path +
						decryptString("") + ex.toString());
			}
		} else {
				throw new UnavailableException(decryptString(""));
		}

	}
	
	  /**
	   * Service the MailFolder client reply.
	   *
	   * @param req A <code>HttpServletRequest</code> value
	   * @param res A <code>HttpServletResponse</code> value
	   * @exception ServletException if an error occurs
	   * @exception IOException if an error occurs
	   */  
	    public synchronized void doGet (HttpServletRequest req, HttpServletResponse res) throws ServletException,
	      											IOException {

	        //loads language resources from the hash
	        res.setContentType(decryptString(""));
			// The writer is obtained before any work so that every path, including the error
			// renders, writes to it. It is closed in the finally block.
			PrintWriter out = res.getWriter();
			try {
				
				// Outside debug mode the shared PMConf.langWrapper is used when there is one. In
				// debug mode, or when none is shared, a new wrapper is built from PMConf.langDict
				// on each request.
				LangResourceWrapper langWrapper = null; 
				if (!Logger.debugOut) {
					langWrapper = PMConf.langWrapper;	 
				}

				if (langWrapper == null) {
					 langWrapper = new LangResourceWrapper(PMConf.langDict);				 				 
				}

				// The language resources form the base of the model, and request values are added
				// on top. A failure here is only printed, so model keeps whatever value it already
				// had.
				model = langWrapper.getAllResources(decryptString(""));
	
			} catch (Exception e) {
				e.printStackTrace();
			}
						
			
			// Build the value model for merging in the Freemarker engine
			model.put(decryptString(""), PMConf.sharedValue);
						
			String header = null;
			try {
				// The header resource seeds errorBuffer, so every error message shown later starts
				// with this text.
				header = ((SimpleScalar)model.get(decryptString(""))).getAsString();
			} catch (TemplateModelException e) {
				if (Logger.debugOut) {					
					e.printStackTrace();
				}
			}			
			
			StringBuffer errorBuffer = new StringBuffer(header);
			int errorCount = 0;
			// Set to 1 when the requested folder differs from the one stored in the session. Page
			// selection then starts over instead of resuming the stored page.
			int folderChanged = 0;
			
			String displayMode = req.getParameter(decryptString(""));
	
			String folderPath = req.getParameter(decryptString("")); 

			model.put(decryptString(""), req.getParameter(decryptString("")));
			model.put(decryptString(""), req.getParameter(decryptString("")));
			
			// Printed to standard output on every request, whether or not debug output is on.
			System.out.println(decryptString("") + req.getParameter(decryptString("")) + decryptString("") + req.getParameter(decryptString("")));
			
			//check for valid session
			SessionManager sessionManager = SessionManager.getInstance();
			try {
				// valSession throws the session exceptions handled at the end of this method. The
				// session is fetched only after validation passes, and getSession(false) never
				// creates a new one.
				sessionManager.valSession(req, decryptString(""), true);
			    session = req.getSession(false);
			    
			    //get session parameters
	    		Hashtable sessionData = Utils.getCookieInHash(req, decryptString(""));
	    		
			    //get requested folder, remembering whether it differs from the previous one.
		        if (folderPath == null 
		        		|| (folderPath == "")) {
		        	folderPath = decryptString("");
		        }
		        // The stored folder is read before it is overwritten, so the comparison below sees
		        // the previous request's folder.
		        String previousFolder = (String)session.getAttribute(decryptString(""));
		        if (!folderPath.equals(previousFolder)) {
		        	folderChanged = 1;
		        }
		        session.setAttribute(decryptString(""), folderPath);
				
		        //get session mail server name.
		        String mailserver = (String)session.getAttribute(decryptString("")); 
		        // A session without this attribute makes trim throw, and that case ends in the
		        // general Exception handler with the session error page.
		        if (!mailserver.trim().equals(decryptString(""))) {
		        	sessionManager.valSession(req, decryptString(""), true);
		            session = req.getSession(false);
		        }
				
		        //get display mode from request, session or cookie.
		        if (req.getParameter(decryptString("")) == null) {
		        	if (displayMode == null || displayMode == "") {
		        		displayMode = (String)session.getAttribute(decryptString(""));
		        	}
		        	if (displayMode == null || displayMode == "") {
		        		displayMode = (String)sessionData.get(decryptString(""));
		        	}
		        }
		        
		        // When no mode is found, a default is stored. Otherwise the given mode is stored,
		        // and the folder name is first reset through restoreFolder if the trigger
		        // parameter is present.
		        if (displayMode == null || displayMode == "") {
		        	displayMode = decryptString("");
		        	session.setAttribute(decryptString(""), displayMode);
		        } else {
		        	if (req.getParameter(decryptString("")) != null) {
		        		restoreFolder(session);
		        	}
		        	session.setAttribute(decryptString(""), displayMode);
		        }
				
				if (folderName == null) {
					folderName = decryptString("");
				}
					
				// Maps the display mode to viewMode. An unrecognised mode falls back to 3, the
				// same value as the fourth constant.
				if (displayMode.equals(decryptString(""))) {
					viewMode = 5;
				} else if (displayMode.equals(decryptString(""))) {
					viewMode = 1;
				} else if (displayMode.equals(decryptString(""))) {
					viewMode = 2;
				} else if (displayMode.equals(decryptString(""))) {
					viewMode = 3;
				} else if (displayMode.equals(decryptString(""))) {
					viewMode = 4;
				} else {
					viewMode = 3;
				}

				//get the MessageStore instance
				MailRule rule = dataStore.findRule(mailserver);
				MessageStore folder;
				try {
					// Only StoreException is turned into a page error here, by appending a message
					// and throwing ValidationFailureException so that errorBuffer is rendered.
					// Other exceptions reach the general handler.
					folder = FolderFactory.createStore(rule);
					folder.openFolder(folderPath);
					
					// configure is applied only to MailFolder stores, passing the current display
					// mode and folder name.
					if (folder instanceof MailFolder) {
						folder.configure(displayMode, folderName);
					}
					
				} catch (StoreException e) {
					e.printStackTrace();
			        
			        //update header string with data.
			        String content = null;
					try {
						content = ((SimpleScalar)model.get(decryptString(""))).getAsString();
					} catch (TemplateModelException e1) {
						if (Logger.debugOut) {						
							e1.printStackTrace();
						}
					}			
					
					errorBuffer.append(decryptString("") + content);
					
					throw new ValidationFailureException();
				}
				
				boolean hasHeaders = false;			
		
				//fetch the folder headers from datastore
				int PAGE_SIZE = DEFAULT_PAGE_SIZE;
	
				
				String pageSizePref = req.getParameter(decryptString(""));
				if (pageSizePref == null) {
					pageSizePref = (String)sessionData.get(decryptString(""));
				}
				
				if (pageSizePref != null) {
					try {
						PAGE_SIZE = new Integer(pageSizePref).intValue();
					} catch (NumberFormatException nfe) {
						if (Logger.debugOut) {
							System.out.println(decryptString(""));
						}
					}
				}				
	
				// The page comes from the first parameter, then the second. If both are missing, a
				// reset parameter or a folder change sets the empty string, which fails to parse
				// and gives page 1. Otherwise the page saved in the session is used.
				String current = req.getParameter(decryptString(""));
				
				if ((current == null) || current.equals("")) {
					current = req.getParameter(decryptString(""));
					if (current == null) {
						if (req.getParameter(decryptString("")) != null) {
							current = "";
						} else if (folderChanged == 1) {
							current = "";
						} else {
							current = (String)session.getAttribute(decryptString(""));
						}
					}
				}
				
				// noMessages drives all the paging arithmetic. totalMessages is only passed to the
				// model for display.
				int noMessages = folder.getMessageCount();
				int totalMessages = folder.getTotalMessageCount();
	
				//page size
				int pagecount = (noMessages % PAGE_SIZE) == 0 ? (noMessages / PAGE_SIZE) : ((noMessages / PAGE_SIZE) + 1);
	
				if (current != null) {
					try {
						currentPage = new Integer(current).intValue();
					} catch (NumberFormatException nfe) {
						if (Logger.debugOut) {
							System.out.println(decryptString(""));
						}
						currentPage = 1;
					}
				} else {
					currentPage = 1;
				}			
	
				// Clamps non-positive page numbers, such as those from negative parameters, to the
				// first page.
				if(currentPage < 1) {
					currentPage = 1;
				}
				
				//start mail message index (in message list)
				int mailmsgPageIdx = (currentPage - 1 ) * PAGE_SIZE;
				// A page that starts past the last message jumps to the last page. For example,
				// page 5 with 23 messages and size 10 gives index 40 > 22, so the page becomes 3.
				// An empty folder gives 0 > -1, so the page becomes pagecount, which is 0.
				if (mailmsgPageIdx > noMessages - 1) {
					currentPage = pagecount;
				}
	
				// Saved as a string so that the fallback at the top of page selection can resume
				// it on the next request.
				session.setAttribute(decryptString(""), currentPage + "");
				
				// Recomputed from the clamped page and reset to 0 when out of range. Here it is
				// only printed in debug output.
				int mailmsgIdx = (currentPage > 1) ? ((currentPage - 1) * PAGE_SIZE) : 0;			
				if(mailmsgIdx < 0) {
					mailmsgIdx = 0;
				}
	
				if(mailmsgIdx > noMessages - 1) {
					mailmsgIdx = 0;
				}
				
				String mailAccount = rule.getAccountName();
	
				MessageList messages;
				try {
					// Builds the page of messages from the open folder, viewMode, the clamped page
					// and the folder name. Any failure produces an error message with the folder
					// path substituted into it.
					messages = MessageList.create(folder,
												   viewMode,
												   currentPage,
												   folderName);
				} catch (Exception mlExp) {
			        
				    //update header string with data.
				    String content = null;
					try {
						content = ((SimpleScalar)model.get(decryptString(""))).getAsString();
						content = Utils.replaceMessageString(content, folderPath);
					} catch (TemplateModelException e1) {
						if (Logger.debugOut) {						
							e1.printStackTrace();
						}
					}			
					
					errorBuffer.append(decryptString("") + content);
	
					throw new ValidationFailureException();
				}
	
				// Collects markup for every folder other than the current one. It is passed to the
				// model as a single string.
				StringBuffer sb = new StringBuffer();
				
				//build the list of the other folders.
				try {
					Enumeration folders = folder.getFolderNames();
					
					if (!folderPath.equals(decryptString("")) && 
							sb.toString().indexOf(decryptString("")) != -1) {
						sb.append(decryptString(""));
						sb.append(decryptString(""));
						sb.append(decryptString(""));						
		        	}
					// Each folder name except the one being shown is wrapped between two constant
					// fragments.
					while (folders.hasMoreElements()) {
						String folderName2 = (String)folders.nextElement();
						if (!folderName2.equals(folderPath)) {
							sb.append(decryptString(""));
							sb.append(folderName2);
							sb.append(decryptString(""));
						}
					}
				} catch (Exception e) {
					String content = null;
					try {
						content = ((SimpleScalar)model.get(decryptString(""))).getAsString();
					} catch (TemplateModelException e1) {
						if (Logger.debugOut) {						
							e1.printStackTrace();
						}
					}			
					
					errorBuffer.append(decryptString("") + content);
	
					throw new ValidationFailureException();
				}

				// The page of MailMessage objects that MessageList.create selected for
				// currentPage.
				Collection messageCollection = messages.getPage();
					
				//PREV PAGE
				boolean hasPrev = (currentPage > 1);
				//NEXT PAGE
				boolean hasNext = (currentPage < pagecount);
				
				//Compute prevURL
				String prevURL = res.encodeURL(decryptString("") + 
							URLEncoder.encode(folderPath) +
							decryptString("") + (currentPage - 1) + 
							"" +
				            buildFolderLink(req));

				//Compute nextURL
				String nextURL = res.encodeURL(decryptString("") +
						URLEncoder.encode(folderPath) +
						decryptString("") + (currentPage + 1) +
						"" +
			            buildFolderLink(req));
				
				if (Logger.debugOut) {
					System.out.println(decryptString("") + hasPrev);
				}
		
				if (Logger.debugOut) {
					System.out.println(decryptString("") + hasNext);
				}

				if (Logger.debugOut) {
					System.out.println(decryptString("") + prevURL);				
				}

				if (Logger.debugOut) {
					System.out.println(decryptString("") + nextURL);				
				}

				if (Logger.debugOut) {
					System.out.println(decryptString("") + pagecount);				
				}

				if (Logger.debugOut) {
					System.out.println(decryptString("") + currentPage);
				}
				
				if (Logger.debugOut) {
					System.out.println(decryptString("") + noMessages);				
				}
		
				if (Logger.debugOut) {
					System.out.println(decryptString("") + mailmsgIdx);				
				}
				
				//Display page list
				SimpleList pageList = new SimpleList();
				// One entry per page, numbered 1 to pagecount, each with its own link. The list
				// reaches the model only when there is more than one page.
				int pageNo = 1;
				while(pageNo <= pagecount) {
			        SimpleHash pageMap = new SimpleHash();
					pageMap.put(decryptString(""), pageNo + "");
					pageMap.put(decryptString(""), res.encodeURL(decryptString("") +
													URLEncoder.encode(folderPath) +
													decryptString("") + displayMode + 
													decryptString("") + pageNo +
													"" +
										            buildFolderLink(req)));
					pageList.add(pageMap);
					pageNo++;
				} //end while
				
				// i drives the alternating row colour and the row id. Because it is incremented
				// before rowId is built, rows are numbered from 1, and even values of i before the
				// increment get the first colour.
				int i = 0;
				int messageCount = 0;
				SimpleList messageList = new SimpleList();
				if (messageCollection != null) {
					Iterator iterator = messageCollection.iterator();
					while(iterator.hasNext()) {
						MailMessage message = (MailMessage)iterator.next();							
						// Checked before anything else is read, so the template can mark the final
						// row of the page.
						boolean isLast = !iterator.hasNext();
						String fieldColor;
						
						if (i % 2 == 0) {
							fieldColor = decryptString("");
						} else {
							fieldColor = decryptString("");
						}
						
	           			// Becomes true once at least one message exists on the page. The template
	           			// receives it as hasHeaders.
	           			hasHeaders = true;					
						
						SimpleHash map = new SimpleHash();
						//Computes From field
						String fromField = message.getHeader(decryptString(""));
						if(fromField.equals("") || fromField == null) {
							fromField = decryptString("");				
			            } else    if (fromField.length() > 20) {
			            	fromField = message.getHeader(decryptString("")).substring(0, 20);
			            }
						
						String subField;
						if(fromField.trim().equals("")) {
							fromField = decryptString("");
							subField = message.getHeader(decryptString(""));
						} else {
							if (fromField == null) {
								fromField = decryptString("");
							}
							subField = message.getHeader(decryptString(""));
						}
						
						//Computes sub field
						if((subField.equals("")) || 
								(subField == null)) {
							subField = decryptString("");
			            } else    if (subField.length() > 22) {
			            	subField = message.getHeader(decryptString("")).substring(0, 22);
			            }
			            
						// The subject goes through two string replacements before it is put into
						// the model.
						subField = Utils.replaceString(Utils.replaceString(subField, "", decryptString("")), "", decryptString(""));
						String rawExcerpt = message.getHeader(decryptString(""));
						
						// fullExcerpt keeps the untruncated text. The short form becomes the first
						// 17 characters plus a suffix when it is longer than 20, so a 25-character
						// excerpt keeps 17 of them and isTruncated is set.
						String plaintextExcerpt = Utils.replaceString(rawExcerpt, "", decryptString(""));
						String fullExcerpt = plaintextExcerpt;
	
						
						boolean isTruncated = false;
						if(plaintextExcerpt.length() == 0) {
							plaintextExcerpt = decryptString("");  				
						}
						if (plaintextExcerpt.length() > 20) {
							plaintextExcerpt = message.getHeader(decryptString("")).substring(0, 17) + decryptString("");
							isTruncated = true;
						}				
	
						Date msgDate = message.getDate();
	        		
						String date;							
	        		
						// A message without a date gets a constant. Otherwise the month name, day
						// of month and four-digit year are cut from the fixed layout of
						// Date.toString and joined with the day first.
						if (msgDate == null) {
							date = decryptString("");
						} else {				
					            String dateString = msgDate.toString();
					            String curmonth = dateString.substring(4, 8);
					            String curday = dateString.substring(8, 11);
					            String curyear = dateString.substring(dateString.length() - 4);
					            date = curday + " " + curmonth + " " + curyear; 
					    }
						
						//Gets the formatted size
						String messageFormattedSize = Utils.getFormattedSize(message.getSize());
	
						// The token goes into the model and into the message link as a decimal
						// string.
						String hashTokenValue = (new Integer(message.getToken())).toString();
						String messageURL;
						// The two link forms differ only by one extra constant fragment before
						// buildFolderLink, which is used for one particular folder.
						if (folderPath.equals(decryptString(""))) {
							messageURL = res.encodeURL(decryptString("") +
								URLEncoder.encode(folderPath) +
								decryptString("") + message.getNumber() +
	           					decryptString("") + message.getUniqueId() +
	           					decryptString("") + hashTokenValue +
	           					decryptString("") + "" + buildFolderLink(req));
						} else {
							messageURL = res.encodeURL(decryptString("") +
									URLEncoder.encode(folderPath) +
	           					decryptString("") + message.getNumber() +
	           					decryptString("") + message.getUniqueId() +
	           					decryptString("") + hashTokenValue +
	           					"" + buildFolderLink(req));
						}
	
						boolean favorite = message.isFlagged();
						boolean unread = !message.isRead();
						
						// Messages in two particular folders are never shown as unread, whatever
						// their read flag says.
						if (folderPath.equals(decryptString(""))) {
							unread = false;
						} else if (folderPath.equals(decryptString(""))) {
							unread = false;
						}
						
						i++;
						String rowId = decryptString("") + i;
	
						map.put(decryptString(""), fromField);
						map.put(decryptString(""), subField);
						map.put(decryptString(""), plaintextExcerpt);
						map.put(decryptString(""), fullExcerpt);
						map.put(decryptString(""), date);
						map.put(decryptString(""), messageFormattedSize);
						map.put(decryptString(""), unread);
						map.put(decryptString(""), favorite);
						map.put(decryptString(""), hashTokenValue);
						map.put(decryptString(""), message.getUniqueId());
						map.put(decryptString(""), message.getNumber());
						map.put(decryptString(""), messageURL);
						map.put(decryptString(""), rowId);
						map.put(decryptString(""), isLast);
						map.put(decryptString(""), isTruncated);
						map.put(decryptString(""), fieldColor);
						messageList.add(map);				
						messageCount++;
					} //end while			
				} //end if			
	
				// doPost sets this request attribute before forwarding here. When it is present, a
				// flag is added to the model.
				String comment = (String)req.getAttribute(decryptString(""));
				if (Logger.debugOut) {
					System.out.println(decryptString("") + comment);
				}
				if (comment != null) {
					model.put(decryptString(""), true);
				}
				
				// The cookie stores the mail server and display mode and lasts 604800 seconds,
				// which is seven days.
				Cookie messageCookie = new Cookie(decryptString(""),
						decryptString("") + mailserver + decryptString("") + displayMode);
				messageCookie.setMaxAge(604800);
                res.addCookie(messageCookie);

				String folderTitle;
				if (folderPath.equals(decryptString(""))) {
					folderTitle = decryptString("");
				} else if (folderPath.equals(decryptString("")) ||
					folderPath.equals(decryptString(""))) { 
					folderTitle = decryptString("");
				} else {
					folderTitle = decryptString("");
				}
				
				model.put(decryptString(""), hasHeaders);
				model.put(decryptString(""), folderPath);
				model.put(decryptString(""), displayMode);
				model.put(decryptString(""), folderName);
				model.put(decryptString(""), mailAccount);
				model.put(decryptString(""), hasPrev);
				model.put(decryptString(""), hasNext);
				model.put(decryptString(""), prevURL);
				model.put(decryptString(""), nextURL);
				model.put(decryptString(""), pagecount + "");
				model.put(decryptString(""), currentPage + "");
				// The page list is put into the model only when there is more than one page,
				// matching the condition noted for pageList above.
				if (pagecount > 1) { 
						model.put(decryptString(""), pageList);
				}
				model.put(decryptString(""), folderTitle);
				model.put(decryptString(""), res.encodeURL(decryptString("") + URLEncoder.encode(folderPath) +
						decryptString("") + "" + buildFolderLink(req)));
				model.put(decryptString(""), res.encodeURL(decryptString("") + URLEncoder.encode(folderPath) +
						decryptString("") + "" + buildFolderLink(req)));
				model.put(decryptString(""), res.encodeURL(decryptString("") + URLEncoder.encode(folderPath) +
						decryptString("") + "" + buildFolderLink(req)));
				model.put(decryptString(""), res.encodeURL(decryptString("") + URLEncoder.encode(folderPath) +
						decryptString("") + "" + buildFolderLink(req)));
				model.put(decryptString(""), res.encodeURL(decryptString("") + URLEncoder.encode(folderPath) +
						decryptString("") + "" + buildFolderLink(req)));
				
				model.put(decryptString(""), String.valueOf(noMessages));					
				model.put(decryptString(""), String.valueOf(totalMessages));
	            model.put(decryptString(""), messageList);
	            model.put(decryptString(""), sb.toString());
	        	model.put(decryptString(""), res.encodeURL(decryptString("")));
				
				//write template to output stream	
				mainTemplate.process(model, out);
				
			}  catch (ValidationFailureException ve) {
				
				// Renders errorBuffer through the error template, with a link back to the folder
				// in the current display mode.
				ve.printStackTrace();
				//update header string with data.				
        		model.put(decryptString(""), res.encodeURL(decryptString("") + folderPath +
        				decryptString("") + displayMode + "" + buildFolderLink(req)));
				
				model.put(decryptString(""), decryptString(""));
				model.put(decryptString(""), decryptString(""));
				model.put(decryptString(""), errorBuffer.toString());					
	
				errorTemplate.process(model, out);				
	
			} catch (NoSuchSessionException nsse) {
				//failure due to unassigned or unknown session
				nsse.printStackTrace();
				model.put(decryptString(""), false);
				model.put(decryptString(""), res.encodeURL(decryptString("")));
				model.put(decryptString(""), decryptString(""));
				model.put(decryptString(""), decryptString(""));
				model.put(decryptString(""), true);
				
				sessionErrorTemplate.process(model, out);
	
			} catch (SessionTimedoutException ste) {
				//failure due to session having timed out
				ste.printStackTrace();
				model.put(decryptString(""), false);
				model.put(decryptString(""), res.encodeURL(decryptString("")));
				model.put(decryptString(""), decryptString(""));
				model.put(decryptString(""), decryptString(""));
				model.put(decryptString(""), true);
				sessionErrorTemplate.process(model, out);
	
			} catch (SessionLockedException ste) {
				//failure due to session being locked
				ste.printStackTrace();
				model.put(decryptString(""), decryptString(""));
				model.put(decryptString(""), true);
				sessionErrorTemplate.process(model, out);
	
			} catch (UnAuthorizedException ue) {
				ue.printStackTrace();
				// Nothing is rendered for an unauthorised request, but the finally block still
				// closes the writer.
				return;
	
			} catch (Exception e) {
				//general failure
				e.printStackTrace();
				model.put(decryptString(""), false);
				model.put(decryptString(""), res.encodeURL(decryptString("")));
				model.put(decryptString(""), decryptString(""));
				model.put(decryptString(""), decryptString(""));
				model.put(decryptString(""), true);
				sessionErrorTemplate.process(model, out);
	
			} finally {
				
				// Because doPost and processFolderOperation call doGet, model is null once that
				// call returns, so they must not read model after it.
				out.close();
				
				//never forget de-referencing including hash used to store language values
				model = null;
				
			}
	    }

	    
	  /**
	   * Service the POST client.
	   *
	   * @param req A <code>HttpServletRequest</code> value
	   * @param res A <code>HttpServletResponse</code> value
	   * @exception ServletException if an error occurs
	   * @exception IOException if an error occurs
	   */
	  public synchronized void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
	    //loads language resources from the hash
	    res.setContentType(decryptString(""));
			// Same loading sequence as doGet, except that a resource failure is printed only in
			// debug mode.
			PrintWriter out = res.getWriter();
			try {
				
				LangResourceWrapper langWrapper = null; 
				if (!Logger.debugOut) {
					langWrapper = PMConf.langWrapper;	 
				}

				if (langWrapper == null) {
					 langWrapper = new LangResourceWrapper(PMConf.langDict);				 				 
				}

				model = langWrapper.getAllResources(decryptString(""));
	
			} catch (Exception e) {
				if (Logger.debugOut) {
					e.printStackTrace();
				}
			}
							
			// Build the value model for merging in the Freemarker engine
			model.put(decryptString(""), PMConf.sharedValue);
						
				String header = null;
				try {
					header = ((SimpleScalar)model.get(decryptString(""))).getAsString();
				} catch (TemplateModelException e) {
					if (Logger.debugOut) {						
						e.printStackTrace();
					}
				}			

				StringBuffer errorBuffer = new StringBuffer(header);
				int errorCount = 0;
				
				
	    	//validate session
			SessionManager sessionManager = SessionManager.getInstance();
			try {
	            // Uses the two-argument form of valSession, unlike the three-argument calls in
	            // doGet.
	            sessionManager.valSession(req, decryptString(""));
	            session = req.getSession(false);
				
				//get session mail server name.
				String mailserver = (String)session.getAttribute(decryptString(""));
	
				//handle folder action.
				if (req.getParameter(decryptString("")).equals(decryptString(""))) {
					if (Logger.debugOut) {
						System.out.println(decryptString(""));
					}
					// Sets the request attribute that doGet checks near its end, which turns on a
					// flag in the model.
					req.setAttribute(decryptString(""), decryptString(""));
					doGet(req, res);
					return;
	
				} else
					if (req.getParameter(decryptString("")).equals(decryptString("")) ||
							req.getParameter(decryptString("")).equals(decryptString(""))) {
						handleFolderRequest(req, res, mailserver);
						return;
	
					} else 
						if (req.getParameter(decryptString("")).equals(decryptString(""))) {
							dispatchFolderRequest(req, res, mailserver);
							return;
				
						} else 
							if (req.getParameter(decryptString("")).equals(decryptString(""))) {
								String prevName = req.getParameter(decryptString(""));
								if (Logger.debugOut) {
									System.out.println(decryptString("") + prevName);
								}
								doGet(req, res);
	
			        			return;
			        		} else {
								String comment = req.getParameter(decryptString(""));
								
								if (Logger.debugOut) {
									System.out.println(decryptString("") + comment);
								}
								doGet(req, res);
							}
	
            } catch (NoSuchSessionException nsse) {
				//failure due to unassigned or unknown session
				model.put(decryptString(""), false);
				model.put(decryptString(""), res.encodeURL(decryptString("")));
				model.put(decryptString(""), decryptString(""));
				model.put(decryptString(""), decryptString(""));
				model.put(decryptString(""), true);
				
				sessionErrorTemplate.process(model, out);
	
			} catch (SessionTimedoutException ste) {
				//failure due to session having timed out
				model.put(decryptString(""), false);
				model.put(decryptString(""), res.encodeURL(decryptString("")));
				model.put(decryptString(""), decryptString(""));
				model.put(decryptString(""), decryptString(""));
				model.put(decryptString(""), true);
				sessionErrorTemplate.process(model, out);
	
			} catch (SessionLockedException ste) {
				//failure due to session being locked
				model.put(decryptString(""), decryptString(""));
				model.put(decryptString(""), true);
				sessionErrorTemplate.process(model, out);
	
			} catch (UnAuthorizedException ue) {
				ue.printStackTrace();
				return;
		
			} finally {
				
				out.close();
				
				//never forget de-referencing including hash used to store language values
				model = null;
				
			}
	
		}

		/**
		 * Takes the target folder from a request parameter and hands it to processFolderOperation.
		 */
		public void dispatchFolderRequest(HttpServletRequest req,
								  HttpServletResponse res,
								  String mailserver) throws ServletException,
								  IOException {
			
			String targetFolderName = req.getParameter(decryptString(""));

			processFolderOperation(req, res, mailserver, targetFolderName);

		}
		
		/**
		 * Passes a fixed target folder constant to processFolderOperation.
		 */
		public void handleFolderRequest(HttpServletRequest req,
								  HttpServletResponse res,
								  String mailserver) throws ServletException,
								  IOException {
					
    	 processFolderOperation(req, res, mailserver, decryptString(""));
	}
			
	public void processFolderOperation(HttpServletRequest req,
							  HttpServletResponse res,
							  String mailserver,
							  String targetFolder) throws ServletException,
							  IOException {			
			res.setContentType(decryptString(""));
			PrintWriter out = res.getWriter();
	
			String header = null;
			try {
				// Reads the header from model, so this method requires doPost to have loaded model
				// and not yet cleared it.
				header = ((SimpleScalar)model.get(decryptString(""))).getAsString();
			} catch (TemplateModelException e) {
				if (Logger.debugOut) {					
					e.printStackTrace();
				}
			}			
			StringBuffer errorBuffer = new StringBuffer(header);
			boolean hasErrors = false;
			
			// Names the folder that the selected messages come from.
			String sourceFolder = req.getParameter(decryptString(""));
			
			//get display mode.
			String displayMode = req.getParameter(decryptString("")); 
	           // The request parameter takes precedence, and the mode stored in the session by
	           // doGet is the fallback.
	           if (displayMode == null) {
	               displayMode = (String)session.getAttribute(decryptString(""));
	           }
	
			try {
				
				MailRule rule = dataStore.findRule(mailserver);
				
				//get the MessageStore instance
				MessageStore folderHandle;
				try {
					// This store is created but not opened. It stands in as the source or target
					// only when their names match a constant.
					folderHandle = FolderFactory.createStore(rule);
					if ((folderHandle instanceof MailFolder)) {
						folderHandle.configure(displayMode, folderName);
					}
	
				} catch (Exception e) {
						//update header string with data.
						String content = null;
						try {
							content = ((SimpleScalar)model.get(decryptString(""))).getAsString();
						} catch (TemplateModelException e1) {
							if (Logger.debugOut) {						
								e1.printStackTrace();
							}
						}			
							errorBuffer.append(decryptString("") + content);
	
						throw new ValidationFailureException();
				}
				
				//open the source folder
				MessageStore sourceHandle;
				try {
				// The source reuses folderHandle for one constant folder name. Any other name gets
				// its own store, opened and configured. A missing source parameter throws inside
				// this try and is reported as an error.
				if (sourceFolder.equals(decryptString(""))) {
					sourceHandle = folderHandle;
				} else {
					sourceHandle = FolderFactory.createStore(rule);
					sourceHandle.openFolder(sourceFolder);
					if ((sourceHandle instanceof MailFolder)) {
						sourceHandle.configure(displayMode, folderName);
					}
				}
				
			} catch (Exception mle) {
				//update header string with data.
				String content = null;
				try {
					content = ((SimpleScalar)model.get(decryptString(""))).getAsString();
					content = Utils.replaceMessageString(content, sourceFolder);
				} catch (TemplateModelException e1) {
					if (Logger.debugOut) {						
						e1.printStackTrace();
					}
				}			
				errorBuffer.append(decryptString("") + content);
	
				throw new ValidationFailureException();
			}

			// Built with the viewMode and currentPage left by the most recent doGet, so the
			// message numbers refer to the page the user last saw.
			MessageList folderList = MessageList.create(sourceHandle,
			           							 viewMode,
											     currentPage,
											     folderName);

			//Handle move
			MessageStore targetFolderHandle;
			try {
				// The target is resolved in the same way as the source. A failure to open it adds
				// the target name to the error message.
				if (targetFolder.equals(decryptString(""))) {
					targetFolderHandle = folderHandle;
				} else {
					targetFolderHandle = FolderFactory.createStore(rule);
					targetFolderHandle.openFolder(targetFolder);
				}				
			} catch (Exception dstFolderExp) {
				//update header string with data.
				String content = null;
				try {
					content = ((SimpleScalar)model.get(decryptString(""))).getAsString();
					content = Utils.replaceMessageString(content, targetFolder);
				} catch (TemplateModelException e1) {
					if (Logger.debugOut) {						
						e1.printStackTrace();
					}
				}			
				errorBuffer.append(decryptString("") + content);
	
				throw new ValidationFailureException();
				
			}
	
				// For the deleting action, removeByStatus is called for each index from 1 to the
				// list count, but only when source and target both match fixed constants. Each
				// failure adds its index to errorBuffer and the loop continues.
				if(req.getParameter(decryptString("")).equals(decryptString(""))) {
		            int numberOfMessage = folderList.getCount();
		            
		            if ((sourceFolder.equals(decryptString(""))) && 
	            			(targetFolder.equals(decryptString("")))) {
						for(int i = 1; i < numberOfMessage + 1; i++) {
							try {
								folderList.removeByStatus(i);
							} catch (MessageStoreException mse) {
								if (Logger.debugOut) {
									System.out.println(decryptString("") + mse.getMessage());
								}
								String content = null;
					        	try {
									content = ((SimpleScalar)model.get(decryptString(""))).getAsString();
									content = Utils.replaceMessageString(content, new Integer(i).toString());
					        	} catch (TemplateModelException e1) {
									if (Logger.debugOut) {						
										e1.printStackTrace();
					        		}
					        	}			
					        	errorBuffer.append(decryptString("") + content);
								hasErrors = true;
							}
		    	  		}
		            }
				} else {
		    		
		            // Holds at most 10 selections. An eleventh makes the store throw
		            // ArrayIndexOutOfBoundsException, which the loop's catch prints, so that
		            // selection is skipped.
		            String[] previousMail = new String[10];
		    		
		    		String[] currentMail = new String[10];

					String value = null;
					
					for (int i = 0; i < previousMail.length; i++) {
						previousMail[i] = null;
						currentMail[i] = null;
					}
					
					String name = null;
					Enumeration parameterNames = req.getParameterNames();
					
					int count = 0;
					
						//collect the selected messages, each given as "previous~current"
						while(parameterNames.hasMoreElements()) {
							try {
								name = (String)parameterNames.nextElement();
								
								// Each matching parameter value is split at the first '~'. For
								// example, 12~34 gives 12 as the previous id and 34 as the current
								// id. A value without '~' makes substring throw, and that
								// selection is skipped.
								if (name.startsWith(decryptString(""))) {							
									
									value = req.getParameter(name);
									
									int cur = value.indexOf('~');		        		
									
						    		previousMail[count] = value.substring(0, cur);
									currentMail[count] = value.substring(cur + 1, value.length());
								
									count++;
								}
								
						     }
						     catch (Exception cnfe) {
						         cnfe.printStackTrace();
						     } //end catch
						} //end while
						
						//Handle Move
						for(int count2 = 0 ; count2 < count; count2++) {
							try {
									if (previousMail[count2] != null) {
										if ((sourceFolder.equals(decryptString(""))) && 
												(targetFolder.equals(decryptString("")))) {
											System.out.println(decryptString("") + count2 + decryptString("") + previousMail[count2] + decryptString("") + count2 + decryptString("") + currentMail[count2]);
											folderList.transfer(previousMail[count2], currentMail[count2]);
										} else {
											System.out.println(decryptString("") + count2 + decryptString("") + previousMail[count2]);
											folderList.addMessage(targetFolderHandle, previousMail[count2]);
										}
									}
							 } //end try
						     catch (Exception cnfe) {
								if (Logger.debugOut) {
									System.out.println(decryptString("") + cnfe.getMessage());
								}
								cnfe.printStackTrace();
						         
								String content = null;
								try {
									content = ((SimpleScalar)model.get(decryptString(""))).getAsString();
									// The substituted text is taken from position 8 of name, which
									// holds the last parameter name read in the collection loop.
									content = Utils.replaceMessageString(content, name.substring(8));
						        		
						    	} catch (TemplateModelException e1) {
									if (Logger.debugOut) {						
										e1.printStackTrace();
						        		}
								}			
						        errorBuffer.append(decryptString("") + content);
									hasErrors = true;								
							}  //end catch
						} //end for
				} 
			
				//signal errors back to caller
				if (hasErrors) {
	            	throw new ValidationFailureException(decryptString(""));
				}
	
	    		doGet(req, res);
		
            } catch (ValidationFailureException ve) {
				
    				//update header string with data.				
    			model.put(decryptString(""), res.encodeURL(decryptString("") + sourceFolder +
    					decryptString("") + displayMode + "" + buildFolderLink(req)));
    			// The error page links back to the source folder in the current display mode.
    			model.put(decryptString(""), decryptString(""));
    			model.put(decryptString(""), decryptString(""));
    			model.put(decryptString(""), errorBuffer.toString());
				
    			errorTemplate.process(model, out);
    			
            } finally {
  				
  				out.close();
  				
  				//never forget de-referencing including hash used to store language values
  				model = null;
  				
  			}
			
		}
			
		/**
		 * Helper method for building a reference for availing other request
		 * parameters for future user of the user request environment.
		 */
		 private String buildFolderLink(HttpServletRequest req) {
	 		// Appends the two request parameters, each preceded by a constant fragment. A missing
	 		// parameter is appended as the text null, as StringBuffer.append does for a null
	 		// String.
	 		StringBuffer link = new StringBuffer();
	 		
	 		link.append(decryptString(""));
	        link.append(req.getParameter(decryptString("")));
	 		link.append(decryptString(""));
	        link.append(req.getParameter(decryptString("")));

	 		return link.toString();
	 		
	 	}
		
	    /**
	     * Decodes an obfuscated string constant. An empty or one-character
	     * input passes through the loop once without a bounds check.
	     */
	    private static String decryptString(String s) {
	        // Each character is XORed with one of five fixed characters chosen by its index modulo
	        // 5. Because XOR undoes itself, applying the method twice returns the input.
	        if (s.length() == 0) return s;
	        char[] pwd = s.toCharArray();
	        int start = 0, end = pwd.length;
	        do {
	            pwd[start] ^= ((start % 5) <= 0 ? '0' : ((start % 5) <= 1 ? 'z' : ((start % 5) <= 2 ? 'X' : ((start % 5) <= 3 ? 'j' : 'w'))));
	            start++;
	        } while(start < end);
	        return new String(pwd);
	    }
	    
}
