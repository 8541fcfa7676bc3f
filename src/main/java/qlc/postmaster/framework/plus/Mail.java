package qlc.postmaster.framework.plus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import qlc.postmaster.mail.process.CTLFile;
import qlc.qsm.log.Logger;

/**
 * Wraps the CTLFile and Message objects in a single tidy package
 */

public class Mail
{
  private String  fileName;
  private String  ctlPath;
  private String  mailPath;
  private CTLFile  ctlFile;
  private Message  message;
  private boolean  modified;
  private FileInputStream inputStream;
  
  /**
   * @param fileName Base path of the control and mail files
   */
  public Mail(String fileName)
  {
    ctlFile     = null;
    message     = null;
    inputStream = null;
    modified    = false;
    
    this.fileName = fileName;
    
    this.ctlPath  = fileName + decode("");
    this.mailPath = fileName + decode("");
  } // end Mail

  public String getFileName()
  {
    return fileName;
  } // end getFileName
  
  /**
   * Loads both the CTLFile and Message objects
   */
  public void load() throws MessagingException, IOException
  {
    // Initialize CTLFile        
    ctlFile = CTLFile.getInstance(ctlPath);
    
    // Create input stream
    inputStream = new FileInputStream(mailPath);
        
    // Create JavaMail session
    Session session = Session.getDefaultInstance(new Properties());
            
    // Read message
    message = new MimeMessage(session, inputStream);
        
    // Close input stream
    inputStream.close();
  } // end load
  
  /**
   * Returns the CTLFile object representing control file
   */
  public CTLFile getCTLFile()
  {
    return ctlFile;
  } // end getCTLFile
  
  /**
   * Returns the Message object representing mail file
   */
  public Message getMessage()
  {
    return message;
  } // end getMessage

  /**
   * Let PM+ reflect changes made to either CTLFile or Message
   */
  public void setModified()
  {
    modified = true;
  } // end setModified
  
  /**
   * Returns true if this mail been modified since we last loaded
   */
  public boolean isModified()
  {
    return modified;
  } // end isModified
  
  /**
   * Save any modifies made to CTLFile or Message objects
   */
  protected void save() throws IOException
  {
    if(!modified) return;

    // Save control file
    ctlFile.save();
    
    String backUpPath     = mailPath + decode("");
    File originalMailFile = new File(mailPath);
    File oldMailFile      = new File(backUpPath);
    File newMailFile      = new File(mailPath + decode(""));

    // Rename old file
    if(!new File(mailPath).renameTo(oldMailFile))
      throw new IOException(
        decode("") + mailPath + decode("") + backUpPath);
    
    // Open stream for new file
    FileOutputStream out = new FileOutputStream(newMailFile);
    
    // Write message
    try
    {
      message.writeTo(out);
    } // end try
    
    catch(MessagingException e)
    {
      throw new IOException(e.getMessage());
    } // end catch
    
    // Close stream
    out.flush();
    out.close();
    
    // Rename newly created file to mailPath name
    if(!newMailFile.renameTo(originalMailFile))
      throw new IOException(
        decode("") + newMailFile + decode("") + mailPath);
    
    // Remove old backup file
    oldMailFile.delete();
  } // end save
  
  /**
   * Deletes mail from the queue directory
   */
  public boolean delete()
  {
    return (new File(ctlPath)).delete() && (new File(mailPath)).delete();
  } // end delete
  
  /**
   * Moves this Mail to the specified directory
   */
  public boolean moveTo(String path)
  {
    File f = new File(ctlPath);
    File m = new File(mailPath);
    
    if(!f.renameTo(new File(path + f.getName())))
      return false;
    if(!m.renameTo(new File(path + m.getName())))
      return false;

    if(Logger.debugOut)
    {
        System.out.println(f.toString() + decode("") + ctlPath.toString());
    }
    if(Logger.debugOut)
    {
        System.out.println(m.toString() + decode("") + mailPath.toString());
    }

    try
    {
        f.delete();
        m.delete();

    } catch (Exception e) {
        System.out.println(decode(""));
        if(Logger.debugOut)
            e.printStackTrace();
    }

    return true;
  } // end moveTo
  
  /**
   * Decodes an obfuscated string literal
   */
  private static String decode(String s)
  {
    char[] chars = s.toCharArray();
    
    for(int x = 0; x < chars.length; x++)
    {
      int key;
      
      switch(x % 5)
      {
        case 0:  key = 110; break;
        case 1:  key = 77;  break;
        case 2:  key = 74;  break;
        case 3:  key = 65;  break;
        default: key = 97;  break;
      } // end switch
      
      chars[x] = (char)(chars[x] ^ key);
    } // end for
    
    return new String(chars);
  } // end decode
  
} // end Mail
