/*
 * A single stateless method; both null input and a missing MD5 provider give null, so callers must
 * handle null either way.
 */
package com.jaldetor.lib.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One-way encoding of an admin code for ConfigUtil's check: the MD5 digest of the code's UTF-8
 * bytes in Base64 (Base64.DEFAULT, so with a trailing newline).
 */
public final class CodeEncoder {

    public static String encode(String code) {
        if (code == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(code.getBytes(StandardCharsets.UTF_8));
            // The 16-byte digest gives 24 Base64 characters followed by a line break, so any value
            // compared with this one must include that break too.
            return Base64.encodeToString(digest, Base64.DEFAULT);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
