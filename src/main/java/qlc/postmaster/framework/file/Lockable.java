/*
 * A named lock that can be created, checked and deleted.
 */
package qlc.postmaster.framework.file;

public abstract interface Lockable
{
    public abstract boolean delete();

    public abstract boolean exists();

    public abstract boolean create();

    public abstract String getName();
}
