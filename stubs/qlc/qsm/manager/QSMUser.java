// Stand-in for the QSM host's class qlc.qsm.manager.QSMUser (a user of the host's directory); not part of PostMaster.
package qlc.qsm.manager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class QSMUser {
    private String id = null;
    private String login = null;
    private String realName = null;
    private String password = null;
    private Date creationDate = null;
    private List appBindings = new ArrayList();

    /** Digest of the password as the directory keeps it. */
    String passwordDigest = null;

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    String getPassword() {
        return password;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    Date getCreationDate() {
        return creationDate;
    }

    /** The names of the applications the user may use. */
    public void setAppBinding(List bindings) {
        appBindings = new ArrayList(bindings);
    }

    List getAppBinding() {
        return appBindings;
    }

    public boolean containsAppBinding(String app) {
        return appBindings.contains(app);
    }

    public String getId() {
        return id;
    }

    void setId(String id) {
        this.id = id;
    }
}
