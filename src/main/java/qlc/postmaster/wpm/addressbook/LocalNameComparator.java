package qlc.postmaster.wpm.addressbook;

import java.util.Comparator;

class LocalNameComparator implements Comparator
{
        // keeps a reference to the owning address book
	LocalNameComparator(LocalAddressBook laddressbook)
	{
		book = laddressbook;
	}

	// compares the names ignoring case
	public int compare(Object s1, Object s2)
	{
		return ((String)s1).compareToIgnoreCase((String)s2);
	}

        // overides the objects equal method
	public boolean equals(Object obj)
	{
		return false;
        }

	private final LocalAddressBook book;
}
