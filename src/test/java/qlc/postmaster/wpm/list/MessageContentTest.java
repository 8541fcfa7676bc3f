package qlc.postmaster.wpm.list;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Test;

public class MessageContentTest {

    private MimeMessage buildMessage() throws Exception {
        Session session = Session.getInstance(new Properties());
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress("anna@localhost"));
        message.setRecipients(javax.mail.Message.RecipientType.TO, "bert@localhost, carl@localhost");
        message.setSubject("report");

        MimeMultipart alternative = new MimeMultipart("alternative");
        MimeBodyPart plain = new MimeBodyPart();
        plain.setText("plain body", "us-ascii");
        MimeBodyPart html = new MimeBodyPart();
        html.setContent("<p>html body</p>", "text/html");
        alternative.addBodyPart(plain);
        alternative.addBodyPart(html);
        MimeBodyPart alternativePart = new MimeBodyPart();
        alternativePart.setContent(alternative);

        MimeBodyPart text = new MimeBodyPart();
        text.setText("second text", "us-ascii");
        MimeBodyPart attachment = new MimeBodyPart();
        attachment.setDataHandler(new javax.activation.DataHandler(
                new javax.mail.util.ByteArrayDataSource(new byte[] {1, 2, 3}, "application/octet-stream")));
        attachment.setFileName("data.bin");
        attachment.setDisposition(Part.ATTACHMENT);

        MimeMultipart mixed = new MimeMultipart("mixed");
        mixed.addBodyPart(alternativePart);
        mixed.addBodyPart(text);
        mixed.addBodyPart(attachment);
        message.setContent(mixed);
        message.saveChanges();

        // read back from its bytes, as a stored message is
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.writeTo(out);
        return new MimeMessage(session, new java.io.ByteArrayInputStream(out.toByteArray()));
    }

    @Test
    public void splitsMultipartIntoTextHtmlAndAttachment() throws Exception {
        MessageContent content = new MessageContent(buildMessage());

        ArrayList parts = content.getParts();
        assertEquals(3, parts.size());

        ArrayList texts = new ArrayList();
        ArrayList attachments = new ArrayList();
        content.splitParts(parts, texts, attachments);

        // of the alternative only the HTML part, then the second text
        assertEquals(2, texts.size());
        assertEquals("<p>html body</p>", texts.get(0));
        assertEquals("second text", texts.get(1));

        assertEquals(1, attachments.size());
        HashMap map = (HashMap) attachments.get(0);
        assertEquals("3", map.get(MessageContent.PART_ID));
        assertEquals("data.bin", map.get(MessageContent.PART_NAME));
        InputStream in = ((Part) map.get(MessageContent.PART)).getInputStream();
        assertEquals(1, in.read());
        assertEquals(2, in.read());
        assertEquals(3, in.read());
        assertEquals(-1, in.read());

        ArrayList names = new ArrayList();
        ArrayList ids = new ArrayList();
        content.splitAttachments(content.getAttachments(), names, ids);
        assertEquals("data.bin", names.get(0));
        assertEquals("3", ids.get(0));
    }

    @Test
    public void aTextInAnUnknownCharsetIsOfferedAsAttachment() throws Exception {
        byte[] raw = "Content-Type: text/plain; charset=x-unknown\r\n\r\nbody\r\n".getBytes("US-ASCII");
        MessageContent content = new MessageContent(new MimeMessage(Session.getInstance(new Properties()),
                new java.io.ByteArrayInputStream(raw)));
        ArrayList texts = new ArrayList();
        ArrayList attachments = new ArrayList();
        content.splitParts(content.getParts(), texts, attachments);
        assertEquals(0, texts.size());
        assertEquals("1", ((HashMap) attachments.get(0)).get(MessageContent.PART_ID));
    }

    @Test
    public void formatTextEscapesMarkupAndKeepsLines() {
        MessageContent content = new MessageContent(null);
        assertEquals("a &lt;b&gt; &amp; c<br>\nd", content.formatText("a <b> & c\r\nd"));
    }
}
