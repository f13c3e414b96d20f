/*
 * Shows a paged grid of books fetched with Volley and lets the user narrow it by category through
 * list dialogs. setRequestData picks what to load (type, category id, search text) and replaces
 * the grid adapter when the type or category changes. getBooks then builds the URL with getURL,
 * which advances currentPage, and queues the request. populateBooksData appends the parsed items
 * and updates the paging counters. For the first all-books page, a saved copy of an earlier
 * response is shown at once and replaced when the network answers. Touch gestures, reaching the
 * end and timeouts are passed to the host activity through BookFragmentListener.
 */
package mam.reader.ilibrary.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.staggered.pulltoreffresh.widget.StaggeredGridView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshStaggeredGridView;

import it.sephiroth.android.library.widget.AbsHListView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.adapter.BookAdapter;
import mam.reader.ilibrary.adapter.CategoryAdapter;
import mam.reader.ilibrary.app.ZalvivioApp;
import mam.reader.ilibrary.fragment.ListDialogFragment;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.model.book.Category;
import mam.reader.ilibrary.opac.PhysicalLibraryMain;
import mam.reader.ilibrary.util.ResponseParser;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookFragment extends Fragment implements
	AdapterView.OnItemClickListener, AbsListView.OnScrollListener, View.OnTouchListener, 
	AbsHListView.OnScrollListener, it.sephiroth.android.library.widget.AdapterView.OnItemClickListener, View.OnClickListener, 
	ListDialogFragment.ListDialogListener, 
	StaggeredGridView.OnItemClickListener, PullToRefreshBase.OnRefreshListener
	 {

	/**
	 * Request types, compared with loadWhat in getURL, setGrupTitle and populateBooksData.
	 */
	public static int ALL_BOOKS = 352, CATEGORIZED_BOOKS = 13,
			SEARCH_BOOKS = 14, FREE_BOOKS = 15;
	public static int REQUEST_CHOOSE_CATEGORY = 2;

	
	/**
	 * Action codes passed to ListDialogFragment and received back in onListSelected, telling a
	 * top-level category pick from a subcategory pick.
	 */
	static int SELECT_CATEGORY = 1, SELECT_BOOK_CATEGORY = 2;

	public static int FEATURED_BOOKS = 9, RECOMMENDED_BOOKS = 10,
			MOST_POPULAR_BOOKS = 11, MOST_RECENT_BOOKS = 12;

	/**
	 * isLoading is set by beforeLoad and cleared by afterLoad, so hasReachedBottom does not queue
	 * a second page while one is in flight. isReload is set by pull-to-refresh so that beforeLoad
	 * hides both loading indicators.
	 */
	public boolean isLoading, isReload;
	View layout;

	MocoButton btnRefresh;
	MocoButton tvLoadMore;
	MocoTextView tvNoResult, tvShowWhat;
	
	ProgressBar progress, progressBarBooks;

	/**
	 * Paging state. getURL raises currentPage before the request is sent, the error handler lowers
	 * it again, and populateBooksData overwrites all three with the server's values.
	 */
	public int numPages, currentPage, totalResult, perPage;

	int currentPageFeaturedBooks, totalResultFeaturedBooks;

	BookAdapter gridAdapter;
	CategoryAdapter adapter;
	MocoTextView tvBooksGroupName;
	
	PullToRefreshStaggeredGridView gridBooks;
	
	ImageButton ibShowWhat;
	ImageView ivGoBook;
	
	ZalvivioApp app;

	/**
	 * Defaults to ALL_BOOKS, so the first setRequestData(ALL_BOOKS, 0, null) in onCreateView keeps
	 * the adapter created there.
	 */
	int loadWhat = ALL_BOOKS;
	
	ArrayList<Category> bookCategories;
	/**
	 * Filled in the same order as the category adapter, so one position indexes both; index 0 is
	 * the "All" entry.
	 */
	ArrayList<Category> categories;
	
	String query;
	
	boolean shouldExecuteOnResume;
	View panelShowWhat;
	
	FragmentActivity ownerAct;
	
	int bookCategory;

	/**
	 * Starts at 0, the "All" entry, so choosing "All" before any other pick is ignored by
	 * onListSelected.
	 */
	int selectedCategoryPos;
	
	boolean fromReset;
	String selectedCategoryName;
	
	/**
	 * True while the grid shows saved items, so the first successful response clears them before
	 * appending fresh ones.
	 */
	boolean hasLoadBooksFromSDCard;
	
	BookFragmentListener listener;
	
	/**
	 * Receives picks from both dialogs. For SELECT_CATEGORY, picking the current position does
	 * nothing. Position 0 loads all books, a category with children opens a second dialog listing
	 * them, and any other category loads its books by id. Any other action is treated as a pick
	 * from bookCategories.
	 */
	@Override
	public void onListSelected(int action, int position) {
				
		if (action == SELECT_CATEGORY) {
			
			if (selectedCategoryPos != position) {
				selectedCategoryPos = position;
				
				if (position == 0) {
					tvShowWhat.setText(getResources().getString(
							R.string.category_book));
				} else {
					tvShowWhat.setText(adapter.getItem(position).getName());
				}
	
				// While fromReset is true, a pick only updates the label and loads nothing.
				if (!fromReset) {
					if (position == 0) {
						setRequestData(BookFragment.ALL_BOOKS, 0, null);
						getBooks();
					} else {
						if (categories.get(position).getChilds() != null
								&& categories.get(position).getChilds().size() > 0) {
							showBookCategories(adapter.getItem(position).getName(), 
									categories.get(position).getChilds());
						} else {
							setRequestData(BookFragment.CATEGORIZED_BOOKS, 
									categories.get(position).getId(), null);
							getBooks();
						}
					}
				}
			}
		} else {
			tvShowWhat.setText(bookCategories.get(position).getName());
			setRequestData(BookFragment.CATEGORIZED_BOOKS, bookCategories.get(position).getId(), null);
			getBooks();
		}
	}
	
	public void clearList() {
		currentPageFeaturedBooks = 0;
		totalResultFeaturedBooks = 0;
	}

	/**
	 * The host must implement BookFragmentListener and be a FragmentActivity; otherwise these
	 * casts throw ClassCastException. perPage is fixed here at 20 items per request.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		listener = (BookFragmentListener)activity;
		ownerAct = (FragmentActivity)activity;
		app = (ZalvivioApp) ownerAct.getApplication();
		perPage = 20;
	}

	/**
	 * Zeroing currentPage makes the next getURL ask for page 1.
	 */
	public void clearGrid() {
		
		if (gridAdapter != null)
			gridAdapter.clear();
		
		currentPage = 0;
		totalResult = 0;
		numPages = 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		

		// gridBooks must be bound before setRequestData and the adapters are built, since both
		// read its column count. The category adapter must exist before getCategories adds to it.
		layout = inflater.inflate(R.layout.book_fragment, null);
		
		tvBooksGroupName = layout.findViewById(R.id.book_fragment_tvBooksGroupName);
		progressBarBooks = layout.findViewById(R.id.book_fragment_progressBarBooks);
		
		ArrayList<String> categoryStrings = new ArrayList<String>();
		categoryStrings.add("All");

		adapter = new CategoryAdapter(getActivity(),
				R.layout.simple_text_grey_2);

		progress = layout
				.findViewById(R.id.books_fragment_progress);
		tvNoResult = layout
				.findViewById(R.id.books_fragment_tvNoResult);
		tvLoadMore = layout
				.findViewById(R.id.book_fragment_btnLoad);

		btnRefresh = layout
				.findViewById(R.id.book_fragment_btnRefresh);
		
		btnRefresh.setOnClickListener(this);
		
		gridBooks = layout.findViewById(R.id.books_fragment_gridBooks);
		
		gridAdapter = new BookAdapter(getActivity(), R.layout.book_item_xlarge_queue, 
				ALL_BOOKS, gridBooks.getRefreshableView().getColumnCount());
		
		gridBooks.getRefreshableView().setAdapter(gridAdapter);
		
		gridBooks.getRefreshableView().setOnItemClickListener(this);
		gridBooks.getRefreshableView().setOnTouchListener(this);
		
		gridBooks.setOnRefreshListener(this);
		
		panelShowWhat = layout.findViewById(R.id.book_fragment_panelShowWhat);
		tvShowWhat = layout.findViewById(R.id.book_fragment_tvShowWhat);
		ibShowWhat = layout.findViewById(R.id.book_fragment_ibShowWhat);
		ibShowWhat.setOnClickListener(this);
		
		ivGoBook = layout.findViewById(R.id.book_fragment_btnGoBook);
		ivGoBook.setVisibility(View.VISIBLE);
		ivGoBook.setOnClickListener(this);
		
		// loadWhat is ALL_BOOKS and bookCategory is 0 at this point, so no new adapter is made;
		// getBooks shows the saved page and requests page 1.
		setRequestData(ALL_BOOKS, 0, null);
		getBooks();
		getCategories();
		
		shouldExecuteOnResume = false;
		
		return layout;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		app.log(this, "RESULT : " + resultCode);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes the adapter of the grid's refreshable view directly.
		if (parent.getId() == R.id.books_fragment_gridBooks) {
			BookItem book = (BookItem)gridBooks.getRefreshableView().getAdapter().getItem(position);
			listener.openTypedOrCategorizedBook(book);
			app.reportEvent("Book", "Choose Book", book.getBook().getTitle(), 0L);
		}
	}
	

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		app.log(this, "BOOK FRAGMENT " + firstVisibleItem + " : " + visibleItemCount + " : " + totalItemCount);
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	float yStart, yEnd;
	
	/**
	 * Records y on ACTION_DOWN and compares it on ACTION_UP with app.showHideToolbarInterval.
	 * Example: a down at 500, an up at 300 and an interval of 100 give a 200 travel, so onScrollUp
	 * fires. Returning false leaves the event to the view, so scrolling still works.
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
			yEnd = event.getY();
			
			if (yEnd < yStart) {
				if (yStart - yEnd > app.showHideToolbarInterval) {
					listener.onScrollUp();
				}
			} else if (yEnd > yStart) {
				if (yEnd - yStart > app.showHideToolbarInterval) {
					listener.onScrollDown();
				}
				
			}
			
			// The bottom check runs only when the touched view is a ScrollView.
			if (v instanceof ScrollView) {
				boolean res = hasReachedBottom((ScrollView)v);
				if (res) {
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
		case MotionEvent.ACTION_MOVE:
			break;
		}
		return false;
	}
	
	/**
	 * Fixed titles for the four list types. Other types use selectedCategoryName, and when it is
	 * null the label keeps its current text.
	 */
	public void setGrupTitle() {
		app.log(this, String.valueOf(loadWhat));
		if (loadWhat == FEATURED_BOOKS) {
			tvBooksGroupName.setText("Featured Books");
		} else if (loadWhat == RECOMMENDED_BOOKS) {
			tvBooksGroupName.setText("Recommended Books");
		} else if (loadWhat ==  MOST_RECENT_BOOKS) {
			tvBooksGroupName.setText("Most Recent");
		} else if (loadWhat == MOST_POPULAR_BOOKS) {
			tvBooksGroupName.setText("Most Popular");
		} else {
			if (selectedCategoryName != null)
				tvBooksGroupName.setText(selectedCategoryName);
		}
	}
	
	/**
	 * Besides answering, this queues the next page when no load is running and fewer items are
	 * shown than totalResult, e.g. 40 of 55. The bottom test compares the inner layout's height
	 * with the scrolled offset plus view height: 2000 - (1200 + 800) = 0, so it reports true.
	 */
	boolean hasReachedBottom(ScrollView scrollView) {
		
		LinearLayout linear = layout.findViewById(R.id.book_fragment_linear);
		 if (!isLoading) {
			 if ((gridAdapter.getCount()) < totalResult) {
				setRequestData(loadWhat, bookCategory, query);
				getBooks();
			}
		 }
		 
		 int diff = linear.getMeasuredHeight() - (scrollView.getScrollY() + scrollView.getHeight());
		 
		 return diff <= 0;
	}

	@Override
	public void onScroll(AbsHListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// totalItemCount > 0 keeps an empty list from counting as reaching its last position.
		if (totalItemCount > 0 && view.getLastVisiblePosition() + 1 == totalItemCount) {
			listener.hasReachedLastPosition();
		}
	}

	@Override
	public void onScrollStateChanged(AbsHListView view, int scrollState) {
		
	}
	
	/**
	 * Only a change of type or category installs a new, empty adapter and resets the counters.
	 * The same request data keeps the grid, so the next page is appended to it.
	 */
	public void setRequestData(int loadWhat, int category, String query) {
		
			if (loadWhat != this.loadWhat || this.bookCategory != category) {
				this.gridAdapter = new BookAdapter(getActivity(), 
							R.layout.book_item_xlarge_queue, ALL_BOOKS, 
							gridBooks.getRefreshableView().getColumnCount());
				
				// The new adapter is installed before clearGrid, so clearGrid empties it and
				// resets the counters to page 0.
				gridBooks.getRefreshableView().setAdapter(gridAdapter);
				
				app.log(this, "clear");
				clearGrid();
			}
		
		// The adapter is told the type even when it is kept.
		this.loadWhat = loadWhat;
		gridAdapter.setLoadWhat(this.loadWhat);
		this.bookCategory = category;
		this.query = query;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	// Loads the cached first page of all books saved by getBooks()
	void getBooksFromSDCard() {
		// The file name follows the same pattern the success handler in getBooks writes to. A null
		// read does nothing and bad JSON is only logged. populateBooksData also sets the paging
		// counters, which getBooks then zeroes.
		String email = app.getSharedPreferences().getString("email", "");
		String fileName = "." + email + "_" + "all_books_" + app.APP_VERSION + 
				".txt";
		
		String data = app.readText(fileName);
		
		if (data != null) {
			JSONObject object;
			try {
				object = new JSONObject(data);
				ResponseParser parser = new ResponseParser(getActivity(), object);
				populateBooksData(parser);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	// Hides the access token when a request URL is written to the log
	String urlForLog(String url) {
		// Returns the URL as is when it or the token is null, or the token is empty. Otherwise
		// each token occurrence becomes "***", e.g. "...&access_token=abc" logs as
		// "...&access_token=***".
		String token = app.getToken();
		if (url == null || token == null || token.isEmpty()) {
			return url;
		}
		return url.replace(token, "***");
	}
	
	/**
	 * Order matters: the title and saved data come first, then beforeLoad reads currentPage to
	 * pick an indicator, and finally getURL advances the page for this request.
	 */
	public void getBooks() {
		
		setGrupTitle();
		
		// Only for an empty all-books grid. The counters are zeroed after the saved data sets
		// them, so the request still asks for page 1.
		if (loadWhat == ALL_BOOKS && gridAdapter.isEmpty()) {
			getBooksFromSDCard();
			hasLoadBooksFromSDCard = true;
			numPages = 0;
			totalResult = 0;
			currentPage = 0;
		}
		
		beforeLoad();
		
		Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(final JSONObject response) {
				fromReset = false;
				
				ResponseParser parser = new ResponseParser(ownerAct, response);
				
				try {
					// Only a success code adds items; other codes still end the refresh and call
					// afterLoad.
					boolean success = parser.getMeta().getInt("code") == API.RESPONSE.SUCCESS;
					
					if (success) {
						
						// Drops the saved items so the fresh page replaces them rather than
						// following them.
						if (hasLoadBooksFromSDCard) {
							hasLoadBooksFromSDCard = false;
							gridAdapter.clear();
						}
						
						// Only page 1 of all books is saved, overwriting the previous copy.
						if (loadWhat == ALL_BOOKS 
								&& parser.getCurrentPage() == 1) {
							
							String email = app.getSharedPreferences().getString("email", "");
							String fileName = "." + email + 
									"_" + "all_books_" + app.APP_VERSION + 
									".txt";
							
							app.copyToFilesDir(fileName, response.toString());
						}
						
						populateBooksData(parser);
					}
					
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				gridBooks.onRefreshComplete();
				
				afterLoad();
			}
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				
				app.shortToast(app.getVolleyError(error));
				
				fromReset = false;
				afterLoad();
				
				gridBooks.onRefreshComplete();
				
				// Undoes the increment made in getURL, so a retry asks for the same page. Example:
				// the page 2 request leaves currentPage at 2, the error returns it to 1, and the
				// next getURL asks for 2 again.
				currentPage--;
				
				if (error instanceof TimeoutError || 
						error instanceof NetworkError ||
						error instanceof NoConnectionError) {
					
					// The refresh button appears only when nothing is on screen; an existing list
					// stays in place.
					if (gridAdapter.getCount() == 0) {
						btnRefresh.setVisibility(View.VISIBLE);
					}
					
					listener.onBookTimeOut();
				}
				
			}
		};
		
		Request<JSONObject> request = new JsonObjectRequest(getURL(), null,
				responseListener, errorListener);
		
		if (currentPage <= numPages) {
			app.log(this, urlForLog(request.getUrl()));
		}
		
		app.log(this, urlForLog(request.getUrl()));

		app.getRequestQueue().add(request);
	}
	
	/**
	 * Non-search responses update all three counters and add items from the data array inside
	 * "data", starting at parser.getOffset(). Search responses read page and result from meta, add
	 * every entry of the data array, and leave numPages as it was.
	 */
	void populateBooksData(ResponseParser parser) {
		try {
			if (loadWhat != SEARCH_BOOKS) {
				currentPage = parser.getCurrentPage();
				totalResult = parser.getTotalResult();
				numPages = parser.getNumPages();
				
				for (int i = parser.getOffset(); i < parser.getDataDataArray().length(); i++) {
					gridAdapter.add(BookItem.parse(parser.getDataDataArray()
							.getJSONObject(i)));
				}
			} else {
				currentPage = parser.getMeta().getInt("page");
				app.log(this, "current page " + currentPage);
				totalResult = parser.getMeta().getInt("result");
				
				for (int i = 0; i < parser.getDataArray().length(); i++) {
					gridAdapter.add(BookItem.parse(parser.getDataArray()
							.getJSONObject(i)));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		clearGrid();
		clearList();
	}
	
	/**
	 * Each branch except search raises currentPage before use, so from 0 the first request asks
	 * for page=1. The featured list sends no per_page and search sends no page. The language
	 * string resource is appended as is. A category id of 0 or less omits category_id, and an
	 * unknown type returns null.
	 */
	String getURL() {
		if (loadWhat == ALL_BOOKS) {
			return app.getBaseUrl() + API.BOOKS_ALL + 
					"?client_id=" + API.ANDROID_CLIENT_ID + 
					"&per_page=" + perPage + 
					"&page=" + ++currentPage +
					"&access_token=" + app.getToken() + 
					getResources().getString(R.string.language);
		} else if (loadWhat == FEATURED_BOOKS) {
			return app.getBaseUrl() + API.BOOKS_FEATURED_GET + 
					"?access_token=" + app.getToken() + 
					"&client_id=" + API.ANDROID_CLIENT_ID + 
					"&page=" + ++currentPage +
					getResources().getString(R.string.language);
		} else if (loadWhat == MOST_POPULAR_BOOKS) {
			return app.getBaseUrl() + API.BOOKS_POPULAR_GET + 
					"?access_token=" + app.getToken() + 
					"&client_id=" + API.ANDROID_CLIENT_ID + 
					"&per_page=" + perPage +
					"&page=" + ++currentPage +
					getResources().getString(R.string.language);
		} else if (loadWhat == MOST_RECENT_BOOKS) {
			return app.getBaseUrl() + API.BOOKS_NEWEST_GET + 
					"?access_token=" + app.getToken() + 
					"&client_id=" + API.ANDROID_CLIENT_ID + 
					"&per_page=" + perPage +
					"&page=" + ++currentPage +
					getResources().getString(R.string.language);
		} else if (loadWhat == RECOMMENDED_BOOKS) {
			return app.getBaseUrl() + API.BOOKS_RECOMMENDED + 
					"?access_token=" + app.getToken() + 
					"&client_id=" + API.ANDROID_CLIENT_ID + 
					"&per_page=" + perPage +
					"&page=" + ++currentPage +
					getResources().getString(R.string.language);
		} else if (loadWhat == FREE_BOOKS) {
			return app.getBaseUrl() + API.BOOKS_FREE_GET + 
					"?access_token=" + app.getToken() + 
					"&client_id=" + API.ANDROID_CLIENT_ID + 
					"&per_page=" + perPage +
					"&page=" + ++currentPage +
					getResources().getString(R.string.language);
		} else if (loadWhat == CATEGORIZED_BOOKS) {
			if (bookCategory > 0) {
				return app.getBaseUrl() + API.BOOKS_CATEGORY_GET + 
						"?access_token=" + app.getToken() + 
						"&client_id=" + API.ANDROID_CLIENT_ID + 
						"&per_page=" + perPage +
						"&page=" + ++currentPage + 
						"&category_id=" + bookCategory 
						+ getResources().getString(R.string.language);
			} else {
				return app.getBaseUrl() + API.BOOKS_CATEGORY_GET + 
						"?access_token=" + app.getToken() + 
						"&client_id=" + API.ANDROID_CLIENT_ID + 
						"&per_page=" + perPage +
						"&page=" + ++currentPage 
						+ getResources().getString(R.string.language);
			}
		} else if (loadWhat == SEARCH_BOOKS) {
			try {
				// The query is URL-encoded as UTF-8, which every Java platform supports.
				return app.getBaseUrl() + API.BOOK_SEARCH_GET  + 
						"?access_token=" + app.getToken() + "&" +
						"q=" + URLEncoder.encode(query, "UTF-8")
						+ getResources().getString(R.string.language);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			}
		}
		
		return null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.book_fragment_ibShowWhat:
			// Does nothing until getCategories has added at least one entry.
			if (adapter != null && adapter.getCount() > 0)
				showCategories();
			break;
		case R.id.book_fragment_btnGoBook:
			showGoBook();
			break;
		case R.id.book_fragment_btnRefresh:
			getBooks();
			// Hidden once the request is queued; the error handler shows it again if the grid is
			// still empty.
			btnRefresh.setVisibility(View.GONE);
			break;
		}
	}
	
	/**
	 * The names are copied from the category adapter, and the current selection is passed so the
	 * dialog can mark it. The result comes back through onListSelected as SELECT_CATEGORY.
	 */
	public void showCategories() {
		
		ArrayList<String> categoryStrings = new ArrayList<String>();

		for (int i = 0; i < adapter.getCount(); i++) {
			categoryStrings.add(i, (adapter.getItem(i)).getName());
		}
		
		ListDialogFragment dialog = new ListDialogFragment();
		
		Bundle args = new Bundle();
		args.putInt(ListDialogFragment.SELECTED_POSITION, selectedCategoryPos);
		args.putInt(ListDialogFragment.ACTION, SELECT_CATEGORY);
		args.putString(ListDialogFragment.TITLE, getResources().getString(
				R.string.category_book));
		args.putStringArrayList(ListDialogFragment.ITEMS, categoryStrings);
		
		dialog.setArguments(args);
		dialog.setListener(this);
		dialog.show(getChildFragmentManager(),"category-books");
	}
	
	void showBookCategories(String title, ArrayList<Category> categories) {
		
		// Kept so onListSelected can map the chosen position back to a subcategory. This dialog is
		// given no selected position.
		bookCategories = categories;
		
		ArrayList<String> categoryStrings = new ArrayList<String>();

		for (int i = 0; i < bookCategories.size(); i++) {
			categoryStrings.add(i, bookCategories.get(i).getName());
		}
		
		ListDialogFragment dialog = new ListDialogFragment();
		
		Bundle args = new Bundle();
		args.putInt(ListDialogFragment.ACTION, SELECT_BOOK_CATEGORY);
		args.putString(ListDialogFragment.TITLE, title);
		args.putStringArrayList(ListDialogFragment.ITEMS, categoryStrings);
		
		dialog.setArguments(args);
		dialog.setListener(this);
		dialog.show(getChildFragmentManager(),"category-books");
	}
	
	void beforeLoad() {
		isLoading = true;
		
		if (!isReload) {
			// currentPage is still below 1 before the first page, so the full progress bar shows;
			// later pages show the load-more control.
			if (currentPage < 1) {
				progress.setVisibility(View.VISIBLE);
				tvLoadMore.setVisibility(View.GONE);
			} else {
				progress.setVisibility(View.GONE);
				tvLoadMore.setVisibility(View.VISIBLE);
			}
		} else {
			progress.setVisibility(View.GONE);
			tvLoadMore.setVisibility(View.GONE);
		}
		
		tvNoResult.setVisibility(View.GONE);
	}
	
	/**
	 * An empty adapter hides the grid and shows the no-result text. This also hides the progress
	 * bar that getCategories shows.
	 */
	void afterLoad() {
		isLoading = false;
		
		isReload = false;
		
		progress.setVisibility(View.GONE);
		tvLoadMore.setVisibility(View.GONE);
		
		app.log(this, "GRID ADAPTER  " + gridAdapter.getCount());
		if (gridAdapter.getCount() == 0) {
			tvNoResult.setVisibility(View.VISIBLE);
			gridBooks.setVisibility(View.GONE);
		} else {
			tvNoResult.setVisibility(View.GONE);
			gridBooks.setVisibility(View.VISIBLE);
		}
		progressBarBooks.setVisibility(View.GONE);
	}
	

	@Override
	public void onItemClick(StaggeredGridView parent, View view, int position,
			long id) {
		BookItem book = (BookItem)gridBooks.getRefreshableView().getAdapter().getItem(position);
		listener.openTypedOrCategorizedBook(book);
		app.reportEvent("Book", "Choose Book", book.getBook().getTitle(), 0L);
	}
	
	/**
	 * Requests categories with type_id=1 and no token. On success the first entry is "All",
	 * followed by the parsed categories. A category with children is replaced by its children, so
	 * the list is flat.
	 */
	public void getCategories() {
		
		progressBarBooks.setVisibility(View.VISIBLE);
		
		Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
			
			@Override
			public void onResponse(JSONObject response) {
				
				progressBarBooks.setVisibility(View.GONE);
				
				try {
					if (response.getJSONObject(API.RESPONSE.META).getInt(API.RESPONSE.CODE) == API.RESPONSE.SUCCESS) {
						
						categories = new ArrayList<Category>();
						
						Category cat = new Category();
						
						// getResources throws when the fragment is not attached, so a late
						// response leaves the "All" entry unnamed instead of crashing.
						if (isAdded()) {
							cat.setName(getResources().getString(R.string.all));
						}
						cat.setActive(true);
						
						categories.add(cat);
						
						adapter.add(cat);
						
						JSONArray array = response.getJSONObject("data").getJSONArray("Category");
						
						for (int i = 0; i < array.length(); i++) {
							Category category = Category.parse(array.getJSONObject(i));
							
							if (category.getChilds() != null && category.getChilds().size() > 0) {
								for (Category child : category.getChilds()) {
									categories.add(child);
									adapter.add(child);
								}
							} else {
								categories.add(category);
								adapter.add(category);
							}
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
				progressBarBooks.setVisibility(View.GONE);
				app.log(this, "Problem loading books categories, " + app.getVolleyError(error));
			}
		};
		
		Request<JSONObject> request = new JsonObjectRequest(app.getBaseUrl() + API.CATEGORIES + 
				"?client_id=" + API.ANDROID_CLIENT_ID +
				"&type_id=1", null, responseListener, errorListener);
		
		app.log(this, request.getUrl());
		
		// The tag lets the request queue cancel this request by tag.
		request.setTag("get-categories");
		
		app.getRequestQueue().add(request);
	}

	/**
	 * Because clearGrid empties the adapter, an all-books refresh shows the saved page again
	 * before asking for page 1.
	 */
	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		isReload = true;
		clearGrid();
		getBooks();
	}
	
	private void showGoBook() {
		Intent intent = new Intent(getActivity(), PhysicalLibraryMain.class);
		intent.putExtra("loadWhat", PhysicalLibraryMain.GOBOOK);
		startActivity(intent);
	}
	
	@Override
	public void onItemClick(it.sephiroth.android.library.widget.AdapterView<?> parent, View view, int position,
			long id) {
		
	}
	
	/**
	 * Callbacks the host activity implements and onAttach casts to.
	 */
	public interface BookFragmentListener {
		
		void onScrollUp();
		void onScrollDown();
		void hasReachedBottom();
		void openTypedOrCategorizedBook(BookItem book);
		void hasReachedLastPosition();
		void onBookTimeOut();
	}
}
