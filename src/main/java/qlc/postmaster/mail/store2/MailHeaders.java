/*
 * Holds the header values and store bookkeeping for one mail message. The reader constructors pass
 * a BufferedReader to MimeHeaders, and parseHeaders copies values into the fields: message ID,
 * sent date, cc, reply-to, subject, bcc and the attachment flag. Lookups that find nothing get an
 * empty string, a fallback string or the current time in their place. Every other field is filled
 * only through its setter. Several getters at the end are aliases that read another field, so two
 * names can share one stored value.
 */
package qlc.postmaster.mail.store2;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParsePosition;
import java.util.Date;
import java.util.Iterator;

import javax.mail.internet.MailDateFormat;

import qlc.postmaster.util.AddressParser2;
import qlc.postmaster.util.MimeHeaders;

public class MailHeaders {
    /**
     * recipient, lineCount, status, size, flagged, deleted, folderName and uid are never touched
     * by parsing and keep Java defaults (null, 0, false) until a setter runs.
     */
    private String recipient;
    private String messageId;
    private String cc;
    private String bcc;
    private String replyTo;
    private String subject;
    private Date sentDate;
    private int status;
    private long size;
    private boolean flagged;
    private boolean deleted;
    private boolean attachment;
    private String folderName;
    private int lineCount;
    private int uid;
    
    /**
     * Leaves every field at its default: null strings and date, zero numbers, false flags.
     */
    public MailHeaders() {
    	
    }
    
    /**
     * Constructor that sets the line count and parses headers.
     * @param r Source of headers.
     * @param lineCount The line count.
     * @throws IOException If there was a problem reading from or
     * closing the reader.
     */
    public MailHeaders(BufferedReader r, int lineCount) throws IOException {
    	setLineCount(lineCount);
    	parseHeaders(r);
    }
    
    /**
     * Constructor that parses headers using the specified
     * BufferedReader.
     * @param r Source of headers.
     * @throws IOException If there was a problem reading from or
     * closing the reader.
     */
    public MailHeaders(BufferedReader r) throws IOException {
    	parseHeaders(r);
    }
    
    /**
     * Parses headers using the specified BufferedReader.
     * @param r Source of headers.
     * @throws IOException If there was a problem reading from or
     * closing the reader.
     */
    private void parseHeaders(BufferedReader r) throws IOException {
    	// MimeHeaders consumes the header block from r, and every lookup below reads from this
    	// object rather than from the reader.
    	MimeHeaders headers = new MimeHeaders(r);
    	
		// An absent message ID is stored as an empty string, so getMessageId is not null after
		// parsing.
		String messageId = headers.getHeader(unscramble(""));
		
		if (messageId == null) messageId = "";
		
		setMessageId(messageId);
		
    	String strDate = headers.getHeader(unscramble(""));
    	
    	Date dtSent = null;
    	
    	if (strDate != null) {
    		MailDateFormat mdf = new MailDateFormat();
    		// DateFormat.parse with a ParsePosition returns null instead of throwing when the text
    		// cannot be parsed; position 0 starts at the first character.
    		dtSent = mdf.parse(strDate, new ParsePosition(0));
    	}
    
    	// A missing header and an unparsable date both end here, so the sent date falls back to
    	// the current time and is never null after parsing.
    	if (dtSent == null) { dtSent = new Date(); }
    	
    	setSentDate(dtSent);
    	
    	String cc = null;
    	
	    	{
	    		/* set cc, or a default value if the header is empty. */
	    		String destCc = (headers.getHeader(unscramble(""))==null) ? "": headers.getHeader(unscramble(""));
	    		
	    		// An absent or empty cc is replaced by the unscrambled default; any other value is
	    		// kept unchanged.
	    		if (destCc.equals("")) cc = unscramble("");
	    		else cc = destCc;
	        	
	        	setCc(cc);
	    	}
    	
    	String replyTo = null;
    	
	    	{
	    		/* set replyTo, or a default value if the header is empty. */
	    		String destReplyTo = (headers.getHeader(unscramble(""))==null) ? "": headers.getHeader(unscramble(""));
	    		
	    		// The same fallback applies to reply-to, and getSender returns whatever ends up
	    		// stored here.
	    		if (destReplyTo.equals("")) replyTo = unscramble("");
	    		else replyTo = destReplyTo;
	        	
	        	setReplyTo(replyTo);
	    	}
	    	
	    // A null subject becomes "", so setSubject always receives a non-null string.
	    String subject = (headers.getHeader(unscramble(""))==null) ? "": headers.getHeader(unscramble(""));

	    {
	        if (subject.length() == 0) subject = "";
	        setSubject(subject);
	    }

	    AddressParser2 parser = new AddressParser2();
	
	    // join the parsed addresses of this header into one string.
	    String bcc = "";
	        
	    // isHeaderPresent returns an int, and bcc is filled only when it returns exactly 1; any
	    // other result leaves bcc as the empty string.
	    if (headers.isHeaderPresent(unscramble("")) == 1) {
	        // Each parsed element is cast to String, so a non-String element in the parser's
	        // result throws ClassCastException.
	        for(Iterator i=parser.parse(headers.getHeader(unscramble(""))).iterator(); i.hasNext();) {
	        	bcc += ((String) i.next())+"";
	        }

	        if (bcc.length() == 0) bcc = "";
		}
	
	    setBcc(bcc);
	        
	    // Unlike the bcc test, any nonzero result counts as present here.
	    if (headers.isHeaderPresent(unscramble("")) != 0) {
	    	// The value is lowercased and trimmed before the prefix test, so case and surrounding
	    	// spaces do not matter; attachment is only ever set to true here and stays false when
	    	// the header is absent or the prefix matches.
	    	if 
	    	(	!headers.getHeader(unscramble(""))
	    			.toLowerCase().trim()
	    			.startsWith(unscramble(""))) {
		    	setAttachment(true);
		    }
	    }
    }
    
    public void setUid(int uid) {
    	this.uid = uid;
    }
    
    public int getUid() {
    	return uid;
    }
    
    public void setRecipient(String recipient) {
    	this.recipient = recipient;
    }
    
    public String getRecipient() {
    	return recipient;
    }
    
    public void setLineCount(int lineCount) {
    	this.lineCount = lineCount;
    }
    
    public int getLineCount() {
    	return lineCount;
    }
    
    public void setCc(String cc) {
    	this.cc = cc;
    }
    
    public String getCc() {
    	return cc;
    }
    
    public void setBcc(String bcc) {
    	this.bcc = bcc;
    }
    
    public String getBcc() {
    	return bcc;
    }
    
    public void setReplyTo(String replyTo) {
    	this.replyTo = replyTo;
    }
    
    public String getReplyTo() {
    	return replyTo;
    }
    
    public void setSentDate(Date sentDate) {
    	this.sentDate = sentDate;
    }
    
    public Date getSentDate() {
    	return sentDate;
    }
    
    public void setStatus(int status) {
    	this.status = status;
    }
    
    public int getStatus() {
    	return status;
    }
    
    public void setSize(long size) {
    	this.size = size;
    }
    
    public long getSize() {
    	return size;
    }
    
    public void setFlagged(boolean flagged) {
    	this.flagged = flagged;
    }
    
    public boolean isFlagged() {
    	return flagged;
    }
    
    public void setDeleted(boolean deleted) {
    	this.deleted = deleted;
    }

    public boolean isDeleted() {
    	return deleted;
    }
    
    public void setFolderName(String folderName) {
    	this.folderName = folderName;
    }
    
    public String getFolderName() {
    	return folderName;
    }
    
    public void setSubject(String subject) {
    	this.subject = subject;
    }
    
    public String getSubject() {
    	return subject;
    }
    
    public boolean hasAttachment() {
    	return attachment;
    }
    
    public void setAttachment(boolean attachment) {
    	this.attachment = attachment;
    }
    
    public void setMessageId(String messageId) {
    	this.messageId = messageId;
    }
    
    public String getMessageId() {
    	return messageId;
    }

	public static int mode = 0;
	/* Unscrambling method */
	private static String unscramble(String strEnc) {
		// The early return is needed because the do-while body runs at least once and would read
		// chrArray[0] on an empty array.
		if (strEnc.length() == 0) return strEnc;
		char[] chrArray = strEnc.toCharArray();
		int length = chrArray.length;
		int k = 0;
		do {
			int key;
			// Index k uses key k % 5, so the five keys repeat; index 7 gives 7 % 5 = 2 and key 99.
			// Applying the same XOR sequence twice restores the input.
			switch (k % 5) {
				case 0:
					key = 82;
					break;
				case 1:
					key = 56;
					break;
				case 2:
					key = 99;
					break;
				case 3:
					key = 110;
					break;
				default:
					key = 83;
					break;
			}
			chrArray[k] = (char) (chrArray[k] ^ key);
			k++;
		} while (k < length);
		return new String(chrArray);
	}

    /**
     * The file name is stored in the recipient field, so setFileName and setRecipient overwrite
     * each other.
     */
    public String getFileName() {
        return getRecipient();
    }

    public void setFileName(String fileName) {
        setRecipient(fileName);
    }

    /**
     * The short name is written into messageId, replacing any parsed message ID.
     */
    public void setShortName(String shortName) {
        setMessageId(shortName);
    }

    /**
     * getDate and getStatusDate both return the parsed or fallback sent date.
     */
    public Date getDate() {
        return getSentDate();
    }

    public Date getStatusDate() {
        return getSentDate();
    }

    public String getSender() {
        return getReplyTo();
    }

    /**
     * Returns the attachment flag as a boolean, not a content-type string.
     */
    public boolean getContentType() {
        return hasAttachment();
    }

    /**
     * The folder ID is the status field under another name.
     */
    public int getFolderId() {
        return getStatus();
    }
}
