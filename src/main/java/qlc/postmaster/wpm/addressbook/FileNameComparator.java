package qlc.postmaster.wpm.addressbook;

import java.util.Comparator;

class FileNameComparator
	implements Comparator
{

	// keeps a reference to the owning address book
	FileNameComparator(FileAddressBook fileaddressbook)
	{

		book = fileaddressbook;
	}

	// compares the names ignoring case
    public int compare(Object s1, Object s2)
	{
		return ((String)s1).compareToIgnoreCase((String)s2);
	}

	public boolean equals(Object obj)
	{
		return false;
	}

	private final FileAddressBook book;
}
