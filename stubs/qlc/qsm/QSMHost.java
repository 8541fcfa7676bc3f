// Stand-in for the QSM host's start of its hosted service (no registry serves the host
// program); not part of PostMaster. It does what the host does for PostMaster and no more: registers
// the host's managers in QSMRuntime (the user manager; the service manager holding the HTTP server and the LDAP
// server; the manager of the hosted services), creates PostMaster and calls load(), init() and startService(),
// starts the HTTP and LDAP services, and on shutdown (Ctrl-C) calls stopService(). The working directory is the
// install root: PostMaster's folders are kept there, the host's files (settings, users) in its subfolder qsm,
// which PostMaster's start leaves when it clears the root's plain files. Nothing here passes or alters a licence check.
package qlc.qsm;

import java.io.File;

import postmaster.client.PostMaster;
import qlc.qsm.framework.QSMServiceManager;
import qlc.qsm.framework.RunTime;
import qlc.qsm.framework.ServiceManager;
import qlc.qsm.manager.QSMUserManager;
import qlc.qsm.server.HTTPServer;
import qlc.qsm.server.ldap.ldapv3.LDAPCore;
import qlc.qsm.wpm.SessionManager;

public class QSMHost {
    /** The names the host registers its managers under in QSMRuntime. */
    public static final String USER_MANAGER = "QSMUserManager";
    public static final String SERVICE_MANAGER = "ServiceManager";
    public static final String QSM_SERVICE_MANAGER = "QSMServiceManager";

    /** The host's files, in the subfolder HOST_FOLDER of the install root. */
    public static final String HOST_FOLDER = "qsm";
    public static final String SETTINGS_FILE = "qsm.ini";
    public static final String USERS_FILE = "qsm.users";

    private File root;
    private HTTPServer http;
    private LDAPCore ldap;
    private PostMaster postMaster;

    public QSMHost(File root) {
        this.root = root;
    }

    public static void main(String[] args) throws Exception {
        File root = new File(System.getProperty("user.dir")).getAbsoluteFile();
        // The host hands its service its folder: PostMaster's folders (PMConf.installDir) are built from
        // PostMaster.serviceName, read when PMConf is first loaded.
        PostMaster.serviceName = root.getPath();
        final QSMHost host = new QSMHost(root);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                host.stop();
            }
        });
        host.start();
    }

    /** Registers the managers, starts PostMaster, then the HTTP and LDAP services. */
    public void start() throws Exception {
        File folder = new File(root, HOST_FOLDER);
        String settings = new File(folder, SETTINGS_FILE).getPath();
        QSMRuntime.setManager(USER_MANAGER, new QSMUserManager(new File(folder, USERS_FILE).getPath()));

        ServiceManager services = new ServiceManager();
        http = new HTTPServer(settings);
        ldap = new LDAPCore(settings);
        services.addService(ServiceManager.HTTP, http);
        services.addService(ServiceManager.LDAP, ldap);
        QSMRuntime.setManager(SERVICE_MANAGER, services);

        QSMServiceManager hosted = new QSMServiceManager();
        QSMRuntime.setManager(QSM_SERVICE_MANAGER, hosted);

        postMaster = new PostMaster();
        hosted.addService(postMaster);
        System.out.println("QSM host: starting " + postMaster.getClass().getName() + " in " + root);
        postMaster.load();
        postMaster.init();
        System.out.println("QSM host: startService() answered " + postMaster.startService());
        SessionManager.getInstance().addRunTime((RunTime) postMaster.getRuntime());

        if (http.isEnabled()) {
            try {
                http.start();
            } catch (Exception e) {
                System.out.println("QSM host: HTTP server could not start: " + e);
            }
        }
        if (http.isRunning())
            System.out.println("QSM host: HTTP server listening on 127.0.0.1:" + http.getPort());
        if (ldap.isEnabled())
            ldap.start();
        if (ldap.isRunning())
            System.out.println("QSM host: LDAP server listening on 127.0.0.1:" + ldap.getPort());
    }

    /** The host's orderly close: PostMaster's stopService(), then the HTTP and LDAP services. */
    public void stop() {
        QSMRuntime.isSafeClose = true;
        if (postMaster != null) {
            try {
                System.out.println("QSM host: stopService() answered " + postMaster.stopService());
            } catch (Throwable t) {
                System.out.println("QSM host: stopService() failed: " + t);
            }
        }
        try {
            if (http != null) http.stop();
        } catch (Exception e) {
            System.out.println("QSM host: HTTP server stop failed: " + e);
        }
        if (ldap != null) ldap.stop();
        System.out.println("QSM host: stopped");
    }
}
