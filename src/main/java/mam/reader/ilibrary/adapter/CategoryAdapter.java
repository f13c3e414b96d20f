/*
 * Shows each Category name in its own cell, coloured with the base colour when active and black
 * otherwise. Views are cached in a Holder kept as the view tag, in the same way as BookAdapter.
 */
package mam.reader.ilibrary.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.model.book.Category;
import mam.reader.ilibrary.view.MocoTextView;

public class CategoryAdapter extends ArrayAdapter<Category> {
    Holder holder;
    int selectedId = -10;

    public CategoryAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            holder = new Holder();
            // Always inflates category_adapter, whatever resource was given to the constructor.
            view = LayoutInflater.from(getContext()).inflate(R.layout.category_adapter, null);
            holder.tvCategoryName = view.findViewById(R.id.category_adapter_name);
            holder.ivChecked = view.findViewById(R.id.category_adapter_ivChecked);
            view.setTag(holder);
        }
        holder = (Holder) view.getTag();
        Category category = getItem(position);
        holder.tvCategoryName.setText(category.getName());
        // The colour is set on every bind in both branches, so a recycled cell never keeps the
        // previous category's colour.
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
