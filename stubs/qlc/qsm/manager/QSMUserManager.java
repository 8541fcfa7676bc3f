// Stand-in for the QSM host's class qlc.qsm.manager.QSMUserManager (the host's user directory); not part
// of PostMaster. Users are kept in a file, one line each: id, login, real name, password digest,
// creation time and application bindings, separated by tabs (text fields URL-encoded).
package qlc.qsm.manager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class QSMUserManager {
    private File file;
    /** login -> QSMUser, in the order added */
    private LinkedHashMap users = new LinkedHashMap();
    private int lastId = 0;

    /** The directory kept in the given file; an existing file is read in. */
    public QSMUserManager(String path) throws IOException {
        file = new File(path);
        if (file.exists()) {
            read();
        }
    }

    public synchronized boolean loginExists(String login) {
        return users.containsKey(login);
    }

    public synchronized boolean realnameExists(String realName) {
        Iterator it = users.values().iterator();
        while (it.hasNext()) {
            if (realName.equals(((QSMUser) it.next()).getRealName())) {
                return true;
            }
        }
        return false;
    }

    /** The user of the login, or null. */
    public synchronized QSMUser getQSMUser(String login) {
        return (QSMUser) users.get(login);
    }

    /** The user of the directory id, or null. */
    public synchronized QSMUser getQSMUserfromID(String id) {
        Iterator it = users.values().iterator();
        while (it.hasNext()) {
            QSMUser user = (QSMUser) it.next();
            if (user.getId().equals(id)) {
                return user;
            }
        }
        return null;
    }

    /** Adds the user under a new id and saves the directory; a login taken already is refused. */
    public synchronized boolean addUserToQSM(QSMUser user) throws IOException {
        if (user.getLogin() == null || users.containsKey(user.getLogin())) {
            return false;
        }
        user.setId(String.valueOf(++lastId));
        user.passwordDigest = digest(user.getPassword());
        if (user.getCreationDate() == null) {
            user.setCreationDate(new Date());
        }
        users.put(user.getLogin(), user);
        write();
        return true;
    }

    public synchronized boolean authenticate(String login, String password) {
        QSMUser user = (QSMUser) users.get(login);
        return user != null && user.passwordDigest != null
                && user.passwordDigest.equals(digest(password));
    }

    public boolean deleteUserCompletely(String login) {
        return deleteUserCompletely(login, false);
    }

    /**
     * Removes the user from the directory. With skipTest an absent login counts as done;
     * without, it answers false.
     */
    public synchronized boolean deleteUserCompletely(String login, boolean skipTest) {
        if (users.remove(login) == null) {
            return skipTest;
        }
        try {
            write();
        } catch (IOException ioe) {
            return false;
        }
        return true;
    }

    private static String digest(String password) {
        if (password == null) {
            return null;
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuffer hex = new StringBuffer();
            for (int i = 0; i < hash.length; i++) {
                hex.append(Integer.toHexString((hash[i] & 0xff) | 0x100).substring(1));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException nsae) {
            throw new IllegalStateException(nsae.getMessage());
        }
    }

    private void read() throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.length() == 0) {
                    continue;
                }
                String[] fields = line.split("\t", -1);
                if (fields.length < 6) {
                    throw new IOException(file + ": bad line: " + line);
                }
                QSMUser user = new QSMUser();
                user.setId(fields[0]);
                user.setLogin(decode(fields[1]));
                user.setRealName(decode(fields[2]));
                user.passwordDigest = fields[3].length() == 0 ? null : fields[3];
                user.setCreationDate(new Date(Long.parseLong(fields[4])));
                List bindings = new ArrayList();
                String[] bindingNames = fields[5].split(",");
                for (int i = 0; i < bindingNames.length; i++) {
                    if (bindingNames[i].length() > 0) {
                        bindings.add(decode(bindingNames[i]));
                    }
                }
                user.setAppBinding(bindings);
                users.put(user.getLogin(), user);
                try {
                    lastId = Math.max(lastId, Integer.parseInt(fields[0]));
                } catch (NumberFormatException ignored) {
                }
            }
        } finally {
            in.close();
        }
    }

    private void write() throws IOException {
        PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
        try {
            Iterator it = users.values().iterator();
            while (it.hasNext()) {
                QSMUser user = (QSMUser) it.next();
                StringBuffer bindings = new StringBuffer();
                Iterator b = user.getAppBinding().iterator();
                while (b.hasNext()) {
                    if (bindings.length() > 0) {
                        bindings.append(',');
                    }
                    bindings.append(encode(String.valueOf(b.next())));
                }
                out.println(user.getId() + "\t" + encode(user.getLogin()) + "\t" + encode(user.getRealName())
                        + "\t" + (user.passwordDigest == null ? "" : user.passwordDigest)
                        + "\t" + user.getCreationDate().getTime() + "\t" + bindings);
            }
        } finally {
            out.close();
        }
        if (out.checkError()) {
            throw new IOException(file + ": write failed");
        }
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text == null ? "" : text, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            throw new IllegalStateException(uee.getMessage());
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            throw new IllegalStateException(uee.getMessage());
        }
    }
}
