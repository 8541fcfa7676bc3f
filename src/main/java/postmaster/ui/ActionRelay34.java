/*
 * Forwards each action event unchanged to onAdd on the TimesEditorPanel it was built with.
 */
package postmaster.ui;

class ActionRelay34 implements java.awt.event.ActionListener {
    private final TimesEditorPanel target;

    ActionRelay34(TimesEditorPanel target) {
        this.target = target;
    }

    public void actionPerformed(java.awt.event.ActionEvent evt) {
        target.onAdd(evt);
    }
}
