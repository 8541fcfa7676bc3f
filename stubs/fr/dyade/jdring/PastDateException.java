// Stand-in for fr.dyade.jdring.PastDateException (the JDRing alarm library, which no registry serves):
// thrown when an alarm would fall at a time that has already passed.
package fr.dyade.jdring;

public class PastDateException extends Exception
{
    public PastDateException(String message)
    {
        super(message);
    }
}
