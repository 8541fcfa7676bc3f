/*
 * Keeps a process-wide, append-only array of keyed records and answers filter queries over it. A
 * query arrives as a Message2 tree whose kind selects the operation: search sends the root kind to
 * one matcher, gatherMatches intersects the results of a node's child queries, and collectNodes
 * unions them without duplicates. The leaf matchers (matchText, filterNodes, searchByPair,
 * searchByPattern, excludePair) scan every entry and compare one looked-up field with the query
 * value. addEntry grows the shared array under the class lock and clearEntries resets it, while
 * the search methods read the array field without locking.
 */
package qlc.postmaster.search;

import java.util.Enumeration;
import java.util.Vector;

import postmaster.client.PMConf;
import qlc.postmaster.ber.OctetString;
import qlc.postmaster.asn.types.Counter;
import qlc.postmaster.asn.types.Credentials;
import qlc.postmaster.asn.types.Message2;
import qlc.postmaster.asn.types.SubscribeRequest;
import qlc.postmaster.asn.types.UnionPayload;

/**
 * Holds no instance state, so every instance searches the same static entries array.
 */
public class EntrySearch {
    /**
     * Shared by all instances and threads. addEntry never writes into an existing array. It builds
     * a copy one slot longer and swaps the reference, so an array a reader already holds never
     * changes under it. It starts empty, so every search finds no stored entries until addEntry
     * runs.
     */
    private static CommaList[] entries = new CommaList[0];

    /**
     * Sends the root message to a matcher by its kind. Kind 1 is a union of children, 4 a text
     * match, 0 an intersection of children, 8 a pattern match on status and 3 an exact pair match
     * on data. Kind 2 uses the negative filters of the wrapped message, and kind 7 returns every
     * stored entry. Kinds 5, 6 and 9 return an empty vector.
     */
    public Vector search(String addr, int port, Message2 msg,
            boolean verbose, Vector location) {
        // Serves as the empty result for kinds 5, 6 and 9. Kind 7 fills it, and for kind 2 it
        // holds the filterNodes result until a credentials check decides what is returned.
        Vector cmdLine = new Vector();
        // Only the kinds below leave this loop; msg itself never changes.
        while (msg != null) {
            int shortOption = msg.kind;
            switch (shortOption) {
            case 1:
                return collectNodes(msg);
            case 4:
                return matchText(msg);
            case 0:
                return gatherMatches(msg);
            case 6:
                return cmdLine;
            }
            switch (shortOption) {
            case 8:
                return searchByPattern(msg.status);
            case 9:
                return cmdLine;
            }
            switch (shortOption) {
            case 5:
                return cmdLine;
            // For kind 2, msg.wrapped must be non-null, or reading its handshake throws
            // NullPointerException.
            case 2: {
                Message2 p = msg.wrapped;
                if (p.handshake != null) {
                    cmdLine = filterNodes(p);
                }
                Credentials credentials = p.data;
                // When the wrapped message has both a handshake and data, the excludePair result
                // is returned and the filterNodes result in cmdLine is dropped rather than merged.
                if (credentials == null) {
                    return cmdLine;
                }
                credentials = p.data;
                return excludePair(credentials);
            }
            }
            switch (shortOption) {
            case 3:
                return searchByPair(msg.data);
            case 7:
                String reason = new String(msg.message);
                int i = 0;
                // Copies every stored entry in insertion order, so the caller gets a separate
                // Vector that addEntry's later swaps do not affect.
                while (i < entries.length) {
                    cmdLine.addElement(entries[i]);
                    i++;
                }
                return cmdLine;
            }
        }
        return cmdLine;
    }

    /**
     * Every value in cl must be a Vector, or the cast throws ClassCastException. Whatever cl
     * holds, the result is a new Counter built from 0.
     */
    public Counter toResult(CommaList cl) {
        for (Enumeration keys = cl.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            Vector values = (Vector) cl.get(key);
        }
        Counter result = new Counter(0);
        return result;
    }

    /**
     * Ignores name and returns a new Counter built from 0 on every call.
     */
    public Counter lookup(String name) {
        Counter result = new Counter(0);
        return result;
    }

    /**
     * Ignores both arguments and returns a new Counter built from 0.
     */
    public Counter query(String prefix, String name) {
        Counter result = new Counter(0);
        return result;
    }

    public void logEvent(String scheme, int port, String src, Vector location) {
    }

    private Vector collect(String origin, int level, String guid,
            String sessionId, boolean checksumValid) {
        return new Vector();
    }

    /**
     * Collects the entries whose selected field begins with prefix. The field is chosen by
     * comparing fieldName case-insensitively with two key names, and when both tests pass the
     * second lookup wins. A chosen key that an entry lacks yields null, and startsWith then throws
     * NullPointerException.
     */
    private Vector filterByField(String prefix, String fieldName) {
        Vector result = new Vector();
        for (int i = 0; i < entries.length; i++) {
            CommaList cl = entries[i];
            String fieldValue = new String();
            if (fieldName.equalsIgnoreCase(decodeText("")))
                fieldValue = (String) cl.get(decodeText(""));
            if (fieldName.equalsIgnoreCase(decodeText("")))
                fieldValue = (String) cl.get(decodeText(""));
            if (fieldValue.startsWith(prefix)) {
                result.addElement(cl);
            }
        }
        return result;
    }

    /**
     * Finds entries whose chosen field equals value, ignoring case. The first two checks pick the
     * route: a value beginning with the tested prefix goes to searchByPattern, which removes its
     * first character and normalizes both sides.
     */
    private Vector searchByPair(Credentials target) {
        Vector result = new Vector();
        String name = new String(target.name);
        String value = new String(target.value);
        if (value.startsWith(""))
            return searchByPattern(target);
        // Each key-name test runs its own full pass. If both tests pass for a name, an entry that
        // matches in both fields is added twice.
        if (name.equalsIgnoreCase(decodeText("")))
            for (int i = 0; i < entries.length; i++) {
                CommaList cl = entries[i];
                // Each entry must hold this key. A missing key yields null, and calling
                // equalsIgnoreCase on it throws NullPointerException.
                if (((String) cl.get(decodeText("")))
                        .equalsIgnoreCase(value))
                    result.addElement(cl);
            }
        if (name.equalsIgnoreCase(decodeText("")))
            for (int i = 0; i < entries.length; i++) {
                CommaList cl = entries[i];
                if (((String) cl.get(decodeText("")))
                        .equalsIgnoreCase(value))
                    result.addElement(cl);
            }
        return result;
    }

    /**
     * Matches after normalizing both sides. The query value is lowercased, loses its first
     * character when it begins with the tested prefix, and then goes through Normalizer. Each
     * entry's chosen field is lowercased and normalized the same way, so an entry matches when the
     * two normalized forms are equal, ignoring case.
     */
    private Vector searchByPattern(Credentials target) {
        Vector result = new Vector();
        Normalizer n = new Normalizer();
        String name = new String(target.name);
        String value = new String(target.value).toLowerCase();
        // The query is lowercased before the first character is removed. For example, "#Foo" that
        // passes this test becomes "#foo", then "foo", and then n.normalize("foo").
        if (value.startsWith(""))
            value = value.substring(1);
        value = n.normalize(value);
        for (int i = 0; i < entries.length; i++) {
            CommaList cl = entries[i];
            // If name matches neither key, fieldValue keeps this initial value and is compared
            // without any lookup.
            String fieldValue = new String();
            if (name.equalsIgnoreCase(decodeText("")))
                fieldValue = n.normalize(((String) cl.get(decodeText(""))).toLowerCase());
            if (name.equalsIgnoreCase(decodeText("")))
                fieldValue = n.normalize(((String) cl.get(decodeText(""))).toLowerCase());
            if (fieldValue.equalsIgnoreCase(value))
                result.addElement(cl);
        }
        return result;
    }

    /**
     * Returns the opposite of searchByPair's exact match: entries whose chosen field differs from
     * value, ignoring case. Unlike searchByPair, a value is never routed to pattern matching.
     */
    private Vector excludePair(Credentials target) {
        Vector result = new Vector();
        String name = new String(target.name);
        String value = new String(target.value);
        // Both passes are independent, so if name passes both tests an entry that differs in both
        // fields appears twice.
        if (name.equalsIgnoreCase(decodeText("")))
            for (int i = 0; i < entries.length; i++) {
                CommaList cl = entries[i];
                String fieldValue = (String) cl.get(decodeText(""));
                if (!fieldValue.equalsIgnoreCase(value))
                    result.addElement(cl);
            }
        if (name.equalsIgnoreCase(decodeText("")))
            for (int i = 0; i < entries.length; i++) {
                CommaList cl = entries[i];
                String fieldValue = (String) cl.get(decodeText(""));
                if (!fieldValue.equalsIgnoreCase(value))
                    result.addElement(cl);
            }
        return result;
    }

    /**
     * Builds a negative filter over the subscribe request. Each filter variant adds the entries
     * whose topic-selected field, lowercased, does not contain (bytesValue), does not start with
     * (stringValue) or does not end with (referenceValue) the filter text. The results of every
     * filter and variant are concatenated, not intersected. An entry excluded by two filters
     * therefore appears twice, and a single filter that sets several variants contributes once for
     * each.
     */
    private Vector filterNodes(Message2 msg) {
        SubscribeRequest request = msg.handshake;
        Vector result = new Vector();
        String topic = new String(request.topicName);
        for (Enumeration e = request.filters.elements(); e.hasMoreElements();) {
            UnionPayload filter = (UnionPayload) e.nextElement();
            if (filter.bytesValue != null) {
                // Only the bytes variant lowercases its filter text. The string and reference
                // variants compare their text as given against the lowercased field.
                String filterOption = new String(filter.bytesValue)
                        .toLowerCase();
                for (int i = 0; i < entries.length; i++) {
                    CommaList cl = entries[i];
                    String fieldValue = new String();
                    if (topic.equalsIgnoreCase(decodeText("")))
                        fieldValue = ((String) cl.get(decodeText(""))).toLowerCase();
                    if (topic.equalsIgnoreCase(decodeText("")))
                        fieldValue = ((String) cl.get(decodeText(""))).toLowerCase();
                    // An index of -1 means the filter text does not occur anywhere in the field,
                    // so the entry is kept.
                    int srchIndex = fieldValue.indexOf(filterOption);
                    if (srchIndex == -1)
                        result.addElement(cl);
                }
            }
            if (filter.stringValue != null) {
                String filterOption = new String(filter.stringValue);
                for (int i = 0; i < entries.length; i++) {
                    CommaList cl = entries[i];
                    String fieldValue = new String();
                    if (topic.equalsIgnoreCase(decodeText("")))
                        fieldValue = ((String) cl.get(decodeText(""))).toLowerCase();
                    if (topic.equalsIgnoreCase(decodeText("")))
                        fieldValue = ((String) cl.get(decodeText(""))).toLowerCase();
                    if (!fieldValue.startsWith(filterOption))
                        result.addElement(cl);
                }
            }
            if (filter.referenceValue != null) {
                String filterOption = new String(filter.referenceValue);
                for (int i = 0; i < entries.length; i++) {
                    CommaList cl = entries[i];
                    String fieldValue = new String();
                    if (topic.equalsIgnoreCase(decodeText("")))
                        fieldValue = ((String) cl.get(decodeText(""))).toLowerCase();
                    if (topic.equalsIgnoreCase(decodeText("")))
                        fieldValue = ((String) cl.get(decodeText(""))).toLowerCase();
                    if (!fieldValue.endsWith(filterOption))
                        result.addElement(cl);
                }
            }
        }
        return result;
    }

    /**
     * Joins the values of all filters into one lowercased, trimmed string, then matches that
     * string against each entry's topic-selected field. The kind of match comes from the last
     * variant seen. For example, a string filter "Ab" followed by a reference filter "cD" gives
     * "abcd" with filterType 3, which is a suffix match.
     */
    private Vector matchText(Message2 msg) {
        SubscribeRequest request = msg.handshake;
        String topic = new String(request.topicName);
        Vector result = new Vector();
        String filterOption = new String();
        // Zero means no filter set any value. Then none of the entry scans below runs, and only
        // the keyword rows can be returned.
        int filterType = 0;
        for (Enumeration e = request.filters.elements(); e.hasMoreElements();) {
            UnionPayload filter = (UnionPayload) e.nextElement();
            // The variant checks run in order and overwrite filterType. If one filter sets several
            // variants, referenceValue takes precedence over stringValue, which takes precedence
            // over bytesValue.
            if (filter.bytesValue != null) {
                filterType = 1;
                String local = new String(filter.bytesValue);
                filterOption += local;
                filterOption = filterOption.toLowerCase();
            }
            if (filter.stringValue != null) {
                filterType = 2;
                String local = new String(filter.stringValue);
                filterOption += local;
                filterOption = filterOption.toLowerCase();
            }
            if (filter.referenceValue != null) {
                filterType = 3;
                String local = new String(filter.referenceValue);
                filterOption += local;
                filterOption = filterOption.toLowerCase();
            }
        }
        // Surrounding whitespace is removed before both the keyword test and the entry
        // comparisons, so " abc " matches like "abc".
        filterOption = filterOption.trim();
        // When the joined text passes OctetString.matchesKeyword, its table rows become new
        // CommaList records placed ahead of any stored entries that match. These records are new
        // objects and are not added to entries.
        boolean keyValueSearch = OctetString.matchesKeyword(filterOption);
        if (keyValueSearch) {
            String table[][] = OctetString.buildTable(filterOption);
            for (int i = 0; i < table.length; i++) {
                CommaList cl = new CommaList();
                // A row is used only when both of its cells are non-null. The first cell becomes
                // rawList and is also stored under the first key, and the second cell is stored
                // under the second key.
                if ((table[i][0] != null) && (table[i][1] != null)) {
                    cl.rawList = table[i][0];
                    cl.put(decodeText(""), table[i][0]);
                    cl.put(decodeText(""), table[i][1]);
                    result.addElement(cl);
                }
            }
        }
        if (filterType == 1) {
            for (int i = 0; i < entries.length; i++) {
                CommaList cl = entries[i];
                String fieldValue = new String();
                if (topic.equalsIgnoreCase(decodeText("")))
                    fieldValue = ((String) cl.get(decodeText(""))).toLowerCase();
                if (topic.equalsIgnoreCase(decodeText("")))
                    fieldValue = ((String) cl.get(decodeText(""))).toLowerCase();
                // Unlike filterNodes, this keeps the entries where the joined text does occur in
                // the field.
                int srchIndex = fieldValue.indexOf(filterOption);
                if (srchIndex != -1)
                    result.addElement(cl);
            }
        }
        if (filterType == 2) {
            for (int i = 0; i < entries.length; i++) {
                CommaList cl = entries[i];
                String fieldValue = new String();
                if (topic.equalsIgnoreCase(decodeText("")))
                    fieldValue = ((String) cl.get(decodeText(""))).toLowerCase();
                if (topic.equalsIgnoreCase(decodeText("")))
                    fieldValue = ((String) cl.get(decodeText(""))).toLowerCase();
                if (fieldValue.startsWith(filterOption))
                    result.addElement(cl);
            }
        }
        if (filterType == 3) {
            for (int i = 0; i < entries.length; i++) {
                CommaList cl = entries[i];
                String fieldValue = new String();
                if (topic.equalsIgnoreCase(decodeText("")))
                    fieldValue = ((String) cl.get(decodeText(""))).toLowerCase();
                if (topic.equalsIgnoreCase(decodeText("")))
                    fieldValue = ((String) cl.get(decodeText(""))).toLowerCase();
                if (fieldValue.endsWith(filterOption))
                    result.addElement(cl);
            }
        }
        return result;
    }

    /**
     * Intersects the results of the child queries in origin.hello. The first child that produces a
     * result, even an empty one, has its results copied in whole, and flag then turns false. Each
     * later result keeps only the items of result that temp also contains, in result's order. For
     * example, a result of [A,B,C] with temp [C,A] leaves [A,C]. Children of kinds without a case
     * here are skipped, and if none contribute the result is empty.
     */
    private Vector gatherMatches(Message2 origin) {
        Vector result = new Vector();
        boolean flag = true;
        for (Enumeration e = origin.hello.elements(); e.hasMoreElements();) {
            Message2 msg = (Message2) e.nextElement();
            // The break only leaves this switch, so each child also reaches the second switch
            // below. No kind appears in both, so a child is handled at most once.
            switch (msg.kind) {
            case 4: {
                Vector temp = matchText(msg);
                if (flag)
                    for (Enumeration allNodes = temp.elements(); allNodes
                            .hasMoreElements();)
                        result.addElement(allNodes.nextElement());
                else {
                    Vector annex = new Vector();
                    for (Enumeration allNodes = result.elements(); allNodes
                            .hasMoreElements();) {
                        CommaList cl = (CommaList) allNodes.nextElement();
                        if (temp.contains(cl))
                            annex.addElement(cl);
                    }
                    // Clears the result in place, so the intersection stays in the same Vector
                    // that this method returns.
                    result.setSize(0);
                    for (Enumeration annexNodes = annex.elements(); annexNodes
                            .hasMoreElements();)
                        result.addElement(annexNodes.nextElement());
                }
                flag = false;
                break;
            }
            case 1: {
                Vector temp = collectNodes(msg);
                if (flag)
                    for (Enumeration allNodes = temp.elements(); allNodes
                            .hasMoreElements();)
                        result.addElement(allNodes.nextElement());
                else {
                    Vector annex = new Vector();
                    for (Enumeration allNodes = result.elements(); allNodes
                            .hasMoreElements();) {
                        CommaList cl = (CommaList) allNodes.nextElement();
                        if (temp.contains(cl))
                            annex.addElement(cl);
                    }
                    result.setSize(0);
                    for (Enumeration annexNodes = annex.elements(); annexNodes
                            .hasMoreElements();)
                        result.addElement(annexNodes.nextElement());
                }
                flag = false;
                break;
            }
            // A kind 2 child can narrow the result twice, first by its handshake filters and then
            // by excludePair on its data. Each step is intersected on its own, so an entry must
            // pass both.
            case 2: {
                Message2 p = msg.wrapped;
                if (p.handshake != null) {
                    Vector temp = filterNodes(p);
                    if (flag)
                        for (Enumeration allNodes = temp.elements(); allNodes
                                .hasMoreElements();)
                            result.addElement(allNodes.nextElement());
                    else {
                        Vector annex = new Vector();
                        for (Enumeration allNodes = result.elements(); allNodes
                                .hasMoreElements();) {
                            CommaList cl = (CommaList) allNodes.nextElement();
                            if (temp.contains(cl))
                                annex.addElement(cl);
                        }
                        result.setSize(0);
                        for (Enumeration annexNodes = annex.elements(); annexNodes
                                .hasMoreElements();)
                            result.addElement(annexNodes.nextElement());
                    }
                    flag = false;
                }
                Credentials credentials = p.data;
                if (credentials != null) {
                    Vector temp = excludePair(p.data);
                    if (flag)
                        for (Enumeration allNodes = temp.elements(); allNodes
                                .hasMoreElements();)
                            result.addElement(allNodes.nextElement());
                    else {
                        Vector annex = new Vector();
                        for (Enumeration allNodes = result.elements(); allNodes
                                .hasMoreElements();) {
                            CommaList cl = (CommaList) allNodes.nextElement();
                            if (temp.contains(cl))
                                annex.addElement(cl);
                        }
                        result.setSize(0);
                        for (Enumeration annexNodes = annex.elements(); annexNodes
                                .hasMoreElements();)
                            result.addElement(annexNodes.nextElement());
                    }
                    flag = false;
                }
                break;
            }
            case 0: {
                // A nested intersection is resolved recursively before being intersected here.
                // Recursion depth follows the nesting of the message tree, and very deep trees can
                // overflow the stack.
                Vector temp = gatherMatches(msg);
                if (flag)
                    for (Enumeration allNodes = temp.elements(); allNodes
                            .hasMoreElements();)
                        result.addElement(allNodes.nextElement());
                else {
                    Vector annex = new Vector();
                    for (Enumeration allNodes = result.elements(); allNodes
                            .hasMoreElements();) {
                        CommaList cl = (CommaList) allNodes.nextElement();
                        if (temp.contains(cl))
                            annex.addElement(cl);
                    }
                    result.setSize(0);
                    for (Enumeration annexNodes = annex.elements(); annexNodes
                            .hasMoreElements();)
                        result.addElement(annexNodes.nextElement());
                }
                flag = false;
                break;
            }
            case 3: {
                Vector temp = searchByPair(msg.data);
                if (flag)
                    for (Enumeration allNodes = temp.elements(); allNodes
                            .hasMoreElements();)
                        result.addElement(allNodes.nextElement());
                else {
                    Vector annex = new Vector();
                    for (Enumeration allNodes = result.elements(); allNodes
                            .hasMoreElements();) {
                        CommaList cl = (CommaList) allNodes.nextElement();
                        if (temp.contains(cl))
                            annex.addElement(cl);
                    }
                    result.setSize(0);
                    for (Enumeration annexNodes = annex.elements(); annexNodes
                            .hasMoreElements();)
                        result.addElement(annexNodes.nextElement());
                }
                flag = false;
                break;
            }
            }
            switch (msg.kind) {
            case 8: {
                Vector temp = searchByPattern(msg.status);
                if (flag)
                    for (Enumeration allNodes = temp.elements(); allNodes
                            .hasMoreElements();)
                        result.addElement(allNodes.nextElement());
                else {
                    Vector annex = new Vector();
                    for (Enumeration allNodes = result.elements(); allNodes
                            .hasMoreElements();) {
                        CommaList cl = (CommaList) allNodes.nextElement();
                        if (temp.contains(cl))
                            annex.addElement(cl);
                    }
                    result.setSize(0);
                    for (Enumeration annexNodes = annex.elements(); annexNodes
                            .hasMoreElements();)
                        result.addElement(annexNodes.nextElement());
                }
                flag = false;
                break;
            }
            }
        }
        return result;
    }

    /**
     * Unions the results of the child queries in origin.welcome. An item is added only when result
     * does not already contain it, so it keeps its first-seen position and appears once. Each
     * contains call scans result, so the cost grows with the square of the result size. Children
     * of kinds 0 and 3 fall to default and add nothing here, unlike in gatherMatches.
     */
    private Vector collectNodes(Message2 origin) {
        Vector result = new Vector();
        for (Enumeration n = origin.welcome.elements(); n.hasMoreElements();) {
            Message2 child = (Message2) n.nextElement();
            switch (child.kind) {
            case 1: {
                Vector temp = collectNodes(child);
                for (Enumeration allNodes = temp.elements(); allNodes
                        .hasMoreElements();) {
                    CommaList cl = (CommaList) allNodes.nextElement();
                    if (!result.contains(cl))
                        result.addElement(cl);
                }
                break;
            }
            case 2: {
                // child.wrapped must be non-null, or reading its handshake throws
                // NullPointerException. Unlike search's kind 2, this method adds both the
                // filterNodes and the excludePair results to the union.
                Message2 p = child.wrapped;
                if (p.handshake != null) {
                    Vector temp = filterNodes(p);
                    for (Enumeration allNodes = temp.elements(); allNodes
                            .hasMoreElements();) {
                        CommaList cl = (CommaList) allNodes.nextElement();
                        if (!result.contains(cl))
                            result.addElement(cl);
                    }
                }
                Credentials credentials = p.data;
                if (credentials != null) {
                    Vector temp = excludePair(child.wrapped.data);
                    for (Enumeration allNodes = temp.elements(); allNodes
                            .hasMoreElements();) {
                        CommaList cl = (CommaList) allNodes.nextElement();
                        if (!result.contains(cl))
                            result.addElement(cl);
                    }
                }
                break;
            }
            case 4: {
                Vector temp = matchText(child);
                for (Enumeration allNodes = temp.elements(); allNodes
                        .hasMoreElements();) {
                    CommaList cl = (CommaList) allNodes.nextElement();
                    if (!result.contains(cl))
                        result.addElement(cl);
                }
                break;
            }
            case 7: {
                Vector temp = new Vector();
                for (Enumeration allNodes = temp.elements(); allNodes
                        .hasMoreElements();) {
                    CommaList cl = (CommaList) allNodes.nextElement();
                    if (!result.contains(cl))
                        result.addElement(cl);
                }
                break;
            }
            case 8: {
                Vector annex = new Vector();
                Vector temp = searchByPattern(child.status);
                for (Enumeration allNodes = temp.elements(); allNodes
                        .hasMoreElements();) {
                    CommaList cl = (CommaList) allNodes.nextElement();
                    if (!result.contains(cl))
                        result.addElement(cl);
                }
                break;
            }
            default:
                break;
            }
        }
        return result;
    }

    /**
     * Appends one record holding event and details under two keys, with rawList set to event.
     * Holding the class lock makes concurrent appends run one at a time, so neither copy-and-swap
     * overwrites the other's addition. Each call copies the whole array, so n appends cost time
     * proportional to n squared in total.
     */
    public static synchronized boolean addEntry(String event, String details) {
        // The flag is read before the record is built, so the toggle below flips this value and
        // not whatever a concurrent writer has since set.
        boolean flowFlag = CommaList.flowFlag;
        CommaList cl = new CommaList();
        cl.put(decodeText(""), event);
        cl.put(decodeText(""), details);
        cl.rawList = event;
        // Builds a new array instead of writing into the old one, which readers iterating the old
        // array may still hold.
        CommaList[] nextList = new CommaList[entries.length + 1];
        System.arraycopy(entries, 0, nextList, 0, entries.length);
        nextList[entries.length] = cl;
        entries = nextList;
        // When PMConf.checked is set, each append flips the shared CommaList.flowFlag, so the
        // flag's value depends on how many appends have run.
        if (PMConf.checked) {
            CommaList.flowFlag = !flowFlag;
        }
        return true;
    }

    /**
     * Swaps in a new empty array. Vectors already returned keep their CommaList references, and
     * readers still iterating the old array finish over it.
     */
    public static void clearEntries() {
        entries = new CommaList[0];
    }

    // XORs every character with a repeating five-value key.
    private static String decodeText(String cipher) {
        // The early return is needed because the do-while body runs before its test and would
        // index position 0 of an empty array.
        if (cipher.length() == 0) return cipher;
        char cText[] = cipher.toCharArray();
        int maxIndex = cText.length;
        int i = 0;
        do {
            byte xorCipher;
            // The key position repeats every five characters. For example, character index 7 uses
            // position 7 % 5 = 2.
            switch (i % 5) {
            case 0:
                xorCipher = (byte) 'z';
                break;
            case 1:
                xorCipher = (byte) 25;
                break;
            case 2:
                xorCipher = (byte) 'M';
                break;
            case 3:
                xorCipher = (byte) '\\';
                break;
            default:
                xorCipher = (byte) '>';
                break;
            }
            // XOR undoes itself, so running the same text through this method twice gives back the
            // input.
            cText[i] = (char) (cText[i] ^ xorCipher);
            i++;
        } while (i < maxIndex);
        return new String(cText);
    }
}
