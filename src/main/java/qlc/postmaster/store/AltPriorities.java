/*
 * Declares three priority constants, FIRST through THIRD, as 1 to 3.
 */
package qlc.postmaster.store;

public interface AltPriorities {

    public static final int FIRST = 1;

    public static final int SECOND = 2;

    public static final int THIRD = 3;
}
