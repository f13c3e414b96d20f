/*
 * Binds ELibrary items into library choice rows, each showing the library's logo, its name without
 * leading whitespace, its available copy count and a membership marker. getView takes a recycled
 * row's Holder from its tag and resets the logo to the default before loading a new one. It then
 * attaches click handlers that pass the row's ELibrary to the hosting activity through
 * ChooseEPustakaAdapterListener.onNext. The context must be an Activity whose application is
 * ZalvivioApp; for the choose_library_adapter layout that activity must also implement the
 * listener.
 */
package mam.reader.ilibrary.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.app.ZalvivioApp;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.view.MocoTextView;

public class ChooseEPustakaAdapter extends ArrayAdapter<ELibrary>
		implements View.OnClickListener {

	private Activity mContext;
	private ZalvivioApp app;
	private int mResource;
	/**
	 * Overwritten on every getView call, so it only refers to the row currently being bound.
	 */
	private Holder holder;

	ChooseEPustakaAdapterListener listener;

	class Holder {
		ImageView ivCover;
		MocoTextView tvBooks;
		MocoTextView tvName;
		ImageButton ibNext;
		View vHasMember;
	}

	public interface ChooseEPustakaAdapterListener {
		void onNext(ELibrary elib);
	}

	/**
	 * The context must be an Activity whose Application is ZalvivioApp.
	 */
	public ChooseEPustakaAdapter(Context context, int resource) {
		super(context, resource);
		mContext = (Activity) context;
		app = (ZalvivioApp) mContext.getApplication();
		mResource = resource;

		// Only this layout has its clicks forwarded, so only here is the activity cast to the
		// listener; any other layout leaves listener null.
		if (resource == R.layout.choose_library_adapter) {
			listener = (ChooseEPustakaAdapterListener) mContext;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A null convertView means a fresh row: it is inflated once and its child views are cached
		// in a Holder tag, so recycled rows skip the findViewById lookups.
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
			holder.ibNext = convertView
					.findViewById(R.id.epustaka_adapter_ibNext);

			holder.vHasMember = convertView
					.findViewById(R.id.choose_library_adapter_vhasMember);

			convertView.setTag(holder);

		}

		holder = (Holder) convertView.getTag();
		final ELibrary eLibrary = getItem(position);

		app.log(this, eLibrary == null ? "EIB NULL" : "ELIB NOT NULL");
		app.log(this, eLibrary.getLibrary() == null ? "LIB NULL" : "LIB NOT NULL");
		app.log(this, eLibrary.getLibrary().getLogo()  == null ? "LOGO NULL" : "LOg NOT NULL");

		// only image logos are loaded; any other row shows the default logo, not a recycled row's
		app.getUniversalImageLoader().cancelDisplayTask(holder.ivCover);
		holder.ivCover.setImageDrawable(app.getDefaultAvatar(ZalvivioApp.EPUSTAKA_LOGO));
		if (eLibrary.getLibrary().getLogo() != null) {
			if (!eLibrary.getLibrary().getLogo().endsWith(".jpg")
					&& !eLibrary.getLibrary().getLogo().endsWith(".png")
					&& !eLibrary.getLibrary().getLogo().endsWith(".jpeg")) {

			} else {
				app.getUniversalImageLoader().displayImage(
						eLibrary.getLibrary().getLogo(),
						holder.ivCover,
						app.getSimpleDisplayOption(ZalvivioApp.EPUSTAKA_LOGO),
						app.getFirstAnimationDisplay());

			}
		}

		// Leading whitespace is stripped only when the name starts with a space, e.g. "  Kota"
		// becomes "Kota"; a name that starts with a tab is shown unchanged.
		if (eLibrary.getLibrary().getName().startsWith(" ")) {
			String name = eLibrary.getLibrary().getName()
					.replaceAll("^\\s+", "");
			holder.tvName.setText(name);
		} else {
			holder.tvName.setText(eLibrary.getLibrary().getName());
		}

		// available copy
		if (eLibrary.getLibrary().getAvailableCopy() > 0) {

			// With 12 available copies this reads as the available string, then " 12 ", then the
			// books string; zero or fewer falls to the run-out message.
			holder.tvBooks
					.setVisibility(View.VISIBLE);
			holder.tvBooks
					.setText(mContext.getResources().getString(
							R.string.available)
							+ " "+eLibrary.getLibrary().getAvailableCopy()+" "
							
							+ mContext.getResources().getString(R.string.books));

		} else {
			holder.tvBooks.setText(mContext.getResources().getString(
					R.string.book_stock_run_out));
		}

		// ibNext is null-checked because the inflated layout may lack it; the whole row also calls
		// onNext, so either tap reports the same ELibrary captured at bind time.
		if (holder.ibNext != null) {
			holder.ibNext.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					listener.onNext(eLibrary);
				}
			});
		}

		// Visibility is set in both branches so a recycled row never keeps the previous library's
		// member marker.
		boolean isMember = eLibrary.getLibrary().isMember();
		if (isMember) {
			holder.vHasMember.setVisibility(View.VISIBLE);
		} else {
			holder.vHasMember.setVisibility(View.GONE);
		}

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onNext(eLibrary);
			}
		});

		return convertView;
	}

	@Override
	public void onClick(View v) {

	}

	

}
