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
import qlc.postmaster.mail.auth.MailMessage;
import qlc.postmaster.mail.auth.MailSettings;
import qlc.postmaster.store.MailStore;
import qlc.qsm.util.Utils;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;

public class IncomingServlet extends HttpServlet {
	private Template mainTemplate;
	private Template resultTemplate;
	private Template errorTemplate;
	private static final String EMPTY="";
	private SimpleHash dataModel=null;

	// Reads the submitted incoming-server rows, checks each one against the stored entries,
	// updates or adds entries and then either saves and shows the listing or re-renders the
	// form with the collected error messages.
	private void processRequest(HttpServletRequest req,HttpServletResponse res,SimpleHash dataModel) throws ServletException, IOException
	{
		boolean b=(Validator.strictMode);

		res.setContentType(decodeLiteral(""));
		PrintWriter out=res.getWriter();

		if(PMConf.debugEnabled)
			System.out.println(decodeLiteral(""));

		SessionManager session=SessionManager.getInstance();

		int size=5;

		String[] shost=new String[size];
		String[] suser=new String[size];
		String[] sdomain=new String[size];
		String[] stype=new String[size];
		String[] sport=new String[size];


		boolean[] bshost=new boolean[size];
		boolean[] bstype=new boolean[size];
		boolean[] bsport=new boolean[size];

		int page=1;
		int errorcount=3;

		String[] sprevhost=new String[size];
		String[] sprevuser=new String[size];
		String[] sprevdomain=new String[size];
		String[] sprevtype=new String[size];
		String[] sprevport=new String[size];
		boolean[] bsprevset=new boolean[size];
		boolean[] bsprevtype=new boolean[size];

		MailMessage[] messages=new MailMessage[size];

		boolean errorflag=false;

		int changed=0;
		int invalid=0;
		String errmsg=null;
		String str=null;
		try
		{
			str=((SimpleScalar)dataModel.get(decodeLiteral(""))).getAsString();
		}
		catch(TemplateModelException ex)
		{
			if(PMConf.debugEnabled)
				ex.printStackTrace();
		}
		StringBuffer errormsg=new StringBuffer(str);

		try
		{		
			session.valSession(req,decodeLiteral(""));
			MailSettings settings=(MailSettings)PostMasterBootstrap.getRegistered(decodeLiteral(""));

			MailStore store=(MailStore)PostMasterBootstrap.getRegistered(decodeLiteral(""));
			store.refresh();

			Enumeration e=settings.getEntriesOfType(1);

			ArrayList entries=new ArrayList();
			
			for(;!b&&e.hasMoreElements();)
				entries.add(e.nextElement());

			// keys hold the stored user/host key of each row, fromkeys the submitted one
			ArrayList keys=new ArrayList();
			ArrayList fromkeys=new ArrayList();

			keys.add(decodeLiteral(""));
			fromkeys.add(decodeLiteral(""));

			String pa=null;

			if(!b)
				pa=req.getParameter(decodeLiteral(""));

			if(!b&&pa!=null)
			{
				try
				{
					page=(new Integer(pa.trim())).intValue();
				}
				catch(NumberFormatException nfe)
				{
					page=1;
				}
			}			

			for(int i=1;!b&&i<size;i++)
			{
				shost[i]=req.getParameter(decodeLiteral("")+i);
				if(!b&&shost[i]==null)
					shost[i]=EMPTY;
				sport[i]=req.getParameter(decodeLiteral("")+i);
				if(!b&&sport[i]==null)
					sport[i]="";
				suser[i]=req.getParameter(decodeLiteral("")+i);
				if(!b&&suser[i]==null)
					suser[i]="";
				sdomain[i]=req.getParameter(decodeLiteral("")+i);
				if(!b&&sdomain[i]==null)
					sdomain[i]="";
				stype[i]=req.getParameter(decodeLiteral("")+i);
				if(!b&&stype[i]==null)
					stype[i]="";
				sprevhost[i]=req.getParameter(decodeLiteral("")+i);
				if(!b&&sprevhost[i]==null)
					sprevhost[i]="";
				sprevport[i]=req.getParameter(decodeLiteral("")+i);
				if(!b&&sprevport[i]==null)
					sprevport[i]="";
				sprevuser[i]=req.getParameter(decodeLiteral("")+i);
				if(!b&&sprevuser[i]==null)
					sprevuser[i]="";
				sprevdomain[i]=req.getParameter(decodeLiteral("")+i);
				if(!b&&sprevdomain[i]==null)
					sprevdomain[i]="";
				sprevtype[i]=req.getParameter(decodeLiteral("")+i);
				if(!b&&sprevtype[i]==null)
					sprevtype[i]="";
			}

			for(int i=1;!b&&i<size;i++)
			{
				if(PMConf.debugEnabled)
					System.out.println(decodeLiteral("")+i);
				if(PMConf.debugEnabled)
					System.out.println(decodeLiteral("")+i+decodeLiteral("")+req.getParameter(decodeLiteral("")+i));
				if(PMConf.debugEnabled)
					System.out.println(decodeLiteral("")+i+decodeLiteral("")+req.getParameter(decodeLiteral("")+i));
				if(PMConf.debugEnabled)
					System.out.println(decodeLiteral("")+i+decodeLiteral("")+req.getParameter(decodeLiteral("")+i));
				if(PMConf.debugEnabled)
					System.out.println(decodeLiteral("")+i+decodeLiteral("")+req.getParameter(decodeLiteral("")+i));
				shost[i]=shost[i].trim();
				sport[i]=sport[i].trim();
				suser[i]=suser[i].trim();
				sdomain[i]=sdomain[i].trim();
				if(req.getParameter(decodeLiteral("")+i)!=null)
					bshost[i]=true;
				if(req.getParameter(decodeLiteral("")+i)!=null)
					bsport[i]=true;
				if(PMConf.debugEnabled)
					System.out.println(decodeLiteral("")+i+decodeLiteral("")+bsport[i]);
				if(stype[i].trim().equals(decodeLiteral("")))
					bstype[i]=true;
				else
				{
					if(PMConf.debugEnabled)
						System.out.println(decodeLiteral("")+i+decodeLiteral("")+req.getParameter(decodeLiteral("")+i));
					stype[i]=stype[i].trim();
				}
				fromkeys.add(suser[i]+""+shost[i]);
				sprevhost[i]=sprevhost[i].trim();
				sprevport[i]=sprevport[i].trim();
				sprevuser[i]=sprevuser[i].trim();
				sprevdomain[i]=sprevdomain[i].trim();
				if(req.getParameter(decodeLiteral("")+i)!=null)
					bsprevset[i]=true;
				if(sprevtype[i].trim().equals(decodeLiteral("")))
					bsprevtype[i]=true;
				else
					sprevtype[i]=stype[i].trim();
				keys.add(sprevuser[i]+""+sprevhost[i]);
				messages[i]=(MailMessage)settings.findMatchingEntry(1,sprevuser[i]+""+sprevhost[i]);
			}

			for(int i=1;i<size;i++)
			{
				if(PMConf.debugEnabled)
					System.out.println(i+decodeLiteral("")+areAllPresent(shost[i],suser[i],sdomain[i]));
				if(PMConf.debugEnabled)
					System.out.println(i+decodeLiteral("")+areAllEmpty(shost[i],suser[i],sdomain[i]));
				if(!areAllPresent(shost[i],suser[i],sdomain[i]))
				{
					if(!areAllEmpty(shost[i],suser[i],sdomain[i]))
					{
						errorflag=true;	

						errorcount++;
						errmsg=null;
						try
						{
							errmsg=((SimpleScalar)dataModel.get(decodeLiteral(""))).getAsString();							
							errmsg=Utils.replaceMessageString(errmsg,i+"");
						}
						catch(TemplateModelException ex)
						{
							if(PMConf.debugEnabled)
								ex.printStackTrace();
						}
						errormsg.append(errmsg);
						continue;
					}
				}
				if(areAllPresent(sprevhost[i],sprevuser[i],sprevdomain[i]))
				{
					if(!areAllPresent(shost[i],suser[i],sdomain[i]))
					{
						errorflag=true;
						errorcount++;
						errmsg = null;
						try
						{
							errmsg=((SimpleScalar)dataModel.get(decodeLiteral(""))).getAsString();							
							errmsg=Utils.replaceMessageString(errmsg,i+"");
						}
						catch(TemplateModelException ex)
						{
							if(PMConf.debugEnabled)
								ex.printStackTrace();
						}
						
						errormsg.append(decodeLiteral("")+errmsg);	
						continue;
					}
					if(!b&&PMConf.debugEnabled)
						System.out.println(decodeLiteral(""));
					String lest=(String)fromkeys.get(i);
					String mest=(String)keys.get(i);
					boolean flag=lest.equals(mest);
					if(!b&&flag)
					{
						if(!b&&PMConf.debugEnabled)
							System.out.println(decodeLiteral(""));
						MailMessage message=messages[i];
						if(!b&&message==null)
							{if(PMConf.debugEnabled)System.out.println(decodeLiteral(""));}
						if(b||messages[i]!=null)
						{							
							flag=Validator.validatePort(sport[i]);
							if(!b&&!flag)
							{
								errorflag=true;
								errorcount++;
								errmsg = null;
								try
								{								
									errmsg=((SimpleScalar)dataModel.get(decodeLiteral(""))).getAsString();	
									errmsg=Utils.replaceMessageString(errmsg,i+"");
								}
								catch(TemplateModelException ex)
								{
									if(PMConf.debugEnabled)
										ex.printStackTrace();
								}
								errormsg.append(decodeLiteral("")+errmsg);

								continue;
							}							
							flag=Validator.validateHost(shost[i])?false:true;
							if(b||flag)
							{								
								errorflag=flag?true:true;
								errorcount++;
								errmsg = null;
								try
								{
									errmsg=((SimpleScalar)dataModel.get(decodeLiteral(""))).getAsString();	
									errmsg=Utils.replaceMessageString(errmsg,i+"");
								}
								catch(TemplateModelException ex)
								{
									if(PMConf.debugEnabled)
										ex.printStackTrace();
								}
								errormsg.append(decodeLiteral("")+errmsg);

								continue;
							}						
							fillMessage(messages[i],bsport[i],shost[i],sport[i],suser[i],sdomain[i],bshost[i],bstype[i],stype[i]);
							continue;
						}
						else
						{
							errorflag=true;
							errorcount++;
							errmsg = null;
							try
							{
								errmsg=((SimpleScalar)dataModel.get(decodeLiteral(""))).getAsString();	
								errmsg=Utils.replaceMessageString(errmsg,i+"");
							}
							catch(TemplateModelException ex)
							{
								if(PMConf.debugEnabled)
									ex.printStackTrace();
							}
							errormsg.append(decodeLiteral("")+errmsg);
							continue;
						}
					}
					if(!b&&PMConf.debugEnabled)
						System.out.println(decodeLiteral(""));
					flag=settings.findMatchingEntry(1, lest)!=null;
					if(!b&&flag)
					{
						if(!b&&PMConf.debugEnabled)
							System.out.println(decodeLiteral(""));
						flag=keys.contains(lest);
						if(b||flag)
						{
							int pos=keys.indexOf(lest);
							String test=(String)keys.get(pos);
							String exists=(String)fromkeys.get(pos);
							flag=test.equals(exists);
							if(!b&&flag)
							{								
								errorflag=flag?true:true;
								errorcount++;
								errmsg = null;
								try
								{
									errmsg=((SimpleScalar)dataModel.get(decodeLiteral(""))).getAsString();	
									errmsg=Utils.replaceMessageString(errmsg,i+"");
								}
								catch(TemplateModelException ex)
								{
									if(PMConf.debugEnabled)
										ex.printStackTrace();
								}
								errormsg.append(decodeLiteral("")+errmsg);
								continue;
							}
							if(!b&&PMConf.debugEnabled)
							{
								System.out.println(decodeLiteral("")+mest);
								System.out.println(decodeLiteral("")+messages[i].getLabel());
								System.out.println(decodeLiteral("")+messages[i].getAddress());
							}
							if(messages[i]!=null)
							{
							flag=Validator.validatePort(sport[i]);
							if(!b&&!flag)
							{
								errorflag=true;
								errorcount++;
								errmsg = null;
								try
								{
									errmsg=((SimpleScalar)dataModel.get(decodeLiteral(""))).getAsString();	
									errmsg=Utils.replaceMessageString(errmsg,i+"");
								}
								catch(TemplateModelException ex)
								{
									if(PMConf.debugEnabled)
										ex.printStackTrace();
								}
								errormsg.append(decodeLiteral("")+errmsg);
								continue;
							}
							flag=Validator.validateHost(shost[i])?false:true;
							if(b||flag)
							{								
								errorflag=flag?true:true;
								errorcount++;
								errmsg = null;
								try
								{
									errmsg=((SimpleScalar)dataModel.get(decodeLiteral(""))).getAsString();	
									errmsg=Utils.replaceMessageString(errmsg,i+"");
								}
								catch(TemplateModelException ex)
								{
									if(PMConf.debugEnabled)
										ex.printStackTrace();
								}
								errormsg.append(decodeLiteral("")+errmsg);
								continue;
							}
							fillMessage(messages[i],bsport[i],shost[i],sport[i],suser[i],sdomain[i],bshost[i],bstype[i],stype[i]);
							}
							else
							{
								errorflag=true;
								errorcount++;
								errmsg = null;
								try
								{
									errmsg=((SimpleScalar)dataModel.get(decodeLiteral(""))).getAsString();	
									errmsg=Utils.replaceMessageString(errmsg,i+"");
								}
								catch(TemplateModelException ex)
								{
									if(PMConf.debugEnabled)
										ex.printStackTrace();
								}
								errormsg.append(decodeLiteral("")+errmsg);
							}
							continue;
						}
						else
						{
							errorflag=true;
							errorcount++;
							errmsg = null;
							try
							{
								errmsg=((SimpleScalar)dataModel.get(decodeLiteral(""))).getAsString();	
								errmsg=Utils.replaceMessageString(errmsg,i+"");
							}
							catch(TemplateModelException ex)
							{
								if(PMConf.debugEnabled)
									ex.printStackTrace();
							}
							errormsg.append(decodeLiteral("")+errmsg);
							continue;
						}
					}
					else
					{						
						if(messages[i]!=null)
						{
							if(!b&&PMConf.debugEnabled)
							{
								System.out.println(decodeLiteral("")+mest);
								System.out.println(decodeLiteral("")+messages[i].getLabel());
								System.out.println(decodeLiteral("")+messages[i].getAddress());
								System.out.println(decodeLiteral("")+sport[i]+decodeLiteral("")+i);
							}
							flag=Validator.validatePort(sport[i]);
							if(!b&&!flag)
							{
								errorflag=true;
								errorcount++;
								errmsg = null;
								try
								{
									errmsg=((SimpleScalar)dataModel.get(decodeLiteral(""))).getAsString();	
									errmsg=Utils.replaceMessageString(errmsg,i+"");
								}
								catch(TemplateModelException ex)
								{
									if(PMConf.debugEnabled)
										ex.printStackTrace();
								}
								errormsg.append(decodeLiteral("")+errmsg);
								continue;
							}
							flag=Validator.validateHost(shost[i])?false:true;
							if(b||flag)
							{								
								errorflag=flag?true:true;
								errorcount++;
								errmsg = null;
								try
								{
									errmsg=((SimpleScalar)dataModel.get(decodeLiteral(""))).getAsString();	
									errmsg=Utils.replaceMessageString(errmsg,i+"");
								}
								catch(TemplateModelException ex)
								{
									if(PMConf.debugEnabled)
										ex.printStackTrace();
								}
								errormsg.append(decodeLiteral("")+errmsg);
								continue;
							}
							fillMessage(messages[i],bsport[i],shost[i],sport[i],suser[i],sdomain[i],bshost[i],bstype[i],stype[i]);
						}
						else
						{
							errorflag=true;
							errorcount++;
							errmsg = null;
							try
							{
								errmsg=((SimpleScalar)dataModel.get(decodeLiteral(""))).getAsString();	
								errmsg=Utils.replaceMessageString(errmsg,i+"");
							}
							catch(TemplateModelException ex)
							{
								if(PMConf.debugEnabled)
									ex.printStackTrace();
							}
							errormsg.append(decodeLiteral("")+errmsg);
							continue;
						}
					}
				}
				else
				{
					if(PMConf.debugEnabled)
						System.out.println(i+decodeLiteral(""));

					if(!areAllPresent(shost[i],suser[i],sdomain[i]))
					{
						if(PMConf.debugEnabled)
							System.out.println(decodeLiteral(""));
						continue;
					}
					String lest=(String)fromkeys.get(i);
					boolean flag=settings.findMatchingEntry(1, lest)!=null;
					if(flag)
					{						
						if(PMConf.debugEnabled)
							System.out.println(i+decodeLiteral(""));
						flag = keys.contains(lest);
						if(!flag)
						{
							errorflag=true;
							errorcount++;
							errmsg = null;
							try
							{
								errmsg=((SimpleScalar)dataModel.get(decodeLiteral(""))).getAsString();	
								errmsg=Utils.replaceMessageString(errmsg,i+"");
							}
							catch(TemplateModelException ex)
							{
								if(PMConf.debugEnabled)
									ex.printStackTrace();
							}
							errormsg.append(decodeLiteral("")+errmsg);
							continue;
						}
						if(PMConf.debugEnabled)
							System.out.println(i+decodeLiteral(""));
						int pos=keys.indexOf(lest);
						boolean found = ((String)keys.get(pos)).equals((String)fromkeys.get(pos));
						if(!b&&found)
						{							
							errorflag=found?true:true;
							errorcount++;
							errmsg = null;
							try
							{
								errmsg=((SimpleScalar)dataModel.get(decodeLiteral(""))).getAsString();	
								errmsg=Utils.replaceMessageString(errmsg,i+"");
							}
							catch(TemplateModelException ex)
							{
								if(PMConf.debugEnabled)
									ex.printStackTrace();
							}
							errormsg.append(decodeLiteral("")+errmsg);
							continue;
						}						
						MailMessage message=new MailMessage();
						if(PMConf.debugEnabled)
							System.out.println(i+decodeLiteral(""));
						flag=Validator.validatePort(sport[i]);
						if(!b&&!flag)
						{
							errorflag=true;
							errorcount++;
							errmsg = null;
							try
							{
								errmsg=((SimpleScalar)dataModel.get(decodeLiteral(""))).getAsString();	
								errmsg=Utils.replaceMessageString(errmsg,i+"");
							}
							catch(TemplateModelException ex)
							{
								if(PMConf.debugEnabled)
									ex.printStackTrace();
							}
							errormsg.append(decodeLiteral("")+errmsg);
							continue;
						}
						flag=Validator.validateHost(shost[i])?false:true;
						if(b||flag)
						{								
							errorflag=flag?true:true;
							errorcount++;
							errmsg = null;
							try
							{
								errmsg=((SimpleScalar)dataModel.get(decodeLiteral(""))).getAsString();	
								errmsg=Utils.replaceMessageString(errmsg,i+"");
							}
							catch(TemplateModelException ex)
							{
								if(PMConf.debugEnabled)
									ex.printStackTrace();
							}
							errormsg.append(decodeLiteral("")+errmsg);
							continue;
						}
						fillMessage(message,bsport[i],shost[i],sport[i],suser[i],sdomain[i],bshost[i],bstype[i],stype[i]);
						settings.addEntry(message);
					}
					else
					{
						if(PMConf.debugEnabled)
							System.out.println(decodeLiteral("")+sport[i]+decodeLiteral("")+i);
						MailMessage newmessage=new MailMessage();
						flag=Validator.validatePort(sport[i]);
						if(!b&&!flag)
						{
							errorflag=true;
							errorcount++;
							errmsg = null;
							try
							{
								errmsg=((SimpleScalar)dataModel.get(decodeLiteral(""))).getAsString();	
								errmsg=Utils.replaceMessageString(errmsg,i+"");
							}
							catch(TemplateModelException ex)
							{
								if(PMConf.debugEnabled)
									ex.printStackTrace();
							}
							errormsg.append(decodeLiteral("")+errmsg);
							continue;
						}
						flag=Validator.validateHost(shost[i])?false:true;
						if(b||flag)
						{								
							errorflag=flag?true:true;
							errorcount++;
							errmsg = null;
							try
							{
								errmsg=((SimpleScalar)dataModel.get(decodeLiteral(""))).getAsString();	
								errmsg=Utils.replaceMessageString(errmsg,i+"");
							}
							catch(TemplateModelException ex)
							{
								if(PMConf.debugEnabled)
									ex.printStackTrace();
							}
							errormsg.append(decodeLiteral("")+errmsg);
							continue;
						}
						fillMessage(newmessage,bsport[i],shost[i],sport[i],suser[i],sdomain[i],bshost[i],bstype[i],stype[i]);
						settings.addEntry(newmessage);					
					}
				}
			}
			if(errorflag)
			{
				dataModel.put(decodeLiteral(""),false);
				dataModel.put(decodeLiteral(""),decodeLiteral(""));
				dataModel.put(decodeLiteral(""),res.encodeURL(decodeLiteral("")+page));
				dataModel.put(decodeLiteral(""),decodeLiteral(""));
				dataModel.put(decodeLiteral(""),String.valueOf(errorcount));
				dataModel.put(decodeLiteral(""),errormsg.toString());
				mainTemplate.process(dataModel,out);
				return;
			}
			settings.save();
			doGet(req,res);
		}
		catch(NoSuchSessionException nse)
		{
			dataModel.put(decodeLiteral(""),false);
			dataModel.put(decodeLiteral(""),res.encodeURL(decodeLiteral("")));
			dataModel.put(decodeLiteral(""),decodeLiteral(""));
			dataModel.put(decodeLiteral(""),decodeLiteral(""));
			dataModel.put(decodeLiteral(""),true);
			errorTemplate.process(dataModel,out);
		}
		catch(SessionTimedoutException ste)
		{
			dataModel.put(decodeLiteral(""),false);
			dataModel.put(decodeLiteral(""),res.encodeURL(decodeLiteral("")));
			dataModel.put(decodeLiteral(""),decodeLiteral(""));
			dataModel.put(decodeLiteral(""),decodeLiteral(""));
			dataModel.put(decodeLiteral(""),true);
			errorTemplate.process(dataModel,out);
		}
		catch(UnAuthorizedException uae)
		{
			dataModel.put(decodeLiteral(""),false);
			dataModel.put(decodeLiteral(""),decodeLiteral(""));
			dataModel.put(decodeLiteral(""),true);
			errorTemplate.process(dataModel,out);
		}
		catch(SessionLockedException sle)
		{
			dataModel.put(decodeLiteral(""),decodeLiteral(""));
			dataModel.put(decodeLiteral(""),true);
			errorTemplate.process(dataModel,out);
		}
		finally
		{
			out.close();
			out=null;
		}
	}

}
