// Stand-in for the QSM host's qlc.qsm.lang.LangConf (no registry serves the host program).
// Written from the callers (ui/avac/lang/AVACLangConf implements it): where an application's language files are,
// and how the application writes them when they are missing.
package qlc.qsm.lang;

import java.io.IOException;

public interface LangConf
{
  /** folder of the language files, ending with the file separator */
  String getPropPath ();

  void createDisplayFile () throws IOException;

  void createMessageFile () throws IOException;

  void createLogFile () throws IOException;
}
