/*
 * Forwards each action event unchanged to launchLicenseDialog on the MainFrame it was built with.
 */
package postmaster.ui;

class ActionRelay20 implements java.awt.event.ActionListener {
    private final MainFrame target;

    ActionRelay20(MainFrame target) {
        this.target = target;
    }

    public void actionPerformed(java.awt.event.ActionEvent evt) {
        target.launchLicenseDialog(evt);
    }
}
