/*
 * Plain TextView subclass; the two-argument constructor is what lets XML layouts inflate it.
 */
package com.telvovex.posonline.szb.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 当作图标按钮使用的文字控件
 */
public class EduSohoIconView extends TextView {
    public EduSohoIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
