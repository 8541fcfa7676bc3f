/*
 * Declares what a job store provides: listing jobs, validating alarms, clearing keys, reporting
 * busy state and priority, setting a level, and exposing its AlarmScheduler2 store.
 */
package qlc.postmaster.framework.schedule;

import fr.dyade.jdring.PastDateException;

import java.util.Vector;

public interface JobStore
{
    public final static int TYPE_YEARLY = 1;
    public final static int TYPE_MONTHLY = 2;
    public final static int TYPE_WEEKLY = 3;
    public final static int TYPE_DAILY = 4;

    public Vector listJobs();

    public boolean validate(KeyedAlarmEntry entry) throws PastDateException;

    public boolean canSchedule(String key);

    public boolean isBusy();

    public int getPriority();

    public void setLevel(int level);

    public AlarmScheduler2 getStore();
}
