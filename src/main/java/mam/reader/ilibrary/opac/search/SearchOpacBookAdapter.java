/*
 * Binds Opac search results to rows inflated from search_book_opac_adapter, filling title,
 * material, author, publisher and call number as text and loading the cover through the
 * application's image loader with its round display option. The constructor takes the application
 * and the listener from the context, so the context must be an Activity whose Application is
 * ZalvivioApp and which implements SearchOpacBookAdapterListener, otherwise a ClassCastException
 * is thrown. The hosting activity supplies rows with add and asks for more through searchNextPage.
 */
package mam.reader.ilibrary.opac.search;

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
import mam.reader.ilibrary.model.opac.Copy;
import mam.reader.ilibrary.model.opac.Opac;
import mam.reader.ilibrary.view.MocoTextView;

public class SearchOpacBookAdapter extends ArrayAdapter<Opac> {

    ZalvivioApp app;
    Holder holder;
    ArrayList<Copy> mObjects;
    /**
     * The hosting activity itself, cast in the constructor; it receives every last-row signal.
     */
    SearchOpacBookAdapterListener listener;
    int pos = -1;

    public SearchOpacBookAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        Activity a = (Activity) context;
        app = (ZalvivioApp) a.getApplication();
        listener = (SearchOpacBookAdapterListener) a;
        this.mObjects = new ArrayList<Copy>();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.search_book_opac_adapter, null);
            holder = new Holder();
            holder.ivCover = view.findViewById(R.id.search_book_opac_adapter_ivCover);
            holder.tvTitle = view.findViewById(R.id.search_book_opac_adapter_tvTitle);
            holder.tvMaterial = view.findViewById(R.id.search_book_opac_adapter_tvJenisBahan);
            holder.tvAuthor = view.findViewById(R.id.search_book_opac_adapter_tvPengarang);
            holder.tvPublisher = view.findViewById(R.id.search_book_opac_adapter_tvPenerbit);
            holder.tvNumber = view.findViewById(R.id.search_book_opac_adapter_tvNomor);

            view.setTag(holder);
        }
        // Reloaded from the tag on each bind so a recycled row writes to its own views rather than
        // to the last holder created.
        holder = (Holder) view.getTag();

        Opac item = getItem(position);
        holder.tvTitle.setText(item.getTitle());
        holder.tvMaterial.setText(item.getMaterial());
        holder.tvAuthor.setText(item.getAuthor());
        holder.tvPublisher.setText(item.getPublisher());
        holder.tvNumber.setText(item.getCallNumber());
        // Each bind, including on recycled rows, asks the image loader to put the current item's
        // cover into this row's ImageView.
        app.getUniversalImageLoader().displayImage(item.getCover(), holder.ivCover,
                app.getRoundDisplayOption(ZalvivioApp.BOOK_COVER), app.getFirstAnimationDisplay());

        // With 10 results per page, a full page reaches this threshold. Each re-bind of the last
        // row calls searchNextPage, which requests the next page only when none is loading and the last
        // page was full.
        if ((position+1) == getCount() && getCount() >= 10) {
            listener.searchNextPage();
        }

        return view;
    }


    class Holder {
        ImageView ivCover;
        MocoTextView tvTitle, tvMaterial, tvAuthor, tvPublisher, tvNumber;
    }

    /**
     * Implemented by the hosting Activity; a call loads one more page of results unless one is
     * loading or none is left.
     */
    public interface SearchOpacBookAdapterListener {
        void searchNextPage();
    }



}
