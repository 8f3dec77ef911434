// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.meetingservicemodule;

public class MeetingAccountInfo {
    private final String siteUrl;
    private final String siteName;
    private final String userName;
    private final int siteFlag;
    private final boolean sso;
    private final String siteR2Sec;
    private final String userToken;
    private final String userEncryptedPassword;

    MeetingAccountInfo(String siteUrl, String siteName, String userName, int siteFlag, boolean sso,
                       String siteR2Sec, String userToken, String userEncryptedPassword) {
        this.siteUrl = siteUrl;
        this.siteName = siteName;
        this.userName = userName;
        this.siteFlag = siteFlag;
        this.sso = sso;
        this.siteR2Sec = siteR2Sec;
        this.userToken = userToken;
        this.userEncryptedPassword = userEncryptedPassword;
    }

    public String getSiteUrl() {
        return siteUrl;
    }

    public String getSiteName() {
        return siteName;
    }

    public String getUserName() {
        return userName;
    }

    public int getSiteFlag() {
        return siteFlag;
    }

    public boolean getIsSSO() {
        return sso;
    }

    public String getsiteR2Sec() {
        return siteR2Sec;
    }

    public String getUserToken() {
        return userToken;
    }

    public String getUserEncryptedPassword() {
        return userEncryptedPassword;
    }
}
