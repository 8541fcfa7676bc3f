package qlc.postmaster.util.session;

/**
 * A conversion of the preference tree (PostmasterConfig.loadTree), opened on the
 * path its caller derives from the configuration key.
 */
public class ConversionSession
{
  public ConversionSession(String path)
  {
  }
}
