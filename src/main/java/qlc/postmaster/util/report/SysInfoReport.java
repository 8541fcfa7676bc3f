/*
 * Prints a system information report from static PostmasterConfig values. It writes a heading, two
 * text settings, and the source, target and header names. Groups of on/off settings follow,
 * separated by divider lines, and then label and subtitle lines. As in the ACL report,
 * QueueReport.passes being zero decides whether state words are computed or bare labels and raw
 * values are printed. When PMConf.debugEnabled is set, extra lines go to standard output, apart
 * from the report writer. Labels pass through decodeString, which XORs characters with a
 * five-position key.
 */
package qlc.postmaster.util.report;

import java.io.PrintWriter;

import postmaster.client.PMConf;
import qlc.postmaster.prefs.PostmasterConfig;

public class SysInfoReport
    implements Report
{

    public SysInfoReport()
    {
    }

    /**
     * Always active, so callers never skip it.
     */
    public boolean isEnabled()
    {
        return true;
    }

    /**
     * Nothing is cached, so reset has no work.
     */
    public void reset()
    {
    }

    public boolean printReport(PrintWriter out)
    {
        // Read once, so every line of one report agrees on whether state words are shown.
        boolean flag = QueueReport.passes == 0;
        try
        {
            // These lines go to System.out, not the report writer, so they never appear in the
            // report itself.
            if(PMConf.debugEnabled)
            {
                System.out.println(decodeString(""));
                System.out.println(decodeString(""));
                System.out.println(decodeString(""));
            }
            out.println(decodeString(""));
            // Unlike the on/off lines below, the prefix is put in sb up front, so it prints
            // whether or not flag is set.
            StringBuffer sb = new StringBuffer(decodeString(""));
            String s = PostmasterConfig.getExtraText();
            // With flag set, the configured text is not printed; it is compared case-insensitively
            // with a fixed string and replaced by one of two wordings.
            if(flag)
                s = s.equalsIgnoreCase(decodeString("")) ? decodeString("") : decodeString("");
            out.println(sb.append(s).toString());
            sb = new StringBuffer(decodeString(""));
            s = PostmasterConfig.getOtherText();
            if(flag)
                s = s.equalsIgnoreCase(decodeString("")) ? decodeString("") : decodeString("");
            out.println(sb.append(s).toString());
            // Source name, target name and header text are appended as returned, with no flag
            // check.
            out.println((new StringBuffer(decodeString(""))).append(PostmasterConfig.getSourceName()).toString());
            out.println((new StringBuffer(decodeString(""))).append(PostmasterConfig.getTargetName()).toString());
            out.println((new StringBuffer(decodeString(""))).append(PostmasterConfig.getHeaderText()).toString());
            out.println(decodeString(""));
            // Each on/off line follows one pattern: when flag is set, the label becomes the prefix
            // and a state word is chosen; otherwise the label alone prints.
            sb = new StringBuffer();
            s = decodeString("");
            if(flag)
            {
                sb = sb.append(s);
                s = PostmasterConfig.isEnabled() ? decodeString("") : decodeString("");
            }
            out.println(sb.append(s).toString());
            sb = new StringBuffer();
            s = decodeString("");
            if(flag)
            {
                sb = sb.append(s);
                s = PostmasterConfig.isVerbose() ? decodeString("") : decodeString("");
            }
            out.println(sb.append(s).toString());
            out.println(decodeString(""));
            sb = new StringBuffer();
            s = decodeString("");
            if(flag)
            {
                sb = sb.append(s);
                s = PostmasterConfig.isSecure() ? decodeString("") : decodeString("");
            }
            out.println(sb.append(s).toString());
            sb = new StringBuffer();
            s = decodeString("");
            if(flag)
            {
                sb = sb.append(s);
                s = PostmasterConfig.isRetry() ? decodeString("") : decodeString("");
            }
            out.println(sb.append(s).toString());
            sb = new StringBuffer();
            s = decodeString("");
            if(flag)
            {
                sb = sb.append(s);
                s = PostmasterConfig.hasNote() ? decodeString("") : decodeString("");
            }
            out.println(sb.append(s).toString());
            sb = new StringBuffer();
            s = decodeString("");
            if(flag)
            {
                sb = sb.append(s);
                s = PostmasterConfig.hasFooter() ? decodeString("") : decodeString("");
            }
            out.println(sb.append(s).toString());
            out.println(decodeString(""));
            // The label line is written only when flag is set; an empty label text gets a fixed
            // line instead of the wrapped value.
            if(flag)
            {
                if(PostmasterConfig.getLabelText().equalsIgnoreCase(""))
                {
                    out.println(decodeString(""));
                } else
                {
                    out.println((new StringBuffer(decodeString(""))).append(PostmasterConfig.getLabelText()).append(decodeString("")).toString());
                }
            }
            // The subtitle is handled on every pass, and an empty subtitle gets a fixed line.
            if(PostmasterConfig.getSubtitleText().equalsIgnoreCase(""))
            {
                out.println(decodeString(""));
                if(!flag)
                    out.println((new StringBuffer(decodeString(""))).append(PostmasterConfig.getSubtitleText()).append(decodeString("")).toString());
            } else
            {
                out.println((new StringBuffer(decodeString(""))).append(PostmasterConfig.getSubtitleText()).append(decodeString("")).toString());
            }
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
                    key = '{';
                    break;

                case 1:
                    key = '#';
                    break;

                case 2:
                    key = '{';
                    break;

                case 3:
                    key = 'Z';
                    break;

                default:
                    key = '{';
                    break;
                }
                target[pos] = (char)(c ^ key);
                j++;
                // i is nonzero here because empty input returned early, so this branch always runs
                // and only one character changes per outer pass.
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
