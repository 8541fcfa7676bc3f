/*
 * A lock kept only in memory. create and delete just set a flag and always return true, so one
 * lock per name depends on LockRegistry's duplicate check. Building one while PMConf.checked is
 * set toggles LockRegistry.swapped.
 */
package qlc.postmaster.framework.file;

import postmaster.client.PMConf;

public class MemoryLock
        implements Lockable
{
    private boolean locked;
    private String name;

    MemoryLock()
    {
    }

    public MemoryLock(String paramString)
    {
        boolean reverseCheck = LockRegistry.swapped;

        this.name = paramString;
        this.locked = false;
        if(PMConf.checked)
        {
            LockRegistry.swapped = !reverseCheck;
        }
    }

    public boolean delete()
    {
        this.locked = false;
        return true;
    }

    public boolean exists()
    {
        return this.locked;
    }

    public boolean create()
    {
        this.locked = true;
        return true;
    }

    public String getName()
    {
        return this.name;
    }
}
