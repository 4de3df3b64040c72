package vkc.db.entities;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

/**
 * A user of the application.
 */
public class VKCUser implements Serializable {

    private Integer userId;
    private String user;
    private String password;
    private String clearPassword;
    private String firstname;
    private String lastname;
    private String email;
    private VKCLanguage language;
    private VKCTemplate template;
    private Timestamp validFrom;
    private Timestamp validUntil;
    private boolean accountValid = true;
    private Integer pwdMismatchCount = new Integer(0);
    private boolean adminPrivileges;
    private boolean enableHtmlNotification;

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getClearPassword() {
        return clearPassword;
    }

    public void setClearPassword(String clearPassword) {
        this.clearPassword = clearPassword;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public VKCLanguage getLanguage() {
        return language;
    }

    public void setLanguage(VKCLanguage language) {
        this.language = language;
    }

    public VKCTemplate getTemplate() {
        return template;
    }

    public void setTemplate(VKCTemplate template) {
        this.template = template;
    }

    public Timestamp getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Timestamp validFrom) {
        this.validFrom = validFrom;
    }

    public Timestamp getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(Timestamp validUntil) {
        this.validUntil = validUntil;
    }

    public boolean getAccountValid() {
        return accountValid;
    }

    public void setAccountValid(boolean accountValid) {
        this.accountValid = accountValid;
    }

    /**
     * @return true while the account is enabled and its validity has not ended.
     */
    public boolean isUserValid() {
        return accountValid && (validUntil == null || validUntil.after(new Date()));
    }

    public Integer getPwdMismatchCount() {
        return pwdMismatchCount;
    }

    public void setPwdMismatchCount(Integer pwdMismatchCount) {
        this.pwdMismatchCount = pwdMismatchCount;
    }

    public boolean hasAdminPrivileges() {
        return adminPrivileges;
    }

    public void setAdminPrivileges(boolean adminPrivileges) {
        this.adminPrivileges = adminPrivileges;
    }

    public boolean isEnableHtmlNotification() {
        return enableHtmlNotification;
    }

    public void setEnableHtmlNotification(boolean enableHtmlNotification) {
        this.enableHtmlNotification = enableHtmlNotification;
    }

    /**
     * @return first name and last name, e.g. "Ada Admin".
     */
    public String getFullName() {
        return (firstname == null ? "" : firstname + " ") + (lastname == null ? "" : lastname);
    }
}
