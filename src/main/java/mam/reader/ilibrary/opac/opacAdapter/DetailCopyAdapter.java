/*
 * Lists Copy entries in rows inflated from opac_location, showing each copy's access status, call
 * number and location. The constructor takes the application and the listener from the context, so
 * the context must be an Activity whose Application is ZalvivioApp and which implements
 * DetailCopyAdapterListener, or a ClassCastException is thrown. When the last row of a list of ten
 * or more copies is bound, the activity's getBook is called.
 */
package mam.reader.ilibrary.opac.opacAdapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.app.ZalvivioApp;
import mam.reader.ilibrary.model.opac.Copy;
import mam.reader.ilibrary.view.MocoTextView;

public class DetailCopyAdapter extends ArrayAdapter<Copy> {
    ZalvivioApp app;
    Holder holder;
    ArrayList<Copy> mObjects;
    DetailCopyAdapterListener listener;
    int pos = -1;

    public DetailCopyAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        Activity a = (Activity) context;
        app = (ZalvivioApp) a.getApplication();
        this.mObjects = new ArrayList<Copy>();
        listener = (DetailCopyAdapterListener) a;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.opac_location, null);
            holder = new Holder();
            holder.tvTotalcopy = view.findViewById(R.id.opac_loc_eks);
            holder.tvStatus = view.findViewById(R.id.opac_status);
            holder.tvCallNumber = view.findViewById(R.id.opac_loc_no_panggil);
            holder.tvLocation = view.findViewById(R.id.opac_loc_location);
            view.setTag(holder);
        }
        holder = (Holder) view.getTag();

        Copy item = getItem(position);
        holder.tvStatus.setText(item.getAccess());
        // A missing call number shows as a dash. Setting text on both branches keeps a recycled
        // row from showing an earlier copy's number.
        if (item.getCallNumber() != null) {
            holder.tvCallNumber.setText(item.getCallNumber());
        } else {
            holder.tvCallNumber.setText("-");
        }
        holder.tvLocation.setText(item.getLocation());

        // With 12 copies, binding position 11 triggers getBook; with 9 copies no call is made.
        if ((position+1) == getCount() && getCount() >= 10) {
            listener.getBook();
        }


        return view;
    }


    class Holder {
        MocoTextView  tvStatus, tvCallNumber, tvLocation, tvTotalcopy;

    }

    public interface DetailCopyAdapterListener {
        void getBook();
    }
}
