package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateModelException;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import postmaster.client.PMConf;
import qlc.qsm.log.Logger;
import qlc.qsm.util.Utils;

/**
 * This is the "back-end" of the plain text Compose web page.
 */
public class ComposeServlet extends HttpServlet {

    private SimpleHash dataModel = null;
    private Template template;

    private String folderName;
    private String accountName;


    /**
     * Set the body text.
     */
    private MimeMessage setBodyText(final MimeMessage message, final HttpServletRequest request) throws ServletException, IOException {
        final String mBody = request.getParameter(decrypt(""));

        final String mBodyText = new StringBuffer()
                .append(mBody).append(decrypt("")).toString();

        try {
            message.setText(mBodyText, decrypt(""));
        } catch (final MessagingException me) {
            if (Logger.debugOut) System.out.println(new StringBuffer().append(decrypt("")).append(me).toString());
        }
        return message;
    }


    /**
     * Build the outgoing message.
     */
    private MimeMessage buildMessage(final HttpServletRequest request, final HttpServletResponse response,
            final HttpSession session) throws ServletException, IOException {
        final boolean strict = Validator.strictMode;
        final Properties props = System.getProperties();
        final Session session4Props = Session.getDefaultInstance(props, null);
        final MimeMessage message = new MimeMessage(session4Props);
        InternetAddress fromAddress = null;
        InternetAddress[] toAddresses = null;
        InternetAddress[] ccAddresses = null;
        InternetAddress[] bccAddresses = null;

        final String param1 = request.getParameter(decrypt(""));
        final String fromEmail = param1.trim().toLowerCase();
        final String param2 = request.getParameter(decrypt(""));
        final String toEmail = param2.trim().toLowerCase();
        final String param3 = request.getParameter(decrypt(""));
        final String ccEmail = param3.trim().toLowerCase();
        final String param4 = request.getParameter(decrypt(""));
        final String bccEmail = param4.trim().toLowerCase();
        final String param5 = request.getParameter(decrypt(""));
        final String mSubject = param5.trim();

        try {
            fromAddress = new InternetAddress(fromEmail);
        } catch (final AddressException e) {
            final ServletContext servletContext = getServletContext();
            session.setAttribute(decrypt(""), decrypt(""));
            final String encryptedParamKey = new StringBuffer().append(decrypt("")).append(buildParamKey(request)).toString();
            request.setAttribute(decrypt(""), encryptedParamKey);
            String failureMessage = null;
            try {
                final SimpleScalar ss = (SimpleScalar) this.dataModel.get(decrypt(""));
                failureMessage = ss.getAsString();
            } catch (final TemplateModelException tme) {
                if (Logger.debugOut) tme.printStackTrace();
            }
            request.setAttribute(decrypt(""), failureMessage);
            servletContext.getRequestDispatcher(decrypt("")).forward(request, response);
        }

        try {
            toAddresses = InternetAddress.parse(toEmail, false);
        } catch (final AddressException e) {
            final ServletContext sc = getServletContext();
            session.setAttribute(decrypt(""), decrypt(""));
            final String encryptedParamKey = new StringBuffer().append(decrypt("")).append(buildParamKey(request)).toString();
            request.setAttribute(decrypt(""), encryptedParamKey);
            String failureMessage = null;
            try {
                final SimpleScalar ss = (SimpleScalar) this.dataModel.get(decrypt(""));
                failureMessage = ss.getAsString();
            } catch (final TemplateModelException tme) {
                if (Logger.debugOut) tme.printStackTrace();
            }
            request.setAttribute(decrypt(""), failureMessage);
            sc.getRequestDispatcher(decrypt("")).forward(request, response);
        }

        try {
            ccAddresses = InternetAddress.parse(ccEmail, false);
        } catch (final AddressException e) {
            final ServletContext servletContext = getServletContext();
            session.setAttribute(decrypt(""), decrypt(""));
            final String encryptedParamKey = new StringBuffer().append(decrypt("")).append(buildParamKey(request)).toString();
            request.setAttribute(decrypt(""), encryptedParamKey);
            String failureMessage = null;
            try {
                final SimpleScalar ss = (SimpleScalar) this.dataModel.get(decrypt(""));
                failureMessage = ss.getAsString();
            } catch (final TemplateModelException tme) {
                if (Logger.debugOut) tme.printStackTrace();
            }
            request.setAttribute(decrypt(""), failureMessage);
            servletContext.getRequestDispatcher(decrypt("")).forward(request, response);
        }

        try {
            bccAddresses = InternetAddress.parse(bccEmail, false);
        } catch (final AddressException e) {
            final ServletContext servletContext = getServletContext();
            session.setAttribute(decrypt(""), decrypt(""));
            final String encryptedParamKey = new StringBuffer().append(decrypt("")).append(buildParamKey(request)).toString();
            request.setAttribute(decrypt(""), encryptedParamKey);
            String failureMessage = null;
            try {
                final SimpleScalar ss = (SimpleScalar) this.dataModel.get(decrypt(""));
                failureMessage = ss.getAsString();
            } catch (final TemplateModelException tme) {
                if (Logger.debugOut) tme.printStackTrace();
            }
            request.setAttribute(decrypt(""), failureMessage);
            servletContext.getRequestDispatcher(decrypt("")).forward(request, response);
        }

        try {
            message.setFrom(fromAddress);
        } catch (final MessagingException me) {
            final ServletContext servletContext = getServletContext();
            session.setAttribute(decrypt(""), decrypt(""));
            final String encryptedParamKey = new StringBuffer().append(decrypt("")).append(buildParamKey(request)).toString();
            request.setAttribute(decrypt(""), encryptedParamKey);
            String failureMessage = null;
            try {
                final SimpleScalar ss = (SimpleScalar) this.dataModel.get(decrypt(""));
                failureMessage = ss.getAsString();
            } catch (final TemplateModelException tme) {
                if (Logger.debugOut) tme.printStackTrace();
            }
            request.setAttribute(decrypt(""), failureMessage);
            servletContext.getRequestDispatcher(decrypt("")).forward(request, response);
        }

        try {
            message.setRecipients(Message.RecipientType.TO, toAddresses);
        } catch (final MessagingException me) {
            final ServletContext servletContext = getServletContext();
            session.setAttribute(decrypt(""), decrypt(""));
            final String encryptedParamKey = new StringBuffer().append(decrypt("")).append(buildParamKey(request)).toString();
            request.setAttribute(decrypt(""), encryptedParamKey);
            String failureMessage = null;
            try {
                final SimpleScalar ss = (SimpleScalar) this.dataModel.get(decrypt(""));
                failureMessage = ss.getAsString();
            } catch (final TemplateModelException tme) {
                if (Logger.debugOut) tme.printStackTrace();
            }
            request.setAttribute(decrypt(""), failureMessage);
            servletContext.getRequestDispatcher(decrypt("")).forward(request, response);
        }

        try {
            message.setRecipients(Message.RecipientType.CC, ccAddresses);
        } catch (final MessagingException me) {
            final ServletContext servletContext = getServletContext();
            session.setAttribute(decrypt(""), decrypt(""));
            final String encryptedParamKey = new StringBuffer().append(decrypt("")).append(buildParamKey(request)).toString();
            request.setAttribute(decrypt(""), encryptedParamKey);
            String failureMessage = null;
            try {
                final SimpleScalar ss = (SimpleScalar) this.dataModel.get(decrypt(""));
                failureMessage = ss.getAsString();
            } catch (final TemplateModelException tme) {
                if (Logger.debugOut) tme.printStackTrace();
            }
            request.setAttribute(decrypt(""), failureMessage);
            servletContext.getRequestDispatcher(decrypt("")).forward(request, response);
        }

        try {
            message.setRecipients(Message.RecipientType.BCC, bccAddresses);
        } catch (final MessagingException me) {
            final ServletContext servletContext = getServletContext();
            session.setAttribute(decrypt(""), decrypt(""));
            final String encryptedParamKey = new StringBuffer().append(decrypt("")).append(buildParamKey(request)).toString();
            request.setAttribute(decrypt(""), encryptedParamKey);
            String failureMessage = null;
            try {
                final SimpleScalar ss = (SimpleScalar) this.dataModel.get(decrypt(""));
                failureMessage = ss.getAsString();
            } catch (final TemplateModelException tme) {
                if (Logger.debugOut) tme.printStackTrace();
            }
            request.setAttribute(decrypt(""), failureMessage);
            servletContext.getRequestDispatcher(decrypt("")).forward(request, response);
        }

        try {
            message.setSentDate(new Date());
            message.setSubject(mSubject);
        } catch (final MessagingException me) {
            final ServletContext servletContext = getServletContext();
            session.setAttribute(decrypt(""), decrypt(""));
            final String encryptedParamKey = new StringBuffer().append(decrypt("")).append(buildParamKey(request)).toString();
            request.setAttribute(decrypt(""), encryptedParamKey);
            String failureMessage = null;
            try {
                final SimpleScalar ss = (SimpleScalar) this.dataModel.get(decrypt(""));
                failureMessage = ss.getAsString();
            } catch (final TemplateModelException tme) {
                if (Logger.debugOut) tme.printStackTrace();
            }
            request.setAttribute(decrypt(""), failureMessage);
            servletContext.getRequestDispatcher(decrypt("")).forward(request, response);
        }

        try {
            message.setHeader(decrypt(""),
                    new StringBuffer()
                    .append(decrypt(""))
                    .append(PMConf.getUserName())
                    .toString());
        } catch (final MessagingException me) {
            final ServletContext servletContext = getServletContext();
            session.setAttribute(decrypt(""), decrypt(""));
            final String encryptedParamKey = new StringBuffer().append(decrypt("")).append(buildParamKey(request)).toString();
            request.setAttribute(decrypt(""), encryptedParamKey);
            String failureMessage = null;
            try {
                final SimpleScalar ss = (SimpleScalar) this.dataModel.get(decrypt(""));
                failureMessage = ss.getAsString();
            } catch (final TemplateModelException tme) {
                if (Logger.debugOut) tme.printStackTrace();
            }
            request.setAttribute(decrypt(""), failureMessage);
            servletContext.getRequestDispatcher(decrypt("")).forward(request, response);
        }
        return message;
    }


    /**
     * Validate the request's address fields.
     */
    private boolean validateRequest(final HttpServletRequest request, final HttpServletResponse response,
            final HttpSession session) throws ServletException, IOException {
        final boolean strict = Validator.strictMode;

        final String param2 = request.getParameter(decrypt(""));
        final String fromEmail = param2.toLowerCase();
        final String param3 = request.getParameter(decrypt(""));
        final String toEmail = param3.toLowerCase();
        final String param4 = request.getParameter(decrypt(""));
        final String ccEmail = param4.toLowerCase();
        final String param5 = request.getParameter(decrypt(""));
        final String bccEmail = param5.toLowerCase();

        final String[] toAddresses = Utils.split(toEmail, "");
        final String[] ccAddresses = Utils.split(ccEmail, "");
        final String[] bccAddresses = Utils.split(bccEmail, "");

        // Holds first whether the To field is empty, then the result of each check
        boolean valid = toEmail.trim().equals("");
        if (!strict) {
            if (valid) {
                final ServletContext servletContext = getServletContext();
                if (Logger.debugOut) System.out.println(decrypt(""));
                session.setAttribute(decrypt(""), decrypt(""));
                final String namespaceKey = new StringBuffer().append(decrypt("")).append(buildParamKey(request)).toString();
                request.setAttribute(decrypt(""), namespaceKey);
                String failureMessage = null;
                try {
                    final SimpleScalar ss = (SimpleScalar) this.dataModel.get(decrypt(""));
                    failureMessage = ss.getAsString();
                } catch (final TemplateModelException tme) {
                    if (Logger.debugOut) tme.printStackTrace();
                }
                request.setAttribute(decrypt(""), failureMessage);
                if (Logger.debugOut) System.out.println(decrypt(""));
                servletContext.getRequestDispatcher(decrypt("")).forward(request, response);
                return false;
            }
            valid = isValidEmail(fromEmail);
        }
        if (!valid) {
            final ServletContext servletContext = getServletContext();
            session.setAttribute(decrypt(""), decrypt(""));
            final String namespaceKey = new StringBuffer().append(decrypt("")).append(buildParamKey(request)).toString();
            request.setAttribute(decrypt(""), namespaceKey);
            String failureMessage = null;
            try {
                final SimpleScalar ss = (SimpleScalar) this.dataModel.get(decrypt(""));
                failureMessage = ss.getAsString();
            } catch (final TemplateModelException tme) {
                if (Logger.debugOut) tme.printStackTrace();
            }
            request.setAttribute(decrypt(""), failureMessage);
            servletContext.getRequestDispatcher(decrypt("")).forward(request, response);
            return false;
        }
        valid = areAllValidEmails(toAddresses, toEmail);
        if (!strict) {
            if (!valid) {
                final ServletContext servletContext = getServletContext();
                session.setAttribute(decrypt(""), decrypt(""));
                final String namespaceKey = new StringBuffer().append(decrypt("")).append(buildParamKey(request)).toString();
                request.setAttribute(decrypt(""), namespaceKey);
                String failureMessage = null;
                try {
                    final SimpleScalar ss = (SimpleScalar) this.dataModel.get(decrypt(""));
                    failureMessage = ss.getAsString();
                } catch (final TemplateModelException tme) {
                    if (Logger.debugOut) tme.printStackTrace();
                }
                request.setAttribute(decrypt(""), failureMessage);
                servletContext.getRequestDispatcher(decrypt("")).forward(request, response);
                return false;
            }
            valid = validateRecipients(ccAddresses, ccEmail);
            if (!valid) {
                final ServletContext servletContext = getServletContext();
                session.setAttribute(decrypt(""), decrypt(""));
                request.setAttribute(decrypt(""), decrypt(""));
                String failureMessage = null;
                try {
                    final SimpleScalar ss = (SimpleScalar) this.dataModel.get(decrypt(""));
                    failureMessage = ss.getAsString();
                } catch (final TemplateModelException tme) {
                    if (Logger.debugOut) tme.printStackTrace();
                }
                request.setAttribute(decrypt(""), failureMessage);
                servletContext.getRequestDispatcher(decrypt("")).forward(request, response);
                return false;
            }
            valid = validateAddresses(bccAddresses, bccEmail);
            if (!valid) {
                final ServletContext servletContext = getServletContext();
                session.setAttribute(decrypt(""), decrypt(""));
                final String encryptedParamKey = new StringBuffer().append(decrypt("")).append(buildParamKey(request)).toString();
                request.setAttribute(decrypt(""), encryptedParamKey);
                String failureMessage = null;
                try {
                    final SimpleScalar ss = (SimpleScalar) this.dataModel.get(decrypt(""));
                    failureMessage = ss.getAsString();
                } catch (final TemplateModelException tme) {
                    if (Logger.debugOut) tme.printStackTrace();
                }
                request.setAttribute(decrypt(""), failureMessage);
                servletContext.getRequestDispatcher(decrypt("")).forward(request, response);
                return false;
            }
            valid = true;
        }
        return valid;
    }


    /**
     * Is this a correct email address?
     */
    private boolean isValidEmail(final String email) {
        boolean valid = true;

        if (email.trim().equals("")) valid = false;
        if (!email.trim().equals("") && !Validator.validateEmail(email.trim())) valid = false;

        return valid;
    }


    /**
     * Are all entries for this field valid email addresses? An empty field counts as valid.
     */
    private boolean areAllValidEmails(final String[] addresses, final String addressesText) {
        final boolean strict = Validator.strictMode;
        boolean allValid = true;
        boolean result = addressesText.trim().equals("");
        if (!strict) {
            if (!result) {
                for (int i = 0; i < addresses.length; i++) {
                    final boolean valid = Validator.validateEmail(addresses[i].trim());
                    if (!valid) {
                        allValid = false;
                    }
                }
            }
            result = allValid;
        }
        return result;
    }

}
