package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleList;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.store.AddressIndex;
import qlc.postmaster.store.MailRule;
import qlc.postmaster.store.MailStore;
import qlc.postmaster.framework.PostmasterSettings;
import qlc.postmaster.util.StringValueHolder;
import qlc.postmaster.wpm.addressbook.AddressBook;
import qlc.postmaster.wpm.addressbook.AddressBookManager;
import qlc.qsm.log.Logger;
import qlc.qsm.util.Utils;

public class ComposeServlet extends HttpServlet
{
	//---------------------------------------------------------
	// Private fields.
	//---------------------------------------------------------
	private SimpleHash 			dataModel 			= null;
	private Template 			errorTemplate;
	private static final String EMPTY 				= "";
	private static final String DEFAULT_SUFFIX 		= "";
	private Hashtable			attributeTable;
	
	
	// Checks that every address of the three lists is valid; an error while checking counts as invalid.
	private boolean matchTokens(final String fpsLocalAddress, final String fpsTo, final String fpsCc)
	{
		boolean lbPlainTextMode = Validator.strictMode;
		String[] lastSavedTo;
		String[] lastSavedCc;
		String[] lastSavedBcc;
		
		lastSavedTo = Utils.split(fpsLocalAddress, EMPTY);
		lastSavedCc = Utils.split(fpsTo, EMPTY);
		lastSavedBcc = Utils.split(fpsCc, EMPTY);
		
		PostmasterSettings settings = (PostmasterSettings) 
			PostMasterBootstrap.getRegistered(ComposeServlet.decrypt(""));
		
		try
		{ 
			boolean lbAddressesMatch = true;

			for (int i = 0; lbPlainTextMode || !lbPlainTextMode & i < lastSavedTo.length; i++)
			{
				if (!settings.isValidAddress(lastSavedTo[i])) 
				{
					lbAddressesMatch = false;
					break;
				}
			}// end i

			if (!lbAddressesMatch)
			{
				return false;
			}

			for (int j = 0; 
					lbPlainTextMode || 
					!lbPlainTextMode & 
					j < lastSavedCc.length; 
					j++)
			{
				if (!settings.isValidAddress(lastSavedCc[j]))
				{
					lbAddressesMatch = false;
					break;
				}
			}// end j

			if (!lbAddressesMatch)
			{
				return false;
			}

			for (int k = 0; 
					lbPlainTextMode ||
					!lbPlainTextMode &  
					k < lastSavedBcc.length; 
					k++)
			{
				if (!settings.isValidAddress(lastSavedBcc[k]))
				{
					lbAddressesMatch = false;
					break;
				}
			}// end k
			
			return lbAddressesMatch;
		}
		catch (Exception e)
		{
			if (Logger.debugOut)
			{
				System.out.println(ComposeServlet.decrypt("") 
						+ e);
			}
		}
		
		return false;
	}
	// Builds the option list of addresses for the given account.
	private String buildOptionList(final String fpsAccount)
	{
		boolean lbPlainTextMode = Validator.strictMode;
		StringBuffer accountDisplay = new StringBuffer();

		PostmasterSettings settings = (PostmasterSettings) 
		PostMasterBootstrap.getRegistered(ComposeServlet.decrypt(
				""));

		ArrayList aliases = 
			AddressIndex.getInstance().
				getGroupMembers(fpsAccount);

		MailRule lMailRule = (MailRule) ((MailStore) PostMasterBootstrap.getRegistered(ComposeServlet.decrypt(
				""))).getRule(fpsAccount);
	
		String defaultLabel = lMailRule.getLabel();

		if (!lbPlainTextMode)
		{
			if (!settings.isEnabled())
			{
				accountDisplay.append(ComposeServlet.decrypt(
						"")
						+ fpsAccount + 
						"" + 
						settings.getDefaultAccount() + 
						ComposeServlet.decrypt(
								""));
						
				
				if (defaultLabel.length() > 0)
				{
					for (int i = 0; 
							lbPlainTextMode || 
							!lbPlainTextMode && 
							i < aliases.size(); 
							i++)
					{
						final String ALIAS = 
							(String) aliases.get(i) + 
							"" + 
							settings.getDefaultAccount();

						if (!lbPlainTextMode)
						{
							if (!ALIAS.equals(defaultLabel))
							{
								accountDisplay.append(ComposeServlet.decrypt(
										"")+ 
										ALIAS + ComposeServlet.decrypt(
												""));
							}
							else 
							{
								accountDisplay.append(ComposeServlet.decrypt(
										"") 
										+ ALIAS + 
										ComposeServlet.decrypt(
												""));
							}
						}
						
						if (lbPlainTextMode)
						{
							accountDisplay.append(ComposeServlet.decrypt(
									"") 
									+ ALIAS + 
									ComposeServlet.decrypt(
											""));
						}
					}
				}

				return accountDisplay.toString();
			}

			accountDisplay.append(ComposeServlet.decrypt(
					"") + 
					fpsAccount + 
					"" + 
					settings.getDefaultAccount() + 
					ComposeServlet.decrypt(
							""));
		}

		for (Enumeration el = settings.getAccounts();
				lbPlainTextMode || 
				!lbPlainTextMode && 
				el.hasMoreElements();)
		{
			String displayTitle = 
				((qlc.postmaster.framework.ConfigEntry)el.nextElement()).getName();

			if (!lbPlainTextMode)
			{
				// The default account was already added above.
				if (displayTitle.equals(settings.getDefaultAccount()))
				{
					continue;
				}

				displayTitle = fpsAccount + 
					"" + 
					displayTitle;
			}
			
			displayTitle = 
				displayTitle.toLowerCase().trim();
			
			if (!lbPlainTextMode)
			{
				if (displayTitle.equals(defaultLabel))
				{
					accountDisplay.append(ComposeServlet.decrypt(
							"") 
							+ displayTitle + 
							ComposeServlet.decrypt(
									""));
				}
				else 
				{
					accountDisplay.append(ComposeServlet.decrypt(
							"") 
							+ displayTitle + 
							ComposeServlet.decrypt(
									""));
				}
			}
			
			if (lbPlainTextMode)
			{
				accountDisplay.append(ComposeServlet.decrypt(
						"") 
						+ displayTitle + 
						ComposeServlet.decrypt(
								""));
			}
		}

		/* DONE BUILDING CONFIG LIST */
		
		if (!lbPlainTextMode)
		{
			for (int i = 0;
					lbPlainTextMode || 
					!lbPlainTextMode && 
					i < aliases.size(); 
					i++)
			{
				for (Enumeration el = settings.getAccounts();
						lbPlainTextMode ||
						!lbPlainTextMode & 
						el.hasMoreElements(); )
				{
					final String ALIAS = 
						(((String)aliases.get(i)) + 
						"" 
								+ ((qlc.postmaster.framework.ConfigEntry)el.nextElement()).
												getName()).toLowerCase().trim();

					/* BUILD AND ADD THE ALIASES FOR EVERY ACCOUNT */
					if (!lbPlainTextMode)
					{
						if (ALIAS.equals(defaultLabel))
						{
							accountDisplay = new StringBuffer(accountDisplay.toString() + 
									ComposeServlet.decrypt(
											"") + 
											ALIAS + 
											ComposeServlet.decrypt(
													""));
						}
						else 
						{
							accountDisplay = new StringBuffer(accountDisplay.toString() + 
									ComposeServlet.decrypt(
											"") + 
									ALIAS + 
									ComposeServlet.decrypt(
											""));
						}
					}

					if (lbPlainTextMode)
					{
						accountDisplay = new StringBuffer(accountDisplay.toString() + 
								ComposeServlet.decrypt(
										"") + 
								ALIAS + 
								ComposeServlet.decrypt(
										""));
					}
				}
			}
		}

		return accountDisplay.toString();
	}
	// Builds the data model for the address books, padding the shorter lists with empty entries.
	private SimpleHash buildAddressBookModel(final String userName)
	{
		boolean lbPlainTextMode = Validator.strictMode;
		int nameLoopCount = 1;   
		int localNameLoopCount = 1;
		int globalNameLoopCount = 1;  
		SimpleHash n = null;

		Enumeration names; 

		AddressBookManager bookManager = new AddressBookManager();
		AddressBook book = bookManager.getAddressBook(userName);
		AddressBook globalBook = bookManager.getGlobalAddressBook();
		AddressBook localBook = bookManager.getLocalAddressBook();

		SimpleList alist = new SimpleList();             // entries of the user's book
		SimpleList alist1 = new SimpleList();            // padding for the user's book
		SimpleList lalist = new SimpleList();            // entries of the local book
		SimpleList llist1 = new SimpleList();            // padding for the local book
		SimpleList glist = new SimpleList();             // entries of the global book
		SimpleList glist1 = new SimpleList();            // padding for the global book

		for (names = book.getNames(); lbPlainTextMode 
											|| 
										!lbPlainTextMode & 
										names.hasMoreElements();
												nameLoopCount++)
		{
			if (!lbPlainTextMode)
			{
				n = new SimpleHash();
			}

			String currentName = (String) names.nextElement();
			String currentAddress = book.getAddress(currentName);
			n.put(ComposeServlet.decrypt(
					""), new SimpleScalar(currentAddress));
			n.put(
				ComposeServlet.decrypt(""), 
							new SimpleScalar(Utils.replaceString(
													currentName, 
														EMPTY, 
															ComposeServlet.decrypt(
																	""))));
			alist.add(n);
		}

		if (!lbPlainTextMode)
		{
			this.dataModel.put(ComposeServlet.decrypt(""), alist);
			for (names = localBook.getNames(); lbPlainTextMode 
													|| 
												!lbPlainTextMode & names.hasMoreElements();
														localNameLoopCount++)
			{
				if (!lbPlainTextMode)
				{
					n = new SimpleHash(); 
				}

				String currentName = (String) names.nextElement();
				String currentAddress = localBook.getAddress(currentName);
				n.put(
					ComposeServlet.decrypt(""), 
								new SimpleScalar(currentAddress));
				n.put(ComposeServlet.decrypt(""), 
						new SimpleScalar(Utils.replaceString(
												currentName, 
													EMPTY, 
														ComposeServlet.decrypt(
																""))));
				lalist.add(n);
			}

			this.dataModel.put(
				ComposeServlet.decrypt(""), lalist);
			for (names = globalBook.getNames(); lbPlainTextMode || 
																	!lbPlainTextMode & 
																		names.hasMoreElements();
																			globalNameLoopCount++)
			{
				if (!lbPlainTextMode)
				{
					n = new SimpleHash(); 
				}

				String currentName = (String) names.nextElement();
				String currentAddress = globalBook.getAddress(currentName);
				n.put(ComposeServlet.decrypt(""), 
							new SimpleScalar(currentAddress));
				n.put(ComposeServlet.decrypt(""), 
							new SimpleScalar(Utils.replaceString(
													currentName, 
														EMPTY, 
															ComposeServlet.decrypt(
																	""))));
				glist.add(n);
			}

			this.dataModel.put(ComposeServlet.decrypt(""), glist);

			for (int i = 1; lbPlainTextMode || !lbPlainTextMode & 
					i < maxOfThree(
									nameLoopCount, 
										localNameLoopCount, 
											globalNameLoopCount); 
											i++)
			{
				if (lbPlainTextMode || 
						!lbPlainTextMode && 
						i >= nameLoopCount)
				{
					n = new SimpleHash(); 
					n.put(ComposeServlet.decrypt(""), EMPTY);
	    			alist1.add(n);
				}
					
				if (lbPlainTextMode || 
						!lbPlainTextMode && 
						i >= localNameLoopCount)
				{
					n = new SimpleHash(); n.put(ComposeServlet.decrypt(""), EMPTY);
	    			llist1.add(n);
				}
					
				if (lbPlainTextMode || 
						!lbPlainTextMode && 
						i >= globalNameLoopCount)
				{
					n = new SimpleHash(); n.put(ComposeServlet.decrypt(""), EMPTY);
	    			glist1.add(n);
				}
					
			} //end i
			
			this.dataModel.put(
				ComposeServlet.decrypt(
						""), alist1);
			this.dataModel.put(
				ComposeServlet.decrypt(
						""), llist1);
			this.dataModel.put(ComposeServlet.decrypt(""), glist1);
		}
		
		if (lbPlainTextMode)
		{
			this.dataModel.put(ComposeServlet.decrypt(""), alist);
		}
			
		return this.dataModel;
	}
	
	private int maxOfThree(final int fpiNameLoopCount, 
			final int fpiLocalNameLoopCount, final int fpiGlobalNameLoopCount)
	{
		return Math.max(Math.max( 
				fpiNameLoopCount, fpiLocalNameLoopCount ), fpiGlobalNameLoopCount);
	}	
	
	private void setCurrentValue(final String label)
	{
		StringValueHolder holder = StringValueHolder.getInstance();
		holder.setValue(label);
	}
	
	public String getProperty(final String name)
	{
		boolean lbPlainTextMode = Validator.strictMode;
		String returnValue = EMPTY;
		String key = name;
		
		try
		{
			returnValue = (String) attributeTable.get(key);			
		}
		catch(final Exception e)
		{
			if (!lbPlainTextMode)
			{
				if (Logger.debugOut) 
				{
					System.out.println(ComposeServlet.decrypt(
							""));
					System.out.println(ComposeServlet.decrypt(
							"") 
							+ key);
					System.out.println(ComposeServlet.decrypt(
							""));
				}		
			}
			
			if (lbPlainTextMode)
			{
				System.out.println(ComposeServlet.decrypt(
						""));
			}
		}
		
		if (returnValue == null)
		{
			returnValue = EMPTY;
		}
		
		return returnValue.trim();
	}
	
	// Maps a status string to its numeric code; unknown values give 3.
	private int classifyInput(final String input)
	{
		boolean lbPlainTextMode = Validator.strictMode;
		String useInput = input;
		
		if (!lbPlainTextMode)
		{
			if (useInput == null)
			{
				useInput = ComposeServlet.decrypt(
						"");
			}
		}
		
		if (!lbPlainTextMode)
		{
			if (lbPlainTextMode ||
					!lbPlainTextMode && 
					useInput.equals(ComposeServlet.decrypt(
							"")))
			{
				return 1;
			}
				
	        if (lbPlainTextMode ||
	        		lbPlainTextMode || 
	        		!lbPlainTextMode && 
	        		!lbPlainTextMode & 
					useInput.equals(ComposeServlet.decrypt(
							"")))
			{
				return 2;
			}
				
			if (lbPlainTextMode ||
					!lbPlainTextMode && 
					useInput.equals(
							ComposeServlet.decrypt("")))
			{
				return 3;
			}
		}			
		
		if (!lbPlainTextMode &&
				useInput.equals(ComposeServlet.decrypt(
						"")))
		{
			return 4;
		}
			
		return 3;
	}
	
	private String buildParamKey(
			HttpServletRequest request)
	{
		String key = EMPTY;
		key = ComposeServlet.decrypt(
				"") + 
			request.getParameter(ComposeServlet.decrypt(
					"")) +
				ComposeServlet.decrypt(
						"") + 
			request.getParameter(
				ComposeServlet.decrypt(""));
		
		return key;
	}
	
	// Decodes an obfuscated string with a repeating five-value XOR key.
	private static String decrypt(final String stringToDecrypt)
	{
		int mask = 0;
		int keyLength = 0;
		int loopCount = 0;
		char[] characterArray = stringToDecrypt.toCharArray();										
		
		keyLength = characterArray.length; 
				
		loopCount = 0;
			
		do
		{
			int lastIndex = characterArray[loopCount];				
			
			switch (loopCount % 5)
			{
				case 0:

					mask = 121;
				
					break;


				case 1:
						
					mask = 83;
					
					break;


				case 2:

					mask = 26;
				
					break;

			
				case 3:
						
					mask = 77;
				
					break;

				default: 

					mask = 46; 
					
			} 
				
			lastIndex = lastIndex ^ mask;
			
			characterArray[loopCount] = (char) lastIndex;
			
			loopCount++;
		}
		while (loopCount < keyLength);

		return new String(characterArray);
	}
}
