/*
 * Holds a fixed-size character array with counters for how much is filled and consumed, plus an
 * end-of-input flag, for one MailDataWriter.
 */
package qlc.postmaster.util;

/**
 * Stores a buffered line 
 *  
 */

class LineBuffer {
    public char[] buffer;
    public int length;
    public int consumed;
    public boolean endOfInput;

    private final MailDataWriter owner;
    
    int bufferSize;
    
    public LineBuffer (MailDataWriter owner, int size) {
    	this.owner = owner;
    	bufferSize = size;
        buffer = new char[bufferSize];
        length = 0;
        consumed = 0;
        endOfInput = false;
    }

}
