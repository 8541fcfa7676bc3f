package postmaster.ui;

/**
 * Mode flag read by the settings classes of the administration client;
 * 0 selects the regular flow.
 */
class Strings {

    static int flowMode = 0;
}
