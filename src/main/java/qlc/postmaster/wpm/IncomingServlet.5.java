package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.io.PrintWriter;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import postmaster.client.PMConf;
import postmaster.client.ServiceRegistry;
import qlc.postmaster.mail.config.MailboxConfig;
import qlc.postmaster.mail.config.MailboxEntry;
import qlc.qsm.util.Utils;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;

/**
 * Handles requests that display and update
 * mailbox configurations.
 */
public class IncomingServlet extends HttpServlet {

	private Template mainTemplate, errorTemplate;

	private SimpleHash dataModel = null;

	private void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		boolean strict = Validator.strictMode;

		SimpleHash dataModel = new SimpleHash();

		response.setContentType(decodeLiteral(""));
		PrintWriter out = response.getWriter();
		if (PMConf.debugEnabled) {
			System.out.println(decodeLiteral(""));
		}

		SessionManager sessionmgr = SessionManager.getInstance();
		boolean invalidEntry = false;
		StringBuffer errorBuffer = new StringBuffer(decodeLiteral(""));

		try {
			// is there a valid session present for this request?
			sessionmgr.valSession(request, decodeLiteral(""));

			MailboxConfig mbConf = (MailboxConfig) ServiceRegistry.getRegistered(decodeLiteral(""));

			String maxPOP3Entries = request.getParameter(decodeLiteral(""));
			String usePOP3FirstEntry = request.getParameter(decodeLiteral(""));
			String value = maxPOP3Entries;
			readParameters: {
				if (!strict) {
					if (value == null) {
						maxPOP3Entries = "";
					}
					value = usePOP3FirstEntry;
					if (strict) {
						break readParameters;
					}
				}
				if (value == null) {
					usePOP3FirstEntry = "";
				}
				value = request.getParameter(decodeLiteral(""));
			}
			String portStr = value;

			try {
				mbConf.setPort(Integer.valueOf(portStr.trim()).intValue());
			} catch (Exception e) {
				invalidEntry = true;
				errorBuffer.append(decodeLiteral(""));
			}

			// get and set wanted protocol
			String protocol = request.getParameter(decodeLiteral(""));
			String protocolValue = protocol;
			readProtocol: {
				if (!strict) {
					if (protocolValue == null) {
						invalidEntry = true;
						errorBuffer.append(decodeLiteral(""));
						if (!strict) {
							break readProtocol;
						}
					}
					protocol.toLowerCase();
					protocol = protocol.trim();
					protocolValue = protocol;
				}
				boolean equals = protocolValue.equals(decodeLiteral(""));
				if (!strict) {
					if (equals) {
						mbConf.setProtocol(1);
						if (!strict) {
							break readProtocol;
						}
					}
					equals = protocol.equals(decodeLiteral(""));
				}
				if (!strict) {
					if (equals) {
						mbConf.setProtocol(2);
						if (strict) {
							equals = true;
							invalidEntry = equals;
							errorBuffer.append(decodeLiteral(""));
						}
					} else {
						equals = true;
						invalidEntry = equals;
						errorBuffer.append(decodeLiteral(""));
					}
				} else {
					invalidEntry = equals;
					errorBuffer.append(decodeLiteral(""));
				}
			}

			if (request.getParameter(decodeLiteral("")) != null) {
				mbConf.setPrimaryOption(true);
				if (strict) {
					mbConf.setPrimaryOption(false);
				}
			} else {
				mbConf.setPrimaryOption(false);
			}

			if (request.getParameter(decodeLiteral("")) != null) {
				mbConf.setSecondaryOption(true);
				if (strict) {
					mbConf.setSecondaryOption(false);
				}
			} else {
				mbConf.setSecondaryOption(false);
			}

			if (!invalidEntry) {

				mbConf.save();

				doGet(request, response);

				if (!strict)
					return;
			}

			/*
			 * The entered values are invalid: redisplay the form
			 * together with the collected error messages.
			 */
			dataModel.put(decodeLiteral(""), false);
			dataModel.put(decodeLiteral(""), decodeLiteral(""));
			dataModel.put(decodeLiteral(""), response.encodeURL(new StringBuffer()
					.append(decodeLiteral(""))
					.append(usePOP3FirstEntry).append(decodeLiteral("")).append(maxPOP3Entries).toString()));
			dataModel.put(decodeLiteral(""), decodeLiteral(""));
			dataModel.put(decodeLiteral(""), errorBuffer.toString());
			mainTemplate.process(dataModel, out);

		} catch (NoSuchSessionException nse) {
			dataModel.put(decodeLiteral(""), false);

			dataModel.put(decodeLiteral(""), response.encodeURL(decodeLiteral("")));

			dataModel.put(decodeLiteral(""), decodeLiteral(""));
			dataModel.put(decodeLiteral(""), decodeLiteral(""));
			dataModel.put(decodeLiteral(""), true);
			errorTemplate.process(dataModel, out);

			return;
		} catch (SessionTimedoutException ste) {
			dataModel.put(decodeLiteral(""), false);

			dataModel.put(decodeLiteral(""), response.encodeURL(decodeLiteral("")));

			dataModel.put(decodeLiteral(""), decodeLiteral(""));
			dataModel.put(decodeLiteral(""), decodeLiteral(""));
			dataModel.put(decodeLiteral(""), true);
			errorTemplate.process(dataModel, out);
			return;
		} catch (UnAuthorizedException uae) {
			dataModel.put(decodeLiteral(""), false);

			dataModel.put(decodeLiteral(""), decodeLiteral(""));
			dataModel.put(decodeLiteral(""), true);
			errorTemplate.process(dataModel, out);
			return;

		} catch (SessionLockedException sle) {
			dataModel.put(decodeLiteral(""), decodeLiteral(""));
			dataModel.put(decodeLiteral(""), true);
			errorTemplate.process(dataModel, out);
			return;

		} finally {
			out.close();
			this.dataModel = null;
		}
	}

	private synchronized void processEntry(HttpServletRequest request, HttpServletResponse response, int index, int type)
			throws ServletException, IOException {
		boolean strict = Validator.strictMode;
		boolean invalidEntry = false;
		StringBuffer errorBuffer = new StringBuffer(decodeLiteral(""));
		String protocolName = null;
		response.setContentType(decodeLiteral(""));
		SessionManager sessionmgr = SessionManager.getInstance();
		PrintWriter out = response.getWriter();

		try {
			// is there a valid session present for this request?
			sessionmgr.valSession(request, decodeLiteral(""));

			MailboxConfig mbConf = (MailboxConfig) ServiceRegistry.getRegistered(decodeLiteral(""));
			MailboxEntry entry = null;
			int currentType = type;
			int expectedType = 1;
			createEntry: {
				if (!strict) {
					if (currentType == expectedType) {
						protocolName = decodeLiteral("");
						String firstValue = request.getParameter(new StringBuffer()
								.append(decodeLiteral("")).append(index).toString());
						String secondValue = request.getParameter(new StringBuffer()
								.append(decodeLiteral("")).append(index).toString());
						entry = mbConf.createEntry(type, new StringBuffer().append(secondValue).append("").append(firstValue).toString());
						if (!strict) {
							if (entry != null) {
								break createEntry;
							}
							invalidEntry = true;
						}
						String message = null;
						try {
							message = ((SimpleScalar) dataModel.get(decodeLiteral(""))).getAsString();
							message = Utils.replaceString(message, decodeLiteral(""), protocolName);
							message = Utils.replaceMessageString(message, new StringBuffer().append(index).append("").toString());
						} catch (TemplateModelException e) {
							if (PMConf.debugEnabled) {
								e.printStackTrace();
							}
						}
						errorBuffer.append(new StringBuffer().append(decodeLiteral("")).append(message).toString());
						break createEntry;
					}
					currentType = type;
					expectedType = 4;
				}
				if (currentType == expectedType) {
					protocolName = decodeLiteral("");
					String firstValue = request.getParameter(new StringBuffer()
							.append(decodeLiteral("")).append(index).toString());
					String secondValue = request.getParameter(new StringBuffer()
							.append(decodeLiteral("")).append(index).toString());
					String thirdValue = request.getParameter(new StringBuffer()
							.append(decodeLiteral("")).append(index).toString());
					entry = mbConf.createEntry(type,
							new StringBuffer().append(firstValue).append("").append(secondValue).append("")
							.append(thirdValue).toString());
					if (!strict) {
						if (entry != null) {
							break createEntry;
						}
						invalidEntry = true;
					}
					String message = null;
					try {
						message = ((SimpleScalar) dataModel.get(decodeLiteral(""))).getAsString();
						message = Utils.replaceString(message, decodeLiteral(""), protocolName);
						message = Utils.replaceMessageString(message, new StringBuffer().append(index).append("").toString());
					} catch (TemplateModelException e) {
						if (PMConf.debugEnabled) {
							e.printStackTrace();
						}
					}
					errorBuffer.append(new StringBuffer().append(decodeLiteral("")).append(message).toString());
				}
			}

			String maxPOP3Entries = request.getParameter(decodeLiteral(""));
			String usePOP3FirstEntry = request.getParameter(decodeLiteral(""));
			String value = maxPOP3Entries;
			readParameters: {
				if (!strict) {
					if (value == null) {
						maxPOP3Entries = "";
					}
					value = usePOP3FirstEntry;
					if (strict) {
						usePOP3FirstEntry = value;
						break readParameters;
					}
				}
				if (value == null) {
					value = "";
					usePOP3FirstEntry = value;
				}
			}

			boolean check = mbConf.addEntry(entry);
			if (!strict) {
				if (!check) {
					check = invalidEntry;
					if (!strict) {
						if (!check) {
							String message = null;
							try {
								message = ((SimpleScalar) dataModel.get(decodeLiteral(""))).getAsString();
								message = Utils.replaceString(message, decodeLiteral(""), protocolName);
								message = Utils.replaceMessageString(message, new StringBuffer().append(index).append("").toString());
							} catch (TemplateModelException e) {
								if (PMConf.debugEnabled) {
									e.printStackTrace();
								}
							}
							errorBuffer.append(new StringBuffer().append(decodeLiteral("")).append(message).toString());
							invalidEntry = true;
						}
						check = invalidEntry;
					}
				} else {
					check = invalidEntry;
				}
			}

			if (!check) {

				mbConf.save();

				doGet(request, response);

				if (!strict)
					return;
			}

			// the entry could not be added: redisplay the form with the errors
			dataModel.put(decodeLiteral(""), false);
			dataModel.put(decodeLiteral(""), decodeLiteral(""));
			dataModel.put(decodeLiteral(""), response.encodeURL(new StringBuffer()
					.append(decodeLiteral(""))
					.append(usePOP3FirstEntry).append(decodeLiteral("")).append(maxPOP3Entries).toString()));
			dataModel.put(decodeLiteral(""), decodeLiteral(""));
			dataModel.put(decodeLiteral(""), errorBuffer.toString());
			mainTemplate.process(dataModel, out);

		} catch (NoSuchSessionException nse) {
			dataModel.put(decodeLiteral(""), false);

			dataModel.put(decodeLiteral(""), response.encodeURL(decodeLiteral("")));

			dataModel.put(decodeLiteral(""), decodeLiteral(""));
			dataModel.put(decodeLiteral(""), decodeLiteral(""));
			dataModel.put(decodeLiteral(""), true);
			errorTemplate.process(dataModel, out);
			return;
		} catch (SessionTimedoutException ste) {
			dataModel.put(decodeLiteral(""), false);

			dataModel.put(decodeLiteral(""), response.encodeURL(decodeLiteral("")));

			dataModel.put(decodeLiteral(""), decodeLiteral(""));
			dataModel.put(decodeLiteral(""), decodeLiteral(""));
			dataModel.put(decodeLiteral(""), true);
			errorTemplate.process(dataModel, out);
			return;
		} catch (UnAuthorizedException uae) {
			dataModel.put(decodeLiteral(""), false);

			dataModel.put(decodeLiteral(""), decodeLiteral(""));
			dataModel.put(decodeLiteral(""), true);
			errorTemplate.process(dataModel, out);
			return;
		} catch (SessionLockedException sle) {
			dataModel.put(decodeLiteral(""), decodeLiteral(""));
			dataModel.put(decodeLiteral(""), true);
			errorTemplate.process(dataModel, out);
			return;
		} finally {
			out.close();
			dataModel = null;
		}
	}

	private static String decodeLiteral(String encodedValue) {
		char[] charArray = encodedValue.toCharArray();

		int charArrayLength = charArray.length;

		int i = 0;
		// XOR each character with a key that repeats every five positions
		do {
			int key;
			switch (i % 5) {
				case 0:
					key = 30;
					break;
				case 1:
					key = 33;
					break;
				case 2:
					key = 102;
					break;
				case 3:
					key = 114;
					break;
				default:
					key = 28;
					break;
			}
			charArray[i] = (char) (charArray[i] ^ key);
			i++;
		} while (i < charArrayLength);

		return new String(charArray);
	}
}
