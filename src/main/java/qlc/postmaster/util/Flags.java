/*
 * Collects the recipient addresses of one mail message, read either from a supplied reader with a
 * user name or from a file under PMConf.getUserDir(). It parses the headers into a MimeHeaders
 * kept on the instance and gathers addresses from the main address headers and from extra headers
 * named in the settings. It then takes either a single recipient from a received-header line or
 * the header addresses filtered by BounceRecipientFilter. Depending on settings, it may add
 * addresses from repeated headers, and it drops rejected, blank and duplicate entries. It may
 * start a bounce, and it puts the sender at index 0. The static setting fields are reassigned on
 * every call, so all instances share their latest values, including getProcessedEmail, which reads
 * defaultDomain.
 */
package qlc.postmaster.util;

import org.apache.oro.text.perl.Perl5Util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.StringTokenizer;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.PostmasterSettings;
import qlc.postmaster.mail.auth.MailMessage;
import qlc.postmaster.mail.auth.MailSettings;
import qlc.qsm.log.LogManager;
import qlc.qsm.util.Utils;

/**
 * Each instance keeps the headers of the message it last processed and an optional list of message
 * ids that suppresses bounce generation; the helpers and settings are static and shared.
 */
public class Flags{
  /**
   * One matcher serves every isMatch call from every instance.
   */
  private static Perl5Util perl5Util = new Perl5Util();
  /**
   * These collaborators are looked up in the bootstrap registry once, when the class initializes,
   * so they must be registered before Flags is first touched.
   */
  private static LogManager logManager = (LogManager)PostMasterBootstrap.getRegistered(xorDecode(""));
  private static PostmasterSettings framework = (PostmasterSettings)PostMasterBootstrap.getRegistered(xorDecode(""));
  private static MailSettings mailSettings = (MailSettings) PostMasterBootstrap.getRegistered(xorDecode(""));
  /**
   * Replaced by each POP3GetRecipientsImpl call that parses successfully; if parsing throws, it
   * keeps the previous message's headers.
   */
  MimeHeaders messageHeader = null;
  /**
   * Initial values only; POP3GetRecipientsImpl overwrites these three from PMConf before it uses
   * them.
   */
  private static String headerName = xorDecode("");
  private static String emailPattern = xorDecode("");
  private static String defaultDomain = xorDecode("");
  /**
   * Stays null until setMessageIdList is called; null means bounces are never suppressed by
   * message id.
   */
  private ArrayList messageIdList = null;

  public Flags(){
  }

  /**
   * Reader-based lookup: the user name selects the mail entry that supplies the received-header
   * text, and the caller keeps ownership of the reader, which is not closed here.
   */
  public ArrayList POP3GetRecipients(Reader reader, String user){
    return POP3GetRecipientsImpl(reader,null,user);
  } //End POP3GetRecipients

  /**
   * File-based lookup: the name is resolved against PMConf.getUserDir(), and a companion file
   * derived from it supplies the received-header line.
   */
  public ArrayList POP3GetRecipients(String file){
      return POP3GetRecipientsImpl(null,file,null);
  } //End POP3GetRecipients

  /**
   * Returns a list with the sender at index 0, followed by distinct, non-empty recipients; I/O
   * failures while reading return an empty list with no sender entry.
   */
  private ArrayList POP3GetRecipientsImpl(Reader reader, String fileName, String user){
    // Reread on every call, so changed settings take effect on the next message without a restart.
    headerName = PMConf.getSetting(xorDecode(""));
    emailPattern = PMConf.getSetting(xorDecode(""));
    defaultDomain = PMConf.getSetting(xorDecode(""));
    ArrayList toHeaders = new ArrayList();
    ArrayList ccHeaders = new ArrayList();
    ArrayList listRcpto = new ArrayList();
    String sFrom = xorDecode("");
    String sSubject = "";
    BufferedReader objReader = null;
    String sFileToString = "";
    String sReceivedHeader = "";
    MailMessage oMessage = null;

    if(PMConf.debugEnabled)System.out.println(xorDecode("")+reader+xorDecode("")+fileName+xorDecode("")+user);

    //Either a reader together with a user name or only a file name is accepted
    if ((reader==null && fileName==null && user==null) || (reader!=null && user==null) || (reader==null && user!=null)){
      // Accepted inputs are reader plus user (with or without a file name) or a file name alone;
      // if all three are given, the reader supplies the headers while the file name still drives
      // the received-header and bounce logic below.
      throw new RuntimeException(xorDecode(""));
    }else if(user!=null){
      // For the given user name, look up its mail entry
      oMessage = (MailMessage)mailSettings.findMatchingEntry(1,user);
    }

    //Read the message from the reader or the file and parse its headers
    try{
      // The file is only opened when no reader is given, which is why the finally block closes
      // objReader only in that case.
      if(reader==null){
        objReader = new BufferedReader(new FileReader(PMConf.getUserDir()+fileName));
      }
      else{
        objReader = new BufferedReader(reader);
      }
      // Building MimeHeaders consumes the header section; an IOException here ends the call with
      // an empty list.
      messageHeader = new MimeHeaders(objReader);

      if(PMConf.debugEnabled){
        System.out.println(xorDecode(""));
      }
      if(PMConf.debugEnabled){
        System.out.println(xorDecode("")+messageHeader);
      }
    }
    catch(IOException e){
      if(PMConf.debugEnabled){
        System.out.println(xorDecode(""));
      }
      return new ArrayList();
    }
    finally{
      // A return from this finally block would replace the outcome of the try, so a failing close
      // also yields an empty list.
      try{
        if(reader==null){
          if (objReader != null){
            objReader.close();
          }
        }
      }catch(IOException ex){
        if(PMConf.debugEnabled){
          System.out.println(xorDecode(""));
        }
        return new ArrayList();
      }
    } // try.. catch.. finally

    // AddressParser2 splits raw header values into entries, and AddressParser turns entries into
    // addresses.
    AddressParser2 oHeaderParser = new AddressParser2();
    AddressParser    oAddrParser = new AddressParser();

    // Both branches amount to passing fileName straight through, null on the reader path.
    BounceRecipientFilter recpFilter = null;
    if (fileName==null)
      recpFilter= new BounceRecipientFilter(messageHeader,null);
    else
      recpFilter= new BounceRecipientFilter(messageHeader,fileName);

    // These four headers are read only when isHeaderPresent reports exactly 1; the configured
    // headers below accept any positive value.
    if(messageHeader.isHeaderPresent(xorDecode("")) == 1){
      toHeaders = oHeaderParser.parse(messageHeader.getHeader (xorDecode("")));
    }
    if(messageHeader.isHeaderPresent(xorDecode("")) == 1){
      ccHeaders = oHeaderParser.parse(messageHeader.getHeader (xorDecode("")));
    }
    if(messageHeader.isHeaderPresent(xorDecode("")) == 1){
      sFrom = oHeaderParser.decideSender (messageHeader.getHeader (xorDecode("")));
    }
    if(messageHeader.isHeaderPresent (xorDecode("")) == 1){
      sSubject =oHeaderParser.getSubject (messageHeader.getHeader (xorDecode("")));
    }

    // Null and whitespace-only entries are dropped so later parsing and filtering see only real
    // text.
    ArrayList cleansedTo=new ArrayList();
    ArrayList cleansedCc=new ArrayList();
    for (int i=0;i<toHeaders.size();i++){
      if ((String)toHeaders.get(i)!=null){
        if (((String)toHeaders.get(i)).trim().length()>0){
          cleansedTo.add((String)toHeaders.get(i));
        }
      }
    }
    for (int i=0;i<ccHeaders.size();i++){
      if ((String)ccHeaders.get(i)!=null){
        if (((String)ccHeaders.get(i)).trim().length()>0){
          cleansedCc.add((String)ccHeaders.get(i));
        }
      }
    }
    toHeaders.clear();
    toHeaders=cleansedTo;
    ccHeaders.clear();
    ccHeaders=cleansedCc;

    // Cc entries are appended after To entries, so To order comes first in the merged list.
    for (int i=0;i<ccHeaders.size();i++){
      toHeaders.add((String)ccHeaders.get(i));
    }
    String bounceToHeaderTag = "";

    //add recipients from any other headers listed in the configuration
    String value = PMConf.getSetting(xorDecode(""));
    // Unless the setting holds its reserved value, it is tokenized into header names, and each
    // header present has its parsed entries appended to the merged list.
    if (!value.equalsIgnoreCase(xorDecode(""))){
      StringTokenizer strTok = new StringTokenizer(value, "");

      while (strTok.hasMoreTokens ()) {
        String token = strTok.nextToken ();
        token = token.trim ();
        if(PMConf.debugEnabled){
          System.out.println(xorDecode("")+token);
        }
        int flag = -1;
        flag = messageHeader.isHeaderPresent(token);
        if (flag > 0) {
          if (PMConf.debugEnabled)
            System.out.println(xorDecode("")+flag);
          ArrayList temp = new ArrayList();
          temp = oHeaderParser.parse (messageHeader.getHeader (token));
          for (int i=0; i<temp.size(); i++) {
            toHeaders.add((String)temp.get(i));
            if (PMConf.debugEnabled)
              System.out.println(xorDecode("")+i+xorDecode("")+(String)temp.get(i));
          }
          temp.clear();
        }
      }
    }
    // Only releases spare capacity; the list is still grown later.
    toHeaders.trimToSize ();

    String bounceRecipient = null;
    BufferedReader br = null;
    // On the reader path, the received-header text is built from the mail entry: the user name and
    // domain for a local account, otherwise the stored email address.
    if (fileName == null){
      if (oMessage.isLocalAccount()){
        sReceivedHeader = xorDecode("");
        sReceivedHeader = sReceivedHeader + oMessage.getUserName();
        sReceivedHeader = sReceivedHeader + "";
        sReceivedHeader = sReceivedHeader + oMessage.getDomain();
        if (PMConf.debugEnabled){
          System.out.println(xorDecode("")+sReceivedHeader);
          System.out.println(xorDecode("")+oMessage.getUserName());
          System.out.println(xorDecode("")+oMessage.getDomain());
        }
      } else{
        bounceRecipient = oMessage.getEmailAddress();
        sReceivedHeader = xorDecode("");
        sReceivedHeader = sReceivedHeader + bounceRecipient;
        if (PMConf.debugEnabled){
          System.out.println(xorDecode("")+bounceRecipient);
        }
      }
    } else{
      //Open the file that holds the received header of this message
      FileReader reader_rh = null;
      // Fewer than two tokens in the file name ends the call with an empty list; the first two
      // tokens name the companion file in the user directory.
      String tokens[] = Utils.split(fileName, "");
      if (tokens.length < 2) return new ArrayList();
      String receivedFileName = PMConf.getUserDir()+tokens[0]+""+tokens[1]+""+xorDecode("");
      try {
        // If the companion file cannot be opened, the call returns an empty list.
        reader_rh = new FileReader(receivedFileName);
      }catch(Exception e) {
        if(PMConf.debugEnabled) System.out.println(xorDecode("")+e.getMessage());
        return new ArrayList();
      }
      br = new BufferedReader(reader_rh);
    }

    try{
      if (fileName!=null){
        //Only the first line of the file is read
        sReceivedHeader = br.readLine();
        // Closed before the null check so an empty file does not leave the reader open.
        br.close();
        if (sReceivedHeader == null) return new ArrayList();
      }

      // With this prefix, the message has one recipient: the text after the first separator. The
      // header-derived addresses are ignored. If substring throws, bounceRecipient keeps its
      // earlier value and is still added.
      if(sReceivedHeader.startsWith(xorDecode(""))){
        if(PMConf.debugEnabled){System.out.println(xorDecode("")+(sReceivedHeader.indexOf("") + 1)+xorDecode("")+sReceivedHeader.length());}

        try{
          bounceRecipient = sReceivedHeader.substring(sReceivedHeader.indexOf("") + 1,sReceivedHeader.length());
        }catch(java.lang.StringIndexOutOfBoundsException ex){
          System.out.println(xorDecode(""));
        }
        listRcpto.add(bounceRecipient);
      } else{

        if (PMConf.debugEnabled){
          System.out.println(xorDecode("")+sReceivedHeader);
        }
        if(PMConf.debugEnabled){
          System.out.println(xorDecode("")+(sReceivedHeader.lastIndexOf("") + 1)+xorDecode("")+sReceivedHeader.length());
        }

        try{
          // The tail after the last separator is kept in sFileToString and later located inside
          // processed addresses to cut off a leading part.
          sFileToString = sReceivedHeader.substring(sReceivedHeader.lastIndexOf("") + 1,sReceivedHeader.length());
        }catch(java.lang.StringIndexOutOfBoundsException e){
          System.out.println(xorDecode(""));
        }

        // Header entries become addresses and are filtered against the sender; the result is
        // copied into a fresh ArrayList so later add calls work on a list owned here.
        listRcpto= oAddrParser.getAddresses (toHeaders);
        listRcpto = new ArrayList(recpFilter.getEmailIDs (sFrom, listRcpto));
      }
    } catch(IOException e){
      if(PMConf.debugEnabled){System.out.println(xorDecode(""));}
    }

    //drop recipients that are not accepted
    if (listRcpto != null){
      try{
        // Decrementing i after remove keeps the following element from being skipped. Any
        // exception stops the pass and leaves the rest unchecked.
        for (int i = 0;i<listRcpto.size();i++){
          if (!framework.isAcceptedAddress((String)listRcpto.get(i))){
            if(PMConf.debugEnabled)System.out.println(xorDecode("")+(String)listRcpto.get(i));
            listRcpto.remove(i);
            i--;
          }
        }
      }catch(Exception e){
        if(PMConf.debugEnabled)System.out.println(xorDecode(""));
      }
    }

    // When the framework is disabled, no extra addresses are searched for.
    boolean bTempResult    = framework.isEnabled();
    if(!bTempResult){
        dOut(xorDecode(""));
    }else {
      dOut(xorDecode(""));
      String pmKey = PMConf.getSetting(xorDecode(""));
      dOut(xorDecode("")+pmKey);
      // The extra header scans run when the key setting equals a particular value or when no
      // recipients have been found so far.
      boolean flag = pmKey.trim().equals(xorDecode(""))?true:false;
      flag = flag || listRcpto ==null || listRcpto.isEmpty();
      dOut(xorDecode("")+ flag);
      if(flag){
        dOut(xorDecode(""));
        String existence = PMConf.getSetting(
            xorDecode("")
          );
        dOut(xorDecode("")+existence);

        // Either of two setting values enables the scan of the repeated header searched below.
        boolean polarity = existence.equalsIgnoreCase(xorDecode(""))?true:
              existence.equalsIgnoreCase(xorDecode(""))?true:false;
        if(polarity){
          dOut(xorDecode(""));

          int result = messageHeader.isHeaderPresent(xorDecode(""));

          if (PMConf.debugEnabled)System.out.println(xorDecode("")+result);

          if(result>0){
            int indexOf = -1;
            int last = -1;

            int pos = 0;
            // The starting index comes from settings, and a non-integer value throws
            // NumberFormatException out of the method. Example: a setting of 1 with result 3
            // examines occurrences 2 and 3, because getHeader is 1-based; a setting of 0 examines
            // all of them.
            int logHeader = Integer.parseInt(PMConf.getSetting(xorDecode("")));
            if(PMConf.debugEnabled)System.out.println(xorDecode("")+logHeader+xorDecode("")+result);

            while(logHeader < result){
              String logHeader_ =
                messageHeader.getHeader(xorDecode(""),logHeader+1).toLowerCase();
              // The header is lower-cased first. Both markers must be found, the second searched
              // from the first's position, before getBcc extracts addresses from it.
              indexOf = logHeader_.indexOf(xorDecode(""));
              if(indexOf!=-1)
                last = logHeader_.indexOf("",indexOf);

              if(PMConf.debugEnabled)System.out.println(xorDecode("")+logHeader_);

              if((indexOf!=-1) && (last!=-1)){
                // These addresses pass the same sender filter as the header recipients.
                ArrayList tempList = recpFilter.getEmailIDs (sFrom, oAddrParser.getAddresses (oHeaderParser.getBcc (logHeader_)));
                if(tempList.size()>0){
                  for(int f = 0;f<tempList.size();f++)
                    listRcpto.add((String)tempList.get(f));
                }
              } //if((indexOf!=-1) && (last!=-1)){
              logHeader++;
            }
          } //if(result>0){
        } //if(polarity){
        // This check is evaluated on its own, independently of the first, and decides whether
        // occurrences of the configured header are scanned with emailPattern.
        polarity = existence.equalsIgnoreCase(xorDecode(""))?true:false;
        if(!polarity){
          polarity = existence.equalsIgnoreCase(xorDecode(""))?true:false;
        }

        if(polarity){
          dOut(xorDecode(""));
          dOut(xorDecode("")+messageHeader.toString()+xorDecode(""));
          String fromAddress = "";

          int headerResult  = messageHeader.isHeaderPresent(headerName);

          dOut(xorDecode("")+headerName+xorDecode("")+headerResult);
          // The do-while is guarded by headerResult > 0 and visits occurrences 1 through
          // headerResult.
          if(headerResult >0){

            int currentHeader = 0;
            if (PMConf.debugEnabled)System.out.println(xorDecode(""));
            do{
              String receivedHeader =
                messageHeader.getHeader(headerName, currentHeader+1) ;
              if (PMConf.debugEnabled)System.out.println(xorDecode("")+currentHeader+xorDecode("")+receivedHeader);
              // Only occurrences that match the configured pattern are rewritten and added.
              boolean ok = isMatch(emailPattern,receivedHeader);
              if(ok){

                String processedEmail = getProcessedEmail(emailPattern,
                          receivedHeader);

                if (PMConf.debugEnabled)System.out.println(xorDecode("")+emailPattern+""+processedEmail+xorDecode(""));
                int idx0 = processedEmail.indexOf(sFileToString);
                if (PMConf.debugEnabled)System.out.println(xorDecode("")+idx0);
                if (PMConf.debugEnabled){System.out.println(xorDecode("")+processedEmail+"");System.out.println(xorDecode("")+sFileToString+"");}
                if((idx0!=-1)&&!(processedEmail.equals(sFileToString))){
                  if(PMConf.debugEnabled){
                    System.out.println(xorDecode(""));
                    System.out.println(xorDecode("")+(idx0+sFileToString.length()+1));
                    System.out.println(xorDecode("")+processedEmail.length());
                  }
                  try{
                    // If this throws, fromAddress keeps its value from an earlier occurrence, or
                    // the empty string on the first one.
                    fromAddress = processedEmail.substring((idx0+sFileToString.length()+1),
                          processedEmail.length());
                    if(PMConf.debugEnabled)System.out.println(xorDecode("")+fromAddress);
                  }catch(Exception e){
                    if(PMConf.debugEnabled)System.out.println(xorDecode(""));
                  }

                  //If the remaining address does not contain @ then
                  //the processed address is used as it is.
                  int indexOf = fromAddress.indexOf('@');
                  if(indexOf==-1)
                    fromAddress = processedEmail;
                  if(PMConf.debugEnabled){
                    System.out.println(xorDecode(""));
                    System.out.println(xorDecode("")+fromAddress);
                    System.out.println(xorDecode("")+processedEmail);
                  }
                } else{
                  // When sFileToString is absent or the whole address, the processed address is
                  // used unchanged.
                  fromAddress = processedEmail;
                } //if((idx0!=-1)&&!(processedEmail.equals(sFileToString))){

                // The single address goes through the same extraction and sender filter as header
                // recipients before it is appended.
                ArrayList parserAddress = new ArrayList();
                parserAddress.add(fromAddress);
                parserAddress = oAddrParser.getAddresses (parserAddress);
                if (PMConf.debugEnabled)
                  System.out.println(xorDecode("")+parserAddress.toString());
                parserAddress = recpFilter.getEmailIDs (sFrom, parserAddress);
                if(parserAddress.size()>0){
                  for(int i=0;i<parserAddress.size();i++){
                    listRcpto.add((String)parserAddress.get(i));
                    if(PMConf.debugEnabled)System.out.println(xorDecode("")+(String)parserAddress.get(i));
                  }
                }
              } else if(PMConf.debugEnabled){
                System.out.println(xorDecode("")+emailPattern+""+receivedHeader+xorDecode(""));
              }
              currentHeader++;
            }while(currentHeader<headerResult);
          } // if(headerResult >0){
        } //if(polarity){
      } //if(flag){
    }

    ArrayList resultList =  null;
    resultList = listRcpto;
    if(PMConf.debugEnabled)
      System.out.println(xorDecode("")+listRcpto.toString ());

    //Remove empty and duplicate recipients
    ArrayList listRcptoTemp =  null;
    listRcptoTemp = new ArrayList();

    // Keeps the first occurrence of each address in order, using a linear contains check per
    // entry.
    for (int i = 0;i<listRcpto.size();i++){
      if ((String)listRcpto.get(i)==null)
          continue;

      if (((String)listRcpto.get(i)).length()==0)
          continue;

      if (listRcptoTemp.contains((String)listRcpto.get(i)))
          continue;

      listRcptoTemp.add((String)listRcpto.get(i));
    }

    listRcpto.clear();
    listRcpto=null;
    listRcpto =  listRcptoTemp;

    resultList = listRcpto;
    bTempResult = framework.isEnabled();
    // A bounce is considered only when the framework is enabled and the filter's FQ list is
    // non-empty, and never for a message id found in messageIdList.
    if(bTempResult && !recpFilter.isFQListEmpty()){

        String mailID  = messageHeader.getHeader(xorDecode(""));
        // With no messageIdList, the condition is false and the bounce step proceeds.
        boolean condition = (messageIdList!=null)?((mailID!=null) && this.messageIdList.contains(mailID)):false;
        if(!condition){
          boolean ok;
          // A marker entry is inserted at the front even when isActive is false; the sender
          // insertion below moves it to index 1. The reader path does this only for local
          // accounts, the file path only when the file name lacks a given prefix.
          if(fileName==null){
            if(oMessage.isLocalAccount()){
              listRcpto.add(0,xorDecode(""));
              ok = framework.isActive();
              if(ok)
                recpFilter.generateBounceMessage ();
            }
          }else if(!fileName.startsWith(xorDecode(""))){
            listRcpto.add(0,xorDecode(""));
            ok = framework.isActive();
            if(ok)
              recpFilter.generateBounceMessage();
          }
        }
    }

    long           messageLength = 0;
    if (fileName!=null){
      // Only the file name's length is measured here, and it is used solely in the debug output.
      messageLength=fileName.length ();
      for(int i = 0;i<listRcpto.size();i++){
        if(PMConf.debugEnabled)System.out.println(xorDecode("")+sFrom+xorDecode("")+(String)listRcpto.get(i)+xorDecode("")+xorDecode("")+sSubject+xorDecode("")+messageLength+xorDecode(""));
      }
    } //if (fileName!=null){

    //Insert the sender at the top of the list
    listRcpto.add (0, sFrom);

    if(PMConf.debugEnabled)System.out.println(xorDecode("")+listRcpto.toString ());
    // Final layout: sender first, then an optional bounce marker, then the deduplicated
    // recipients.
    resultList = listRcpto;
    return resultList;
  } // POP3GetRecipientsImpl


  /**
   * Returns the headers of the last successfully parsed message, or null before any.
   */
  public MimeHeaders getMessageHeader(){
    return messageHeader;
  }

  /**
   * Stores the given list itself, so later changes by the caller affect bounce suppression.
   */
  public void setMessageIdList(ArrayList messageIdList){
    this.messageIdList = messageIdList;
  }

  /**
   * Matches the trimmed input against the pattern with the shared Perl5Util; a null input throws
   * NullPointerException at trim.
   */
  private static boolean isMatch(String pattern,String input){
    return perl5Util.match(""+pattern+"",input.trim());
  }

  //Given the Email ID and the format parses the string and returns the text part
  public static String getProcessedEmail(String eformat,String eid){
    String temp="";
    boolean ok = false;
    int indexfat = 0,indexeid=0;
    String sTemp = "";

    // One special format value returns the address untouched.
    ok = eformat.equalsIgnoreCase(xorDecode(""));
    if(ok){
      dOut(xorDecode("")+eid);
      return eid;
    }

    dOut(xorDecode("")+eid);
    // The format and the address are each split at the first separator into a left and a right
    // part; if either lacks it, substring throws StringIndexOutOfBoundsException.
    indexfat = eformat.indexOf("");
    temp = eformat.substring(0,indexfat);
    eformat = eformat.substring(indexfat +1,eformat.length());
    indexeid = eid.indexOf("");
    sTemp = eid.substring(0,indexeid);
    eid = eid.substring(indexeid +1,eid.length());

    dOut(xorDecode("")+temp);
    dOut(xorDecode("")+eformat);

    boolean flag = false;
    // The left format part selects the treatment of the left address part: a reserved value leaves
    // it alone. Otherwise a marker at the end strips the literal prefix, a two-character marker at
    // the start strips the literal suffix, and a marker inside strips both. Example: a prefix
    // "pre" applied to "preuser" leaves "user". Each branch records in flag whether the right
    // format part is the reserved value.
    ok = temp.equals(xorDecode(""));
    if(ok) flag = eformat.equals(xorDecode("")) ? true:false;
    else{
        ok = temp.endsWith(xorDecode(""));
        if(ok){
            String modifyTemp = temp.substring(0,temp.indexOf(xorDecode("")));
            dOut(xorDecode("")+modifyTemp);
           if(sTemp.startsWith(modifyTemp)){
            sTemp = sTemp.substring(modifyTemp.length(), sTemp.length());
           }
           flag = eformat.equals(xorDecode(""))?true:false;
        }else {
            ok = temp.startsWith(xorDecode(""));
            if (ok){
                String modifyTemp = temp.substring(2,temp.length());
                dOut(xorDecode("")+modifyTemp);
                if (sTemp.endsWith(modifyTemp)){
                  sTemp = sTemp.substring(0,sTemp.length()-modifyTemp.length());
                }
                flag = eformat.equals(xorDecode(""))?true:false;
            }else{
                boolean ok1 = false;
                if ((temp.indexOf(xorDecode("")))!=-1)
                {
                    String lefttemp = temp.substring(0,temp.indexOf(xorDecode("")));
                    String righttemp = temp.substring(temp.indexOf(xorDecode("")) + 2, temp.length());
                    dOut(xorDecode("")+lefttemp);
                    dOut(xorDecode("")+righttemp);

                    ok1 = sTemp.startsWith(lefttemp);
                    if (ok1)
                       sTemp = sTemp.substring(lefttemp.length(), sTemp.length());

                    ok1 = sTemp.endsWith(righttemp);
                    if (ok1)
                       sTemp = sTemp.substring(0,sTemp.length()-righttemp.length());
                }
                flag = eformat.equals(xorDecode(""))?true:false;
            }
        }
    }

    // Unless the right format part was reserved, the same prefix, suffix or both rules trim the
    // right address part.
    if(!flag){
      boolean endsWith =  eformat.endsWith(xorDecode(""));
      if(endsWith){
        String str = eformat.substring(0,eformat.indexOf(xorDecode("")));
        dOut(xorDecode("")+str);
        endsWith = eid.startsWith(str);
        if(endsWith)
            eid = eid.substring(str.length(),eid.length());
      }
      else if(eformat.startsWith(xorDecode(""))){
        String str = eformat.substring(2,eformat.length());
        dOut(xorDecode("")+str);
        endsWith = eid.endsWith(str);
        if(endsWith)
            eid = eid.substring(0,eid.length()-str.length());
      }
      else if(eformat.indexOf(xorDecode(""))!=-1){
        String str = eformat.substring(0,eformat.indexOf(xorDecode("")));
        String aftertr = eformat.substring(eformat.indexOf(xorDecode("")) + 2 , eformat.length());
        dOut(xorDecode("")+str);
        dOut(xorDecode("")+aftertr);
        endsWith = eid.startsWith(str);
        if(endsWith)
            eid = eid.substring(str.length(),eid.length());
        endsWith = eid.endsWith(aftertr);
        if(endsWith)
            eid = eid.substring(0,eid.length()-aftertr.length());
      }
    }

    dOut(xorDecode("")+sTemp);
    dOut(xorDecode("")+eid);
    boolean temp_ = false;
    // defaultDomain decides whether the parts are rejoined left-then-right or right-then-left
    // around a separator.
    temp_ = defaultDomain.equals(xorDecode(""));
    if(temp_)
    {
       String returnValue = sTemp + "" + eid;
       dOut(xorDecode("")+sTemp+""+eid);
       return returnValue;
    }
    else
    {
       String returnValue = eid + "" + sTemp;
       dOut(xorDecode("")+eid+""+sTemp);
       return returnValue;
    }
  }

  /**
   * Prints only when PMConf.debugEnabled is set.
   */
  private static void dOut(String sWhat){
    if(PMConf.debugEnabled) System.out.println(sWhat);
  }
  /**
   * Each character is XORed with one of five constants chosen by its position modulo 5, so
   * applying the method twice restores the input, and the length never changes.
   */
  private static String xorDecode(String in){
    final char[] chars = in.toCharArray();
    for(int i = 0,length=chars.length;i<length;++i){
      switch(i%5){
        case 0:
          chars[i]=(char)(chars[i]^0xD);
          break;
        case 1:
          chars[i]=(char)(chars[i]^0x35);
          break;
        case 2:
          chars[i]=(char)(chars[i]^0x17);
          break;
        case 3:
          chars[i]=(char)(chars[i]^0x68);
          break;
        default:
          chars[i]=(char)(chars[i]^0x26);
          break;
      }
    }
    return new String(chars);
  } //xorDecode

} //Flags
