/*
 * Adapter that shows plain strings in rows inflated from the list_material_spinner layout, used
 * for the field list of the filter dialog. getView delegates to initView, which inflates a row
 * only when no recycled view is given and keeps its text view in a Holder tag, so reused rows skip
 * the lookup.
 */
package mam.reader.ilibrary.opac.filter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.app.ZalvivioApp;
import mam.reader.ilibrary.view.MocoTextView;

public class FieldAdapter extends ArrayAdapter<String> {

    Holder holder;
    ZalvivioApp app;
    int selectItem = -1;

    public FieldAdapter(Context context, int resource) {
        super(context, resource);
        // The context must be an Activity, otherwise this cast throws ClassCastException.
        app = (ZalvivioApp) ((Activity) context).getApplication();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return this.initView(position, convertView, parent);
    }
    
    public View initView(int position, View view, ViewGroup parent) {
        if (view == null) {
            holder = new Holder();
            view = LayoutInflater.from(getContext()).inflate(R.layout.list_material_spinner, null);
            holder.tvMaterial = view.findViewById(R.id.list_material_spinner_tvMaterial);
            view.setTag(holder);
        }

        holder = (Holder) view.getTag();
        String field = getItem(position);
        holder.tvMaterial.setText(field);

        return view;
    }

    class Holder {
        MocoTextView tvMaterial;
    }

}
