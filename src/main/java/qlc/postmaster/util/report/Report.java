package qlc.postmaster.util.report;

import java.io.PrintWriter;

/**
 * A Report provides status information about a particular component.
 */
public interface Report 
{
	/**
	 * is this Report reporting?
	 */
	public boolean isEnabled();
	
    /**
     * reset the report
     */
    public void reset();
    
    /**
     * Print the report 
     */    
    public boolean printReport(PrintWriter pw);
}
