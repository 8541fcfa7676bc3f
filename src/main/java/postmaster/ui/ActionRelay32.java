/*
 * Forwards each action event unchanged to onSecondDayChanged on the TimesEditorPanel passed at
 * construction.
 */
package postmaster.ui;

class ActionRelay32 implements java.awt.event.ActionListener {
    private final TimesEditorPanel target;

    ActionRelay32(TimesEditorPanel target) {
        this.target = target;
    }

    public void actionPerformed(java.awt.event.ActionEvent evt) {
        target.onSecondDayChanged(evt);
    }
}
