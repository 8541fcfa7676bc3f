// Stand-in for the QSM host's class qlc.qsm.license.LicenseException (a checked licence violation); not part of PostMaster.
package qlc.qsm.license;

public class LicenseException extends Exception {
    public LicenseException() {
        super();
    }
}
