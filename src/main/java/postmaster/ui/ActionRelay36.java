/*
 * Forwards each action event unchanged to onReload on the TimesEditorPanel it was built with.
 */
package postmaster.ui;

class ActionRelay36 implements java.awt.event.ActionListener {
    private final TimesEditorPanel target;

    ActionRelay36(TimesEditorPanel target) {
        this.target = target;
    }

    public void actionPerformed(java.awt.event.ActionEvent evt) {
        target.onReload(evt);
    }
}
