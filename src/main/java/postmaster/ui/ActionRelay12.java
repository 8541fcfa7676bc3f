/*
 * Forwards each action event unchanged to onReloadAction on the PageViewerDialog passed at
 * construction.
 */
package postmaster.ui;

class ActionRelay12 implements java.awt.event.ActionListener {
    private final PageViewerDialog target;

    ActionRelay12(PageViewerDialog target) {
        this.target = target;
    }

    public void actionPerformed(java.awt.event.ActionEvent evt) {
        target.onReloadAction(evt);
    }
}
