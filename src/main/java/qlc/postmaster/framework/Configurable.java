/*
 * Declares loading from default storage or from a given Configuration, and saving, each returning
 * a boolean.
 */
package qlc.postmaster.framework;

import qlc.qsm.config.Configuration;

public   interface Configurable {
    public boolean load();

    public boolean load(Configuration config);

    public boolean save();
}
