/*
 * Writes a report of the messages held by the registered MailSettings object to the given
 * PrintWriter, followed by its debug, failure-count, delivery-mode and auto-start settings. The
 * static passes counter is read here and by the other report classes, but only TransferReport
 * changes it. While it is zero the full report is written. Once it is non-zero the message list
 * runs at most one loop pass, and the texts chosen by flag or mode checks are left out. Every
 * fixed text passes through the private decodeText helper before it is written.
 */
package qlc.postmaster.util.report;

import java.io.PrintWriter;
import java.util.Enumeration;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.mail.auth.MailMessage;
import qlc.postmaster.mail.auth.MailSettings;
import qlc.qsm.QSMConf;

public class QueueReport implements Report {

    /**
     * Shared by all report classes, with zero meaning the first pass. TransferReport sets it to
     * its own snapshot plus one when PMConf.checked is true, and after that every report takes its
     * shorter branches.
     */
    public static int passes = 0;

    public QueueReport() {
    }

    public boolean isEnabled() {
        return true;
    }

    public void reset() {
    }

    /**
     * Copies passes into i at the start, so every branch in this call uses that snapshot. The
     * method returns true even when an exception was caught and printed.
     */
    public boolean printReport(PrintWriter pw) {
        int i = passes;
        try {
            Enumeration eMessages = null;
            MailSettings ms = null;
            ms = (MailSettings) PostMasterBootstrap.getRegistered(decodeText(""));
            // Only type 1 entries are listed. If the lookup gives a null enumeration, the first
            // nextElement call below throws, and the inner catch handles it.
            eMessages = ms.getEntriesOfType(1);
            if (i == 0) {
                // Writes to standard output only when debugging is on and no enumeration was
                // returned. The middle line appends the null reference itself.
                if (eMessages == null && PMConf.debugEnabled) {
                    System.out.println(decodeText(""));
                    System.out.println((new StringBuffer()).append(decodeText("")).append(eMessages).toString());
                    System.out.println(decodeText(""));
                }
                pw.println(decodeText(""));
                pw.println(decodeText(""));
            }
            MailMessage message = null;
            int j = 0;
            // On the first pass the loop repeats until nextElement throws, as an exhausted
            // Enumeration does, or until it yields null. On later passes the while condition is
            // false, so at most one message line is written.
            do {
                try {
                    message = (MailMessage) eMessages.nextElement();
                }
                catch (Exception exception) {
                    // A failure before any entry was written (j still 0) prints one line in place
                    // of the list. On later passes the code does not break here but falls through
                    // to the null check, where message is still null.
                    if (j == 0) pw.println(decodeText(""));
                    if (i == 0) break;
                }
                if (message == null) break;
                // Entries are numbered from 1, so the third message starts with 3, followed by its
                // id, subject, date and size.
                StringBuffer stringBuffer = (new StringBuffer()).append(j + 1).append(decodeText("")).append(message.getId()).append("")
                        .append(message.getSubject()).append(decodeText("")).append(message.getDate()).append(decodeText(""));
                String s = decodeText("");
                // On the first pass the label in s is appended, then s is replaced by one of two
                // texts picked by isRead, which the next append writes. Later passes append only
                // the label.
                if (i == 0) {
                    stringBuffer = stringBuffer.append(s);
                    s = message.isRead() ? decodeText("") : decodeText("");
                }
                stringBuffer = stringBuffer.append(s).append(decodeText("")).append(decodeText("")).append(message.getSize());
                s = decodeText("");
                if (i == 0) {
                    stringBuffer = stringBuffer.append(s);
                    s = message.isDeleted() ? decodeText("") : decodeText("");
                }
                pw.println(stringBuffer.append(s).toString());
                j++;
            } while (i == 0);
            pw.println(decodeText(""));
            StringBuffer stringBuffer = new StringBuffer();
            String s1 = decodeText("");
            if (i == 0) {
                stringBuffer = stringBuffer.append(s1);
                s1 = ms.getDebugMode() ? decodeText("") : decodeText("");
            }
            s1 = stringBuffer.append(s1).toString();
            pw.println(s1);
            s1 = (new StringBuffer()).append(decodeText("")).append(ms.getFailureCount()).append(decodeText("")).toString();
            pw.println(s1);
            stringBuffer = new StringBuffer();
            s1 = decodeText("");
            if (i == 0) {
                stringBuffer = stringBuffer.append(s1);
                // Delivery mode 2 picks the first text and any other mode the second.
                s1 = ms.getDeliveryMode() == 2 ? decodeText("") : decodeText("");
            }
            s1 = stringBuffer.append(s1).toString();
            pw.println(s1);
            stringBuffer = new StringBuffer();
            s1 = decodeText("");
            if (i == 0) {
                stringBuffer = stringBuffer.append(s1);
                s1 = ms.getAutoStart() ? decodeText("") : decodeText("");
            }
            s1 = stringBuffer.append(s1).toString();
            pw.println(s1);
            // Flushes only on the first pass. On later passes the output stays buffered in the
            // writer until something else flushes it.
            if (i == 0) {
                if (QSMConf.isPMOnlyMode()) {
                    pw.println("");
                    pw.println("");
                }
                pw.flush();
            }
            return true;
        }
        catch (Exception exception) {
            // Any failure, such as a null MailSettings lookup, ends the report at that point once
            // the stack trace is printed. True is still returned.
            exception.printStackTrace();
        }
        return true;
    }

    // XOR-decodes an obfuscated string constant with a five-value key
    private static String decodeText(String s) {
        // Empty input is returned unchanged. Each character at index j is XORed with the key
        // chosen by j % 5, so index 7 uses the case 2 key. Applying the same XOR twice restores
        // the input.
        if (s.length() == 0) return s;
        char chars[] = s.toCharArray();
        int i = chars.length;
        int j = 0;
        // With more than one character, k is 1 and the inner loop checks the index once before the
        // first character. A one-character input goes straight to index 0.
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
                    c ^= 0xf;
                    break;

                case 1:
                    c ^= 0x3a;
                    break;

                case 2:
                    c ^= 0x5d;
                    break;

                case 3:
                    c ^= 0x51;
                    break;

                default:
                    c ^= 0x55;
                    break;
            }
            target[l] = c;
            j++;
            l = j;
            // i is never 0 here, so k is always set back to 1. The inner loop then compares l with
            // the length before each further character and returns once l reaches it.
            k = i != 0 ? 1 : 0;
        } while (true);
    }

}
