// Stand-in for the QSM host's qlc.qsm.lang.LangResourceWrapper (no registry serves the
// host program). Written from the callers: reads the language texts ("[section]" / "key=value" files) in the
// LangConf's folder, having the LangConf write its files first when the folder holds none, and hands out the
// texts of a section as a FreeMarker SimpleHash or a Hashtable.
package qlc.qsm.lang;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;

import freemarker.template.SimpleHash;
import qlc.qsm.util.IniFile;

public class LangResourceWrapper
{
  private final LangConf conf;

  public LangResourceWrapper (LangConf conf)
  {
    this.conf = conf;
  }

  /** texts of the section, keyed by name */
  public Hashtable getAllResourcesHash (String section)
  {
    Hashtable<String, String> h = new Hashtable<String, String> ();
    IniFile[] files = load ();
    for (int i = 0; i < files.length; i++)
    {
      String[] keys = files[i].getVariables (section);
      for (int k = 0; k < keys.length; k++)
        h.put (keys[k], files[i].getValue (section, keys[k]));
    }
    return h;
  }

  /** texts of the section for a template */
  public SimpleHash getAllResources (String section)
  {
    return toHash (getAllResourcesHash (section));
  }

  /** texts of every section for a template */
  public SimpleHash getAllResources ()
  {
    Hashtable<String, String> h = new Hashtable<String, String> ();
    IniFile[] files = load ();
    for (int i = 0; i < files.length; i++)
    {
      String[] sections = files[i].getSubjects ();
      for (int s = 0; s < sections.length; s++)
      {
        String[] keys = files[i].getVariables (sections[s]);
        for (int k = 0; k < keys.length; k++)
          h.put (keys[k], files[i].getValue (sections[s], keys[k]));
      }
    }
    return toHash (h);
  }

  private static SimpleHash toHash (Hashtable<String, String> h)
  {
    SimpleHash hash = new SimpleHash ();
    for (java.util.Map.Entry<String, String> e : h.entrySet ())
      hash.put (e.getKey (), e.getValue ());
    return hash;
  }

  /** the files of the LangConf's folder, written by the LangConf first when there are none */
  private IniFile[] load ()
  {
    File dir = new File (conf.getPropPath ());
    if (listFiles (dir).length == 0)
    {
      dir.mkdirs ();
      try
      {
        conf.createDisplayFile ();
        conf.createMessageFile ();
        conf.createLogFile ();
      }
      catch (IOException e)
      {
        System.err.println ("LangResourceWrapper: cannot write the language files in " + dir + ": " + e);
      }
    }
    File[] list = listFiles (dir);
    IniFile[] files = new IniFile[list.length];
    for (int i = 0; i < list.length; i++)
    {
      files[i] = new IniFile (list[i].getPath ());
      try
      {
        files[i].loadFile ();
      }
      catch (IOException e)
      {
        System.err.println ("LangResourceWrapper: cannot read " + list[i] + ": " + e);
      }
    }
    return files;
  }

  private static File[] listFiles (File dir)
  {
    File[] all = dir.listFiles (File::isFile);
    if (all == null)
      return new File[0];
    Arrays.sort (all);
    return all;
  }
}
