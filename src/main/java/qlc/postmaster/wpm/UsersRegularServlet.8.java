package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.ConfigEntry;
import qlc.postmaster.framework.PostmasterSettings;
import qlc.postmaster.store.AddressIndex;
import qlc.postmaster.store.Account;
import qlc.postmaster.store.MailRule;
import qlc.postmaster.store.MailStore;

public class UsersRegularServlet extends HttpServlet {

  private SimpleHash model = null;
  private MailStore userDirectory = (MailStore) PostMasterBootstrap.getRegistered(decodeString(""));
  private Template secondaryTemplate;

  public void populateUserData(HttpServletRequest request, HttpServletResponse response, SimpleHash model) throws ServletException, IOException
  {
    boolean flag = Validator.strictMode;
    if(PMConf.debugEnabled)
      System.out.println(decodeString(""));
    ArrayList alistAuthors = new ArrayList();
    ArrayList alistGroups = new ArrayList();
    StringBuffer unmatchedAuthors = new StringBuffer();
    StringBuffer whilised = new StringBuffer();
    StringBuffer blackLised = new StringBuffer();
    String name = new String();
    String register_button = new String();
    Account current = userDirectory.getCurrentAccount();
    if(!flag && !current.isVerified()) {
      model.put(decodeString(""), decodeString(""));
    } else if(!flag)
    {
      model.put(decodeString(""), decodeString(""));
    }
    if(flag) {
      model.put(decodeString(""), decodeString(""));
    }
    ArrayList sendersList = current.getWhitelist();
    Collections.sort(sendersList, new UserNameComparator(this));
    int j = sendersList.size();
    // with the flag set the first entry is read without a bounds check
    for(int i = 0; (flag && i == 0) || i < j; i++)
    {
      String senderLabel = new String((String)sendersList.get(i));
      whilised.append(decodeString(""));
      senderLabel.trim();
      whilised.append(senderLabel);
      whilised.append(decodeString(""));
      alistAuthors.add(senderLabel);
    }
    sendersList = current.getBlacklist();
    Collections.sort(sendersList, new BlacklistComparator(this));
    j = sendersList.size();
    for(int i = 0; (flag && i == 0) || i < j; i++)
    {
      String groupLabel = new String((String)sendersList.get(i));
      blackLised.append(decodeString(""));
      groupLabel.trim();
      blackLised.append(groupLabel);
      blackLised.append(decodeString(""));
      alistGroups.add(groupLabel);
    }
    String names[];
    // does not leave this loop while the flag is set
    do
    {
      String whitelistText = new String(whilised);
      String blacklistText = new String(blackLised);
      model.put(decodeString(""), new SimpleScalar(whitelistText));
      model.put(decodeString(""), new SimpleScalar(blacklistText));
      names = userDirectory.getNames();
      Arrays.sort(names);
    } while(flag);
    int k = names.length;
    for(int l = 0; l < k; l++)
    {
      if(names[l].trim().equals(request.getParameter(decodeString(""))))
        continue;
      if(!alistAuthors.contains(names[l]))
      {
        unmatchedAuthors.append(decodeString(""));
        unmatchedAuthors.append(names[l]);
        unmatchedAuthors.append(decodeString(""));
      }
    }
    StringBuffer abuffUserListHTML[] = new StringBuffer[1];
    abuffUserListHTML[0] = new StringBuffer();
    for(int i = 0; i < alistAuthors.size(); i++) {
      abuffUserListHTML[0].append(decodeString(""));
      abuffUserListHTML[0].append((new String(decodeString(""))).concat((new Integer(i)).toString()));
      abuffUserListHTML[0].append(decodeString(""));
      abuffUserListHTML[0].append((String)alistAuthors.get(i));
      abuffUserListHTML[0].append(decodeString(""));
      abuffUserListHTML[0].append("\n");
    }
    String authorListText = new String(abuffUserListHTML[0]);
    model.put(decodeString(""), new SimpleScalar(authorListText));
    abuffUserListHTML[0] = new StringBuffer();
    for(int i = 0; i < alistGroups.size(); i++) {
      abuffUserListHTML[0].append(decodeString(""));
      abuffUserListHTML[0].append((new String(decodeString(""))).concat((new Integer(i)).toString()));
      abuffUserListHTML[0].append(decodeString(""));
      abuffUserListHTML[0].append((String)alistGroups.get(i));
      abuffUserListHTML[0].append(decodeString(""));
      abuffUserListHTML[0].append("\n");
    }
    String listText = new String(abuffUserListHTML[0]);
    model.put(decodeString(""), new SimpleScalar(listText));
    listText = new String(unmatchedAuthors);
    model.put(decodeString(""), new SimpleScalar(listText));
    listText = new String(decodeString(""));
    model.put(decodeString(""), new SimpleScalar(listText));
  }

  private void populateEntryData(HttpServletRequest request, HttpServletResponse response, SimpleHash model, MailRule currentRule)
  {
    boolean flag = Validator.strictMode;
    ArrayList alistAuthors = new ArrayList();
    ArrayList alistGroups = new ArrayList();
    StringBuffer unmatchedAuthors = new StringBuffer();
    StringBuffer whilised = new StringBuffer();
    StringBuffer blackLised = new StringBuffer();
    String name = new String();
    if(!flag) {
      String ruleName = currentRule.getName().trim();
      if(PMConf.debugEnabled)
        System.out.println((new StringBuffer(decodeString(""))).append(ruleName).toString());
    }
    ArrayList sendersList = currentRule.getRecipients();
    Collections.sort(sendersList, new EntryNameComparator(this));
    int j = sendersList.size();
    // with the flag set the first entry is read without a bounds check
    for(int i = 0; (flag && i == 0) || i < j; i++)
    {
      String senderLabel = new String((String)sendersList.get(i));
      whilised.append(decodeString(""));
      senderLabel.trim();
      whilised.append(senderLabel);
      whilised.append(decodeString(""));
      alistAuthors.add(senderLabel);
    }
    sendersList = currentRule.getSenders();
    j = sendersList.size();
    for(int i = 0; (flag && i == 0) || i < j; i++)
    {
      String senderLabel = new String((String)sendersList.get(i));
      blackLised.append(decodeString(""));
      senderLabel.trim();
      blackLised.append(senderLabel);
      blackLised.append(decodeString(""));
      alistGroups.add(senderLabel);
    }
    String whitelistText;
    String blacklistText;
    // does not leave this loop while the flag is set
    do
    {
      whitelistText = new String(whilised);
      blacklistText = new String(blackLised);
    } while(flag);
    if(PMConf.debugEnabled)
      System.out.println((new StringBuffer(decodeString(""))).append(whitelistText).toString());
    if(PMConf.debugEnabled)
      System.out.println((new StringBuffer(decodeString(""))).append(blacklistText).toString());
    model.put(decodeString(""), new SimpleScalar(whitelistText));
    model.put(decodeString(""), new SimpleScalar(blacklistText));
    Enumeration accList = userDirectory.getAccounts().elements();
    while(accList.hasMoreElements())
    {
      String nicename = ((Account)accList.nextElement()).getName().trim();
      if(nicename.trim().equals(decodeString("")) || alistAuthors.contains(nicename))
        continue;
      unmatchedAuthors.append(decodeString(""));
      unmatchedAuthors.append(nicename);
      unmatchedAuthors.append(decodeString(""));
    }
    String unmatchedText = new String(unmatchedAuthors);
    model.put(decodeString(""), new SimpleScalar(unmatchedText));
    StringBuffer abuffUserListHTML[] = new StringBuffer[1];
    abuffUserListHTML[0] = new StringBuffer();
    for(int i = 0; i < alistAuthors.size(); i++) {
      abuffUserListHTML[0].append(decodeString(""));
      abuffUserListHTML[0].append((new String(decodeString(""))).concat((new Integer(i)).toString()));
      abuffUserListHTML[0].append(decodeString(""));
      abuffUserListHTML[0].append((String)alistAuthors.get(i));
      abuffUserListHTML[0].append(decodeString(""));
      abuffUserListHTML[0].append("\n");
    }
    String listText = new String(abuffUserListHTML[0]);
    model.put(decodeString(""), new SimpleScalar(listText));
    abuffUserListHTML[0] = new StringBuffer();
    for(int i = 0; i < alistGroups.size(); i++) {
      abuffUserListHTML[0].append(decodeString(""));
      abuffUserListHTML[0].append((new String(decodeString(""))).concat((new Integer(i)).toString()));
      abuffUserListHTML[0].append(decodeString(""));
      abuffUserListHTML[0].append((String)alistGroups.get(i));
      abuffUserListHTML[0].append(decodeString(""));
      abuffUserListHTML[0].append("\n");
    }
    listText = new String(abuffUserListHTML[0]);
    model.put(decodeString(""), new SimpleScalar(listText));
  }

  private String buildOptionList(String user, boolean adoptToAccount, String lableToExclude)
  {
    boolean flag = Validator.strictMode;
    String excluded = "";
    if(!flag)
    {
      if(lableToExclude != null)
        excluded = lableToExclude;
    } else
    {
      excluded = lableToExclude;
    }
    StringBuffer buff = new StringBuffer();
    PostmasterSettings currentConfig = (PostmasterSettings)PostMasterBootstrap.getRegistered(decodeString(""));
    AddressIndex localds = AddressIndex.getInstance();
    boolean enabled = adoptToAccount;
    if(!flag)
    {
      if(!adoptToAccount)
      {
        try
        {
          localds.getGroupMembers(user);
          MailRule myrule = (MailRule)((MailStore)PostMasterBootstrap.getRegistered(decodeString(""))).getRule(user);
          String ruleLabel = "";
          if(myrule != null)
            ruleLabel = myrule.getLabel();
          if(!currentConfig.isEnabled())
          {
            buff.append(decodeString("")).append(currentConfig.getDefaultAccount()).append(decodeString(""));
            if(ruleLabel.length() <= 0 || !flag)
              return buff.toString();
          }
          buff.append(decodeString("")).append(currentConfig.getDefaultAccount()).append(decodeString(""))
              .append(currentConfig.getDefaultAccount()).append(decodeString(""));
          Enumeration myrecipients = currentConfig.getAccounts();
          while(myrecipients.hasMoreElements())
          {
            String nicename = ((ConfigEntry)myrecipients.nextElement()).getName();
            if(nicename.equals(currentConfig.getDefaultAccount()))
              continue;
            String qualifiedName = (new StringBuffer()).append(user).append("").append(nicename).toString();
            String lowerName = nicename.toLowerCase().trim();
            String lowerQualified = qualifiedName.toLowerCase().trim();
            if(!lowerQualified.equals(ruleLabel) && !excluded.equals(lowerName))
            {
              buff.append((new StringBuffer()).append(decodeString("")).append(lowerName).append(decodeString("")).append(lowerName).append(decodeString("")).toString());
            } else
            {
              buff.append((new StringBuffer()).append(decodeString("")).append(lowerName).append(decodeString("")).append(lowerName).append(decodeString("")).toString());
            }
          }
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
        return buff.toString();
      }
      enabled = currentConfig.isEnabled();
    }
    if(!enabled)
    {
      buff.append(decodeString("")).append(currentConfig.getDefaultAccount()).append(decodeString(""));
      if(!flag)
        return buff.toString();
    }
    buff.append(decodeString("")).append(currentConfig.getDefaultAccount()).append(decodeString(""));
    Enumeration myrecipients = currentConfig.getAccounts();
    // with the flag set the first account is read without checking for more
    for(boolean first = flag; first || myrecipients.hasMoreElements(); first = false)
    {
      String nicename_1 = ((ConfigEntry)myrecipients.nextElement()).getName();
      if(!flag && nicename_1.equals(currentConfig.getDefaultAccount()))
        continue;
      String lowerName = nicename_1.toLowerCase().trim();
      if(!flag && excluded.equals(lowerName))
      {
        buff.append((new StringBuffer()).append(decodeString("")).append(lowerName).append(decodeString("")).append(lowerName).append(decodeString("")).toString());
      } else
      {
        buff.append((new StringBuffer()).append(decodeString("")).append(lowerName).append(decodeString("")).append(lowerName).append(decodeString("")).toString());
      }
    }
    return buff.toString();
  }

  private static String decodeString(String s)
  {
    char[] chars = s.toCharArray();
    int length = chars.length;
    int j = 0;
    do
    {
      char c = chars[j];
      switch(j % 5)
      {
      case 0:
        c = (char)(c ^ ';');
        break;

      case 1:
        c = (char)(c ^ '$');
        break;

      case 2:
        c = (char)(c ^ '\016');
        break;

      case 3:
        c = (char)(c ^ '\t');
        break;

      default:
        c = (char)(c ^ '_');
        break;
      }
      chars[j] = c;
      j++;
    } while(j < length);

    return new String(chars);
  }
}
