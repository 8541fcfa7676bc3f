package qlc.postmaster.framework.plus;

import java.util.ArrayList;

/**
 * Interface that must be implemented for services
 */
public interface EmbeddedService extends PMPlus
{
    /**
     * Returns true if this service is currently running
     *
     * @return true if currently running
     */
    public boolean isRunning();

    /**
     * Return this services priority
     *
     * @return priority
     */
    public int getPriority();

    /**
     * Processes an email
     *
     * @throws ProcessingException
     */
    public void process(PMEventType eventType, Object o, String queue, ArrayList pMTO) throws ProcessingException;
} // end EmbeddedService
