// Stand-in for the attribution SDK's digest helper, which is not served: hex digests of a string,
// 40 characters from ı (SHA-1) and 32 from ɩ (MD5), as the internal class d needs them.
package com.appsflyer.internal;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class ai {

    public static String ı(String text) {
        return hex("SHA-1", text, 40);
    }

    public static String ɩ(String text) {
        return hex("MD5", text, 32);
    }

    private static String hex(String algorithm, String text, int length) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%0" + length + "x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
