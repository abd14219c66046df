// Stand-in for the Kingdee Cosmic platform, not the platform.
package com.kingdee.eas.cp.eip.sso.ltpa;

/**
 * 为某个用户签发的单点登录令牌；toString() 为令牌文本。
 */
public class LtpaToken {
    private final String userName;
    private final String token;

    public LtpaToken(String userName, String token) {
        this.userName = userName;
        this.token = token;
    }

    public String getUserName() {
        return userName;
    }

    @Override
    public String toString() {
        return token;
    }
}
