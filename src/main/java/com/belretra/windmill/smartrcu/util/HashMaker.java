/*
 * Computes an HMAC-SHA1 of a string's default-charset bytes under a fixed key built into the
 * class, and returns the result as Base64 text without line breaks.
 */
package com.belretra.windmill.smartrcu.util;

import android.util.Base64;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HashMaker {

    private final static String METHOD = "HmacSHA1";
    private final static byte[] KEY = "HMAC_KEY_PLACEHOLDER".getBytes();

    public static String hash(String value) {
        String result = null;

        try {
            SecretKeySpec keySpec = new SecretKeySpec(KEY, METHOD);
            Mac mac = Mac.getInstance(METHOD);
            mac.init(keySpec);
            result = Base64.encodeToString(mac.doFinal(value.getBytes()), Base64.NO_WRAP); // encoded hash string
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm or a rejected key leaves result null, so callers get null rather
            // than an exception.
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }

        Log.i("HashMaker", "hash() = " + result);
        return result;
    }
}
