package qlc.postmaster.framework;

/**
 * this interface is used to enable the services status information to be
 * managed consistently.
 */
public interface ServiceStatus {

    public boolean isStarted();

    /**
     * Returns true if the listener is running and false otherwise
     * @return boolean
     */
    public boolean isRunning();

    /**
     * Returns true if the listener has been stopped and false otherwise
     * @return boolean
     */
    public boolean isStopped();

    /**
     * Returns true if this listener is active and false otherwise
     * @return boolean
     */
    public boolean isActive();

    /**
     * Sets whether the listener is active (if true) or disabled (if false)
     * @param active boolean
     */
    public void setActive(boolean active);

    /**
     * Is the service in a failed state
     */
    public boolean isFailed();

    /**
     * Is the service is on and working
     */
    public boolean isReady();
}
