/*
 * Forwards each action event unchanged to onRemove on the TimesEditorPanel it was built with.
 */
package postmaster.ui;

class ActionRelay33 implements java.awt.event.ActionListener {
    private final TimesEditorPanel target;

    ActionRelay33(TimesEditorPanel target) {
        this.target = target;
    }

    public void actionPerformed(java.awt.event.ActionEvent evt) {
        target.onRemove(evt);
    }
}
