/*
 * Binds ELibrary items into library rows for several layouts, filling whichever of the cover,
 * name, book, copy and member views the inflated layout contains. It tracks at most one selected
 * library: toggleSelected flips one item and clears the rest, getView paints selected rows blue,
 * and getSelectedLibrary returns that item. When the last row of a list holding at least PER_PAGE
 * items is bound, the adapter calls onLastEpustaka on the hosting activity, which must implement
 * EpustakaAdapterListener. The share button reports an analytics event and then shares the
 * library's profile link.
 */
package mam.reader.ilibrary.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.app.ZalvivioApp;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.util.Point;
import mam.reader.ilibrary.view.MocoTextView;

public class EPustakaAdapter extends ArrayAdapter<ELibrary> implements
        View.OnClickListener {

    private Context mContext;
    private int mResource;
    private Holder holder;
    private ZalvivioApp app;
    EpustakaAdapterListener listener;

    public interface EpustakaAdapterListener {

        void onLastEpustaka();
    }

    class Holder {
        ImageView ivCover;
        MocoTextView tvBooks;
        MocoTextView tvJoin;
        MocoTextView tvName;
        MocoTextView tvMembers;
        MocoTextView btnMore;

        MocoTextView tvBookCount;
        MocoTextView tvCopies;
    }

    public EPustakaAdapter(Context context, int resource) {
        super(context, resource);
        mContext = context;
        app = (ZalvivioApp) ((Activity) mContext).getApplication();
        mResource = resource;
        // The cast is unchecked, so the context has to be an Activity implementing
        // EpustakaAdapterListener, or construction throws ClassCastException.
        listener = (EpustakaAdapterListener) mContext;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(mResource,
                    null);

            holder = new Holder();

            holder.ivCover = convertView
                    .findViewById(R.id.epustaka_adapter_ivCover);
            holder.tvBooks = convertView
                    .findViewById(R.id.epustaka_adapter_total_books);
            holder.tvName = convertView
                    .findViewById(R.id.epustaka_adapter_tvName);
            holder.tvMembers = convertView
                    .findViewById(R.id.epustaka_adapter_total_members);
            holder.btnMore = convertView
                    .findViewById(R.id.epustaka_adapter_btnMore);
            holder.tvJoin = convertView
                    .findViewById(R.id.epustaka_adapter_tvJoin);
            holder.tvBookCount = convertView
                    .findViewById(R.id.epustaka_adapter_tvBooks);
            holder.tvCopies = convertView
                    .findViewById(R.id.epustaka_adapter_tvCopies);

            convertView.setTag(holder);

        }

        holder = (Holder) convertView.getTag();
        ELibrary eLibrary = getItem(position);

        app.getUniversalImageLoader().displayImage(
                eLibrary.getLibrary().getLogo(),
                holder.ivCover,
                app.getSimpleDisplayOption(ZalvivioApp.EPUSTAKA_LOGO),
                app.getFirstAnimationDisplay());

        // replaceFirst with ^\s* removes any run of leading whitespace, e.g. "\t Kota" becomes
        // "Kota"; names without it are unchanged.
        holder.tvName.setText(eLibrary.getLibrary().getName()
                .replaceFirst("^\\s*", ""));

        // Each field is null-checked because the row layouts carry different subsets of these
        // views. An absent statistic clears the counts, as for tvMembers below.
        if (holder.tvBookCount != null) {
            // The conditional operator binds loosest, so the whole concatenation after the colon
            // is the non-null branch; a missing statistic yields an empty string, while 42 books
            // gives "42 " plus the books string.
            holder.tvBookCount
                    .setText(eLibrary.getStatistic() == null ? "" : eLibrary.getStatistic().getTotalBooks() + " "
                            + mContext.getResources().getString(R.string.books));
        }

        // counts above 1000 are shortened with a "k" suffix
        if (holder.tvCopies != null) {
            // The copy label comes from the folioreader library's resources and the member label
            // from the app's; a count of exactly 1000 is not shortened because the test is
            // strictly greater. With 250 copies and 30 members the text is "250 ", the copy
            // string, ", 30 ", then the member string.
            holder.tvCopies
                    .setText(eLibrary.getStatistic() == null ? "" : (eLibrary.getStatistic().getTotalCopies() > 1000 ? Point
                            .parse(eLibrary.getStatistic().getTotalCopies())
                            + "k"
                            : eLibrary.getStatistic().getTotalCopies())
                            + " "
                            + mContext.getResources().getString(
                            com.folioreader.R.string.copy)
                            + ", "
                            + (eLibrary.getStatistic().getTotalMembers() > 1000 ? Point
                            .parse(eLibrary.getStatistic().getTotalMembers())
                            + "k"
                            : eLibrary.getStatistic().getTotalMembers())
                            + " "
                            + mContext.getResources().getString(
                            R.string.member));
        }

        if (holder.tvBooks != null) {
            // Shows, for example, "42 " plus the collection string and a period, or an empty
            // string when there is no statistic.
            holder.tvBooks.setText(eLibrary.getStatistic() == null ? "" : String.valueOf(eLibrary.getStatistic()
                    .getTotalBooks())
                    + " "
                    + mContext.getResources().getString(R.string.collection)
                    + ".");
        }

        if (holder.tvMembers != null) {

            if (eLibrary.getStatistic() != null) {
                holder.tvMembers.setText(String.valueOf(eLibrary.getStatistic()
                        .getTotalMembers())
                        + " "
                        + mContext.getResources().getString(R.string.member)
                        + ".");
            } else {
                holder.tvMembers.setText("");
            }

        }

        if (holder.btnMore != null) {
            // A focusable child in a list row would take the row's own click, so the button is
            // made unfocusable to keep item clicks working.
            holder.btnMore.setFocusable(false);
            holder.btnMore.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The item is re-read with getItem(position) when tapped rather than captured
                    // at bind time, so it reflects the adapter's contents at click time.
                    app.reportEvent("Book", "Share",
                            getItem(position).getLibrary().getName(), 0L);

                    app.shareLinkOrText((Activity) getContext(),
                            getItem(position).getLibrary().getUrlProfile(),
                            getItem(position).getLibrary().getName());
                }
            });
        }

        // Both branches set a color, so recycled rows do not keep a previous item's highlight.
        if (eLibrary.isSelected()) {
            convertView.setBackgroundColor(getContext().getResources()
                    .getColor(R.color.blue));
        } else {
            convertView.setBackgroundColor(getContext().getResources()
                    .getColor(R.color.white));
        }

        // A list shorter than PER_PAGE is treated as complete; otherwise binding the final row
        // asks for the next page, and this happens again each time that row is rebound.
        if ((position + 1 == this.getCount())
                && this.getCount() >= app.PER_PAGE) {
            listener.onLastEpustaka();
        }

        return convertView;
    }

    /**
     * Tapping the selected item deselects it, while tapping another selects it and clears every
     * other item, so at most one stays selected; notifyDataSetChanged then repaints the
     * backgrounds.
     */
    public void toggleSelected(int pos) {
        getItem(pos).setSelected(!getItem(pos).isSelected());

        for (int i = 0; i < getCount(); i++) {
            if (i != pos) {
                getItem(i).setSelected(false);
            }
        }

        this.notifyDataSetChanged();

    }

    /**
     * A linear scan that returns the first selected item, or null when nothing is selected or the
     * adapter is empty.
     */
    public ELibrary getSelectedLibrary() {

        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).isSelected()) {
                return getItem(i);
            }
        }
        return null;

    }

    @Override
    public void onClick(View view) {

    }

}
