/*
 * Runnable that, on a worker thread, looks up one named entry in its owning ServiceRegistry's
 * table. It logs at level 4 when the service is ready but not running. It then calls destroy when
 * the service is Initialisable, and logs again if destroy returns false. It reaches the registry's
 * private table and logger through static accessors on ServiceRegistry.
 */
package qlc.postmaster.framework;

import postmaster.client.PMConf;

/**
 * This class destroys the specified service.
 */
final class ServiceDestroyer implements Runnable {

    String serviceName;
    private final ServiceRegistry owner;


    ServiceDestroyer(ServiceRegistry owner, String serviceName) {
        this.owner = owner;
        this.serviceName = serviceName;
    }

    public void run() {
        // The name has to be in the table and its entry must implement ServiceStatus; a missing
        // name leaves svc null, and the isReady call below then throws.
        ServiceStatus svc = (ServiceStatus) ServiceRegistry.servicesOf(owner).get(serviceName);
        if(svc.isReady()) {
            if (svc.isRunning()==false) {
                if (PMConf.debugEnabled) System.out.println(decode("")+serviceName);
                ServiceRegistry.loggerOf(owner).log(4, decode("")+serviceName);
            }
        }

        if (svc instanceof Initialisable) {
            if (((Initialisable) svc).destroy() == false) {
                if (PMConf.debugEnabled) System.out.println(decode("")+serviceName);
                ServiceRegistry.loggerOf(owner).log(4, decode("")+serviceName);
            }
        }
    }

    /**
     * Uses the same XOR scheme as the other decode methods, cycling through five keys by index
     * modulo 5, but with its own key values.
     */
    private static String decode(String ct) {
        char[] chars = ct.toCharArray();
        int codeLength = chars.length;
        int i = 0;
        while (true) {
            while (i < codeLength) {
                char ctChar = chars[i];
                int incKey;
                switch (i % 5) {
                    case 0:  incKey = 74;  break;
                    case 1:  incKey = 91;  break;
                    case 2:  incKey = 83;  break;
                    case 3:  incKey = 39;  break;
                    default: incKey = 81; break;
                }
                chars[i] = (char)(ctChar ^ incKey);
                i++;
            }
            return new String(chars);
        }
    }

}
