// Stand-in for fr.dyade.jdring.AlarmListener (the JDRing alarm library, which no registry serves):
// the callback an AlarmManager calls when an AlarmEntry falls due. Written from the callers in
// qlc.postmaster.framework.schedule; only the members they use.
package fr.dyade.jdring;

public interface AlarmListener
{
    /**
     * Called by the AlarmManager's thread when the entry's time has come.
     */
    void handleAlarm(AlarmEntry entry);
}
