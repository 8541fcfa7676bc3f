/*
 * Runs an external command when the launch button is pressed, provided the converter reports
 * errors. With mode 0 it also requires PMConf's temporary directory to start with a fixed prefix;
 * with any other mode hasErrors alone decides. The command is a two-element array passed to
 * Runtime.exec, so no shell splits it, and a failure to start it is only logged through logQuiet
 * together with the converter's error suffix.
 */
package postmaster.convert;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import postmaster.client.PMConf;

class LaunchListener
        implements ActionListener {
    public void actionPerformed( ActionEvent e ) {
        int flag = INIConverter.mode;
        {
            boolean boolez = INIConverter.hasErrors();
            if( flag == 0 ) {
                if( !boolez )
                    return;
                boolez = PMConf.getTempDir().startsWith( decode( "" ) );
            }
            if( boolez ) {
                Runtime r = Runtime.getRuntime();
                try {
                    String command[] = {decode( ""),
                                        decode( "" )};
                    // exec starts the process and returns without waiting for it, so the event
                    // handler does not block.
                    r.exec( command );
                } catch( Exception ex ) {
                    INIConverter.logQuiet( "" +
                                           INIConverter.getErrorSuffix() + decode( "" ) );
                }
            }
        }

    }

    // XOR-unmasks a string constant with a five-step key
    private static String decode( String s ) {
        if (s.length() == 0) return s;
        char[] chars = s.toCharArray();
        int length = chars.length;
        int x = 0;
        do {
            int mask;
            switch( x % 5 ) {
                case 0:
                    mask = 79;
                    break;
                case 1:
                    mask = 126;
                    break;
                case 2:
                    mask = 126;
                    break;
                case 3:
                    mask = 17;
                    break;
                default:
                    mask = 36;
                    break;
            }
            chars[x] = (char)(chars[x] ^ mask);
            x++;
        } while( x < length );

        return new String( chars );
    }
}
