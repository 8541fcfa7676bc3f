/*
 * Orders Times values by their toString() text, ignoring case, wherever a Comparator is needed.
 */
package qlc.postmaster.wpm;

import java.util.Comparator;

import qlc.qsm.util.Times;

class TimesComparator implements Comparator {
    private final SchedulerServlet servlet;

    TimesComparator(SchedulerServlet servlet) {
         this.servlet = servlet;
    }

    public int compare(Object obj1, Object obj2) {
       Times times1 = (Times)obj1;
       Times times2 = (Times)obj2;
       // Arguments that are not Times throw ClassCastException.
       return times1.toString().compareToIgnoreCase(times2.toString());
    }

    public boolean equals(Object obj){ return false; }
}
