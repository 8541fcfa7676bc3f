/*
 * Resolves a batch of recipient addresses to local user names and collects the addresses that
 * could not be resolved so a reply listing them can be sent. getEmailIDs drives the work: for each
 * EmailAddress it fills the per-address fields, then calls getUser for local-domain addresses or
 * getFullName for the configured fallback address, and both helpers append currentKey to fqList on
 * a miss. Once the walk ends, processFQList narrows fqList to distinct entries whose domain is
 * keep-copy. generateBounceMessage and isFQListEmpty read that narrowed list, so they give
 * meaningful results only after getEmailIDs has run.
 */
package qlc.postmaster.util;

import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.PostmasterSettings;
import qlc.postmaster.mail.process.ActionRunner;
import qlc.postmaster.store.MailStore;
import qlc.qsm.util.Utils;

public class BounceRecipientFilter {
    private boolean matched = false;
    /**
     * Shared by getUser and getFullName: once set, by a keep-copy miss on a local address or by
     * the first fallback miss, later fallback misses in getFullName no longer return a default
     * user.
     */
    private boolean fallbackMatched = false;
    private String searchDomain = null;
    private String fullName = null;
    private String login = null;
    private String email = null;
    private String domain = null;
    /**
     * Key for the address being processed, built in getEmailIDs before any lookup so a helper that
     * misses records the right address in fqList.
     */
    private String currentKey = null;
    /**
     * Unresolved address keys. During the walk it holds every miss; processFQList then replaces it
     * with the trimmed, de-duplicated, keep-copy-only list that the dispatch uses.
     */
    private ArrayList fqList = null;
    /**
     * Resolved once when the class loads, from the bootstrap registry, and shared by all
     * instances; it answers the local-domain, fallback-address and keep-copy questions.
     */
    private static PostmasterSettings framework =
        ((PostmasterSettings)
         PostMasterBootstrap.getRegistered
         (xorDecode("")));
    /**
     * Shared user directory, searched by login in getUser and by normalised full name in
     * getFullName.
     */
    private static MailStore addressBook =
        ((MailStore)
         PostMasterBootstrap.getRegistered
         (xorDecode("")));
    /**
     * Headers of the incoming message; generateBounceMessage reads the sender, a copied header and
     * the subject from them.
     */
    MimeHeaders message = null;
    String owner = null;
    public boolean dirty;

    /**
     * The list of misses starts empty and the match flags start false, so each instance handles
     * one batch from a clean state.
     */
    public BounceRecipientFilter(MimeHeaders m, String o) {
        message = m;
        owner = o;
        dirty = false;
        fqList = new ArrayList();
    }

    /**
     * Returns the user names found, in input order, with misses dropped. For example, with local
     * login "Alice" found, a local login that is not found, and a remote non-fallback address, the
     * result is ["alice"]. The second address goes into fqList, and the third is ignored entirely.
     * Every getter on each entry must return non-null, because trim is called on each value.
     */
    public ArrayList getEmailIDs(String ad, ArrayList addresses) {
        ArrayList output = new ArrayList();
        String userID = null;
        searchDomain = ad;
        for (int i = 0; i < addresses.size(); i++) {
            EmailAddress e = (EmailAddress) addresses.get(i);
            fullName = e.getFullName().trim();
            email = e.getEmailAddress().trim();
            login = e.getLogin().trim();
            domain = e.getDomain().trim();
            currentKey =
                new StringBuffer().append(fullName).append
                    (xorDecode("")).append
                    (email).append
                    ("").toString();
            // A local address always adds an element, even null on a miss; the null is removed in
            // the pass below.
            if (framework.isLocalDomain(domain)) {
                userID = getUser(login);
                output.add(userID);
            } else {
                // A non-local address that is not the fallback adds nothing, and it is never
                // recorded in fqList either.
                boolean isFallback = email.equalsIgnoreCase(framework.getFallbackAddress());
                if (isFallback) {
                    userID = getFullName(fullName);
                    if (userID != null)
                        output.add(userID);
                }
            }
        }
        // Copies only the non-null names, so a caller never sees the null placeholders left by
        // misses.
        ArrayList result = new ArrayList();
        for (int i = 0; i < output.size(); i++) {
            if (output.get(i) != null)
                result.add(output.get(i));
        }
        result.trimToSize();
        // Runs after every address has been seen, so the keep-copy filter and de-duplication apply
        // to the whole batch.
        processFQList();
        return result;
    }

    /**
     * Lowercases the login before the lookup and returns that lowercase form. On a miss, the
     * address is recorded, and if its domain is keep-copy, both flags are set.
     */
    private String getUser(String login) {
        String result = null;
        login = login.toLowerCase();
        Object users = addressBook.findUser(login);
        if (users != null) {
            result = login;
            matched = true;
        } else {
            fqList.add(currentKey);
            boolean isKeepCopy = framework.isKeepCopy(domain);
            if (isKeepCopy) {
                matched = true;
                fallbackMatched = true;
            }
        }
        return result;
    }

    /**
     * Normalises the name with process before the lookup. A miss is recorded, but only the first
     * miss per instance that finds fallbackMatched still false returns a default user instead of
     * null.
     */
    private String getFullName(String abf) {
        String result = null;
        abf = process(abf);
        boolean res = addressBook.containsFullName(abf);
        if (res) {
            result = addressBook.findByFullName(abf).getUserName();
            matched = true;
        } else {
            fqList.add(currentKey);
            if (!fallbackMatched) {
                result = xorDecode("");
                fallbackMatched = true;
                matched = true;
            }
        }
        return result;
    }

    /**
     * Joins the tokens of the name in two passes. The first pass drops the characters of the
     * decoded delimiter set, and the second drops whitespace. The joined result is then
     * lowercased, so "John  Smith" becomes "johnsmith". Each loop runs only while
     * DefinedLogConfig.debugMode is 0.
     */
    private String process(String abf) {
        StringTokenizer tokens =
            new StringTokenizer(abf, xorDecode(""));
        StringBuffer temp = new StringBuffer();
        try {
            for (/**/; DefinedLogConfig.debugMode == 0; /**/) {
                if (tokens.hasMoreTokens()) {
                    String t = tokens.nextToken();
                    temp.append(t);
                } else
                    break;
            }
        } catch (NoSuchElementException nse) {
            /* empty */
        }
        String newabf = temp.toString();
        temp = new StringBuffer();
        try {
            // The one-argument tokenizer splits on space, tab, newline, carriage return and form
            // feed.
            tokens = new StringTokenizer(newabf);
            for (/**/; DefinedLogConfig.debugMode == 0; /**/) {
                if (tokens.hasMoreTokens()) {
                    String t = tokens.nextToken();
                    temp.append(t);
                } else
                    break;
            }
        } catch (NoSuchElementException nse) {
            /* empty */
        }
        return temp.toString().toLowerCase().trim();
    }

    /**
     * Builds a reply from the stored headers and hands it, with fqList, to ActionRunner with code
     * 16. Nothing is sent if the sender header is absent, if building the message throws, or if
     * fqList is empty. Call it after getEmailIDs so fqList is already filtered.
     */
    public void generateBounceMessage() {
        Session session =
            Session.getDefaultInstance(System.getProperties(), null);
        ActionRunner actionRunner = new ActionRunner();
        // This local shadows the headers field, which is why the headers are read through
        // this.message below.
        MimeMessage message = new MimeMessage(session);
        String envelopeFrom =
            this.message.getHeader(xorDecode(""));
        if (envelopeFrom != null) {
            try {
                message.setFrom(new InternetAddress(envelopeFrom));
                if (this.message.getHeader(xorDecode("")) !=
                    null)
                    message.setHeader
                        (xorDecode(""),
                         this.message.getHeader
                             (xorDecode("")));
                String subject
                    = this.message.getHeader(xorDecode(""));
                if (subject == null)
                    subject = xorDecode("");
                else
                    subject =
                        this.message.getHeader
                            (xorDecode(""));
                message.setSubject(subject);
                message.setText("");
            } catch (Exception e) {
                return;
            }
            if (fqList.size() > 0)
                actionRunner.dispatch
                    (16, message, fqList);
        }
    }

    private void processFQList() {
        ArrayList newlist = new ArrayList();
        for (int i = 0; i < fqList.size(); i++) {
            String add = (String) fqList.get(i);
            if (add != null) {
                add = add.trim();
                if (!add.equals("")) {
                    String domain = Utils.getDomainFromEmail(add);
                    boolean isKeepCopy
                        = framework.isKeepCopy(domain);
                    if (isKeepCopy && !newlist.contains(add))
                        newlist.add(add);
                }
            }
        }
        fqList = newlist;
    }

    /**
     * After getEmailIDs, true means no keep-copy misses remain, so generateBounceMessage would
     * dispatch nothing.
     */
    public boolean isFQListEmpty() {
        return fqList.isEmpty();
    }

    // Decodes an obfuscated string constant with a five-byte XOR key.
    private static String xorDecode(String s) {
        // The do-while reads array[0] before testing the length, so empty input must return before
        // the loop.
        if (s.length() == 0) return s;
        char[] array = s.toCharArray();
        int i = 0;
        do {
            int key;
            switch (i % 5) {
            case 0:
                key = 33;
                break;
            case 1:
                key = 1;
                break;
            case 2:
                key = 85;
                break;
            case 3:
                key = 112;
                break;
            default:
                key = 8;
                break;
            }
            array[i] = (char) (array[i] ^ key);
            i++;
        } while (i < array.length);
        return new String(array);
    }
}
