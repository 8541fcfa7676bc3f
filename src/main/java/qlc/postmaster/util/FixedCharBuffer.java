/*
 * Holds a char array of fixed capacity plus public offset, length and full fields that callers
 * maintain.
 */
package qlc.postmaster.util;

/**
a fixed capacity char-buffer
*/

public class FixedCharBuffer{
	public char[] buffer;
	public int offset, length;
	public boolean full;
	int capacity;
	
	public FixedCharBuffer(int capacity){
		this.capacity= capacity;
		buffer= new char[this.capacity];
		offset= 0;
		length= 0;
		full= false;
	}
}
