package qlc.postmaster.util;

import java.util.HashMap;

/**
 * Keeps one PopState per user name.
 */
public class LocalStateRegistry
{
  private static HashMap localStates;
  
  public LocalStateRegistry ()
  {
     localStates = new HashMap (); 
  }
  
  
  /**
   * Returns the state of the given user, creating and registering it if needed.
   */
  public PopState getLocalState (String userName)
  {
    PopState myPST = null;
    
    if (localStates.containsKey (userName))
    {
      myPST = (PopState) localStates.get (userName);
    }
    else
    {
      myPST = new PopState (userName);
      localStates.put (userName, myPST);
    }
    
    return myPST;
  }
  
  public void removeLocalState (String userName)
  {
    if (localStates.containsKey (userName))
    {
      localStates.remove (userName);
    }
  }
  

}
