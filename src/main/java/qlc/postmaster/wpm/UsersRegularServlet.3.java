package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import java.util.Date;
import java.util.GregorianCalendar;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

/**
 * The servlet class that relates to PostMaster user interface.
 */
public class UsersRegularServlet extends HttpServlet
{


    /**
     * The template model for this servlet.
     */
    private SimpleHash model = null;


    /**
     * Copy the request parameters into the map of values required to
     * build the HTML form.
     *
     * @param vars the map to fill.
     * @param request the HTTP request.
     * @return the map of variable/values.
     */
    public SimpleHash buildTemplateHash(SimpleHash vars,
                                   HttpServletRequest request)
    {
        // Map the first parameter to one of three modes.
        String command = request.getParameter(decode(""));
        int mode = 0;
        if (command.equals(decode("")))
        {
            mode = 1;
        }
        if (command.equals(decode("")))
        {
            mode = 2;
        }
        if (command.equals(decode("")))
        {
            mode = 3;
        }
        if (mode == 1)
        {
            vars.put(decode(""), new SimpleScalar(decode("")));
        }
        if (mode == 3)
        {
            vars.put(decode(""), new SimpleScalar(decode("")));
        }
        if (mode == 2)
        {
            vars.put(decode(""), new SimpleScalar(decode("")));
        }

        // Set a flag for each of these parameters that is present.
        String rType = request.getParameter(decode(""));
        if (rType != null)
        {
            vars.put(decode(""), new SimpleScalar(true));
        }

        rType = request.getParameter(decode(""));
        if (rType != null)
        {
            vars.put(decode(""), new SimpleScalar(true));
        }

        rType = request.getParameter(decode(""));
        if (rType != null)
        {
            vars.put(decode(""), new SimpleScalar(true));
        }

        rType = request.getParameter(decode(""));
        if (rType != null)
        {
            vars.put(decode(""), new SimpleScalar(true));
        }

        String combo = request.getParameter(decode(""));
        vars.put(decode(""), new SimpleScalar(combo));

        combo = request.getParameter(decode(""));
        vars.put(decode(""), new SimpleScalar(combo));

        combo = request.getParameter(decode(""));
        vars.put(decode(""), new SimpleScalar(combo));

        // Set a flag for each of these parameters that is present.
        rType = request.getParameter(decode(""));
        if (rType != null)
        {
            vars.put(decode(""), new SimpleScalar(true));
        }

        rType = request.getParameter(decode(""));
        if (rType != null)
        {
            vars.put(decode(""), new SimpleScalar(true));
        }

        rType = request.getParameter(decode(""));
        if (rType != null)
        {
            vars.put(decode(""), new SimpleScalar(true));
        }

        rType = request.getParameter(decode(""));
        if (rType != null)
        {
            vars.put(decode(""), new SimpleScalar(true));
        }

        rType = request.getParameter(decode(""));
        if (rType != null)
        {
            vars.put(decode(""), new SimpleScalar(true));
        }

        StringBuffer years = new StringBuffer();
        String selectedYear = request.getParameter(decode(""));

        GregorianCalendar gCal = new GregorianCalendar();
        Date today = new Date();
        gCal.setTime(today);
        int start = gCal.get(GregorianCalendar.YEAR);

        years.append(decode(""));
        years.append(escapeHtml(selectedYear));
        years.append(decode(""));

        // List this year and the next thirty, leaving out the selected one.
        for (int i = start; i <= (start + 30); i++)
        {
            String val = new Integer(i).toString();
            if (!val.equals(selectedYear))
            {
                years.append(decode(""));
                years.append(val);
                years.append(decode(""));
            }
        }

        String value = request.getParameter(decode(""));
        String month = request.getParameter(decode(""));
        String monthValue = null;
        if (month.equals(decode("")))
        {
            monthValue = "";
        }
        if (month.equals(decode("")))
        {
            monthValue = "";
        }
        if (month.equals(decode("")))
        {
            monthValue = "";
        }
        if (month.equals(decode("")))
        {
            monthValue = "";
        }
        if (month.equals(decode("")))
        {
            monthValue = "";
        }
        if (month.equals(decode("")))
        {
            monthValue = "";
        }
        if (month.equals(decode("")))
        {
            monthValue = "";
        }
        if (month.equals(decode("")))
        {
            monthValue = "";
        }
        if (month.equals(decode("")))
        {
            monthValue = "";
        }
        if (month.equals(decode("")))
        {
            monthValue = "";
        }
        if (month.equals(decode("")))
        {
            monthValue = decode("");
        }
        if (month.equals(decode("")))
        {
            monthValue = decode("");
        }
        vars.put(decode(""), new SimpleScalar(value));
        vars.put(decode(""), new SimpleScalar(monthValue));
        vars.put(decode(""), new SimpleScalar(new String(years)));

        String otherYear = request.getParameter(decode(""));
        StringBuffer otherYears = new StringBuffer();
        otherYears.append(decode(""));
        otherYears.append(escapeHtml(otherYear));
        otherYears.append(decode(""));

        // Same year list for the second date, leaving out its selected year.
        for (int i = start; i <= (start + 30); i++)
        {
            String val = new Integer(i).toString();
            if (!val.equals(otherYear))
            {
                otherYears.append(decode(""));
                otherYears.append(val);
                otherYears.append(decode(""));
            }
        }

        String otherValue = request.getParameter(decode(""));
        String otherMonth = request.getParameter(decode(""));
        String otherMonthValue = null;
        if (otherMonth.equals(decode("")))
        {
            otherMonthValue = "";
        }
        if (otherMonth.equals(decode("")))
        {
            otherMonthValue = "";
        }
        if (otherMonth.equals(decode("")))
        {
            otherMonthValue = "";
        }
        if (otherMonth.equals(decode("")))
        {
            otherMonthValue = "";
        }
        if (otherMonth.equals(decode("")))
        {
            otherMonthValue = "";
        }
        if (otherMonth.equals(decode("")))
        {
            otherMonthValue = "";
        }
        if (otherMonth.equals(decode("")))
        {
            otherMonthValue = "";
        }
        if (otherMonth.equals(decode("")))
        {
            otherMonthValue = "";
        }
        if (otherMonth.equals(decode("")))
        {
            otherMonthValue = "";
        }
        if (otherMonth.equals(decode("")))
        {
            otherMonthValue = "";
        }
        if (otherMonth.equals(decode("")))
        {
            otherMonthValue = decode("");
        }
        if (otherMonth.equals(decode("")))
        {
            otherMonthValue = decode("");
        }
        vars.put(decode(""), new SimpleScalar(otherValue));
        vars.put(decode(""), new SimpleScalar(otherMonthValue));
        vars.put(decode(""), new SimpleScalar(new String(otherYears)));

        value = request.getParameter(decode(""));
        if (value != null)
        {
            vars.put(decode(""), new SimpleScalar(true));
        }

        // put the remaining values into the hash table
        value = request.getParameter(decode(""));
        String parm1 = request.getParameter(decode(""));
        String parm2 = request.getParameter(decode(""));
        String parm3 = request.getParameter(decode(""));
        vars.put(decode(""), new SimpleScalar(value));
        vars.put(decode(""), new SimpleScalar(parm1));
        vars.put(decode(""), new SimpleScalar(parm2));
        vars.put(decode(""), new SimpleScalar(parm3));
        return vars;
    }

    /**
     * Encode a plain text value for inclusion in HTML markup.
     *
     * @param text the text to encode, may be null.
     * @return the encoded text, or null if text is null.
     */
    private static String escapeHtml(String text)
    {
        if (text == null)
        {
            return null;
        }
        StringBuffer out = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

}
