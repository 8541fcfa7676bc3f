// Stand-in for the QSM host's qlc.qsm.util.Matcher (no registry serves the host program).
// Written from the callers: matches text against a pattern in which '*' stands for any run of characters
// (case is ignored: the patterns are host names, addresses and domains).
package qlc.qsm.util;

public class Matcher
{
  public Matcher ()
  {
  }

  public boolean match (String pattern, String text)
  {
    if (pattern == null || text == null)
      return false;
    String p = pattern.toLowerCase ();
    String t = text.toLowerCase ();
    int pi = 0, ti = 0, star = -1, mark = 0;
    while (ti < t.length ())
    {
      if (pi < p.length () && p.charAt (pi) == '*')
      {
        star = pi++;
        mark = ti;
      }
      else if (pi < p.length () && p.charAt (pi) == t.charAt (ti))
      {
        pi++;
        ti++;
      }
      else if (star >= 0)
      {
        pi = star + 1;
        ti = ++mark;
      }
      else
        return false;
    }
    while (pi < p.length () && p.charAt (pi) == '*')
      pi++;
    return pi == p.length ();
  }
}
