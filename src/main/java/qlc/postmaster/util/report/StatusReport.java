/*
 * Writes a status report to the given PrintWriter: first the dashboard and PM-only flags from
 * PostMasterBootstrap, then four enable flags of the registered MailStats object. It reads the
 * passes counter kept in QueueReport. While passes is zero, each setting is written as its label
 * plus one of two texts chosen by the flag. After that only the label is written and the flags are
 * not queried. This class never changes passes and never flushes the writer.
 */
package qlc.postmaster.util.report;

import java.io.PrintWriter;

import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.mail.report.MailStats;

public class StatusReport implements Report {

    public StatusReport() {
    }

    public boolean isEnabled() {
        return true;
    }

    public void reset() {
    }

    /**
     * Any exception, such as a null MailStats lookup that makes the stats lines throw, is printed
     * and ends the report early. True is returned in every case.
     */
    public boolean printReport(PrintWriter pw) {
        int i = QueueReport.passes;
        try {
            MailStats ms = null;
            pw.println(decodeText(""));
            StringBuffer stringBuffer = new StringBuffer();
            String s = decodeText("");
            // On the first pass the label is appended and then replaced by the flag's text, so the
            // line holds both. Later passes produce the label alone.
            if (i == 0) {
                stringBuffer = stringBuffer.append(s);
                s = PostMasterBootstrap.getDashBoardFlag() ? decodeText("") : decodeText("");
            }
            s = stringBuffer.append(s).toString();
            pw.println(s);
            stringBuffer = new StringBuffer();
            s = decodeText("");
            if (i == 0) {
                stringBuffer = stringBuffer.append(s);
                s = PostMasterBootstrap.getPmOnlyFlag() ? decodeText("") : decodeText("");
            }
            s = stringBuffer.append(s).toString();
            pw.println(s);
            pw.println(decodeText(""));
            // The lookup happens only after the first lines are written, so those lines stay in
            // the output even if the lookup fails.
            ms = (MailStats) PostMasterBootstrap.getRegistered(decodeText(""));
            stringBuffer = new StringBuffer();
            s = decodeText("");
            if (i == 0) {
                stringBuffer = stringBuffer.append(s);
                s = ms.getStatsEnabled() ? decodeText("") : decodeText("");
            }
            s = stringBuffer.append(s).toString();
            pw.println(s);
            stringBuffer = new StringBuffer();
            s = decodeText("");
            if (i == 0) {
                stringBuffer = stringBuffer.append(s);
                s = ms.getHitsEnabled() ? decodeText("") : decodeText("");
            }
            s = stringBuffer.append(s).toString();
            pw.println(s);
            stringBuffer = new StringBuffer();
            s = decodeText("");
            if (i == 0) {
                stringBuffer = stringBuffer.append(s);
                s = ms.getBytesEnabled() ? decodeText("") : decodeText("");
            }
            s = stringBuffer.append(s).toString();
            pw.println(s);
            stringBuffer = new StringBuffer();
            s = decodeText("");
            if (i == 0) {
                stringBuffer = stringBuffer.append(s);
                s = ms.getPagesEnabled() ? decodeText("") : decodeText("");
            }
            s = stringBuffer.append(s).toString();
            pw.println(s);
            pw.println("");
            pw.println("");
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        return true;
    }

    // XOR-decodes an obfuscated string constant with a five-value key
    private static String decodeText(String s) {
        // Uses the same per-index scheme as the QueueReport helper but with different keys, so
        // text meant for one helper does not decode with the other. Index 5 wraps back to the case
        // 0 key.
        if (s.length() == 0) return s;
        char chars[] = s.toCharArray();
        int i = chars.length;
        int j = 0;
        int k = i > 1 ? 1 : 0;
        int l = j;
        char target[] = chars;
        do {
            do {
                if (k == 0) break;
                if (l >= i) return new String(chars);
                k = 0;
            } while (true);
            char c = target[l];
            switch (j % 5) {
                case 0:
                    c ^= 0x6a;
                    break;

                case 1:
                    c ^= 0x3d;
                    break;

                case 2:
                    c ^= 0x40;
                    break;

                case 3:
                    c ^= 0x4a;
                    break;

                default:
                    c ^= 0x65;
                    break;
            }
            target[l] = c;
            j++;
            l = j;
            k = i != 0 ? 1 : 0;
        } while (true);
    }

}
