/*
 * On a button press, renames one fixed file to another, copies the file named in the input field
 * to a fixed destination, and then switches the button over to conversion. A copy failure is shown
 * in a message box but does not stop the switch. The switch needs a selection in the shared file
 * dialog: with mode 0 both a directory and a file name, otherwise just a directory.
 */
package postmaster.convert;

import java.awt.Button;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import postmaster.client.PMConf;

class RenameListener implements ActionListener {
    public void actionPerformed( ActionEvent e ) {
        int flag = INIConverter.mode;
        {
            String inputFile = INIConverter.getInputField().getText();
            File oldIt = new File( decode( "" ) );
            File newIt = new File( decode( "" ) );
            oldIt.renameTo( newIt );

            try {
                INIConverter.copyFileQuietly( inputFile, decode( "" ) );
            } catch( IOException Iox ) {
                INIConverter.showMessage( INIConverter.getFrame(),
                                          PMConf.valueA + decode( "" ), Iox.getMessage() );
            }

            String currentDir = INIConverter.getFileDialog().getDirectory();
            if( flag == 0 ) {
                if( currentDir == null )
                    return;
                currentDir = INIConverter.getFileDialog().getFile();
            }

            if( currentDir != null ) {
                INIConverter.getMessageLabel().setText( decode( "" ) +
                                                        PMConf.valueA + decode( "" ) );
                Object source = e.getSource();
                // Assumes this listener is registered only on a Button; any other event source
                // makes this cast throw ClassCastException.
                Button button = (Button) source;
                // Removing this listener before adding ConvertActionListener makes the next press
                // convert instead of repeating the rename and copy.
                button.removeActionListener( this );
                button.addActionListener( new ConvertActionListener() );
                INIConverter.setMode( 2 );
                INIConverter.getFileDialog().setFile( " " );
                // Clears the dialog's remembered file name and resets the input field to the base
                // directory for the conversion step.
                INIConverter.getInputField().setText( INIConverter.getBaseDir() );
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
                    mask = 107;
                    break;
                case 1:
                    mask = 92;
                    break;
                case 2:
                    mask = 73;
                    break;
                case 3:
                    mask = 20;
                    break;
                default:
                    mask = 120;
                    break;
            }
            chars[x] = (char)(chars[x] ^ mask);
            x++;
        } while( x < length );

        return new String( chars );
    }
}
