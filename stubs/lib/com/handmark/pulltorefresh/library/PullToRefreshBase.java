// Stand-in for the Android-PullToRefresh library (not served by any registry): holds a scrollable view; a pull down
// while that view is at its top calls the OnRefreshListener, and onRefreshComplete() ends the refresh. The touches
// are only watched on their way, so the view and its OnTouchListener still get all of them.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends FrameLayout {
    private final T refreshableView;
    private final TextView header;
    private final float pullDistance;
    private OnRefreshListener<T> onRefreshListener;
    private boolean pulling, refreshing;
    private float downY;

    public static interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        pullDistance = 64 * getResources().getDisplayMetrics().density;
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        header.setPadding(0, (int) pullDistance / 4, 0, (int) pullDistance / 4);
        header.setBackgroundColor(0xF0FFFFFF);
        header.setTextColor(0xFF333333);
        header.setVisibility(GONE);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public T getRefreshableView() {
        return refreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
    }

    public void onRefreshComplete() {
        refreshing = false;
        header.setVisibility(GONE);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float pulled = ev.getY() - downY;
        // A pull may start only when the child's own getScrollY() is 0. The library instead asks
        // each subclass whether its view is ready for a pull.
        boolean atTop = refreshableView.getScrollY() == 0;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pulling = !refreshing && atTop;
                break;
            case MotionEvent.ACTION_MOVE:
                if (pulling) showHeader(pulled <= 0 ? null : pulled >= pullDistance && atTop
                        ? "Release to refresh" : "Pull down to refresh");
                break;
            case MotionEvent.ACTION_UP:
                if (pulling && pulled >= pullDistance && atTop) {
                    refreshing = true;
                    showHeader("Refreshing\u2026");
                    if (onRefreshListener != null) onRefreshListener.onRefresh(this);
                } else if (!refreshing) {
                    showHeader(null);
                }
                pulling = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (pulling) showHeader(null);
                pulling = false;
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void showHeader(String text) {
        header.setText(text);
        header.setVisibility(text == null ? GONE : VISIBLE);
    }
}
