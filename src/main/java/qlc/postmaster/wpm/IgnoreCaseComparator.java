package qlc.postmaster.wpm;

import java.util.Comparator;

/**
 * Orders names and addresses ignoring case: the order of the comparators the
 * servlets sort their lists with, each made with its servlet.
 */
class IgnoreCaseComparator implements Comparator {

    public int compare(Object obj1, Object obj2) {
       String name1 = (String)obj1;
       String name2 = (String)obj2;
       return name1.compareToIgnoreCase(name2);
    }

    public boolean equals(Object obj){ return false; }
}
