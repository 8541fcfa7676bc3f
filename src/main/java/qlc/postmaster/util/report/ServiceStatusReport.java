/*
 * Prints a status block for four network services: the connection listener and POP3 server come
 * from a service registry obtained through the bootstrap, and the LDAP core and HTTP server come
 * from a service manager obtained from the runtime. Each service gets one line holding its port
 * and a state label. Any exception during lookup or printing is printed as a stack trace, and the
 * report still returns true.
 */
package qlc.postmaster.util.report;

import java.io.PrintWriter;

import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.ServiceRegistry;
import qlc.postmaster.pop3.ConnectionListener;
import qlc.postmaster.pop3.Pop3Server;
import qlc.qsm.QSMRuntime;
import qlc.qsm.framework.ServiceManager;
import qlc.qsm.server.HTTPServer;
import qlc.qsm.server.ldap.ldapv3.LDAPCore;

public class ServiceStatusReport implements Report {


	public boolean isEnabled() { {
		return true; }
	}
	
	public void reset() {
		
	}
	
	public boolean printReport(PrintWriter writer) {
		try {
			
			ServiceRegistry registry = (ServiceRegistry) PostMasterBootstrap.getRegistered(decode(""));
			
			ConnectionListener connections = (ConnectionListener) registry.getService(decode(""));
			
			Pop3Server pop = (Pop3Server) registry.getService(ServiceRegistry.secondaryServiceName);
			
			ServiceManager manager = (ServiceManager) QSMRuntime.getManager(decode(""));
			
			LDAPCore ldap = (LDAPCore) manager.getService(ServiceManager.LDAP);
			
			HTTPServer http = (HTTPServer) manager.getService(ServiceManager.HTTP);
			
			writer.println(decode(""));
			
				// The HTTP and LDAP lines pick their label from isEnabled, while the connection
				// and POP3 lines pick theirs from isFailed.
				writer.println(decode("") + http.getPort() +
				decode("") + (http.isEnabled() ? decode("") : decode("")));
			writer.println(decode("") + connections.getPort() +
			decode("") + (connections.isFailed() ? decode("") : decode("")));
			writer.println(decode("") + pop.getPort() +
			decode("") + (pop.isFailed() ? decode("") : decode("")));
			writer.println(decode("") + ldap.getPort() +
			decode("") + (ldap.isEnabled() ? decode("") : decode("")));
			writer.println("");
			writer.println("");
			
		}catch(Exception e) { 
			// Lines printed before the failure stay on the writer, so the output can be partial.
			e.printStackTrace();
		}
		{
		return true; }
	}

	// XOR-decodes an obfuscated string literal
	private static String decode(String toDecode) {
		char[] chars = toDecode.toCharArray();
		// Each character is XORed with a key chosen by its position modulo 5; for example, index 7
		// gives 7 % 5 = 2 and uses 'o'. Applying the same XOR twice restores the input, and an
		// empty input returns an empty string.
		for(int i = 0, size = chars.length; i < size; i++) {
			switch(i % 5) {
				case 0 : chars[i] ^= 'D'; break;
				case 1 : chars[i] ^= '9'; break;
				case 2 : chars[i] ^= 'o'; break;
				case 3 : chars[i] ^= 20; break;
				default : chars[i] ^= 11; break;
			}
		}
		return new String(chars);
	}

}
