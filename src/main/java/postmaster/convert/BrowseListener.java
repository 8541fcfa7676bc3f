/*
 * Handles the browse button by showing INIConverter's shared file dialog and then copying the
 * chosen location into the input field. With mode 0, a cancelled dialog does nothing, and the
 * value from getLogLevelValue picks the text: 1 writes directory plus file name, 2 writes the
 * directory alone, and any other value leaves the field unchanged. With any other mode, only the
 * directory is written, and only when that value is 1.
 */
package postmaster.convert;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class BrowseListener
        implements ActionListener {
    public void actionPerformed( ActionEvent e ) {
        int flag = INIConverter.mode;
        {
            INIConverter.getFileDialog().setFile( decode( "" ) );
            // AWT's FileDialog is modal, so show blocks until the user picks or cancels;
            // getDirectory and getFile are null after a cancel.
            INIConverter.getFileDialog().show();
            String currentDir = INIConverter.getFileDialog().getDirectory();
            if( flag == 0 ) {
                if( currentDir == null )
                    return;
                // With mode 0 a chosen file name is required, not just a directory, before the
                // field is touched.
                currentDir = INIConverter.getFileDialog().getFile();
            }
            if( currentDir != null ) {
                int level = INIConverter.getLogLevelValue();
                int expected = 1;
                if( flag == 0 ) {
                    if( level == expected ) {
                        INIConverter.getInputField().setText( INIConverter.getFileDialog().getDirectory() + INIConverter.getFileDialog().getFile() );
                        return;
                    }
                    level = INIConverter.getLogLevelValue();
                    expected = 2;
                }
                if( level == expected )
                    INIConverter.getInputField().setText( INIConverter.getFileDialog().getDirectory() );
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
                    mask = 2;
                    break;
                case 1:
                    mask = 76;
                    break;
                case 2:
                    mask = 85;
                    break;
                case 3:
                    mask = 59;
                    break;
                default:
                    mask = 67;
                    break;
            }
            chars[x] = (char)(chars[x] ^ mask);
            x++;
        } while( x < length );

        return new String( chars );
    }
}
