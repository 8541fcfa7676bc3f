package qlc.postmaster.mail.process;

import java.util.Date;
import java.util.StringTokenizer;

import postmaster.client.PMConf;

/**
 * <p>
 * <code>MailMessage</code> represents an e-mail message that has been
 * processed in some way by a mail process.  Each instance contains all
 * of the important header information for an e-mail message.
 * </p>
 * 
 */

public class MailMessage {

	/**
	 * The subject line of this mail message.
	 */
	private String subject;


	/**
	 * The body of this mail message.
	 */
	private String body;


	/**
	 * The date value for this mail message.
	 */
	private Date date;


	/**
	 * The from line for this mail message.
	 */
	private String from;


	/**
	 * The ID for this mail message.
	 */
	private String messageId;
  

	/**
	 * The priority for the mail message.
	 */
	private int priority;


	/**
	 * The size of the message in bytes.
	 */
	private int size;


	/**
	 * Gets the subject line of this mail message.
	 * @return the subject line.
	 */
	public String getSubject() {
		return subject != null ? subject : "";
	}


	/**
	 * Sets the subject line of this mail message.
	 * @param subject the new subject line.
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}


	/**
	 * Gets the body of this mail message.
	 * @return the mail message body.
	 */
	public String getBody() {
		return body != null ? body : "";
	}


	/**
	 * Sets the body of this mail message.
	 * @param body the new body of this mail message.
	 */
	public void setBody(String body) {
		this.body = body;
	}


	/**
	 * Gets the date of this mail message.
	 * @return the mail message date.
	 */
	public Date getDate() {
		return date != null ? date : new Date();
	}


	/**
	 * Sets the date of this mail message.
	 * @param date the new date of this mail message.
	 */
	public void setDate(Date date) {
		this.date = date;
	}


	/**
	 * Gets the from line of this mail message.
	 * @return the from line of this mail message.
	 */
	public String getFrom() {
		return from != null ? from : "";
	}


	/**
	 * Sets the from line of this mail message.
	 * @param from the new from line of this mail message.
	 */
	public void setFrom(String from) {
		this.from = from;
	}


	/**
	 * Gets the priority of this mail message.
	 * @return the priority of this mail message.
	 */
	public int getPriority() {
		return priority;
	}


	/**
	 * Sets the priority of this mail message.
	 * @param priority the priority to use for this mail message.
	 */
	public void setPriority(int priority) {
		this.priority = priority;
	}


	/**
	 * Gets the size of the message in bytes.
	 * @return the number of bytes in this mail message.
	 */
	public int getSize() {
		return size;
	}


	/**
	 * Sets the size of the message in bytes.
	 * @param size the new size of the message in bytes.
	 */
	public void setSize(int size) {
		this.size = size;
	}


	/**
	 * Gets the Message ID header of this mail message.
	 * @return Message ID header of this mail message.
	 */
	public String getMessageId() {
		return messageId;
	}


	/**
	 * Sets the Message ID header of this mail message.
	 * @param messageId the ID to use.
	 */
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}


	/**
	 * Dumps a representation through <code>toString()</code>.
	 * @return the string representation.
	 */
	public String toString() {
		boolean flag = CTLFile.flag;
		StringBuffer returnBuffer = new StringBuffer();
		returnBuffer.append(decodeString("") + messageId);
		returnBuffer.append(decodeString("") + subject);
		returnBuffer.append(decodeString("") + body);
		returnBuffer.append(decodeString("") + date);
		returnBuffer.append(decodeString("") + from);
		returnBuffer.append(decodeString("") + priorityLabel(priority));
		returnBuffer.append(decodeString("") + size);
		String returnValue = returnBuffer.toString();
		if (PMConf.checked) {
			CTLFile.flag = !flag;
		}
		return returnValue;
	}


	/**
	 * Formats this mail message using a particular formatting string.
	 * @param string the formatting string to use.
	 * @return a formatted version of this mail message.
	 */
	public String formatWith(String string) {
		boolean flag = CTLFile.flag;
		StringBuffer returnBuffer = new StringBuffer();
		returnBuffer.append(decodeString("") + messageId);
		returnBuffer.append(string + decodeString("") + subject);
		returnBuffer.append(string + decodeString("") + body);
		returnBuffer.append(string + decodeString("") + date);
		returnBuffer.append(string + decodeString("") + from);
		returnBuffer.append(string + decodeString("") + priorityLabel(priority));
		returnBuffer.append(string + decodeString("") + size);
		String returnValue = returnBuffer.toString();
		if (flag) {
			PMConf.checked = !PMConf.checked;
		}
		return returnValue;
	}


	/**
	 * Returns a formatted string that represents the contents of this mail
	 * message.
	 * @return a formatted string that represents the contents of this mail
	 * message.
	 */
	public String toFormattedText() {
		StringTokenizer tokenizer = new StringTokenizer(toString(), "\t");

		StringBuffer formattedBuffer = new StringBuffer();
		formattedBuffer.append(decodeString(""));

	    while (tokenizer.hasMoreTokens()) {
			String row = tokenizer.nextToken();

			// rows starting with this prefix are left out
			if (row.toLowerCase().trim().startsWith(decodeString(""))) {
				continue;
			}
			boolean doPrefix = false;
			if (row.toLowerCase().trim().startsWith(decodeString(""))) {
				doPrefix = true;
			}	 

			StringTokenizer piecesTok = new StringTokenizer(row, "");

	    	boolean beyondPrefixPos = false;
	    	String firstToken = piecesTok.nextToken();
			if (firstToken.trim().equals("")) {
				// field was empty, use a placeholder
				if (!doPrefix) {
					firstToken = decodeString("");
				} else {
					if (PMConf.debugEnabled) {
						System.out.println(decodeString(""));
					}
					firstToken = decodeString("");
				}
			}
			formattedBuffer.append(decodeString("") + firstToken + decodeString(""));
	    
			while (piecesTok.hasMoreTokens()) {
				if (beyondPrefixPos) {
					formattedBuffer.append("");
				}
				formattedBuffer.append(piecesTok.nextElement());
			    beyondPrefixPos = true;
			}
			formattedBuffer.append(decodeString(""));
		}

		formattedBuffer.append(decodeString(""));
		return formattedBuffer.toString();
	}


	/**
	 * Converts a priority value into a text representation.
	 * @param priority the priority value as an integer.
	 * @return the priority value as a string.
	 */
	public static String priorityLabel(int priority) {
		String priorityStr = decodeString("");
		if (priority == 2) priorityStr = decodeString("");
		if (priority == 1) priorityStr = decodeString("");
		if (priority == 0) priorityStr = decodeString("");
		return priorityStr;
	}


	/* Decodes a simply encoded string. */
	private static String decodeString(String str) {
		char[] chars = str.toCharArray();
		int charsLength = chars.length;
		for (int i = 0; i < charsLength; i++)
			chars[i] ^= (i % 5 == 0 ? 27 : i % 5 == 1 ? 14 : i % 5 == 2 ? 36 : i % 5 == 3 ? 10 : 89);
		return new String(chars);
	}


}
