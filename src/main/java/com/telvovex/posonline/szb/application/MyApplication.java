/*
 * Static holder for the application context and the signed-in user's fields, so services,
 * receivers and helpers can reach them without a reference.
 */
package com.telvovex.posonline.szb.application;

import android.app.Application;
import android.content.Context;

public class MyApplication extends Application {
    public static Context context;
    // 当前登录用户，由 MainActivity 从启动 Intent 中取得
    public static String userId;
    public static String userName;
    public static String passWord;
    public static String role;
    public static String terId;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first because Application.onCreate runs before any activity, service or receiver,
        // and MyToast and other static helpers rely on it.
        context = getApplicationContext();
    }
}
