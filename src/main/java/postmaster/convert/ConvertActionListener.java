/*
 * Handles the convert action: validates the entered base directory, checks the licence, runs the
 * conversion and re-enables the retry button, all through shared static state on INIConverter and
 * License.
 */
package postmaster.convert;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import postmaster.client.PMConf;
import qlc.postmaster.license.License;

class ConvertActionListener implements ActionListener {

	ConvertActionListener() {
	}

	public void actionPerformed(ActionEvent actionevent)
	{
		int k = INIConverter.mode;
		
		INIConverter.setBaseDir (INIConverter.getInputField().getText());

		int i = INIConverter.getBaseDir().trim().length();
		if (k == 0) {
			if (i == 0) {
				// Blank or whitespace-only input shows a message and stops before any conversion.
				INIConverter.showMessage(INIConverter.getFrame(), PMConf.appName + unscramble(""),
						unscramble("") + PMConf.appName);
				if(k==0)
				return;
			}
			
			INIConverter.getMainDialog().dispose();
			License.load();
			if (k != 0) {
				INIConverter.getRetryButton().setEnabled(true);
				return;
			}
			// i is reused for the licence user limit; a limit of 2 shows the startup screen and
			// exits with code 1.
			int j = License.getUserLimit();
			i = j;
		}
		if (i == 2)
		{
			INIConverter.showStartup();
			System.exit(1);
		}
		try {
			
				INIConverter.runConversion();
		} catch (IOException follows) {
			// A failed conversion exits with code 1, so the retry button is re-enabled only when
			// runConversion returns normally.
			INIConverter.showMessage(
					INIConverter.getFrame(),
					PMConf.appName + unscramble(""),
					unscramble(""));
			System.exit(1);
		}
		
			INIConverter.getRetryButton().setEnabled(true);
		
		
	}

	 /**
	  * XORs each character with a key cycling every five positions, so applying it twice restores
	  * the input; an empty string is returned unchanged.
	  */
	 private static String unscramble(String s) {
	    	
	        if (s.length() == 0) return s;
	        char ac[] = s.toCharArray();
	        int i = 0;
	        // Each character is XORed with a key cycling through five values
	        do
	        	{
	        	char c = ac[i];
	        	int j;
	        	switch(i % 5)
	        	{
	        	case 0:
	        		j = 52;
	        		break;
	        	case 1:
	        		j = 119;
	        		break;
	        	case 2:
	        		j = 101;
	        		break;
	        	case 3:
	        		j = 97;
	        		break;
	        	default:
	        		j = 56;
	        		break;
	        	}
	        	ac[i] = (char) (c ^ j);
	        	i++;
	        } while (i < ac.length);
	        return new String(ac);
	    }
}
