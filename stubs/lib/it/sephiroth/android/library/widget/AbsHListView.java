// Stand-in for the HListView library (not served by any registry): a row of item cells in a horizontal scroller.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Unlike the library's AbsHListView, which recycles views and lays out only the items in view,
 * this stub keeps every item as a child of one LinearLayout inside a HorizontalScrollView.
 */
public abstract class AbsHListView extends AdapterView<ListAdapter> {
    protected final HorizontalScrollView scroller;
    protected final LinearLayout row;

    public interface OnScrollListener {
        void onScrollStateChanged(AbsHListView view, int scrollState);

        void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    public AbsHListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = new LinearLayout(context);
        scroller = new HorizontalScrollView(context);
        scroller.addView(row, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The position of the last item at least partly in view, or -1 when there is none. */
    public int getLastVisiblePosition() {
        int right = scroller.getScrollX() + scroller.getWidth();
        for (int i = row.getChildCount() - 1; i >= 0; i--) {
            if (row.getChildAt(i).getLeft() < right) return i;
        }
        return -1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChild(scroller, widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(
                resolveSize(scroller.getMeasuredWidth() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(scroller.getMeasuredHeight() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        scroller.layout(getPaddingLeft(), getPaddingTop(),
                getPaddingLeft() + scroller.getMeasuredWidth(), getPaddingTop() + scroller.getMeasuredHeight());
    }
}
