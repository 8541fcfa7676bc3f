package qlc.postmaster.settings;

/*
 * FileName : ConfigEntry.java
 *
 * The synchronisation settings of one user, kept by SettingsStore: the user
 * name (the entry's key), the result ratio, the period in days, the date of
 * the sync and a description.
 */
public class ConfigEntry {
    /** Set while entries are being applied (read by SettingsStore.applyEntry). */
    public static int state = 0;

    /** True while this entry is being applied. */
    public boolean busy = false;

    private String userName;
    private String resultRatio = "";
    private int syncPeriod = 0;
    private String syncDate = "";
    private String description = "";

    public ConfigEntry() {
    }

    public String getKey() {
        return userName;
    }

    public String getName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getLabel() {
        return resultRatio;
    }

    public void setLabel(String label) {
        this.resultRatio = label;
    }

    public String getResultRatio() {
        return resultRatio;
    }

    public void setResultRatio(String resultRatio) {
        this.resultRatio = resultRatio;
    }

    public void setNumber(int number) {
        this.syncPeriod = number;
    }

    public int getSyncPeriod() {
        return syncPeriod;
    }

    public void setSyncPeriod(int syncPeriod) {
        this.syncPeriod = syncPeriod;
    }

    public void setText(String text) {
        this.syncDate = text;
    }

    public String getDetail() {
        return syncDate;
    }

    public String getSyncDate() {
        return syncDate;
    }

    public void setSyncDate(String syncDate) {
        this.syncDate = syncDate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Applies the entry while SettingsStore holds the services stopped; the entry
     * counts as busy meanwhile. Answers whether there was a user to apply it to.
     */
    public synchronized boolean apply() {
        busy = true;
        try {
            return userName != null && userName.length() != 0;
        } finally {
            busy = false;
        }
    }
}
