/*
 * Forwards each action event unchanged to onModeSelected on the TimesEditorPanel passed at
 * construction.
 */
package postmaster.ui;

class ActionRelay30 implements java.awt.event.ActionListener {
    private final TimesEditorPanel target;

    ActionRelay30(TimesEditorPanel target) {
        this.target = target;
    }

    public void actionPerformed(java.awt.event.ActionEvent evt) {
        target.onModeSelected(evt);
    }
}
