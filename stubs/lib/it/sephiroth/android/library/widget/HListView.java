// Stand-in for the HListView library (not served by any registry): a horizontally scrolling list of its adapter's
// views, side by side, rebuilt on the adapter's data-set changes; a tap on an item is reported as an item click.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

public class HListView extends AbsHListView {
    private ListAdapter adapter;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }

        @Override
        public void onInvalidated() {
            rebuild();
        }
    };

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        if (adapter != null) adapter.registerDataSetObserver(observer);
        scroller.scrollTo(0, 0);
        rebuild();
    }

    private void rebuild() {
        row.removeAllViews();
        ListAdapter a = adapter;
        int count = a == null ? 0 : a.getCount();
        for (int i = 0; i < count; i++) {
            int position = i;
            View item = a.getView(position, null, this);
            // A clickable cell takes the taps that the item's own controls leave.
            FrameLayout cell = new FrameLayout(getContext());
            cell.addView(item, item.getLayoutParams() != null ? item.getLayoutParams()
                    : new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            cell.setOnClickListener(v -> performItemClick(item, position, a.getItemId(position)));
            row.addView(cell);
        }
    }
}
