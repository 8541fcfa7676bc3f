package qlc.postmaster.util;

/**
 * One parsed mail address: the string it was read from, the full name,
 * the login, the domain and the login@domain address built from them.
 */
public class EmailAddress {

    private String address = "";

    private String fullName = "";

    private String login = "";

    private String domain = "";

    private String emailAddress = "";

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }
}
