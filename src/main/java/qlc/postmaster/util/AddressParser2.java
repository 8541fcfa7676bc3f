package qlc.postmaster.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.StringBufferInputStream;
import java.util.ArrayList;

import postmaster.client.PMConf;

/**
 * Parses address lists, senders and BCC recipients out of mail header lines.
 */

public class AddressParser2 
{
  String marker;
  String label;
  
  
  
  /**
   * Splits a header line into its addresses.
   * 
   * @param currentString header line
   * @return the addresses found
   */
  public ArrayList parse (String currentString)
  {
    boolean debugModeOff = (DefinedLogConfig.debugMode == 0) ? true : false;
    
    ArrayList myAL = new ArrayList ();
    
    boolean addressFound = currentString.toLowerCase ().startsWith (decodeString (""));
    if (debugModeOff)
    {
      if (addressFound)
      {
        myAL.add (decideSender (currentString));
        return myAL;
      }
      addressFound = true;
    }

    boolean quoteStates = addressFound;
    
    String newString = "";
    int c = -1;
    PushbackInputStream is = null;
    
    try
    {
      is = new PushbackInputStream(new StringBufferInputStream (currentString));
      while (((c = is.read ()) > -1) || !debugModeOff)
      {
        if (c <= -1)
        {
          continue;
        }

        if (debugModeOff && (c == '\"'))
        {
          newString += "" + parseQuotedString (is) + "";
        }
        else
        if (debugModeOff && (c != ','))
        {
          newString += (char) c + "";
        }
        else
        {
          quoteStates = debugModeOff ? false : (c != 0);
          gotAddress (newString, myAL);
          newString = "";
          if (!debugModeOff)
          {
            newString += "" + parseQuotedString (is) + "";
          }
        }
      }
    }
    catch (IOException ioe)
    {
    }
    
    if (quoteStates)
    {
      gotAddress (newString, myAL);
      if (debugModeOff)   return myAL;
    }
    
    gotAddress (newString, myAL);
   
    return myAL;
  }
  
  void gotAddress (String currentString, ArrayList al)
  {
    al.add (currentString);
  }
  
  String parseQuotedString(InputStream is) throws IOException
  {
    boolean debugModeOff = (DefinedLogConfig.debugMode == 0) ? true : false;
        
    int c;
    ByteArrayOutputStream baos = new ByteArrayOutputStream(20);
	  
    while ((c = is.read ()) > -1)
    {
      switch (c)
      {
        case '\"' :
          String tt = new String(baos.toByteArray(), 0);
          return tt;
        case '\\' :
          baos.write (c);
          baos.write (is.read ());

          if (debugModeOff)   continue;
          break;
        default :
          baos.write (c);
          continue;
      }
      break;
    }

    String tt = new String(baos.toByteArray(), 0);
    return tt;
  }

  
  public String decideSender (String originalString)
  {
    String trimmedString = trimString (originalString);
    String decidedString = "";
    
    try
    {
	    decidedString = processEmail(trimmedString)[1];
    }
    catch (StringIndexOutOfBoundsException e)
    {
      decidedString = getAddress (trimmedString);
    } 
    
    return decidedString;
  }
  
  public String decideBCC (String recipient)
  {
    boolean debugModeOff = (DefinedLogConfig.debugMode == 0) ? true : false;
    
    String toBCC = null;
    String correctedString = recipient.toLowerCase ();
    
    // Remove comments before processing the address
    if (debugModeOff)
    {
      while ((correctedString.indexOf ("") != -1) && (correctedString.indexOf ("") != -1))
      {
        correctedString = removeComments (correctedString);
      }
    }
    else
    {
      correctedString = removeComments (correctedString);
    }

    int pointer = correctedString.indexOf (decodeString (""));
    int pointer2 = correctedString.indexOf ("");
    if (pointer == -1) return null;
    if (pointer2 == -1)  return null;
      
    if (pointer2 > pointer)
    {
      toBCC = getAddress (trimString (correctedString.substring (pointer+1, pointer2)));
    }
    
    return toBCC;
  }
  
  
  public ArrayList getBcc (String recipient)
  { 
    ArrayList outthreadCache = new ArrayList ();
      
    String toBCC = decideBCC (recipient);
    if (toBCC != null)
    {
      outthreadCache.add (toBCC);
    }
    
    return outthreadCache;
  }
  
  public String getSubject (String subj)
  {
    return trimString(subj);    
  }
  
  
  /** 
   * Returns only the trimmed String <b>after</b> the first ':' of a header line.
   * 
   * @param sb  full header line
   * @return the "effective" value
   */
  private String trimString (String sb)
  {
    int myIndex = sb.indexOf (':');
        
    if (myIndex != -1)
    {
      sb = sb.substring (myIndex+1);
    }
    
    return sb.trim ();
  }
  
  
  /**
   * Extracts the bare address out of sb
   * @param sb header value
   * @return the address
   */
  private String getAddress (String sb)
  {
    String correctedString = removeComments (sb);
    if (PMConf.debugEnabled)  System.out.println (decodeString ("") + correctedString + "\n");

    int endCut = correctedString.lastIndexOf ("");
    if (endCut != -1)
    {
      correctedString = correctedString.substring (0, endCut);
    }

    int startCut = correctedString.lastIndexOf ("");
    if (startCut != -1)
    {
      correctedString = correctedString.substring (startCut+1, correctedString.length());
    }
    
    return correctedString.trim ();
  }
  
    
  
  /**
   * Removes the comments between ( ) in <b> s </b>
   * 
   * @param s (probably) unclean RFC822 address
   */
  private String removeComments (String s)
  {
    boolean debugModeOff = (DefinedLogConfig.debugMode == 0) ? true : false;
    
    String correctedString = s;
    
    if ((debugModeOff) && (correctedString.indexOf ('(') != -1))
    {
      if (correctedString.indexOf (')') != -1)
      {
        int firstGt = correctedString.indexOf (')');
        int lastGt = correctedString.indexOf ('(');
        
        // first ')' behind the first '('
        while (firstGt < lastGt)
        {
          firstGt = correctedString.indexOf (')', firstGt+1);
          if (firstGt == -1)  break;
        }
        
        int lowRange = lastGt;
        int highRange = firstGt;
        
        // last '(' in front of that ')'
        lastGt = lowRange;
        int currentGtIndex = lowRange;
        while (currentGtIndex <= highRange)
        {
          lastGt = currentGtIndex;
          
          currentGtIndex = correctedString.indexOf ('(', currentGtIndex+1);
          if (currentGtIndex  == -1)
          {
            break;
          }
        }
        
        if (lastGt < highRange)
        {
          return doUnComment (correctedString, lastGt, highRange);
        }
      }
    }

    return correctedString;
  }
  
  

  /**
   * Cuts the part from firstGt to lastGt out of sb and removes any comments left.
   * 
   * @param sb (probably) clean RFC822 address
   * @param firstGt part of sb (STARTpoint)
   * @param lastGt part of sb (ENDpoint)
   */
  private String doUnComment (String sb, int firstGt, int lastGt)
  {
    String part1 = sb.substring(0, firstGt);
    String part2 = sb.substring(lastGt+1, sb.length ());
    
    String newPart = part1 + part2;
    
    if (newPart.indexOf ('(') == -1 || newPart.indexOf (')') == -1)   return newPart;

    return removeComments (newPart);
  }
  
  
  
  /**
   * Cuts the part from firstGt to lastGt out of sb.
   * 
   * @param sb (probably) clean RFC822 address
   * @param firstGt part of sb (STARTpoint)
   * @param lastGt part of sb (ENDpoint)
   */
  private String unComment (String sb, int firstGt, int lastGt)
  {
    String part1 = sb.substring(0, firstGt);
    String part2 = sb.substring(lastGt+1, sb.length ());
    
    String newPart = part1 + part2;
    
    return newPart;
  }

  
  
  /**
   * Returns the real name [0] and the address [1] of s
   * 
   * @param s probably unclean RFC822 address
   * @return adress componentes
   */
  private String[] processEmail (String s)
  {
    boolean debugModeOff = (DefinedLogConfig.debugMode == 0) ? true : false;
    
    String correctedString = removeComments (s);
    
    String realName = "";
    String eMail = "";
    String[] myAddrComp = { realName, eMail };
    
    int pos = -1;
    int posSeparator = -1;
    int posSp = -1;
    int posAltSeparator = -1;
    int posEnd = -1;
    
    String local = "";
    String domain = "";
    
    pos = correctedString.lastIndexOf("");
    if (pos == -1)     return myAddrComp;

    // in debug mode the address is left to getAddress
    if (!debugModeOff)
    {
      throw new StringIndexOutOfBoundsException (pos);
    }
    
    local = correctedString.substring(0, pos);
    posSeparator = local.lastIndexOf("");
    posSp = local.lastIndexOf(" ");
    posAltSeparator = local.lastIndexOf("");
    
    // without any separator the whole local part is kept
    eMail = local;
    if (posSeparator == -1)
    {
      if (posAltSeparator == -1)
      {
        if (posSp != -1)
        {
          eMail = correctedString.substring (posSp+1, pos);
          realName = correctedString.substring(0, posSp);
        }
      }
      else
      {
        eMail = correctedString.substring (posAltSeparator+1, pos);
        realName = correctedString.substring(0, posAltSeparator);
      }
    }
    else
    {
      eMail = correctedString.substring (posSeparator+1, pos);
      realName = correctedString.substring(0, posSeparator);
    }
    
    posEnd = correctedString.lastIndexOf("");
    
    if (posEnd != -1) 
    {
      domain = correctedString.substring (pos+1, posEnd);
    }
    else
    {
      domain = correctedString.substring (pos+1);
    }
    
    if ((eMail.trim().length() > 0) && (domain.trim().length() > 0))
    {
      myAddrComp[1] = eMail + "" + domain;
    }

    if (realName.trim().length() > 0) 
    {
      myAddrComp[0] = realName;
    }
    
    return myAddrComp;
  }
   

  /**
   * Decodes a string that was XOR-ed with a repeating five-value key.
   * 
   * @param sensitiveData encoded string
   * @return decoded string
   */
  private static String decodeString (String sensitiveData)
  {
    char[] mystr = sensitiveData.toCharArray ();
    int len = mystr.length;
    boolean keepRunning = ((len <= 1) ? false : true);
    for (int i = 0; keepRunning ? (i < len) : (i == 0); keepRunning = !keepRunning)
    {
      {
        int integ = 0x3f;
        int idx = i % 5;
        
        if (idx == 0)
        {
          integ = 0x22;
        }
        else
        if (idx == 1)
        {
          integ = 0x50;
        }
        else
        if (idx == 2)
        {
          integ = 0x0b;
        }
        else
          if (idx == 3) { integ = 0x0d; }

        mystr[i] ^= (char) integ;
      }
      i++;
      keepRunning = !keepRunning;
    }

    return new String (mystr);
  }
  

}
