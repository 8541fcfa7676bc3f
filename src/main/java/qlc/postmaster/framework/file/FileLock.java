/*
 * A lock held as a file on disk. create makes the file through File.createNewFile, which fails if
 * the file already exists, and delete removes it. exists and getName read the file itself, so the
 * lock's state is whatever the file system shows. Failures come back as false, and a message is
 * printed when the debug flags allow.
 */
package qlc.postmaster.framework.file;

import java.io.File;
import java.io.IOException;

import postmaster.client.PMConf;
import qlc.qsm.log.Logger;

public class FileLock
        implements Lockable
{
    /**
     * This is set only by the String constructor, from the given path.
     */
    private File file;

    FileLock()
    {
    }

    public FileLock(String paramString)
    {
        file = new File(paramString);
    }

    public boolean delete()
    {
        // true only when the file existed and was removed. A missing file counts as a failed
        // delete.
        if ((file.exists()) && (file.delete()))
        {
            return true;
        }

        if ((!Logger.debugOut) || (!PMConf.debugEnabled))
        {
            return false;
        }

        System.out.println(decodeString("") + getName());

        return false;
    }

    public boolean exists()
    {
        return file.exists();
    }

    public boolean create()
    {
        boolean swapped = LockRegistry.swapped;
        try
        {
            // createNewFile checks and creates in one atomic step and returns false if the file is
            // already there. That is what stops two holders from both taking the same lock.
            boolean created = file.createNewFile();
            if (swapped)
            {
                return created;
            }
            if (created)
            {
                return true;
            }
        }
        catch (IOException e)
        {
            // An IOException while creating gives false. With swapped unset, the message needs
            // both Logger.debugOut and PMConf.debugEnabled.
            boolean debug = Logger.debugOut;
            if (!swapped)
            {
                if (!debug)
                {
                    return false;
                }
                debug = PMConf.debugEnabled;
            }
            if (debug)
            {
                System.out.println(decodeString("") + file.getName());
            }
        }
        return false;
    }

    public String getName()
    {
        return file.getName();
    }

    // Reverses the XOR obfuscation of string constants.
    private static String decodeString(String encodedText)
    {
        // Each character is XORed with a key picked by its position modulo 5: 68, 90, 60, 67, then
        // 64. For example, index 4 uses 64.
        char[] array = encodedText.toCharArray();
        for (int i = 0; i < array.length; i++)
        {
            char workingChar;
            switch (i % 5)
            {
                case 0:
                    workingChar = 68;
                    break;
                case 1:
                    workingChar = 90;
                    break;
                case 2:
                    workingChar = 60;
                    break;
                case 3:
                    workingChar = 67;
                    break;
                default:
                    workingChar = 64;
                    break;
            }
            array[i] = (char) (array[i] ^ workingChar);
        }
        return new String(array);
    }
}
