// Stand-in for the QSM host's qlc.qsm.wpm.SessionManager (the host program is not served by any registry):
// the host's table of web sessions. A host session is bound to a servlet HttpSession id and a user,
// times out after IDLE_TIMEOUT without a renewing validation, and can be locked or removed.
package qlc.qsm.wpm;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import qlc.qsm.framework.RunTime;

public class SessionManager {

    /** idle time after which a host session is timed out, in milliseconds */
    public static final long IDLE_TIMEOUT = 30L * 60L * 1000L;

    private static SessionManager instance = null;

    /** session id -> Entry */
    private Hashtable sessions = new Hashtable();

    /** runtimes of the started services, whose stores check web logins */
    private Vector runtimes = new Vector();

    private static class Entry {
        String user;
        long creationTime;
        long lastAccess;
        boolean locked;

        Entry(String user, long now) {
            this.user = user;
            this.creationTime = now;
            this.lastAccess = now;
        }
    }

    private SessionManager() {
    }

    public static synchronized SessionManager getInstance() {
        if (instance == null)
            instance = new SessionManager();
        return instance;
    }

    /**
     * Starts a host session for the request's web session, bound to user.
     * Fails when the user already has another live host session.
     */
    public synchronized void createSession(HttpServletRequest request, String user) throws SessionInUseException {
        HttpSession httpSession = request.getSession(true);
        long now = System.currentTimeMillis();
        for (Enumeration e = new Vector(sessions.keySet()).elements(); e.hasMoreElements();) {
            String id = (String) e.nextElement();
            Entry other = (Entry) sessions.get(id);
            if (id.equals(httpSession.getId()) || !other.user.equals(user))
                continue;
            if (now - other.lastAccess > IDLE_TIMEOUT)
                sessions.remove(id);
            else
                throw new SessionInUseException(other.creationTime);
        }
        sessions.put(httpSession.getId(), new Entry(user, now));
    }

    public void valSession(HttpServletRequest request, String right)
        throws NoSuchSessionException, SessionTimedoutException, UnAuthorizedException, SessionLockedException {
        valSession(request, right, true);
    }

    /**
     * Validates the request's web session for the given right; renew restarts its idle time.
     * The host binds no finer rights to its users: a live, unlocked session holds every right.
     */
    public synchronized void valSession(HttpServletRequest request, String right, boolean renew)
        throws NoSuchSessionException, SessionTimedoutException, UnAuthorizedException, SessionLockedException {
        HttpSession httpSession = request.getSession(false);
        if (httpSession == null)
            throw new NoSuchSessionException();
        Entry entry = (Entry) sessions.get(httpSession.getId());
        if (entry == null)
            throw new NoSuchSessionException();
        long now = System.currentTimeMillis();
        if (now - entry.lastAccess > IDLE_TIMEOUT) {
            sessions.remove(httpSession.getId());
            throw new SessionTimedoutException();
        }
        if (entry.locked)
            throw new SessionLockedException();
        if (renew)
            entry.lastAccess = now;
    }

    /** the user of the host session with this id */
    public synchronized String getUser(String sessionId) throws UserNotFoundException {
        Entry entry = sessionId == null ? null : (Entry) sessions.get(sessionId);
        if (entry == null)
            throw new UserNotFoundException();
        return entry.user;
    }

    /** the host hands each started service's runtime over here */
    public synchronized void addRunTime(RunTime runtime) {
        if (runtime != null && !runtimes.contains(runtime))
            runtimes.addElement(runtime);
    }

    /**
     * Checks a login and password against the mail store of the started services
     * (each runtime's store, asked through its authenticate(login, password)).
     */
    public boolean verifyCredentials(String user, String password) {
        Object[] all;
        synchronized (this) {
            all = runtimes.toArray();
        }
        for (int i = 0; i < all.length; i++) {
            Object store = ((RunTime) all[i]).getSManager(user);
            if (store == null)
                continue;
            try {
                Method authenticate = store.getClass().getMethod("authenticate", new Class[] { String.class, String.class });
                if (((Boolean) authenticate.invoke(store, new Object[] { user, password })).booleanValue())
                    return true;
            } catch (NoSuchMethodException e) {
                // this service's store checks no logins
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public synchronized void lockSession(String sessionId) {
        Entry entry = sessionId == null ? null : (Entry) sessions.get(sessionId);
        if (entry != null)
            entry.locked = true;
    }

    /** ends every host session of the user */
    public synchronized void logout(String user) {
        for (Enumeration e = new Vector(sessions.keySet()).elements(); e.hasMoreElements();) {
            String id = (String) e.nextElement();
            if (((Entry) sessions.get(id)).user.equals(user))
                sessions.remove(id);
        }
    }

    public synchronized void removeSessionBySessionID(String sessionId) {
        if (sessionId != null)
            sessions.remove(sessionId);
    }
}
