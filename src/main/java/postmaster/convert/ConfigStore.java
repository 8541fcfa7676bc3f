/*
 * Keeps a sectioned key/value configuration in static state, holding it both as a list of raw text
 * lines and as parallel per-section key and value vectors. The constructors or open set the path
 * and autosave flag, create the file if it is missing, and then call load, which reads lines
 * through RailFenceCipher.zigzagDecode, followed by parseLines, which fills the section vectors.
 * setValue, removeKey and removeSection update both views, and save writes the lines back through
 * zigzagEncode. Because every field is static, all instances and static callers share one store,
 * and the most recent open decides which file it holds.
 */
package postmaster.convert;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import postmaster.client.PMConf;

public class ConfigStore
{
    // Raw lines of the file, in file order.
    protected static Vector lines;
    // Section names; sectionKeys and sectionValues hold the per-section vectors at the same index.
    protected static Vector sections;
    /**
     * Each element is a Vector of key strings for the section at the same index in sections.
     */
    protected static Vector sectionKeys;
    /**
     * Each element is a Vector of values, where position i holds the value for the key at position
     * i of the matching key vector.
     */
    protected static Vector sectionValues;
    /**
     * Read by load, createFile and save, and replaced on every open.
     */
    protected static String filePath;
    /**
     * When true, setValue, removeKey and removeSection call save after each change.
     */
    protected static boolean autoSave = false;

    public ConfigStore(final String path) {
        // Delegates with autosave turned off.
        this(path, false);
    }

    public ConfigStore(final String path, final boolean b) {
        // Reassigning the static fields here replaces whatever store was opened before.
        ConfigStore.autoSave = b;
        ConfigStore.filePath = path;
        if (!new File(path).exists() && !createFile()) {
            // If the file cannot be created, loading is skipped and the vectors keep whatever an
            // earlier load left in them.
            return;
        }
        // load must run before parseLines, because parseLines reads only the lines vector that
        // load fills.
        load();
        parseLines();
    }

    public static void open(final String path, final boolean b) {
        // Static counterpart of the two-argument constructor, with the same steps.
        ConfigStore.autoSave = b;
        ConfigStore.filePath = path;
        if (!new File(path).exists() && !createFile()) {
            return;
        }
        load();
        parseLines();
    }

    public static void load() {
        // All four vectors are recreated first, so a reload discards earlier state, including
        // changes that were not saved.
        ConfigStore.lines = new Vector();
        ConfigStore.sections = new Vector();
        ConfigStore.sectionKeys = new Vector();
        ConfigStore.sectionValues = new Vector();
        try {
            final File file = new File(ConfigStore.filePath);
            BufferedReader bufferedReader = null;
            try {
                // If opening fails, bufferedReader stays null, the readLine below then throws, and
                // the outer catch ends the load with the vectors empty.
                bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            } catch (Exception ex) {
            }
            String line;
            final RailFenceCipher railFenceCipher = new RailFenceCipher();
            final String key = "";
            while ((line = bufferedReader.readLine()) != null) {
                line = railFenceCipher.zigzagDecode(line, key);
                // Lines are trimmed after decoding, so leading and trailing whitespace is not kept
                // when the file is saved again.
                ConfigStore.lines.addElement(line.trim());
            }
            bufferedReader.close();
        } catch (Exception ex2) {
            // A read error keeps the lines read so far and prints a message only when debugging is
            // enabled.
            if (PMConf.debugEnabled) {
                System.out.println(decodeString("") + ex2.getMessage());
            }
        }
    }

    protected static boolean createFile() {
        try {
            // Writes a single encoded line built from the path and a system property, and returns
            // false on IOException so the caller skips loading.
            final DataOutputStream dataOutputStream = new DataOutputStream(new FileOutputStream(ConfigStore.filePath));
            final RailFenceCipher railFenceCipher = new RailFenceCipher();
            final String key = "";
            final String line = railFenceCipher.zigzagEncode(new StringBuffer().append(decodeString("")).append(ConfigStore.filePath).append(System.getProperty(decodeString("")))
                    .toString(), key);
            dataOutputStream.writeBytes(line);
            dataOutputStream.close();
        } catch (IOException ex) {
            if (PMConf.debugEnabled) {
                System.out.println(decodeString("") + ex.getMessage());
            }
            return false;
        }
        return true;
    }

    protected static void parseLines() {
        // Tracks the most recent section header; key lines before any header are passed with a
        // null section, which putValue rejects.
        String section = null;
        String substring = null;
        int n = 0;
        while (n < ConfigStore.lines.size()) {
            substring = (String) ConfigStore.lines.elementAt(n);
            if (isSectionLine(substring)) {
                // Drops the first and last character of the header line to get the section name.
                section = substring.substring(1, substring.length() - 1);
            } else if (isKeyLine(substring)) {
                parseLine(section, substring);
            }
            ++n;
        }
    }

    protected static boolean parseLine(final String s, final String s2) {
        // Splits the line at the separator: the key comes before it and the value after the single
        // character that follows the key.
        final int index = s2.indexOf("");
        final String substring = s2.substring(0, index);
        final String substring2 = s2.substring(index + 1, s2.length());
        if (substring2.length() == 0 || substring.length() == 0) {
            return false;
        }
        // writeLine is false because this line already exists in lines and only the section
        // vectors need filling.
        return putValue(s, substring, substring2, false);
    }

    public static boolean setValue(final String section, final String key, final String value) {
        // The line is inserted or updated as well; when autosave is on, save runs even if putValue
        // rejected the input.
        final boolean putValue = putValue(section, key, value, true);
        if (ConfigStore.autoSave) {
            save();
        }
        return putValue;
    }

    protected static boolean putValue(final String section, final String key, final String value, final boolean writeLine) {
        if (section == null || 0 == section.length()) {
            return false;
        }
        if (key == null || 0 == key.length()) {
            return false;
        }
        // A new section gets empty key and value vectors appended at the same time, which keeps
        // the three vectors aligned by index.
        if (!ConfigStore.sections.contains(section)) {
            ConfigStore.sections.addElement(section);
            ConfigStore.sectionKeys.addElement(new Vector());
            ConfigStore.sectionValues.addElement(new Vector());
        }
        final int index = ConfigStore.sections.indexOf(section);
        final Vector vector = (Vector) ConfigStore.sectionKeys.elementAt(index);
        final Vector vector2 = (Vector) ConfigStore.sectionValues.elementAt(index);
        if (!vector.contains(key)) {
            vector.addElement(key);
            vector2.addElement(value);
        }
        // For a new key this writes the same value again; for an existing key it replaces the
        // value in place, so during parsing the last duplicate wins and key order is kept.
        vector2.setElementAt(value, vector.indexOf(key));
        if (writeLine) {
            insertLine(section, key, value);
        }
        return true;
    }

    protected static boolean isSectionLine(final String s) {
        return s.startsWith("") && s.endsWith("");
    }

    protected static void insertLine(final String section, final String key, final String value) {
        // If no header line exists, one is appended at the end of the lines and the new key goes
        // right after it.
        int sectionLine = findSectionLine(section);
        if (sectionLine == -1) {
            addLine(section);
            sectionLine = ConfigStore.lines.size() - 1;
        }
        final int sectionEnd = findSectionEnd(sectionLine);
        final int findLine = findLine(key, sectionLine, sectionEnd);
        if (findLine == -1) {
            // Example: header at 0, keys at 1 and 2, a non-key line at 3 and the next header at 4
            // give sectionEnd 3, so the new key line goes in at index 3.
            ConfigStore.lines.insertElementAt(key + "" + value, sectionEnd);
            return;
        }
        ConfigStore.lines.setElementAt(key + "" + value, findLine);
    }

    protected static int findLineIndex(final String section, final String key) {
        final int sectionLine = findSectionLine(section);
        return findLine(key, sectionLine, findSectionEnd(sectionLine));
    }

    /**
     * Returns the first line in the half-open range [n, n2) that starts with the key followed by
     * the separator, or -1 if there is none.
     */
    protected static int findLine(final String s, final int n, final int n2) {
        for (int i = n; i < n2; ++i) {
            if (((String) ConfigStore.lines.elementAt(i)).startsWith(s + "")) {
                return i;
            }
        }
        return -1;
    }

    protected static void addLine(final String s) {
        ConfigStore.lines.addElement("" + s + "");
    }

    protected static int findSectionLine(final String s) {
        // Matches the whole line exactly; lines were trimmed at load time, so surrounding
        // whitespace does not matter.
        final String str = "" + s + "";
        for (int n = 0; n < ConfigStore.lines.size(); ++n) {
            if (str.equals(ConfigStore.lines.elementAt(n))) {
                return n;
            }
        }
        return -1;
    }

    // Returns the index just past the last key line of the section starting at n.
    protected static int findSectionEnd(final int n) {
        if (n >= ConfigStore.lines.size()) {
            return ConfigStore.lines.size();
        }
        int n2 = n + 1;
        // Scans forward to the next header. n2 advances only past key lines, so non-key lines
        // after the last key fall outside the section. With no later header the scan runs to the
        // end.
        for (int n4 = n + 1; n4 < ConfigStore.lines.size(); ++n4) {
            if (isKeyLine((String) ConfigStore.lines.elementAt(n4))) {
                n2 = n4 + 1;
            }
            if (isSectionLine((String) ConfigStore.lines.elementAt(n4))) {
                return n2;
            }
        }
        return n2;
    }

    protected static boolean isKeyLine(final String s) {
        return s.indexOf("") != -1 && !s.startsWith("");
    }

    public static Vector getLines() {
        // Returns a shallow copy, so callers can change the returned list without changing the
        // stored lines.
        return (Vector) ConfigStore.lines.clone();
    }

    public static String[] listKeys(final String s) {
        final int index = ConfigStore.sections.indexOf(s);
        if (index != -1) {
            // Copies the keys into a new array; an unknown section gives an empty array.
            final Vector vector = (Vector) ConfigStore.sectionKeys.elementAt(index);
            final String[] array = new String[vector.size()];
            vector.copyInto(array);
            return array;
        }
        return new String[0];
    }

    public static Vector getKeys(final String s) {
        final Vector vector = new Vector();
        final int index = ConfigStore.sections.indexOf(s);
        if (index != -1) {
            // Returns the internal vector itself, so changes a caller makes to it alter the store
            // without touching lines.
            return (Vector) ConfigStore.sectionKeys.elementAt(index);
        }
        return vector;
    }

    public static String[] listSections() {
        final String[] array = new String[ConfigStore.sections.size()];
        ConfigStore.sections.copyInto(array);
        return array;
    }

    public static String getValue(final String s, final String s2) {
        final int index = ConfigStore.sections.indexOf(s);
        if (index == -1) {
            // Missing sections and missing keys both give an empty string, which looks the same as
            // a stored empty value.
            return "";
        }
        final Vector vector = (Vector) ConfigStore.sectionValues.elementAt(index);
        final int indexOf = ((Vector) ConfigStore.sectionKeys.elementAt(index)).indexOf(s2);
        if (indexOf != -1) {
            return (String) vector.elementAt(indexOf);
        }
        return "";
    }

    public static void removeKey(final String s, final String s2) {
        final int index = ConfigStore.sections.indexOf(s);
        if (index == -1) {
            return;
        }
        final Vector vector = (Vector) ConfigStore.sectionValues.elementAt(index);
        final Vector vector2 = (Vector) ConfigStore.sectionKeys.elementAt(index);
        final int indexOf = vector2.indexOf(s2);
        if (indexOf != -1) {
            // Removes at the same index from both vectors so they stay aligned, then removes the
            // matching text line.
            vector.removeElementAt(indexOf);
            vector2.removeElementAt(indexOf);
            final int n = findLineIndex(s, s2);
            if (n != -1) {
                ConfigStore.lines.removeElementAt(n);
            }
            if (vector2.size() == 0) {
                // Removing the last key removes the section too; with autosave on, this saves once
                // inside removeSection and once more below.
                removeSection(s);
            }
            if (ConfigStore.autoSave) {
                save();
            }
        }
    }

    public static void removeSection(final String s) {
        final int index = ConfigStore.sections.indexOf(s);
        if (index == -1) {
            return;
        }
        ConfigStore.sectionValues.removeElementAt(index);
        ConfigStore.sectionKeys.removeElementAt(index);
        ConfigStore.sections.removeElementAt(index);
        final int n2 = findSectionLine(s);
        final int sectionEnd = findSectionEnd(n2);
        // Removes at n2 on every pass because each removal shifts the following lines up; a header
        // at 4 with end 7 takes three removals at index 4.
        for (int n3 = n2; n3 < sectionEnd; ++n3) {
            ConfigStore.lines.removeElementAt(n2);
        }
        if (ConfigStore.autoSave) {
            save();
        }
    }

    // Writes all lines to a temporary file, then replaces the original with it.
    public static void save() {
        File file = null;
        try {
            // Writes to a sibling file first, and an IOException returns before the original is
            // touched.
            file = new File(ConfigStore.filePath + decodeString(""));
            final DataOutputStream dataOutputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            for (int n = 0; n < ConfigStore.lines.size(); ++n) {
                final RailFenceCipher railFenceCipher = new RailFenceCipher();
                final String key = "";
                final String zigzagEncode = railFenceCipher.zigzagEncode((String) ConfigStore.lines.elementAt(n), key);
                // Each line is encoded on its own and followed by a system property value.
                dataOutputStream.writeBytes(zigzagEncode + System.getProperty(decodeString("")));
                dataOutputStream.flush();
            }
            dataOutputStream.close();
        } catch (IOException ex) {
            if (PMConf.debugEnabled) {
                System.out.println(decodeString("") + ex.getMessage());
            }
            return;
        }
        final File file2 = new File(ConfigStore.filePath);
        final boolean exists = file2.exists();
        if (exists) {
            // The original is deleted before the rename because renameTo does not replace an
            // existing file on every platform; neither call's result is checked.
            file2.delete();
        }
        file.renameTo(new File(ConfigStore.filePath));
    }

    protected void finalize() {
        // Saves when the garbage collector finalizes an instance, which has no guaranteed timing.
        save();
    }

    // XOR-decodes an embedded string with a repeating five-value key.
    private static String decodeString(final String s) {
        // XOR is applied to a copy of the characters, so the length is kept and decoding twice
        // gives back the input.
        final char[] charArray = s.toCharArray();
        for (int i = 0; i < charArray.length; ++i) {
            charArray[i] ^= switch (i % 5) {
            case 0 ->
                93;
            case 1 ->
                46;
            case 2 ->
                19;
            case 3 ->
                41;
            default ->
                12;
            };
        }
        return new String(charArray);
    }
}
