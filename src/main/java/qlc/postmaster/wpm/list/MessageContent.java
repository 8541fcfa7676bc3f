package qlc.postmaster.wpm.list;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import qlc.qsm.log.Logger;

/**
 * The parts of a message as they are shown: the texts of the body
 * (plain and HTML) and the attachments.
 */
public class MessageContent {

	/** keys of the maps that describe an attachment */
	public static final String PART_ID = "id";
	public static final String PART_NAME = "name";
	public static final String PART = "part";

	private MimeMessage message;

	public MessageContent(MimeMessage message) {
		this.message = message;
	}

	public Message getMessage() {
		return message;
	}

	/**
	 * All single parts of the message in order; of alternative parts only the last
	 * (the richest) one is taken.
	 */
	public ArrayList getParts() throws MessageException {
		ArrayList parts = new ArrayList();
		try {
			collectParts(message, parts);
		} catch (MessagingException e) {
			throw new MessageException(e.getMessage(), e);
		} catch (IOException e) {
			throw new MessageException(e.getMessage(), e);
		}
		return parts;
	}

	private void collectParts(Part part, ArrayList parts) throws MessagingException, IOException {
		if (part.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) part.getContent();
			int count = multipart.getCount();
			if (part.isMimeType("multipart/alternative") && count > 0) {
				collectParts(multipart.getBodyPart(count - 1), parts);
				return;
			}
			for (int i = 0; i < count; i++) {
				collectParts(multipart.getBodyPart(i), parts);
			}
		} else {
			parts.add(part);
		}
	}

	/**
	 * Sorts the parts into the texts of the body (strings) and the attachments
	 * (maps of id, name and part; the id is the position of the part, counted from 1).
	 */
	public void splitParts(ArrayList parts, ArrayList texts, ArrayList attachments) {
		for (int i = 0; i < parts.size(); i++) {
			Part part = (Part) parts.get(i);
			try {
				if (isAttachment(part)) {
					attachments.add(attachmentEntry(part, i + 1, getPartName(part, i + 1)));
				} else {
					texts.add(String.valueOf(part.getContent()));
				}
			} catch (MessagingException e) {
				if (Logger.debugOut) e.printStackTrace();
			} catch (IOException e) {
				if (Logger.debugOut) e.printStackTrace();
				// a text that cannot be read (unknown charset) is offered as an attachment named by its number
				attachments.add(attachmentEntry(part, i + 1, String.valueOf(i + 1)));
			}
		}
	}

	private static HashMap attachmentEntry(Part part, int number, String name) {
		HashMap map = new HashMap();
		map.put(PART_ID, String.valueOf(number));
		map.put(PART_NAME, name);
		map.put(PART, part);
		return map;
	}

	private boolean isAttachment(Part part) throws MessagingException {
		if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
			return true;
		}
		if (part.getFileName() != null) {
			return true;
		}
		return !(part.isMimeType("text/plain") || part.isMimeType("text/html"));
	}

	private String getPartName(Part part, int number) throws MessagingException {
		String name = part.getFileName();
		if (name == null) {
			return String.valueOf(number);
		}
		try {
			return MimeUtility.decodeText(name);
		} catch (IOException e) {
			return name;
		}
	}

	/**
	 * Text made fit for an HTML page: markup characters escaped, line breaks kept.
	 */
	public String formatText(String text) {
		if (text == null) {
			return "";
		}
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				buffer.append("&amp;");
				break;
			case '<':
				buffer.append("&lt;");
				break;
			case '>':
				buffer.append("&gt;");
				break;
			case '"':
				buffer.append("&quot;");
				break;
			case '\r':
				break;
			case '\n':
				buffer.append("<br>\n");
				break;
			default:
				buffer.append(c);
			}
		}
		return buffer.toString();
	}

	public String getSubject() {
		try {
			return message.getSubject();
		} catch (MessagingException e) {
			return null;
		}
	}

	/** the subject, empty if there is none */
	public String getDetails() {
		String subject = getSubject();
		return subject == null ? "" : subject;
	}

	public InternetAddress[] getFrom() {
		try {
			return toInternetAddresses(message.getFrom());
		} catch (MessagingException e) {
			return null;
		}
	}

	public String getTo() {
		return joinRecipients(Message.RecipientType.TO);
	}

	public String getCc() {
		return joinRecipients(Message.RecipientType.CC);
	}

	public String getSentDate() {
		try {
			return message.getSentDate() == null ? null : message.getSentDate().toString();
		} catch (MessagingException e) {
			return null;
		}
	}

	public ArrayList getToList() {
		return listRecipients(Message.RecipientType.TO);
	}

	public ArrayList getCcList() {
		return listRecipients(Message.RecipientType.CC);
	}

	public ArrayList getBccList() {
		return listRecipients(Message.RecipientType.BCC);
	}

	private String joinRecipients(Message.RecipientType type) {
		try {
			Address[] addresses = message.getRecipients(type);
			if (addresses == null || addresses.length == 0) {
				return null;
			}
			return InternetAddress.toString(addresses);
		} catch (MessagingException e) {
			return null;
		}
	}

	private ArrayList listRecipients(Message.RecipientType type) {
		ArrayList list = new ArrayList();
		try {
			Address[] addresses = message.getRecipients(type);
			if (addresses != null) {
				for (int i = 0; i < addresses.length; i++) {
					list.add(addresses[i].toString());
				}
			}
		} catch (MessagingException e) {
			if (Logger.debugOut) e.printStackTrace();
		}
		return list;
	}

	private InternetAddress[] toInternetAddresses(Address[] addresses) {
		if (addresses == null) {
			return null;
		}
		ArrayList list = new ArrayList();
		for (int i = 0; i < addresses.length; i++) {
			if (addresses[i] instanceof InternetAddress) {
				list.add(addresses[i]);
			}
		}
		return (InternetAddress[]) list.toArray(new InternetAddress[list.size()]);
	}

	/** the texts of the body, one string for each text part */
	public ArrayList getBodyParts() throws MessageException {
		ArrayList texts = new ArrayList();
		splitParts(getParts(), texts, new ArrayList());
		return texts;
	}

	/** the attachments of the message, as maps of id, name and part */
	public ArrayList getAttachments() throws MessageException {
		ArrayList attachments = new ArrayList();
		splitParts(getParts(), new ArrayList(), attachments);
		return attachments;
	}

	/** the names and the ids of the given attachments */
	public void splitAttachments(ArrayList attachments, ArrayList names, ArrayList ids) {
		for (Iterator it = attachments.iterator(); it.hasNext();) {
			HashMap map = (HashMap) it.next();
			names.add(map.get(PART_NAME));
			ids.add(map.get(PART_ID));
		}
	}

	/**
	 * The text of the body: the plain text part, else the HTML part; empty if the
	 * message has neither.
	 */
	public String getBodyText() throws MessageException {
		ArrayList parts = getParts();
		String html = null;
		for (int i = 0; i < parts.size(); i++) {
			Part part = (Part) parts.get(i);
			try {
				if (isAttachment(part)) {
					continue;
				}
				if (part.isMimeType("text/plain")) {
					return String.valueOf(part.getContent());
				}
				if (html == null) {
					html = String.valueOf(part.getContent());
				}
			} catch (MessagingException e) {
				if (Logger.debugOut) e.printStackTrace();
			} catch (IOException e) {
				if (Logger.debugOut) e.printStackTrace();
			}
		}
		return html == null ? "" : html;
	}

	/** the lines of the body text */
	public ArrayList getBodyLines() throws MessageException {
		ArrayList lines = new ArrayList();
		String[] split = getBodyText().split("\r?\n", -1);
		for (int i = 0; i < split.length; i++) {
			lines.add(split[i]);
		}
		return lines;
	}
}
