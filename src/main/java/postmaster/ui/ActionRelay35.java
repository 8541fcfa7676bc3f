/*
 * Forwards each action event unchanged to onSave on the TimesEditorPanel it was built with.
 */
package postmaster.ui;

class ActionRelay35 implements java.awt.event.ActionListener {
    private final TimesEditorPanel target;

    ActionRelay35(TimesEditorPanel target) {
        this.target = target;
    }

    public void actionPerformed(java.awt.event.ActionEvent evt) {
        target.onSave(evt);
    }
}
