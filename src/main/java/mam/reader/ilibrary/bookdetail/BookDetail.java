/*
 * Shows one catalogue item (a document, an mp3 or an mp4) and takes the user from viewing it to
 * owning, downloading and opening it. onCreate works out the item id from saved state, a deep-link
 * URI or the launch extras, binds the views and then sends Volley requests for the detail,
 * ownership and recommendations. Their replies fill the shared bookItem and set bookStatus, which
 * getBook later reads to choose between opening, downloading, borrowing, queueing or the library
 * membership steps. The membership checks chain isMember, isExpired and the sign-up or extension
 * dialogs, and all of them end in a borrow or a queue. A broadcast receiver registered from
 * onResume to onPause relays download progress and completion, and for mp3 items a MediaPlayer
 * bound to the downloaded file drives a seek bar through a 100 ms Handler loop.
 */
package mam.reader.ilibrary.bookdetail;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.adapter.BookAdapter;
import mam.reader.ilibrary.adapter.UserAdapter;
import mam.reader.ilibrary.app.ZalvivioApp;
import mam.reader.ilibrary.donation.DonationAct;
import mam.reader.ilibrary.download.DownloadService;
import mam.reader.ilibrary.fragment.AlertDialogFragment;
import mam.reader.ilibrary.fragment.ConfirmDialogFragment;
import mam.reader.ilibrary.fragment.DiscountPromotionDialog;
import mam.reader.ilibrary.fragment.ProgressFragment;
import mam.reader.ilibrary.fragment.SucceedDialogFragment;
import mam.reader.ilibrary.library.BookFragment;
import mam.reader.ilibrary.login.LoginActivity;
import mam.reader.ilibrary.model.author.Author;
import mam.reader.ilibrary.model.book.Book;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.model.book.Item;
import mam.reader.ilibrary.model.book.Publisher;
import mam.reader.ilibrary.model.book.Statistic;
import mam.reader.ilibrary.model.book.Store;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.olcm.WifiBroadcastReceiver;
import mam.reader.ilibrary.olcm.WifiDetectDialog;
import mam.reader.ilibrary.report.ReportAct;
import mam.reader.ilibrary.util.Constant;
import mam.reader.ilibrary.util.ResponseParser;
import mam.reader.ilibrary.view.MocoTextView;
import mam.reader.ilibrary.view.VerticalScrollview;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for the dialogs and adapters it opens, and their callbacks below
 * (onConfirm, onConfirmDialogOk, onChooseQueue, onConfirmBorrow, doRate and others) feed back into
 * the request chain. Most state lives in package fields that the Volley callbacks overwrite on the
 * main thread. The order in which replies arrive therefore decides what the screen ends up
 * showing.
 */
public class BookDetail extends AppCompatActivity implements View.OnClickListener, ViewPager.OnPageChangeListener,
        View.OnTouchListener, ReviewFragment.ReviewFragmentListener, AlertDialogFragment.AlertDialogFragmentListener,
        UserActionFragment.UserActionListener, RateDialog.RateDialogListener, BookAdapter.BookAdapterListener,
        UserAdapter.UserAdapterListener, AdapterView.OnItemClickListener, ConfirmBorrow.ConfirmBorrowListener,
        PasswordDialog.PasswordDialogListener, ConfirmDialogFragment.ConfirmDialogFragmentListener,
        VerificationDialog.VerificationDialogListener, QueueOrChooseLibDialog.QueueOrChooseLibDialogListener,
        WifiBroadcastReceiver.WifiReceiverListener, WifiDetectDialog.WifiDetectDialogListener,
        ZalvivioApp.OnTaskCompletedListener {
    /**
     * Keys shared by the launch extras and onSaveInstanceState, so initBook can read either source
     * through the same Bundle lookups.
     */
    public static String BUNDLE_PARAM_IS_EPUSTAKA_BOOK = "isEpustakaBook";
    public static String BUNDLE_PARAM_IS_FROM_CURRENT_TAB = "fromCurrentTab";
    public static String BUNDLE_PARAM_FROM_WHERE = "fromWhere";
    public static String BUNDLE_PARAM_LIBRARY_ID = "libraryId";

    /**
     * Values for fromWhere. setBookStatus groups them: 2, 3, 6 and 7 only trigger the ownership
     * check, 4, 5 and 86 first mark the item as not owned, and any other value shows a toast.
     * FROM_SHELF_PAGE_CURRENT_TAB is not compared there, because the separate current-tab flag
     * covers that case.
     */
    public static int FROM_SHELF_PAGE_CURRENT_TAB = 1;
    public static int FROM_SEARCH_PAGE = 2;
    public static int FROM_LIBRARY_PAGE = 3;
    public static int FROM_SHELF_PAGE_WANT_TAB = 4;
    public static int FROM_SHELF_PAGE_HISTORY_TAB = 5;
    public static int FROM_NOTIFICATIONS = 6;
    public static int FROM_REVIEW = 7;
    public static int FROM_SHELF_PAGE = 86;
    /**
     * Selectors for addToCollection. Each one picks the progress text, the extra JSON fields, the
     * endpoint and the analytics event name.
     */
    public static int ADD_TO_COLLECTION_BORROW = 1;
    public static int ADD_TO_COLLECTION_BUY = 2;
    public static int ADD_TO_COLLECTION_RENT = 3;
    public static int ADD_TO_COLLECTION_DOWNLOAD = 4;
    /**
     * ACTION_QUEUE travels through ConfirmDialogFragment and comes back in onConfirmDialogOk.
     * ACTION_SIGNUP_MEMBER and ACTION_EXTEND_MEMBERSHIP travel through PasswordDialog and come
     * back in onConfirm. ACTION_SIGNUP_MEMBER is also the action id that showNotMemberAlert passes
     * to showAlertDialog and that onAlertDialogAction checks.
     */
    public static int ACTION_QUEUE = 1234;
    public static int ACTION_SIGNUP_MEMBER = 1;
    static int ACTION_EXTEND_MEMBERSHIP = 13;
    /**
     * bookStatus takes one of these two values. It stays 0 until setBookStatus or an ownership
     * reply sets it, and getBook does nothing for a logged-in user while it is still 0.
     */
    static int STATUS_COLLECTION = 1;
    static int STATUS_NOT_COLLECTION = 2;
    /**
     * Request code for ChooseLibrary. onActivityResult reads library_id and elibrary from that
     * result.
     */
    static int REQUEST_CHOOSE_LIBRARY = 1;
    MocoTextView tvTitle, tvAuthor, tvSynopsis, tvSize, tvPages, tvPublisher, tvISBN, tvAvailableCopy,
            tvTotalCopy, tvExpired, tvDate, tvTotalQueues, tvTotalReads, tvTotalReviews;
    MocoTextView tvTotalWant, tvTotalReading, tvTotalHasRead, tvTotalComments;
    ImageView ivCover;
    ImageView ivFree;
    RatingBar ratingBar;
    View tabWantThis;
    View tabIsReading;
    View tabHasRead;
    View tabComments;
    /**
     * The four tab id arrays are parallel: index i in each array belongs to the same tab (want,
     * reading, has read, comments). app.setActiveTab receives that index, which is 3 from initView
     * when opened from a review, 0 from initView otherwise, and the pager position from
     * onPageSelected.
     */
    int[] activeIndicatorIds = {R.id.book_detail_tab_want_this_active_indicator, R.id.book_detail_tab_is_reading_active_indicator,
            R.id.book_detail_tab_has_read_active_indicator, R.id.book_detail_tab_comments_active_indicator};
    int[] tabValueIds = {R.id.book_detail_tab_want_this_tvValue, R.id.book_detail_tab_is_reading_tvValue,
            R.id.book_detail_tab_has_read_tvValue, R.id.book_detail_tab_comments_tvValue};
    int[] tabCaptionIds = {R.id.book_detail_tab_want_this_tvCaption, R.id.book_detail_tab_is_reading_tvCaption,
            R.id.book_detail_tab_has_read_tvCaption, R.id.book_detail_tab_comments_tvCaption};
    int[] inactiveIndicatorIds = {R.id.book_detail_tab_want_this_inactive_indicator, R.id.book_detail_tab_is_reading_inactive_indicator,
            R.id.book_detail_tab_has_read_inactive_indicator, R.id.book_detail_tab_comments_inactive_indicator};
    int[] ivAddIds = {R.id.book_detail_ivAdd_donator1, R.id.book_detail_ivAdd_donator2, R.id.book_detail_ivAdd_donator3};
    int[] ivRemoveIds = {R.id.book_detail_ivRemove_donator1, R.id.book_detail_ivRemove_donator2,
            R.id.book_detail_ivRemove_donator3};
    LinearLayout layout;
    VerticalScrollview scroll;
    MocoTextView tvDonate, tvGetBook, tvRecBooks;
    View panelInfo, panelButton, panelButton2, panelExpired, panelTabs,
            vPoint, vDonate, vGetBook, btnTotalWant, btnTotalReads, btnTotalReviews, vDonators, toolbar;
    ProgressBar progressBar;
    BookItem bookItem;
    ELibrary elibrary;
    /**
     * Download location of the owned file, taken from the ownership reply. finalUpdateLayout falls
     * back to the item's out value while this is still null, and getBook uses it to test whether a
     * document is already on the device.
     */
    String bookUrlOut = null;
    ZalvivioApp app;
    /**
     * False on the first onStart, which comes right after onCreate's own detailBook call. Every
     * later onStart reloads the detail, so coming back from another screen refreshes counters and
     * button state.
     */
    boolean accessOnStart;
    int fromWhere, libraryId;
    /**
     * Set once the user accepts ConfirmBorrow and never cleared afterwards. Every later borrow
     * request from this screen instance therefore sends confirm 1.
     */
    boolean isMember, isOpenFromCurrentTab, isEpustakaBook, isExpired, confirmBorrow;
    FragmentActivity mContext;
    int bookStatus;
    /**
     * Request code used by getBook and donate when they send a logged-out user to LoginActivity.
     * onActivityResult only logs results with this code.
     */
    int LOGIN_REQUEST_CODE = 123;
    float yStart, yEnd;
    /**
     * Heights measured once by getDimensions after the first layout. Each one stays 0 until its
     * listener has fired.
     */
    int toolbarHeight, panelInfoHeight, panelButtonHeight, tabHeight, screenHeight, panelButtonHeight2;
    HListView hlvRecommended;
    BookAdapter recBookAdapter;
    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so broadcasts are
     * handled only while the screen is in the foreground.
     */
    private UpdateBookStatusReceiver receiver;
    /**
     * Last local path reported through onTaskCompleted.
     */
    String pathFile;
    /**
     * Password typed in showInputPassword. While it is non-null, every addToCollection request
     * sends it, whatever the action. A successful reply clears it, while a failed one keeps it for
     * the next attempt.
     */
    String passwordBuy;

    /**
     * Sends the user to the app's landing page with this activity as the context.
     */
    @Override
    public void onClose() {
        app.showLandingPage(mContext);
    }

    /**
     * Records the finished path. Only for mp3 items does it bind the player to that file through
     * playAudio; other extensions just keep the path.
     */
    @Override
    public void onTaskCompleted(String path) {
        app.log(this, "Path : " + path);
        this.pathFile = path;
        if (bookItem.getBook().getExtension().endsWith("mp3")) {
            playAudio(path);
        }
    }

    /**
     * Posts the resend request. On a parsed reply the activity always finishes: with RESULT_OK and
     * the server's confirm text, or with RESULT_CANCELED and its error message, under the extra
     * "message" either way. A reply that fails to parse leaves the screen open.
     */
    @Override
    public void onChooseResend() {
        // request a new verification email
        JSONObject json = new JSONObject();
        try {
            json.put("pass_code", API.VERIFICATION_PASS_CODE);
            json.put("client_id", API.VERIFICATION_CLIENT_ID);
            json.put("username", app.getActiveUser().getUsername());
            json.put("confirm", API.VERIFICATION_CONFIRM);
        } catch (JSONException e1) {
        }

        // The activity result is the only place the outcome is reported, so the caller is expected
        // to show the message.
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject meta = response.getJSONObject(API.RESPONSE.META);
                    if (meta.getInt(API.RESPONSE.CODE) == API.RESPONSE.SUCCESS) {
                        Intent data = new Intent();
                        data.putExtra("message", meta.getString(API.RESPONSE.CONFIRM));
                        setResult(RESULT_OK, data);
                        finish();
                    } else {
                        Intent data = new Intent();
                        data.putExtra("message", meta.getString(API.RESPONSE.ERROR_MESSAGE));
                        setResult(RESULT_CANCELED, data);
                        finish();
                    }
                } catch (JSONException e) {
                }
            }
        };

        // A network failure shows an alert instead and keeps this screen open.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                app.showAlertDialog(mContext, BookDetail.this, 1, "Failed!", app.getVolleyError(error),
                        getString(R.string.try_again));
            }
        };
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                app.getBaseUrl() + API.VERIFICATION_EMAIL_POST, json, responseListener, errorListener);

        app.getRequestQueue().add(jsonObjReq);
    }

    /**
     * Order matters here. initBook must fill bookItem and the flags before initView, which reads
     * fromWhere to pick the starting tab. The views must exist before the extension branch below
     * touches the audio views and before the first requests, whose callbacks write into those
     * views without null checks.
     */
    @SuppressWarnings("deprecation")
    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.app = (ZalvivioApp) getApplication();
        mContext = this;
        setContentView(R.layout.book_detail);

        // Only created here; onResume registers it.
        receiver = new UpdateBookStatusReceiver();

        initBook(savedInstanceState);

        initView();

        // A deep link replaces the item initBook built from the last path segment. Here the first
        // all-digit path segment is used, and the id stays 0 when none is found. For example,
        // segments ["x", "123", "y"] give 123.
        if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
            Uri data = getIntent().getData();
            List<String> param = data.getPathSegments();
            app.log(this, "host : " + data.getHost());
            app.log(this, "params : " + param);

            bookItem = new BookItem();
            Book b = new Book();
            int id = 0;
            for (String val : param) {
                if (TextUtils.isDigitsOnly(val)) {
                    id = Integer.parseInt(val);
                    break;
                }
            }
            b.setId(id);
            bookItem.setBook(b);
        } else {
            // Before any reply arrives, the layout follows the extension handed over by the
            // caller: mp3 shows the audio panel, the black overlay and the audio title, and
            // anything else hides the audio panel. A deep link skips this, because its Book has no
            // extension yet.
            if (bookItem.getBook().getExtension().endsWith("mp3")) {
                tvTitleToolbar.setText(getResources().getString(R.string.title_toolbar_audio));
                vBuku.setVisibility(View.VISIBLE);
                vAudio.setVisibility(View.VISIBLE);
                tvTitleAudio.setVisibility(View.VISIBLE);
                vBlackAudio.setVisibility(View.VISIBLE);
            } else {
                tvTitleToolbar.setText(getResources().getString(R.string.title_toolbar_book));
                vAudio.setVisibility(View.GONE);
                vBuku.setVisibility(View.VISIBLE);
            }
        }

        // This placeholder player lets onPause, back and onDestroy call the player before
        // playAudio has bound a file. playAudio releases it and replaces it with one bound to the
        // downloaded audio.
        mediaPlayer = new MediaPlayer();
        // setBookStatus may start the ownership request and detailBook starts the detail request,
        // and the two run side by side, so either can finish first. finalUpdateLayout reads
        // bookStatus when the detail arrives, and an ownership reply that lands later sets the
        // audio views and button text itself.
        setBookStatus();
        detailBook();
        hlvRecommended.setFocusable(false);
        getRecommendedBooks();
        // Starts from the top even though the recommendation list may still be loading below.
        scroll.smoothScrollTo(0, 0);

    }

    /**
     * Opened from the current shelf tab, the item counts as owned without asking the server. From
     * the library, search, review or notification screens, bookStatus is left as it is and only
     * the ownership reply sets it. From the want, history or generic shelf screens it starts as
     * not owned and the reply may raise it. A logged-out user from the first group keeps
     * bookStatus 0.
     */
    void setBookStatus() {
        app.log(this, "From Shelf : " + fromWhere);
        if (isOpenFromCurrentTab) {
            bookStatus = STATUS_COLLECTION;
        } else {
            // Every path here that contacts the server needs a login, since the ownership request
            // sends the stored access token.
            if (fromWhere == FROM_LIBRARY_PAGE || fromWhere == FROM_SEARCH_PAGE || fromWhere == FROM_REVIEW || fromWhere == FROM_NOTIFICATIONS) {
                if (app.isLoggedIn()) {
                    isThisMyBook(false);
                }
            } else if (fromWhere == FROM_SHELF_PAGE_WANT_TAB || fromWhere == FROM_SHELF_PAGE_HISTORY_TAB || fromWhere == FROM_SHELF_PAGE) {
                bookStatus = STATUS_NOT_COLLECTION;
                if (app.isLoggedIn()) {
                    isThisMyBook(false);
                }
            } else {
                app.shortToast("Unknown from where");
            }
        }
    }

    /**
     * Saves the flags and the parcelable parts of bookItem, so initBook's saved-state branch can
     * rebuild the item without the network. Authors, libraries, pricing and promotion are not
     * saved and return only with detailBook's reply. libraryId is not saved either, because
     * initBook recomputes it from elibrary in library mode.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(BUNDLE_PARAM_IS_EPUSTAKA_BOOK, isEpustakaBook);
        outState.putBoolean(BUNDLE_PARAM_IS_FROM_CURRENT_TAB, isOpenFromCurrentTab);
        outState.putInt(BUNDLE_PARAM_FROM_WHERE, fromWhere);
        outState.putParcelable("elibrary", elibrary);
        outState.putBoolean("isMember", isMember);
        outState.putBoolean("isExpired", isExpired);
        // The Book is saved unconditionally, so bookItem must already hold one. initBook sets one
        // on every path.
        outState.putParcelable(BookItem.BOOK, bookItem.getBook());
        if (bookItem.getStore() != null) {
            outState.putParcelable(BookItem.STORE, bookItem.getStore());
        }
        if (bookItem.getStatistic() != null) {
            outState.putParcelable(BookItem.STATISTIC, bookItem.getStatistic());
        }
        if (bookItem.getPublisher() != null) {
            outState.putParcelable(BookItem.PUBLISHER, bookItem.getPublisher());
        }
        if (bookItem.getItem() != null) {
            outState.putParcelable(BookItem.ITEM, bookItem.getItem());
        }
        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * One receiver instance is registered for three actions, and onPause undoes all three with a
     * single unregisterReceiver. RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this
     * app.
     */
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter bookIntentFilter = new IntentFilter(ZalvivioApp.ACTION_UPDATE_BOOK_STATUS);
        IntentFilter progressIntentFilter = new IntentFilter(ZalvivioApp.ACTION_DOWNLOAD_PROGRESS);
        IntentFilter cannotStartIntentFilter = new IntentFilter(ZalvivioApp.ACTION_DOWNLOAD_CANNOT_START);
        registerReceiver(receiver, bookIntentFilter, RECEIVER_NOT_EXPORTED);
        registerReceiver(receiver, progressIntentFilter, RECEIVER_NOT_EXPORTED);
        registerReceiver(receiver, cannotStartIntentFilter, RECEIVER_NOT_EXPORTED);
        // On the first resume the title is usually not loaded yet, because initBook sets only the
        // id and the extension, so the reported screen name can end in null.
        app.reportScreen("Book.LookInside." + bookItem.getBook().getTitle());
    }

    /**
     * Scrolling to the top on every start means that returning from another screen also resets the
     * scroll position.
     */
    @Override
    protected void onStart() {
        super.onStart();
        scroll.fullScroll(View.FOCUS_UP);
        if (accessOnStart) {
            detailBook();
        } else {
            accessOnStart = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The player is created in onCreate, so it is never null here. Playback pauses whenever the
        // screen leaves the foreground, and the seek bar polling stops; play starts both again.
        if (mediaPlayer.isPlaying()) {
            pause(null);
        }
        durationHandler.removeCallbacks(updateSeekBarTime);
        unregisterReceiver(receiver);
    }


    /**
     * Frees the native resources of whichever player playAudio last bound, or of the placeholder
     * from onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mediaPlayer.release();
    }

    /**
     * Only the ChooseLibrary result is acted on, and other request codes just log. An OK result
     * switches the screen into library mode for the chosen library and calls isMember(true), which
     * continues to sign-up, extension, borrow or queue.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            app.log(this, requestCode + " ; " + resultCode + " ; " + data.toString());
        } else {
            app.log(this, requestCode + " ; " + resultCode + " ; ");
        }
        // REQUEST_CHOOSE_LIBRARY has the same value, 1, as ACTION_SIGNUP_MEMBER, but the two are
        // compared in different callbacks.
        if (requestCode == REQUEST_CHOOSE_LIBRARY) {
            if (resultCode == RESULT_OK) {
                isEpustakaBook = true;
                libraryId = data.getExtras().getInt("library_id");
                elibrary = data.getExtras().getParcelable("elibrary");
                isMember(true);
                app.log(this, "Charge " + elibrary.getConfig().getMembershipCharge());
            }
        }
    }

    /**
     * Picks a single Bundle as the source: saved state first, then a built one for deep links
     * (treated as opened from the library page, outside library mode), and otherwise the launch
     * extras. A normal launch must therefore carry extras. The flags are then read the same way
     * from whichever bundle was picked.
     */
    void initBook(Bundle savedInstanceState) {
        Bundle bundle;
        if (savedInstanceState != null) {
            bundle = savedInstanceState;
        } else if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
            bundle = new Bundle();
            bundle.putBoolean(BUNDLE_PARAM_IS_EPUSTAKA_BOOK, false);
            bundle.putBoolean(BUNDLE_PARAM_IS_FROM_CURRENT_TAB, false);
            bundle.putInt(BUNDLE_PARAM_FROM_WHERE, FROM_LIBRARY_PAGE);
        } else {
            bundle = getIntent().getExtras();
        }

        // In library mode the bundle must also hold elibrary. libraryId is derived from it here
        // rather than stored on its own.
        isEpustakaBook = bundle.getBoolean(BUNDLE_PARAM_IS_EPUSTAKA_BOOK);
        if (isEpustakaBook) {
            elibrary = bundle.getParcelable("elibrary");
            isMember = bundle.getBoolean("isMember");
            isExpired = bundle.getBoolean("isExpired");
            libraryId = elibrary.getLibrary().getId();
        }

        isOpenFromCurrentTab = bundle.getBoolean(BUNDLE_PARAM_IS_FROM_CURRENT_TAB);
        // When opened from the current tab, fromWhere is not read and stays 0.
        if (!isOpenFromCurrentTab) {
            fromWhere = bundle.getInt(BUNDLE_PARAM_FROM_WHERE);
        }

        // Restores only the parts that onSaveInstanceState wrote. Keys that are absent leave those
        // parts null until the detail reply arrives.
        if (savedInstanceState != null) {
            bookItem = new BookItem();
            bookItem.setBook((Book) bundle.getParcelable(BookItem.BOOK));
            if (bundle.containsKey(BookItem.STATISTIC)) {
                bookItem.setStatistic((Statistic) bundle.getParcelable(BookItem.STATISTIC));
            }

            if (bundle.containsKey(BookItem.STORE)) {
                bookItem.setStore((Store) bundle.getParcelable(BookItem.STORE));
            }
            if (bundle.containsKey(BookItem.PUBLISHER)) {
                bookItem.setPublisher((Publisher) bundle.getParcelable(BookItem.PUBLISHER));
            }
            if (bundle.containsKey(BookItem.ITEM)) {
                bookItem.setItem((Item) bundle.getParcelable(BookItem.ITEM));
            }

        } else if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
            // deep link: the book id is taken from the last path segment
            String url = getIntent().getData().getLastPathSegment();
            if (url != null && url.contains("/")) {
                url.replace("/", "");
            }
            // A missing or non-numeric segment leaves bookId at 0, and the exception is only
            // printed. For example, "123" gives 123 and "abc" gives 0.
            int bookId = 0;
            try {
                bookId = Integer.parseInt(url);
            } catch (Exception e) {
                e.printStackTrace();
            }

            bookItem = new BookItem();
            Book book = new Book();
            book.setId(bookId);
            bookItem.setBook(book);
        } else {
            // Only the id (read as a long) and the extension are known here. detailBook's reply
            // later replaces this whole BookItem.
            bookItem = new BookItem();
            Book book = new Book();
            book.setId(bundle.getLong("bookId"));
            book.setExtension(bundle.getString("extension"));
            bookItem.setBook(book);
        }
    }

    /**
     * Fills the text views from the parsed bookItem after each successful detail reply, running
     * after finalUpdateLayout. The same Statistic feeds both the tab counters and the newer
     * counter row, so the want tab and the queue counter show the same total queues.
     */
    void setContent() {
        if (bookItem != null) {

            // A reply without statistics leaves the rating and every counter as they were.
            if (bookItem.getStatistic() != null) {
                ratingBar.setRating(bookItem.getStatistic().getRating());
                tvTotalWant.setText(String.valueOf(bookItem.getStatistic().getTotalQueues()));
                tvTotalReading.setText(String.valueOf(bookItem.getStatistic().getTotalReading()));
                tvTotalHasRead.setText(String.valueOf(bookItem.getStatistic().getTotalHasRead()));
                tvTotalComments.setText(String.valueOf(bookItem.getStatistic().getTotalReviews()));

                tvTotalQueues.setText(String.valueOf(bookItem.getStatistic().getTotalQueues()));
                tvTotalReads.setText(String.valueOf(bookItem.getStatistic().getTotalBorrow()));
                tvTotalReviews.setText(String.valueOf(bookItem.getStatistic().getTotalReviews()));
            }

            tvTitle.setText(bookItem.getBook().getTitle());
            tvTitleAudio.setText(bookItem.getBook().getTitle());
            if (bookItem.getAuthors() != null && bookItem.getAuthors().size() > 0) {

                // Arrays.toString gives "[A, B]", and cutting off the first and last characters
                // leaves "A, B". A parsed author list is shown in blue; otherwise the book's plain
                // author string is shown, or "-" when that is null.
                String[] items = new String[bookItem.getAuthors().size()];
                int j = 0;
                for (Author author : bookItem.getAuthors()) {
                    items[j] = author.getName();
                    j++;
                }
                String authorsName = Arrays.toString(items);
                tvAuthor.setText(authorsName.substring(1, authorsName.length() - 1));
                tvAuthor.setTextColor(getResources().getColor(R.color.blue));
            } else {
                if (bookItem.getBook().getAuthors() != null) {
                    tvAuthor.setText(bookItem.getBook().getAuthors());
                } else {
                    tvAuthor.setText("-");
                }
            }
            tvSize.setText(bookItem.getBook().getSize());
            tvPages.setText(String.valueOf(bookItem.getBook().getPages()));
            app.log(this, bookItem.getBook().getPublishedDate() + " -> " + String.valueOf(bookItem.getBook().getPublishedDate().indexOf("-")));
            // Keeps only the text before the first '-', so "2015-06-01" shows "2015"; without a
            // dash the whole value is shown. The published date must be non-null at this point,
            // because indexOf is called on it directly above.
            if (bookItem.getBook().getPublishedDate().indexOf("-") != -1) {
                tvDate.setText((bookItem.getBook().getPublishedDate() != null
                        && bookItem.getBook().getPublishedDate().length() != 0)
                        ? bookItem.getBook().getPublishedDate().substring(0,
                        bookItem.getBook().getPublishedDate().indexOf("-"))
                        : "-");
            } else {
                tvDate.setText(bookItem.getBook().getPublishedDate());
            }

            app.log(this, bookItem.getBook().getIsbn());
            tvISBN.setText(bookItem.getBook().getIsbn());

            if (bookItem.getPublisher() != null) {
                tvPublisher.setText(bookItem.getPublisher().getName());
            } else {
                tvPublisher.setText(bookItem.getBook().getPublisherName());
            }


            // The expiry panel shows only when Item data exists and carries a non-empty elapsed
            // time; every other case hides it.
            if (bookItem.getItem() != null) {
                if (bookItem.getItem().getElapsedTime() != null
                        && bookItem.getItem().getElapsedTime().length() > 0) {
                    panelExpired.setVisibility(View.VISIBLE);
                    tvExpired.setText(bookItem.getItem().getElapsedTime());
                } else {
                    panelExpired.setVisibility(View.GONE);
                }
            } else {
                panelExpired.setVisibility(View.GONE);
            }
            // Html.fromHtml renders the markup in the description; a null description shows the
            // localized "no description" text.
            if (bookItem.getBook().getDescription() != null) {
                tvSynopsis.setText(Html.fromHtml(bookItem.getBook().getDescription()));
            } else {
                tvSynopsis.setText(getResources().getString(R.string.no_description));
            }

            ivFree.setVisibility(View.GONE);

            // getAvailableCopy counts the chosen library's copies in library mode and the overall
            // count otherwise. For example, 3 shows "3 COPY".
            tvAvailableCopy.setText(getAvailableCopy() + " COPY");

            String cover;
            // The original-size cover is preferred, and the regular cover URL is used only when it
            // is null.
            if (bookItem.getBook().getCoverOrigin() != null) {
                cover = bookItem.getBook().getCoverOrigin();
            } else {
                cover = bookItem.getBook().getCover();
            }
            app.log(this, "COVER " + cover);
            app.getUniversalImageLoader().displayImage(cover, ivCover,
                    app.getSimpleDisplayOption(ZalvivioApp.BOOK_COVER), app.getFirstAnimationDisplay());
            app.log(this, "Harga : " + bookItem.getBook().getPrice());

            vDonate.setVisibility(View.GONE);

        }
    }

    /**
     * Binds every view field and wires the listeners. It must run before setContent,
     * finalUpdateLayout and the request callbacks, which use these fields without null checks. It
     * also starts getDimensions, whose listeners need the panels bound just above.
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    void initView() {
        toolbar = findViewById(R.id.book_detail_toolbar);
        scroll = findViewById(R.id.book_detail_scroll);
        layout = findViewById(R.id.layout);
        panelInfo = findViewById(R.id.book_detail_panelInfo);
        panelButton = findViewById(R.id.book_detail_panelButton);
        panelButton2 = findViewById(R.id.book_detail_panelButton2);
        panelTabs = findViewById(R.id.library_fragment_tabs);

        ivCover = findViewById(R.id.book_detail_ivCover);
        ivFree = findViewById(R.id.book_detail_ivFreeBookBadge);
        progressBar = findViewById(R.id.book_detail_progress_bar);
        ratingBar = findViewById(R.id.book_detail_rating);

        // Tints the third layer of the rating bar's drawable with SRC_ATOP, so only the pixels
        // that layer draws take the yellow colour.
        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
        stars.getDrawable(2).setColorFilter(Color.parseColor("#ffcd44"), PorterDuff.Mode.SRC_ATOP);

        tvTitle = findViewById(R.id.book_detail_tvTitle);
        tvAuthor = findViewById(R.id.book_detail_tvAuthor);
        tvSize = findViewById(R.id.book_detail_tvSize);
        tvPages = findViewById(R.id.book_detail_tvPages);
        tvPublisher = findViewById(R.id.book_detail_tvPublisher);
        tvISBN = findViewById(R.id.book_detail_tvISBN);
        tvDate = findViewById(R.id.book_detail_tvPublicationDate);
        tvSynopsis = findViewById(R.id.book_detail_tvSynopsis);
        tabWantThis = findViewById(R.id.book_detail_tab_want_this);
        tabIsReading = findViewById(R.id.book_detail_tab_is_reading);
        tabHasRead = findViewById(R.id.book_detail_tab_has_read);
        tabComments = findViewById(R.id.book_detail_tab_comments);
        tvTotalWant = findViewById(R.id.book_detail_tab_want_this_tvValue);
        tvTotalReading = findViewById(R.id.book_detail_tab_is_reading_tvValue);
        tvTotalHasRead = findViewById(R.id.book_detail_tab_has_read_tvValue);
        tvTotalComments = findViewById(R.id.book_detail_tab_comments_tvValue);
        btnTotalWant = findViewById(R.id.book_detail_new_btnTotalWant);
        btnTotalReads = findViewById(R.id.book_detail_new_btnTotalReads);
        btnTotalReviews = findViewById(R.id.book_detail_new_btnTotalReviews);
        tvTotalQueues = findViewById(R.id.book_detail_new_tvTotalWant);
        tvTotalReads = findViewById(R.id.book_detail_new_tvTotalReads);
        tvTotalReviews = findViewById(R.id.book_detail_new_tvTotalReviews);
        vGetBook = findViewById(R.id.book_detail_vGetBook);
        tvGetBook = findViewById(R.id.book_detail_tvGetBook);
        vDonate = findViewById(R.id.book_detail_vDonate);
        tvDonate = findViewById(R.id.book_detail_tvDonate);
        panelExpired = findViewById(R.id.book_detail_panelExpired);
        tvExpired = findViewById(R.id.book_detail_tvExpiredIn);
        vPoint = findViewById(R.id.book_detail_vPoint);
        tvAvailableCopy = findViewById(R.id.book_detail_tvPoint);
        tvTotalCopy = findViewById(R.id.book_detail_tvTotalCopy);
        // 1000000 formats in German grouping as "1.000.000", which is 9 characters, so
        // numberFormat shortens it to "1.000 k".
        tvTotalCopy.setText(numberFormat(1000000));
        vDonators = findViewById(R.id.book_detail_vDonators);
        getDimensions();
        // Rating bar touches go to onTouch, which opens the rate dialog on release.
        ratingBar.setOnTouchListener(this);
        tvRecBooks = findViewById(R.id.book_detail_new_recBooks);
        btnTotalWant.setOnClickListener(this);
        btnTotalReads.setOnClickListener(this);
        btnTotalReviews.setOnClickListener(this);

        if (fromWhere != FROM_REVIEW) {
            app.setActiveTab(this, 0, activeIndicatorIds, tabValueIds, tabCaptionIds, inactiveIndicatorIds);
        } else {
            app.setActiveTab(this, 3, activeIndicatorIds, tabValueIds, tabCaptionIds, inactiveIndicatorIds);
        }
        // getRecommendedBooks fills this adapter later, and taps on its items reach onItemClick.
        hlvRecommended = findViewById(R.id.book_detail_new_hlistRecommendedBooks);
        hlvRecommended.setFocusable(false);
        recBookAdapter = new BookAdapter(mContext, R.layout.book_item_xlarge_no_title, BookFragment.RECOMMENDED_BOOKS, 3);
        recBookAdapter.setRescale(false);
        hlvRecommended.setAdapter(recBookAdapter);
        hlvRecommended.setOnItemClickListener(this);

        // For Audio
        vAudio = findViewById(R.id.book_detail_vAudio);
        // vToolBar is bound to the same toolbar id as the toolbar field.
        vBuku = findViewById(R.id.book_detail_vBuku);
        seekbar = findViewById(R.id.book_detail_seekBar);
        vMediaPlayer = findViewById(R.id.book_detail_vMediaPlayer);
        tvPlayAudio = findViewById(R.id.book_detail_tvPlayAudio);
        tvTitleAudio = findViewById(R.id.book_detail_tvTitleAudio);
        ibPlay = findViewById(R.id.book_detail_ibPlay);
        ibPause = findViewById(R.id.book_detail_ibPause);
        ibFastForward = findViewById(R.id.book_detail_ibFastForward);
        ibFastRewind = findViewById(R.id.book_detail_ibFastRewind);
        tvTimePlay = findViewById(R.id.book_detail_tvTimePlay);
        tvDuration = findViewById(R.id.book_detail_tvDuration);
        vToolBar = findViewById(R.id.book_detail_toolbar);
        vFooter = findViewById(R.id.book_detail_footer);
        vBlackAudio = findViewById(R.id.book_detail_vBlackAudio);
        tvTitleToolbar = findViewById(R.id.book_detail_tvTitleToolbar);


    }

    /**
     * Only the three counter buttons register this activity as their click listener. The review
     * list opens for anyone, while the queue and borrower lists need a login. All three pass the
     * book id inside a nested bundle under "data": reviews use the key "bookid" and the user lists
     * use "key".
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.book_detail_new_btnTotalReviews:
                Intent intent = new Intent(mContext, ReviewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putLong("bookid", bookItem.getBook().getId());
                intent.putExtra("data", bundle);
                startActivity(intent);
                break;

            case R.id.book_detail_new_btnTotalWant:
                if (app.isLoggedIn()) {
                    intent = new Intent(mContext, UserActionActivity.class);
                    bundle = new Bundle();
                    bundle.putInt(UserActionFragment.BUNDLE_PARAM_LOAD_WHAT, UserActionFragment.LOAD_USER_QUEUE_THIS);
                    bundle.putLong("key", bookItem.getBook().getId());
                    intent.putExtra("data", bundle);
                    startActivity(intent);
                } else {
                    loginFirst();
                }
                break;

            case R.id.book_detail_new_btnTotalReads:
                if (app.isLoggedIn()) {
                    intent = new Intent(mContext, UserActionActivity.class);
                    bundle = new Bundle();
                    bundle.putInt(UserActionFragment.BUNDLE_PARAM_LOAD_WHAT, UserActionFragment.LOAD_USER_BORROW_THIS);
                    bundle.putLong("key", bookItem.getBook().getId());
                    intent.putExtra("data", bundle);
                    startActivity(intent);
                } else {
                    loginFirst();
                }
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        app.setActiveTab(this, position, activeIndicatorIds, tabValueIds, tabCaptionIds, inactiveIndicatorIds);
    }

    /**
     * Toolbar back control. A deep-link launch goes to the home screen through app.goHome, while
     * any other launch just finishes. The seek bar reset and the removal of the loop run after
     * finish(), which only schedules the teardown.
     */
    @SuppressLint("NewApi")
    public void back(View v) {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
            app.goHome(this);
        } else {
            finish();
        }
        // Reset seekbar when back pressed
        seekbar.setProgress(0);
        durationHandler.removeCallbacks(updateSeekBarTime);
    }


    @Override
    public void onBackPressed() {
        // Reset seekbar when back pressed
        seekbar.setProgress(0);
        durationHandler.removeCallbacks(updateSeekBarTime);
        super.onBackPressed();
        // Stopping after super.onBackPressed() still happens before the later onPause, which then
        // finds the player not playing and skips pause.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }

    /**
     * Same action as the share entry in shareOrRecommend, reported as the same analytics event.
     */
    public void share(View v) {
        app.reportEvent("Book", "Share", bookItem.getBook().getTitle(), 0);
        app.shareLinkOrText(this, bookItem.getBook().getUrlProfile(), bookItem.getBook().getTitle());
    }

    public void recommendBook(View v) {
        Intent intent = new Intent(mContext, SendThingToFriends.class);
        intent.putExtra(SendThingToFriends.BUNDLE_PARAMS_SEND_WHAT, SendThingToFriends.SEND_BOOK_RECOMMENDATION);
        intent.putExtra(SendThingToFriends.BUNDLE_PARAMS_BOOK_ITEM, bookItem);
        startActivity(intent);
    }

    public void showRateDialog(View v) {
        RateDialog rateDialog = new RateDialog();
        rateDialog.show(getSupportFragmentManager(), "rate");
    }

    /**
     * Posts the user's star rating for this book. On success it shows the server's text and
     * re-reads the aggregate through getRate, so the bar shows the overall rating rather than the
     * stars just chosen. Network errors show a long toast with the Volley error text.
     */
    public void rateBook(final int rating) {
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject object) {
                app.log(this, object.toString());
                ResponseParser responseParser = new ResponseParser(mContext, object);
                try {
                    if (responseParser.getMeta().getInt("code") == API.RESPONSE.SUCCESS) {
                        app.shortToast(responseParser.getDataString());
                        getRate();
                    } else {
                        // The failure alert is skipped while the activity is finishing.
                        if (!isFinishing())
                            app.showAlertDialog(mContext, BookDetail.this, 3, getResources().getString(R.string.failed),
                                    responseParser.getErrorMessageString(), "OK");
                    }
                } catch (JSONException e) {
                }

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                app.log(this, error.toString());
                app.longToast("Problem adding rate, " + app.getVolleyError(error));

            }
        };

        JSONObject json = new JSONObject();
        try {
            json.put("access_token", app.getToken());
            json.put("type", "Book");
            json.put("key", bookItem.getBook().getId());
            json.put("star_rating", rating);
            json.put("language", getResources().getString(R.string.language_param));

        } catch (JSONException e) {
        }
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, app.getBaseUrl() + API.RATE_ADD_POST, json,
                responseListener, errorListener);
        jsonObjReq.setTag("rate");
        app.log(this, jsonObjReq.getUrl());
        app.log(this, json.toString());
        app.getRequestQueue().add(jsonObjReq);
    }

    /**
     * Reads the aggregate rating as a double under "data". Errors and failed meta codes leave the
     * bar unchanged.
     */
    private void getRate() {
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(app.getBaseUrl() + API.RATE_GET_GET + "?access_token="
                + app.getToken() + "&key=" + bookItem.getBook().getId() + "&type=book", null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject meta = response.getJSONObject("meta");
                            if (meta.getInt("code") == API.RESPONSE.SUCCESS) {
                                double rating = response.getDouble("data");
                                // A step of 0.1 lets the bar show fractions such as 3.7 instead of
                                // the default half-star steps.
                                ratingBar.setStepSize((float) 0.1);
                                ratingBar.setRating((float) rating);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        app.getRequestQueue().add(jsonObjReq);
    }

    /**
     * Both branches return false, so the touch is never consumed and the view keeps its own
     * handling. Any other view that reaches here only logs the event and records the down and up y
     * positions in yStart and yEnd.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (view.getId() == R.id.book_detail_rating) {
            // A tap delivers down, move and up events; only the up event opens the dialog.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (app.isLoggedIn()) {
                    showRateDialog(view);
                } else {
                    loginFirst();
                }
            }
        } else {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    app.log(this, "DOWN");
                    yStart = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    app.log(this, "UP");
                    yEnd = event.getY();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    app.log(this, "CANCEL");
                    break;
                case MotionEvent.ACTION_SCROLL:
                    app.log(this, "SCROLL");
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Hands the synopsis screen everything it shows (id, extension, title, description and cover),
     * so it needs no request of its own.
     */
    public void showSynopsis(View v) {
        Intent intent = new Intent(this, SynopsisActivity.class);
        intent.putExtra("bookId", bookItem.getBook().getId());
        intent.putExtra("extension", bookItem.getBook().getExtension());
        intent.putExtra("title", bookItem.getBook().getTitle());
        intent.putExtra("desc", bookItem.getBook().getDescription());
        intent.putExtra("coverUrl", bookItem.getBook().getCover());
        app.reportEvent("Book", "Show Synopsis", bookItem.getBook().getTitle(), 0);
        startActivity(intent);
    }

    /**
     * Sends one of four collection requests and handles every reply path. A progress dialog stays
     * up until the reply or the error dismisses it. Buy, rent and borrow may end in a password
     * prompt, a borrow confirmation or a verification dialog, each of which calls this method
     * again with more data.
     */
    public void addToCollection(final int whichWay) {

        String message = "";
        if (whichWay == ADD_TO_COLLECTION_BORROW) {
            if(bookItem.getBook().getExtension().endsWith("mp4")){
                message = getResources().getString(R.string.borrow_video);
            }else if(bookItem.getBook().getExtension().endsWith("mp3")){
                message = getResources().getString(R.string.borrow_audio);
            }else{
                message = getResources().getString(R.string.borrow_books);
            }
        } else if (whichWay == ADD_TO_COLLECTION_BUY) {
            message = "Buy book";
        } else if (whichWay == ADD_TO_COLLECTION_RENT) {
            message = "Rent book";
        } else if (whichWay == ADD_TO_COLLECTION_DOWNLOAD) {
            message = getResources().getString(R.string.download);
        }

        final ProgressFragment progress = ProgressFragment.newInstance(message);
        progress.show(getSupportFragmentManager(), "add-book");

        // The access token comes straight from shared preferences and defaults to an empty string
        // when none is stored.
        JSONObject json = new JSONObject();

        try {
            json.put(Constant.ACCESS_TOKEN,
                    app.getSharedPreferences().getString(Constant.ACCESS_TOKEN, ""));
            json.put("book_id", bookItem.getBook().getId());
            // Buy and free download need only the token and the book id. Rent adds the price id,
            // and borrow adds the library id plus confirm once ConfirmBorrow was accepted. Any
            // other whichWay returns here before a request is built.
            if (whichWay == ADD_TO_COLLECTION_BUY) {
                // no extra parameters
            } else if (whichWay == ADD_TO_COLLECTION_RENT) {
                json.put("price_id", bookItem.getPricing().getId());
            } else if (whichWay == ADD_TO_COLLECTION_BORROW) {
                json.put("library_id", elibrary.getLibrary().getId());
                if (confirmBorrow) {
                    json.put("confirm", 1);
                }
            } else if (whichWay == ADD_TO_COLLECTION_DOWNLOAD) {
                // no extra parameters
            } else {
                return;
            }
            // A password stored by showInputPassword is sent whatever the action.
            if (passwordBuy != null) {
                json.put("password", passwordBuy);
            }
            json.put("language", getString(R.string.language_param));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.log(this, response.toString());
                progress.dismiss();

                try {
                    JSONObject meta = response.getJSONObject(API.RESPONSE.META);
                    // On success the stored password is cleared, a success dialog with a
                    // media-specific message appears, and the caller gets RESULT_OK.
                    // isThisMyBook(true) then re-reads ownership and starts the download, so the
                    // file arrives without another tap.
                    if (meta.getInt(API.RESPONSE.CODE) == API.RESPONSE.SUCCESS) {
                        passwordBuy = null;
                        SucceedDialogFragment dialog = new SucceedDialogFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString(SucceedDialogFragment.TITLE, getResources().getString(R.string.succes));
                        if(bookItem.getBook().getExtension().endsWith("mp4")){
                            bundle.putString("message", getResources().getString(R.string.this_video_will_be_stored));
                        }else if(bookItem.getBook().getExtension().endsWith("mp3")){
                            bundle.putString("message", getResources().getString(R.string.this_audio_will_be_stored));
                        }else{
                            bundle.putString("message", getResources().getString(R.string.this_book_will_be_stored));
                        }
                        dialog.setArguments(bundle);
                        dialog.show(getSupportFragmentManager(), "Berhasil");
                        setResult(RESULT_OK);
                        if (whichWay == ADD_TO_COLLECTION_BORROW) {
                            app.reportEvent("Book", "Borrow", bookItem.getBook().getTitle(), 0);
                        } else if (whichWay == ADD_TO_COLLECTION_BUY) {
                            app.reportEvent("Book", "Buy", bookItem.getBook().getTitle(), 0);
                        } else if (whichWay == ADD_TO_COLLECTION_RENT) {
                            app.reportEvent("Book", "Rent", bookItem.getBook().getTitle(), 0);
                        } else {
                            app.reportEvent("Book", "Download Free", bookItem.getBook().getTitle(), 0);
                        }

                        // Buy and rent also report a paid-book screen event on top of the action
                        // event.
                        if (whichWay == BookDetail.ADD_TO_COLLECTION_BUY || whichWay == BookDetail.ADD_TO_COLLECTION_RENT) {
                            app.reportScreen("Book.Paid." + bookItem.getBook().getTitle());
                        }

                        // The label changes to Download at once, before the ownership reply
                        // arrives.
                        tvGetBook.setText(getResources().getString(R.string.download));
                        isThisMyBook(true);
                    } else if (meta.getInt(API.RESPONSE.CODE) == API.RESPONSE.BAD_REQUEST) {
                        // A 400 reply branches on the action. For buy or rent, the error codes
                        // request_password and invalid_password reopen the password prompt, and
                        // other errors show a toast. For borrow or download, request_confirm shows
                        // ConfirmBorrow and unverified opens the verification dialog. Without an
                        // error code, an array message shows its first entry and a plain message
                        // opens a warning dialog.
                        app.log(this, response.toString());
                        if(whichWay == ADD_TO_COLLECTION_BUY || whichWay == ADD_TO_COLLECTION_RENT){
                            if (meta.has("error_code")) {
                                String errorCode = meta.getString("error_code");
                                if (errorCode.equalsIgnoreCase("request_password")
                                        || errorCode.equalsIgnoreCase("invalid_password")) {
                                    showInputPassword(whichWay);
                                } else {
                                    app.shortToast(meta.getString(API.RESPONSE.ERROR_MESSAGE));
                                }
                            } else {
                                app.shortToast(meta.getString(API.RESPONSE.ERROR_MESSAGE));
                            }
                        }else {
                            if (meta.has("error_code")) {
                                String errorCode = meta.getString("error_code");
                                if (errorCode.equalsIgnoreCase("request_confirm")) {
                                    ConfirmBorrow dialog = new ConfirmBorrow();
                                    dialog.show(getSupportFragmentManager(), "confirm-borrow");
                                } else if (errorCode.equalsIgnoreCase("unverified")) {
                                    verification(meta.getString(API.RESPONSE.ERROR_MESSAGE));
                                }
                            } else {
                                if (meta.optJSONArray(API.RESPONSE.ERROR_MESSAGE) != null) {
                                    JSONArray msg = meta.getJSONArray(API.RESPONSE.ERROR_MESSAGE);
                                    app.shortToast(msg.getString(0));
                                } else {
                                    if (meta.getInt("code") == API.RESPONSE.BAD_REQUEST) {
                                        alertDialog(meta.getString(API.RESPONSE.ERROR_MESSAGE));
                                    }
                                }
                            }
                        }
                    } else if (meta.getInt(API.RESPONSE.CODE) == 500) {

                        // A 500 reply shows the server message as a short toast.
                        app.shortToast(meta.getString("error_message"));

                    } else {
                        // Any other code shows the first entry of the error_message array; if that
                        // field is not an array, the JSONException is caught and only printed.
                        JSONArray msg = meta.getJSONArray(API.RESPONSE.ERROR_MESSAGE);
                        app.shortToast(msg.getString(0));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                app.log(this, error.toString());

                bookItem.getStatistic().setTotalBorrow(bookItem.getStatistic().getTotalBorrow() - 1);
                tvTotalReads.setText(String.valueOf(bookItem.getStatistic().getTotalBorrow()));

                if (bookItem.getStatistic().isHasQueue()) {
                    bookItem.getStatistic().setTotalQueues(bookItem.getStatistic().getTotalQueues() + 1);
                    tvTotalQueues.setText(String.valueOf(bookItem.getStatistic().getTotalQueues()));
                }

                progress.dismiss();
                error.printStackTrace();
                app.longToast(getResources().getString(R.string.problem_adding_book_to_collection) + app.getVolleyError(error));
            }
        };

        // The URL stays empty only for an unknown whichWay, a case that already returned above.
        String url = "";
        if (whichWay == ADD_TO_COLLECTION_BORROW) {
            url = app.getBaseUrl() + API.BOOK_BORROW_BOOK_POST;
        } else if (whichWay == ADD_TO_COLLECTION_BUY) {
            url = app.getBaseUrl() + API.BOOK_BUY_POST;
        } else if (whichWay == ADD_TO_COLLECTION_RENT) {
            url = app.getBaseUrl() + API.BOOK_RENT_POST;
        } else if (whichWay == ADD_TO_COLLECTION_DOWNLOAD) {
            url = app.getBaseUrl() + API.BOOK_DOWNLOAD_FREE_POST;
        }
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, json, listener,
                errorListener);
        // In DefaultRetryPolicy(120000, 0, 2.0F) the timeout is 120 s and the retry count is zero,
        // so the backoff multiplier never applies.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 2.0F));
        jsonObjReq.setTag("add-book");
        app.log(this, jsonObjReq.getUrl());
        app.getRequestQueue().add(jsonObjReq);
    }

    /**
     * Used only for 400 borrow or download replies whose error message is a plain string.
     */
    private void alertDialog(String error) {
        Bundle bundle = new Bundle();
        bundle.putString("message", error);
        DialogWarning dialog = new DialogWarning();
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), "Alert-dialog-warning");
    }

    /**
     * Passes the server message to VerificationDialog; its resend choice comes back through
     * onChooseResend.
     */
    private void verification(String message) {
        Bundle bundle = new Bundle();
        bundle.putString(VerificationDialog.MESSAGE, message);
        VerificationDialog dialog = new VerificationDialog();
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), "verification-dialog");
    }

    /**
     * Continue stores the typed text in passwordBuy before retrying, so the retry's JSON carries
     * it, and an empty field sends an empty password. Cancel leaves passwordBuy as it was.
     */
    private void showInputPassword(final int whichWay) {
        AlertDialog.Builder b = new AlertDialog.Builder(mContext);
        View view = LayoutInflater.from(mContext).inflate(R.layout.simple_input_text, null);
        final EditText etPassword = view.findViewById(R.id.simple_input_text_input);
        b.setTitle(getResources().getString(R.string.input_your_password));
        b.setView(view);
        b.setPositiveButton(getResources().getString(R.string.continues), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                passwordBuy = etPassword.getText().toString();
                addToCollection(whichWay);
            }
        });
        b.setNegativeButton(getResources().getString(R.string.cancel), null);
        b.show();
    }

    /**
     * Asks the server whether the user owns this book and builds bookItem's Item from the answer
     * (out, pass, security version, library id and key). downloadBook, getBook and openBook depend
     * on that Item. It then sets bookStatus and the audio and button views. A failed meta code or
     * a malformed reply shows a toast and closes the screen.
     */
    public void isThisMyBook(final boolean download) {
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject object) {
                try {
                    JSONObject meta = object.getJSONObject(API.RESPONSE.META);
                    if (meta.getInt(API.RESPONSE.CODE) == API.RESPONSE.SUCCESS) {
                        app.log(this, object.toString());
                        JSONObject data = object.getJSONObject(API.RESPONSE.DATA);
                        // Both a JSON true and the string "true" count as owned, and the string
                        // test runs first.
                        boolean hasBook = data.getString("has_book").equalsIgnoreCase("true")|| data.getBoolean("has_book");
                        if (hasBook) {
                            bookUrlOut = data.getString("out");
                            String password = data.getString("pass");
                            Item item = new Item();
                            item.setOut(bookUrlOut);
                            item.setPass(password);
                            item.setSecurityVersion(data.optInt("security_version"));
                            item.setLibraryId(data.optInt("library_id"));
                            item.setKey(data.optString("key"));
                            bookItem.setItem(item);
                            bookStatus = STATUS_COLLECTION;
                            app.log(this, item.getOut());
                            // If the file is already on the device, an mp3 shows the player
                            // controls, hides the get button and opens the file at once through
                            // app.openBook, while other types relabel the button Read. If it is
                            // not yet downloaded, an mp3 shows the play label, other types hide
                            // the audio views, and the button reads Download.
                            if (app.isAlreadyDownloaded(item.getOut())) {
                                app.log(this, "Extension : " + bookItem.getBook().getExtension());
                                if (bookItem.getBook().getExtension() != null && bookItem.getBook().getExtension().endsWith("mp3")) {
                                    vBuku.setVisibility(View.VISIBLE);

                                    vAudio.setVisibility(View.VISIBLE);
                                    vMediaPlayer.setVisibility(View.VISIBLE);
                                    tvPlayAudio.setVisibility(View.GONE);
                                    vGetBook.setVisibility(View.GONE);
                                    app.openBook(BookDetail.this, bookItem.getItem().getLibraryId(), app.getActiveUser()
                                            .getId(), bookItem.getBook().getId(), bookItem.getBook().getTitle(), bookItem.getItem().getOut(), bookItem
                                            .getBook().getCover(), bookItem.getBook().getExtension(),
                                            bookItem.getItem().getSecurityVersion(), bookItem.getItem().getPass(), bookItem.getAuthors(),
                                            bookItem.getBook().getUrlProfile());

                                } else {
                                    vBuku.setVisibility(View.VISIBLE);
                                    vAudio.setVisibility(View.GONE);
                                    vMediaPlayer.setVisibility(View.GONE);
                                    tvPlayAudio.setVisibility(View.GONE);
                                    tvGetBook.setText(getResources().getString(R.string.read));
                                }
                                vGetBook.setBackgroundResource(R.drawable.selector_green_button);
                            } else {
                                // A null extension falls into the non-audio branch.
                                if (bookItem.getBook().getExtension() != null && bookItem.getBook().getExtension().endsWith("mp3")) {
                                    vBuku.setVisibility(View.VISIBLE);
                                    vAudio.setVisibility(View.VISIBLE);
                                    vMediaPlayer.setVisibility(View.GONE);
                                    tvPlayAudio.setVisibility(View.VISIBLE);
                                } else {
                                    vBuku.setVisibility(View.VISIBLE);
                                    vAudio.setVisibility(View.GONE);
                                    vMediaPlayer.setVisibility(View.GONE);
                                    tvPlayAudio.setVisibility(View.GONE);
                                }
                                tvGetBook.setText(getResources().getString(R.string.download));
                            }
                        } else {
                            bookStatus = STATUS_NOT_COLLECTION;
                        }
                        // In this class only the success path of addToCollection passes true;
                        // setBookStatus passes false.
                        if (download) {
                            downloadBook();
                        }
                    } else {
                        app.longToast("Error mengambil data");
                        finish();
                    }
                } catch (JSONException e) {
                    app.longToast(e.getMessage());
                    e.printStackTrace();
                    finish();
                }
            }
        };
        // Only timeouts retry, at once and with no counter, so each timeout sends the request
        // again. Other errors leave bookStatus unchanged.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error instanceof TimeoutError) {
                    isThisMyBook(download);
                }
            }
        };
        // The language suffix from resources is appended as-is after the book id.
        Request<JSONObject> request = new JsonObjectRequest(app.getBaseUrl() + API.BOOKS_HAS_BOOK_GET + "?access_token="
                + app.getSharedPreferences().getString("access_token", "") + "&book_id="
                + bookItem.getBook().getId() + getResources().getString(R.string.language), null, responseListener,
                errorListener);
        request.setTag("is-this-my-book");
        app.log(this, request.getUrl());
        app.getRequestQueue().add(request);
    }


    /**
     * Does nothing when the file is already present. Items with security version 4, and direct
     * .zip, .pdf or .epub links, go to DownloadService with the title, the out URL and the book
     * id. The button stays disabled until a completion or cannot-start broadcast enables it again.
     * Any other link shows a toast asking the user to report it.
     */
    private void downloadBook() {
        app.log(this, "Download " + bookItem.getItem().getOut());
        if (!app.isAlreadyDownloaded(bookItem.getItem().getOut())) {
            if (bookItem.getItem().getSecurityVersion() == 4) {
                vGetBook.setEnabled(false);
                vGetBook.setClickable(false);
                // The name is built only for the log. For ".../abc.mdrm" the substring runs from
                // after the last '/' to lastIndexOf(".mdrm") + 5, the suffix length, giving
                // "abc.mdrm", which becomes "abc.zip". The service receives the full out URL
                // instead.
                String fileName = bookItem.getItem().getOut().substring(
                        bookItem.getItem().getOut().lastIndexOf("/") + 1, bookItem.getItem().getOut().lastIndexOf(".mdrm")
                                + 5);
                fileName = fileName.replace(".mdrm", ".zip");
                Intent service = new Intent(mContext, DownloadService.class);
                service.putExtra("title", bookItem.getBook().getTitle());
                service.putExtra("out", bookItem.getItem().getOut());
                service.putExtra("bookId", bookItem.getBook().getId());
                app.log(this, "download " + fileName);
                // Progress and completion come back as broadcasts to UpdateBookStatusReceiver.
                startService(service);
            } else if (bookItem.getItem().getOut().endsWith(".zip") || bookItem.getItem().getOut().endsWith(".pdf")
                    || bookItem.getItem().getOut().endsWith(".epub")) {
                vGetBook.setEnabled(false);
                vGetBook.setClickable(false);
                Intent service = new Intent(mContext, DownloadService.class);
                service.putExtra("title", bookItem.getBook().getTitle());
                service.putExtra("out", bookItem.getItem().getOut());
                service.putExtra("bookId", bookItem.getBook().getId());
                app.log(this, "download " + bookItem.getItem().getOut());
                startService(service);
            } else {
                app.shortToast("Link is not valid, please report it to "
                        + getResources().getString(R.string.ilibrary_label) + " Customer Service");
            }
        }
    }

    /**
     * Main button handler. For an owned mp4 or mp3, a file already present just hides the button;
     * otherwise it downloads. Other owned types open if the file is present and download
     * otherwise. For an item not owned, membership decides in library mode; outside library mode
     * the user picks a library first. Logged-out users go to login.
     */
    public void getBook(View v) {
        if (app.isLoggedIn()) {
            if (bookStatus == STATUS_COLLECTION) {
                if (bookItem.getBook().getExtension().endsWith("mp4") || bookItem.getBook().getExtension().endsWith("mp3")) {
                    if (app.isAlreadyDownloaded(bookItem.getItem().getOut())) {
                        vGetBook.setVisibility(View.GONE);
                    } else {
                        downloadBook();
                    }
                } else {
                    if (app.isAlreadyDownloaded(bookUrlOut)) {
                        app.openBook(this, bookItem.getItem().getLibraryId(), app.getActiveUser().getId(), bookItem
                                        .getBook().getId(), bookItem.getBook().getTitle(), bookUrlOut,
                                bookItem.getBook().getCover(), bookItem.getBook().getExtension(),
                                bookItem.getItem().getSecurityVersion(), bookItem.getItem().getPass(),
                                bookItem.getAuthors(), bookItem.getBook().getUrlProfile());
                    } else {
                        downloadBook();
                    }
                }
            } else if (bookStatus == STATUS_NOT_COLLECTION) {
                if (isEpustakaBook) {
                    if (!isMember) {
                        showNotMemberAlert();
                    } else {
                        if (isMember && isExpired) {
                            onExtendsMembership();
                        } else if (isMember && !isExpired) {
                            // The chosen library's copies decide whether a borrow is possible. If
                            // it has none but the book has copies elsewhere, the user chooses
                            // between queueing here and another library; with no copies anywhere
                            // only queueing is offered. For example, 0 here and 2 overall opens
                            // QueueOrChooseLibDialog. The same three-way rule repeats in
                            // extendsMembership, isExpired and signUpMember.
                            if (getAvailableCopy() > 0) {
                                addToCollection(ADD_TO_COLLECTION_BORROW);
                            } else if (bookItem.getBook().getAvailableCopy() > 0) {
                                QueueOrChooseLibDialog dialog = new QueueOrChooseLibDialog();
                                dialog.show(getSupportFragmentManager(), "queue-or-choose-lib");
                            } else {
                                queueBook(libraryId, bookItem.getBook().getId());
                            }
                        }
                    }
                } else {
                    showLibraryChoice();
                }
            }
        } else {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivityForResult(intent, LOGIN_REQUEST_CODE);
        }
    }

    /**
     * Opens the password dialog tagged ACTION_EXTEND_MEMBERSHIP. Its confirm reaches onConfirm,
     * which calls extendsMembership with the typed password.
     */
    void onExtendsMembership() {
        PasswordDialog dialog = new PasswordDialog();
        dialog.setListener(this);

        Bundle bundle = new Bundle();
        bundle.putString(PasswordDialog.TITLE, getResources().getString(R.string.extend_your_membership));
        bundle.putInt(PasswordDialog.ACTION, ACTION_EXTEND_MEMBERSHIP);
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), "signup");
    }

    /**
     * Posts the password and the library id. On success it marks the membership valid and not
     * expired, returns RESULT_OK to the caller, and goes straight on to the same borrow-or-queue
     * choice as getBook. A failed meta code shows an alert with the server message, and a network
     * error shows a toast.
     */
    void extendsMembership(String password) {
        JSONObject json = new JSONObject();
        try {
            json.put("access_token", app.getToken());
            json.put("password", password);
            json.put("library_id", elibrary.getLibrary().getId());
            json.put("language", getResources().getString(R.string.language_param));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.log(this, response.toString());
                ResponseParser parser = new ResponseParser(BookDetail.this, response);
                if (parser.getStatusCode() == API.RESPONSE.SUCCESS) {
                    isMember = true;
                    isExpired = false;
                    setResult(RESULT_OK);
                    if (getAvailableCopy() > 0) {
                        addToCollection(ADD_TO_COLLECTION_BORROW);
                    } else if (bookItem.getBook().getAvailableCopy() > 0) {
                        QueueOrChooseLibDialog dialog = new QueueOrChooseLibDialog();
                        dialog.show(getSupportFragmentManager(), "queue-or-choose-lib");
                    } else {
                        queueBook(libraryId, bookItem.getBook().getId());
                    }
                } else {
                    app.showAlertDialog(BookDetail.this, BookDetail.this, 0, getResources().getString(R.string.failed),
                            parser.getErrorMessageString(), getResources().getString(R.string.try_again));
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                app.longToast(app.getVolleyError(error));
            }
        };
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, app.getBaseUrl()
                + API.STUDENT_EXTEND_MEMBERSHIP_POST, json, responseListener, errorListener);
        app.getRequestQueue().add(jsonObjReq);
        app.log(this, jsonObjReq.toString());
    }

    /**
     * Reports the attempt, then shows the join prompt. The action id given here is the one
     * onAlertDialogAction checks before opening the sign-up password dialog.
     */
    void showNotMemberAlert() {
        app.reportEvent("Book", "AddToCollection_NonMember", bookItem.getBook().getTitle(), 0);
        app.showAlertDialog(this, this, ACTION_SIGNUP_MEMBER, getResources().getString(R.string.yet_a_member),
                getResources().getString(R.string.please_input_password),
                getResources().getString(R.string.register_now));
    }

    /**
     * Runs from the receiver when this book's download finishes. A media item opens at once
     * through app.openBook, an mp3 swaps the play label for the player, and the button is hidden;
     * documents relabel the button Read. Both paths enable the button again, undoing
     * downloadBook's disable. Nothing changes while the file is still missing, and the Item must
     * already be set.
     */
    public void updateBookAfterDownload() {
        if (app.isAlreadyDownloaded(bookItem.getItem().getOut())) {

            if (bookItem.getBook().getExtension().endsWith("mp4") || bookItem.getBook().getExtension().endsWith("mp3")) {
                app.openBook(this, bookItem.getItem().getLibraryId(), app.getActiveUser()
                                .getId(), bookItem.getBook().getId(), bookItem.getBook().getTitle(), bookItem.getItem().getOut(), bookItem
                                .getBook().getCover(), bookItem.getBook().getExtension(),
                        bookItem.getItem().getSecurityVersion(), bookItem.getItem().getPass(), bookItem.getAuthors(),
                        bookItem.getBook().getUrlProfile());
            
                if (bookItem.getBook().getExtension().endsWith("mp3")) {
                    tvPlayAudio.setVisibility(View.GONE);
                    vMediaPlayer.setVisibility(View.VISIBLE);
                }
                vGetBook.setVisibility(View.GONE);
                tvGetBook.setText(getResources().getString(R.string.play));
            } else {

                tvGetBook.setText(getResources().getString(R.string.read));
            }

            vGetBook.setBackgroundResource(R.drawable.selector_green_button);
            vGetBook.setClickable(true);
            vGetBook.setEnabled(true);
            vGetBook.invalidate();
        }
    }

    /**
     * progress is a fraction. For example, 0.376 times 100 rounds to 38 and shows the localized
     * wait word followed by "38 %".
     */
    void updateBookProgressDownload(float progress) {
        int percent = Math.round(progress * 100);
        tvGetBook.setText(getResources().getString(R.string.wait) + " " + String.valueOf(percent) + " %");
        vGetBook.invalidate();
    }

    /**
     * Sends the libraries that carry this book to ChooseLibrary, and the choice comes back in
     * onActivityResult. A book that no library carries only shows a toast.
     */
    void showLibraryChoice() {
        if (bookItem.getLibraries() != null && bookItem.getLibraries().size() > 0) {
            Intent intent = new Intent(mContext, ChooseLibrary.class);
            intent.putParcelableArrayListExtra("elibraries", bookItem.getLibraries());
            startActivityForResult(intent, REQUEST_CHOOSE_LIBRARY);
        } else {
            app.shortToast(getResources().getString(R.string.no_epustaka_providing));
        }
    }

    /**
     * Loads the full record and replaces bookItem with the parsed one. Fields set earlier, such as
     * the Item from isThisMyBook, survive only if the detail reply carries them too.
     * finalUpdateLayout then sets the button state, an optional promotion dialog appears, and
     * setContent fills the texts. The spinner hides on every outcome, and only timeouts show a
     * toast.
     */
    void detailBook() {
        progressBar.setVisibility(View.VISIBLE);
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.log(this, response.toString());
                try {
                    JSONObject meta = response.getJSONObject(API.RESPONSE.META);
                    if (meta.getInt(API.RESPONSE.CODE) == API.RESPONSE.SUCCESS) {
                        JSONObject data = response.getJSONObject(API.RESPONSE.DATA);
                        // Every later read of bookItem, including the receiver's id checks, sees
                        // this new instance.
                        bookItem = BookItem.parse(data);

                        finalUpdateLayout();
                        // A NumberFormatException from the promotion data is caught right here, so
                        // setContent still runs.
                        try {
                            if (bookItem.getDiscountPromotion() != null
                                    && bookItem.getDiscountPromotion().getValue().length() > 0) {
                                DiscountPromotionDialog dialogPromo = new DiscountPromotionDialog();
                                Bundle b = new Bundle();
                                b.putString("value", bookItem.getDiscountPromotion().getValue());
                                b.putString("background", bookItem.getDiscountPromotion().getBackground());
                                b.putString("end", bookItem.getDiscountPromotion().getEnd());
                                dialogPromo.setArguments(b);
                                dialogPromo.show(getSupportFragmentManager(), "promo");
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        setContent();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    // A NullPointerException, for example from a reply without statistics reaching
                    // finalUpdateLayout, is caught so the spinner still hides; setContent is
                    // skipped in that case.
                    e.printStackTrace();
                }
                progressBar.setVisibility(View.GONE);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                if (error instanceof TimeoutError) {
                    app.shortToast(getResources().getString(R.string.error_when_load_book_detail) + app.getVolleyError(error));
                }
            }
        };
        Request<JSONObject> request = new JsonObjectRequest(app.getBaseUrl() + API.BOOKS_DETAIL_GET + "?access_token="
                + app.getToken() + "&client_id=" + API.ANDROID_CLIENT_ID + "&book_id="
                + bookItem.getBook().getId() + getResources().getString(R.string.language), null, responseListener, errorListener);
        request.setTag("book-detail");
        app.log(this, request.getUrl());
        app.getRequestQueue().add(request);
    }

    /**
     * Keeps the comments tab counter in step with the review list.
     */
    @Override
    public void onRefreshReviews(int refreshedCount) {
        tvTotalComments.setText(String.valueOf(refreshedCount));
    }

    @Override
    public void onScrollUpReview() {
    }

    @Override
    public void onScrollDownReview() {
    }

    /**
     * Only the sign-up action is handled; other alert actions are ignored.
     */
    @Override
    public void onAlertDialogAction(int action) {
        if (action == ACTION_SIGNUP_MEMBER) {
            onSignupRegular();
        }
    }

    /**
     * Checks membership of libraryId. With showSignUpMember a non-member is asked to join; on the
     * other path a non-member only sees the button greyed out. A member goes on to isExpired,
     * which ends in a borrow, a queue or the extension dialog.
     */
    void isMember(final boolean showSignUpMember) {
        Response.Listener<JSONObject> response = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Reset before parsing, so any reply that fails counts as not a member.
                isMember = false;
                try {
                    JSONObject meta = response.getJSONObject("meta");
                    if (meta.getInt("code") == API.RESPONSE.SUCCESS) {
                        isMember = response.getBoolean("data");
                        if (showSignUpMember) {
                            if (!isMember) {
                                showNotMemberAlert();
                            } else {
                                isExpired();
                            }
                        } else {
                            if (!isMember) {
                                vGetBook.setBackgroundResource(R.color.deactive);
                            } else {
                                isExpired();
                            }
                        }
                    } else {
                        app.shortToast(meta.getString("error_message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Timeouts repeat the same check with the same flag, and other errors show a
                // toast.
                if (error instanceof TimeoutError) {
                    isMember(showSignUpMember);
                } else {
                    app.longToast(app.getVolleyError(error));
                }

            }
        };

        // libraryId must be set first: initBook sets it in library mode and onActivityResult sets
        // it after a library is chosen.
        Request<JSONObject> req = new JsonObjectRequest(app.getBaseUrl() + API.STUDENT_IS_MEMBER_GET + "?access_token="
                + app.getSharedPreferences().getString("access_token", "") + "&library_id=" + libraryId
                + getResources().getString(R.string.language), null, response, errorListener);

        app.getRequestQueue().add(req);

    }

    /**
     * Asks whether the membership for libraryId has lapsed. Not expired leads straight to the
     * copy-based borrow-or-queue choice; expired opens the extension dialog.
     */
    void isExpired() {
        Response.Listener<JSONObject> response = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A failed parse counts as not expired. Network errors on this check show a toast.
                isExpired = false;
                try {
                    JSONObject meta = response.getJSONObject("meta");
                    if (meta.getInt("code") == API.RESPONSE.SUCCESS) {
                        isExpired = response.getBoolean("data");
                        if (!isExpired) {
                            if (getAvailableCopy() > 0) {
                                addToCollection(ADD_TO_COLLECTION_BORROW);
                            } else if (bookItem.getBook().getAvailableCopy() > 0) {
                                QueueOrChooseLibDialog dialog = new QueueOrChooseLibDialog();
                                dialog.show(getSupportFragmentManager(), "queue-or-choose-lib");
                            } else {
                                queueBook(libraryId, bookItem.getBook().getId());
                            }
                        } else {
                            onExtendsMembership();
                        }
                    } else {
                        app.shortToast(meta.getString("error_message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                app.longToast(app.getVolleyError(error));
            }
        };

        Request<JSONObject> req = new JsonObjectRequest(app.getBaseUrl() + API.STUDENT_IS_EXPIRED_GET + "?access_token="
                + app.getSharedPreferences().getString("access_token", "") + "&library_id=" + libraryId
                + getResources().getString(R.string.language), null, response, errorListener);

        app.getRequestQueue().add(req);

    }

    /**
     * Joins libraryId with a password, or with a unique code when one is given; onConfirm passes
     * null for the code, so the password path is the one taken from this screen. On success the
     * user is treated as a valid member and goes on to the borrow-or-queue choice. Each timeout
     * calls this method again, which shows a new progress dialog. elibrary must be non-null for
     * the success event.
     */
    void signUpMember(final String uniqueCode, final String password) {
        final ProgressFragment progress = ProgressFragment.newInstance(getResources().getString(R.string.register_epustaka));
        progress.show(getSupportFragmentManager(), "sign-up");
        JSONObject json = new JSONObject();
        try {
            json.put("access_token", app.getSharedPreferences().getString("access_token", ""));
            if (uniqueCode != null) {
                json.put("unique_code", uniqueCode);
            } else {
                json.put("password", password);
                json.put("library_id", libraryId);
            }
            json.put("language", getResources().getString(R.string.language_param));
        } catch (JSONException e) {

            return;
        }
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progress.dismiss();
                try {
                    JSONObject meta = response.getJSONObject("meta");
                    if (meta.getInt("code") == API.RESPONSE.SUCCESS) {

                        // The membership charge is reported as the event value only on the
                        // unique-code path; password joins report 0.
                        if (uniqueCode == null) {
                            app.reportEvent("Library", "Joined", elibrary.getLibrary().getName(), 0);
                        } else {
                            app.reportEvent("Library", "Joined", elibrary.getLibrary().getName(), elibrary.getConfig().getMembershipCharge());
                        }

                        isMember = true;
                        isExpired = false;
                        setResult(RESULT_OK);
                        if (getAvailableCopy() > 0) {
                            addToCollection(ADD_TO_COLLECTION_BORROW);
                        } else if (bookItem.getBook().getAvailableCopy() > 0) {
                            QueueOrChooseLibDialog dialog = new QueueOrChooseLibDialog();
                            dialog.show(getSupportFragmentManager(), "queue-or-choose-lib");
                        } else {
                            queueBook(libraryId, bookItem.getBook().getId());
                        }
                    } else {
                        app.showAlertDialog(mContext, BookDetail.this, 1, getResources().getString(R.string.failed),
                                meta.getString("error_message"), getResources().getString(R.string.try_again));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // The progress dialog is dismissed before a retry, because the retry opens its own.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progress.dismiss();
                if (error instanceof TimeoutError) {
                    signUpMember(uniqueCode, password);
                } else {
                    app.longToast(getResources().getString(R.string.wrong_message) + app.getVolleyError(error));
                }
            }
        };

        String url = app.getBaseUrl() + API.STUDENT_SIGN_UP_POST;
        Request<JSONObject> request = new JsonObjectRequest(url, json, listener, errorListener);
        app.log(this, request.getUrl());
        app.getRequestQueue().add(request);
    }

    /**
     * A single author opens directly. Several authors open a picker whose index maps back into
     * getAuthors, so the list must not change while the dialog is open. With no authors nothing
     * happens.
     */
    public void showAuthors(View view) {
        if (bookItem.getAuthors() != null && bookItem.getAuthors().size() != 0) {
            if (bookItem.getAuthors().size() == 1) {
                Author a = bookItem.getAuthors().get(0);
                app.openAuthorDetail(mContext, a);
            } else if (bookItem.getAuthors().size() > 1) {
                String[] items = new String[bookItem.getAuthors().size()];
                for (int i = 0; i < bookItem.getAuthors().size(); i++) {
                    String name = bookItem.getAuthors().get(i).getName();
                    items[i] = (name);
                    app.log(this, "ADD   " + name);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("Choose Author");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        app.log(this, bookItem.getAuthors().get(which).getName());
                        app.openAuthorDetail(mContext, bookItem.getAuthors().get(which));
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }

    }

    /**
     * Opens the password dialog tagged ACTION_SIGNUP_MEMBER; its confirm reaches onConfirm, which
     * calls signUpMember.
     */
    public void onSignupRegular() {
        PasswordDialog dialog = new PasswordDialog();
        dialog.setListener(this);

        Bundle bundle = new Bundle();
        bundle.putString(PasswordDialog.TITLE, getResources().getString(R.string.join_epustaka));
        bundle.putInt(PasswordDialog.ACTION, ACTION_SIGNUP_MEMBER);
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), "signup");
    }

    /**
     * Updates the counter for the list that finished loading: want, borrow (shown in tvTotalReads)
     * or has read. Other actions are ignored.
     */
    @Override
    public void onDoneLoadingUser(int count, int action) {
        if (action == UserActionFragment.LOAD_USER_WANT_THIS) {
            tvTotalWant.setText(String.valueOf(count));
        } else if (action == UserActionFragment.LOAD_USER_BORROW_THIS) {
            tvTotalReads.setText(String.valueOf(count));
        } else if (action == UserActionFragment.LOAD_USER_HAS_READ_THIS) {
            tvTotalHasRead.setText(String.valueOf(count));
        }
    }

    /**
     * Sets the get button after each detail reply, based on bookStatus at that moment. It needs
     * statistics, and an owned item needs its Item while bookUrlOut is still null. The button is
     * made clickable with the base style first, so each branch only adjusts from there.
     */
    void finalUpdateLayout() {
        vGetBook.setClickable(true);
        vGetBook.setBackgroundResource(R.drawable.selector_base_button);
        tvTotalQueues.setText(String.valueOf(bookItem.getStatistic().getTotalQueues()));
        tvTotalReads.setText(String.valueOf(bookItem.getStatistic().getTotalBorrow()));
        tvTotalReviews.setText(String.valueOf(bookItem.getStatistic().getTotalReviews()));
        // For an owned item, a file already present gives Play for media or Read otherwise, in
        // green; a missing file gives Download.
        if (bookStatus == STATUS_COLLECTION) {
            if (bookUrlOut == null) {
                bookUrlOut = bookItem.getItem().getOut();
            }
            if (app.isAlreadyDownloaded(bookUrlOut)) {

                if (bookItem.getBook().getExtension().endsWith("mp4") || bookItem.getBook().getExtension().endsWith("mp3")) {
                    tvGetBook.setText(getResources().getString(R.string.play));
                } else {
                    tvGetBook.setText(getResources().getString(R.string.read));
                }

                vGetBook.setBackgroundResource(R.drawable.selector_green_button);
            } else {

                tvGetBook.setText(getResources().getString(R.string.download));
            }
        } else {

            // For an item not owned: Borrow when the chosen source has copies, Queue when other
            // libraries list the book, and otherwise a disabled, greyed "not available" button.
            // The mp3 branches also show the audio panel with the play label before the final
            // label is set.
            if (getAvailableCopy() > 0) {

                if (bookItem.getBook().getExtension().endsWith("mp3")) {
                    vBuku.setVisibility(View.VISIBLE);
                    vAudio.setVisibility(View.VISIBLE);
                    vMediaPlayer.setVisibility(View.GONE);
                    tvPlayAudio.setVisibility(View.VISIBLE);
                    tvGetBook.setText(getResources().getString(R.string.play));
                } else {
                    vBuku.setVisibility(View.VISIBLE);
                    vAudio.setVisibility(View.GONE);
                    vMediaPlayer.setVisibility(View.GONE);
                    tvPlayAudio.setVisibility(View.GONE);
                }

                tvGetBook.setText(getResources().getString(R.string.borrow));
            } else if (bookItem.getLibraries() != null && bookItem.getLibraries().size() > 0) {

                if (bookItem.getBook().getExtension().endsWith("mp3")) {
                    vBuku.setVisibility(View.VISIBLE);
                    vAudio.setVisibility(View.VISIBLE);
                    vMediaPlayer.setVisibility(View.GONE);
                    tvPlayAudio.setVisibility(View.VISIBLE);
                    tvGetBook.setText(getResources().getString(R.string.play));
                } else {
                    vBuku.setVisibility(View.VISIBLE);
                    vAudio.setVisibility(View.GONE);
                    vMediaPlayer.setVisibility(View.GONE);
                    tvPlayAudio.setVisibility(View.GONE);
                }

                tvGetBook.setText(getResources().getString(R.string.queue));
            } else {
                vGetBook.setClickable(false);
                vGetBook.setBackgroundResource(R.color.deactive);
                tvGetBook.setText(getString(R.string.not_available));
            }
        }

        // Repeats setContent's author formatting, so the colour is right even when setContent is
        // skipped after an exception.
        if (bookItem.getAuthors() != null && bookItem.getAuthors().size() > 0) {

            String[] items = new String[bookItem.getAuthors().size()];
            int j = 0;
            for (Author author : bookItem.getAuthors()) {
                items[j] = author.getName();
                j++;
            }
            String authorsName = Arrays.toString(items);
            tvAuthor.setText(authorsName.substring(1, authorsName.length() - 1));
            tvAuthor.setTextColor(getResources().getColor(R.color.blue));
        } else {
            tvAuthor.setTextColor(getResources().getColor(R.color.black));
        }

    }

    /**
     * RateDialog's chosen star value goes straight into the rating request.
     */
    @Override
    public void doRate(int rating) {
        rateBook(rating);

    }

    /**
     * Screen height is read at once. Each panel height is taken on its first global layout pass,
     * and the listener then removes itself so later layouts do not overwrite the value.
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    void getDimensions() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);
        screenHeight = size.y;

        toolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                toolbarHeight = toolbar.getHeight();
                toolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        panelInfo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                panelInfoHeight = panelInfo.getHeight();
                panelInfo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        panelButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                panelButtonHeight = panelButton.getHeight();
                panelButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        panelButton2.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                panelButtonHeight2 = panelButton2.getHeight();
                panelButton2.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        panelTabs.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                tabHeight = panelTabs.getHeight();
                panelTabs.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Requests similar books, PER_PAGE per request. On success it shows the heading and appends
     * one BookItem per entry of data.Book, holding only the parsed Book. Items are appended to
     * what the adapter already holds. Errors are ignored.
     */
    void getRecommendedBooks() {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ResponseParser parser = new ResponseParser(mContext, response);
                try {
                    if (parser.getMeta().getInt("code") == API.RESPONSE.SUCCESS) {
                        tvRecBooks.setVisibility(View.VISIBLE);
                        JSONObject data = parser.getDataObject();
                        // A reply without the "Book" array still shows the heading, with an empty
                        // list.
                        if (data.has("Book")) {
                            JSONArray array = data.getJSONArray("Book");
                            if (array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    BookItem item = new BookItem();
                                    Book b = Book.parse(array.getJSONObject(i));
                                    item.setBook(b);
                                    recBookAdapter.add(item);
                                }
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

            }
        };
        Request<JSONObject> request = new JsonObjectRequest(app.getBaseUrl() + API.BOOKS_RECOMMENDED_SIMILAR
                + "?access_token=" + app.getToken() + "&client_id=" + API.ANDROID_CLIENT_ID + "&per_page="
                + app.PER_PAGE + "&book_id=" + bookItem.getBook().getId(), null,
                listener, errorListener);
        app.log(this, request.getUrl());
        app.getRequestQueue().add(request);
    }

    /**
     * Without a connection the reduced menu is inflated. Share works while logged out, while
     * recommend and report need a login. Report sends the book id with the type "books".
     */
    public void shareOrRecommend(View view) {
        PopupMenu popupMenu = new PopupMenu(mContext, view);

        if (app.isConnReachable()) {
            popupMenu.getMenuInflater().inflate(R.menu.book_item_menu, popupMenu.getMenu());
        } else {
            popupMenu.getMenuInflater().inflate(R.menu.book_item_menu_no_conn, popupMenu.getMenu());
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.book_item_menu_share:
                        app.reportEvent("Book", "Share", bookItem.getBook().getTitle(), 0);
                        app.shareLinkOrText(mContext, bookItem.getBook().getUrlProfile(), bookItem.getBook().getTitle());
                        break;
                    case R.id.book_item_menu_recommend:
                        if (app.isLoggedIn()) {
                            Intent intent = new Intent(mContext, SendThingToFriends.class);
                            intent.putExtra(SendThingToFriends.BUNDLE_PARAMS_SEND_WHAT,
                                    SendThingToFriends.SEND_BOOK_RECOMMENDATION);
                            intent.putExtra(SendThingToFriends.BUNDLE_PARAMS_BOOK_ITEM, bookItem);
                            startActivity(intent);
                        } else {
                            loginFirst();
                        }
                        break;
                    case R.id.book_item_menu_report:
                        if (app.isLoggedIn()) {
                            Intent intent = new Intent(BookDetail.this, ReportAct.class);
                            intent.putExtra("id", bookItem.getBook().getId());
                            intent.putExtra("type", "books");
                            startActivity(intent);
                        } else {
                            loginFirst();
                        }
                        break;
                }
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Uses the app-wide login request code, not this class's own LOGIN_REQUEST_CODE that getBook
     * and donate use.
     */
    void loginFirst() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivityForResult(intent, ZalvivioApp.LOGIN_REQUEST_CODE);
    }

    /**
     * These adapter and review callbacks do nothing on this screen.
     */
    @Override
    public void onLoadMore() {

    }

    @Override
    public void onUserAdapterAdd(int key) {

    }

    @Override
    public void onUserAdapterRemoved(int key) {

    }

    @Override
    public void onRefreshComments(int refreshedCount) {

    }

    @Override
    public void onLastItem(int stackNow) {

    }

    /**
     * Opens the tapped recommendation in a new detail screen marked as coming from the library
     * page, so that screen's setBookStatus checks ownership.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
        app.openBookDetail(mContext, ((BookItem) recBookAdapter.getItem(position)).getBook().getId(),
                ((BookItem) recBookAdapter.getItem(position)).getBook().getExtension(), false, FROM_LIBRARY_PAGE);
    }

    /**
     * Only asks for confirmation. The book id travels in the dialog arguments and returns through
     * onConfirmDialogOk, which calls goQueue.
     */
    public void queueBook(int elibraryId, long bookId) {
        ConfirmDialogFragment queueDialog = new ConfirmDialogFragment();
        Bundle b = new Bundle();
        b.putInt(ConfirmDialogFragment.ACTION, ACTION_QUEUE);
        b.putString(ConfirmDialogFragment.TITLE, getResources().getString(R.string.out_of_stock));
        b.putString(ConfirmDialogFragment.MESSAGE, getResources().getString(R.string.queue_confirmation));
        b.putString(ConfirmDialogFragment.BTN_TEXT, getResources().getString(R.string.queue));
        b.putLong(ConfirmDialogFragment.ID, bookId);
        queueDialog.setArguments(b);
        queueDialog.show(getSupportFragmentManager(), "confirm-queue");
    }

    /**
     * Raises the queue counter before sending, so the screen updates at once, and an error takes
     * the 1 back. For example, a total of 4 shows 5 immediately and 4 again if the request fails.
     * A reply shows the success dialog and returns RESULT_OK.
     */
    public void goQueue(long bookId) {
        JSONObject json = new JSONObject();
        try {
            json.put("book_id", bookId);
            json.put("access_token", app.getToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.log(this, response.toString());
                SucceedDialogFragment dialog = new SucceedDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putString(SucceedDialogFragment.TITLE, getResources().getString(R.string.succes));
                bundle.putString(SucceedDialogFragment.MESSAGE, getResources().getString(R.string.this_book_has_been_added_in_queue));
                dialog.setArguments(bundle);
                dialog.show(getSupportFragmentManager(), "succeed");
                setResult(RESULT_OK);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                app.shortToast(app.getVolleyError(error));
                error.printStackTrace();
                bookItem.getStatistic().setTotalQueues(bookItem.getStatistic().getTotalQueues() - 1);
                tvTotalQueues.setText(String.valueOf(bookItem.getStatistic().getTotalQueues()));
            }
        };
        // The request is built before the counter changes but queued after it, so the optimistic
        // count is in place before any callback can run.
        Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, app.getBaseUrl() + API.QUEUE_ADD, json, listener, errorListener);
        bookItem.getStatistic().setTotalQueues(bookItem.getStatistic().getTotalQueues() + 1);
        tvTotalQueues.setText(String.valueOf(bookItem.getStatistic().getTotalQueues()));
        app.log(this, request.getUrl());
        app.getRequestQueue().add(request);
    }

    @Override
    public void onChooseCancel() {

    }

    /**
     * The two QueueOrChooseLibDialog choices: queue at the current library, or pick another one,
     * which reopens ChooseLibrary and so runs isMember for the new library.
     */
    @Override
    public void onChooseQueue() {
        queueBook(libraryId, bookItem.getBook().getId());
    }

    @Override
    public void onChooseAnotherLibrary() {
        showLibraryChoice();

    }

    /**
     * The flag is set before retrying, so the new borrow request carries confirm 1.
     */
    @Override
    public void onConfirmBorrow() {
        confirmBorrow = true;
        addToCollection(ADD_TO_COLLECTION_BORROW);
    }

    /**
     * PasswordDialog returns its action and the typed text; sign-up uses that text as the password
     * with no unique code.
     */
    @Override
    public void onConfirm(int action, String result) {
        if (action == ACTION_SIGNUP_MEMBER) {
            signUpMember(null, result);
        } else if (action == ACTION_EXTEND_MEMBERSHIP) {
            extendsMembership(result);
        }
    }

    @Override
    public void onNetworkConnectionChanged(boolean available) {
    }


    /**
     * Only the queue confirmation is handled, with the book id carried in the dialog arguments.
     */
    @Override
    public void onConfirmDialogOk(int action, long id, int position) {
        if (action == ACTION_QUEUE) {
            goQueue(id);
        }
    }

    @Override
    public void onConfirmDialogCancel() {

    }

    /**
     * Runs on the main thread for the three registered actions. Completion and progress broadcasts
     * for other book ids are ignored. The cannot-start message is not filtered by id, re-enables
     * the button and shows the service's message.
     */
    class UpdateBookStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            app.log(this, "GET BROADCAST " + intent.getAction());
            if (intent.getAction().equals(ZalvivioApp.ACTION_UPDATE_BOOK_STATUS)) {
                long bookId = intent.getExtras().getLong("bookId");
                app.log("BOOK ID",
                        bookItem.getBook().getId() + " / " + bookId + " / "
                                + (bookItem.getBook().getId() == bookId));
                // Compared against the current bookItem, which detailBook may have replaced since
                // the download started; the id stays the same.
                if (bookItem.getBook().getId() == bookId) {
                    updateBookAfterDownload();
                }
            } else if (intent.getAction().equals(ZalvivioApp.ACTION_DOWNLOAD_PROGRESS)) {
                long bookId = intent.getExtras().getLong("bookId");
                if (bookItem.getBook().getId() == bookId) {
                    float progress = intent.getExtras().getFloat("progress");
                    updateBookProgressDownload(progress);
                }
            } else if (intent.getAction().equals(ZalvivioApp.ACTION_DOWNLOAD_CANNOT_START)) {
                // Undoes downloadBook's disable, so the user can try again.
                vGetBook.setEnabled(true);
                vGetBook.setClickable(true);
                String message = intent.getExtras().getString("message");
                app.showDialog(mContext, getResources().getString(R.string.error_when_download_book), message);
            }
        }
    }


    public void donate(View view) {
        if (app.isLoggedIn()) {
            Intent intent = new Intent(this, DonationAct.class);
            intent.putExtra("bookItem", bookItem);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivityForResult(intent, LOGIN_REQUEST_CODE);
        }
    }

    /**
     * In library mode it returns the copies of the entry in getLibraries whose id matches
     * libraryId; when none match, or outside library mode, it returns the book's overall count.
     * For example, libraries [7:0, 9:2] with libraryId 9 give 2, and libraryId 5 gives the overall
     * count. getLibraries must be non-null in library mode.
     */
    int getAvailableCopy() {
        if (isEpustakaBook) {
            for (ELibrary el : bookItem.getLibraries()) {
                if (el.getLibrary().getId() == libraryId) {
                    return el.getLibrary().getAvailableCopy();
                }
            }
        }
        return bookItem.getBook().getAvailableCopy();

    }


    /**
     * German grouping uses dots, so 1234567 gives "1.234.567". Strings shorter than 8 characters
     * are returned as they are. Lengths 9, 10 and 11 keep their first 5, 6 or 7 characters plus "
     * k", so "1.000.000" becomes "1.000 k". Lengths 8 and 12 or more are returned unchanged.
     */
    String numberFormat(double value) {

        String s = NumberFormat.getInstance(Locale.GERMANY).format(value);
        if (s.length() < 8) {
            return s;
        } else {
            if (s.length() == 9) {
                s = s.substring(0, 5) + " k";
            } else if (s.length() == 10) {
                s = s.substring(0, 6) + " k";
            } else if (s.length() == 11) {
                s = s.substring(0, 7) + " k";
            }
        }
        return s;
    }


    /**
     * playAudio replaces this player. startTime and finalTime are positions in milliseconds, kept
     * up to date by play and the seek bar loop.
     */
    private MediaPlayer mediaPlayer;
    private double startTime = 0;
    private double finalTime = 0;

    /**
     * Created while the activity is built on the main thread, so its posts run on that thread,
     * where views may be touched.
     */
    private Handler durationHandler = new Handler();
    private SeekBar seekbar;
    MocoTextView tvTimePlay, tvDuration;

    ImageButton ibPlay, ibPause, ibFastForward, ibFastRewind;

    // Audio
    View vAudio, vBuku;
    MocoTextView tvPlayAudio;
    MocoTextView tvTitleAudio;
    View vMediaPlayer, vBlackAudio;
    MocoTextView tvTitleToolbar;
    View vToolBar, vFooter;


    /**
     * Builds a player for the downloaded file but does not start it; play() does that. The file is
     * looked up by the URL's last segment in the app's files directory. Duration metadata is only
     * logged, and the seek bar maximum comes from the player in play().
     */
    public void playAudio(String url) {


        // getDir("") returns a directory inside the app's data directory; dropping its last
        // segment and adding "/files" gives the sibling files directory where the file is
        // expected.
        File privateDir = getDir("", Context.MODE_PRIVATE);
        String filesPath = privateDir.toString();
        filesPath = filesPath.substring(0, filesPath.lastIndexOf("/"));
        filesPath = filesPath + "/files";
        File audioFile = new File(filesPath, url.substring(url.lastIndexOf("/") + 1));
        audioFile.setReadable(true, false);
        String fileName = audioFile.getPath();
        Uri audioUri = Uri.fromFile(new File(fileName));


        // The retriever must be released; it is released at the start of the try below.
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(audioFile.getPath());
        String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        app.log(this, "Durasi : " + durationStr);


        try {
            mmr.release();

            // Replaces the player created in onCreate, released first, with one bound to this
            // file. prepare() runs synchronously on the calling thread.
            mediaPlayer.release();
            mediaPlayer = new MediaPlayer();
            // Taps on the seek bar do not seek; forward and rewind are the only controls for
            // moving the position.
            seekbar.setClickable(false);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(getApplicationContext(), audioUri);
            mediaPlayer.prepare();

            // At the end of the track only the buttons switch back, and the seek bar loop keeps
            // running until onPause or back removes it.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer arg0) {
                    ibPause.setVisibility(View.GONE);
                    ibPlay.setVisibility(View.VISIBLE);
                }
            });

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both jumps are 5000 ms.
     */
    private int forwardTime = 5000;
    private int backwardTime = 5000;

    /**
     * Switches to the pause button first. If the player is already playing, it is stopped and
     * prepared again, which leaves it ready but not playing. Otherwise it starts, reads the
     * duration and position, sizes the seek bar in milliseconds and starts the 100 ms update loop.
     * The first duration line uses the previous finalTime, which is 0 on the first play and shows
     * "0 : 0".
     */
    public void play(View view) {

        ibPlay.setVisibility(View.GONE);
        ibPause.setVisibility(View.VISIBLE);

        //untuk mengatur durasi lagu
        tvDuration.setText(String.format("%d : %d",
                TimeUnit.MILLISECONDS.toMinutes((long) finalTime),
                TimeUnit.MILLISECONDS.toSeconds((long) finalTime) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) finalTime))));

        // For example, a finalTime of 185000 is 3 minutes and 185 − 180 = 5 seconds, shown as "3 :
        // 5".
        if (mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.stop();
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            mediaPlayer.start();
            finalTime = mediaPlayer.getDuration();
            startTime = mediaPlayer.getCurrentPosition();
            tvDuration.setText(String.format("%d : %d",
                    TimeUnit.MILLISECONDS.toMinutes((long) finalTime),
                    TimeUnit.MILLISECONDS.toSeconds((long) finalTime) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) finalTime))));
            seekbar.setMax((int) finalTime);
            seekbar.setProgress((int) startTime);
            durationHandler.postDelayed(updateSeekBarTime, 100);
        }

    }

    /**
     * Keeps the position, so the next play resumes from it; the seek bar loop is not removed here.
     */
    public void pause(View view) {
        ibPlay.setVisibility(View.VISIBLE);
        ibPause.setVisibility(View.GONE);
        mediaPlayer.pause();
    }

    /**
     * Uses startTime as refreshed by the seek bar loop, and jumps 5 s only if the result stays
     * within the track. For example, at 182000 of 185000 no jump happens, while at 100000 it moves
     * to 105000.
     */
    public void forward(View view) {
        app.log(this, "Forward : " + startTime + " - " + forwardTime + " - " + finalTime);

        if (((int) startTime + forwardTime) <= finalTime) {
            startTime = startTime + forwardTime;
            mediaPlayer.seekTo((int) startTime);
        }
    }

    /**
     * Jumps back 5 s only when the result stays above 0. At 4000 ms nothing happens, rather than
     * going back to the start.
     */
    public void rewind(View view) {
        if (((int) startTime - backwardTime) > 0) {
            startTime = startTime - backwardTime;
            mediaPlayer.seekTo((int) startTime);
        }
    }

    /**
     * Re-posts itself every 100 ms until removeCallbacks is called. onPause, back() and
     * onBackPressed() do that. It also keeps startTime current for forward and rewind.
     */
    private Runnable updateSeekBarTime = new Runnable() {
        // Each tick reads the player position into startTime and the seek bar. Seconds are not
        // zero-padded, so 65000 ms shows "1 : 5".
        @Override
        public void run() {
            //get current position
            startTime = mediaPlayer.getCurrentPosition();
            //set seekbar progress
            seekbar.setProgress((int) startTime);
            //set elapsed time
            tvTimePlay.setText(String.format("%d : %d",
                    TimeUnit.MILLISECONDS.toMinutes((long) startTime),
                    TimeUnit.MILLISECONDS.toSeconds((long) startTime) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime))));

            // This requires the position to equal the duration exactly; the completion listener in
            // playAudio also restores the play button.
            if (startTime == finalTime) {
                ibPlay.setVisibility(View.VISIBLE);
                ibPause.setVisibility(View.GONE);
            }
            durationHandler.postDelayed(this, 100);
        }
    };

}
