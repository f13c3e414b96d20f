/*
 * Shows a book's table of contents as a list and passes the tapped chapter to the hosting
 * activity. onAttach casts the host to TOCFragmentListener, and onCreateView reads the "chapters"
 * list from the fragment arguments and binds it to the inner TOCAdapter. onItemClick looks up that
 * same list by position and calls onChapterSelected. The host must implement the listener, and the
 * arguments must be set before the view is created.
 */
package mam.reader.ilibrary.pdfreader;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.app.ZalvivioApp;
import mam.reader.ilibrary.model.Chapter;
import mam.reader.ilibrary.view.MocoTextView;

public class TOCFragment extends Fragment implements AdapterView.OnItemClickListener {

	TOCFragmentListener				listener;

	View							layout;
	ListView						lv;
	ZalvivioApp 					app;

	/* Book Data */
	ArrayList<Chapter>				chapters;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException when the host activity does not implement
		// TOCFragmentListener.
		this.listener = (TOCFragmentListener) activity;
		app = (ZalvivioApp) activity.getApplication();
	}

	public interface TOCFragmentListener {
		void onChapterSelected(Chapter chapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		layout = inflater.inflate(R.layout.toc_fragment, null);
		lv = layout.findViewById(R.id.toc_fragment_lv);

		// Requires arguments holding a parcelable "chapters" list; without them this line throws a
		// NullPointerException.
		chapters = getArguments().getParcelableArrayList("chapters");

		String[] toc = new String[chapters.size()];

		int i = 0;
		for (Chapter cp : chapters) {
			toc[i] = cp.getTitle() + " ... " + cp.getPage();
			i++;
		}

		TOCAdapter adapter = new TOCAdapter(getActivity(),
				R.layout.toc_adapter, chapters);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
		return layout;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The adapter is built on this same list, so a row's position is also the index of its
		// chapter here.
		listener.onChapterSelected(chapters.get(position));
	}

	class TOCAdapter extends ArrayAdapter<Chapter> {
		Context				context;
		ArrayList<Chapter>	chapters;
		Holder				holder;

		public TOCAdapter(Context context, int textViewResourceId,
				ArrayList<Chapter> chapters) {
			super(context, textViewResourceId, chapters);
			this.context = context;
			this.chapters = chapters;
		}

		@Override
		public int getCount() {
			return chapters.size();
		}

		class Holder {
			MocoTextView	tvTitle;
			MocoTextView	tvPage;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A holder is created only when a row is first inflated. A recycled row carries its
			// holder in the tag, so the tag read below works in both cases.
			if (v == null) {
				v = LayoutInflater.from(context).inflate(R.layout.toc_adapter,
						null);

				holder = new Holder();

				holder.tvTitle = v
						.findViewById(R.id.toc_adapter_title);
				holder.tvPage = v
						.findViewById(R.id.toc_adapter_page);

				v.setTag(holder);
			}

			holder = (Holder) v.getTag();
			Chapter toc = chapters.get(position);
			holder.tvTitle.setText(toc.getTitle());
			holder.tvPage.setText(String.valueOf(toc.getPage()));

			// Sub-chapters are indented
			if (toc.getLevel() > 1) {
				// Both branches set the padding because a recycled row keeps the padding of its
				// previous chapter. Values are in pixels, so a level-2 entry starts 24 px from the
				// left edge and a level-1 entry 8 px.
				v.setPadding(24, 4, 8, 4);
			} else {
				v.setPadding(8, 4, 8, 4);
			}

			return v;
		}

	}
}
