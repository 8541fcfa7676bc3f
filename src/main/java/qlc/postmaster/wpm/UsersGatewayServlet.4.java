package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.store.MailStore;
import qlc.qsm.wpm.ValidationFailureException;

public class UsersGatewayServlet extends HttpServlet
{
  private SimpleHash rootModel = null;
  private Template template;

  // Collects the trimmed values of a numbered series of request parameters.
  public ArrayList getNumberedParameters
    (HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException
  {
    int i = 0;
    String paramName = new String(decodeString(""));
    String paramValue;
    ArrayList values = new ArrayList();

    while ((paramValue = req.getParameter(paramName)) != null) {
      paramValue = paramValue.trim();

      if (PMConf.debugEnabled)
        System.out.println(decodeString("") + paramValue);

      values.add(paramValue);
      paramName = decodeString("").concat(new Integer(++i).toString());
    }
    return values;
  }

  public ArrayList getNumberedParameterValues
    (HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException
  {
    int i = 0;
    String paramName = new String(decodeString(""));
    String paramValue;
    ArrayList values = new ArrayList();

    while ((paramValue = req.getParameter(paramName)) != null) {
      paramValue = paramValue.trim();

      if (PMConf.debugEnabled)
        System.out.println(decodeString("") + paramValue);

      values.add(paramValue);
      paramName = decodeString("").concat(new Integer(++i).toString());
    }
    return values;
  }

  public void addItem(HttpServletRequest req, HttpServletResponse res,
    SimpleHash root, PrintWriter w)
      throws ServletException, IOException, ValidationFailureException
  {
    MailStore ms = (MailStore)
      PostMasterBootstrap.getRegistered(decodeString(""));
    String newItem;
    
    if (PMConf.debugEnabled)
      System.out.println(decodeString(""));
    
    String paramValue = req.getParameter(decodeString("")); 
    if (paramValue != null){
      root.put(decodeString(""), decodeString(""));
    }
    paramValue = req.getParameter(decodeString("")); 
    if (paramValue.equals("")){
      String exceptionMsg = null; 
      try{
        exceptionMsg = ((SimpleScalar)root.get(decodeString(""))).getAsString();
      } catch(TemplateModelException ex){
        if (PMConf.debugEnabled)
          ex.printStackTrace();
      }
      throw new ValidationFailureException(exceptionMsg);
    }

  
    StringBuffer pageBuffer = new StringBuffer();

    String newItemParam = decodeString("");
    res.setContentType(decodeString(""));
    newItem = req.getParameter(newItemParam);
    
    ArrayList items = getNumberedParameters(req, res);
    ArrayList values = getNumberedParameterValues(req, res);
    if (newItem.length() == 0) {
      return;
    }
    else if (items.contains(newItem)) {

      if (PMConf.debugEnabled) {
        System.out.println(decodeString("") + newItem);
        System.out.println(decodeString(""));
      }
    }
    else {
      if (PMConf.debugEnabled)
        System.out.println(decodeString("")
          + items.size());

      for (int i = 0; i <= items.size(); i++) {
        if (i == items.size()) {
          pageBuffer.append(decodeString(""));
          pageBuffer.append(escapeHtml(newItem));
          pageBuffer.append(decodeString(""));
          items.add(newItem);

          if (PMConf.debugEnabled)
            System.out.println(decodeString("")
              + newItem);
          break;
        }
        if (PMConf.debugEnabled)
          System.out.println(decodeString("") + i);

        pageBuffer.append(decodeString(""));
        pageBuffer.append(escapeHtml((String) items.get(i)));
        pageBuffer.append(decodeString(""));
      }
    }
    String bufferHost = new String(pageBuffer);
    pageBuffer = new StringBuffer();
    String[] accountList = ms.getNames();
    Arrays.sort(accountList);

    for (int i = 0, s = accountList.length; i < s; i++) {
      boolean canAdd = accountList[i].equals(req.getParameter(decodeString("")));

      if (canAdd || items.contains(accountList[i])) {
      }
      else {
        pageBuffer.append(decodeString(""));
        pageBuffer.append(accountList[i]);
        pageBuffer.append(decodeString(""));
      }
    }
    String nameListHost = new String(pageBuffer);
    pageBuffer = new StringBuffer();

    for (int i = 0; i < items.size(); i++) {
      pageBuffer.append(decodeString(""));
      pageBuffer.append(decodeString(""));
      pageBuffer.append(new Integer(i).toString());
      pageBuffer.append(decodeString(""));
      pageBuffer.append(escapeHtml((String) items.get(i)));
      pageBuffer.append(decodeString(""));
      pageBuffer.append("\n");
    }
    String listHost = pageBuffer.toString();
    pageBuffer = new StringBuffer();
    StringBuffer valuesHost = new StringBuffer();

    for (int i = 0; i < values.size(); i++) {
      pageBuffer.append(decodeString(""));
      String valueParamName = new String(decodeString(""))
          .concat(new Integer(i).toString());
      pageBuffer.append(valueParamName);
      pageBuffer.append(decodeString(""));
      pageBuffer.append(escapeHtml((String) values.get(i)));
      pageBuffer.append(decodeString(""));
      pageBuffer.append("\n");
      valuesHost.append(decodeString(""));
      valuesHost.append(escapeHtml((String) values.get(i)));
      valuesHost.append(decodeString(""));
    }

    String ret1 = new String(pageBuffer);
    String ret2 = new String(valuesHost);
    root.put(decodeString(""), new SimpleScalar(ret2));
    root.put(decodeString(""), new SimpleScalar(ret1));
    ret1 = new String(nameListHost);
    ret2 = new String(listHost);
    root.put(decodeString(""), new SimpleScalar(ret2));
    root.put(decodeString(""), new SimpleScalar(bufferHost));
    root.put(decodeString(""), new SimpleScalar(ret1));
    String dispatchParam = req.getParameter(decodeString(""));

    if (dispatchParam == null) {
      showMessageList(req, res, w, root);
    }
    else {
      processRequest(req, res, w, root);
    }
  }

  public void removeItem(HttpServletRequest req,
    HttpServletResponse res, SimpleHash root, PrintWriter w)
      throws ServletException, IOException, ValidationFailureException
  {
    StringBuffer pageBuffer;
    MailStore ms = (MailStore)
          PostMasterBootstrap.getRegistered(decodeString(""));
   
    String paramValue = req.getParameter(decodeString("")); 
    if (paramValue != null){
      root.put(decodeString(""), decodeString(""));
    }
    paramValue = req.getParameter(decodeString("")); 
    if (paramValue == null){
      String exceptionMsg = null; 
      try{
        exceptionMsg = ((SimpleScalar)root.get(decodeString(""))).getAsString();
      } catch(TemplateModelException ex){
        if (PMConf.debugEnabled)
          ex.printStackTrace();
      }
      throw new ValidationFailureException(exceptionMsg);
    }
    
    res.setContentType(decodeString(""));
    String itemToRemove = req.getParameter(decodeString(""));
    
    if (itemToRemove != null) {
      ArrayList items = getNumberedParameters(req, res);
      ArrayList values = getNumberedParameterValues(req, res);
      int index = items.indexOf(itemToRemove);
      items.remove(index);
      pageBuffer = new StringBuffer();

      for (int i = 0; i < items.size(); i++) {
        pageBuffer.append(decodeString(""));
        pageBuffer.append(new String(decodeString(""))
            .concat(new Integer(i).toString()));
        pageBuffer.append(decodeString(""));
        pageBuffer.append(escapeHtml((String) items.get(i)));
        pageBuffer.append(decodeString(""));
        pageBuffer.append("\n");
      }
      String listHost = new String(pageBuffer);
      pageBuffer = new StringBuffer();

      for (int i = 0; i < items.size(); i++) {
        if (PMConf.debugEnabled) {
          System.out.println(decodeString("")
            + i);
        }
        pageBuffer.append(decodeString(""));
        pageBuffer.append(escapeHtml((String) items.get(i)));
        pageBuffer.append(decodeString(""));
      }
      String itemsHost = new String(pageBuffer);
      pageBuffer = new StringBuffer();
      StringBuffer valueItemsBuffer = new StringBuffer();

      for (int i = 0; i < values.size(); i++) {
        pageBuffer.append(decodeString(""));
        pageBuffer.append(new String(decodeString(""))
            .concat(new Integer(i).toString()));
        pageBuffer.append(decodeString(""));
        pageBuffer.append(escapeHtml((String) values.get(i)));
        pageBuffer.append(decodeString(""));
        pageBuffer.append("\n");
        valueItemsBuffer.append(decodeString(""));
        valueItemsBuffer.append(escapeHtml((String) values.get(i)));
        valueItemsBuffer.append(decodeString(""));
      }
      String valuesHost = new String(pageBuffer);
      String valueItemsHost = new String(valueItemsBuffer);
      pageBuffer = new StringBuffer();
      String[] accountList = ms.getNames();
      Arrays.sort(accountList);

      for (int i = 0, s = accountList.length; i < s; i++) {
        boolean canAdd = accountList[i].equals(req.getParameter
              (decodeString("")));

        if (canAdd || items.contains(accountList[i])) {
        }
        else {
          pageBuffer.append(decodeString(""));
          pageBuffer.append(accountList[i]);
          pageBuffer.append(decodeString(""));
        }
      }
      String nameListHost = new String(pageBuffer);
      root.put(decodeString(""), new SimpleScalar(valueItemsHost));
      root.put(decodeString(""), new SimpleScalar(valuesHost));

      if (PMConf.debugEnabled) {
        System.out.println(
          decodeString("") + nameListHost);
      }
      root.put(decodeString(""), new SimpleScalar(listHost));
      root.put(decodeString(""), new SimpleScalar(itemsHost));
      root.put(decodeString(""), new SimpleScalar(nameListHost));

      if (req.getParameter(
        decodeString("")) == null) {
        showMessageList(req, res, w, root);
      }
      else {
        processRequest(req, res, w, root);
      }
    }
  }

  private static String escapeHtml(String s)
  {
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
