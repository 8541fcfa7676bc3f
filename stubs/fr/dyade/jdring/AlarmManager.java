// Stand-in for fr.dyade.jdring.AlarmManager (the JDRing alarm library, which no registry serves):
// holds AlarmEntry objects in time order and runs a thread that calls each entry's listener when
// it falls due, then sets repeating entries to their next time. Written from the callers in
// qlc.postmaster.framework.schedule (AlarmScheduler extends it); only the members they use.
package fr.dyade.jdring;

import java.util.ArrayList;
import java.util.List;

public class AlarmManager
{
    /** How late a one-off alarm may be added and still go off (at once). */
    private static final long LATE_MILLIS = 60000L;

    /** The pending entries, earliest first. Guarded by this. */
    protected List queue;

    private Thread waiter;

    public AlarmManager()
    {
        this.queue = new ArrayList();
        this.waiter = new Thread(new Runnable()
        {
            public void run()
            {
                waitForAlarms();
            }
        }, "AlarmManager");
        this.waiter.setDaemon(true);
        this.waiter.start();
    }

    /**
     * Adds an entry; it goes off at its alarmTime.
     *
     * @throws PastDateException when the entry's time has passed and it does not repeat
     */
    public synchronized void addAlarm(AlarmEntry entry) throws PastDateException
    {
        long now = System.currentTimeMillis();
        if (entry.alarmTime < now - LATE_MILLIS && !entry.rearm(now))
        {
            throw new PastDateException("alarm time has passed: " + entry);
        }
        insert(entry);
        notifyAll();
    }

    /**
     * Removes an entry that has not gone off (or will go off again).
     *
     * @return true if the entry was pending
     */
    public synchronized boolean removeAlarm(AlarmEntry entry)
    {
        boolean found = this.queue.remove(entry);
        notifyAll();
        return found;
    }

    private void insert(AlarmEntry entry)
    {
        int i = 0;
        while (i < this.queue.size() && ((AlarmEntry) this.queue.get(i)).alarmTime <= entry.alarmTime)
        {
            i++;
        }
        this.queue.add(i, entry);
    }

    private void waitForAlarms()
    {
        while (true)
        {
            AlarmEntry due = null;
            synchronized (this)
            {
                try
                {
                    while (due == null)
                    {
                        if (this.queue.isEmpty())
                        {
                            wait();
                            continue;
                        }
                        AlarmEntry first = (AlarmEntry) this.queue.get(0);
                        long delay = first.alarmTime - System.currentTimeMillis();
                        if (delay > 0)
                        {
                            wait(delay);
                            continue;
                        }
                        this.queue.remove(0);
                        due = first;
                    }
                }
                catch (InterruptedException e)
                {
                    return;
                }
                if (due.rearm(System.currentTimeMillis()))
                {
                    insert(due);
                }
            }
            fire(due);
        }
    }

    /** Calls the listener on a thread of its own, so a long job does not hold up later alarms. */
    private void fire(final AlarmEntry entry)
    {
        final AlarmListener listener = entry.getListener();
        if (listener == null)
        {
            return;
        }
        Thread worker = new Thread(new Runnable()
        {
            public void run()
            {
                listener.handleAlarm(entry);
            }
        }, "Alarm " + entry);
        worker.setDaemon(true);
        worker.start();
    }
}
