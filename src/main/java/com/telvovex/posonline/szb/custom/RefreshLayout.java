/*
 * After inflation a hidden footer is attached to the ListView child and this layout becomes its
 * scroll listener. onScroll calls the load listener once when the end is reached, and the caller
 * reports the outcome with setLoading(false) or setNoMoreData. The isLoading and isNoMoreData
 * flags together decide whether another load may start.
 */
package com.telvovex.posonline.szb.custom;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvovex.posonline.szb.R;

/**
 * 下拉刷新，列表滑到底部时加载更多，底部显示“加载中”或“没有更多”
 */
public class RefreshLayout extends SwipeRefreshLayout implements AbsListView.OnScrollListener {
    private OnLoadListener mOnLoadListener;
    private TextView mFooter;
    private boolean isLoading;
    private boolean isNoMoreData;

    public interface OnLoadListener {
        void onLoad();
    }

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only direct ListView children are wired; without one mFooter stays null, so setLoading
        // and setNoMoreData must not be called.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof ListView) {
                ListView listView = (ListView) getChildAt(i);
                mFooter = new TextView(getContext());
                mFooter.setGravity(Gravity.CENTER);
                mFooter.setPadding(0, 20, 0, 20);
                mFooter.setVisibility(View.GONE);
                listView.addFooterView(mFooter, null, false);
                listView.setOnScrollListener(this);
            }
        }
    }

    public void setOnLoadListener(OnLoadListener listener) {
        mOnLoadListener = listener;
    }

    /**
     * setLoading(false) hides the footer and allows the next load; it also clears the no-more
     * state, so it doubles as a reset after a refresh.
     */
    public void setLoading(boolean loading) {
        isLoading = loading;
        isNoMoreData = false;
        showFooter(loading ? R.string.loading : 0);
    }

    public void setNoMoreData() {
        isLoading = false;
        isNoMoreData = true;
        showFooter(R.string.no_more);
    }

    private void showFooter(int textId) {
        if (textId == 0) {
            mFooter.setVisibility(View.GONE);
        } else {
            mFooter.setText(textId);
            mFooter.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // 最后一项（底部）可见，且列表中有数据
        boolean atEnd = totalItemCount > 1 && firstVisibleItem + visibleItemCount >= totalItemCount;
        // The footer counts as an item, so a list holding only the footer has totalItemCount 1 and
        // never loads. Example: 10 rows plus the footer make 11; firstVisibleItem 5 with 6 visible
        // gives 5 + 6 = 11, the end. onScroll fires repeatedly, so setLoading(true) runs before
        // onLoad to block further calls until the caller resets it.
        if (atEnd && !isLoading && !isNoMoreData && mOnLoadListener != null) {
            setLoading(true);
            mOnLoadListener.onLoad();
        }
    }
}
