package postmaster.ui;

/** A comparator that compares addresses alphabetically.  */
class AddressComparator implements java.util.Comparator {
    AddressComparator(MailReport outer) {
    }

    /** Returns an integer indicating which address appears first alphabetically, ignoring case.  */
    public int compare(Object o1, Object o2)  {
        String a1 = (String) o1;
        String a2 = (String) o2;
        return a1.compareToIgnoreCase(a2);
    }
}
