/*
 * Keeps an in-memory copy of an INI-style settings file whose lines are stored encoded with
 * RailFenceCipher. readFile decodes every line and parseLines sorts them into three parallel
 * vectors: section names, a key vector per section and a value vector per section. Edits update
 * both that structured view and the raw line list, and save re-encodes the lines into a side file
 * that then replaces the original. All state is static, so every instance and every load call
 * share one file; the constructor or load must run before any accessor, since the vectors stay
 * null until readFile runs.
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

public class IniFile2
{
   /**
    * Decoded, trimmed file lines in file order; this is the text that save writes back, so edits
    * must reach it as well as the vectors below.
    */
   protected static Vector lines;
   /**
    * Index i here pairs with element i of sectionKeys and sectionValues, and within those a key's
    * index matches its value's index; each add or remove below touches all of them together.
    */
   protected static Vector sectionNames;
   protected static Vector sectionKeys;
   protected static Vector sectionValues;
   protected static String  filePath;
   /**
    * When true, putValue, removeKey and removeSection each call save right after changing state.
    */
   protected static boolean autoSave = false;
   
   
   
   public IniFile2 (String iniFilePath)
   {
      this(iniFilePath, false);
   }
   public IniFile2 (String iniFilePath, boolean autoSave)
   {
      // Although set through this, the field is static, so a later constructor or load call
      // replaces the settings for every holder.
      this.autoSave = autoSave;
      filePath = iniFilePath;
      // When the file cannot be created the method returns before readFile, so the vectors keep
      // whatever an earlier load left, or stay null on first use.
      if (!new File(iniFilePath).exists())
      {
         boolean created = createFile();
         if (!created)
            return;
      }
      
      this.readFile();
      this.parseLines();
   }
   
   /**
    * Static counterpart of the two-argument constructor, with the same create, read and parse
    * order.
    */
   public static void load (String iniFilePath, boolean autoSave)
   {
      IniFile2.autoSave = autoSave;
      IniFile2.filePath = iniFilePath;
      if (!new File(iniFilePath).exists())
      {
         boolean created = createFile();
         if (!created)
            return;
      }
      
      readFile();
      parseLines();
   }
   
   public static void readFile ()
   {
      // All four vectors are replaced before reading, so a second load drops any edits not yet
      // saved.
      lines = new Vector();
      sectionNames = new Vector();
      sectionKeys = new Vector();
      sectionValues = new Vector();
      try
      {
         File f = null;
         f = new File(filePath);
         BufferedReader bf = null;
         try
         {
            // If opening fails the error is dropped here and bf stays null; the first readLine
            // then throws into the outer handler, leaving the vectors empty.
            bf = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
         }
         catch (Exception e) {}
         String line = "";
         String decodedText = new String();
         RailFenceCipher tRailFenceCipher = new RailFenceCipher();
         for (;;)
         {
            line = bf.readLine();
            if (line == null)
               break;
            String decodedLine = tRailFenceCipher.zigzagDecode(line, "");
            lines.addElement(decodedLine.trim());
            
         }
         bf.close();
         bf = null;
      }
      catch (Exception e)
      {
         if (PMConf.debugEnabled)
            System.out.println(unscramble("") + e.getMessage());
      }
   }
   
   /**
    * Writes one encoded string built from a fixed prefix, the path and a system property, with no
    * line terminator; returns false on any IOException.
    */
   protected static boolean createFile ()
   {
      try
      {
         DataOutputStream fos = new DataOutputStream(new FileOutputStream(filePath));
         String uniqueData = unscramble("") + filePath
                               + System.getProperty(unscramble(""));
         RailFenceCipher tRailFenceCipher = new RailFenceCipher();
         String key = new String("");
         String dataToWrite = new String();
         dataToWrite = tRailFenceCipher.zigzagEncode(uniqueData, key);
         fos.writeBytes(dataToWrite);
         fos.close();
         return true;
      }
      catch (IOException e)
      {
         if (PMConf.debugEnabled)
            System.out.println(unscramble("") + e.getMessage());
         return false;
      }
   }
   
   /**
    * Header lines set the current section, key lines are filed under it, and all other lines are
    * skipped; a key line before any header gets a null section, which storeValue rejects.
    */
   protected static void parseLines ()
   {
      String line = null;
      boolean nameLine = false;
      boolean keyLine = false;
      String currentSection = null;
      for (int i = 0; i < lines.size(); i++)
      {
         line = (String) lines.elementAt(i);
         nameLine = isSection(line);
         if (nameLine)
         {
            // Drops exactly one character from each end, so a six-character header yields its four
            // inner characters as the section name.
            currentSection = line.substring(1, line.length() - 1);
         }
         else
         {
            keyLine = isKeyLine(line);
            if (keyLine)
               parseLine(currentSection, line);
         }
      }
   }
   
   /**
    * Splits at the first separator and skips one character after it for the value; a line whose
    * key or value comes out empty is not stored, and nothing is written back to lines because the
    * line is already there.
    */
   protected static boolean parseLine (String sectionName, String line)
   {
      int pos = line.indexOf("");
      String key = line.substring(0, pos);
      String value = line.substring(pos + 1, line.length());
      if (value.length() != 0 && key.length() != 0)
         return storeValue(sectionName, key, value, false);
      else
         return false;
   }
   
   public static boolean putValue (String sectionName, String key, String value)
   {
      boolean result = storeValue(sectionName, key, value, true);
      if (autoSave)
         save();
      return result;
   }
   
   /**
    * Returns false for a null or empty section or key. A new section gets a name, an empty key
    * vector and an empty value vector at the same index, so later indexOf lookups line up.
    */
   protected static boolean storeValue (String sectionName, String key,
         String value, boolean invokeUpdateLine)
   {
      if (sectionName != null && sectionName.length() != 0)
      {
         if (key != null && key.length() != 0)
            ;
         else
            return false;
      }
      else
      {
         return false;
      }
      if (!sectionNames.contains(sectionName))
      {
         sectionNames.addElement(sectionName);
         sectionKeys.addElement(new Vector());
         sectionValues.addElement(new Vector());
      }
      int sectionIndex = sectionNames.indexOf(sectionName);
      Vector keysForSection = (Vector) sectionKeys.elementAt(sectionIndex);
      Vector valuesForSection = (Vector) sectionValues.elementAt(sectionIndex);
      if (!keysForSection.contains(key))
      {
         keysForSection.addElement(key);
         valuesForSection.addElement(value);
      }
      // For a new key this rewrites the value just appended; for an existing key it replaces it,
      // so when a file repeats a key the last line read wins.
      valuesForSection.setElementAt(value, keysForSection.indexOf(key));
      // Only putValue passes true; parsing passes false because the line already exists.
      if (invokeUpdateLine)
      {
         updateLine(sectionName, key, value);
      }
      return true;
   }
   
   protected static boolean isSection (String line)
   {
      return line.startsWith("") && line.endsWith("");
   }
   
   protected static void updateLine (String sectionName, String key, String value)
   {
      int secLineIndex = findSectionLine(sectionName);
      int nextSecLineIndex;
      // A missing header is appended at the end of the file, so the new key line follows it.
      if (secLineIndex == -1)
      {
         addLine(sectionName);
         secLineIndex = lines.size() - 1;
      }
      nextSecLineIndex = findNextSection(secLineIndex);
      // Searches from the header up to the insertion point, which covers the section's key lines;
      // an absent key is inserted right after the last of them.
      int keyLineIndex = indexOfLinePrefix(key, secLineIndex, nextSecLineIndex);
      if (keyLineIndex == -1)
      {
         lines.insertElementAt(key + ""
                                  + value, nextSecLineIndex);
         return;
      }
      lines.setElementAt(key + "" + value,
            keyLineIndex);
   }
   
   protected static int findLineIndex (String section, String key)
   {
      int sectionIndex = findSectionLine(section);
      int nextSectionIndex = findNextSection(sectionIndex);
      return indexOfLinePrefix(key, sectionIndex, nextSectionIndex);
   }
   
   protected static int indexOfLinePrefix (String prefix,
         int beginIndex, int endIndex)
   {
      // Returns the first line in [beginIndex, endIndex) that starts with the prefix followed by
      // the separator, or -1.
      for (int i = beginIndex; i < endIndex; i++)
      {
         String line = (String) lines.elementAt(i);
         if (line.startsWith(prefix + ""))
            return i;
      }
      return -1;
   }
   
   // Returns the index just after the last key line of the section
   // that starts at secLineIndex.
   protected static int findNextSection (int secLineIndex)
   {
      // Example: lines header A, key K, a line that is neither key nor header, header B, with
      // secLineIndex 0. K moves insertIndex to 2, the plain line leaves it there and header B
      // returns 2, so a new key goes between K and that plain line.
      int insertIndex = secLineIndex + 1;
      if (secLineIndex >= lines.size())
         return lines.size();
      for (int i = secLineIndex + 1; i < lines.size(); i++)
      {
         if (isKeyLine((String) lines.elementAt(i)))
            insertIndex = i + 1;
         if (isSection((String) lines.elementAt(i)))
            return insertIndex;
      }
      return insertIndex;
   }
   
   /**
    * Wraps the name in the same markers findSectionLine compares against, so the new header can be
    * found again.
    */
   protected static void addLine (String section)
   {
      String newLine = "" + section + "";
      lines.addElement(newLine);
   }
   
   protected static int findSectionLine (String section)
   {
      // Only a whole-line exact match counts, and the first matching line wins.
      String searchSection = "" + section + "";
      for (int i = 0; i < lines.size(); i++)
      {
         if (searchSection.equals(lines.elementAt(i)))
            return i;
      }
      return -1;
   }
   
   protected static boolean isKeyLine (String line)
   {
      return line.indexOf("") != -1 && !line.startsWith("");
   }
   
   public static Vector getLines ()
   {
      // The returned copy is shallow: adding or removing elements on it leaves the stored list
      // alone.
      return (Vector) lines.clone();
   }
   
   public static String[] getSections ()
   {
      String[] result = new String[sectionNames.size()];
      sectionNames.copyInto(result);
      return result;
   }
   
   public static String[] getKeys (String section)
   {
      int sectionIndex = sectionNames.indexOf(section);
      if (sectionIndex != -1)
      {
         Vector keysV = (Vector) sectionKeys.elementAt(sectionIndex);
         String[] keys = new String[keysV.size()];
         keysV.copyInto(keys);
         return keys;
      }
      else
         return new String[0];
   }
   
   /**
    * Unlike getKeys, this returns the stored vector itself, so a caller that changes it alters the
    * class state and must keep it aligned with the matching values vector.
    */
   public static Vector getKeyList (String section)
   {
      Vector emptyVector = new Vector();
      int sectionIndex = sectionNames.indexOf(section);
      if (sectionIndex != -1)
      {
         Vector keysV = (Vector) sectionKeys.elementAt(sectionIndex);
         return keysV;
      }
      else
         return emptyVector;
   }
   
   /**
    * An unknown section or key yields an empty string rather than null.
    */
   public static String getValue (String sectionName, String key)
   {
      int sectionIndex = sectionNames.indexOf(sectionName);
      if (sectionIndex == -1)
         return "";
      Vector values = (Vector) sectionValues.elementAt(sectionIndex);
      Vector keysForSection = (Vector) sectionKeys.elementAt(sectionIndex);
      int keyIndex = keysForSection.indexOf(key);
      if (keyIndex != -1)
         return (String) values.elementAt(keyIndex);
      else
         return "";
   }
   
   
   public static void removeKey (String sectionName, String key)
   {
      int sectionIndex = sectionNames.indexOf(sectionName);
      if (sectionIndex == -1)
         return;
      Vector values = (Vector) sectionValues.elementAt(sectionIndex);
      Vector keysForSection = (Vector) sectionKeys.elementAt(sectionIndex);
      int keyIndex = keysForSection.indexOf(key);
      if (keyIndex != -1)
      {
         values.removeElementAt(keyIndex);
         keysForSection.removeElementAt(keyIndex);
         // The header is still in lines at this point, so the key line can be found and removed
         // before the section may be dropped.
         int lineIndex = findLineIndex(sectionName, key);
         if (lineIndex != -1)
            lines.removeElementAt(lineIndex);
         // A section left with no keys is removed too, header line included.
         if (keysForSection.size() == 0)
            removeSection(sectionName);
         if (autoSave)
            save();
      }
   }
   
   public static void removeSection (String sectionName)
   {
      int sectionIndex = sectionNames.indexOf(sectionName);
      if (sectionIndex == -1)
         return;
      sectionValues.removeElementAt(sectionIndex);
      sectionKeys.removeElementAt(sectionIndex);
      sectionNames.removeElementAt(sectionIndex);
      int sectionLineIndex = findSectionLine(sectionName);
      int nextSectionLineIndex = findNextSection(sectionLineIndex);
      for (int i = sectionLineIndex; i < nextSectionLineIndex; i++)
      {
         // Each removal shifts the following lines down, so deleting at the same index repeatedly
         // clears the header through its last key line; a trailing line after the last key stays.
         lines.removeElementAt(sectionLineIndex);
      }
      if (autoSave)
         save();
   }
   
   public static void save ()
   {
      File destination = null;
      try
      {
         // Lines go to a side file first; on an IOException the method returns before the original
         // is deleted.
         destination = new File(filePath + unscramble(""));
         DataOutputStream fos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(destination)));
         for (int i = 0; i < lines.size(); i++)
         {
            RailFenceCipher tRailFenceCipher = new RailFenceCipher();
            String key = new String("");
            String dataToBeWritten = new String();
            dataToBeWritten=(String)lines.elementAt(i);
            String eline = tRailFenceCipher.zigzagEncode(dataToBeWritten, key);
            // Each encoded line is followed by the string read from a system property.
            fos.writeBytes(eline + System.getProperty(unscramble("")));
            fos.flush();
         }
         fos.close();
      }
      catch (IOException e)
      {
         if (PMConf.debugEnabled)
            System.out.println(unscramble("") + e.getMessage());
         return;
      }
      File file = new File(filePath);
      boolean exists = file.exists();
      if (exists)
         file.delete();
      destination.renameTo(new File(filePath));
   }
   
   /**
    * Runs save when an instance is collected; because the state is static it writes whatever file
    * state is current at that moment.
    */
   protected void finalize ()
   {
      this.save();
   }
   
   // Reverses the XOR obfuscation applied to embedded strings.
   private static String unscramble (String scrambled)
   {
      // The XOR constant repeats every five characters, so for example index 7 uses the case 2
      // constant; applying the same XOR again gives back the input.
      char[] chars = scrambled.toCharArray();
      int l = chars.length;
      for (int i = 0; i < l; i++)
      {
         switch (i % 5)
         {
            case 0:
               chars[i] = (char) (chars[i] ^ 'C');
               break;
            case 1:
               chars[i] = (char) (chars[i] ^ '\b');
               break;
            case 2:
               chars[i] = (char) (chars[i] ^ 'L');
               break;
            case 3:
               chars[i] = (char) (chars[i] ^ 'q');
               break;
            default:
               chars[i] = (char) (chars[i] ^ 't');
         }
      }
      return new String(chars);
   }
   
   
   
}
