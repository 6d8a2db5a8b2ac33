/*
 * Shows a short toast through the application context, so it needs no activity once
 * MyApplication.onCreate has run.
 */
package com.telvovex.posonline.szb.custom;

import android.widget.Toast;

import com.telvovex.posonline.szb.application.MyApplication;

public class MyToast {
    public static void makeText(String text) {
        Toast.makeText(MyApplication.context, text, Toast.LENGTH_SHORT).show();
    }
}
