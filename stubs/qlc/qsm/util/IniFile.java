// Stand-in for the QSM host's qlc.qsm.util.IniFile (no registry serves the host program).
// Written from the callers: a "[section]" / "key=value" file held in memory. The constructor reads nothing:
// loadFile() reads the file, saveFile() writes what is held.
package qlc.qsm.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

public class IniFile
{
  private final String path;
  private final LinkedHashMap<String, LinkedHashMap<String, String>> sections =
      new LinkedHashMap<String, LinkedHashMap<String, String>> ();

  public IniFile (String path)
  {
    this.path = path;
  }

  /** replaces what is held by the file's sections and values */
  public synchronized void loadFile () throws IOException
  {
    sections.clear ();
    try (BufferedReader in = new BufferedReader (new InputStreamReader (new FileInputStream (path), "UTF-8")))
    {
      LinkedHashMap<String, String> current = null;
      String line;
      while ((line = in.readLine ()) != null)
      {
        String t = line.trim ();
        if (t.length () == 0 || t.startsWith (";") || t.startsWith ("#"))
          continue;
        if (t.startsWith ("[") && t.endsWith ("]"))
        {
          current = section (t.substring (1, t.length () - 1), true);
          continue;
        }
        if (current == null)
          continue;
        int eq = t.indexOf ('=');
        if (eq < 0)
          current.put (t, "");
        else
          current.put (t.substring (0, eq).trim (), t.substring (eq + 1).trim ());
      }
    }
  }

  /** writes every section and value to the file (an unwritable file is reported on stderr) */
  public synchronized void saveFile ()
  {
    File f = new File (path).getAbsoluteFile ();
    if (f.getParentFile () != null && !f.getParentFile ().isDirectory ())
      f.getParentFile ().mkdirs ();
    try (PrintWriter out = new PrintWriter (new OutputStreamWriter (new FileOutputStream (f), "UTF-8")))
    {
      for (Map.Entry<String, LinkedHashMap<String, String>> s : sections.entrySet ())
      {
        out.println ("[" + s.getKey () + "]");
        for (Map.Entry<String, String> v : s.getValue ().entrySet ())
          out.println (v.getKey () + "=" + v.getValue ());
        out.println ();
      }
      if (out.checkError ())
        System.err.println ("IniFile: cannot write " + path);
    }
    catch (IOException e)
    {
      System.err.println ("IniFile: cannot write " + path + ": " + e.getMessage ());
    }
  }

  /** the value, "" when the section or key is missing */
  public synchronized String getValue (String section, String key)
  {
    LinkedHashMap<String, String> s = section (section, false);
    String v = (s == null) ? null : s.get (key);
    return (v == null) ? "" : v;
  }

  public boolean getValueAsBoolean (String section, String key)
  {
    return Boolean.valueOf (getValue (section, key)).booleanValue ();
  }

  /** @throws NumberFormatException when the value is missing or not a number */
  public int getValueAsInt (String section, String key)
  {
    return Integer.parseInt (getValue (section, key));
  }

  /** @throws NumberFormatException when the value is missing or not a number */
  public float getValueAsFloat (String section, String key)
  {
    return Float.parseFloat (getValue (section, key));
  }

  public synchronized void setValue (String section, String key, String value)
  {
    section (section, true).put (key, (value == null) ? "" : value);
  }

  public void setValue (String section, String key, int value)
  {
    setValue (section, key, String.valueOf (value));
  }

  public void setValue (String section, String key, boolean value)
  {
    setValue (section, key, String.valueOf (value));
  }

  public void setValue (String section, String key, float value)
  {
    setValue (section, key, String.valueOf (value));
  }

  /** names of the sections, in file order */
  public synchronized String[] getSubjects ()
  {
    return sections.keySet ().toArray (new String[0]);
  }

  /** keys of a section, in file order; none when the section is missing */
  public synchronized String[] getVariables (String section)
  {
    LinkedHashMap<String, String> s = section (section, false);
    return (s == null) ? new String[0] : s.keySet ().toArray (new String[0]);
  }

  public synchronized void deleteSubject (String section)
  {
    sections.remove (section);
  }

  private LinkedHashMap<String, String> section (String name, boolean create)
  {
    LinkedHashMap<String, String> s = sections.get (name);
    if (s == null && create)
    {
      s = new LinkedHashMap<String, String> ();
      sections.put (name, s);
    }
    return s;
  }
}
