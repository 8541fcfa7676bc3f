/*
 * A thread that opens the connection of one MailTransfer and, if connecting throws, resets the
 * shared progress state. On failure with guard at zero it prints a message when debugging is on,
 * zeroes MailProgressMonitor's retry count, turns off receive detail and marks transfers inactive.
 * With the dashboard enabled it then sets the dialing status to 0 and switches status off.
 * Otherwise the progress monitor shows the connection status. A successful connect leaves all of
 * this state unchanged.
 */
package qlc.postmaster.framework;

import postmaster.client.PMConf;
import postmaster.client.PMDashBoard;
import qlc.postmaster.mail.report.MailProgressMonitor;

class ConnectThread extends Thread
{
    /**
     * The transfer whose connection run opens. It is set once in the constructor.
     */
    private final MailTransfer transfer;

    ConnectThread(MailTransfer paramTransfer)
    {
        this.transfer = paramTransfer;
    }

    public void run()
    {
        int guard = PostmasterSettings.guard;

        try
        {
            String connectParam = decodeString("");

            MailTransfer.getConnection(this.transfer).connect(connectParam);
        }
        catch(Exception e)
        {
            boolean enabled = PMConf.debugEnabled;
            if(guard == 0)
            {
                if(enabled)
                {
                    System.out.println(decodeString(""));
                }

                // Resetting the static counters means a later attempt starts again from zero
                // retries.
                MailProgressMonitor.retryCount = 0;
                MailProgressMonitor.recvDetailEnabled = false;
                MailTransfer.setActive(false);
                enabled = PMConf.dashboardEnabled();
            }

            if(guard == 0)
            {
                if(enabled)
                {
                    PMDashBoard.getInstance().setDialingStat(0);
                }

                // The dashboard setting is read again here. When it is on, status is switched off
                // and run returns. When it is off, the monitor's connection status is shown
                // instead.
                enabled = PMConf.dashboardEnabled();
            }

            if(enabled)
            {
                PMDashBoard.getInstance().setStatusOff();
                if(guard == 0)
                {
                    return;
                }
            }

            MailProgressMonitor.getInstance().showConnectionStatus();
        }
    }

    // Reverses the XOR obfuscation of string constants.
    private static String decodeString(String encodedText)
    {
        // Each character is XORed with a key picked by its position modulo 5: 73, 49, 11, 85, then
        // 56. For example, index 7 gives 7 % 5 = 2, so key 11. Running the method twice returns
        // its input.
        char[] array = encodedText.toCharArray();
        for (int i = 0; i < array.length; i++)
        {
            char workingChar;
            switch (i % 5)
            {
                case 0:
                    workingChar = 73;
                    break;
                case 1:
                    workingChar = 49;
                    break;
                case 2:
                    workingChar = 11;
                    break;
                case 3:
                    workingChar = 85;
                    break;
                default:
                    workingChar = 56;
                    break;
            }
            array[i] = (char) (array[i] ^ workingChar);
        }
        return new String(array);
    }
}
