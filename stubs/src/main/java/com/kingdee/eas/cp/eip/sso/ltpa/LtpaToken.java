// Stand-in for the Kingdee Cosmic platform, not the platform.
package com.kingdee.eas.cp.eip.sso.ltpa;

/**
 * 为某个用户签发的单点登录令牌；toString() 为令牌文本。
 */
public class LtpaToken {
    private final String token;

    public LtpaToken(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        return token;
    }
}
