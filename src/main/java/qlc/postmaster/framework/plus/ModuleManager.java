package qlc.postmaster.framework.plus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.mail.MessagingException;

import postmaster.client.PMConf;

/**
 * Maintains list of modules, and delivers events to them
 */
public class ModuleManager
{
  private static final String baseDirectory = PMConf.getHomeDir() + decode("") + PMConf.fileSeparator;
  private HashMap servicesByType;
  
  protected ModuleManager()
  {
    servicesByType = new HashMap();
  } // end ModuleManager
  
  public void callModules(PMEventType type, Object o, String queue, ArrayList pMTO)
  {
    // If there are no modules waiting for this event, just return home...
    if(getRunningServicesCount(type) <= 0) return;
    
    // Look for PREDELIVER
    if(type == PMEventType.PREREMOTEDELIVER
    || type == PMEventType.PRELOCALDELIVER
    || type == PMEventType.PREGTWDELIVER)
    {
      doPREDELIVER(type, ((String)o), queue, pMTO);
    } // end if
    
    else
    {
      // Got an unknown event type
      log(decode("") + type);
    } // end else
    
  } // end callModules
  
  public synchronized void registerModule(PMEventType eventType, EmbeddedService service)
  {
    ArrayList services = null;
    
    if(servicesByType.containsKey(eventType))
    {
      services = ((ArrayList)servicesByType.get(eventType));

      if(services.contains(service))
        return;
    } // end if
    
    else
    {
      services = new ArrayList();
      servicesByType.put(eventType, services);
    } // end else

    insertService(services, service);
  } // end registerModule
  
  public synchronized void unregisterModule(PMEventType eventType, EmbeddedService service)
  {
    ArrayList services = null;
    
    if(servicesByType.containsKey(eventType))
    {
      services = ((ArrayList)servicesByType.get(eventType));
      
      if(!services.remove(service))
      {
        log(decode("") + service.getName() + decode("") + eventType);
      } // end if
    } // end if
    
    else
    {
      log(decode("") + eventType + decode(""));
    } // end else
    
  } // end unregisterModule
  
  private void insertService(ArrayList services, EmbeddedService service)
  {
    for(int x = 0; x < services.size(); x++)
    {
      EmbeddedService s = ((EmbeddedService)services.get(x));
      
      if(service.getPriority() < s.getPriority())
      {
        services.add(x, service);
        
        // Log addition
        log(service.getName() + decode("") + x);
        
        return;
      } // end if
    } // end for
    
    // If we get here, insert at end of list ...
    services.add(service);
    log(service.getName() + decode(""));
  } // end insertService

  private void log(String s)
  {
  } // end log
  
  /**
   * Used to process PREDELIVER events.
   * @param fileName Base path of the control and mail files
   */
  private void doPREDELIVER(PMEventType type, String fileName, String queue, ArrayList pMTO)
  {
    // Load mail file to be processed
    Mail mail    = new Mail(fileName);
    Exception e  = null;
    boolean fail = false;
    
    try
    {
      // Load message and control file
      mail.load();
      
      // Send events
      sendEvents(type, mail, queue, pMTO);
      
      // Save message to disk
      if(mail.isModified()) mail.save();
    } // end try

    // Failed to process mail
    catch(ProcessingException ex)
    {
      fail = true;
      e    = ex;
    } // end catch
    
    catch(IOException ex)
    {
      fail = true;
      e    = ex;
    } // end IOException

    catch(MessagingException ex)
    {
      fail = true;
      e    = ex;
    } //end MessagingException

    catch(NullPointerException exnp)
    {
      fail = true;
      e    = exnp;
    }
    
    if(fail)
      handlePREDELIVERError(mail, e);
  } // end doPREDELIVER
  
  /**
   * When an exception is thrown during the PREDELIVER phase, the error is
   * logged and the control file of the mail is deleted.
   */
  private void handlePREDELIVERError(Mail mail, Exception e)
  {
    // Log error
    log(decode("") + e.getMessage());
    
    // Attempt to delete the control file
    try
    {
      mail.getMessage();
      mail.getCTLFile().delete();
    } // end try

    // Failure to clean up is ignored
    catch(Exception e2)
    {
    } // end catch
  } // end handlePREDELIVERError
  
  private void sendEvents(PMEventType eventType, Object o, String queue, ArrayList pMTO) throws ProcessingException
  {
    ArrayList services = (ArrayList)servicesByType.get(eventType);
    
    for(int x = 0; x < services.size(); x++)
    {
      EmbeddedService module = (EmbeddedService)services.get(x);
      
      if(!module.isRunning())
        continue;
      
      module.process(eventType, o, queue, pMTO);
    } // end for
  } // end sendEvents
  
  private int getRunningServicesCount(PMEventType eventType)
  {
    ArrayList services = servicesByType.get(eventType) == null ? null : ((ArrayList)servicesByType.get(eventType));
    int serviceCount   = 0;
    
    if(services == null)
      return 0;
    
    // step through services that are waiting for this pre-event and count
    // the services that are running, not paused or stopped.
    for(int x = 0; x < services.size(); x++)
    {
      EmbeddedService s = (EmbeddedService)services.get(x);
      
      if(s.isRunning())
        serviceCount++;
    } // end for
    
    return serviceCount;
  } // end getRunningServicesCount
  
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
        case 0:  key = 64;  break;
        case 1:  key = 43;  break;
        case 2:  key = 109; break;
        case 3:  key = 110; break;
        default: key = 113; break;
      } // end switch
      
      chars[x] = (char)(chars[x] ^ key);
    } // end for
    
    return new String(chars);
  } // end decode
  
} // end ModuleManager
