/*
 * Computes MD5 digests of text as lower-case hex.
 */
package com.calsalio.core.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SystemInfoUtils {

    /**
     * MD5 of the UTF-8 bytes of text, as lower-case hex.
     */
    public static String getMD5(String text) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            return ByteUtils.toHexString(md5.digest(text.getBytes(Charset.forName("UTF-8"))));
        } catch (NoSuchAlgorithmException e) {
            // Java platforms must supply MD5, so this only turns the checked exception into an
            // unchecked one; a null text fails with NullPointerException at getBytes.
            throw new IllegalStateException(e);
        }
    }
}
