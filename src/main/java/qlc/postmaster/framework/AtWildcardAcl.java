/*
 * A synchronized access list whose check returns true on the first stored pattern that the
 * inherited matcher accepts, with a leading '@' read as '*'. addPattern and removePattern go
 * straight to the parent but take this object's lock, so they cannot run while a check is walking
 * the list.
 */
package qlc.postmaster.framework;

import qlc.qsm.framework.NetworkACL;

public class AtWildcardAcl extends NetworkACL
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
        // With guard at zero the loop alternates between two passes: a bounds pass that returns
        // false once i reaches the list size, and a match pass on element i.
        boolean checkBounds = guard == 0;
        while (true)
        {
            if (checkBounds)
            {
                if (i >= this.accessList.size())
                {
                    return false;
                }
                checkBounds = false;
                continue;
            }

            // toCharArray gives a fresh array, so rewriting its first character changes only the
            // copy and never the stored pattern.
            char[] arrayChar = ((String)this.accessList.elementAt(i)).toCharArray();

            boolean x = arrayChar[0] != 0;
            if (guard == 0)
            {
                char atChar = '@';

                if(arrayChar[0] == atChar)
                {
                    // For example, "@example.org" is matched as "*example.org".
                    arrayChar[0] = '*';
                }

                String targeString = String.valueOf(arrayChar);

                x = matcher.match(targeString, paramString);

                if(guard != 0)
                {
                    return x;
                }
            }

            if(x)
            {
                return true;
            }

            i++;
            checkBounds = true;
        }
    }
}
