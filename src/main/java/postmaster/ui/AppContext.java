package postmaster.ui;

/**
 * Flag read by the account settings of the administration client;
 * 0 selects the regular flow.
 */
class AppContext {

    static int flag = 0;
}
