/*
 * Lists strings as text rows and colors the row at the selected position with the base color and
 * every other row with the deactive color.
 */
package mam.reader.ilibrary.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.view.MocoTextView;

public class SimpleAdapterWithHighlight extends ArrayAdapter<String> {

    int pos = -1;

    /**
     * Only the index is stored; rows recolor on their next bind, such as after
     * notifyDataSetChanged, and the initial -1 matches no row.
     */
    public void setSelected(int pos) {
        this.pos = pos;
    }

    ArrayList<String> items;

    /**
     * The given list is both kept and copied into the adapter: getCount comes from the adapter's
     * copy, while getView reads text from items.
     */
    public SimpleAdapterWithHighlight(Context context, int resource,
                                      int textViewResourceId, ArrayList<String> items) {
        super(context, resource);

        this.textId = textViewResourceId;
        this.items = items;

        this.addAll(items);

    }

    Holder h;

    int textId;

    class Holder {
        MocoTextView tv;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {

            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.simple_text_grey_2, null);
            h = new Holder();
            // The text view is looked up, inside the fixed simple_text_grey_2 layout, by the id
            // passed to the constructor.
            h.tv = convertView.findViewById(textId);
            convertView.setTag(h);
        }

        h = (Holder) convertView.getTag();

        String s = items.get(position);
        h.tv.setText(s);

        // highlight the selected row
        if (position == pos) {
            h.tv.setTextColor(getContext().getResources().getColor(
                    R.color.base_color));
        } else {
            h.tv.setTextColor(getContext().getResources().getColor(
                    R.color.deactive));
        }

        return convertView;
    }

}
