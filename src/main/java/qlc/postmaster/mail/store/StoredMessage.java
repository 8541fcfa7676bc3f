package qlc.postmaster.mail.store;

/**
 * A message held by the server, as listed on the incoming page: its id,
 * sender, subject, date, size, status, the folder it is meant for and
 * whether it is locked.
 */
public class StoredMessage {

    private String id;

    private String sender;

    private String subject;

    private String date;

    private long size;

    private String status;

    private String folder;

    private boolean locked;

    public StoredMessage(String id, String sender, String subject, String date, long size,
                         String status, String folder, boolean locked) {
        this.id = id;
        this.sender = sender;
        this.subject = subject;
        this.date = date;
        this.size = size;
        this.status = status;
        this.folder = folder;
        this.locked = locked;
    }

    public String getId() {
        return id;
    }

    public String getSender() {
        return sender;
    }

    public String getSubject() {
        return subject;
    }

    public String getDate() {
        return date;
    }

    public long getSize() {
        return size;
    }

    public String getStatus() {
        return status;
    }

    public String getFolder() {
        return folder;
    }

    public boolean isLocked() {
        return locked;
    }
}
