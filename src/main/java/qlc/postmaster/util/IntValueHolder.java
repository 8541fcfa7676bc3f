/*
 * Holds one process-wide int value; each setValue notifies observers with the holder, even when
 * the new value equals the old one.
 */
package qlc.postmaster.util;

import java.util.Observable;

public class IntValueHolder extends Observable
{
	private int value = 0;
	static IntValueHolder instance = null;
	private IntValueHolder()
	{
	}
	
	public static IntValueHolder getInstance()
	{
		if(instance == null) instance = new IntValueHolder();
		return instance;
	}
	
	public void setValue(int newVal)
	{
		value = newVal;
		setChanged();
		notifyObservers(this);
	}	
	
	public int getValue()
	{
		return value;
	}
}
