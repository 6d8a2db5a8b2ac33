/*
 * Progress dialog whose message is preset to the loading string; callers still show and dismiss
 * it.
 */
package com.telvovex.posonline.szb.custom;

import android.app.ProgressDialog;
import android.content.Context;

import com.telvovex.posonline.szb.R;

public class LoadingDialog extends ProgressDialog {
    public LoadingDialog(Context context) {
        super(context);
        setMessage(context.getString(R.string.loading));
    }
}
