/*
 * Holds one process-wide int setting; setValue stores it, marks the holder changed and notifies
 * every observer with the holder itself.
 */
package qlc.postmaster.util;

import java.util.Observable;

public class IntSettingHolder extends Observable
{
	private int value = 0;
	static IntSettingHolder instance = null;
	private IntSettingHolder()
	{
	}
	
	public static IntSettingHolder getInstance()
	{
		if(instance == null) instance = new IntSettingHolder();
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
