/*
 * Declares a book mapping names to addresses: lookup, add, merge, remove, sorted name listing,
 * plus saving and deleting its storage.
 */
package qlc.postmaster.wpm.addressbook;

import java.util.Enumeration;

public interface AddressBook
{
	void addAddress(String s, String s1);

	boolean appendAddress(String s, String s1);

	boolean containsName(String s);

	boolean isSameAddress(String s, String s1);

	String getAddress(String s);

	Enumeration getNames();

	void removeAddress(String s);

	void save();
	
	boolean delete();
}
