// Stand-in for the virus-scanning engine of the anti-virus add-on (the type of
// AntiVirusAttachmentControl.myScanner): outside code that no registry serves.
// It has no virus definitions and finds nothing: it reports no definition date
// and no engine version.
package scanengine;

public class VirusScanner
{
  /** date of the loaded virus definitions; "" as none are loaded */
  public String GetScanDefDate()
  {
    return "";
  }

  /** version of the engine; "" as there is no engine */
  public String GetEngineVersion()
  {
    return "";
  }
}
