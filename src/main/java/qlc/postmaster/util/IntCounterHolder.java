/*
 * Holds one process-wide int counter; each setValue notifies observers with the holder, even when
 * the value is unchanged.
 */
package qlc.postmaster.util;

import java.util.Observable;

public class IntCounterHolder extends Observable
{
	private int value = 0;
	static IntCounterHolder instance = null;
	private IntCounterHolder()
	{
	}
	
	public static IntCounterHolder getInstance()
	{
		if(instance == null) instance = new IntCounterHolder();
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
