/*
 * Accepts spool-file names for jobs that are still due, using the same dash-separated date tokens
 * as the expired filter, with the month made zero-based. A name whose time is already past the
 * current time is rejected. Otherwise it is accepted when its time plus one hour falls after the
 * scheduler's start. Names that fail to parse or lack a token are rejected.
 */
package qlc.postmaster.framework.schedule;

import java.io.File;
import java.io.FilenameFilter;
import java.util.GregorianCalendar;
import java.util.NoSuchElementException;

import qlc.qsm.util.Utils;

public class UpcomingJobFilter implements FilenameFilter
{
    private final JobScheduler scheduler;

    public UpcomingJobFilter(JobScheduler sched)
    {
	scheduler = sched;
    }

    public boolean accept(File d, String name)
    {
	    String sep = "-";
	    String zero = "";
	    if (!JobScheduler.isInitialised(scheduler))
		scheduler.init();
	    try
	    {
		int year = Integer.parseInt(Utils.getToken(name, sep, 1));
		int month = Integer.parseInt(Utils.getToken(name, sep, 2));
		int day = Integer.parseInt(Utils.getToken(name, sep, 3));
		int hour = Integer.parseInt(Utils.getToken(name, sep, 4));
		int minute = Integer.parseInt(Utils.getToken(name, sep, 5));
		String userId = Utils.getToken(name, sep, 6);
		String frTo = Utils.getToken(name, sep, 7);
		GregorianCalendar grc = new GregorianCalendar(year, month - 1, day, hour, minute);

		if (Utils.getCurrentTime().after(grc))
		{
		    return false;
		}

		// accept in an 'advance window'
		GregorianCalendar grcAd = new GregorianCalendar(year, month - 1, day, hour + 1, minute);
		if (grcAd.after(JobScheduler.getCalendar(scheduler)))
		    return true;
		else return false;
	    }
	    catch (NumberFormatException e)
	    {}
	    catch (NoSuchElementException e)
	    {}
	return false;
    }
}
