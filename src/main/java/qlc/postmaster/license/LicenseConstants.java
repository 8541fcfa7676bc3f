/*
 * Declares two string constants shared through the interface.
 */
package qlc.postmaster.license;

public abstract interface LicenseConstants
{
  public static final String creator = "";
  public static final String emailInvalid = "";
}
