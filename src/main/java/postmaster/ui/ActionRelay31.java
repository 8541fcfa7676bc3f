/*
 * Forwards each action event unchanged to onFirstDayChanged on the TimesEditorPanel passed at
 * construction.
 */
package postmaster.ui;

class ActionRelay31 implements java.awt.event.ActionListener {
    private final TimesEditorPanel target;

    ActionRelay31(TimesEditorPanel target) {
        this.target = target;
    }

    public void actionPerformed(java.awt.event.ActionEvent evt) {
        target.onFirstDayChanged(evt);
    }
}
