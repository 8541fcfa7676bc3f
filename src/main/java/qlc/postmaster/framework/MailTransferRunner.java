/*
 * Runnable that passes each run call to runTransfer on the MailTransfer given at construction.
 */
package qlc.postmaster.framework;

class MailTransferRunner implements Runnable {
    private final MailTransfer transfer;

    MailTransferRunner(MailTransfer transfer) {
        this.transfer = transfer;
    }

    public void run() {
        transfer.runTransfer();
    }
}
