package postmaster.ui;

class ActionRelay37 implements java.awt.event.ActionListener {
    private final PostmasterOptionsPanel target;

    ActionRelay37(PostmasterOptionsPanel target) {
        this.target = target;
    }

    /**
     * Passes every action event unchanged to the panel's onHelp handler.
     */
    public void actionPerformed(java.awt.event.ActionEvent evt) {
        target.onHelp(evt);
    }
}
