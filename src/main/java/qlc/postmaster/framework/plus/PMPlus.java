package qlc.postmaster.framework.plus;

/**
 * Methods used by PM+
 */
public interface PMPlus
{
    /**
     * Returns the name of this service
     *
     * @return name
     */
    public String getName();

    /**
     * Returns the full name of this service
     *
     * @return full name
     */
    public String getFullName();

    /**
     * Returns the class name of the servlet
     *
     * @return the class name of the servet
     */
    public String getServletClassName();

    /**
     * Returns version information
     *
     * @return version
     */
    public String getVersion();
} // end PMPlus
