package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.store.Account;
import qlc.postmaster.store.MailStore;
import qlc.qsm.util.Utils;

public class UsersRegularServlet extends HttpServlet
{
  private SimpleHash model = null;
  private MailStore userDirectory =
      (MailStore) PostMasterBootstrap.getRegistered(decodeString(""));
  private Template primaryTemplate;
  private Template secondaryTemplate;

  public void fillUserListing(HttpServletRequest request,
      HttpServletResponse response, SimpleHash model) throws ServletException,
      IOException
  {
    if(PMConf.debugEnabled) System.out.println(decodeString(""));
    ArrayList userAddressScroll = new ArrayList();
    ArrayList filteredUserAddressScroll = new ArrayList();
    StringBuffer userListScroll = new StringBuffer();
    StringBuffer userAddressListScroll = new StringBuffer();
    StringBuffer modifiedUserListScroll = new StringBuffer();
    String currentUserAddress = new String();

    Enumeration users = userDirectory.getAccounts().elements();
    while (users.hasMoreElements())
    {
      Account currentUser = (Account) users.nextElement();
      String currentUserName = currentUser.getName().trim();
      if(currentUserName.equals(request.getParameter(decodeString(""))))
      {
        model.put(decodeString(""), new SimpleScalar(
            Utils.generateHTMLFormattedString(currentUser.getAddress())));
        currentUserAddress = currentUser.getAddress();
        model.put(decodeString(""), currentUserName);
        if(currentUser.isVerified())
          model.put(decodeString(""), decodeString(""));
        else
          model.put(decodeString(""), decodeString(""));
        ArrayList whitelist = currentUser.getWhitelist();
        Collections.sort(whitelist, new Comparator()
        {
          public int compare(Object first, Object second)
          {
            return ((String) first).toLowerCase().compareTo(
                ((String) second).toLowerCase());
          }
        });
        for (int index = 0; index < whitelist.size(); index++)
        {
          String whitelistedAddress = new String((String) whitelist.get(index));
          userAddressListScroll.append(decodeString(""));
          userAddressListScroll.append(escapeMarkup(whitelistedAddress.trim()));
          userAddressListScroll.append(decodeString(""));
          userAddressScroll.add(whitelistedAddress.trim());
        }

        ArrayList blacklist = currentUser.getBlacklist();
        Collections.sort(blacklist, new Comparator()
        {
          public int compare(Object first, Object second)
          {
            return ((String) first).toLowerCase().compareTo(
                ((String) second).toLowerCase());
          }
        });
        for (int index = 0; index < blacklist.size(); index++)
        {
          String whitelistedAddress = new String((String) blacklist.get(index));
          modifiedUserListScroll.append(decodeString(""));
          modifiedUserListScroll.append(escapeMarkup(whitelistedAddress.trim()));
          modifiedUserListScroll.append(decodeString(""));
          filteredUserAddressScroll.add(whitelistedAddress.trim());
        }

        model.put(decodeString(""), new SimpleScalar(
            new String(userAddressListScroll)));
        model.put(decodeString(""), new SimpleScalar(
            new String(modifiedUserListScroll)));
      }
    }

    // the other users, leaving out the selected one and those already listed
    String[] userNames = userDirectory.getUserNames();
    Arrays.sort(userNames);
    for (int index = 0; index < userNames.length; index++)
    {
      if(userNames[index].trim().equals(request.getParameter(decodeString(""))))
        continue;
      if(!userAddressScroll.contains(userNames[index]))
      {
        userListScroll.append(decodeString(""));
        userListScroll.append(escapeMarkup(userNames[index]));
        userListScroll.append(decodeString(""));
      }
    }

    /**
     * form the scrolling list elements
     */
    {
      StringBuffer elementList = new StringBuffer();
      for (int index = 0; index < userAddressScroll.size(); index++)
      {
        elementList.append(decodeString(""));
        elementList.append(new String(decodeString("")).concat(new Integer(
            index).toString()));
        elementList.append(decodeString(""));
        elementList.append(escapeMarkup((String) userAddressScroll.get(index)));
        elementList.append(decodeString(""));
        elementList.append("\n");
      }

      String userAddressListStringBuffer = new String(elementList);
      model.put(decodeString(""), new SimpleScalar(
          userAddressListStringBuffer));
    }

    /**
     * form the scrolling list elements
     */
    {
      StringBuffer elementList = new StringBuffer();
      for (int index = 0; index < filteredUserAddressScroll.size(); index++)
      {
        elementList.append(decodeString(""));
        elementList.append(new String(decodeString("")).concat(new Integer(
            index).toString()));
        elementList.append(decodeString(""));
        String currentUserAddress1 = (String) filteredUserAddressScroll.get(index);
        elementList.append(escapeMarkup(currentUserAddress1));
        elementList.append(decodeString(""));
        elementList.append("\n");
      }

      String filteredUserAddressList = new String(elementList);
      model.put(decodeString(""), new SimpleScalar(
          filteredUserAddressList));
    }

    String userAddressListStringBuffer = new String(userListScroll);
    model.put(decodeString(""), new SimpleScalar(
        userAddressListStringBuffer));

    String defaultText = new String(decodeString(""));
    model.put(decodeString(""), new SimpleScalar(defaultText));

    String userURI = new String(decodeString(""));
    if(PMConf.debugEnabled) System.out.println(userURI);
    userURI = userURI
        .concat(escapeMarkup(request.getParameter(decodeString("")))).concat(
      decodeString(""));

    if(PMConf.debugEnabled) System.out.println(userURI);
    String emailBody = new String(decodeString(""));
    emailBody = emailBody.concat(escapeMarkup(currentUserAddress)).concat(
        decodeString(""));

    model.put(decodeString(""), new SimpleScalar(userURI));
    model.put(decodeString(""), new SimpleScalar(
        emailBody));
  }

  private void forwardToView(HttpServletRequest request,
      HttpServletResponse response) throws ServletException, IOException
  {
    ServletContext context = getServletContext();
    if(PMConf.debugEnabled) System.out.println(decodeString(""));
    RequestDispatcher dispatcher = context
        .getRequestDispatcher(decodeString(""));
    if(PMConf.debugEnabled) System.out.println(decodeString(""));
    dispatcher.forward(request, response);
  }

  public void fillUserDetails(HttpServletRequest request,
      HttpServletResponse response, SimpleHash model) throws ServletException,
      IOException
  {
    if(PMConf.debugEnabled) System.out.println(decodeString(""));
    ArrayList userAddressScroll = new ArrayList();
    ArrayList filteredUserAddressScroll = new ArrayList();
    StringBuffer userListScroll = new StringBuffer();
    StringBuffer userAddressListScroll = new StringBuffer();
    StringBuffer modifiedUserListScroll = new StringBuffer();
    String currentUserAddress = new String();

    Enumeration users = userDirectory.getAccounts().elements();
    while (users.hasMoreElements())
    {
      Account currentUser = (Account) users.nextElement();
      String currentUserName = currentUser.getName().trim();
      if(currentUserName.equals(request.getParameter(decodeString(""))))
      {
        model.put(decodeString(""), new SimpleScalar(
            escapeMarkup(currentUser.getAddress())));
        currentUserAddress = currentUser.getAddress();
        model.put(decodeString(""), currentUserName);
        if(currentUser.isVerified())
          model.put(decodeString(""), decodeString(""));
        else
          model.put(decodeString(""), decodeString(""));
        ArrayList whitelist = currentUser.getWhitelist();
        Collections.sort(whitelist, new Comparator()
        {
          public int compare(Object first, Object second)
          {
            return ((String) first).toLowerCase().compareTo(
                ((String) second).toLowerCase());
          }
        });
        for (int index = 0; index < whitelist.size(); index++)
        {
          String whitelistedAddress = new String((String) whitelist.get(index));
          userAddressListScroll.append(decodeString(""));
          userAddressListScroll.append(escapeMarkup(whitelistedAddress.trim()));
          userAddressListScroll.append(decodeString(""));
          userAddressScroll.add(whitelistedAddress.trim());
        }

        ArrayList blacklist = currentUser.getBlacklist();
        Collections.sort(blacklist, new Comparator()
        {
          public int compare(Object first, Object second)
          {
            return ((String) first).toLowerCase().compareTo(
                ((String) second).toLowerCase());
          }
        });
        for (int index = 0; index < blacklist.size(); index++)
        {
          String whitelistedAddress = new String((String) blacklist.get(index));
          modifiedUserListScroll.append(decodeString(""));
          modifiedUserListScroll.append(escapeMarkup(whitelistedAddress.trim()));
          modifiedUserListScroll.append(decodeString(""));
          filteredUserAddressScroll.add(whitelistedAddress.trim());
        }

        model.put(decodeString(""), new SimpleScalar(
            new String(userAddressListScroll)));
        model.put(decodeString(""), new SimpleScalar(
            new String(modifiedUserListScroll)));
      }
    }

    // the other users, leaving out the selected one and those already listed
    String[] userNames = userDirectory.getUserNames();
    Arrays.sort(userNames);
    for (int index = 0; index < userNames.length; index++)
    {
      if(userNames[index].trim().equals(request.getParameter(decodeString(""))))
        continue;
      if(!userAddressScroll.contains(userNames[index]))
      {
        userListScroll.append(decodeString(""));
        userListScroll.append(escapeMarkup(userNames[index]));
        userListScroll.append(decodeString(""));
      }
    }

    /**
     * form the scrolling list elements
     */
    {
      StringBuffer elementList = new StringBuffer();
      for (int index = 0; index < userAddressScroll.size(); index++)
      {
        elementList.append(decodeString(""));
        elementList.append(new String(decodeString("")).concat(new Integer(
            index).toString()));
        elementList.append(decodeString(""));
        elementList.append(escapeMarkup((String) userAddressScroll.get(index)));
        elementList.append(decodeString(""));
        elementList.append("\n");
      }

      String userAddressListStringBuffer = new String(elementList);
      model.put(decodeString(""), new SimpleScalar(
          userAddressListStringBuffer));
    }

    /**
     * form the scrolling list elements
     */
    {
      StringBuffer elementList = new StringBuffer();
      for (int index = 0; index < filteredUserAddressScroll.size(); index++)
      {
        elementList.append(decodeString(""));
        elementList.append(new String(decodeString("")).concat(new Integer(
            index).toString()));
        elementList.append(decodeString(""));
        String currentUserAddress1 = (String) filteredUserAddressScroll.get(index);
        elementList.append(escapeMarkup(currentUserAddress1));
        elementList.append(decodeString(""));
        elementList.append("\n");
      }

      String filteredUserAddressList = new String(elementList);
      model.put(decodeString(""), new SimpleScalar(
          filteredUserAddressList));
    }

    String userAddressListStringBuffer = new String(userListScroll);
    model.put(decodeString(""), new SimpleScalar(
        userAddressListStringBuffer));

    String defaultText = new String(decodeString(""));
    model.put(decodeString(""), new SimpleScalar(defaultText));

    String userURI = new String(decodeString(""));
    if(PMConf.debugEnabled) System.out.println(userURI);
    userURI = userURI
        .concat(escapeMarkup(request.getParameter(decodeString("")))).concat(
      decodeString(""));

    if(PMConf.debugEnabled) System.out.println(userURI);
    String emailBody = new String(decodeString(""));
    emailBody = emailBody.concat(escapeMarkup(currentUserAddress)).concat(
        decodeString(""));

    model.put(decodeString(""), new SimpleScalar(userURI));
    model.put(decodeString(""), new SimpleScalar(
        emailBody));
  }

  private static String escapeMarkup(String text)
  {
    StringBuffer escaped = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      switch (c)
      {
        case '&': escaped.append("&amp;"); break;
        case '<': escaped.append("&lt;"); break;
        case '>': escaped.append("&gt;"); break;
        case '"': escaped.append("&quot;"); break;
        case '\'': escaped.append("&#39;"); break;
        default: escaped.append(c);
      }
    }
    return escaped.toString();
  }
}
