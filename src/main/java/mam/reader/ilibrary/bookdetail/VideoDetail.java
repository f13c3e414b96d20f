/*
 * Shows one library title that plays as a video or audio file. It loads the title's details,
 * statistics and similar titles from the server, works out whether the signed-in user already
 * holds the title, and walks the user through borrowing, queueing, joining or renewing a library
 * membership, downloading and playing. The shared bookItem starts as a bare id from initBook and
 * is replaced by each detailBook response; most handlers read it afterwards. bookStatus,
 * libraryId, elibrary, isMember and isExpired carry the ownership and membership answers from one
 * Volley callback to the next, and each callback updates the views and often chains the next
 * request. Download progress and completion arrive as broadcasts that UpdateBookStatusReceiver
 * sees only between onResume and onPause, while playback uses a VideoView with custom controls and
 * a self-reposting seek-bar ticker.
 */
package mam.reader.ilibrary.bookdetail;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.VideoView;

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
import java.util.Arrays;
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
import mam.reader.ilibrary.util.Constant;
import mam.reader.ilibrary.util.ResponseParser;
import mam.reader.ilibrary.view.MocoTextView;
import mam.reader.ilibrary.view.VerticalScrollview;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements many dialog, adapter and fragment callback interfaces so that the dialogs this screen
 * shows (password, rate, confirm, queue-or-choose-library, borrow confirmation) report straight
 * back into its methods. Several of the listener methods have empty bodies and only satisfy their
 * interface.
 */
public class VideoDetail extends AppCompatActivity implements View.OnClickListener, ViewPager.OnPageChangeListener,
        View.OnTouchListener, ReviewFragment.ReviewFragmentListener, AlertDialogFragment.AlertDialogFragmentListener,
        UserActionFragment.UserActionListener, RateDialog.RateDialogListener, BookAdapter.BookAdapterListener,
        UserAdapter.UserAdapterListener, AdapterView.OnItemClickListener, ConfirmBorrow.ConfirmBorrowListener,
        PasswordDialog.PasswordDialogListener, ConfirmDialogFragment.ConfirmDialogFragmentListener,
        QueueOrChooseLibDialog.QueueOrChooseLibDialogListener, WifiBroadcastReceiver.WifiReceiverListener,
        WifiDetectDialog.WifiDetectDialogListener, ZalvivioApp.OnTaskCompletedListener {
    ZalvivioApp app;
    BookItem bookItem;
    ELibrary elibrary;
    /**
     * fromWhere is one of the BookDetail.FROM_* origins and selects the branch in setBookStatus;
     * it is read from the bundle only when the screen was not opened from the current tab.
     * libraryId is the library the user is borrowing through, and bookStatus becomes
     * STATUS_COLLECTION or STATUS_NOT_COLLECTION once known.
     */
    int fromWhere, libraryId, bookStatus;
    /**
     * accessOnStart stays false until the first onStart, so the start that follows onCreate does
     * not fetch details again. isMember and isExpired hold the latest server answers for libraryId
     * and steer getBook.
     */
    boolean isEpustakaBook, accessOnStart, isMember, isExpired, isOpenFromCurrentTab;
    BookAdapter recBookAdapter;
    /**
     * Set when the user accepts the ConfirmBorrow dialog that the server asked for; from then on
     * each borrow request sent from this screen carries confirm=1.
     */
    boolean confirmBorrow;
    private UpdateBookStatusReceiver receiver;
    /**
     * Password typed in showInputPassword for a buy or rent; addToCollection adds it to the next
     * request and clears it once a request succeeds.
     */
    String passwordBuy;
    FragmentActivity mContext;
    /**
     * Output path last reported through onTaskCompleted, which is passed on to playVideo.
     */
    String pathFile;
    LinearLayout layout;
    VerticalScrollview scroll;
    View panelInfo, panelButton, panelButton2, panelTabs;
    /**
     * screenHeight is read at once in getDimensions; the other heights are filled in by its
     * one-shot layout listeners and stay 0 until the first layout pass.
     */
    int toolbarHeight, panelInfoHeight, panelButtonHeight, panelButtonHeight2, tabHeight, screenHeight;
    /**
     * Y positions of the last ACTION_DOWN and ACTION_UP that onTouch saw on a view other than the
     * rating bar.
     */
    float yStart, yEnd;
    ProgressBar progressBar;
    RatingBar ratingBar;
    ImageView ivThumbnail;
    MocoTextView tvTitle, tvAuthor, tvSize, tvPages, tvPublisher, tvISBN, tvDate, tvSynopsis, tvTotalWant,
            tvTotalReading, tvTotalHasRead, tvTotalComments, tvTotalCopy, tvPlay, tvTitleVideo, tvTimePlay,
            tvTimeDuration;
    MocoTextView tvRecBooks, tvGetVideo, tvDonate, tvExpired, tvAvailableCopy,
            tvTotalQueues, tvTotalReads, tvTotalReviews;
    HListView hlvRecommended;
    View toolbar, tabWantThis, tabIsReading, tabHasRead, tabComments, btnTotalWant, btnTotalReads, btnTotalReviews,
            vGetVideo, vDonators, vDonate, panelExpired, vPoint, vMediaControllerCenter, vMediaControllerBottom,
            vBlackVideo, vToolBar, vFooter;
    ImageButton ibFullScreen, ibPlay, ibPause, ibFastForward, ibFastRewind;
    VideoView videoView;
    MocoTextView tvTitleToolbar;
    SeekBar seekBar;
    /**
     * The four id arrays are parallel: index 0 is want-this, 1 is reading, 2 is has-read and 3 is
     * comments. setActiveTab receives one index for all four arrays, so their orders must stay
     * aligned.
     */
    int[] activeIndicatorIds = {R.id.video_detail_tab_want_this_active_indicator,
            R.id.video_detail_tab_is_reading_active_indicator,
            R.id.video_detail_tab_has_read_active_indicator,
            R.id.video_detail_tab_comments_active_indicator};
    int[] tabValueIds = {R.id.video_detail_tab_want_this_tvValue,
            R.id.video_detail_tab_is_reading_tvValue,
            R.id.video_detail_tab_has_read_tvValue,
            R.id.video_detail_tab_comments_tvValue};
    int[] tabCaptionIds = {
            R.id.video_detail_tab_want_this_tvCaption,
            R.id.video_detail_tab_is_reading_tvCaption,
            R.id.video_detail_tab_has_read_tvCaption,
            R.id.video_detail_tab_comments_tvCaption};
    int[] inactiveIndicatorIds = {
            R.id.video_detail_tab_want_this_inactive_indicator,
            R.id.video_detail_tab_is_reading_inactive_indicator,
            R.id.video_detail_tab_has_read_inactive_indicator,
            R.id.video_detail_tab_comments_inactive_indicator};
    /**
     * This code is used by donate and getBook, while loginFirst uses
     * ZalvivioApp.LOGIN_REQUEST_CODE. onActivityResult acts on neither.
     */
    int LOGIN_REQUEST_CODE = 123;
    /**
     * Playback position and total length in milliseconds, shared by the ticker, play, forward and
     * rewind; they are cast to int or long where the media and TimeUnit calls need them.
     */
    private double startTime = 0;
    private double finalTime = 0;
    /**
     * Created with the activity on the main thread; it runs updateSeekBarTimeVideo, and its
     * pending callbacks are removed in back, onBackPressed and onDestroy.
     */
    private Handler durationHandler = new Handler();
    private int forwardTime = 5000; // 5000 milliseconds
    private int backwardTime = 5000; // 5000 milliseconds
    /**
     * Mirrors the VideoView position into the seek bar and the elapsed-time label, then reposts
     * itself after 100 ms. Example: at 125000 ms, toMinutes gives 2 and 125 seconds minus 120
     * leaves 5, so the label reads "2 : 5"; seconds are not zero-padded.
     */
    private Runnable updateSeekBarTimeVideo = new Runnable() {
        public void run() {
            // get current position
            startTime = videoView.getCurrentPosition();
            // set seekbar progress
            seekBar.setProgress((int) startTime);

            // show elapsed time
            tvTimePlay.setText(String.format("%d : %d",
                    TimeUnit.MILLISECONDS.toMinutes((long) startTime),
                    TimeUnit.MILLISECONDS.toSeconds((long) startTime) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
                                    .toMinutes((long) startTime))));

            // Only an exact match with the duration recorded in play swaps back to the play
            // button; the completion listener set in initView covers the usual end of playback.
            if (startTime == finalTime) {
                ibPlay.setVisibility(View.VISIBLE);
                ibPause.setVisibility(View.GONE);
            }

            // repeat yourself that again in 100 miliseconds
            durationHandler.postDelayed(this, 100);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initBook must run before initView, because initView reads fromWhere to choose the
        // starting tab. Both must finish before setBookStatus and the requests, which read the
        // book id and touch the views.
        super.onCreate(savedInstanceState);
        app = (ZalvivioApp) getApplication();
        mContext = this;
        setContentView(R.layout.video_detail);
        // The receiver is created here but registered only in onResume.
        receiver = new UpdateBookStatusReceiver();
        initBook(savedInstanceState);
        initView();
        // setBookStatus may start the ownership request, and detailBook starts the full record
        // fetch; the two responses can arrive in either order.
        setBookStatus();
        detailBook();
        hlvRecommended.setFocusable(false);
        getRecommendedBooks();
        scroll.smoothScrollTo(0, 0);
        detailBook();
    }

    /**
     * Looks up every view, wires the click and touch listeners and picks the starting tab. Because
     * it reads fromWhere, initBook has to run first.
     */
    void initView() {
        toolbar = findViewById(R.id.video_detail_toolbar);
        scroll = findViewById(R.id.video_detail_scroll);
        layout = findViewById(R.id.video_detail_layout);
        panelInfo = findViewById(R.id.video_detail_panelInfo);
        panelButton = findViewById(R.id.video_detail_panelButton);
        panelButton2 = findViewById(R.id.video_detail_panelButton2);
        panelTabs = findViewById(R.id.video_detail_library_fragment_tabs);
        progressBar = findViewById(R.id.video_detail_progress_bar);
        ratingBar = findViewById(R.id.video_detail_rating);
        // Tints the third layer of the rating bar's LayerDrawable, the progress layer that draws
        // the filled stars in a standard rating bar.
        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
        stars.getDrawable(2).setColorFilter(Color.parseColor("#ffcd44"), PorterDuff.Mode.SRC_ATOP);

        tvTitle = findViewById(R.id.video_detail_tvTitle);
        tvAuthor = findViewById(R.id.video_detail_tvAuthor);
        tvSize = findViewById(R.id.video_detail_tvSize);
        tvPages = findViewById(R.id.video_detail_tvPages);
        tvPublisher = findViewById(R.id.video_detail_tvPublisher);
        tvISBN = findViewById(R.id.video_detail_tvISBN);
        tvDate = findViewById(R.id.video_detail_tvPublicationDate);
        tvSynopsis = findViewById(R.id.video_detail_tvSynopsis);
        tabWantThis = findViewById(R.id.video_detail_tab_want_this);
        tabIsReading = findViewById(R.id.video_detail_tab_is_reading);
        tabHasRead = findViewById(R.id.video_detail_tab_has_read);
        tabComments = findViewById(R.id.video_detail_tab_comments);
        tvTotalWant = findViewById(R.id.video_detail_tab_want_this_tvValue);
        tvTotalReading = findViewById(R.id.video_detail_tab_is_reading_tvValue);
        tvTotalHasRead = findViewById(R.id.video_detail_tab_has_read_tvValue);
        tvTotalComments = findViewById(R.id.video_detail_tab_comments_tvValue);

        btnTotalWant = findViewById(R.id.video_detail_new_btnTotalWant);
        btnTotalReads = findViewById(R.id.video_detail_new_btnTotalReads);
        btnTotalReviews = findViewById(R.id.video_detail_new_btnTotalReviews);

        tvTotalQueues = findViewById(R.id.video_detail_new_tvTotalWant);
        tvTotalReads = findViewById(R.id.video_detail_new_tvTotalReads);
        tvTotalReviews = findViewById(R.id.video_detail_new_tvTotalReviews);

        vGetVideo = findViewById(R.id.video_detail_vGetVideo);
        tvGetVideo = findViewById(R.id.video_detail_tvGetVideo);
        vDonate = findViewById(R.id.video_detail_vDonate);
        tvDonate = findViewById(R.id.video_detail_tvDonate);

        panelExpired = findViewById(R.id.video_detail_panelExpired);
        tvExpired = findViewById(R.id.video_detail_tvExpiredIn);

        vPoint = findViewById(R.id.video_detail_vPoint);
        tvAvailableCopy = findViewById(R.id.video_detail_tvPoint);
        tvTotalCopy = findViewById(R.id.video_detail_tvTotalCopy);

        vDonators = findViewById(R.id.video_detail_vDonators);

        // Called after toolbar and the panels are found, since its layout listeners attach to
        // those views.
        getDimensions();

        ratingBar.setOnTouchListener(this);
        tvRecBooks = findViewById(R.id.video_detail_new_recBooks);

        btnTotalWant.setOnClickListener(this);
        btnTotalReads.setOnClickListener(this);
        btnTotalReviews.setOnClickListener(this);

        // Opening from a review starts on the comments tab, index 3; any other origin starts on
        // want-this, index 0.
        if (this.fromWhere != BookDetail.FROM_REVIEW) {
            app.setActiveTab(this, 0, activeIndicatorIds, tabValueIds, tabCaptionIds, inactiveIndicatorIds);
        } else {
            app.setActiveTab(this, 3, activeIndicatorIds, tabValueIds, tabCaptionIds, inactiveIndicatorIds);
        }

        hlvRecommended = findViewById(R.id.video_detail_new_hlistRecommendedBooks);
        hlvRecommended.setFocusable(false);
        // The adapter starts empty; getRecommendedBooks adds items to it when its response
        // arrives.
        recBookAdapter = new BookAdapter(mContext, R.layout.book_item_xlarge_no_title, BookFragment.RECOMMENDED_BOOKS, 3);
        hlvRecommended.setAdapter(recBookAdapter);
        hlvRecommended.setOnItemClickListener(this);

        seekBar = findViewById(R.id.video_detail_seekBar);
        tvPlay = findViewById(R.id.video_detail_tvPlay);
        tvTitleVideo = findViewById(R.id.video_detail_tvTitleVideo);
        ibPlay = findViewById(R.id.video_detail_ibPlay);
        ibPause = findViewById(R.id.video_detail_ibPause);
        ibFastForward = findViewById(R.id.video_detail_ibFastForward);
        ibFastRewind = findViewById(R.id.video_detail_ibFastRewind);
        tvTimePlay = findViewById(R.id.video_detail_tvTimePlay);
        tvTimeDuration = findViewById(R.id.video_detail_tvDuration);
        ivThumbnail = findViewById(R.id.video_detail_ivThumbnail);
        vMediaControllerCenter = findViewById(R.id.video_detail_vMediaControllerCenter);
        vMediaControllerBottom = findViewById(R.id.video_detail_vMediaControllerBottom);
        vBlackVideo = findViewById(R.id.video_detail_vBlackVideo);
        tvTitleToolbar = findViewById(R.id.video_detail_tvTitleToolbar);
        vToolBar = findViewById(R.id.video_detail_toolbar);
        vFooter = findViewById(R.id.video_detail_footer);
        ibFullScreen = findViewById(R.id.video_detail_ibFullScreen);
        ibFullScreen.setOnClickListener(this);
        videoView = findViewById(R.id.video_detail_videoView);
        // A tap on the video shows the title and both control bars, and a delayed runnable hides
        // them again.
        videoView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                app.log(this, "Click Video...");
                tvTitleVideo.setVisibility(View.VISIBLE);
                vMediaControllerCenter.setVisibility(View.VISIBLE);
                vMediaControllerBottom.setVisibility(View.VISIBLE);

                // Each touch posts its own hide 3000 ms later on a new Handler, and earlier posts
                // are not cancelled, so the controls disappear 3 s after the earliest pending
                // touch.
                new android.os.Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tvTitleVideo.setVisibility(View.GONE);
                        vMediaControllerCenter.setVisibility(View.GONE);
                        vMediaControllerBottom.setVisibility(View.GONE);
                    }
                }, 3000);
                // Returning true consumes the touch, so the VideoView's own touch handling does
                // not run.
                return true;
            }
        });

        // At the end of playback the play button comes back and pause is hidden, ready for another
        // play.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                ibPlay.setVisibility(View.VISIBLE);
                ibPause.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores what initBook needs to rebuild the screen after recreation: the flags, the chosen
        // library, the origin and each non-null part of bookItem under the BookItem keys. Anything
        // else comes back from detailBook, which onCreate runs again.
        outState.putBoolean(BookDetail.BUNDLE_PARAM_IS_EPUSTAKA_BOOK, isEpustakaBook);
        outState.putParcelable("elibrary", elibrary);
        outState.putBoolean("isMember", isMember);
        outState.putBoolean("isExpired", isExpired);
        outState.putBoolean(BookDetail.BUNDLE_PARAM_IS_FROM_CURRENT_TAB, isOpenFromCurrentTab);
        outState.putInt(BookDetail.BUNDLE_PARAM_FROM_WHERE, fromWhere);

        // The book is written unconditionally, and initBook reads it back without a containsKey
        // check.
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

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // One receiver is registered under three separate filters, one per action.
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out, and onPause's single
        // unregisterReceiver call removes all three registrations.
        IntentFilter intentFilter = new IntentFilter(ZalvivioApp.ACTION_UPDATE_BOOK_STATUS);
        IntentFilter filProgress = new IntentFilter(ZalvivioApp.ACTION_DOWNLOAD_PROGRESS);
        IntentFilter filCannotStart = new IntentFilter(ZalvivioApp.ACTION_DOWNLOAD_CANNOT_START);
        registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        registerReceiver(receiver, filProgress, Context.RECEIVER_NOT_EXPORTED);
        registerReceiver(receiver, filCannotStart, Context.RECEIVER_NOT_EXPORTED);
        // The screen name uses whatever title bookItem holds at this moment; for a link it may be
        // only the bare id until detailBook answers.
        app.reportScreen("Book.LookInside." + bookItem.getBook().getTitle());
    }

    @Override
    protected void onStart() {
        super.onStart();
        scroll.fullScroll(View.FOCUS_UP);
        // The first onStart follows onCreate, which has already fetched details, so it only sets
        // the flag; each later start, such as returning from login, a borrow or the library
        // chooser, reloads the details.
        if (accessOnStart) {
            detailBook();
        } else {
            accessOnStart = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; broadcasts sent while the screen is paused are
        // not seen.
        unregisterReceiver(receiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        durationHandler.removeCallbacks(updateSeekBarTimeVideo);
    }

    /**
     * Handler for the toolbar back view. When the screen was opened by an ACTION_VIEW intent it
     * goes to the app's home through goHome instead of finishing.
     */
    public void back(View view) {
        if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
            app.goHome(VideoDetail.this);
        } else {
            // The ticker reposts itself forever until removeCallbacks stops it here, in
            // onBackPressed or in onDestroy. It must be cancelled before the activity goes away,
            // or it keeps touching the views of a finished screen.
            durationHandler.removeCallbacks(updateSeekBarTimeVideo);
            // The positions are cleared along with the ticker so that forward and rewind start
            // their arithmetic from zero.
            startTime = 0;
            finalTime = 0;

            this.finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The system back path stops the ticker and clears the positions the same way as back.
        super.onBackPressed();
        durationHandler.removeCallbacks(updateSeekBarTimeVideo);
        startTime = 0;
        finalTime = 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            app.log(this, requestCode + " ; " + resultCode + " ; " + data.toString());
        } else {
            app.log(this, requestCode + " ; " + resultCode + " ; ");
        }

        // Only the library chooser result is acted on. On RESULT_OK the title becomes a library
        // title for the chosen library, and isMember(true) starts the chain that ends in a sign-up
        // prompt, a renewal prompt, a borrow or a queue. data is read without a null check here,
        // so the chooser must return extras with library_id and elibrary.
        if (requestCode == BookDetail.REQUEST_CHOOSE_LIBRARY) {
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
     * Picks the start-up source in this order: a saved state bundle, a bundle built here for an
     * ACTION_VIEW link, or the launching intent's extras. Launch extras must carry bookId and
     * extension; a saved state rebuilds bookItem from the parcelable parts written by
     * onSaveInstanceState.
     */
    void initBook(Bundle savedInstanceState) {
        Bundle data = null;
        if (savedInstanceState != null) {
            data = savedInstanceState;
        } else if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
            data = new Bundle();
            data.putBoolean(BookDetail.BUNDLE_PARAM_IS_EPUSTAKA_BOOK, false);
            data.putBoolean(BookDetail.BUNDLE_PARAM_IS_FROM_CURRENT_TAB, false);
            data.putInt(BookDetail.BUNDLE_PARAM_FROM_WHERE, BookDetail.FROM_LIBRARY_PAGE);
        } else {
            data = getIntent().getExtras();
        }

        isEpustakaBook = data.getBoolean(BookDetail.BUNDLE_PARAM_IS_EPUSTAKA_BOOK);
        // A library title needs the elibrary parcelable, and libraryId is taken from it.
        if (isEpustakaBook) {
            elibrary = data.getParcelable("elibrary");
            isMember = data.getBoolean("isMember");
            isExpired = data.getBoolean("isExpired");
            libraryId = elibrary.getLibrary().getId();
        }
        isOpenFromCurrentTab = data.getBoolean(BookDetail.BUNDLE_PARAM_IS_FROM_CURRENT_TAB);
        // When the screen was opened from the current tab fromWhere keeps its default, and
        // setBookStatus treats the title as already in the collection.
        if (!isOpenFromCurrentTab) {
            fromWhere = data.getInt(BookDetail.BUNDLE_PARAM_FROM_WHERE);
        }
        if (savedInstanceState != null) {
            bookItem = new BookItem();
            bookItem.setBook((Book) data.getParcelable(BookItem.BOOK));
            if (data.containsKey(BookItem.STATISTIC)) {
                bookItem.setStatistic((Statistic) data.getParcelable(BookItem.STATISTIC));
            }
            if (data.containsKey(BookItem.STORE)) {
                bookItem.setStore((Store) data.getParcelable(BookItem.STORE));
            }
            if (data.containsKey(BookItem.PUBLISHER)) {
                bookItem.setPublisher((Publisher) data.getParcelable(BookItem.PUBLISHER));
            }
            if (data.containsKey(BookItem.ITEM)) {
                bookItem.setItem((Item) data.getParcelable(BookItem.ITEM));
            }
        } else {
            if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
                // For a link the last URL path segment is taken as the numeric id; a link ending
                // in /1234 gives 1234.
                String path = getIntent().getData().getLastPathSegment();
                if (path.contains("/")) {
                    path.replace("/", "");
                }
                int bookId = 0;
                // A segment that does not parse leaves bookId at 0, and the stack trace is
                // printed.
                try {
                    bookId = Integer.parseInt(path);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                bookItem = new BookItem();
                Book book = new Book();
                book.setId(bookId);
                bookItem.setBook(book);
            } else {
                // From another screen only the id and extension are known; title, statistics and
                // the rest arrive with detailBook.
                bookItem = new BookItem();
                Book book = new Book();
                book.setId(data.getLong("bookId"));
                book.setExtension(data.getString("extension"));
                bookItem.setBook(book);
            }
        }
    }

    @Override
    public void onAlertDialogAction(int action) {
        // showNotMemberAlert raises its alert with ACTION_SIGNUP_MEMBER, so its button opens the
        // join password dialog; alerts raised with other actions, such as the rate failure alert,
        // do nothing here.
        if (action == BookDetail.ACTION_SIGNUP_MEMBER) {
            onSignupRegular();
        }
    }

    @Override
    public void onConfirmBorrow() {
        // Reached from ConfirmBorrow, which addToCollection shows when the server answers
        // request_confirm; the same borrow is sent again, now with confirm=1.
        confirmBorrow = true;
        addToCollection(BookDetail.ADD_TO_COLLECTION_BORROW);
    }

    @Override
    public void onConfirmDialogOk(int action, long id, int position) {
        // The queue confirmation from queueBook passes the book id as id; only ACTION_QUEUE is
        // acted on.
        if (action == BookDetail.ACTION_QUEUE) {
            goQueue(id);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A recommended title opens its own detail screen as if it came from the library page,
        // using the id and extension from the adapter item.
        app.openBookDetail(mContext, recBookAdapter.getItem(position).getBook().getId(),
                recBookAdapter.getItem(position).getBook().getExtension(), false, BookDetail.FROM_LIBRARY_PAGE);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the tab indicators in step with the pager page, using the same index scheme as the
        // id arrays.
        app.setActiveTab(this, position, activeIndicatorIds, tabValueIds, tabCaptionIds, inactiveIndicatorIds);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onTaskCompleted(String outPath) {
        // Receives an output path through ZalvivioApp.OnTaskCompletedListener, keeps it in
        // pathFile and loads it into the VideoView.
        app.log(this, "Path : " + outPath);
        pathFile = outPath;
        playVideo(pathFile);
    }

    @Override
    public void onConfirm(int action, String inputText) {
        // Callback from PasswordDialog. action is ACTION_SIGNUP_MEMBER when opened by
        // onSignupRegular or ACTION_EXTEND_MEMBERSHIP when opened by onExtendsMembership, and it
        // selects the endpoint below.
        JSONObject param = new JSONObject();
        try {
            param.put("access_token", app.getToken());
            param.put("password", inputText);
            param.put("library_id", libraryId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Joins (ACTION_SIGNUP_MEMBER) or extends the membership, then isExpired borrows or queues.
        app.getRequestQueue().add(new JsonObjectRequest(Request.Method.POST, app.getBaseUrl()
                + (action == BookDetail.ACTION_SIGNUP_MEMBER ? API.STUDENT_SIGN_UP_POST : API.STUDENT_EXTEND_MEMBERSHIP_POST),
                param, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ResponseParser parser = new ResponseParser(mContext, response);
                // On success the user counts as a member and this activity's result becomes
                // RESULT_OK for the screen that started it. The request is built with a null error
                // listener, so a network failure shows nothing.
                if (parser.getStatusCode() == API.RESPONSE.SUCCESS) {
                    isMember = true;
                    setResult(RESULT_OK);
                    isExpired();
                } else {
                    app.shortToast(parser.getErrorMessageString());
                }
            }
        }, null));
    }

    @Override
    public void onScrollUpReview() {
    }

    @Override
    public void onScrollDownReview() {
    }

    @Override
    public void onRefreshComments(int totalComments) {
    }

    @Override
    public void onChooseQueue() {
        // From QueueOrChooseLibDialog: queue at the current library even though another library
        // has copies.
        queueBook(libraryId, bookItem.getBook().getId());
    }

    @Override
    public void onChooseAnotherLibrary() {
        // From QueueOrChooseLibDialog: open the library chooser, whose result is handled in
        // onActivityResult.
        showLibraryChoice();
    }

    @Override
    public void doRate(int stars) {
        // RateDialog reports the chosen stars here, and rateBook posts them.
        rateBook(stars);
    }

    @Override
    public void onNetworkConnectionChanged(boolean connected) {
    }

    @Override
    public void onLoadMore() {
    }

    @Override
    public void onUserAdapterAdd(int whichUser) {
    }

    @Override
    public void onUserAdapterRemoved(int whichUser) {
    }

    @Override
    public void onLastItem(int accountId) {
    }

    @Override
    public void onRefreshReviews(int totalReviews) {
        // Keeps the comments tab count in step with the reviews list.
        tvTotalComments.setText(String.valueOf(totalReviews));
    }

    @Override
    public void onConfirmDialogCancel() {
    }

    /**
     * Opens the password dialog with the join action; the entered password comes back through
     * onConfirm.
     */
    public void onSignupRegular() {
        PasswordDialog dialog = new PasswordDialog();
        dialog.setListener(this);
        Bundle bundle = new Bundle();
        bundle.putString(PasswordDialog.TITLE, getResources().getString(R.string.join_epustaka));
        bundle.putInt(PasswordDialog.ACTION, BookDetail.ACTION_SIGNUP_MEMBER);
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), "signup");
    }

    public void donate(View view) {
        // A logged-in user goes to DonationAct with the whole bookItem as an extra.
        if (app.isLoggedIn()) {
            Intent i = new Intent(this, DonationAct.class);
            i.putExtra("bookItem", bookItem);
            startActivity(i);
        } else {
            startActivityForResult(new Intent(this, LoginActivity.class), LOGIN_REQUEST_CODE);
        }
    }

    @Override
    public void onDoneLoadingUser(int totalUsers, int target) {
        // Maps each load target to its label: want-this and has-read update the tab values, while
        // the borrow target updates the tvTotalReads counter.
        if (target == UserActionFragment.LOAD_USER_WANT_THIS) {
            tvTotalWant.setText(String.valueOf(totalUsers));
        } else if (target == UserActionFragment.LOAD_USER_BORROW_THIS) {
            tvTotalReads.setText(String.valueOf(totalUsers));
        } else if (target == UserActionFragment.LOAD_USER_HAS_READ_THIS) {
            tvTotalHasRead.setText(String.valueOf(totalUsers));
        }
    }

    @Override
    public void onClose() {
        // Sends the user to the app's landing page through showLandingPage.
        app.showLandingPage(mContext);
    }

    /**
     * Called when a broadcast says this title's status changed. If the file named by the item's
     * out path is present, the title is opened with openBook, the get button is hidden and the
     * custom controls and VideoView are enabled; otherwise nothing changes.
     */
    public void updateBookAfterDownload() {
        if (app.isAlreadyDownloaded(bookItem.getItem().getOut())) {
            app.openBook(
                    this,
                    bookItem.getItem().getLibraryId(),
                    app.getActiveUser().getId(),
                    bookItem.getBook().getId(),
                    bookItem.getBook().getTitle(),
                    bookItem.getItem().getOut(),
                    bookItem.getBook().getCover(),
                    bookItem.getBook().getExtension(),
                    bookItem.getItem().getSecurityVersion(),
                    bookItem.getItem().getPass(),
                    bookItem.getAuthors(),
                    bookItem.getBook().getUrlProfile());
            vGetVideo.setVisibility(View.GONE);
            // The label, background and enabled state are still set while the view is hidden, so
            // if it is shown again it reads Play and is clickable.
            tvGetVideo.setText(getResources().getString(R.string.play));
            vGetVideo.setBackgroundResource(R.drawable.selector_green_button);
            vGetVideo.setClickable(true);
            vGetVideo.setEnabled(true);
            vGetVideo.invalidate();

            vMediaControllerCenter.setVisibility(View.VISIBLE);
            vMediaControllerBottom.setVisibility(View.VISIBLE);
            videoView.setEnabled(true);
        }
    }

    void updateBookProgressDownload(float progress) {
        // progress is a fraction from 0 to 1. Example: 0.375 becomes Math.round(37.5) = 38, so the
        // button reads the wait text followed by "38 %". The button stays disabled until
        // updateBookAfterDownload.
        tvGetVideo.setText(getResources().getString(R.string.wait) + " " + Math.round(progress * 100) + " %");
        vGetVideo.setEnabled(false);
        vGetVideo.setClickable(false);
        vGetVideo.invalidate();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The current orientation decides the direction. Portrait switches to landscape full
            // screen and hides the toolbar, footer and scroll content, leaving the video area; any
            // other orientation restores portrait and shows them again.
            case R.id.video_detail_ibFullScreen:
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    vToolBar.setVisibility(View.GONE);
                    vFooter.setVisibility(View.GONE);
                    scroll.setVisibility(View.GONE);
                    ibFullScreen.setImageResource(R.drawable.ic_fullscreen_exit);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    vToolBar.setVisibility(View.VISIBLE);
                    vFooter.setVisibility(View.VISIBLE);
                    scroll.setVisibility(View.VISIBLE);
                    ibFullScreen.setImageResource(R.drawable.ic_fullscreen);
                }
                break;
            // The counter buttons open UserActionActivity with the book id under "key". The queue
            // and borrow lists need a login; the reviews list does not.
            case R.id.video_detail_new_btnTotalWant:
                if (app.isLoggedIn()) {
                    Intent wantIntent = new Intent(mContext, UserActionActivity.class);
                    Bundle wantData = new Bundle();
                    wantData.putInt(UserActionFragment.BUNDLE_PARAM_LOAD_WHAT, UserActionFragment.LOAD_USER_QUEUE_THIS);
                    wantData.putLong("key", bookItem.getBook().getId());
                    wantIntent.putExtra("data", wantData);
                    startActivity(wantIntent);
                } else {
                    loginFirst();
                }
                break;
            case R.id.video_detail_new_btnTotalReads:
                if (app.isLoggedIn()) {
                    Intent readsIntent = new Intent(mContext, UserActionActivity.class);
                    Bundle readsData = new Bundle();
                    readsData.putInt(UserActionFragment.BUNDLE_PARAM_LOAD_WHAT, UserActionFragment.LOAD_USER_BORROW_THIS);
                    readsData.putLong("key", bookItem.getBook().getId());
                    readsIntent.putExtra("data", readsData);
                    startActivity(readsIntent);
                } else {
                    loginFirst();
                }
                break;
            case R.id.video_detail_new_btnTotalReviews:
                Intent reviewsIntent = new Intent(mContext, ReviewActivity.class);
                Bundle reviewsData = new Bundle();
                reviewsData.putLong("bookid", bookItem.getBook().getId());
                reviewsIntent.putExtra("data", reviewsData);
                startActivity(reviewsIntent);
        }
    }

    void loginFirst() {
        startActivityForResult(new Intent(this, LoginActivity.class), ZalvivioApp.LOGIN_REQUEST_CODE);
    }

    /**
     * Reached from onTouch on the rating bar once the user is logged in.
     */
    public void showRateDialog(View view) {
        RateDialog dialog = new RateDialog();
        dialog.show(getSupportFragmentManager(), "rate");
    }

    /**
     * A tap on the rating bar opens the rate dialog, or login when logged out, once on its
     * ACTION_UP. It returns false so the bar still handles the touch itself. For other views it
     * only records the start and end y of a gesture.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.video_detail_rating) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (app.isLoggedIn()) {
                    showRateDialog(v);
                } else {
                    loginFirst();
                }
            }
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                app.log(this, "DOWN");
                yStart = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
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
        }
        return false;
    }

    /**
     * Handler of the main get button. A title in the collection is either already downloaded, in
     * which case the button is hidden, or is sent to downloadBook. Otherwise a library title goes
     * through the membership state cached in isMember and isExpired, and any other title opens the
     * library chooser. Logged-out users are sent to login.
     */
    public void getBook(View view) {
        if (app.isLoggedIn()) {
            if (bookStatus == BookDetail.STATUS_COLLECTION) {
                // In the collection state bookItem must carry an Item with its out path, set by
                // isThisMyBook or parsed by detailBook.
                if (app.isAlreadyDownloaded(bookItem.getItem().getOut())) {
                    vGetVideo.setVisibility(View.GONE);
                } else {
                    downloadBook();
                }
            } else if (bookStatus == BookDetail.STATUS_NOT_COLLECTION) {
                if (isEpustakaBook) {
                    if (!isMember) {
                        showNotMemberAlert();
                    } else if (isMember && isExpired) {
                        onExtendsMembership();
                    } else if (isMember && !isExpired) {
                        // getAvailableCopy counts copies at the chosen library. Example: the
                        // chosen library has 0 copies but the title's overall count is 3, so the
                        // user may queue here or pick another library; with 0 overall the queue
                        // prompt opens directly.
                        if (getAvailableCopy() > 0) {
                            addToCollection(BookDetail.ADD_TO_COLLECTION_BORROW);
                        } else {
                            if (bookItem.getBook().getAvailableCopy() > 0) {
                                new QueueOrChooseLibDialog().show(getSupportFragmentManager(), "queue-or-choose-lib");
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
            startActivityForResult(new Intent(this, LoginActivity.class), LOGIN_REQUEST_CODE);
        }
    }

    /**
     * Sets the first ownership state from the screen that opened this one. Library, search, review
     * and notification origins ask the server through isThisMyBook when logged in. Shelf origins
     * start as not in the collection, then either open the title at once if its file is
     * downloaded, or hide the controls and ask the server.
     */
    void setBookStatus() {
        app.log(this, "From Shelf : " + fromWhere);
        if (isOpenFromCurrentTab) {
            bookStatus = BookDetail.STATUS_COLLECTION;
        } else {
            if (fromWhere == BookDetail.FROM_LIBRARY_PAGE || fromWhere == BookDetail.FROM_SEARCH_PAGE
                    || fromWhere == BookDetail.FROM_REVIEW || fromWhere == BookDetail.FROM_NOTIFICATIONS) {
                if (app.isLoggedIn()) {
                    isThisMyBook(false);
                }
            } else if (fromWhere == BookDetail.FROM_SHELF_PAGE_WANT_TAB
                    || fromWhere == BookDetail.FROM_SHELF_PAGE_HISTORY_TAB || fromWhere == BookDetail.FROM_SHELF_PAGE) {
                bookStatus = BookDetail.STATUS_NOT_COLLECTION;
                if (app.isLoggedIn()) {
                    if (bookItem.getItem() != null) {
                        if (app.isAlreadyDownloaded(bookItem.getItem().getOut())) {
                            app.openBook(
                                    this,
                                    bookItem.getItem().getLibraryId(),
                                    app.getActiveUser().getId(),
                                    bookItem.getBook().getId(),
                                    bookItem.getBook().getTitle(),
                                    bookItem.getItem().getOut(),
                                    bookItem.getBook().getCover(),
                                    bookItem.getBook().getExtension(),
                                    bookItem.getItem().getSecurityVersion(),
                                    bookItem.getItem().getPass(),
                                    bookItem.getAuthors(),
                                    bookItem.getBook().getUrlProfile());
                            vGetVideo.setVisibility(View.GONE);
                        } else {
                            vMediaControllerCenter.setVisibility(View.GONE);
                            vMediaControllerBottom.setVisibility(View.GONE);
                            isThisMyBook(false);
                        }
                    } else {
                        vMediaControllerCenter.setVisibility(View.GONE);
                        vMediaControllerBottom.setVisibility(View.GONE);
                        isThisMyBook(false);
                    }
                }
            } else {
                // An origin outside these lists only shows a toast and leaves bookStatus at its
                // current value.
                app.shortToast("Unknown from where");
            }
        }
    }

    /**
     * Asks the server whether the user holds this title. On yes it stores an Item with out and
     * pass, marks the collection state, and either opens the downloaded file or shows Download
     * with the player disabled. On no it marks the title as not in the collection and disables the
     * player. isDownload=true, as passed after a successful borrow, then starts downloadBook.
     */
    public void isThisMyBook(final boolean isDownload) {
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject meta = response.getJSONObject(API.RESPONSE.META);
                    int code = meta.getInt(API.RESPONSE.CODE);
                    if (code == API.RESPONSE.SUCCESS) {
                        JSONObject data = response.getJSONObject(API.RESPONSE.DATA);
                        boolean hasBook = false;
                        // has_book may come as the string "true" or as a JSON boolean; either
                        // counts as yes.
                        if (data.getString("has_book").equalsIgnoreCase("true") || data.getBoolean("has_book")) {
                            hasBook = true;
                        }
                        if (hasBook) {
                            final String out = data.getString("out");
                            String pass = data.getString("pass");
                            Item item = new Item();
                            item.setOut(out);
                            item.setPass(pass);
                            bookItem.setItem(item);
                            bookStatus = BookDetail.STATUS_COLLECTION;
                            app.log(this, item.getOut());

                            if (app.isAlreadyDownloaded(item.getOut())) {
                                app.openBook(VideoDetail.this, bookItem.getItem().getLibraryId(),
                                        app.getActiveUser().getId(), bookItem.getBook().getId(),
                                        bookItem.getBook().getTitle(), bookItem.getItem().getOut(),
                                        bookItem.getBook().getCover(), bookItem.getBook().getExtension(),
                                        bookItem.getItem().getSecurityVersion(), bookItem.getItem().getPass(), bookItem.getAuthors(),
                                        bookItem.getBook().getUrlProfile());
                                vGetVideo.setVisibility(View.GONE);

                                vMediaControllerCenter.setVisibility(View.VISIBLE);
                                vMediaControllerBottom.setVisibility(View.VISIBLE);
                                videoView.setEnabled(true);


                            } else {
                                vGetVideo.setVisibility(View.VISIBLE);
                                tvGetVideo.setText(getResources().getString(R.string.download));

                                vMediaControllerCenter.setVisibility(View.GONE);
                                vMediaControllerBottom.setVisibility(View.GONE);
                                videoView.setEnabled(false);
                            }

                        } else {
                            bookStatus = BookDetail.STATUS_NOT_COLLECTION;

                            vMediaControllerCenter.setVisibility(View.GONE);
                            vMediaControllerBottom.setVisibility(View.GONE);
                            videoView.setEnabled(false);
                        }
                        if (isDownload) {
                            downloadBook();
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
                // A timeout resends the same check with the same flag; other errors are dropped
                // without a message.
                if (error instanceof TimeoutError) {
                    isThisMyBook(isDownload);
                }
            }
        };

        Request<JSONObject> request = new JsonObjectRequest(
                app.getBaseUrl() + API.BOOKS_HAS_BOOK_GET + "?access_token=" + app.getSharedPreferences().getString("access_token", "") + "&book_id=" + bookItem.getBook().getId(),
                null, successListener, errorListener);
        request.setTag("is-this-my-book");
        app.getRequestQueue().add(request);
    }

    private void downloadBook() {
        // Only out paths ending in .zip go to DownloadService, with title, out and bookId extras;
        // bookId is what UpdateBookStatusReceiver compares to pick this title's broadcasts. Any
        // other path shows a toast asking the user to report the link.
        if (bookItem.getItem().getOut().endsWith(".zip")) {
            Intent intent = new Intent(mContext, DownloadService.class);
            intent.putExtra("title", bookItem.getBook().getTitle());
            intent.putExtra("out", bookItem.getItem().getOut());
            intent.putExtra("bookId", bookItem.getBook().getId());
            app.log(this, "download " + bookItem.getItem().getOut());
            startService(intent);
        } else {
            app.shortToast("Link is not valid, please report it to " + getResources().getString(R.string.ilibrary_label) + " Customer Service");
        }
    }

    /**
     * Fills the horizontal list with similar titles. Each entry of data.Book becomes a BookItem
     * holding only the parsed Book; the caption is shown on any success, even when no books come
     * back, and errors are ignored.
     */
    void getRecommendedBooks() {
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ResponseParser parser = new ResponseParser(mContext, response);
                try {
                    boolean success = parser.getMeta().getInt("code") == API.RESPONSE.SUCCESS;
                    if (success) {
                        tvRecBooks.setVisibility(View.VISIBLE);
                        if (parser.getDataObject().has("Book")) {
                            JSONArray books = parser.getDataObject().getJSONArray("Book");
                            if (books.length() > 0) {
                                for (int i = 0; i < books.length(); i++) {
                                    // This local bookItem shadows the field, so the screen's own
                                    // bookItem is untouched by the loop.
                                    BookItem bookItem = new BookItem();
                                    bookItem.setBook(Book.parse(books.getJSONObject(i)));
                                    recBookAdapter.add(bookItem);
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
        Request<JSONObject> recommendedRequest = new JsonObjectRequest(app.getBaseUrl() + API.BOOKS_RECOMMENDED_SIMILAR + "?access_token=" + app.getToken() +
                "&client_id=" + API.ANDROID_CLIENT_ID + "&per_page=" + app.PER_PAGE +
                "&book_id=" + bookItem.getBook().getId(), null, successListener, errorListener);
        app.getRequestQueue().add(recommendedRequest);
    }

    /**
     * Loads the full record and shows the progress bar until an answer or error arrives. On
     * success the bookItem field is replaced by a newly parsed object; this code does not carry
     * over an Item set earlier by isThisMyBook or initBook.
     */
    void detailBook() {
        progressBar.setVisibility(View.VISIBLE);
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.log(this, response.toString());
                try {
                    JSONObject meta = response.getJSONObject(API.RESPONSE.META);
                    int code = meta.getInt(API.RESPONSE.CODE);
                    if (code == API.RESPONSE.SUCCESS) {
                        JSONObject data = response.getJSONObject(API.RESPONSE.DATA);
                        bookItem = BookItem.parse(data);
                        // finalUpdateLayout sets the button label from bookStatus as it stands
                        // when this response arrives, before setContent fills the rest.
                        finalUpdateLayout();

                        try {
                            // A promotion dialog is shown only when the response has a promotion
                            // with a non-empty value; its value, background and end strings are
                            // passed as arguments.
                            if (bookItem.getDiscountPromotion() != null && bookItem.getDiscountPromotion().getValue().length() > 0) {
                                DiscountPromotionDialog discountPromotionDialog = new DiscountPromotionDialog();
                                Bundle bundle = new Bundle();
                                bundle.putString("value", bookItem.getDiscountPromotion().getValue());
                                bundle.putString("background", bookItem.getDiscountPromotion().getBackground());
                                bundle.putString("end", bookItem.getDiscountPromotion().getEnd());
                                discountPromotionDialog.setArguments(bundle);
                                discountPromotionDialog.show(getSupportFragmentManager(), "promo");
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

                        setContent();
                    }
                } catch (JSONException e) {
                    // A malformed or incomplete response is caught and printed, and the progress
                    // bar is hidden in every case below.
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                progressBar.setVisibility(View.GONE);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                // Only timeouts show a toast; other errors just hide the progress bar.
                if (error instanceof TimeoutError) {
                    app.shortToast(getResources().getString(R.string.error_when_load_book_detail) + app.getVolleyError(error));
                }
            }
        };
        Request<JSONObject> request = new JsonObjectRequest(app.getBaseUrl() + API.BOOKS_DETAIL_GET +
                "?access_token=" + app.getToken() + "&client_id=" + API.ANDROID_CLIENT_ID + "&book_id=" + bookItem.getBook().getId(),
                null, successListener, errorListener);
        request.setTag("book-detail");
        app.getRequestQueue().add(request);
    }

    /**
     * Sets the counters and the get button label. In the collection: Play for mp4 or mp3
     * extensions and Read otherwise when the file is present, else Download. Outside it: Borrow
     * when the chosen library has copies, else Queue.
     */
    void finalUpdateLayout() {
        vGetVideo.setClickable(true);
        vGetVideo.setBackgroundResource(R.drawable.selector_base_button);
        int totalWant = bookItem.getStatistic().getTotalQueues();
        int totalReads = bookItem.getStatistic().getTotalBorrow();
        int totalReviews = bookItem.getStatistic().getTotalReviews();
        tvTotalQueues.setText(String.valueOf(totalWant));
        tvTotalReads.setText(String.valueOf(totalReads));
        tvTotalReviews.setText(String.valueOf(totalReviews));

        if (bookStatus == BookDetail.STATUS_COLLECTION) {
            if (app.isAlreadyDownloaded(bookItem.getItem().getOut())) {
                if (bookItem.getBook().getExtension().endsWith("mp4") || bookItem.getBook().getExtension().endsWith("mp3")) {
                    tvGetVideo.setText(getResources().getString(R.string.play));
                } else {
                    tvGetVideo.setText(getResources().getString(R.string.read));
                }
                vGetVideo.setBackgroundResource(R.drawable.selector_green_button);
            } else {
                tvGetVideo.setText(getResources().getString(R.string.download));
            }
        } else {
            if (getAvailableCopy() > 0) {
                tvGetVideo.setText(getResources().getString(R.string.borrow));
            } else {
                tvGetVideo.setText(getResources().getString(R.string.queue));
            }
        }

        if (bookItem.getAuthors() != null && bookItem.getAuthors().size() > 0) {
            String[] authorNames = new String[bookItem.getAuthors().size()];
            int index = 0;
            for (Author author : bookItem.getAuthors()) {
                authorNames[index] = author.getName();
                index++;
            }
            // Arrays.toString wraps the names in brackets, and substring removes them: ["A", "B"]
            // gives "[A, B]" and then "A, B".
            String authors = Arrays.toString(authorNames);
            tvAuthor.setText(authors.substring(1, authors.length() - 1));
            tvAuthor.setTextColor(getResources().getColor(R.color.blue));
        } else {
            tvAuthor.setTextColor(getResources().getColor(R.color.black));
        }
    }

    /**
     * For a library title, returns the copy count of the library whose id equals libraryId.
     * Example: libraries 5 with 0 copies and 7 with 3 copies, libraryId 5, gives 0. With no
     * matching library, or for any other title, it falls back to the book's overall count.
     */
    int getAvailableCopy() {
        if (isEpustakaBook) {
            for (ELibrary elibrary : bookItem.getLibraries()) {
                if (elibrary.getLibrary().getId() == libraryId) {
                    return elibrary.getLibrary().getAvailableCopy();
                }
            }
        }
        return bookItem.getBook().getAvailableCopy();
    }

    /**
     * Fills the info panel from the parsed bookItem; statistics, publisher and item are each
     * optional and have their own fallbacks.
     */
    void setContent() {
        if (bookItem != null) {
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
            tvTitleVideo.setText(bookItem.getBook().getTitle());
            if (bookItem.getAuthors() != null && bookItem.getAuthors().size() > 0) {
                String[] authorNames = new String[bookItem.getAuthors().size()];
                int index = 0;
                for (Author author : bookItem.getAuthors()) {
                    authorNames[index] = author.getName();
                    index++;
                }
                String authors = Arrays.toString(authorNames);
                tvAuthor.setText(authors.substring(1, authors.length() - 1));
                tvAuthor.setTextColor(getResources().getColor(R.color.blue));
            } else if (bookItem.getBook().getAuthors() != null) {
                tvAuthor.setText(bookItem.getBook().getAuthors());
            } else {
                tvAuthor.setText("-");
            }
            tvSize.setText(bookItem.getBook().getSize());
            tvPages.setText(String.valueOf(bookItem.getBook().getPages()));
            app.log(this, bookItem.getBook().getPublishedDate() + " -> " + bookItem.getBook().getPublishedDate().indexOf("-"));
            // Only the part before the first dash is kept, so "2015-03-01" shows as 2015; a date
            // with no dash is shown whole.
            if (bookItem.getBook().getPublishedDate().indexOf("-") != -1) {
                tvDate.setText(bookItem.getBook().getPublishedDate() != null && bookItem.getBook().getPublishedDate().length() != 0 ?
                        bookItem.getBook().getPublishedDate().substring(0, bookItem.getBook().getPublishedDate().indexOf("-")) : "-");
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
            if (bookItem.getItem() != null) {
                // The expiry panel appears only when the item has a non-empty elapsed-time text.
                if (bookItem.getItem().getElapsedTime() != null && bookItem.getItem().getElapsedTime().length() > 0) {
                    panelExpired.setVisibility(View.VISIBLE);
                    tvExpired.setText(bookItem.getItem().getElapsedTime());
                } else {
                    panelExpired.setVisibility(View.GONE);
                }
            } else {
                panelExpired.setVisibility(View.GONE);
            }
            if (bookItem.getBook().getDescription() != null) {
                tvSynopsis.setText(Html.fromHtml(bookItem.getBook().getDescription()));
            } else {
                tvSynopsis.setText(getResources().getString(R.string.no_description));
            }
            // Uses the same per-library rule as the get button.
            tvAvailableCopy.setText(getAvailableCopy() + " COPY");
            String coverUrl = null;
            // The original cover is preferred, with the regular cover as fallback.
            if (bookItem.getBook().getCoverOrigin() != null) {
                coverUrl = bookItem.getBook().getCoverOrigin();
            } else {
                coverUrl = bookItem.getBook().getCover();
            }
            app.log(this, "COVER " + coverUrl);
            app.getUniversalImageLoader().displayImage(coverUrl, ivThumbnail, app.getSimpleDisplayOption(ZalvivioApp.BOOK_COVER), app.getFirstAnimationDisplay());

            app.log(this, "Harga : " + bookItem.getBook().getPrice());
            // A price of 0 disables the donate button and greys it; any other price enables it.
            if (bookItem.getBook().getPrice() == 0) {
                vDonate.setEnabled(false);
                vDonate.setClickable(false);
                vDonate.setBackgroundResource(R.drawable.grey_button);
            } else {
                vDonate.setEnabled(true);
                vDonate.setClickable(true);
                vDonate.setBackgroundResource(R.drawable.selector_green_roundbutton);
            }
        }
    }

    /**
     * Reads the screen height now and registers one-shot layout listeners that record the toolbar,
     * panel and tab heights after the first layout pass.
     */
    void getDimensions() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenHeight = size.y;

        toolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            // The NewApi suppression covers removeOnGlobalLayoutListener, which was added in API
            // 16; each listener removes itself after its first call.
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                toolbarHeight = toolbar.getHeight();
                toolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        panelInfo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                panelInfoHeight = panelInfo.getHeight();
                panelInfo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        panelButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                panelButtonHeight = panelButton.getHeight();
                panelButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });


        panelButton2.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                panelButtonHeight2 = panelButton2.getHeight();
                panelButton2.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        panelTabs.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                tabHeight = panelTabs.getHeight();
                panelTabs.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Asks whether the user is a member of libraryId. With needToShowSignUp a non-member gets the
     * sign-up alert and a member moves on to isExpired; without it a non-member only sees the get
     * button greyed out.
     */
    void isMember(final boolean needToShowSignUp) {
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Reset before parsing, so a failed parse leaves the user treated as not a member.
                isMember = false;
                try {
                    JSONObject meta = response.getJSONObject("meta");
                    if (meta.getInt("code") == API.RESPONSE.SUCCESS) {
                        isMember = response.getBoolean("data");
                        if (needToShowSignUp) {
                            if (!isMember) {
                                showNotMemberAlert();
                            } else {
                                isExpired();
                            }
                        } else {
                            if (!isMember) {
                                vGetVideo.setBackgroundResource(R.color.deactive);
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
                // Timeouts resend the same check; other errors show the Volley error text.
                if (error instanceof TimeoutError) {
                    isMember(needToShowSignUp);
                } else {
                    app.longToast(app.getVolleyError(error));
                }
            }
        };
        JsonObjectRequest request = new JsonObjectRequest(app.getBaseUrl() + API.STUDENT_IS_MEMBER_GET +
                "?access_token=" + app.getSharedPreferences().getString("access_token", "") + "&library_id=" + libraryId,
                null, successListener, errorListener);
        app.getRequestQueue().add(request);
    }

    /**
     * Asks whether the membership at libraryId has expired. A current membership leads to
     * borrowing, to the queue-or-choose-library dialog, or to the queue prompt, by the same copy
     * rule as getBook; an expired one opens the renewal password dialog. Errors only show a toast
     * and are not retried.
     */
    void isExpired() {
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Reset before parsing, so a failed parse leaves the membership treated as
                // current.
                isExpired = false;
                try {
                    JSONObject meta = response.getJSONObject("meta");
                    if (meta.getInt("code") == API.RESPONSE.SUCCESS) {
                        isExpired = response.getBoolean("data");
                        if (!isExpired) {
                            if (getAvailableCopy() > 0) {
                                addToCollection(BookDetail.ADD_TO_COLLECTION_BORROW);
                            } else {
                                if (bookItem.getBook().getAvailableCopy() > 0) {
                                    new QueueOrChooseLibDialog().show(getSupportFragmentManager(), "queue-or-choose-lib");
                                } else {
                                    queueBook(libraryId, bookItem.getBook().getId());
                                }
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
        JsonObjectRequest request = new JsonObjectRequest(app.getBaseUrl() + API.STUDENT_IS_EXPIRED_GET +
                "?access_token=" + app.getSharedPreferences().getString("access_token", "") + "&library_id=" + libraryId,
                null, successListener, errorListener);
        app.getRequestQueue().add(request);
    }

    /**
     * Adds the title to the user's collection by borrow, buy, rent or free download, chosen by
     * whichWay. It shows a progress dialog, posts to the matching endpoint and, on success,
     * reloads ownership with isThisMyBook(true) so the download starts; error codes lead to a
     * password prompt, a borrow confirmation or a toast.
     */
    public void addToCollection(final int whichWay) {
        String url = "";
        // Picks the progress title: for a borrow the video, audio or book wording by extension,
        // fixed text for buy and rent, and the download string for a free download.
        final ProgressFragment progress = ProgressFragment.newInstance(whichWay == BookDetail.ADD_TO_COLLECTION_BORROW ?
                bookItem.getBook().getExtension().endsWith("mp4") ?
                        getResources().getString(R.string.borrow_video) : bookItem.getBook().getExtension().endsWith("mp3") ?
                        getResources().getString(R.string.borrow_audio) : getResources().getString(R.string.borrow_books)
                : whichWay == BookDetail.ADD_TO_COLLECTION_BUY ? "Buy book"
                : whichWay == BookDetail.ADD_TO_COLLECTION_RENT ? "Rent book"
                : whichWay == BookDetail.ADD_TO_COLLECTION_DOWNLOAD ? getResources().getString(R.string.download) : "");
        progress.show(getSupportFragmentManager(), "add-book");
        JSONObject param = new JSONObject();
        try {
            param.put(Constant.ACCESS_TOKEN, app.getSharedPreferences().getString(Constant.ACCESS_TOKEN, ""));
            param.put("book_id", bookItem.getBook().getId());
            // A buy sends only the common fields; rent adds the pricing id.
            if (whichWay == BookDetail.ADD_TO_COLLECTION_BUY) {
            } else if (whichWay == BookDetail.ADD_TO_COLLECTION_RENT) {
                param.put("price_id", bookItem.getPricing().getId());
            } else if (whichWay == BookDetail.ADD_TO_COLLECTION_BORROW) {
                // A borrow uses elibrary's library id, so elibrary must have been set by initBook,
                // a restored state or the library chooser.
                param.put("library_id", elibrary.getLibrary().getId());
                if (confirmBorrow) {
                    param.put("confirm", 1);
                }
            } else if (whichWay == BookDetail.ADD_TO_COLLECTION_DOWNLOAD) {
            } else {
                return;
            }

            // A password entered in showInputPassword is added for any action until a request
            // succeeds.
            if (passwordBuy != null) {
                param.put("password", passwordBuy);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.log(this, response.toString());
                progress.dismiss();
                try {
                    JSONObject meta = response.getJSONObject(API.RESPONSE.META);
                    if (meta.getInt(API.RESPONSE.CODE) == API.RESPONSE.SUCCESS) {
                        // The password is cleared only after success, so a rejected password is
                        // sent again until the user enters a new one.
                        passwordBuy = null;
                        SucceedDialogFragment succeedDialog = new SucceedDialogFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString(SucceedDialogFragment.TITLE, getResources().getString(R.string.succes));
                        if (bookItem.getBook().getExtension().endsWith("mp4")) {
                            bundle.putString("message", getResources().getString(R.string.this_video_will_be_stored));
                        } else if (bookItem.getBook().getExtension().endsWith("mp3")) {
                            bundle.putString("message", getResources().getString(R.string.this_audio_will_be_stored));
                        } else {
                            bundle.putString("message", getResources().getString(R.string.this_book_will_be_stored));
                        }
                        succeedDialog.setArguments(bundle);
                        succeedDialog.show(getSupportFragmentManager(), "Berhasil");
                        setResult(RESULT_OK);

                        if (whichWay == BookDetail.ADD_TO_COLLECTION_BORROW) {
                            app.reportEvent("Book", "Borrow", bookItem.getBook().getTitle(), 0);
                        } else if (whichWay == BookDetail.ADD_TO_COLLECTION_BUY) {
                            app.reportEvent("Book", "Buy", bookItem.getBook().getTitle(), 0);
                        } else if (whichWay == BookDetail.ADD_TO_COLLECTION_RENT) {
                            app.reportEvent("Book", "Rent", bookItem.getBook().getTitle(), 0);
                        } else {
                            app.reportEvent("Book", "Download Free", bookItem.getBook().getTitle(), 0);
                        }

                        if (whichWay == BookDetail.ADD_TO_COLLECTION_BUY || whichWay == BookDetail.ADD_TO_COLLECTION_RENT) {
                            app.reportScreen("Book.Paid." + bookItem.getBook().getTitle());
                        }
                        // After success the label reads Download, and isThisMyBook(true) fetches
                        // the out path and pass and then starts the download.
                        tvGetVideo.setText(getResources().getString(R.string.download));
                        isThisMyBook(true);
                    } else if (meta.getInt(API.RESPONSE.CODE) == API.RESPONSE.BAD_REQUEST) {
                        app.log(this, response.toString());
                        if (whichWay == BookDetail.ADD_TO_COLLECTION_BUY || whichWay == BookDetail.ADD_TO_COLLECTION_RENT) {
                            if (meta.has("error_code")) {
                                String error = meta.getString("error_code");
                                // For buy and rent, a missing or wrong password opens
                                // showInputPassword, which resends the same action with the typed
                                // password.
                                if (error.equalsIgnoreCase("request_password") || error.equalsIgnoreCase("invalid_password")) {
                                    showInputPassword(whichWay);
                                } else {
                                    app.shortToast(meta.getString(API.RESPONSE.ERROR_MESSAGE));
                                }
                            } else {
                                app.shortToast(meta.getString(API.RESPONSE.ERROR_MESSAGE));
                            }
                        } else {
                            if (meta.has("error_code")) {
                                String error = meta.getString("error_code");
                                // For a borrow, request_confirm opens ConfirmBorrow, whose accept
                                // path resends through onConfirmBorrow.
                                if (error.equalsIgnoreCase("request_confirm")) {
                                    new ConfirmBorrow().show(getSupportFragmentManager(), "confirm-borrow");
                                }
                            } else {
                                // error_message can be an array, of which the first entry is
                                // shown, or a plain string.
                                if (meta.optJSONArray(API.RESPONSE.ERROR_MESSAGE) != null) {
                                    app.shortToast(meta.getJSONArray(API.RESPONSE.ERROR_MESSAGE).getString(0));
                                } else {
                                    app.shortToast(meta.getString(API.RESPONSE.ERROR_MESSAGE));
                                }
                            }
                        }
                    } else if (meta.getInt(API.RESPONSE.CODE) == 500) {
                        app.shortToast(meta.getString("error_message"));
                    } else {
                        JSONArray errors = meta.getJSONArray(API.RESPONSE.ERROR_MESSAGE);
                        app.shortToast(errors.getString(0));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure lowers the displayed borrow total by one and, when the
                // statistic reports a queue, raises the queue total by one; for example 10 borrows
                // and 4 queues become 9 and 5.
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
        // The endpoint follows whichWay, matching the parameters built above.
        if (whichWay == BookDetail.ADD_TO_COLLECTION_BORROW) {
            url = app.getBaseUrl() + API.BOOK_BORROW_BOOK_POST;
        } else if (whichWay == BookDetail.ADD_TO_COLLECTION_BUY) {
            url = app.getBaseUrl() + API.BOOK_BUY_POST;
        } else if (whichWay == BookDetail.ADD_TO_COLLECTION_RENT) {
            url = app.getBaseUrl() + API.BOOK_RENT_POST;
        } else if (whichWay == BookDetail.ADD_TO_COLLECTION_DOWNLOAD) {
            url = app.getBaseUrl() + API.BOOK_DOWNLOAD_FREE_POST;
        }

        Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, url, param, successListener, errorListener);
        // two minute timeout, no retries
        request.setRetryPolicy(new DefaultRetryPolicy(2 * 60 * 1000, 0, 2.0f));
        request.setTag("add-book");
        app.log(this, request.getUrl());
        app.getRequestQueue().add(request);
    }

    /**
     * Asks for the account password and, on Continue, stores it in passwordBuy and repeats
     * addToCollection with the same task; Cancel just closes the dialog.
     */
    private void showInputPassword(final int task) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.simple_input_text, null);
        final EditText etPassword = view.findViewById(R.id.simple_input_text_input);
        builder.setTitle(getResources().getString(R.string.input_your_password));
        builder.setView(view);
        builder.setPositiveButton(getResources().getString(R.string.continues), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                passwordBuy = etPassword.getText().toString();
                addToCollection(task);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), null);
        builder.show();
    }

    /**
     * The confirm dialog carries the book id back to onConfirmDialogOk, which calls goQueue; the
     * queue request itself sends only book_id and the token.
     */
    public void queueBook(int libraryId, long bookId) {
        ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ConfirmDialogFragment.ACTION, BookDetail.ACTION_QUEUE);
        bundle.putString(ConfirmDialogFragment.TITLE, getResources().getString(R.string.out_of_stock));
        bundle.putString(ConfirmDialogFragment.MESSAGE, getResources().getString(R.string.queue_confirmation));
        bundle.putString(ConfirmDialogFragment.BTN_TEXT, getResources().getString(R.string.queue));
        bundle.putLong(ConfirmDialogFragment.ID, bookId);
        confirmDialog.setArguments(bundle);
        confirmDialog.show(getSupportFragmentManager(), "confirm-queue");
    }

    /**
     * Same password dialog as sign-up but with ACTION_EXTEND_MEMBERSHIP, which makes onConfirm
     * post to the extend endpoint; it reuses the "signup" fragment tag.
     */
    void onExtendsMembership() {
        PasswordDialog dialog = new PasswordDialog();
        dialog.setListener(this);
        Bundle bundle = new Bundle();
        bundle.putString(PasswordDialog.TITLE, getResources().getString(R.string.extend_your_membership));
        bundle.putInt(PasswordDialog.ACTION, BookDetail.ACTION_EXTEND_MEMBERSHIP);
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), "signup");
    }

    /**
     * Records an analytics event, then shows an alert whose action ACTION_SIGNUP_MEMBER leads
     * through onAlertDialogAction to onSignupRegular.
     */
    void showNotMemberAlert() {
        app.reportEvent("Book", "AddToCollection_NonMember", bookItem.getBook().getTitle(), 0);
        app.showAlertDialog(this, this, BookDetail.ACTION_SIGNUP_MEMBER,
                getResources().getString(R.string.yet_a_member), getResources().getString(R.string.please_input_password),
                getResources().getString(R.string.register_now));
    }

    /**
     * Puts the user in the queue for bookId.
     */
    public void goQueue(long bookId) {
        JSONObject param = new JSONObject();
        try {
            param.put("book_id", bookId);
            param.put("access_token", app.getToken());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.log(this, response.toString());
                try {
                    JSONObject meta = response.getJSONObject(API.RESPONSE.META);
                    // Success shows a confirmation dialog and sets RESULT_OK; the counter raised
                    // before sending is kept.
                    if (meta.getInt(API.RESPONSE.CODE) == API.RESPONSE.SUCCESS) {
                        SucceedDialogFragment succeedDialog = new SucceedDialogFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString(SucceedDialogFragment.TITLE, getResources().getString(R.string.succes));
                        bundle.putString(SucceedDialogFragment.MESSAGE, getResources().getString(R.string.this_book_has_been_added_in_queue));
                        succeedDialog.setArguments(bundle);
                        succeedDialog.show(getSupportFragmentManager(), "succeed");
                        setResult(RESULT_OK);
                    } else {
                        app.shortToast(meta.getString(API.RESPONSE.ERROR_MESSAGE));
                        bookItem.getStatistic().setTotalQueues(bookItem.getStatistic().getTotalQueues() - 1);
                        tvTotalQueues.setText(String.valueOf(bookItem.getStatistic().getTotalQueues()));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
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
        Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, app.getBaseUrl() + API.QUEUE_ADD, param, successListener, errorListener);
        // The counter is raised before the request is sent. The error listener and an error code
        // lower it again, so a failed request leaves it unchanged.
        bookItem.getStatistic().setTotalQueues(bookItem.getStatistic().getTotalQueues() + 1);
        tvTotalQueues.setText(String.valueOf(bookItem.getStatistic().getTotalQueues()));
        app.log(this, request.getUrl());
        app.getRequestQueue().add(request);
    }

    /**
     * Opens ChooseLibrary with the libraries that stock this title; the pick comes back to
     * onActivityResult under REQUEST_CHOOSE_LIBRARY. With no libraries, a toast says none provides
     * it.
     */
    void showLibraryChoice() {
        if (bookItem.getLibraries() != null && bookItem.getLibraries().size() > 0) {
            Intent intent = new Intent(mContext, ChooseLibrary.class);
            intent.putParcelableArrayListExtra("elibraries", bookItem.getLibraries());
            startActivityForResult(intent, BookDetail.REQUEST_CHOOSE_LIBRARY);
        } else {
            app.shortToast(getResources().getString(R.string.no_epustaka_providing));
        }
    }

    /**
     * Posts the star rating for this title with the UI language string. On success the server's
     * data text is toasted and getRate reloads the average; a failure code shows an alert, but
     * only while the activity is not finishing. JSON failures are swallowed without a message.
     */
    public void rateBook(int stars) {
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.log(this, response.toString());
                ResponseParser parser = new ResponseParser(mContext, response);
                try {
                    boolean isSuccess = parser.getMeta().getInt("code") == API.RESPONSE.SUCCESS;
                    if (isSuccess) {
                        app.shortToast(parser.getDataString());
                        getRate();
                    } else {
                        if (!isFinishing()) {
                            app.showAlertDialog(mContext, VideoDetail.this, 3, getResources().getString(R.string.failed),
                                    parser.getErrorMessageString(), "OK");
                        }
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
        JSONObject object = new JSONObject();
        try {
            object.put("access_token", app.getToken());
            object.put("type", "Book");
            object.put("key", bookItem.getBook().getId());
            object.put("star_rating", stars);
            object.put("language", getResources().getString(R.string.language_param));
        } catch (JSONException e) {
        }

        Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, app.getBaseUrl() + API.RATE_ADD_POST, object, successListener, errorListener);
        request.setTag("rate");
        app.log(this, request.getUrl());
        app.getRequestQueue().add(request);
    }

    /**
     * Loads the current average rating for this title; errors are ignored.
     */
    private void getRate() {
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject meta = response.getJSONObject("meta");
                    if (meta.getInt("code") == API.RESPONSE.SUCCESS) {
                        double rate = response.getDouble("data");
                        // A step of 0.1 lets the bar show averages such as 3.7, since a rating bar
                        // rounds its rating to the step size.
                        ratingBar.setStepSize((float) 0.1);
                        ratingBar.setRating((float) rate);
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
        JsonObjectRequest request = new JsonObjectRequest(app.getBaseUrl() + API.RATE_GET_GET + "?access_token=" + app.getToken() +
                "&key=" + bookItem.getBook().getId() + "&type=book", null, successListener, errorListener);
        app.getRequestQueue().add(request);
    }

    public void playVideo(String pathVideo) {
        try {
            // the video lives in the "files" folder beside the app's private dirs
            File privateDir = getDir("", (MODE_PRIVATE));
            // Example: if getDir returns D/app_, cutting at the last slash leaves D, and a
            // pathVideo of a/b/clip.mp4 maps to D/files/clip.mp4.
            File videoFile = new File(privateDir.toString().substring(0, privateDir.toString().lastIndexOf("/")) + "/files", pathVideo.substring(pathVideo.lastIndexOf("/") + 1));
            // The second argument false grants read access to every user, not only the owner.
            videoFile.setReadable(true, false);
            String pathOutput = videoFile.getPath();
            Uri videoUri = Uri.fromFile(new File(pathOutput));
            videoView.setVideoURI(videoUri);

            // The duration read here is only logged; the seek-bar range is set later in play from
            // the VideoView.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(pathOutput);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retriever.release();

            app.log(this, "Durasi : " + duration);
            seekBar.setClickable(false);
        } catch (Exception  e) {
            app.log(this, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Starts playback from the custom play button. After start, finalTime and startTime are read
     * back from the VideoView, the seek bar range becomes the duration in milliseconds, the
     * overlays and thumbnail are hidden and the ticker is posted. Example: a duration of 95000 ms
     * sets the max to 95000 and the label to "1 : 35".
     */
    public void play(View view) {
        ibPlay.setVisibility(View.GONE);
        ibPause.setVisibility(View.VISIBLE);
        tvTimeDuration.setText(String.format("%d : %d",
                TimeUnit.MILLISECONDS.toMinutes((long) finalTime),
                TimeUnit.MILLISECONDS.toSeconds((long) finalTime) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) finalTime))));
        videoView.requestFocus();
        ivThumbnail.setVisibility(View.GONE);
        videoView.start();
        finalTime = videoView.getDuration();
        startTime = videoView.getCurrentPosition();

        app.log(this, "Start Timeee : " + startTime);
        tvTimeDuration.setText(String.format("%d : %d",
                TimeUnit.MILLISECONDS.toMinutes((long) finalTime),
                TimeUnit.MILLISECONDS.toSeconds((long) finalTime) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) finalTime))));
        seekBar.setMax((int) finalTime);
        tvTitleVideo.setVisibility(View.GONE);
        vMediaControllerCenter.setVisibility(View.GONE);
        vMediaControllerBottom.setVisibility(View.GONE);
        vBlackVideo.setVisibility(View.GONE);
        seekBar.setProgress((int) startTime);
        durationHandler.postDelayed(updateSeekBarTimeVideo, 100);
    }

    /**
     * Pauses without stopping the ticker, so the seek bar keeps matching the paused position.
     */
    public void pause(View view) {
        ibPlay.setVisibility(View.VISIBLE);
        ibPause.setVisibility(View.GONE);
        videoView.pause();
    }

    public void forward(View view) {
        app.log(this, "Forward : " + startTime + " - " + forwardTime + " - " + finalTime);
        // Skips 5000 ms only if that stays within the duration. Example: at 12000 of 60000 it
        // seeks to 17000; at 57000 the target 62000 is past the end and nothing happens. The
        // ticker overwrites startTime within 100 ms with the real position.
        if (((int) startTime + forwardTime) <= finalTime) {
            startTime = startTime + forwardTime;
            videoView.seekTo((int) startTime);
        }
    }

    public void rewind(View view) {
        // Steps back 5000 ms only if the result stays above 0: at 12000 it seeks to 7000, while at
        // 4000 the target -1000 fails the check and nothing happens.
        if (((int) startTime - backwardTime) > 0) {
            startTime = startTime - backwardTime;
            videoView.seekTo((int) startTime);
        }
    }

    /**
     * Hands the title, description, extension, cover and both author forms to SynopsisActivity and
     * records an analytics event.
     */
    public void showSynopsis(View view) {
        Intent intent = new Intent(this, SynopsisActivity.class);
        intent.putExtra("bookId", bookItem.getBook().getId());
        intent.putExtra("title", bookItem.getBook().getTitle());
        intent.putExtra("desc", bookItem.getBook().getDescription());
        intent.putExtra("extension", bookItem.getBook().getExtension());
        intent.putExtra("coverUrl", bookItem.getBook().getCover());
        intent.putExtra("authors", bookItem.getAuthors());
        intent.putExtra("authorNames", bookItem.getBook().getAuthors());
        app.reportEvent("Book", "Show Synopsis", bookItem.getBook().getTitle(), 0);
        startActivity(intent);
    }

    /**
     * With one author that author's page opens directly; with several a picker lists their names
     * and opens the chosen one; with none nothing happens.
     */
    public void showAuthors(View view) {
        if (bookItem.getAuthors() != null && bookItem.getAuthors().size() != 0) {
            if (bookItem.getAuthors().size() == 1) {
                Author author = bookItem.getAuthors().get(0);
                app.openAuthorDetail(mContext, author);
            } else if (bookItem.getAuthors().size() > 1) {
                String[] items = new String[bookItem.getAuthors().size()];
                for (int i = 0; i < bookItem.getAuthors().size(); i++) {
                    String item = bookItem.getAuthors().get(i).getName();
                    items[i] = item;
                    app.log(this, "ADD   " + item);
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
     * The popup uses the full menu when a connection is reachable and the reduced menu otherwise.
     * Recommend needs a login and opens SendThingToFriends with the bookItem; share records an
     * event and shares the profile URL with the title.
     */
    public void shareOrRecommend(View view) {
        PopupMenu menu = new PopupMenu(mContext, view);
        if (app.isConnReachable()) {
            menu.getMenuInflater().inflate(R.menu.book_item_menu, menu.getMenu());
        } else {
            menu.getMenuInflater().inflate(R.menu.book_item_menu_no_conn, menu.getMenu());
        }
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.book_item_menu_recommend:
                        if (app.isLoggedIn()) {
                            final Intent intent = new Intent(VideoDetail.this.mContext, SendThingToFriends.class);
                            intent.putExtra(SendThingToFriends.BUNDLE_PARAMS_SEND_WHAT, SendThingToFriends.SEND_BOOK_RECOMMENDATION);
                            intent.putExtra(SendThingToFriends.BUNDLE_PARAMS_BOOK_ITEM, bookItem);
                            startActivity(intent);
                        } else {
                            loginFirst();
                        }
                        break;
                    case R.id.book_item_menu_share:
                        app.reportEvent("Book", "Share", bookItem.getBook().getTitle(), 0);
                        app.shareLinkOrText(mContext, bookItem.getBook().getUrlProfile(), bookItem.getBook().getTitle());
                        break;
                }
                return true;
            }
        });
        menu.show();
    }

    /**
     * Handles the three download broadcasts registered in onResume. Completion and progress are
     * acted on only when their bookId matches this title.
     */
    class UpdateBookStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            app.log(this, "GET BROADCAST " + intent.getAction());
            if (intent.getAction().equals(ZalvivioApp.ACTION_UPDATE_BOOK_STATUS)) {
                long id = intent.getExtras().getLong("bookId");
                if (bookItem.getBook().getId() == id) {
                    updateBookAfterDownload();
                }
            } else if (intent.getAction().equals(ZalvivioApp.ACTION_DOWNLOAD_PROGRESS)) {
                long id = intent.getExtras().getLong("bookId");
                if (bookItem.getBook().getId() == id) {
                    float progress = intent.getExtras().getFloat("progress");
                    updateBookProgressDownload(progress);
                }
            } else if (intent.getAction().equals(ZalvivioApp.ACTION_DOWNLOAD_CANNOT_START)) {
                // A cannot-start message is shown without an id check, so a failure for any
                // download appears on this screen.
                String errorMsg = intent.getExtras().getString("message");
                app.showDialog(mContext, getResources().getString(R.string.error_when_download_book), errorMsg);
            }
        }
    }
}
