package com.obdelia.service.common;

import android.os.Build;

public class OSUtils {

    /**
     * The push service to use follows the phone's maker: "huawei" (Huawei, Honor), "xiaomi", else "other".
     */
    public static String getOSName() {
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        if (manufacturer.contains("huawei") || manufacturer.contains("honor")) {
            return "huawei";
        }
        if (manufacturer.contains("xiaomi")) {
            return "xiaomi";
        }
        return "other";
    }
}
