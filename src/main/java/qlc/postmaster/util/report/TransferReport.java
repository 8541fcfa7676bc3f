/*
 * Writes the settings of one MailTransfer to the given PrintWriter; the transfer comes from the
 * TransferManager registered with PostMasterBootstrap. This is the only report class that advances
 * the shared QueueReport.passes counter. While passes is zero it writes the full report, including
 * a recipient and delivery block unless QSMConf reports PM-only mode. Later passes skip that block
 * and append nothing after the labels of flag-derived values. The method has no try block, so a
 * failed lookup or a null value throws to the caller.
 */
package qlc.postmaster.util.report;

import java.io.PrintWriter;
import java.util.ArrayList;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.MailTransfer;
import qlc.postmaster.framework.schedule.TransferManager;
import qlc.qsm.QSMConf;

public class TransferReport implements Report {

    public TransferReport() {
    }

    public boolean isEnabled() {
        return true;
    }

    public void reset() {
    }

    /**
     * Reads passes once into i. Every branch below uses that snapshot, and the increment at the
     * end is based on it too.
     */
    public boolean printReport(PrintWriter pw) {
        int i = QueueReport.passes;
        TransferManager tm = (TransferManager) PostMasterBootstrap.getRegistered(decodeText(""));
        tm = (TransferManager) PostMasterBootstrap.getRegistered(decodeText(""));
        MailTransfer mt = (MailTransfer) tm.getTransfer(decodeText(""));
        pw.println(decodeText(""));
        // A null transfer or a null name throws here, after only the first line has been written.
        pw.println((new StringBuffer()).append(decodeText("")).append(mt.getName().trim()).toString());
        pw.println(decodeText(""));
        // On later passes nothing follows the label. On the first pass an inactive transfer gets
        // the first text and an active one the second.
        String s = (new StringBuffer()).append(decodeText("")).append(i != 0 ? ""
                : !mt.isActive() ? decodeText("") : decodeText("")).toString();
        pw.println(s);
        s = (new StringBuffer()).append(decodeText("")).append(mt.getHost()).toString();
        pw.println(s);
        s = (new StringBuffer()).append(decodeText("")).append(mt.getUser()).toString();
        pw.println(s);
        s = (new StringBuffer()).append(decodeText("")).append(i != 0 ? ""
                : mt.isSecure() ? decodeText("") : decodeText("")).toString();
        pw.println(s);
        s = (new StringBuffer()).append(decodeText("")).append(mt.getFolder()).toString();
        pw.println(s);
        // The recipient and delivery block is written only on the first pass and only outside
        // PM-only mode. The closing line after the block is written on every first pass.
        if (i == 0) {
            if (!QSMConf.isPMOnlyMode()) {
                s = (new StringBuffer()).append(decodeText("")).append(i != 0 ? ""
                        : mt.isActive() ? decodeText("") : decodeText("")).toString();
                pw.println(s);
                ArrayList recipients = mt.getRecipients();
                boolean printed = false;
                // Recipients are numbered from 1. printed stays false only for an empty list,
                // which then gets a single fallback line. A null list would throw here.
                for (int j = 0; j < recipients.size(); j++) {
                    printed = true;
                    s = (new StringBuffer()).append(j + 1).append(decodeText("")).append(recipients.get(j)).toString();
                    pw.println(s);
                }

                if (!printed) {
                    pw.println(decodeText(""));
                }
                // Mode 2 picks the first text. The same test is repeated further down for another
                // line.
                s = (new StringBuffer()).append(decodeText("")).append(i != 0 ? ""
                        : mt.getMode() == 2 ? decodeText("") : decodeText("")).toString();
                pw.println(s);
                s = (new StringBuffer()).append(decodeText("")).append(mt.getServer()).append(decodeText("")).toString();
                pw.println(s);
                s = (new StringBuffer()).append(decodeText("")).append(mt.getPort()).append(decodeText("")).toString();
                pw.println(s);
                s = (new StringBuffer()).append(decodeText("")).append(i != 0 ? ""
                        : mt.getMode() == 2 ? decodeText("") : decodeText("")).toString();
                pw.println(s);
                s = (new StringBuffer()).append(decodeText("")).append(mt.getTimeout()).append(decodeText("")).toString();
                pw.println(s);
                s = (new StringBuffer()).append(decodeText("")).append(mt.getLabel()).append(decodeText("")).toString();
                pw.println(s);
            }
            pw.println(decodeText(""));
        }
        s = (new StringBuffer()).append(decodeText("")).append(i != 0 ? ""
                : mt.isMultipart() ? decodeText("") : decodeText("")).toString();
        pw.println(s);
        s = (new StringBuffer()).append(decodeText("")).append(mt.getSubject()).append(decodeText("")).toString();
        pw.println(s);
        // Status is the only value still written on later passes, and it is written raw. On the
        // first pass it is compared with a fixed text to choose between two texts. Because equals
        // is called on the fixed text, a null status picks the second text without throwing.
        s = (new StringBuffer()).append(decodeText("")).append(i != 0 ? mt.getStatus()
                : decodeText("").equals(mt.getStatus()) ? decodeText("") : decodeText("")).toString();
        pw.println(s);
        s = (new StringBuffer()).append(decodeText("")).append(i != 0 ? ""
                : mt.isDeleteAfter() ? decodeText("") : decodeText("")).toString();
        pw.println(s);
        pw.println("");
        pw.println("");
        // Flushes on every pass. This also pushes out any output the other reports left buffered,
        // if they write to this same writer.
        pw.flush();
        // When PMConf.checked is true, passes becomes the snapshot plus one (0 becomes 1), so
        // later calls of all three reports take their short branches. When it is false, passes
        // stays 0 and every run writes the full report.
        if (PMConf.checked) QueueReport.passes = ++i;
        return true;
    }

    public static void main(String args[]) {
    }

    // XOR-decodes an obfuscated string constant with a five-value key
    private static String decodeText(String s) {
        // Uses the same per-index scheme as the other report helpers, with keys of its own. For a
        // four-character input, indexes 0 to 3 use the first four cases and the default key is
        // never reached.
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
                    c ^= 0x45;
                    break;

                case 1:
                    c ^= 0x32;
                    break;

                case 2:
                    c ^= 0x52;
                    break;

                case 3:
                    c ^= 0x59;
                    break;

                default:
                    c ^= 0x72;
                    break;
            }
            target[l] = c;
            j++;
            l = j;
            k = i != 0 ? 1 : 0;
        } while (true);
    }
}
