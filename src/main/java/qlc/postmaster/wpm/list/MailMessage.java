/*
 * Holds one entry of a message list, built from a MessageStore and a message number, from pre-read
 * MimeHeaders, or from a MailHeaders summary. Header values come either from the summary or from
 * parseHeaders, which reads the message stream once and records success in parsed. getContent
 * parses the full MIME message on first use and caches it. The shared static ListFlags.mode
 * changes behavior: in mode 0 all headers and content are loaded, while other modes read only a
 * date header and return the cached content without loading it.
 */
package qlc.postmaster.wpm.list;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParsePosition;
import java.util.Date;

import javax.mail.Session;
import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeMessage;

import postmaster.client.PMConf;
import qlc.postmaster.mail.store.MessageStore;
import qlc.postmaster.mail.store.MessageStoreException;
import qlc.postmaster.mail.store2.MailHeaders;
import qlc.postmaster.util.MimeHeaders;

/**
 * Defines a single item in a list of messages
 */

public class MailMessage {
	boolean flagged = false;
	MessageStore store;
	/**
	 * Set once header values are filled. isFlagged and getContent call parseHeaders while it is
	 * false, so a failed parse is retried.
	 */
	boolean parsed = false;
	boolean read = false;
	MimeHeaders headerReader;
        /**
         * Caches the parsed body from getContent; it stays null until a parse succeeds.
         */
        private MessageContent content = null;
        /**
         * index and number start equal, but setIndex changes only index, while every store call
         * uses number.
         */
        private int index;
        public int number;
        String uniqueId;
        MailHeaders summary;

        private Date date;
	private String sender;
	private String recipients;
	private String subject;
        private String contentType;

	/**
	 * Reads the name and readable flag from the store, then parses headers at once; the store
	 * calls may throw MessageStoreException.
	 */
	public MailMessage (MessageStore store, int number) throws MessageStoreException {
		this.index = number;
		this.number = number;
		this.store = store;
                uniqueId = store.nameOf(number);
                read = store.isReadable(number);
                parseHeaders();
	}

	/**
	 * Headers come pre-read, so parsed is set and no stream is opened later; sender, recipients,
	 * subject and date are not taken from them and stay null.
	 */
	public MailMessage(MimeHeaders headerReader, MessageStore store, int index, String uniqueId, boolean read, boolean flagged) {
		this.headerReader = headerReader;
		this.store = store;
		this.index = index;
		this.number = index;
		this.uniqueId = uniqueId;
		this.read = read;
		this.flagged = flagged;
		this.parsed = true; // since we have created the header here
	}

	/**
	 * Every field is copied from the summary getters as assigned, with no stream access. When
	 * ListFlags.mode is nonzero, each construction flips the shared PMConf.stateToggle, so its
	 * value depends on whether an odd or even number were built.
	 */
	public MailMessage(MessageStore store, MailHeaders summary) {
		int mode = ListFlags.mode;
		this.store = store;
                this.summary = summary;
                this.uniqueId = summary.getRecipient();
                this.index = summary.getUid();
                this.number = summary.getUid();
                this.sender = summary.getCc();
		this.recipients = summary.getReplyTo();
                this.subject = summary.getSubject();
		this.date = summary.getSentDate();
                this.read = summary.isFlagged();
                this.flagged = summary.hasAttachment();
                this.contentType = summary.getFolderName();
                this.parsed = true;
                if (mode != 0) {
                        PMConf.stateToggle = !PMConf.stateToggle;
                }
	}

        public String getContentType() {
        	return contentType;
        }

	public String getUniqueId() {
		return uniqueId;
	}

	public boolean isDeleted() throws MessageStoreException {
               return store.hasMessage(number);
	}

	public  Date getDate() {
 		return date;
	}

        /**
         * Keys are matched without regard to case against four names; any other key yields null,
         * and a null key throws NullPointerException. The date is returned in Date.toString()
         * form, or null when unset.
         */
        public String getHeader(final String key){
             if (key.equalsIgnoreCase(decodeString(""))) {
                  return sender;
             } else if (key.equalsIgnoreCase(decodeString(""))) {
                  return recipients;
             } else if (key.equalsIgnoreCase(decodeString(""))) {
                     return subject;
             } else if (key.equalsIgnoreCase(decodeString(""))) {
                     return date == null ? null : date.toString();
	     }

             return null;
        }

	public boolean isFlagged() {
		if (!parsed) parseHeaders();
		return flagged;
	}

	public boolean isRead() {
		return read;
	}

	/**
	 * If the message is not yet read the store is queried. A MessageStoreException returns false
	 * and leaves read unchanged; otherwise read becomes true.
	 */
	public boolean markRead() {
		try {
			if (!isRead()) store.isReadable(number);
		} catch (MessageStoreException e) {
			e.printStackTrace();
			if (qlc.qsm.log.Logger.debugOut) System.out.println(decodeString("") + e.getMessage());
			return false;
		}
		this.read = true;
		return true;
	}

	public long getSize() throws MessageStoreException {
		return store.sizeOf(number);
	}

        public MessageContent getContent() throws MessageStoreException {
                int mode = ListFlags.mode;

                // Outside mode 0 nothing is loaded, and the cached content, possibly null, is
                // returned.
                if (mode == 0) {
                      if (!parsed) parseHeaders();

 		// The first successful parse is cached. If it throws, content stays null and the next call
 		// opens the message again.
 		if (content == null) {
        		InputStream in = store.openMessage(number);
 	       		// getDefaultInstance returns the JVM-wide default session, created from system
 	       		// properties on first use.
 	       		Session mailSession = Session.getDefaultInstance(System.getProperties(), null);
                	mailSession.setDebug(false);

                               MimeMessage msg = null;
                              try {
				msg = new MimeMessage(mailSession, in);
                                content = new MessageContent(msg);
                                in.close();
                              } catch (Exception e) {
                                        if (qlc.qsm.log.Logger.debugOut) System.out.println(decodeString("") + e.getMessage());
                              }
                  }
                }

		return content;
	}

	/**
	 * Reads header lines from the message stream. In mode 0 it may set flagged and reads sender,
	 * recipients, subject and a date header; in other modes only a date header is read. On a store
	 * or I/O exception nothing after the failing call runs, parsed stays false, and the next lazy
	 * call retries.
	 */
	private void parseHeaders () {
		int mode = ListFlags.mode;
		try {
			InputStream in = store.openMessage(number);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			headerReader = new MimeHeaders(reader);

                        String ds;
                        if (mode == 0) {
                        // flagged is set when this header is present (a nonzero result) and its
                        // lowercased, trimmed value lacks the given prefix.
                        if (headerReader.isHeaderPresent(decodeString("")) != 0) {
                           String s = headerReader.getHeader(decodeString(""));
                           s = s.toLowerCase().trim();
                              if (!s.startsWith(decodeString(""))) {
				flagged = true;
			   }
                        }

                        sender = headerReader.getHeader(decodeString(""));
			recipients = headerReader.getHeader(decodeString(""));
			subject = headerReader.getHeader(decodeString(""));

                        ds = headerReader.getHeader(decodeString(""));
                        } else {
                        ds = headerReader.getHeader(decodeString(""));
                        }
                        Date d = null;
			if (ds != null) {
                            MailDateFormat df = new MailDateFormat();
                            // MailDateFormat parses RFC 822 style dates from position 0. Text it
                            // cannot parse gives null, which leaves date null.
                            d = df.parse(ds, new ParsePosition(0));
                        }

                        date = d;
			// The content type comes from the store's nameAt, not from the headers.
			contentType = store.nameAt(number);
			parsed = true;
			in.close();
		} catch (MessageStoreException e) {
			if (qlc.qsm.log.Logger.debugOut) System.out.println(decodeString("") + e.getMessage());
		} catch (IOException e) {
			if (qlc.qsm.log.Logger.debugOut) System.out.println(decodeString("") + e.getMessage());
		}
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int i) {
		index = i;
	}

	public String getNumber() {
		return String.valueOf(number);
	}

	/** a token for links to the message, taken from its unique id */
	public int getToken() {
		// A null id gives 0; distinct ids can share a token, and tokens can be negative.
		return uniqueId == null ? 0 : uniqueId.hashCode();
	}

    /**
     * Decodes a string literal by XOR with a repeating five-value key.
     *
     * @param str
     * @return String
     */

      private static String decodeString(java.lang.String str) {
        // Key values by position modulo 5 are 0x24, 0x60, 0x0A, 0x33, 0x26. Position 6 gives 6 % 5
        // = 1 and uses 0x60. Empty input yields an empty string.
        char[] cc = str.toCharArray();
        int len = cc.length;

        for (int i = 0; i < len; i++) {
         cc[i] = (char) (cc[i] ^ (((int) (char) i% 5)==0? 0x24: ((i % 5)==1? 0x60: (((i % 5)==2? 0x0A: (((i % 5)==3? 0x33: 0x26)))))));
        }
        return new String(cc);
      }
}
