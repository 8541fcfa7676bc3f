/*
 * Keeps an INI-style configuration in memory, backed by a file whose lines each pass through
 * RailFenceCipher's zigzag encode and decode. All state is static: a list of text lines plus
 * parallel vectors of section names and per-section key and value vectors, so every instance and
 * the static open method share one store. Opening reads and decodes the lines, then parseLines
 * builds the section tables. setValue and the remove methods update both the tables and the line
 * list, and save writes the encoded lines to a side file before replacing the original. Many steps
 * branch on INIConverter.mode, and mode 0 takes the full search-and-insert paths.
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

/**
 * Every member is static, so constructing a second IniStore replaces the file path, auto-save flag
 * and parsed contents seen by all callers.
 */
public class IniStore
{
  /**
   * Decoded, trimmed text lines in file order; save writes exactly these, so every edit must be
   * mirrored here as well as in the tables below.
   */
  protected static Vector lines;
  /**
   * Index i here matches index i in sectionKeys and sectionValues, whose elements are Vectors of
   * keys and values kept in the same order.
   */
  protected static Vector sections;
  protected static Vector sectionKeys;
  protected static Vector sectionValues;
  protected static String filePath;
  /**
   * When true, setValue, removeValue and removeSection call save after each change.
   */
  protected static boolean autoSave = false;

  public IniStore(String filePath)
  {
    this(filePath, false);
  }

  /**
   * The shared path and flag are set before reading; a missing file is created first, and if
   * creation fails the previous tables stay in place.
   */
  public IniStore(String filePath, boolean autoSave)
  {
    IniStore.autoSave = autoSave;
    IniStore.filePath = filePath;
    if(!(new File(filePath)).exists() && !createFile())
      return;
    readLines();
    parseLines();
  }

  public static void open(String filePath, boolean autoSave)
  {
    IniStore.autoSave = autoSave;
    IniStore.filePath = filePath;
    if(!(new File(filePath)).exists() && !createFile())
    {
      return;
    } else
    {
      readLines();
      parseLines();
      return;
    }
  }

  /**
   * All four tables are reset here, so parseLines must follow to rebuild the sections from the
   * fresh lines.
   */
  public static void readLines()
  {
    int mode = INIConverter.mode;
    lines = new Vector();
    sections = new Vector();
    sectionKeys = new Vector();
    sectionValues = new Vector();
    try
    {
      File file = new File(filePath);
      // If opening fails the reader stays null, readLine then throws, and the outer catch leaves
      // the tables empty.
      BufferedReader reader = null;
      try
      {
        reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
      }
      catch(Exception exception) { }
      String key = "";
      RailFenceCipher cipher = new RailFenceCipher();
      // With mode 0 the loop runs until end of file; any other mode makes a single pass and reads
      // only the first line.
      do
      {
        String encoded = reader.readLine();
        if(encoded != null)
        {
          String line = cipher.zigzagDecode(encoded, key);
          // Lines are trimmed, so leading indentation is dropped and save writes them back without
          // it.
          lines.addElement(line.trim());
        } else
        if(mode == 0 || mode == 0)
        {
          break;
        }
      } while(mode == 0);
      reader.close();
    }
    catch(Exception e)
    {
      if(PMConf.debugEnabled)
        System.out.println((new StringBuffer()).append(decodeString("")).append(e.getMessage()).toString());
    }
  }

  /**
   * Writes one encoded first line built from the path and a system property, returning false when
   * the stream cannot be opened or written.
   */
  protected static boolean createFile()
  {
    try
    {
      DataOutputStream stream = new DataOutputStream(new FileOutputStream(filePath));
      RailFenceCipher cipher = new RailFenceCipher();
      String key = new String("");
      stream.writeBytes(cipher.zigzagEncode((new StringBuffer()).append(decodeString("")).append(filePath).append(System.getProperty(decodeString(""))).toString(), key));
      stream.close();
      return true;
    }
    catch(IOException e)
    {
      if(PMConf.debugEnabled)
        System.out.println((new StringBuffer()).append(decodeString("")).append(e.getMessage()).toString());
      return false;
    }
  }

  /**
   * Lines before the first header carry a null section and store rejects them. In mode 0 header
   * lines set the current section and key lines go to parseEntry; in other modes only the header
   * test decides, and currentSection stays null.
   */
  protected static void parseLines()
  {
    int mode = INIConverter.mode;
    String currentSection = null;
    String line = null;
    for(int i = 0; i < lines.size(); i++)
    {
      line = (String)lines.elementAt(i);
      boolean isEntry = isSectionHeader(line);
      if(mode == 0)
      {
        if(isEntry)
        {
          currentSection = line.substring(1, line.length() - 1);
          continue;
        }
        isEntry = isKeyLine(line);
      }
      if(isEntry)
        parseEntry(currentSection, line);
    }

  }

  /**
   * Text before the separator position becomes the key and text after it the value; an entry with
   * an empty key or an empty value is skipped.
   */
  protected static boolean parseEntry(String section, String entry)
  {
    int i = entry.indexOf("");
    String key = entry.substring(0, i);
    String value = entry.substring(i + 1, entry.length());
    if(value.length() == 0 || key.length() == 0)
      return false;
    else
      return store(section, key, value, false);
  }

  /**
   * Returns false and changes nothing when the section or key is null or empty.
   */
  public static boolean setValue(String section, String key, String value)
  {
    boolean stored = store(section, key, value, true);
    if(autoSave)
      save();
    return stored;
  }

  /**
   * A new section gets empty key and value vectors appended together so the three vectors keep
   * matching indexes. A repeated key in the file keeps its last value: a first entry adds key a
   * with value 1 at index 0, a second sets index 0 to 2. Only setValue passes addLines true,
   * because parsed lines already exist.
   */
  protected static boolean store(String section, String key, String value, boolean addLines)
  {
    if(section == null || section.length() == 0 || key == null || key.length() == 0)
      return false;
    if(!sections.contains(section))
    {
      sections.addElement(section);
      sectionKeys.addElement(new Vector());
      sectionValues.addElement(new Vector());
    }
    int i = sections.indexOf(section);
    Vector keys = (Vector)sectionKeys.elementAt(i);
    Vector values = (Vector)sectionValues.elementAt(i);
    if(!keys.contains(key))
    {
      keys.addElement(key);
      values.addElement(value);
    }
    values.setElementAt(value, keys.indexOf(key));
    if(addLines)
      updateLine(section, key, value);
    return true;
  }

  protected static boolean isSectionHeader(String s)
  {
    return s.startsWith("") && s.endsWith("");
  }

  /**
   * In mode 0 a missing section gets a header line appended at the end of the list. The key line
   * then replaces the existing one or is inserted at the section's end. With header S at 0, a key
   * at 1 and header T at 2, endOfSection(0) gives 2, so the new key lands ahead of T's header.
   */
  protected static void updateLine(String section, String key, String value)
  {
    int mode = INIConverter.mode;
    int sectionLine = indexOfSection(section);
    int end = sectionLine;
    if(mode == 0)
    {
      if(end == -1)
      {
        appendLine(section);
        sectionLine = lines.size() - 1;
      }
      end = endOfSection(sectionLine);
    }
    int keyLine = findLineWithPrefix(key, sectionLine, end);
    if(mode == 0)
    {
      if(keyLine == -1)
      {
        lines.insertElementAt((new StringBuffer()).append(key).append("").append(value).toString(), end);
        return;
      }
    }
    lines.setElementAt((new StringBuffer()).append(key).append("").append(value).toString(), keyLine);
  }

  /**
   * Called by removeValue after the key has left the tables but while its line and section header
   * still exist.
   */
  protected static int findLine(String section, String key)
  {
    int i = indexOfSection(section);
    return findLineWithPrefix(key, i, endOfSection(i));
  }

  /**
   * In mode 0 this scans the range from startPos up to but not including endPos and returns the
   * first matching index or -1. Other modes test only line startPos and return 1 or 0, not an
   * index.
   */
  protected static int findLineWithPrefix(String prefix, int startPos, int endPos)
  {
    int mode = INIConverter.mode;
    if(mode != 0)
      return ((String)lines.elementAt(startPos)).startsWith((new StringBuffer()).append(prefix).append("").toString()) ? 1 : 0;
    for(int i = startPos; i < endPos; i++)
    {
      if(((String)lines.elementAt(i)).startsWith((new StringBuffer()).append(prefix).append("").toString()))
        return i;
    }
    return -1;
  }

  protected static void appendLine(String section)
  {
    lines.addElement((new StringBuffer()).append("").append(section).append("").toString());
  }

  protected static int indexOfSection(String section)
  {
    int mode = INIConverter.mode;
    String header = (new StringBuffer()).append("").append(section).append("").toString();
    if(mode != 0)
      return header.equals(lines.elementAt(0)) ? 1 : 0;
    for(int i = 0; i < lines.size(); i++)
    {
      if(header.equals(lines.elementAt(i)))
        return i;
    }
    return -1;
  }

  // Returns the index just past the last key line of the section that starts at startLine.
  protected static int endOfSection(int startLine)
  {
    // Starting at startLine + 1 makes a section without keys end just after its header, so the
    // first inserted key follows the header.
    int end = startLine + 1;
    // A start at or past the end returns lines.size(), the append position.
    if(startLine >= lines.size())
      return lines.size();
    for(int i = startLine + 1; i < lines.size(); i++)
    {
      if(isKeyLine((String)lines.elementAt(i)))
        end = i + 1;
      // Non-key lines after the section's last key are not inside the range, so removeSection
      // leaves them in place.
      if(isSectionHeader((String)lines.elementAt(i)))
        break;
    }

    return end;
  }

  /**
   * Both parseLines and endOfSection use this test, so changing it moves section boundaries as
   * well as changing which lines are parsed.
   */
  protected static boolean isKeyLine(String s)
  {
    return s.indexOf("") != -1 && !s.startsWith("");
  }

  /**
   * Vector.clone is shallow: callers get their own list of the same String elements.
   */
  public static Vector getLines()
  {
    return (Vector)lines.clone();
  }

  /**
   * Keys come back in insertion order; an unknown section yields an empty array rather than null.
   */
  public static String[] getKeys(String section)
  {
    int i = sections.indexOf(section);
    if(i != -1)
    {
      Vector keys = (Vector)sectionKeys.elementAt(i);
      String names[] = new String[keys.size()];
      keys.copyInto(names);
      return names;
    } else
    {
      return new String[0];
    }
  }

  /**
   * An unknown section yields a fresh empty Vector. For a known one the store's own Vector is
   * returned, not a copy, so changing it changes the tables.
   */
  public static Vector getValues(String section)
  {
    Vector result = new Vector();
    int i = sections.indexOf(section);
    if(i != -1)
      result = (Vector)sectionKeys.elementAt(i);
    return result;
  }

  public static String[] getSections()
  {
    String names[] = new String[sections.size()];
    sections.copyInto(names);
    return names;
  }

  /**
   * A missing section or key returns the empty string, so a missing entry and an empty stored
   * value look the same.
   */
  public static String getValue(String section, String key)
  {
    String s = "";
    int i = sections.indexOf(section);
    if(i != -1)
    {
      Vector values = (Vector)sectionValues.elementAt(i);
      int j = ((Vector)sectionKeys.elementAt(i)).indexOf(key);
      if(j != -1)
        s = (String)values.elementAt(j);
    }
    return s;
  }

  public static void removeValue(String section, String key)
  {
    int i = sections.indexOf(section);
    if(i == -1)
      return;
    Vector values = (Vector)sectionValues.elementAt(i);
    Vector keys = (Vector)sectionKeys.elementAt(i);
    int j = keys.indexOf(key);
    if(j != -1)
    {
      values.removeElementAt(j);
      keys.removeElementAt(j);
      int lineIndex = findLine(section, key);
      if(lineIndex != -1)
        lines.removeElementAt(lineIndex);
      // This must run after the line removal, because removeSection finds the section by its
      // header line.
      if(keys.size() == 0)
        removeSection(section);
      if(autoSave)
        save();
    }
  }

  /**
   * Table entries go first, then lines from the header up to endOfSection. Removing at start
   * repeatedly works because each removal shifts the next line into start: header 3 and keys 4–5
   * give end 6 and three removals at index 3.
   */
  public static void removeSection(String section)
  {
    int sectionIndex = sections.indexOf(section);
    if(sectionIndex == -1)
      return;
    sectionValues.removeElementAt(sectionIndex);
    sectionKeys.removeElementAt(sectionIndex);
    sections.removeElementAt(sectionIndex);
    int start = indexOfSection(section);
    int end = endOfSection(start);
    for(int i = start; i < end; i++)
      lines.removeElementAt(start);

    if(autoSave)
      save();
  }

  /**
   * Each line is encoded separately and written with a system-property suffix to a side file named
   * from filePath. On a write error the method returns before touching the original file.
   */
  public static void save()
  {
    int mode = INIConverter.mode;
    File file = null;
    try
    {
      // Write to a temporary file first, then replace the original.
      file = new File((new StringBuffer()).append(filePath).append(decodeString("")).toString());
      DataOutputStream stream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
      for(int i = 0; i < lines.size(); i++)
      {
        RailFenceCipher cipher = new RailFenceCipher();
        String key = new String("");
        String encoded = cipher.zigzagEncode((String)lines.elementAt(i), key);
        stream.writeBytes((new StringBuffer()).append(encoded).append(System.getProperty(decodeString(""))).toString());
        stream.flush();
      }

      stream.close();
    }
    catch(IOException e)
    {
      if(PMConf.debugEnabled)
        System.out.println((new StringBuffer()).append(decodeString("")).append(e.getMessage()).toString());
      return;
    }
    File target = new File(filePath);
    boolean exists = target.exists();
    // In other modes the new content stays in the side file and the file at filePath is left
    // unchanged.
    if(mode == 0)
    {
      if(exists)
        target.delete();
      file.renameTo(new File(filePath));
    }
  }

  /**
   * Saves the shared static state when any instance is collected, so a discarded instance writes
   * whatever the tables hold then, even after another file was opened.
   */
  protected void finalize()
  {
    save();
  }

  // Decodes an obfuscated string literal by XOR with a repeating five-character key.
  private static String decodeString(String s)
  {
    // Returning here keeps the do-while loop from reading chars[0] of an empty array.
    if (s.length() == 0) return s;
    char chars[] = s.toCharArray();
    int length = chars.length;
    int i = 0;
    do
    {
      char key;
      // The key character cycles with position; index 7, for instance, takes the i % 5 = 2 case.
      switch(i % 5)
      {
        case 0:
          key = '\035';
          break;

        case 1:
          key = ',';
          break;

        case 2:
          key = '\025';
          break;

        case 3:
          key = 'S';
          break;

        default:
          key = 'g';
          break;
      }
      // XOR with the same key restores the input, so applying this method twice returns the
      // original text.
      chars[i] = (char)(chars[i] ^ key);
      i++;
    } while(i < length);

    return new String(chars);
  }
}
