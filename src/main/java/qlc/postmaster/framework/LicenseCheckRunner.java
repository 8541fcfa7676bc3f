/*
 * Runnable that, on each run, builds a new LicenseClient and calls connectAndVerify on it.
 */
package qlc.postmaster.framework;

import qlc.postmaster.license.LicenseClient;

class LicenseCheckRunner implements Runnable {
    private final MailTransfer transfer;

    LicenseCheckRunner(MailTransfer transfer) {
        this.transfer = transfer;
    }

    public void run() {
        new LicenseClient().connectAndVerify();
    }
}
