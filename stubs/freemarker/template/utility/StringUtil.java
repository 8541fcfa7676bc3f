// Stand-in for FreeMarker 1.x freemarker.template.utility.StringUtil (not served by any registry):
// HTML-escaping of a text.
package freemarker.template.utility;

public class StringUtil {

    public static String HTMLEnc(String s) {
        if (s == null)
            return null;
        StringBuffer b = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '&': b.append("&amp;"); break;
                case '"': b.append("&quot;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }
}
