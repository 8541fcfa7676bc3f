/*
 * Finds the mail hosts of a domain by asking the name servers given to setHosts in turn for MX
 * records. With a zero counter, the first server that returns any MX records supplies the host
 * list, ordered by orderByPreference. The domain name is then appended as the last host. The
 * result is null when a server finds no MX records and the domain itself does not resolve, and an
 * empty Vector when every name server failed, including when none were set.
 */
package qlc.postmaster.mail.delivery;

import injektilo.net.dns.DnsConnection;
import injektilo.net.dns.DnsException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import postmaster.client.PMConf;
import qlc.qsm.log.Logger;

public class MxLookup
{
	private ArrayList mxNames = new ArrayList();
	public MxLookup() { }

	
	public Vector lookupMxHosts(String domainName, Logger logWriter)
	{
	 // When the copied counter is zero, failures are logged and counted and an MX answer ends the
	 // loop; when it is non-zero these steps are skipped.
	 int skipTrans = MailSender.counter;
	 DnsConnection resolver = null;
	 String domain = domainName;

	 Vector prefHostList;
	 int cntMxHost = mxNames.size();
	 int cntMxFailures = 0;
	 int curMxHost = 0;
	 prefHostList = new Vector();


	 for (curMxHost=0; curMxHost < cntMxHost; ++curMxHost)
	 {
		  try
		  {
			  logWriter.log(7,unscramble("")+(String)mxNames.get(curMxHost)
			  							+unscramble("")+domain+"");
			  resolver = new DnsConnection((String)mxNames.get(curMxHost));
		  }
		  catch(DnsException ce)
		  {
					if (skipTrans == 0)
					{
						if(PMConf.debugEnabled) System.out.println(ce.getMessage());
						logWriter.log(7,unscramble("")
								+(String)mxNames.get(
								curMxHost)+unscramble("")+domain+"");
						cntMxFailures++;
					}
				    if (skipTrans == 0) continue;
				}

		try
		{
		   if(PMConf.debugEnabled) System.out.println
		   								(unscramble(""));
		   // 15 is the DNS record type MX
		   Vector mxRecords = resolver.lookup(domain,15);

				if (skipTrans == 0)
				{
							if (mxRecords.size() != 0)
							{
							prefHostList =
								orderByPreference(mxRecords,domain);
							if(PMConf.debugEnabled) System.out.println
								(unscramble("")+prefHostList);
							break;
							}
							logWriter.log(7
							,unscramble("")
									+domain+unscramble(""));
				}
							    try
							    {
									// A domain without MX records that still resolves makes the
									// loop try the next name server instead of failing.
									InetAddress.getByName(domain);
								}

								  catch(UnknownHostException e)
								  {
									 logWriter.log(7,unscramble("")
									 +domain+unscramble(""));
									 return(null);
								  }
			}



			catch (DnsException be)
			{
				if (skipTrans == 0)
				{

					if(PMConf.debugEnabled) System.out.println
															(unscramble("")
															+be.getMessage());
					logWriter.log(7,unscramble("")
							+(String)mxNames.get(
							curMxHost)+unscramble("")+domain+"");
					cntMxFailures++;
				}
		}
	}

	 // no name server could be used
	 if(cntMxFailures==cntMxHost)
	 {
		// This also holds when no name servers were set, since zero failures then equal zero
		// servers.
		prefHostList = new Vector();
		return(prefHostList);
	 }

	 // the domain name itself goes last
	 prefHostList.addElement(new String(domainName));
	 logWriter.log(7,unscramble("")+domainName+"");
	 for(int i=0,c=prefHostList.size(); i<c; i++)
	 {
		logWriter.log(7,(String)prefHostList.elementAt(i));
	 }
	 return(prefHostList);
  }


  /**
   * Each record's text is split into tokens; the fifth is read as the preference and the sixth as
   * the host. Records that do not parse are dropped by the empty catch.
   */
  public static Vector orderByPreference
  										(Vector prefHostList, String domain)
	{
		Vector orderedHostList = new Vector();
		String curHost;
		int curPref, tmpSw,i,j,stCount;
		Vector curPrefList = new Vector();
		Enumeration hostEnum;
		StringTokenizer st;
		Hashtable preferenceHash = new Hashtable();

		for (i=0; i<prefHostList.size(); i++)
		{
			st = new StringTokenizer(
								prefHostList.elementAt(i).toString(),"");

			try
			{
				 st.nextElement();
				 st.nextElement();
				 st.nextElement();
				 st.nextElement();
				 curPref = (Integer.valueOf((String)st.nextElement()))
				 				.intValue();
				 curPrefList.addElement(new Integer(curPref));
				 curHost = (String)st.nextElement();
				 // A host listed twice keeps only the preference put last.
				 preferenceHash.put(new String(curHost),new Integer(curPref));
			}
			catch(Exception e)
			{
			}
		}

		// sort the preference values in ascending order
		for (i=0; i<curPrefList.size(); i++)
			for (j=0; j<i; j++)
				if(((Integer)curPrefList.elementAt(i)).intValue() <
					((Integer)curPrefList.elementAt(j)).intValue())
				{
					tmpSw = ((Integer)curPrefList.
						elementAt(i)).intValue();
					curPrefList.setElementAt
						(curPrefList.elementAt(j),i);
					curPrefList.setElementAt(new Integer(tmpSw),j);
				}

		// collect the hosts in the order of their preference values
		for (stCount=0; stCount<curPrefList.size(); stCount++)
		{
			hostEnum = preferenceHash.keys();
			while(hostEnum.hasMoreElements())
			{
				curHost = (String)hostEnum.nextElement();
				// For example, records 20 b and 10 a give preferences sorted to [10, 20], so the
				// result is [a, b]. Hosts with equal preference follow the Hashtable's enumeration
				// order, and the contains check adds each host once.
				if(((Integer)preferenceHash.get(curHost)).intValue() ==
					((Integer)curPrefList.elementAt(stCount)).intValue()
					&& !orderedHostList.contains(curHost))
				{
					orderedHostList.addElement(curHost);
				}
			}
		}

	    return(orderedHostList);
	}

  /**
   * Stores the given list itself, so later changes to it by the caller affect lookups.
   */
  public void setHosts(ArrayList mxNames)
   {
	   this.mxNames = mxNames;
   }

   private static String unscramble(String s)
   {
	// An empty string returns at once, as the do-while would otherwise index position 0.
	if (s.length() == 0) return s;
	char[] map = s.toCharArray();
	int l = 0;
	// each character is XORed with a key that repeats every five characters
	do
	{
		map[l] = (char)(map[l] ^
					(l%5 == 0?9:l%5 == 1?86:l%5 == 2?117:l%5 == 3?39:18));
		l++;
	}
	while(l<map.length);
	return new String(map);
	}
}
