/*
 * Adapter base where each item id is its row position and getItem always returns null.
 */
package com.telvovex.posonline.szb.base;

import android.widget.BaseAdapter;

public abstract class MyBaseAdapter<T> extends BaseAdapter {
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
