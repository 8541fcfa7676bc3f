/*
 * Runs one mail transfer pass as a Runnable. run returns at once if MailTransfer already reports a
 * pass running. Otherwise it prepares the transfer, sets the running flag and calls
 * transferMessages. transferMessages goes through the store's entries of type 1, then those of
 * type 4, and authenticates each enabled provider. A provider that implements TransferListener is
 * registered on the transfer around its authenticate call. Afterwards run updates status displays,
 * clears the running flag and finishes through completePending or complete, depending on the
 * transfer's state.
 */
package qlc.postmaster.framework;

import java.util.Enumeration;

import postmaster.client.PMConf;
import qlc.postmaster.mail.auth.AuthException;
import qlc.postmaster.mail.auth.Authenticatable;
import qlc.postmaster.mail.report.MailProgressMonitor;
import qlc.qsm.log.SocketStatusWriter;

class TransferTask implements Runnable {

	/**
	 * The static MailTransfer helpers get this instance passed in explicitly to reach its store,
	 * logger, state and status panel.
	 */
	private final MailTransfer transfer;

	public TransferTask(MailTransfer transfer) {
        	this.transfer = transfer;
    	}

	public void transferMessages(){
            Enumeration enumerationProvider = null;
    		if (PMConf.debugEnabled) {
        		System.out.println(decode(""));
		        System.out.println(decode("")+ MailTransfer.getStore(transfer));
    		}

    		// First group of providers; each result is logged
    		enumerationProvider = MailTransfer.getStore(transfer).getEntriesOfType(1);
    		while (enumerationProvider.hasMoreElements()) {
	        	// The stop check runs before each entry, so a stop takes effect between providers,
	        	// not during an authenticate call. Returning here also skips the status line shown
	        	// after this loop.
	        	if (MailTransfer.isStopped(transfer)) {
	            		return;
	        	}
	        	Authenticatable provider = (Authenticatable) enumerationProvider.nextElement();
	        	boolean enabled = provider.isEnabled();
	        	if (!enabled)
	            		continue;
	        	try {
	            		// The listener is removed on both the true and the false result. The catch
	            		// blocks below do not remove it, so after an exception the provider stays
	            		// registered.
	            		if ((provider instanceof TransferListener)) {
	            			transfer.addListener((TransferListener)provider);
	            		}
				if ((provider.authenticate())) {
					if (PMConf.debugEnabled)
						System.out.println(decode(""));
					// In this group both outcomes are logged at level 6 through the transfer's
					// logger.
					MailTransfer.getLogger(transfer).log(6, decode(""));
					if ((provider instanceof TransferListener)) {
			        		transfer.removeListener((TransferListener)provider);
		            		}
				} else {
				    if (PMConf.debugEnabled)
					System.out.println(decode(""));
					MailTransfer.getLogger(transfer).log(6, decode(""));
					if ((provider instanceof TransferListener)) {
			        		transfer.removeListener((TransferListener)provider);
		            		}
				}
	        	} catch (AuthException ex) {
	        		if (PMConf.debugEnabled) {
	        			System.out.println(decode(""));
	        			ex.printStackTrace();
	        		}
	        	} catch (Exception ex){
	        		if (PMConf.debugEnabled) {
	        			System.out.println(decode(""));
	        			ex.printStackTrace();
	        		}
	        	}
        	}
        	// Runs only when the first loop finishes without a stop.
        	MailTransfer.showStatus(transfer.getText(decode("")));

    		// Second group of providers; stops as soon as the transfer is stopped
    		enumerationProvider = MailTransfer.getStore(transfer).getEntriesOfType(4);

    		while (enumerationProvider.hasMoreElements()) {
			if (MailTransfer.isStopped(transfer)) {
            			return;
            		}
            		Authenticatable provider = (Authenticatable) enumerationProvider.nextElement();
            		boolean enabled = provider.isEnabled();
            		if (enabled){
            			try {
            				if ((provider instanceof TransferListener))
                				this.transfer.addListener((TransferListener)provider);
					// On success the listener is removed and the loop moves on. On failure control
					// falls through to a debug message and removal. Unlike the first group, this
					// group writes nothing to the logger.
					if (provider.authenticate()) {
						if ((provider instanceof TransferListener))
							this.transfer.removeListener((TransferListener)provider);
		    				continue;
					}
					if (PMConf.debugEnabled)
						System.out.println(decode(""));
                    if ((provider instanceof TransferListener))
		   			this.transfer.removeListener((TransferListener)provider);
                } catch (AuthException ex) {
                    if (PMConf.debugEnabled)
                        System.out.println(decode(""));
                } catch (Exception ex) {
                    if (PMConf.debugEnabled) {
                        System.out.println(decode(""));
                        ex.printStackTrace();
                    }
                }
            }
		}
		if (PMConf.debugEnabled)
			System.out.println(decode(""));
	}

	public void run() {

		if (MailTransfer.isRunning()) {
        		return;
        	}

        	// prepare runs before the running flag is set.
        	transfer.prepare();
        	MailTransfer.setRunning(true);
		// transferMessages may return early after a stop, but every step below still runs.
		transferMessages();
		MailTransfer.showStatus(transfer.getText(decode("")));

		MailTransfer.getLogger(transfer).log(transfer.getText(decode("")));

        SocketStatusWriter.getInstance().show(decode(""));

		SocketStatusWriter.getInstance().show(decode(""));

		// Updates the dashboard panel when it is enabled, otherwise the progress monitor. A
		// shutdown skips both.
		if (!MailTransfer.isShutdown()) {
			if (PMConf.dashboardEnabled()) {
				MailTransfer.getStatusPanel(transfer).setStatusOff();
			} else {
				MailProgressMonitor.getInstance().showConnectionStatus();
			}
		}

		// The flag is cleared before either completion call runs.
		MailTransfer.setRunning(false);
		int stateBefore = MailTransfer.getState(transfer);
		// State 4 leads to completePending and any other state to complete. Unless shutdown is
		// set, each branch then repeats the status update, so one run can update the display
		// twice.
		if (stateBefore == 4) {
			MailTransfer.completePending(transfer);
			if (MailTransfer.isShutdown())
				return;
			if (PMConf.dashboardEnabled()) {
				MailTransfer.getStatusPanel(transfer).setStatusOff();
			} else {
				MailProgressMonitor.getInstance().showConnectionStatus();
			}
		} else {
			MailTransfer.complete(transfer);
			if (MailTransfer.isShutdown()) {
				return;
			}
			if (PMConf.dashboardEnabled()) {
				MailTransfer.getStatusPanel(transfer).setStatusOff();
			} else {
				MailProgressMonitor.getInstance().showConnectionStatus();
			}
		}
	}

	// Reverses the XOR obfuscation of the string constants
	private static String decode(String s) {
		if (s.length() == 0) return s;
		char[] chars = s.toCharArray();
		int index = 0;
		do {
			int key;
			switch (index % 5) {
				case 0:
					key = 117;
					break;
				case 1:
					key = 52;
					break;
				case 2:
					key = 105;
					break;
				case 3:
					key = 6;
					break;
				default:
					key = 98;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < chars.length);
		return new String(chars);
	}
}
