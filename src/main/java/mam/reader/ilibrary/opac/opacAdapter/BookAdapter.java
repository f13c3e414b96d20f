/*
 * Binds Catalog entries to grid cells inflated from book_item_xlarge_opac. Each cell shows a cover
 * fetched by the application's image loader, the title with leading whitespace removed, the
 * author, and a marker that is visible only when the item's isGoBook is true. Cover height is
 * recomputed from the parent's width and columnCount on every bind. Binding the last cell of a
 * list of ten or more items calls the host's onLastItem with the current loadWhat, which
 * setLoadWhat may change between calls.
 */
package mam.reader.ilibrary.opac.opacAdapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.app.ZalvivioApp;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.model.opac.Catalog;
import mam.reader.ilibrary.view.MocoTextView;

/**
 * Grid adapter for Catalog items. The context must be an Activity whose Application is
 * ZalvivioApp and which implements CollectionAdapterListener, or the constructor throws
 * ClassCastException.
 */
public class BookAdapter extends ArrayAdapter<Catalog> {
    private Activity mContext;
    ArrayList<ImageView> covers = new ArrayList<ImageView>();
    private Holder holder;
    private ZalvivioApp app;
    private CollectionAdapterListener listener;
    /**
     * Opaque value handed back unchanged to onLastItem, so the host can tell which list is asking
     * for more.
     */
    private int loadWhat;
    /**
     * Divisor for the cover width; a value of zero would make getView throw ArithmeticException.
     */
    private int columnCount;
    private boolean rescale;
    public BookAdapter(Context ctx, int textViewResourceId,
                       int loadWhat, int columnCount) {
        super(ctx, textViewResourceId);
        mContext = (Activity)ctx;
        app = (ZalvivioApp) mContext.getApplication();
        this.loadWhat = loadWhat;
        this.columnCount = columnCount;
        rescale = true;
        listener = (CollectionAdapterListener) ctx;
    }

    public void add(BookItem item) {
    }


    public interface CollectionAdapterListener {
        void onLastItem(int loadWhat);
    }

    public void setLoadWhat(int loadWhat) {
        this.loadWhat = loadWhat;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.book_item_xlarge_opac, null);
            holder = new Holder();
            holder.ivCover = convertView
                    .findViewById(R.id.book_item_ivCover);
            holder.tvTitle = convertView
                    .findViewById(R.id.book_item_tvTitle);
            holder.tvAuthors = convertView
                    .findViewById(R.id.book_item_tvAuthor);
            holder.ivGoBook = convertView.findViewById(R.id.book_item_ivGoBook);
            convertView.setTag(holder);
        }
        // Re-read from the tag so a recycled view binds through its own holder, not the one most
        // recently created.
        holder = (Holder) convertView.getTag();
        if (rescale) {
            // cover height is the column width (minus margin) plus a third
            int scaledWidth = parent.getWidth() / columnCount;
            int scaledHeight = scaledWidth - 30;
            // Example: a parent width of 900 with 3 columns gives 300, minus 30 is 270, and 270
            // plus 270 / 3 = 90 is 360; integer division drops remainders.
            scaledHeight += scaledHeight / 3;
            app.log(this, "height : " + columnCount);
            holder.ivCover.getLayoutParams().height = scaledHeight;
        }
        Catalog item = getItem(position);
        app.getUniversalImageLoader().displayImage(item.getCover(), holder.ivCover,
                app.getSimpleDisplayOption(ZalvivioApp.BOOK_COVER), app.getFirstAnimationDisplay());
        // Only leading whitespace is removed, so "  Title " is shown as "Title "; a null title
        // would throw NullPointerException here.
        holder.tvTitle.setText(item.getTitle().replaceFirst("^\\s*", ""));
        holder.tvAuthors.setText(item.getAuthor());

        // Both branches set visibility because a recycled cell keeps whatever state its previous
        // item left.
        if (!item.isGoBook()) {
            holder.ivGoBook.setVisibility(View.GONE);
        } else {
            holder.ivGoBook.setVisibility(View.VISIBLE);
        }

        // With ten items this fires at position 9, and again each time that cell is re-bound.
        if (position + 1 == getCount() && getCount() >= 10) {
            listener.onLastItem(this.loadWhat);
        }
        return convertView;
    }

    private class Holder {
        ImageView ivCover;
        MocoTextView tvTitle, tvAuthors;
        ImageView ivGoBook;
    }


}
