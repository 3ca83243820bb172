/*
 * Static helpers that the screens share. They build request URLs from apiHost, read and clear
 * SharedPreferences files, and produce the time string and MD5 sign that requests carry. They also
 * read the app's version name, compare version strings and check whether a service class is
 * running. The only state is apiHost.
 */
package com.obdelia.service.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.util.List;

public class MyCommon {

    /**
     * The server's base URL, ending in "/". It points at this machine unless changed.
     */
    public static String apiHost = "http://127.0.0.1:7001/";

    /**
     * Key mixed into the sign; the server holds the same one.
     */
    private static final String SIGN_KEY = "obdelia_service_app";

    /**
     * path has no leading slash; for example, "api/AppService/Login" is appended right after the
     * base's final "/".
     */
    public static String getHttpUrl(String path) {
        return apiHost + path;
    }

    public static String get_sp(Context context, String name, String key) {
        // A missing key reads as "", which callers take to mean nothing is stored.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void clear_sp(Context context, String name) {
        // commit writes synchronously, so a following get_sp already sees the cleared file.
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
    }

    public static String getTimestr() {
        // Milliseconds since the epoch as decimal text; the same string must go into both getSign
        // and the request.
        return String.valueOf(System.currentTimeMillis());
    }

    public static String getSign(String timestr) {
        try {
            // MD5 of timestr followed by the key. Each of the 16 bytes becomes two lowercase hex
            // digits (%02x turns a negative byte into its unsigned value), giving 32 characters.
            byte[] digest = MessageDigest.getInstance("MD5").digest((timestr + SIGN_KEY).getBytes("UTF-8"));
            StringBuilder sign = new StringBuilder();
            for (byte b : digest) {
                sign.append(String.format("%02x", b));
            }
            return sign.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Compares two dotted versions part by part, a missing part counting as 0.
     * Returns 1 when a is newer than b, 0 when equal, -1 when older.
     */
    public static int checkVersionNameDaxiao(String a, String b) {
        // The dot is escaped because split takes a regex. For example, "1.10" against "1.9"
        // compares 1 with 1, then 10 with 9 and returns 1, and "2.0" against "2" returns 0. A part
        // that is not a number throws NumberFormatException.
        String[] aParts = a.split("\\.");
        String[] bParts = b.split("\\.");
        for (int i = 0; i < Math.max(aParts.length, bParts.length); i++) {
            int aPart = i < aParts.length ? Integer.parseInt(aParts[i].trim()) : 0;
            int bPart = i < bParts.length ? Integer.parseInt(bParts[i].trim()) : 0;
            if (aPart != bPart) {
                return aPart > bPart ? 1 : -1;
            }
        }
        return 0;
    }

    public static boolean isServiceWork(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first 100 running services that are reported get searched, and className must
        // be the fully qualified name.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(100);
        for (ActivityManager.RunningServiceInfo info : services) {
            if (info.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }
}
