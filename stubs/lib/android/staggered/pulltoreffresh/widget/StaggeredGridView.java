// Stand-in for the StaggeredGridView of the pull-to-refresh library (not served by any registry): the adapter's views
// in getColumnCount() columns, each into the shortest column, bound lazily (only as far as the view has been filled
// or scrolled), scrolled vertically by drag, fling, scrollTo and scrollBy, rebuilt on data-set changes at the same
// scroll position; a tap on an item is reported to the OnItemClickListener.
package android.staggered.pulltoreffresh.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.Arrays;

public class StaggeredGridView extends ViewGroup {
    private final OverScroller flinger;
    private final int touchSlop, minFling, maxFling;
    private ListAdapter adapter;
    private OnItemClickListener onItemClickListener;
    private int columnCount = 2;
    /** Bottom of each column in content coordinates; null until laid out. Child i shows position i. */
    private int[] columnBottoms;
    private VelocityTracker velocity;
    private float downY, lastY;
    private boolean dragging;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            reset();
        }

        @Override
        public void onInvalidated() {
            reset();
        }
    };

    public interface OnItemClickListener {
        void onItemClick(StaggeredGridView parent, View view, int position, long id);
    }

    public StaggeredGridView(Context context) {
        super(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        minFling = vc.getScaledMinimumFlingVelocity();
        maxFling = vc.getScaledMaximumFlingVelocity();
        flinger = new OverScroller(context);
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = Math.max(1, columnCount);
        reset();
    }

    public int getColumnCount() {
        return columnCount;
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        if (adapter != null) adapter.registerDataSetObserver(observer);
        flinger.forceFinished(true);
        super.scrollTo(0, 0);
        reset();
    }

    public ListAdapter getAdapter() {
        return adapter;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    private void reset() {
        columnBottoms = null;
        removeAllViews();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        columnBottoms = new int[columnCount];
        Arrays.fill(columnBottoms, getPaddingTop());
        for (int i = 0; i < getChildCount(); i++) place(getChildAt(i));
        scrollTo(0, getScrollY());
    }

    /** Binds the next positions until every column reaches bottomEdge or the adapter has no more. */
    private void fill(int bottomEdge) {
        if (adapter == null || getWidth() == 0) return;
        while (columnBottoms != null && getChildCount() < adapter.getCount()
                && columnBottoms[shortestColumn()] < bottomEdge) {
            // Each position is bound once with a null convertView, and its child is kept until the
            // next reset. Unlike the library's grid, which recycles views that scroll out of
            // sight, this stub never removes or reuses a child while scrolling.
            View child = adapter.getView(getChildCount(), null, this);
            if (columnBottoms == null) return; // the data changed while binding: the next layout starts over
            LayoutParams lp = child.getLayoutParams();
            addViewInLayout(child, -1, lp != null ? lp : generateDefaultLayoutParams(), true);
            place(child);
        }
    }

    private void place(View child) {
        int column = shortestColumn();
        int width = (getWidth() - getPaddingLeft() - getPaddingRight()) / columnCount;
        int height = child.getLayoutParams().height;
        child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), height >= 0
                ? MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int left = getPaddingLeft() + column * width, top = columnBottoms[column];
        child.layout(left, top, left + width, top + child.getMeasuredHeight());
        columnBottoms[column] = child.getBottom();
    }

    private int shortestColumn() {
        int shortest = 0;
        for (int c = 1; c < columnCount; c++) if (columnBottoms[c] < columnBottoms[shortest]) shortest = c;
        return shortest;
    }

    /** Binds what the new position shows, then keeps the position within the content bound so far. */
    @Override
    public void scrollTo(int x, int y) {
        // Unlike View.scrollTo, the x argument is ignored and the horizontal offset is always set
        // to 0. The y value is held between 0 and the bottom of the content bound so far, so
        // scrollTo and scrollBy can stop short of the asked position.
        y = Math.max(0, y);
        fill((int) Math.min(Integer.MAX_VALUE, (long) y + getHeight()));
        if (columnBottoms != null) {
            int contentBottom = 0;
            for (int bottom : columnBottoms) contentBottom = Math.max(contentBottom, bottom);
            y = Math.min(y, Math.max(0, contentBottom + getPaddingBottom() - getHeight()));
        }
        super.scrollTo(0, y);
    }

    @Override
    public void computeScroll() {
        if (flinger.computeScrollOffset()) {
            scrollTo(0, flinger.getCurrY());
            if (getScrollY() != flinger.getCurrY()) flinger.forceFinished(true);
            else postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startTouch(ev.getY());
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging) {
            startDragIfMoved(ev.getY());
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocity == null) velocity = VelocityTracker.obtain();
        velocity.addMovement(ev);
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) startDragIfMoved(y);
                if (dragging) {
                    int dy = (int) (lastY - y);
                    scrollBy(0, dy);
                    lastY -= dy;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    velocity.computeCurrentVelocity(1000, maxFling);
                    int vy = (int) -velocity.getYVelocity();
                    if (Math.abs(vy) > minFling) {
                        flinger.fling(0, getScrollY(), 0, vy, 0, 0, 0, Integer.MAX_VALUE);
                        postInvalidateOnAnimation();
                    }
                } else {
                    clickAt(ev.getX(), y + getScrollY());
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                velocity.recycle();
                velocity = null;
                dragging = false;
                break;
        }
        return true;
    }

    private void startTouch(float y) {
        downY = lastY = y;
        dragging = false;
        flinger.forceFinished(true);
    }

    private void startDragIfMoved(float y) {
        if (Math.abs(y - downY) > touchSlop) {
            dragging = true;
            lastY = y;
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private void clickAt(float x, float contentY) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight() && contentY >= child.getTop() && contentY < child.getBottom()) {
                if (onItemClickListener != null) {
                    playSoundEffect(SoundEffectConstants.CLICK);
                    onItemClickListener.onItemClick(this, child, i, adapter.getItemId(i));
                }
                return;
            }
        }
    }
}
