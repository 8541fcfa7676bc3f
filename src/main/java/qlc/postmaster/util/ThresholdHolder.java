/*
 * Keeps high, medium and low int thresholds in one process-wide instance, each starting at 0. Each
 * setter stores only its own value, then notifies observers with the holder itself. An observer
 * therefore cannot tell which threshold changed and must read all three getters.
 */
package qlc.postmaster.util;

import java.util.Observable;

import qlc.qsm.log.Logger;

public class ThresholdHolder extends Observable
{
	private int highValue = 0;
	private int lowValue = 0;
	private int medValue = 0;
	
	static ThresholdHolder instance = null;
	private ThresholdHolder()
	{
	}
	
	public static ThresholdHolder getInstance()
	{
		if(instance == null) instance = new ThresholdHolder();
		return instance;
	}
	public void setHighValue(int newVal)
	{
		// Prints the new value after a decoded label, only while Logger.debugOut is set.
		if(Logger.debugOut) 
			System.out.println(decodeString("")
				+ newVal);		

		highValue = newVal;
		setChanged();
		notifyObservers(this);
	}	
	
	public int getHighValue()
	{
		return highValue;
	}
	
	public void setMedValue(int newVal)
	{
		if(Logger.debugOut) 
			System.out.println(decodeString("") 
				+ newVal);		

		medValue = newVal;
		setChanged();
		notifyObservers(this);
	}	
	
	public int getMedValue()
	{
		return medValue;
	}
	
	public void setLowValue(int newVal)
	{
		if(Logger.debugOut) 
			System.out.println(decodeString("")    
		 		+ newVal);		

		lowValue = newVal;
		setChanged();
		notifyObservers(this);
	}	
	
	public int getLowValue()
	{
		return lowValue;
	}
	
	// XOR-decodes an encoded string literal with a repeating five-value key
	private static String decodeString(String str)
 {
 char[] charArray = str.toCharArray();
 int loopCount = 0;
 for(int len=charArray.length; loopCount < len; loopCount++)
 {
 int mask = 0;
 // The key repeats by position modulo 5: index 6 gives 6 % 5 = 1 and mask 0x30. XOR with the same
 // key restores the input, and the output keeps the input's length.
 switch(loopCount % 5)
 {
 case 0:
 mask = 0x3f;
 break;
 case 1: 
 mask = 0x30;
 break;
 case 2: 
 mask = 0x36;
 break;
 case 3: 
 mask = 0x28;
 break; 
 default: 
 mask = 0x78;
 break;
 }
 char encSimpleChar = charArray[loopCount];
 encSimpleChar = (char)(encSimpleChar ^ mask);
 charArray[loopCount] = encSimpleChar;
 }
 return (new String(charArray));
 } 
}
