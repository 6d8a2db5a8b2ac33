/*
 * Returns a random UUID made on the first call and kept in preferences under my_uuid afterwards.
 */
package com.telvovex.posonline.szb.util;

import android.content.Context;

import java.util.UUID;

public class Tools {
    // 每次安装生成一次的设备标识
    public static synchronized String getMyUUID(Context context) {
        String uuid = SPUtils.getString(context, "my_uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            SPUtils.putString(context, "my_uuid", uuid);
        }
        return uuid;
    }
}
