/*
 * Static helpers for the SDK's own version number, the host app's version code and an MD5 hex
 * digest.
 */
package com.torrora.android.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.torrora.android.sdk.utils.log.QGLog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppInfoUtil {

    private static final int SDK_VERSION_CODE = 1;

    public static int getSdkVersionCode() {
        return SDK_VERSION_CODE;
    }

    public static int getGameVersionCode(Context context) {
        try {
            // The version code of this app's own package; if the lookup fails, the exception is
            // logged and 0 returned.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            QGLog.LogException(e);
            return 0;
        }
    }

    /** The MD5 digest of the text, in lower-case hex. */
    public static String digest(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes())) {
                // %02x keeps a leading zero, so each byte gives two digits and the digest 32
                // characters; a byte of 10 becomes "0a".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a required Java algorithm, so this path is not expected; it is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }
}
