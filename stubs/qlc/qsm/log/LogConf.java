// Stand-in for the QSM host's qlc.qsm.log.LogConf (the host program is not served by
// any registry). Written from the callers: qlc.postmaster.util.DefinedLogConfig implements it.
package qlc.qsm.log;

public interface LogConf
{
  /** file in which the LogManager keeps its settings */
  String getXmlLogFilePath ();

  /** names of the logs the LogManager knows */
  String[] getDefinedLogs ();

  /** file of each defined log, same order as getDefinedLogs() */
  String[] getDefinedLogsPath ();

  /** name of the system log */
  String getDefinedSystemLog ();
}
