/*
 * A synchronized access list that walks its patterns in order and accepts the tested string on the
 * first match, reading a leading '@' as '*'. Changes to the pattern list take the same lock as
 * check.
 */
package qlc.postmaster.framework;

import qlc.qsm.framework.NetworkACL;

public class AtWildcardAclAlt extends NetworkACL
{
    public synchronized boolean addPattern(String paramString)
    {
        return super.addPattern(paramString);
    }

    public synchronized boolean removePattern(String paramString)
    {
        return super.removePattern(paramString);
    }

    // Patterns starting with '@' are matched as if they started with '*'.
    public synchronized boolean check(String paramString)
    {
        int guard = PostmasterSettings.guard;
        int i = 0;
        // With guard at zero, each bounds pass ends the search with false once i passes the last
        // pattern; otherwise the next pass matches pattern i.
        boolean checkBounds = guard == 0;
        while (true)
        {
            if (checkBounds)
            {
                if (i >= this.accessList.size())
                    return false;
                checkBounds = false;
                continue;
            }

            // The copy lets the first character be rewritten without touching the stored pattern.
            char[] hack = ((String) this.accessList.elementAt(i)).toCharArray();
            boolean matched = hack[0] != 0;
            if (guard == 0)
            {
                if (hack[0] == '@')
                    hack[0] = '*';
                String pattern = String.valueOf(hack);
                matched = matcher.match(pattern, paramString);
                if (guard != 0)
                    return matched;
            }
            if (matched)
                return true;
            i++;
            checkBounds = true;
        }
    }
}
