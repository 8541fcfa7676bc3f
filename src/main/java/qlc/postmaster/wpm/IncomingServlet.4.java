package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.mail.auth.MailAuthenticator;
import qlc.postmaster.mail.auth.MailSettings;
import qlc.postmaster.store.MailStore;
import qlc.qsm.util.Utils;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;

/**
 * Servlet responsible for the incoming accounts page.
 */

public class IncomingServlet extends HttpServlet {

	private Template mainTemplate;

	private Template resultTemplate;

	private Template errorTemplate;

	private static final String EMPTY = "";

	private void processForm(HttpServletRequest request,
			HttpServletResponse response, SimpleHash root)
			throws ServletException, IOException {
		
		PrintWriter out = response.getWriter();
		
		if (PMConf.debugEnabled)
			System.out.println(decode(""));
		SessionManager sessionManager = SessionManager.getInstance();
		boolean[] validValues = new boolean[5];
		boolean[] entryPresent = new boolean[5];
		String[] hosts = new String[5];
		String[] ports = new String[5];
		String[] domains = new String[5];

		boolean[] altValidValues = new boolean[5];
		boolean[] altEntryPresent = new boolean[5];
		String[] altHosts = new String[5];
		String[] altPorts = new String[5];
		String[] altDomains = new String[5];

		int numMailAccountsToDisplay = 1;
		int numMailAccountsDisplayed = 1;
		int errorCount = 3;
		
		MailAuthenticator[] matchingAuthenticators = new MailAuthenticator[5];
		boolean errFlag = false;
		int i = 0;
		StringBuffer displayErrStr = new StringBuffer(decode(""));

		try {
			sessionManager.valSession(request, decode(""));

			MailSettings ms = (MailSettings) PostMasterBootstrap
					.getRegistered(decode(""));

			MailStore mailStore = (MailStore) PostMasterBootstrap
					.getRegistered(decode(""));

			Enumeration incomingEntries = ms.getEntriesOfType(4);
			ArrayList tmpList = new ArrayList();

			while (incomingEntries.hasMoreElements()){
				tmpList.add(incomingEntries.nextElement());
			}
			ArrayList storedKeys = new ArrayList();
			ArrayList keys = new ArrayList();

			storedKeys.add(decode(""));
			keys.add(decode(""));

			String tmpStr = request.getParameter(decode(""));

			if ( tmpStr != null )
			{
				try
				{
					numMailAccountsDisplayed = new Integer(tmpStr.trim())
						.intValue();
				} catch (NumberFormatException nfe)
				{
					numMailAccountsDisplayed = 1;
				}
			}
			tmpStr = request.getParameter(decode(""));

			if ( tmpStr != null )
			{
				try
				{
					numMailAccountsToDisplay = new Integer(tmpStr.trim())
						.intValue();
				} catch (NumberFormatException nfe)
				{
					numMailAccountsToDisplay = 1;
				}
			}
			
			for (i = 1; i < 5; i++)
			{
				hosts[i] = request.getParameter(decode("") + i);

				if (hosts[i] == null )
					hosts[i] = EMPTY;

				ports[i] = request.getParameter(decode("") + i);
				if (ports[i] == null)
					ports[i] = EMPTY;

				domains[i] = request.getParameter(decode("") + i);

				if (domains[i] == null)
					domains[i] = EMPTY;

				altHosts[i] = request.getParameter(decode("") + i);

				if (altHosts[i] == null )
					altHosts[i] = EMPTY;

				altPorts[i] = request.getParameter(decode("") + i);
				if (altPorts[i] == null)
					altPorts[i] = EMPTY;

				altDomains[i] = request.getParameter(decode("") + i);

				if (altDomains[i] == null)
					altDomains[i] = EMPTY;

			}

			for (i = 1; i < 5; i++)
			{
				if (PMConf.debugEnabled)
					System.out.println(decode("") + i);
				if (PMConf.debugEnabled)
					System.out.println(decode("") + i + decode("")
							+ request.getParameter(decode("") + i));
				if (PMConf.debugEnabled)
					System.out.println(decode("") + i + decode("")
							+ request.getParameter(decode("") + i));
				if (PMConf.debugEnabled)
					System.out.println(decode("") + i + decode("")
							+ request.getParameter(decode("") + i));
				if (PMConf.debugEnabled)
					System.out.println(decode("") + i + decode("")
							+ request.getParameter(decode("") + i));

				hosts[i] = hosts[i].trim();
				ports[i] = ports[i].trim();
				domains[i] = domains[i].trim();

				tmpStr = request.getParameter(decode("") + i);
				if (tmpStr != null)
					entryPresent[i] = true;
				keys.add(hosts[i] + EMPTY + ports[i] + EMPTY + domains[i]);

				altHosts[i] = altHosts[i].trim();
				altPorts[i] = altPorts[i].trim();
				altDomains[i] = altDomains[i].trim();

				tmpStr = request.getParameter(decode("") + i);
				if (tmpStr != null)
					altEntryPresent[i] = true;
				storedKeys.add(altHosts[i] + EMPTY + altPorts[i] + EMPTY + altDomains[i]);

				matchingAuthenticators[i] = (MailAuthenticator) ms.findMatchingEntry(4,
						altHosts[i] + EMPTY + altPorts[i] + EMPTY + altDomains[i]);
			}
			
			boolean valid = false;
			String key = EMPTY, storedKey = EMPTY;
			MailAuthenticator auth = null;

			tmpStr = null;

			for ( i = 1; i < 5; i++)
			{

				if (PMConf.debugEnabled)
					System.out.println(i + decode("")
							+ areBothPresent(hosts[i], domains[i]));

				if ( PMConf.debugEnabled)
					System.out.println(i + decode("")
							+ areBothEmpty(hosts[i], domains[i]));

				// The entry must be either complete or completely empty.
				valid = areBothPresent(hosts[i], domains[i]);
				if (!valid)
				{
					valid = areBothEmpty(hosts[i], domains[i]);
					if (!valid)
					{
						errFlag = true;
						errorCount++;
						tmpStr = null;

						try
						{
							tmpStr = ((SimpleScalar) root.get(decode("")))
									.getAsString();

							tmpStr = Utils.replaceMessageString(tmpStr, i + EMPTY);
						} catch (TemplateModelException tme)
						{
							if (PMConf.debugEnabled)
								tme.printStackTrace();
						}
						displayErrStr.append(decode("") + tmpStr);
						continue;
					}
				}

				valid = areBothPresent(altHosts[i], altDomains[i]);
				if (valid)
				{
					valid = areBothPresent(hosts[i], domains[i]);
					if (!valid)
					{
						errFlag = true;
						errorCount++;
						tmpStr = null;

						try
						{
							tmpStr = ((SimpleScalar) root
									.get(decode(""))).getAsString();

							tmpStr = Utils.replaceMessageString(tmpStr, i
									+ EMPTY);
						} catch (TemplateModelException tme)
						{
							if (PMConf.debugEnabled)
								tme.printStackTrace();
						}

						displayErrStr.append(decode("") + tmpStr);
						continue;
					}
				}

				valid = areBothPresent(altHosts[i], altDomains[i]);
				
				// An existing entry is being edited.
				if (valid)
				{
					if (PMConf.debugEnabled)
						System.out.println(decode("")); 
					key = (String) keys.get(i);
					storedKey = (String) storedKeys.get(i);
					valid = key.equals(storedKey);
					if(valid) {
						if (PMConf.debugEnabled)
							System.out.println(decode(""));
						auth = matchingAuthenticators[i];

						if(auth == null && PMConf.debugEnabled )
							System.out.println(decode(""));

						auth = matchingAuthenticators[i];
						if(auth != null)
						{
							valid = Validator.validatePort(ports[i]);
							if (!valid)
							{
								errFlag = true;
								errorCount++;
								tmpStr = null;

								try
								{
									tmpStr = ((SimpleScalar) root
											.get(decode("")))
											.getAsString();

									tmpStr = Utils.replaceMessageString(
											tmpStr, i + EMPTY);
								} catch (TemplateModelException tme)
								{
									if (PMConf.debugEnabled)
										tme.printStackTrace();
								}

								displayErrStr.append(decode("") + tmpStr);
								continue;
							}
							valid = Validator.validateHost(hosts[i]);
							if (!valid)
							{
								errFlag = true;
								errorCount++;
								tmpStr = null;

								try
								{
									tmpStr = ((SimpleScalar) root
											.get(decode("")))
											.getAsString();

									tmpStr = Utils.replaceMessageString(
											tmpStr, i + EMPTY);
								} catch (TemplateModelException tme)
								{
									if (PMConf.debugEnabled)
										tme.printStackTrace();
								}

								displayErrStr.append(decode("") + tmpStr);
								continue;

							}
							valid = Validator.validateHost(domains[i]);

							if (!valid)
							{
								errFlag = true;
								errorCount++;
								tmpStr = null;

								try
								{
									tmpStr = ((SimpleScalar) root
											.get(decode("")))
											.getAsString();

									tmpStr = Utils.replaceMessageString(
											tmpStr, i + EMPTY);
								} catch (TemplateModelException tme)
								{
									if (PMConf.debugEnabled)
										tme.printStackTrace();
								}

								displayErrStr.append(decode("") + tmpStr);
								continue;
							}
							fillRecord(matchingAuthenticators[i], entryPresent[i], hosts[i],
								   ports[i], domains[i]);
							// Do not add matchingAuthenticators[i].

							continue;


						}


						errFlag = true;
						errorCount++;
						tmpStr = null;
						try
						{
							tmpStr = ((SimpleScalar) root
									.get(decode(""))).getAsString();

							tmpStr = Utils.replaceMessageString(tmpStr, i
									+ EMPTY);
						} catch (TemplateModelException tme)
						{
							if (PMConf.debugEnabled)
								tme.printStackTrace();
						}

						displayErrStr.append(decode("") + tmpStr);
						continue;
					}

					if (PMConf.debugEnabled)
						System.out.println(decode(""));

					valid = ms.findMatchingEntry(4,
							key) != null;

					if (valid)
					{
						valid = PMConf.debugEnabled;
						if (valid)
							System.out.println(decode(""));
						valid = storedKeys.contains(key);
						if (valid)
						{
							int x = storedKeys.indexOf(key);

							valid = ((String) storedKeys.get(x)).equals((String) keys
								       .get(x));
							if (valid)
							{
								errFlag = true;
								errorCount++;
								tmpStr = null;

								try
								{
									tmpStr = ((SimpleScalar) root
											.get(decode("")))
											.getAsString();

									tmpStr = Utils.replaceMessageString(
											tmpStr, i + EMPTY);
								} catch (TemplateModelException tme)
								{
									if (PMConf.debugEnabled)
										tme.printStackTrace();
								}
								displayErrStr.append(decode("") + tmpStr);
								continue;
							}
							valid = PMConf.debugEnabled;
							if (valid)
								System.out.println(decode("") +
								       storedKey);

							valid = PMConf.debugEnabled;
							if (valid)
								System.out.println(decode("") + matchingAuthenticators[i].getDomain());

							valid = PMConf.debugEnabled;
							if (valid)
								System.out.println(decode("") + matchingAuthenticators[i].getPort());

							if(matchingAuthenticators[i] != null)
							{
								valid = Validator.validatePort(ports[i]);
								if (!valid)
								{
									errFlag = true;
									errorCount++;
									tmpStr = null;

									try
									{
										tmpStr = ((SimpleScalar) root
												.get(decode("")))
												.getAsString();

										tmpStr = Utils.replaceMessageString(
												tmpStr, i + EMPTY);
									} catch (TemplateModelException tme)
									{
										if (PMConf.debugEnabled)
											tme.printStackTrace();
									}

									displayErrStr.append(decode("") + tmpStr);
									continue;
								}
								valid = Validator.validateHost(hosts[i]);
								if (!valid)
								{
									errFlag = true;
									errorCount++;
									tmpStr = null;

									try
									{
										tmpStr = ((SimpleScalar) root
												.get(decode("")))
												.getAsString();

										tmpStr = Utils.replaceMessageString(
												tmpStr, i + EMPTY);
									} catch (TemplateModelException tme)
									{
										if (PMConf.debugEnabled)
											tme.printStackTrace();
									}

									displayErrStr.append(decode("") + tmpStr);
									continue;

								}
								valid = Validator.validateHost(domains[i]);

								if (!valid)
								{
									errFlag = true;
									errorCount++;
									tmpStr = null;

									try
									{
										tmpStr = ((SimpleScalar) root
												.get(decode("")))
												.getAsString();

										tmpStr = Utils.replaceMessageString(
												tmpStr, i + EMPTY);
									} catch (TemplateModelException tme)
									{
										if (PMConf.debugEnabled)
											tme.printStackTrace();
									}

									displayErrStr.append(decode("") + tmpStr);
									continue;
								}
								fillRecord(matchingAuthenticators[i], entryPresent[i], hosts[i], ports[i],
									   domains[i]);
								continue;	
							}
							errFlag = true;
							errorCount++;
							tmpStr = null;
							try
							{
								tmpStr = ((SimpleScalar) root
										.get(decode(""))).getAsString();

								tmpStr = Utils.replaceMessageString(tmpStr, i
										+ EMPTY);
							} catch (TemplateModelException tme)
							{
								if (PMConf.debugEnabled)
									tme.printStackTrace();
							}

							displayErrStr.append(decode("") + tmpStr);
							continue;

						}
						valid = true; 
						errFlag = valid;
						errorCount++;
						tmpStr = null;
						try
						{
							tmpStr = ((SimpleScalar) root
									.get(decode(""))).getAsString();

							tmpStr = Utils.replaceMessageString(tmpStr, i
									+ EMPTY);
						} catch (TemplateModelException tme)
						{
							if (PMConf.debugEnabled)
								tme.printStackTrace();
						}

						displayErrStr.append(decode("") + tmpStr);
						continue;
					}

					if(matchingAuthenticators[i] != null)
					{
						valid = Validator.validatePort(ports[i]);
						if (!valid)
						{
							errFlag = true;
							errorCount++;
							tmpStr = null;

							try
							{
								tmpStr = ((SimpleScalar) root
										.get(decode("")))
										.getAsString();

								tmpStr = Utils.replaceMessageString(
										tmpStr, i + EMPTY);
							} catch (TemplateModelException tme)
							{
								if (PMConf.debugEnabled)
									tme.printStackTrace();
							}

							displayErrStr.append(decode("") + tmpStr);
							continue;
						}
						valid = Validator.validateHost(hosts[i]);
						if (!valid)
						{
							errFlag = true;
							errorCount++;
							tmpStr = null;

							try
							{
								tmpStr = ((SimpleScalar) root
										.get(decode("")))
										.getAsString();

								tmpStr = Utils.replaceMessageString(
										tmpStr, i + EMPTY);
							} catch (TemplateModelException tme)
							{
								if (PMConf.debugEnabled)
									tme.printStackTrace();
							}

							displayErrStr.append(decode("") + tmpStr);
							continue;

						}
						valid = Validator.validateHost(domains[i]);

						if (!valid)
						{
							errFlag = true;
							errorCount++;
							tmpStr = null;

							try
							{
								tmpStr = ((SimpleScalar) root
										.get(decode("")))
										.getAsString();

								tmpStr = Utils.replaceMessageString(
										tmpStr, i + EMPTY);
							} catch (TemplateModelException tme)
							{
								if (PMConf.debugEnabled)
									tme.printStackTrace();
							}

							displayErrStr.append(decode("") + tmpStr);
							continue;
						}
						fillRecord(matchingAuthenticators[i], entryPresent[i], hosts[i], ports[i],
							   domains[i]);
						continue;	
					}
					errFlag = true;
					errorCount++;
					tmpStr = null;
					try
					{
						tmpStr = ((SimpleScalar) root
								.get(decode(""))).getAsString();

						tmpStr = Utils.replaceMessageString(tmpStr, i
								+ EMPTY);
					} catch (TemplateModelException tme)
					{
						if (PMConf.debugEnabled)
							tme.printStackTrace();
					}

					displayErrStr.append(decode("") + tmpStr);
					continue;


				}

				// A new entry is being added.
				if (PMConf.debugEnabled)
					System.out.println(i + decode(""));

				valid = areBothPresent(hosts[i], domains[i]);
				if (!valid)
				{
					if (PMConf.debugEnabled)
						System.out.println(decode(""));
					continue;
				}

				key = (String) keys.get(i);

				if (PMConf.debugEnabled)
					System.out.println(decode("") + key);

				if (ms.findMatchingEntry(4, key) != null)
				{
					if (PMConf.debugEnabled)
						System.out.println(i + decode(""));

					valid = storedKeys.contains(key);
					if (valid)
					{
						if (PMConf.debugEnabled)
							System.out.println(i + decode(""));
						int x = storedKeys.indexOf(key);

						valid = ((String) storedKeys.get(x)).equals((String) keys
							       .get(x));
						if (valid)
						{
							errFlag = true;
							errorCount++;
							tmpStr = null;

							try
							{
								tmpStr = ((SimpleScalar) root
										.get(decode("")))
										.getAsString();

								tmpStr = Utils.replaceMessageString(
										tmpStr, i + EMPTY);
							} catch (TemplateModelException tme)
							{
								if (PMConf.debugEnabled)
									tme.printStackTrace();
							}
							displayErrStr.append(decode("") + tmpStr);
							continue;
						}

						MailAuthenticator authenticator = new MailAuthenticator();

						if (PMConf.debugEnabled)
							System.out.println(i + decode(""));

						valid = Validator.validatePort(ports[i]);
						if (!valid)
						{
							errFlag = true;
							errorCount++;
							tmpStr = null;

							try
							{
								tmpStr = ((SimpleScalar) root
										.get(decode("")))
										.getAsString();

								tmpStr = Utils.replaceMessageString(tmpStr, i
										+ EMPTY);
							} catch (TemplateModelException tme)
							{
								if (PMConf.debugEnabled)
									tme.printStackTrace();
							}

							displayErrStr.append(decode("") + tmpStr);
							continue;
						}
						valid = Validator.validateHost(hosts[i]);
						if (!valid)
						{
							errFlag = true;
							errorCount++;
							tmpStr = null;

							try
							{
								tmpStr = ((SimpleScalar) root
										.get(decode("")))
										.getAsString();

								tmpStr = Utils.replaceMessageString(tmpStr, i
										+ EMPTY);
							} catch (TemplateModelException tme)
							{
								if (PMConf.debugEnabled)
									tme.printStackTrace();
							}

							displayErrStr.append(decode("") + tmpStr);
							continue;

						}
						valid = Validator.validateHost(domains[i]);

						if (!valid)
						{
							errFlag = true;
							errorCount++;
							tmpStr = null;

							try
							{
								tmpStr = ((SimpleScalar) root
										.get(decode("")))
										.getAsString();

								tmpStr = Utils.replaceMessageString(tmpStr, i
										+ EMPTY);
							} catch (TemplateModelException tme)
							{
								if (PMConf.debugEnabled)
									tme.printStackTrace();
							}

							displayErrStr.append(decode("") + tmpStr);
							continue;
						}

						fillRecord(authenticator, entryPresent[i], hosts[i],
							ports[i], domains[i]);

						ms.addEntry(authenticator);
						continue;
					}
					valid = true;
					errFlag = valid;
					errorCount++;
					tmpStr = null;
					try
					{
						tmpStr = ((SimpleScalar) root
								.get(decode(""))).getAsString();

						tmpStr = Utils.replaceMessageString(tmpStr, i
								+ EMPTY);
					} catch (TemplateModelException tme)
					{
						if (PMConf.debugEnabled)
							tme.printStackTrace();
					}

					displayErrStr.append(decode("") + tmpStr);
					continue;
				}

				if (PMConf.debugEnabled)
					System.out.println(decode("") + ports[i]
							+ decode("") + i);
				MailAuthenticator authenticator = new MailAuthenticator();

				valid = Validator.validatePort(ports[i]);
				if (!valid)
				{
					errFlag = true;
					errorCount++;
					tmpStr = null;

					try
					{
						tmpStr = ((SimpleScalar) root
								.get(decode("")))
								.getAsString();

						tmpStr = Utils.replaceMessageString(tmpStr, i
								+ EMPTY);
					} catch (TemplateModelException tme)
					{
						if (PMConf.debugEnabled)
							tme.printStackTrace();
					}

					displayErrStr.append(decode("") + tmpStr);
					continue;
				}
				valid = Validator.validateHost(hosts[i]);
				if (!valid)
				{
					errFlag = true;
					errorCount++;
					tmpStr = null;

					try
					{
						tmpStr = ((SimpleScalar) root
								.get(decode("")))
								.getAsString();

						tmpStr = Utils.replaceMessageString(tmpStr, i
								+ EMPTY);
					} catch (TemplateModelException tme)
					{
						if (PMConf.debugEnabled)
							tme.printStackTrace();
					}

					displayErrStr.append(decode("") + tmpStr);
					continue;

				}
				valid = Validator.validateHost(domains[i]);

				if (!valid)
				{
					errFlag = true;
					errorCount++;
					tmpStr = null;

					try
					{
						tmpStr = ((SimpleScalar) root
								.get(decode("")))
								.getAsString();

						tmpStr = Utils.replaceMessageString(tmpStr, i
								+ EMPTY);
					} catch (TemplateModelException tme)
					{
						if (PMConf.debugEnabled)
							tme.printStackTrace();
					}

					displayErrStr.append(decode("") + tmpStr);
					continue;
				}

				fillRecord(authenticator, entryPresent[i], hosts[i],
					ports[i], domains[i]);

				ms.addEntry(authenticator);
			}

			if (!errFlag)
			{
				ms.saveEntries();
				doGet(request, response);
				return;
			}

			root.put(decode(""), false);
			root.put(decode(""), decode(""));
			root.put(decode(""), response.encodeURL(decode("")
					+ numMailAccountsDisplayed + decode("")
					+ numMailAccountsToDisplay));
			root.put(decode(""), decode(""));
			root.put(decode(""), String.valueOf(errorCount));
			root.put(decode(""), displayErrStr.toString());

			mainTemplate.process(root, out);
		} catch (NoSuchSessionException nsse)
		{
			root.put(decode(""), false);
			root.put(decode(""), response.encodeURL(decode("")));
			root.put(decode(""), decode(""));
			root.put(decode(""), decode(""));
			root.put(decode(""), true);

			errorTemplate.process(root, out);
			return;
		} catch (SessionTimedoutException ste)
		{
			root.put(decode(""), false);
			root.put(decode(""), response.encodeURL(decode("")));
			root.put(decode(""), decode(""));
			root.put(decode(""), decode(""));
			root.put(decode(""), true);

			errorTemplate.process(root, out);
			return;
		} catch (UnAuthorizedException uae)
		{
			root.put(decode(""), false);
			root.put(decode(""), decode(""));
			root.put(decode(""), true);

			errorTemplate.process(root, out);
			return;
		} catch (SessionLockedException sle)
		{
			root.put(decode(""), decode(""));
			root.put(decode(""), true);

			errorTemplate.process(root, out);
			return;
		}
		finally
		{
			out.close();
			out = null;
			
		}

	}
}
