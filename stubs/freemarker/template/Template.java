// Stand-in for FreeMarker 1.x freemarker.template.Template (not served by any registry):
// reads a template file and renders it with a SimpleHash. Understands only what the pages use:
// ${name} (dotted names reach into hashes), <if name>...<else>...</if> and <list name as item>...</list>.
package freemarker.template;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.Vector;

public class Template {

    private String text;

    public Template(String path) throws IOException {
        Reader in = new InputStreamReader(new FileInputStream(new File(path)), "ISO-8859-1");
        try {
            StringBuffer b = new StringBuffer();
            char[] buf = new char[4096];
            int n;
            while ((n = in.read(buf)) > 0)
                b.append(buf, 0, n);
            text = b.toString();
        } finally {
            in.close();
        }
    }

    public void process(SimpleHash model, PrintWriter out) {
        Vector scopes = new Vector();
        scopes.addElement(model);
        render(0, text.length(), scopes, out);
        out.flush();
    }

    // renders text[from, to) and returns nothing; directives are matched with their own end tags
    private void render(int from, int to, Vector scopes, PrintWriter out) {
        int i = from;
        while (i < to) {
            int next = nextDirective(i, to);
            if (next < 0) {
                out.write(text, i, to - i);
                return;
            }
            out.write(text, i, next - i);
            if (text.startsWith("${", next)) {
                int end = text.indexOf('}', next);
                if (end < 0 || end >= to) {
                    out.write(text, next, to - next);
                    return;
                }
                TemplateModel value = lookup(text.substring(next + 2, end).trim(), scopes);
                if (value instanceof SimpleScalar)
                    out.write(((SimpleScalar) value).text());
                i = end + 1;
            } else {
                boolean isList = text.startsWith("<list ", next);
                String tag = isList ? "list" : "if";
                int headEnd = text.indexOf('>', next);
                int close = headEnd < 0 || headEnd >= to ? -1 : matchingClose(tag, headEnd + 1, to);
                if (close < 0) {
                    out.write(text, next, to - next);
                    return;
                }
                String head = text.substring(next + tag.length() + 2, headEnd).trim();
                if (isList)
                    renderList(head, headEnd + 1, close, scopes, out);
                else
                    renderIf(head, headEnd + 1, close, scopes, out);
                i = close + tag.length() + 3;
            }
        }
    }

    private int nextDirective(int from, int to) {
        int best = -1;
        String[] starts = { "${", "<if ", "<list " };
        for (int k = 0; k < starts.length; k++) {
            int p = text.indexOf(starts[k], from);
            if (p >= 0 && p < to && (best < 0 || p < best))
                best = p;
        }
        return best;
    }

    // position of the "</tag>" closing the one opened before from, skipping nested ones of the same tag
    private int matchingClose(String tag, int from, int to) {
        String open = "<" + tag + " ";
        String close = "</" + tag + ">";
        int depth = 0;
        int i = from;
        while (i < to) {
            int o = text.indexOf(open, i);
            int c = text.indexOf(close, i);
            if (c < 0 || c >= to)
                return -1;
            if (o >= 0 && o < c) {
                depth++;
                i = o + open.length();
            } else {
                if (depth == 0)
                    return c;
                depth--;
                i = c + close.length();
            }
        }
        return -1;
    }

    // position of the <else> belonging to this if (not one of a nested if), or -1
    private int elseOf(int from, int to) {
        int i = from;
        while (i < to) {
            int e = text.indexOf("<else>", i);
            int o = text.indexOf("<if ", i);
            if (e < 0 || e >= to)
                return -1;
            if (o >= 0 && o < e) {
                int c = matchingClose("if", text.indexOf('>', o) + 1, to);
                if (c < 0)
                    return -1;
                i = c + 5;
            } else {
                return e;
            }
        }
        return -1;
    }

    private void renderIf(String name, int from, int to, Vector scopes, PrintWriter out) {
        int e = elseOf(from, to);
        if (isTrue(lookup(name, scopes)))
            render(from, e < 0 ? to : e, scopes, out);
        else if (e >= 0)
            render(e + 6, to, scopes, out);
    }

    private void renderList(String head, int from, int to, Vector scopes, PrintWriter out) {
        int as = head.indexOf(" as ");
        if (as < 0)
            return;
        TemplateModel list = lookup(head.substring(0, as).trim(), scopes);
        if (!(list instanceof SimpleList))
            return;
        String itemName = head.substring(as + 4).trim();
        SimpleList l = (SimpleList) list;
        for (int k = 0; k < l.size(); k++) {
            SimpleHash scope = new SimpleHash();
            scope.put(itemName, l.item(k));
            scopes.insertElementAt(scope, 0);
            render(from, to, scopes, out);
            scopes.removeElementAt(0);
        }
    }

    private static boolean isTrue(TemplateModel value) {
        if (value == null)
            return false;
        if (value instanceof SimpleScalar)
            return ((SimpleScalar) value).text().length() > 0;
        if (value instanceof SimpleList)
            return ((SimpleList) value).size() > 0;
        return true;
    }

    // a name or dotted name, looked up first in the innermost list item scope
    private static TemplateModel lookup(String name, Vector scopes) {
        String[] parts = name.split("\\.");
        TemplateModel value = null;
        for (int k = 0; k < scopes.size() && value == null; k++)
            value = ((SimpleHash) scopes.elementAt(k)).get(parts[0]);
        for (int k = 1; k < parts.length && value != null; k++)
            value = value instanceof SimpleHash ? ((SimpleHash) value).get(parts[k]) : null;
        return value;
    }
}
