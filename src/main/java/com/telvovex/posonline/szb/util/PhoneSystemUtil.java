/*
 * Sorts the device by one manufacturer name, ignoring case, into one of two system tokens.
 */
package com.telvovex.posonline.szb.util;

import android.os.Build;

public class PhoneSystemUtil {
    // 华为手机的系统为 EMUI
    public static String getSystem() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER) ? "sys_emui" : "sys_other";
    }
}
