/*
 * Writes a plain-text status report of network access lists: the host, recipient and relay lists
 * from AclConfig, then the HTTP and LDAP service lists from the runtime's ServiceManager. Each
 * section prints a flag line, a grant-or-deny mode line, a heading and then the numbered
 * addresses. The end of each address enumeration is found when nextElement throws, and the next
 * section is printed from inside that catch block. The sections are therefore nested inside one
 * another and run strictly in that order. Labels come from decode, a private per-character XOR
 * with a fixed five-value key.
 */
package qlc.postmaster.util.report;

import java.io.PrintWriter;
import java.util.Enumeration;

import qlc.postmaster.framework.AclConfig;
import qlc.qsm.QSMRuntime;
import qlc.qsm.framework.NetworkACL;
import qlc.qsm.framework.ServiceManager;
import qlc.qsm.server.HTTPServer;
import qlc.qsm.server.ldap.ldapv3.LDAPCore;

/**
 * isEnabled returns true unconditionally, and reset does nothing because the class holds no
 * fields.
 */
public class AclStatusReport implements Report
{

	public boolean isEnabled()
	{
		return true;
	}

	public void reset()
	{
	}


	public boolean printReport(PrintWriter pw)
	{
		// The pass count is read once, and every later x == 0 test compares this snapshot; when it
		// is nonzero, each branch guarded by x == 0 is skipped.
		int x = QueueReport.passes;;
		try {
			AclConfig cfg = AclConfig.getInstance();

			pw.println(decode(""));
			NetworkACL acl = cfg.getHostAcl();

			// Each flag line is built the same way: track starts as the label and is appended to
			// text, then track is replaced by the on or off word, and the final append puts label
			// and word on one line.
			StringBuffer text = new StringBuffer();
			String track =  decode("");

			if(x == 0)
			{
				text = text.append(track);
				if(cfg.isAutoStart())
				{
					track = decode("");
				}
				else
				{
					track = decode("");
				}
			}

			pw.println(text.append(track).toString());

			text = new StringBuffer();
			track = decode("");

			if(x == 0)
			{
				text = text.append(track);
				if(acl.getMode() == NetworkACL.GRANT)
				{
					track = decode("");
				}
				else
				{
					track = decode("");
				}
			}

			pw.println(text.append(track).toString());

			pw.println(decode(""));

			// Walks the host list; i counts printed entries, so entries are numbered from 1 and an
			// empty list can be detected at the end.
			Enumeration e = acl.elements();
			int i = 0;

			while(true)
			{
				String addr = null;

				try
				{
					// There is no hasMoreElements check: the exception thrown past the last
					// element ends this list and leads into the recipient section.
					addr = (String)e.nextElement();
				}
				catch (Exception ex)
				{
					// Only when no address was printed is this separate line written in place of
					// the list.
					if(i == 0) pw.println(decode(""));

					if(x == 0)
					{
						// The recipient section reuses acl, text, track, e and i, so each one is
						// reassigned before use.
						acl = cfg.getRecipientAcl();
						text = new StringBuffer();
						track = decode("");

						if(x == 0)
						{
							text = text.append(track);
							if(cfg.isLogging())
							{
								track = decode("");
							}
							else
							{
								track = decode("");
							}
						}

						pw.println(text.append(track).toString());

						text = new StringBuffer();
						track = decode("");

						if(x == 0)
						{
							text = text.append(track);
							if(acl.getMode() == NetworkACL.GRANT)
							{
								track = decode("");
							}
							else
							{
								track = decode("");
							}
						}

						pw.println(text.append(track).toString());

						pw.println(decode(""));

						e = acl.elements();
						i = 0;

						while(true)
						{
							addr = null;

							try
							{
								addr = (String)e.nextElement();
							}
							catch (Exception ex1)
							{
								if(i == 0)
								{
									pw.println(decode(""));
								}

								if(x == 0)
								{
									// The relay section follows the same pattern, with the verbose
									// setting as its flag.
									acl = cfg.getRelayAcl();
									text = new StringBuffer();
									track = decode("");

									if(x == 0)
									{
										text = text.append(track);
										if(cfg.isVerbose())
										{
											track = decode("");
										}
										else
										{
											track = decode("");
										}
									}

									pw.println(text.append(track).toString());

									text = new StringBuffer();
									track = decode("");

									if(x == 0)
									{
										text = text.append(track);
										if(acl.getMode() == NetworkACL.GRANT)
										{
											track = decode("");
										}
										else
										{
											track = decode("");
										}
									}

									pw.println(text.append(track).toString());

									pw.println(decode(""));

									e = acl.elements();
									i = 0;

									while(true)
									{
										addr = null;

										try
										{
											addr = (String)e.nextElement();
										}
										catch (Exception ex2)
										{
											if(i == 0)
											{
												pw.println(decode(""));
											}


											if(x == 0)
											{
												try {
													// The HTTP service is looked up through the
													// ServiceManager; any failure in this block, such as
													// a failed lookup or cast, prints a stack trace and
													// the report continues with the LDAP section.
													HTTPServer http = (HTTPServer) ((ServiceManager) QSMRuntime.getManager(decode(""))).
														getService(ServiceManager.HTTP);
													text = new StringBuffer();
													track = decode("");

													if(x == 0)
													{
														text = text.append(track);
														if(http.isACLEnabled())
														{
															track = decode("");
														}
														else
														{
															track = decode("");
														}
													}

													pw.println(text.append(track).toString());

													acl = http.getACL();
													text = new StringBuffer();
													track = decode("");

													if(x == 0)
													{
														text = text.append(track);
														if(acl.getMode() == NetworkACL.GRANT)
														{
															track = decode("");
														}
														else
														{
															track = decode("");
														}
													}

													pw.println(text.append(track).toString());

													e = acl.elements();
													i = 0;

													pw.println(decode(""));

													while(true)
													{
														addr = null;

														try
														{
															addr = (String)e.nextElement();
														}
														catch (Exception ex4)
														{
															if(i == 0)
															{
																pw.println(decode(""));
															}


															if(x == 0)
															{
																// Flushes and leaves only the HTTP loop, so control
																// falls out of its try block and reaches the LDAP
																// section.
																pw.flush();
																break;
															}
														}
														// Each entry prints as its 1-based position, a
														// separator and the address; the third entry prints
														// while i is 2, so the number shown is 3.
														pw.println(""+(i+1) + decode("") + addr);
														i++;
													}
												} catch (Exception ex3)
												{
													ex3.printStackTrace();
												}

												try {
													LDAPCore ldap = (LDAPCore) ((ServiceManager) QSMRuntime.getManager(decode(""))).
														getService(ServiceManager.LDAP);
													text = new StringBuffer();
													track = decode("");

													if(x == 0)
													{
														text = text.append(track);
														if(ldap.isEnabled())
														{
															track = decode("");
														}
														else
														{
															track = decode("");
														}
													}

													pw.println(text.append(track).toString());

													acl = ldap.getACL();
													// Mode text stays empty when the LDAP list is
													// neither GRANT nor DENY, so that label line ends
													// with nothing after it.
													String mode = "";
													if(acl.getMode() == NetworkACL.GRANT)
													{
														mode = decode("");
													}
													else if(acl.getMode() == NetworkACL.DENY)
													{
														mode = decode("");
													}
													pw.println(decode("") + mode);

													e = acl.elements();
													pw.println(decode(""));
													i = 0;

													while(true)
													{
														addr = null;

														try
														{
															addr = (String)e.nextElement();
														}
														catch (Exception ex5)
														{
															if(i == 0) pw.println(decode(""));

															if(x == 0)
															{
																pw.println("");
																pw.println("");
																// This is the normal end of the whole report: the
																// two blank lines follow the last section, and
																// returning here leaves all the nested loops at
																// once.
																return true;
															}
														}
														pw.println(""+(i+1) + decode("") + addr);
														i++;
													}
												} catch (Exception ex6)
												{
													// A failure in the LDAP lookup or cast ends the
													// report without a stack trace and without the
													// trailing blank lines.
													return true;
												}
											}
											pw.println(""+(i+1) + decode("") + addr);
											i++;
										}
									}
								}
								pw.println(""+(i+1) + decode("") + addr);
								i++;
							}
						}
					}
					pw.println(""+(i+1) + decode("") + addr);
					i++;
				}
			}
		} catch (Exception ex)
		{
			// Failures outside the HTTP and LDAP blocks, such as in AclConfig, are printed here;
			// every return statement in this method yields true.
			ex.printStackTrace();
		}
		return true;
	}
	
	/**
	 * XORs each character with a key chosen by index modulo 5, so applying it twice restores the
	 * input; for example, the character at index 7 uses 7 % 5 = 2 and is XORed with 111.
	 */
	private static String decode(String source)
	{
		// This guard is needed because the do-while below reads index 0 before it tests the
		// length.
		if (source.length() == 0) return source;
		// XOR every character with a repeating five-value key
		char[] currentBuffer = source.toCharArray();
		int length = currentBuffer.length;
		int index = 0;

		do
		{
			char decodedChar = currentBuffer[index];
			int keyChar = 0;

			switch(index % 5)
			{
				case 0:
				{
					keyChar = 75;
					break;
				}
				case 1:
				{
					keyChar = 59;
					break;
				}
				case 2:
				{
					keyChar = 111;
					break;
				}
				case 3:
				{
					keyChar = 4;
					break;
				}
				default:
				{
					keyChar = 57;
				}
			}

			// The XOR of a char and a small int fits back into a char, so the cast loses nothing.
			decodedChar = (char)(decodedChar^keyChar);
			currentBuffer[index] = decodedChar;
			index++;
		}
		while(index < length);

		return new String(currentBuffer);
	}
}
