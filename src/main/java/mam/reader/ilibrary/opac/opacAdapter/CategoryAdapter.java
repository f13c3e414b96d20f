/*
 * Binds OpacCategory items to rows inflated from category_adapter, showing each category's name in
 * base_color when getActive is true and in black otherwise.
 */
package mam.reader.ilibrary.opac.opacAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.model.opac.OpacCategory;
import mam.reader.ilibrary.view.MocoTextView;

public class CategoryAdapter extends ArrayAdapter<OpacCategory> {

    Holder holder;
    int selectedId = -10;

    public CategoryAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            holder = new Holder();
            view = LayoutInflater.from(getContext()).inflate(R.layout.category_adapter, null);
            holder.tvCategoryName = view.findViewById(R.id.category_adapter_name);
            holder.ivChecked = view.findViewById(R.id.category_adapter_ivChecked);
            view.setTag(holder);
        }
        // The shared holder field is reloaded from the recycled row's tag before use, so each row
        // updates its own views.
        holder = (Holder) view.getTag();
        OpacCategory category = getItem(position);
        holder.tvCategoryName.setText(category.getName());

        // Colour is set on both branches because a reused row would otherwise keep the previous
        // category's colour.
        if (category.getActive()) {
            holder.tvCategoryName.setTextColor(getContext().getResources().getColor(R.color.base_color));
        } else {
            holder.tvCategoryName.setTextColor(getContext().getResources().getColor(R.color.black));
        }

        return view;
    }

    class Holder {
        MocoTextView tvCategoryName;
        ImageView ivChecked;
    }
}
