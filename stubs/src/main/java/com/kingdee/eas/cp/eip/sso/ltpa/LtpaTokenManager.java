// Stand-in for the Kingdee Cosmic platform, not the platform.
package com.kingdee.eas.cp.eip.sso.ltpa;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * EAS 单点登录令牌（朴素的替身，不是 LTPA）：令牌为 "Base64url(用户名).十六进制 SHA-256(密钥文件内容 + 用户名)"，
 * 密钥文件不可读时抛出异常。
 */
public class LtpaTokenManager {

    public static LtpaToken generate(String userName, String keyFile) {
        String encodedName = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(userName.getBytes(StandardCharsets.UTF_8));
        return new LtpaToken(encodedName + "." + sign(readKey(keyFile), userName));
    }

    private static String readKey(String keyFile) {
        try {
            return new String(Files.readAllBytes(Paths.get(keyFile)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("LTPA key file cannot be read: " + keyFile, e);
        }
    }

    private static String sign(String key, String userName) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((key + userName).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
