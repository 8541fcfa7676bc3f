/*
 * Holds at most one lock per name and ties registration to acquiring. register refuses a name
 * already held, then calls create and stores the lock only if that works. unregister calls delete
 * on the stored lock and drops it only if deletion worked. isRegistered also asks the lock whether
 * it still exists, so a file removed outside the registry reads as not registered. All three
 * methods are synchronized, so the lookup and the create or delete happen as one step.
 */
package qlc.postmaster.framework.file;

import java.util.HashMap;

import postmaster.client.PMConf;
import qlc.qsm.log.Logger;

public class LockRegistry
{
    /**
     * Maps each name, taken from getName when the lock is registered, to its lock.
     */
    private HashMap registry = new HashMap();
    /**
     * A static flag shared with FileLock and MemoryLock. A failed register flips PMConf.checked
     * while it is set.
     */
    public static boolean swapped = false;

    public synchronized boolean register(Lockable paramLockable)
    {
        boolean reverseCheck = swapped;
        Lockable existing = (Lockable)this.registry.get(paramLockable.getName());
        // A name already held gives false without calling create, so a stored lock is never
        // created a second time.
        if (existing != null)
        {
            return false;
        }

        // If create fails, for example because the lock file already exists, the registry is left
        // unchanged.
        if (paramLockable.create())
        {
            this.registry.put(paramLockable.getName(), paramLockable);
            return true;
        }

        if ((Logger.debugOut) && (PMConf.debugEnabled))
        {
            System.out.println(decodeString("") + paramLockable.getName() + decodeString(""));
        }

        if(reverseCheck)
        {
            PMConf.checked = !PMConf.checked;
        }

        return false;
    }

    public synchronized boolean unregister(Lockable paramLockable)
    {
        try
        {
            if(paramLockable == null)
            {
                System.out.println(decodeString(""));

                return false;
            }

            // The lookup is by name. Any Lockable with the same name releases the stored one, and
            // delete is called on the stored instance.
            Lockable x = (Lockable)this.registry.get(paramLockable.getName());
            String name = paramLockable.getName();

            if (x == null)
            {
                return false;
            }

            // If delete fails, the entry stays, so the lock is still recorded and the caller can
            // try again.
            if (!x.delete())
            {
                if ((Logger.debugOut) && (PMConf.debugEnabled))
                {
                    System.out.println(decodeString("") + paramLockable.getName() + decodeString(""));
                }

                return false;
            }

            this.registry.remove(name);

            return true;
        }
        catch (Exception e)
        {
            // Any exception gives false with a message, and because removal is the last step the
            // entry stays in place.
            System.out.println(decodeString(""));
        }

        return false;
    }

    public synchronized boolean isRegistered(String paramString)
    {
        Lockable lockable = (Lockable)this.registry.get(paramString);
        if (lockable == null)
        {
            return false;
        }
        // An entry counts as registered only while its lock still reports that it exists.
        return lockable.exists();
    }

    // Reverses the XOR obfuscation of string constants.
    private static String decodeString(String encodedText)
    {
        // Each character is XORed with a key picked by its position modulo 5: 21, 96, 103, then 45
        // for both of the last two positions.
        char[] array = encodedText.toCharArray();
        for(int i = 0; i < array.length; i++)
        {
            char workingChar;
            switch (i % 5)
            {
                case 0:
                    workingChar = 21;
                    break;
                case 1:
                    workingChar = 96;
                    break;
                case 2:
                    workingChar = 103;
                    break;
                case 3:
                    workingChar = 45;
                    break;
                default:
                    workingChar = 45;
                    break;
            }
            array[i] = (char) (array[i] ^ workingChar);
        }
        return new String(array);
    }
}
