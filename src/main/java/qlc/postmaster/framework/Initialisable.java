/*
 * Declares an init step and a destroy step, each returning a boolean.
 */
package qlc.postmaster.framework;

public   interface Initialisable {
    public boolean init();

    public boolean destroy();
}
