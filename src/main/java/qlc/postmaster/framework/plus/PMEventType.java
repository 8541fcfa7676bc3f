/*
 * Defines the event types as constant instances named through decode; the private constructor
 * limits instances to these three, so callers can compare them with ==.
 */
package qlc.postmaster.framework.plus;

public final class PMEventType
{
  public static final PMEventType
    PREREMOTEDELIVER = new PMEventType(decode("")),
    PRELOCALDELIVER  = new PMEventType(decode("")),
    PREGTWDELIVER    = new PMEventType(decode(""));
  
  public String toString()
  {
    return name;
  } // end toString
  
  private String name;
  private PMEventType(String name)
  {
    this.name = name;
  } // end PMEventType
  
  /**
   * Decodes an obfuscated string literal
   */
  private static String decode(String s)
  {
    char[] chars = s.toCharArray();
    
    for(int x = 0; x < chars.length; x++)
    {
      int key;
      
      // Keys repeat every five characters by position, so index 7 uses the case 2 key; applying
      // XOR again with the same key restores the character.
      switch(x % 5)
      {
        case 0:  key = 119; break;
        case 1:  key = 4;   break;
        case 2:  key = 16;  break;
        case 3:  key = 27;  break;
        default: key = 105; break;
      } // end switch
      
      chars[x] = (char)(chars[x] ^ key);
    } // end for
    
    return new String(chars);
  } // end decode
  
} // end PMEventType
