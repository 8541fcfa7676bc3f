/*
 * Forwards each action event unchanged to onPreviousAction on the PageViewerDialog passed at
 * construction.
 */
package postmaster.ui;

class ActionRelay13 implements java.awt.event.ActionListener {
    private final PageViewerDialog target;

    ActionRelay13(PageViewerDialog target) {
        this.target = target;
    }

    public void actionPerformed(java.awt.event.ActionEvent evt) {
        target.onPreviousAction(evt);
    }
}
