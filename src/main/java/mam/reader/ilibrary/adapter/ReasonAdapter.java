/*
 * Binds Reason items into rows, showing each item's reason text in a MocoTextView cached in a
 * per-row Holder.
 */
package mam.reader.ilibrary.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.app.ZalvivioApp;
import mam.reader.ilibrary.model.reason.Reason;
import mam.reader.ilibrary.view.MocoTextView;

public class ReasonAdapter extends ArrayAdapter<Reason> {

    Holder holder;

    ZalvivioApp app;
    Activity mContext;

    private class Holder {
        MocoTextView tvReason;
    }

    /**
     * The context must be an Activity whose application is ZalvivioApp; the resource id only goes
     * to the superclass, while getView always inflates R.layout.reason.
     */
    public ReasonAdapter(Context context, int resource) {
        super(context, resource);
        mContext = (Activity) context;
        app = (ZalvivioApp) mContext.getApplication();
    }

    public View getView(final int position, View view, final ViewGroup parent) {
        // Only fresh rows are inflated; recycled rows take their Holder back from the view tag.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.reason,
                    null);

            holder = new Holder();

            holder.tvReason = view.findViewById(R.id.reason_txt);

            view.setTag(holder);

        }
        final Reason r = getItem(position);
        holder = (Holder) view.getTag();

        holder.tvReason.setText(r.getReason());

        return view;

    }
}
