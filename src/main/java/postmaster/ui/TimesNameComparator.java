package postmaster.ui;

import qlc.qsm.util.Times;

/** A comparator that compares times names alphabetically.  */
class TimesNameComparator implements java.util.Comparator {
    private final TimesTable outer;

    TimesNameComparator(TimesTable outer) {
        this.outer = outer;
    }

    public boolean equals(Object object)  {
        return false;
    }

    /** Returns an integer indicating which object appears first alphabetically, by name, ignoring case.  */
    public int compare(Object o1, Object o2)  {
        // Both arguments must be Times, or the casts throw ClassCastException.
        Times t1 = (Times) o1;
        Times t2 = (Times) o2;
        // Names differing only in case compare as 0, e.g. "Night" and "night".
        return t1.toString().compareToIgnoreCase(t2.toString());
    };
}
