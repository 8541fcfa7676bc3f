package qlc.postmaster.util;

import java.io.PrintStream;

/**
 * HeaderSink interface implemented by classes that store headers.
 */
public interface HeaderSink {
	public void addHeader(String name, String value);

	public void putHeader(String name, String value);

	public String getHeader(String name);

	public String getHeader(String name, int num);

	public int isHeaderPresent(String name);

	public void print(PrintStream out);

} //end HeaderSink
