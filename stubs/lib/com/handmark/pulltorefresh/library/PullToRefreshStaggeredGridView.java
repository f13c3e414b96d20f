// Stand-in for the Android-PullToRefresh library (not served by any registry): pull-to-refresh around a
// StaggeredGridView whose column count is the literal android:numColumns of this view's XML (2 when absent).
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.staggered.pulltoreffresh.widget.StaggeredGridView;
import android.util.AttributeSet;

public class PullToRefreshStaggeredGridView extends PullToRefreshBase<StaggeredGridView> {

    public PullToRefreshStaggeredGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected StaggeredGridView createRefreshableView(Context context, AttributeSet attrs) {
        StaggeredGridView grid = new StaggeredGridView(context);
        if (attrs != null) {
            grid.setColumnCount(attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "numColumns", 2));
        }
        return grid;
    }
}
