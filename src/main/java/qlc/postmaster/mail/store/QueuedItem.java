package qlc.postmaster.mail.store;

/**
 * A message waiting in the queue, as listed on the incoming page: its id,
 * the target it is queued for, its size and status.
 */
public class QueuedItem {

    private String id;

    private String target;

    private long size;

    private String status;

    public QueuedItem(String id, String target, long size, String status) {
        this.id = id;
        this.target = target;
        this.size = size;
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public String getTarget() {
        return target;
    }

    public long getSize() {
        return size;
    }

    public String getStatus() {
        return status;
    }
}
