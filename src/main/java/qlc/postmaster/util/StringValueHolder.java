/*
 * Holds one process-wide string, starting empty; each setValue passes the holder to observers,
 * which call getValue for the new string.
 */
package qlc.postmaster.util;

import java.util.Observable;

public class StringValueHolder extends Observable
{
	private String value = "";
	static StringValueHolder instance = null;
	private StringValueHolder()
	{
	}
	
	public static StringValueHolder getInstance()
	{
		if(instance == null) instance = new StringValueHolder();
		return instance;
	}
	
	public void setValue(String newVal)
	{
		value = newVal;
		setChanged();
		notifyObservers(this);
	}	
	
	public String getValue()
	{
		return value;
	}
	
}
