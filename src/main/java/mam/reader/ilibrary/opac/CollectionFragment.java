/*
 * Shows a paged grid of catalog books loaded with Volley, plus a category picker that filters
 * them. onCreateView reads the load type from the arguments and starts both the book and category
 * requests. getCollections shows the loading state in beforeLoad and builds its URL through
 * getURL, which advances currentPage. On a response it appends parsed Catalog items and calls
 * afterLoad, which switches between the grid and the no-result text. For the all-books type on an
 * empty grid, a locally saved list is shown first and cleared when the first successful response
 * arrives.
 */
package mam.reader.ilibrary.opac;

import android.app.Activity;
import android.os.Bundle;
import android.staggered.pulltoreffresh.widget.StaggeredGridView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshStaggeredGridView;

import it.sephiroth.android.library.widget.AdapterView;

import java.util.ArrayList;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.ZalvivioApp;
import mam.reader.ilibrary.fragment.ListDialogFragment;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.model.opac.Catalog;
import mam.reader.ilibrary.model.opac.OpacCategory;
import mam.reader.ilibrary.opac.opacAdapter.BookAdapter;
import mam.reader.ilibrary.opac.opacAdapter.CategoryAdapter;
import mam.reader.ilibrary.util.ResponseParser;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both the AdapterView and StaggeredGridView item-click interfaces, and each passes the
 * tapped Catalog to the host through openTypedOrCategorizedCollection.
 */
public class CollectionFragment extends Fragment implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener, StaggeredGridView.OnItemClickListener, ListDialogFragment.ListDialogListener {

	View layout;
	ZalvivioApp app;
	BookAdapter gridAdapter;
	PullToRefreshStaggeredGridView gridCollections;
	/**
	 * Holds one of the type constants below. getURL builds a URL only for ALL_BOOKS,
	 * CATEGORIZED_BOOKS or the type saved in goBookLoad.
	 */
	int loadWhat;
	CollectionFragmentListener listener;
	ProgressBar progress, progressBarCollection;
	View panelShowCategory;
	MocoButton btLoadMore, btRefresh;
	MocoTextView tvNoResult, tvBooksGrupName, tvShowCategory;
	/**
	 * currentPage counts pages already requested, because getURL pre-increments it. totalResult
	 * and numPages come from the last successful response, and goBookLoad keeps the type passed in
	 * the arguments.
	 */
	int currentPage, totalResult, numPages, goBookLoad;
	FragmentActivity ownerAct;
	int perPage;
	static public int FEATURED_BOOKS = 9;
	static public int RECOMMENDED_BOOKS = 10;
	static public int MOST_POPULAR_BOOKS = 11;
	static public int MOST_RECENT_BOOKS = 12;
	static public int CATEGORIZED_BOOKS = 13;
	static public int SEARCH_BOOKS = 14;
	static public int FREE_BOOKS = 15;
	static public int ALL_BOOKS = 101;
	/**
	 * True while the grid holds the saved list, so the first successful server response clears it
	 * before adding items.
	 */
	boolean hasLoadBooksFromSDCard;
	String bookCategory, query;
	/**
	 * isLoading is set in beforeLoad and cleared in afterLoad, which keeps hasReachedBottom from
	 * starting a second request. isReload hides both loading views during pull-to-refresh.
	 */
	boolean isLoading, isReload;
	ImageButton ibShowCategories;
	CategoryAdapter cAdapter;
	ArrayList<OpacCategory> bookCategories;
	String selectedCategoryName;
	/**
	 * Kept in the same order as cAdapter, with the "all" entry at index 0, so one dialog position
	 * indexes both.
	 */
	ArrayList<OpacCategory> categories;
	int selectedCategoryPos;
	/**
	 * While true, onListSelected only updates the category label and does not reload; both request
	 * callbacks set it back to false.
	 */
	boolean fromReset;
	static int SELECT_CATEGORY = 1;
	public static String BUNDLE_PARAM_IS_FROM_CURRENT_TAB = "fromCurrentTab";
	public static String BUNDLE_PARAM_FROM_WHERE = "fromWhere";

	public static interface CollectionFragmentListener {
		void openTypedOrCategorizedCollection(Catalog book);

		void hasReachedBottom();

		void onScrollUp();

		void onScrollDown();

		void onBookTimeOut();
	}

	/**
	 * The host activity must implement CollectionFragmentListener and be a FragmentActivity, or
	 * these casts throw ClassCastException.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.listener = (CollectionFragmentListener) activity;
		ownerAct = (FragmentActivity) activity;
		app = (ZalvivioApp) ownerAct.getApplication();
		// number of items requested per page
		this.perPage = 10;
	}

	/**
	 * Resets paging so that the next getURL call asks for page 1.
	 */
	public void clearGrid() {
		if (gridAdapter != null)
			gridAdapter.clear();
		currentPage = 0;
		totalResult = 0;
		numPages = 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		layout = inflater.inflate(R.layout.fragment_collection, container, false);

		tvBooksGrupName = layout.findViewById(R.id.collection_fragment_tvBooksGroupName);
		progressBarCollection = layout.findViewById(R.id.collection_fragment_progressBar);

		cAdapter = new CategoryAdapter(getActivity(), R.layout.simple_text_grey_2);

		progress = layout.findViewById(R.id.collection_fragment_progress);
		tvNoResult = layout.findViewById(R.id.collection_fragment_tvNoResult);

		btLoadMore = layout.findViewById(R.id.collection_fragment_btnLoad);
		btRefresh = layout.findViewById(R.id.collection_fragment_btnRefresh);
		btRefresh.setOnClickListener(this);
		gridCollections = layout.findViewById(R.id.collection_fragment_gridCollections);
		gridAdapter = new BookAdapter(getActivity(), R.layout.book_item_xlarge_opac, ALL_BOOKS, gridCollections.getRefreshableView().getColumnCount());
		gridCollections.getRefreshableView().setAdapter(gridAdapter);
		gridCollections.getRefreshableView().setOnItemClickListener(this);
		gridCollections.getRefreshableView().setOnTouchListener(this);
		gridCollections.setOnRefreshListener(this);

		panelShowCategory = layout.findViewById(R.id.collection_fragment_showcategories);
		tvShowCategory = layout.findViewById(R.id.collection_fragment_tvShowCategories);
		ibShowCategories = layout.findViewById(R.id.collection_fragment_ibShowCategory);
		ibShowCategories.setOnClickListener(this);
		tvShowCategory.setOnClickListener(this);

		Bundle b = getArguments();
		if (b != null) {
			loadWhat = b.getInt("loadWhat");
			this.goBookLoad = loadWhat;
			// loadWhat is already set, so setRequestData keeps the adapter created just above and
			// only passes loadWhat to it.
			setRequestData(loadWhat, null, null);
		} else {
			// bookCategory is still null on both sides here, so setRequestData keeps the adapter
			// built above.
			loadWhat = ALL_BOOKS;
			setRequestData(ALL_BOOKS, null, null);
		}

		app.log(this, String.valueOf(goBookLoad));
		getCollections();
		getCategories();
		return layout;
	}

	/**
	 * Fills categories and cAdapter side by side. A non-success code or a parse error leaves both
	 * as they were.
	 */
	public void getCategories() {
		progressBarCollection.setVisibility(View.VISIBLE);
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				progressBarCollection.setVisibility(View.GONE);
				try {
					JSONObject meta = response.getJSONObject(API.RESPONSE.META);
					if (meta.getInt(API.RESPONSE.CODE) == API.RESPONSE.SUCCESS) {
						categories = new ArrayList<OpacCategory>();
						OpacCategory category = new OpacCategory();
						// getResources needs an attached fragment, so the "all" name is set only
						// then. The entry is added either way.
						if (isAdded()) {
							category.setName(getResources().getString(R.string.all));
						}
						categories.add(category);
						cAdapter.add(category);

						JSONObject jData = response.getJSONObject("data");
						JSONArray data = jData.getJSONArray("data");
						for (int i = 0; i < data.length(); i++) {
							JSONObject jTag = data.getJSONObject(i);
							OpacCategory tag = OpacCategory.parse(jTag);
							categories.add(tag);
							cAdapter.add(tag);
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				progressBarCollection.setVisibility(View.GONE);
				app.log(this, "Problem loading books categories, " + app.getVolleyError(error));
			}
		};

		JsonObjectRequest jsonObjReq = new JsonObjectRequest("http://library-server.example:8000" + "/catalog/categories", null, listener, errorListener);
		app.log(this, jsonObjReq.getUrl());
		jsonObjReq.setTag("get-categories");
		app.getRequestQueue().add(jsonObjReq);

	}

	public void getCollections() {
		setGrupTitle();
		// The saved list is read only for the all-books type on an empty grid. For example, on
		// first open the saved books appear, and page 1 from the server then replaces them.
		if (loadWhat == ALL_BOOKS && gridAdapter.isEmpty()) {
			// show the locally saved list until the server responds
			getBooksFromSDCard();
			hasLoadBooksFromSDCard = true;
			numPages = 0;
			// populateBooksData copies the saved file's paging counters, so they are reset here to
			// make getURL ask for page 1.
			totalResult = currentPage = 0;
		}
		// Runs before getURL increments currentPage, so a value below 1 means the first page and
		// shows the central progress bar.
		beforeLoad();
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				fromReset = false;
				ResponseParser r = new ResponseParser(ownerAct, response);
				try {
					boolean success;
					if (r.getMeta().getInt("code") == API.RESPONSE.SUCCESS) {
						success = true;
					} else {
						success = false;
					}

					app.log(this, String.valueOf(success));
					if (success) {
						// Drops the saved entries only once, on the first successful response.
						if (hasLoadBooksFromSDCard) {
							hasLoadBooksFromSDCard = false;
							gridAdapter.clear();
						}
						totalResult = r.getTotalResult();
						numPages = r.getNumPages();
						JSONObject jData = response.getJSONObject("data");
						JSONArray data = jData.getJSONArray("data");
						for (int i = 0; i < data.length(); i++) {
							JSONObject jBook = data.getJSONObject(i);
							Catalog catalog = Catalog.parse(jBook);
							gridAdapter.add(catalog);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				gridCollections.onRefreshComplete();
				afterLoad();
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				fromReset = false;
				afterLoad();
				gridCollections.onRefreshComplete();
				// Undoes the increment made in getURL, so a retry asks for the same page. For
				// example, if page 3 fails, currentPage goes back to 2 and the refresh button asks
				// for 3 again.
				currentPage--;
				// Only connectivity failures show the refresh button and notify the host; other
				// errors just end the loading state.
				if (error instanceof TimeoutError || error instanceof NetworkError || error instanceof NoConnectionError) {
					btRefresh.setVisibility(View.VISIBLE);
					CollectionFragment.this.listener.onBookTimeOut();
				}

			}
		};

		// getURL is evaluated here and advances currentPage by one.
		JsonObjectRequest jsonObjReq = new JsonObjectRequest(getURL(), null, listener, errorListener);
		if (currentPage <= numPages) {
			app.log(this, jsonObjReq.getUrl());
		}

		app.log(this, jsonObjReq.getUrl());

		app.getRequestQueue().add(jsonObjReq);
	}

	/**
	 * Each branch pre-increments currentPage, so every call moves paging forward. Only the
	 * categorized URLs send perPage and append the language string resource. The goBookLoad branch
	 * matches whatever type came in the arguments.
	 */
	String getURL() {
		if (loadWhat == ALL_BOOKS) {
			return "http://library-server.example:8000" + "/catalog/?page=" + ++currentPage;
		} else if (loadWhat == CATEGORIZED_BOOKS) {
			if (bookCategory != null) {
				return "http://library-server.example:8000" + "/catalog/?per_page=" + perPage + "&page=" + ++currentPage + "&cat=" + bookCategory + getResources().getString(R.string.language);
			} else {
				return "http://library-server.example:8000" + "/catalog/?per_page=" + perPage + "&page=" + ++currentPage + getResources().getString(R.string.language);
			}
		} else if (loadWhat == goBookLoad) {
			return "http://library-server.example:8000" + "/catalog/gobook?page=" + ++currentPage;
		} else {
			return null;
		}
	}

	/**
	 * Ends the loading state and shows the no-result text instead of the grid when the adapter is
	 * empty.
	 */
	private void afterLoad() {
		isLoading = false;
		isReload = false;
		progress.setVisibility(View.GONE);
		btLoadMore.setVisibility(View.GONE);
		app.log(this, "GRID ADAPTER  " + gridAdapter.getCount());
		if (gridAdapter.getCount() == 0) {
			tvNoResult.setVisibility(View.VISIBLE);
			gridCollections.setVisibility(View.GONE);
		} else {
			tvNoResult.setVisibility(View.GONE);
			gridCollections.setVisibility(View.VISIBLE);
		}
		progressBarCollection.setVisibility(View.GONE);
	}

	/**
	 * On the first page the central progress bar shows, on later pages the load-more view shows,
	 * and during pull-to-refresh neither does.
	 */
	private void beforeLoad() {
		isLoading = true;
		if (isReload == false) {
			if (currentPage < 1) {
				progress.setVisibility(View.VISIBLE);
				btLoadMore.setVisibility(View.GONE);

			} else {
				progress.setVisibility(View.GONE);
				btLoadMore.setVisibility(View.VISIBLE);
			}
		} else {
			progress.setVisibility(View.GONE);
			btLoadMore.setVisibility(View.GONE);
		}
		tvNoResult.setVisibility(View.GONE);
	}

	/**
	 * Reads the saved JSON file named from the stored email and the app version. When readText
	 * gives null or the text is not valid JSON, the grid is left unchanged.
	 */
	void getBooksFromSDCard() {
		String filename = "." + app.getSharedPreferences().getString("email", "") + "_" + "all_books" + "_" + app.APP_VERSION + ".txt";
		String text = app.readText(filename);
		if (text != null) {
			JSONObject json;
			try {
				json = new JSONObject(text);
				ResponseParser r = new ResponseParser(getActivity(), json);
				populateBooksData(r);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Non-search types restore paging from the parser and add BookItem entries starting at its
	 * offset. Search reads the page and result count from meta and adds Catalog entries. A JSON
	 * error stops adding and keeps the items already added.
	 */
	private void populateBooksData(ResponseParser r) {
		try {
			if (loadWhat != SEARCH_BOOKS) {
				currentPage = r.getCurrentPage();
				totalResult = r.getTotalResult();
				numPages = r.getNumPages();
				for (int i = r.getOffset(); i < r.getDataDataArray().length(); i++) {
					gridAdapter.add(BookItem.parse(r.getDataDataArray().getJSONObject(i)));
				}
			} else {
				currentPage = r.getMeta().getInt("current_page");
				app.log(this, "current page " + currentPage);
				totalResult = r.getMeta().getInt("result");
				for (int i = 0; i < r.getDataArray().length(); i++) {
					gridAdapter.add(Catalog.parse(r.getDataArray().getJSONObject(i)));
				}
			}

		} catch (JSONException e) {
		}
	}

	/**
	 * Four types get fixed titles. Any other type shows the selected category name only when one
	 * is set; otherwise the previous text stays.
	 */
	private void setGrupTitle() {
		app.log(this, String.valueOf(loadWhat));
		if (loadWhat == FEATURED_BOOKS)
			tvBooksGrupName.setText("Featured Books");
		else if (loadWhat == RECOMMENDED_BOOKS) {
			tvBooksGrupName.setText("Recommended Books");
		} else if (loadWhat == MOST_RECENT_BOOKS) {
			tvBooksGrupName.setText("Most Recent");
		} else if (loadWhat == MOST_POPULAR_BOOKS) {
			tvBooksGrupName.setText("Most Popular");
		} else {
			if (selectedCategoryName != null) {
				tvBooksGrupName.setText(selectedCategoryName);
			}
		}
	}

	/**
	 * A fresh adapter is installed and paging cleared only when the type or category changes.
	 * The comparison needs the old fields, so the assignments must follow it.
	 */
	private void setRequestData(int loadWhat, String bookCategory, String query) {
		app.log(this, "yang diload : " + loadWhat);
		if (loadWhat != this.loadWhat || this.bookCategory != bookCategory) {
			// The new adapter uses the grid's current column count, like the one created in
			// onCreateView.
			gridAdapter = new BookAdapter(getActivity(), R.layout.book_item_xlarge_opac, ALL_BOOKS, gridCollections.getRefreshableView().getColumnCount());
			gridCollections.getRefreshableView().setAdapter(gridAdapter);
			app.log(this, "clear");
			clearGrid();
		}
		this.loadWhat = loadWhat;
		// The adapter gets the type whether or not it was replaced.
		gridAdapter.setLoadWhat(loadWhat);
		this.bookCategory = bookCategory;
		this.query = query;
	}

	/**
	 * Both category controls open the picker only after categories have loaded. The refresh button
	 * retries the current page and then hides itself.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.collection_fragment_ibShowCategory:
			if (cAdapter != null && cAdapter.getCount() > 0)
				showCategories();
			break;
		case R.id.collection_fragment_tvShowCategories:
			if (cAdapter != null && cAdapter.getCount() > 0)
				showCategories();
			break;
		case R.id.collection_fragment_btnRefresh:
			getCollections();
			btRefresh.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Builds the dialog items from cAdapter names in order, so the returned position maps back to
	 * cAdapter and categories. The current choice is preselected, and the action tag lets
	 * onListSelected recognise this dialog.
	 */
	public void showCategories() {

		ArrayList<String> fragmentListData = new ArrayList<String>();
		for (int i = 0; i < cAdapter.getCount(); i++) {
			fragmentListData.add(i, cAdapter.getItem(i).getName());
		}
		ListDialogFragment fragment = new ListDialogFragment();
		Bundle args = new Bundle();
		args.putInt(ListDialogFragment.SELECTED_POSITION, selectedCategoryPos);
		args.putInt(ListDialogFragment.ACTION, SELECT_CATEGORY);
		args.putString(ListDialogFragment.TITLE, getResources().getString(R.string.physical_collection_category));
		args.putStringArrayList(ListDialogFragment.ITEMS, fragmentListData);
		fragment.setArguments(args);
		fragment.setListener(this);
		fragment.show(this.getChildFragmentManager(), "category-books");
	}

	/**
	 * Y positions of the last touch-down and touch-up, compared to find the swipe direction.
	 */
	float yEnd, yStart;

	/**
	 * An upward move larger than app.showHideToolbarInterval calls onScrollUp, and a downward one
	 * calls onScrollDown. For example, with an interval of 50, pressing at 400 and releasing at
	 * 300 gives 100 upward. Returns false so the grid still handles the touch.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			app.log(this, "DOWN");
			yStart = event.getY();

			break;
		case MotionEvent.ACTION_UP:
			app.log(this, "UP");
			this.yEnd = event.getY();

			if (this.yEnd < this.yStart) {
				if (this.yStart - this.yEnd > app.showHideToolbarInterval) {
					listener.onScrollUp();
				}
			} else if (this.yEnd > this.yStart) {
				if (this.yEnd - this.yStart > app.showHideToolbarInterval) {
					listener.onScrollDown();
				}
			}
			// The bottom check runs only when the touched view is a ScrollView.
			if (v instanceof ScrollView) {
				ScrollView view = (ScrollView) v;
				if (hasReachedBottom(view)) {
					listener.hasReachedBottom();
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			app.log(this, "CANCEL");
			break;

		case MotionEvent.ACTION_SCROLL:
			app.log(this, "SCROLL");
			break;
		}
		return false;
	}

	/**
	 * When no load is running and fewer items are shown than totalResult, it first starts the next
	 * page. It then reports the bottom when the content height is no more than scrollY plus the
	 * view height; for example, 2000 - (1400 + 600) = 0 gives true.
	 */
	boolean hasReachedBottom(ScrollView view) {
		View content = layout.findViewById(R.id.book_fragment_linear);

		// load the next page while more results remain
		if (!isLoading) {
			if (gridAdapter.getCount() < totalResult) {
				// Same type and category, so the adapter is kept and only the fields are
				// rewritten.
				setRequestData(loadWhat, bookCategory, query);
				getCollections();
			}
		}

		int diff = content.getMeasuredHeight() - (view.getScrollY() + view.getHeight());

		return diff <= 0;
	}

	@Override
	public void onItemClick(StaggeredGridView adapterView, View view, int position, long id) {
		Catalog b = (Catalog) gridCollections.getRefreshableView().getAdapter().getItem(position);
		listener.openTypedOrCategorizedCollection(b);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		switch (adapterView.getId()) {
		case R.id.collection_fragment_gridCollections:
			Catalog b = (Catalog) gridCollections.getRefreshableView().getAdapter().getItem(position);
			listener.openTypedOrCategorizedCollection(b);
			// Reports the book choice with the catalog title as its label.
			app.reportEvent("Book", "Choose Book", b.getTitle(), 0L);
			break;
		}

	}

	/**
	 * Clears items and paging so the reload starts at page 1. isReload hides the other loading
	 * views.
	 */
	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		isReload = true;
		clearGrid();
		getCollections();
	}

	/**
	 * For SELECT_CATEGORY, position 0 is the "all" entry and reloads every book, and other
	 * positions filter by the id in categories at that position. Any other action reads from
	 * bookCategories instead.
	 */
	@Override
	public void onListSelected(int action, int selPosition) {
		if (action == SELECT_CATEGORY) {
			selectedCategoryPos = selPosition;
			if (selPosition == 0) {
				tvShowCategory.setText(getResources().getString(R.string.physical_collection_category));
			} else {
				tvShowCategory.setText(cAdapter.getItem(selPosition).getName());
				app.log(this, String.valueOf(cAdapter.getItem(selPosition).getId()));
			}

			if (!fromReset) {
				if (selPosition == 0) {
					setRequestData(ALL_BOOKS, null, null);
					getCollections();
				} else {
					setRequestData(CATEGORIZED_BOOKS, categories.get(selPosition).getId(), null);
					getCollections();
				}

			}
		} else {
			tvShowCategory.setText(bookCategories.get(selPosition).getName());
			setRequestData(CATEGORIZED_BOOKS, bookCategories.get(selPosition).getId(), null);
			getCollections();
		}
	}
}
