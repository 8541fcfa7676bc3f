/*
 * Prints the network access settings as a text report. It reads the AccessConfig singleton once
 * and writes the inbound rule set's enabled state, mode and numbered entries, then does the same
 * for the outbound set. It then writes the default mode and two blank lines and flushes. Whether
 * QueueReport.passes is zero decides, for each status line, whether a label is followed by a
 * computed state word or printed on its own. Every label comes from decodeString, which XORs each
 * character with a repeating five-character key.
 */
package qlc.postmaster.util.report;

import java.io.PrintWriter;
import java.util.Enumeration;

import qlc.postmaster.framework.AccessConfig;
import qlc.qsm.framework.NetworkACL;

public class AclReport
    implements Report
{

    public AclReport()
    {
    }

    /**
     * Always reports itself as active, so callers never skip this report.
     */
    public boolean isEnabled()
    {
        return true;
    }

    /**
     * Keeps no state between runs, so there is nothing to clear.
     */
    public void reset()
    {
    }

    public boolean printReport(PrintWriter out)
    {
        // State words are added only while QueueReport.passes is zero; on later passes each status
        // line carries just its label.
        boolean flag = QueueReport.passes == 0;
        try
        {
            AccessConfig aclconfig = AccessConfig.getInstance();
            out.println(decodeString(""));
            NetworkACL acl = aclconfig.getInboundRules();
            StringBuffer sb = new StringBuffer("");
            String s = decodeString("");
            // With flag set, the label moves into sb and s is replaced by the state word, so the
            // line prints label then state; otherwise sb stays empty and only the label prints.
            if(flag)
            {
                sb = sb.append(s);
                s = aclconfig.isInboundEnabled() ? decodeString("") : decodeString("");
            }
            out.println(sb.append(s).toString());
            sb = new StringBuffer("");
            s = decodeString("");
            if(flag)
            {
                sb = sb.append(s);
                // The mode is compared with NetworkACL.GRANT; any other value takes the second
                // wording.
                s = acl.getMode() == NetworkACL.GRANT ? decodeString("") : decodeString("");
            }
            out.println(sb.append(s).toString());
            out.println(decodeString(""));
            Enumeration enumeration = acl.elements();
            // i counts entries printed so far; it numbers each line from 1 and tells the catch
            // block whether the list was empty.
            int i = 0;
            // the loop ends when the enumeration runs out and nextElement throws
            while(true)
            {
                String s1 = null;
                try
                {
                    // The end of the list is found by catching the exception nextElement throws,
                    // not by testing hasMoreElements.
                    s1 = (String)enumeration.nextElement();
                }
                catch(Exception e)
                {
                    // The placeholder line is printed only when the very first read fails, meaning
                    // the rule set had no entries.
                    if(i == 0)
                        out.println(decodeString(""));
                    if(flag)
                        break;
                }
                out.println((new StringBuffer(String.valueOf(i + 1))).append(decodeString("")).append(s1).toString());
                i++;
            }
            // Outbound rules use the same enabled, mode and entry layout as inbound, reusing sb,
            // s, enumeration and i after resetting them.
            acl = aclconfig.getOutboundRules();
            sb = new StringBuffer("");
            s = decodeString("");
            if(flag)
            {
                sb = sb.append(s);
                s = aclconfig.isOutboundEnabled() ? decodeString("") : decodeString("");
            }
            out.println(sb.append(s).toString());
            sb = new StringBuffer("");
            s = decodeString("");
            if(flag)
            {
                sb = sb.append(s);
                s = acl.getMode() == NetworkACL.GRANT ? decodeString("") : decodeString("");
            }
            out.println(sb.append(s).toString());
            out.println(decodeString(""));
            enumeration = acl.elements();
            i = 0;
            while(true)
            {
                String s1 = null;
                try
                {
                    s1 = (String)enumeration.nextElement();
                }
                catch(Exception e)
                {
                    if(i == 0)
                        out.println(decodeString(""));
                    if(flag)
                        break;
                }
                out.println((new StringBuffer(String.valueOf(i + 1))).append(decodeString("")).append(s1).toString());
                i++;
            }
            sb = new StringBuffer("");
            s = decodeString("");
            if(flag)
            {
                sb = sb.append(s);
                // The default mode is tested against the literal 1 rather than a NetworkACL
                // constant.
                s = aclconfig.getDefaultMode() == 1 ? decodeString("") : decodeString("");
            }
            out.println(sb.append(s).toString());
            out.println("");
            out.println("");
            out.flush();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return true;
    }

    // XOR-decodes an obfuscated string literal with a five-character key
    private static String decodeString(String s)
    {
        if (s.length() == 0) return s;
        char chars[] = s.toCharArray();
        int i = chars.length;
        int j = 0;
        boolean flag = i > 1;
        do
        {
            // The flag alternates between a bounds check on j and the inner loop, which changes
            // one character and breaks back out, so one character is handled per outer pass until
            // j reaches the length.
            if(flag)
            {
                if(j >= i)
                    break;
                flag = false;
                continue;
            }
            char target[] = chars;
            int pos = j;
            do
            {
                char c = target[pos];
                char key;
                switch(j % 5)
                {
                case 0:
                    key = 'l';
                    break;

                case 1:
                    key = '\022';
                    break;

                case 2:
                    key = '\005';
                    break;

                case 3:
                    key = '\034';
                    break;

                default:
                    key = 'F';
                    break;
                }
                target[pos] = (char)(c ^ key);
                j++;
                if(i != 0)
                {
                    flag = true;
                    break;
                }
                target = chars;
                pos = i;
            } while(true);
        } while(true);
        return new String(chars);
    }
}
