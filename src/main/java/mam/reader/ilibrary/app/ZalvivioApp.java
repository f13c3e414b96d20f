/*
 * Central application object for the reader. At start-up it sets up crash reporting, the reader
 * library, the image loader, storage folders, the locale and the base URL. It keeps all session
 * state in one SharedPreferences file and offers helpers that screens call through the
 * application. Opening a book goes from openBook to PrepareBookTask, whose background step
 * makeBookReadable unpacks and decrypts the download and copies it into internal storage;
 * onPostExecute then sends the local path to the EPUB, PDF, video or audio screen. The PDF branch
 * records TEMP_BOOK_ID, and the three local broadcast receivers registered in onCreate use it to
 * key page progress in the reader library's preferences. Sign-out, token saving and offline mode
 * all read and write the same preference keys, so the order of those reads against clears matters.
 */
package mam.reader.ilibrary.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.zalvivio.bookreader.activities.BookReaderActivity;
import com.zalvivio.bookreader.app.BookApplication;
import com.zalvivio.bookreader.app.MocoBookModel;
import com.zalvivio.core.app.MocoApp;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.drmlib.AESCrypt;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.radaee.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.bookdetail.BookDetail;
import mam.reader.ilibrary.bookdetail.VideoDetail;
import mam.reader.ilibrary.epubreader.EPubReaderAct;
import mam.reader.ilibrary.epustaka.EpustakaActivity;
import mam.reader.ilibrary.fragment.AlertDialogFragment;
import mam.reader.ilibrary.fragment.ProgressFragment;
import mam.reader.ilibrary.fragment.SucceedDialogFragment;
import mam.reader.ilibrary.fragment.SucceedDialogFragment2;
import mam.reader.ilibrary.fragment.SucceedDialogFragment3;
import mam.reader.ilibrary.kevinsawicki.timeago.TimeAgo;
import mam.reader.ilibrary.landingpage.LandingPageActivity;
import mam.reader.ilibrary.login.LoginActivity;
import mam.reader.ilibrary.model.author.Author;
import mam.reader.ilibrary.model.book.Book;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.model.olcm.DLS;
import mam.reader.ilibrary.model.user.Profile;
import mam.reader.ilibrary.model.user.Student;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.olcm.WifiBroadcastReceiver;
import mam.reader.ilibrary.pdfreader.PDFAct;
import mam.reader.ilibrary.user.UserDetail;
import mam.reader.ilibrary.util.AnimateFirstDisplayListener;
import mam.reader.ilibrary.util.Constant;
import mam.reader.ilibrary.util.LocaleManager;
import mam.reader.ilibrary.util.ResponseParser;
import mam.reader.ilibrary.util.Sha512;
import mam.reader.ilibrary.view.MocoTextView;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application subclass that every screen shares. The ACRA annotation makes crash reports appear as
 * a toast using the crash_toast string, and ACRA.init in onCreate turns reporting on.
 */
@ReportsCrashes(
        formKey = "",
        mailTo = "crash-reports@mail.example",
        mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.crash_toast

)
public class ZalvivioApp extends MocoApp {

    /**
     * Request code that openBookDetail passes to startActivityForResult when it sends a signed-out
     * user to the login screen, so callers can match the result.
     */
    public static int LOGIN_REQUEST_CODE = 888;

    /**
     * The license values are static. generateGeneralVariable fills them and onCreate copies them
     * into the reader library's PreferenceManager; until onCreate has run they are null, or 0 for
     * the type.
     */
    public static String LICENSE_COMPANY;
    public static String LICENSE_EMAIL;
    public static String LICENSE_KEY;
    public static int LICENSE_TYPE;

    // INTENT ACTION
    public static String ACTION_START_SERVICE;
    /**
     * Broadcast action names for the download flow. Like ACTION_START_SERVICE, they stay null
     * until generateGeneralVariable assigns them during onCreate.
     */
    public static String ACTION_DOWNLOAD_PROGRESS;
    public static String ACTION_DOWNLOAD_SUCCESS;
    public static String ACTION_DOWNLOAD_FAILED;
    public static String ACTION_DOWNLOAD_CANNOT_START;
    public static String ACTION_UPDATE_BOOK_STATUS;

    /**
     * updateProfile also uses this string as a boolean preference key, not only as an intent
     * action.
     */
    public static String ACTION_UPDATE_PROFILE;

    // WIFI DIALOG
    public boolean hasShownWifiDialog;

    /**
     * Role codes that getDefaultAvatar maps to placeholder drawables; any other value falls back
     * to the avatar image.
     */
    public static int BOOK_COVER = 1;
    public static int USER_AVATAR = 2;
    public static int USER_BADGE = 3;
    public static int EPUSTAKA_LOGO = 4;

    public static String MANUAL_TRANSFER = "03";

    /**
     * The image-loading helpers are created lazily by their getters and then shared by every
     * caller for the life of the process.
     */
    ImageLoadingListener animateFirstListener;
    DisplayImageOptions simpleOptions;
    DisplayImageOptions circleOptions;
    DisplayImageOptions roundOptions;

    ImageLoader uilImageLoader;
    /**
     * Both start null and are created on first use by getRequestQueue and getSharedPreferences, so
     * read them through those getters rather than directly.
     */
    private RequestQueue mRequestQueue;
    private SharedPreferences mSharedPreference;

    /**
     * Snapshot of connectivity taken in onCreate from the active network; afterwards it changes
     * only when setIsConnReachable is called.
     */
    public boolean isConnReachable;
    public boolean hasShownQRIntro;
    public boolean showDonation;

    public void setIsConnReachable(boolean isConnReachable) {
        this.isConnReachable = isConnReachable;
    }

    public boolean isConnReachable() {
        return isConnReachable;
    }

    public boolean showOpac;
    public boolean showDLS;
    public boolean showAds;
    public boolean dualLanguage;
    /**
     * Read from the show_hide_toolbar_interval integer resource at the end of onCreate.
     */
    public int showHideToolbarInterval;
    public boolean freePdf;

    /**
     * Language parameter chosen in onCreate. It is the language_param string when dualLanguage is
     * on; otherwise it is the fixed code that onCreate also forces as the default locale.
     */
    public static String LANG;

    public Context mContext;
    /**
     * Both are set in generateGeneralVariable; PER_PAGE comes from the per_page integer resource.
     */
    public int PER_PAGE;
    public int APP_VERSION;

    static String[] DAYS = {
            "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"
    };

    static String[] MONTHS = {
            "January", "February", "March", "April", "May", "June", "July", "August", "September",
            "October", "November", "December"
    };

    /**
     * The toast helpers use the application context, so they work without an activity, but they
     * must be called from a thread that has a looper, such as the main thread.
     */
    public void longToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public void shortToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Cached current user. getActiveUser fills it lazily and saveUserData replaces it.
     */
    public User user;
    /**
     * Must be assigned before saveLastDLSStatus is called, because that method reads its id.
     */
    public DLS dls;

    String PROPERTY_ID = "UA-XXXXXXXX-X";
    HashMap<Object, Object> mTrackers = new HashMap<>();
    TimeAgo timeAgo;

    /**
     * Reads the access_token key; isLoggedIn tests the same key for a non-empty value.
     */
    public String getToken() {
        return getSharedPreferences().getString("access_token", "");
    }

    /**
     * Universal Image Loader setting
     *
     * @param context
     *
     */
    public static void initImageLoader(Context context) {
        // Loader threads run two steps below normal priority, only one size of each image is kept
        // in memory, disk cache files are named by MD5 of the URI, and LIFO order loads the most
        // recently requested images first. onCreate runs this before any screen can use
        // getUniversalImageLoader.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
    }

    /**
     * Fills the app-wide constants and feature flags. onCreate calls it before anything reads
     * them, including the license values copied to the reader library and the dualLanguage flag
     * that picks the locale.
     */
    void generateGeneralVariable() {
        APP_VERSION = 7011;
        PER_PAGE = getResources().getInteger(R.integer.per_page);

        LICENSE_COMPANY="Example Publisher Ltd";
        LICENSE_EMAIL="license@publisher.example";
        LICENSE_KEY="YOUR_LICENSE_KEY";
        LICENSE_TYPE=1;

        ACTION_START_SERVICE = "mam.reader.ibalikpapan.download.start_service";
        ACTION_DOWNLOAD_PROGRESS = "mam.reader.ibalikpapan.download.progress";
        ACTION_DOWNLOAD_SUCCESS = "mam.reader.ibalikpapan.download.succeed";
        ACTION_DOWNLOAD_FAILED = "mam.reader.ibalikpapan.download.failed";
        ACTION_DOWNLOAD_CANNOT_START = "mam.reader.ibalikpapan.download.cannot_start";
        ACTION_UPDATE_BOOK_STATUS = "mam.reader.ibalikpapan.download.update_book_status";

        ACTION_UPDATE_PROFILE = "mam.reader.ibalikpapan.update_profile";

        //ads
        showAds = false;

        //showing DLS
        showDLS = false;

        //showing opac
        showOpac = true;

        showDonation = false;
        // Because this is false, onCreate takes the fixed-locale branch.
        dualLanguage = false;

        // Decides the PDF screen in PrepareBookTask.onPostExecute: true opens BookReaderActivity,
        // false opens PDFAct.
        freePdf = false;
    }

    /**
     * The start-up order matters. Crash reporting comes first, then the constants, then the
     * receivers and the reader library, then the image loader and folders, then the locale, and
     * last the base URL and the connectivity snapshot.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // ACRA is set up first so that failures in the rest of start-up are reported.
        ACRA.init(this);
        setupChuckerErrors();
        // Must run before the license preference writes below, which copy the static fields this
        // call sets.
        generateGeneralVariable();

        mContext = getApplicationContext();

        // The reader library reports page callbacks as local broadcasts. Each receiver stores its
        // value under a key built from TEMP_BOOK_ID and the reader's user_id, so the stored values
        // belong to a real book only after PrepareBookTask has opened a PDF.
        LocalBroadcastManager.getInstance(this).registerReceiver(totalPageReceiver,
                new IntentFilter("com.bookreader.action.BOOKREADER_TOTAL_PAGE_CALLBACK"));
        LocalBroadcastManager.getInstance(this).registerReceiver(currentPageReceiver,
                new IntentFilter("com.bookreader.action.BOOKREADER_CURRENT_PAGE_CALLBACK"));
        LocalBroadcastManager.getInstance(this).registerReceiver(lastPageReceiver,
                new IntentFilter("com.bookreader.action.BOOKREADER_LAST_PAGE_CALLBACK"));


        // The reader library reads its license settings from its own PreferenceManager, so they
        // are copied there on every start.
        PreferenceManager.Companion.getInstance().putString("license_company",LICENSE_COMPANY);
        PreferenceManager.Companion.getInstance().putString("license_email",LICENSE_EMAIL);
        PreferenceManager.Companion.getInstance().putString("license_key",LICENSE_KEY);
        PreferenceManager.Companion.getInstance().putInt("license_type",LICENSE_TYPE);

        // An anonymous BookApplication is built only to run its start-up. The instance initializer
        // attaches this app's context as its base context and calls its onCreate; the object
        // itself is not kept.
        new BookApplication(){
            {
                attachBaseContext(ZalvivioApp.this.mContext);
                onCreate();
            }
        };

        timeAgo = new TimeAgo();

        // Lists the entries of the private files directory for logging only.
        String[] files = fileList();

        if (files != null && files.length > 0) {
            for (String file : files) {
                log(this, file);
            }
        } else {
            log(this, "NO FILE FOUND LO BRO");
        }

        // The image loader must be configured before any screen calls getUniversalImageLoader.
        initImageLoader(getApplicationContext());
        // Creates the book, image and temp folders so that the later download and unpack steps can
        // assume they exist.
        createDirectories();

        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        // With dualLanguage off, the fixed language becomes both the JVM default locale and the
        // locale of these Resources. updateConfiguration applies it so that strings fetched
        // through the application use it.
        if (dualLanguage) {
            LANG = getString(R.string.language_param);
        } else {
            LANG = "in";
            Locale locale = new Locale(LANG);
            Locale.setDefault(locale);
            Resources resources = getResources();
            Configuration config = new Configuration(resources.getConfiguration());
            config.setLocale(locale);
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }

        // Every start resets to the online domain. setBaseUrl also clears the offline flag,
        // because the URL equals DOMAIN_ONLINE.
        setBaseUrl(API.DOMAIN_ONLINE);
        // A null active network counts as unreachable, as does a network that is not connected.
        NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        setIsConnReachable(network != null && network.isConnected());

        showHideToolbarInterval = getResources().getInteger(R.integer.show_hide_toolbar_interval);
    }

    /**
     * Maps a role code to a placeholder drawable; unknown codes get the avatar drawable.
     */
    public Drawable getDefaultAvatar(int role) {
        Drawable defavatar = null;

        if (role == BOOK_COVER) {
            defavatar = getResources().getDrawable(R.drawable.cover);
        } else if (role == USER_AVATAR) {
            defavatar = getResources().getDrawable(R.drawable.avatar);
        } else if (role == USER_BADGE) {
            defavatar = getResources().getDrawable(R.drawable.badges);
        } else if (role == EPUSTAKA_LOGO) {
            defavatar = getResources().getDrawable(R.drawable.epustaka);
        } else {
            defavatar = getResources().getDrawable(R.drawable.avatar);
        }

        return defavatar;
    }

    /**
     * The options are built on the first call and then reused: memory and disk caching, EXIF
     * orientation honoured, and the bitmap shown unchanged.
     */
    public DisplayImageOptions getSimpleDisplayOption(int role) {
        getDefaultAvatar(role);

        if (simpleOptions == null) {
            simpleOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .displayer(new SimpleBitmapDisplayer())
                    .build();
        }

        return simpleOptions;
    }

    /**
     * Same caching as the simple options, but the bitmap is drawn clipped to a circle. Built once
     * and shared.
     */
    public DisplayImageOptions getCircleDisplayOption(int role) {
        getDefaultAvatar(role);

        if (circleOptions == null) {
            circleOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .displayer(new CircleBitmapDisplayer())
                    .build();
        }

        return circleOptions;
    }

    /**
     * Rounded-corner variant with a corner radius of 20 pixels. Built once and shared.
     */
    public DisplayImageOptions getRoundDisplayOption(int role) {
        getDefaultAvatar(role);

        if (roundOptions == null) {
            roundOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .displayer(new RoundedBitmapDisplayer(20))
                    .build();
        }

        return roundOptions;
    }

    /**
     * One listener instance is created lazily and shared by every image request that asks for it.
     */
    public ImageLoadingListener getFirstAnimationDisplay() {
        if (animateFirstListener == null) {
            animateFirstListener = new AnimateFirstDisplayListener();
        }

        return animateFirstListener;
    }

    /**
     * Returns the ImageLoader singleton, which initImageLoader has already configured in onCreate.
     */
    public ImageLoader getUniversalImageLoader() {
        if (uilImageLoader == null) {
            uilImageLoader = ImageLoader.getInstance();
        }

        return uilImageLoader;
    }

    /**
     * Free bytes on the volume that holds the app's private files directory.
     */
    public long getInternalStorageFreeSpace() {
        return getFilesDir().getFreeSpace();
    }

    /**
     * Returns 0 when there is no external storage directory, -1 when that storage is removable but
     * not mounted, and its free bytes otherwise. openBook compares this value with three times the
     * book size, so -1 makes that check fail for any size.
     */
    public long getExternalStorageFreeSpace() {
        if (Environment.getExternalStorageDirectory() == null) {
            return 0;
        } else {
            if (Environment.isExternalStorageRemovable()) {
                if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    return Environment.getExternalStorageDirectory().getFreeSpace();
                }

                return -1;
            }

            return Environment.getExternalStorageDirectory().getFreeSpace();
        }
    }

    /**
     * Builds the user from preferences once. It picks user_id_offline or user_id from the offline
     * flag at that moment; later calls return the same object, so a mode change after the first
     * call does not change the id until saveUserData replaces it.
     */
    public User getActiveUser() {
        if (user == null) {
            user = new User();

            if (isOffline()) {
                user.setId(getSharedPreferences().getInt("user_id_offline", 0));
            } else {
                user.setId(getSharedPreferences().getInt("user_id", 0));
            }

            user.setUsername(getSharedPreferences().getString("email", ""));
            user.setName(getSharedPreferences().getString("name", ""));
            user.setAvatar(getSharedPreferences().getString("avatar", ""));
        }

        return user;
    }

    /**
     * Single Volley queue for the process. Every helper adds to it, which is why tags such as
     * get-books and refresh_token can be cancelled through it.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(this);
        }

        return mRequestQueue;
    }

    /**
     * One preference file, named by the ilibrary_label string, holds all the session data this
     * class reads and writes.
     */
    public SharedPreferences getSharedPreferences() {
        if (mSharedPreference == null) {
            mSharedPreference = getSharedPreferences(getResources().getString(R.string.ilibrary_label), MODE_APPEND);
        }

        return mSharedPreference;
    }

    /**
     * Stores the profile's user in memory and in preferences. The id goes under user_id_offline or
     * user_id depending on the current offline flag, which mirrors getActiveUser.
     */
    public void saveUserData(Profile profile) {
        user = profile.getUser();

        SharedPreferences.Editor editor = getSharedPreferences().edit();

        if (isOffline()) {
            editor.putInt("user_id_offline", profile.getUser().getId());
        } else {
            editor.putInt("user_id", profile.getUser().getId());
        }

        editor.putString("email", profile.getUser().getUsername());
        editor.putString("name", profile.getUser().getName());
        editor.putString("avatar", profile.getUser().getAvatar());

        // When the profile has no student list, library_ids keeps whatever value it held before.
        if (profile.getStudent() != null) {
            int[] libraryIds = new int[profile.getStudent().size()];

            int i = 0;
            for (Student student : profile.getStudent()) {
                libraryIds[i] = student.getLibraryId();
                ++i;
            }

            // Library ids become a compact array string: ids 3, 7 and 12 give [3, 7, 12] from
            // Arrays.toString, then [3,7,12] once the spaces are removed.
            editor.putString("library_ids", Arrays.toString(libraryIds).replace(" ", ""));
        }

        // commit writes synchronously, so the values are on disk before the method returns.
        editor.commit();
    }

    /**
     * Maps Volley error types to messages. In Volley, NoConnectionError is a subclass of
     * NetworkError, so it must be tested first or it would get the generic network message.
     */
    public String getVolleyError(VolleyError error) {
        String msg = "unknown error";

        if (error instanceof TimeoutError) {
            msg = "network timeout";
        } else if (error instanceof NoConnectionError) {
            msg = "no connection, please check your connection and then try again";
        } else if (error instanceof NetworkError) {
            msg = "network error";
        } else if (error instanceof AuthFailureError) {
            msg = "authorization error";
        } else {
            msg = "unknown error";
        }

        return msg;
    }

    /**
     * The creation and expiry times are copied only when present, but the access token is
     * required.
     */
    public void saveAccessToken(JSONObject data) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();

        try {
            if (data.has(Constant.TOKEN_CREATED)) {
                editor.putString(Constant.TOKEN_CREATED, data.getString(Constant.TOKEN_CREATED));
            }

            if (data.has(Constant.TOKEN_EXPIRED)) {
                editor.putString(Constant.TOKEN_EXPIRED, data.getString(Constant.TOKEN_EXPIRED));
            }

            // If the token is missing, getString throws and the catch prints the error. The commit
            // below still writes any optional values already put into the editor.
            editor.putString(Constant.ACCESS_TOKEN, data.getString(Constant.ACCESS_TOKEN));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        editor.commit();
    }

    /**
     * Deletes every entry inside the temp directory but keeps the directory itself. A null
     * listing, from a missing or unreadable folder, does nothing.
     */
    public void clearTempFolder() {
        String[] files = Constant.tempDirectory(getApplicationContext()).list();

        if (files != null) {
            for (String fileName : files) {
                File file = new File(Constant.tempDirectory(getApplicationContext()), fileName);

                if (file.isDirectory()) {
                    try {
                        FileUtils.deleteDirectory(file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    file.delete();
                }
            }
        }
    }

    /**
     * Same entry-by-entry deletion, applied to the app cache directory.
     */
    public void clearCache() {
        String[] files = getCacheDir().list();

        if (files != null) {
            for (String fileName : files) {
                File file = new File(getCacheDir(), fileName);

                if (file.isDirectory()) {
                    try {
                        FileUtils.deleteDirectory(file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    file.delete();
                }
            }
        }
    }

    /**
     * Deletes private files except those whose names start with a dot followed by the stored
     * email. Names built as dot, owner, underscore and title, the pattern isAlreadyDownloaded and
     * openBook use for books, survive: for owner u, .u_title.zip is kept and other entries are
     * removed.
     */
    public void clearFiles() {
        File filesDir = getFilesDir();

        if (filesDir != null && filesDir.exists() && filesDir.isDirectory()) {
            String[] files = filesDir.list();
            // The email is read here, so signOut must call this before it clears the preferences.
            String owner = getSharedPreferences().getString(Constant.EMAIL, "");

            if (files != null && files.length > 0) {
                for (String fileName : files) {
                    if (!fileName.startsWith("." + owner)) {
                        File file = new File(filesDir, fileName);
                        Log.d(getClass().getCanonicalName(), "FileName : " + fileName);
                        deleteFileOrDirectory(file);
                    }
                }
            }
        }
    }

    /**
     * Deletes every file ending in .epub from the private files directory, whatever its owner
     * prefix.
     */
    public void clearEpubFiles() {
        File filesDir = getFilesDir();

        if (filesDir != null && filesDir.exists() && filesDir.isDirectory()) {
            String[] files = filesDir.list();
            String owner = getSharedPreferences().getString(Constant.EMAIL, "");

            if (files != null) {
                for (String fileName : files) {
                    if (fileName.endsWith(".epub")) {
                        File file = new File(filesDir, fileName);
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Creates the book, image and temp folders through createDirectory, then creates the
     * noMediaFile if it is missing. A failure to create that file is only printed.
     */
    public void createDirectories() {
        createDirectory(Constant.bookDirectory(getApplicationContext()));
        log(this, Constant.bookDirectory(getApplicationContext()).exists() ? "IMAGE FOLDER EXISTS" : "IMAGE FOLDER NOT EXISTS");
        createDirectory(Constant.imageDirectory);
        log(this, Constant.imageDirectory.exists() ? "IMAGE FOLDER EXISTS" : "IMAGE FOLDER NOT EXISTS");
        createDirectory(Constant.tempDirectory(getApplicationContext()));
        log(this, Constant.tempDirectory(getApplicationContext()).exists() ? "IMAGE FOLDER EXISTS" : "IMAGE FOLDER NOT EXISTS");

        if (!Constant.noMediaFile.exists()) {
            try {
                Constant.noMediaFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void clearDirectories() {
        clearFiles();
        clearCache();
        clearTempFolder();
    }

    /**
     * Makes sure a directory exists at file. A regular file already sitting at that path would
     * stop mkdirs, so it is deleted first; for example, a plain file named books in the parent is
     * removed before the books folder is created.
     */
    public void createDirectory(File file) {
        File parent = file.getParentFile();

        if (parent != null) {
            String[] files = parent.list();

            if (files != null && files.length > 0) {
                for (String fileName : files) {
                    File f = new File(parent, fileName);

                    // Paths are compared ignoring case, so a differently cased file with the same
                    // name is also treated as the blocker.
                    if (f.getAbsolutePath().equalsIgnoreCase(file.getAbsolutePath())) {
                        if (!f.isDirectory()) {
                            f.delete();
                        }
                    }
                }
            }
        }

        // An existing directory is left untouched; mkdirs also creates any missing parents.
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * The user counts as signed in when a non-empty access_token is stored.
     */
    public boolean isLoggedIn() {
        return getSharedPreferences().getString("access_token", "").length() > 0;
    }

    /**
     * The order of steps matters: each preference value that a step reads must be read before the
     * clear below wipes it.
     */
    public void signOut() {
        reportEvent("User", "Sign Out", String.valueOf(getSharedPreferences().getInt("user_id", 0)), 0);
        // Cancels any book-list requests still queued under the get-books tag so their responses
        // do not arrive after sign-out.
        getRequestQueue().cancelAll("get-books");

        // Sends a DELETE for this device's push subscription through the shared queue. The call is
        // asynchronous, but its URL, built from subscribe_id and user_id, is fixed here before the
        // preferences are cleared.
        subscribe(Request.Method.DELETE, getSharedPreferences().getString("subscribe_id", ""));

        LoginManager.getInstance().logOut();

        // clearFiles needs the stored email to keep the owner's books, so this must run before the
        // clear.
        clearDirectories();

        // Read before the clear, because afterwards isOffline would report the default of false.
        boolean offline = isOffline();
        getSharedPreferences().edit().clear().commit();

        // Restores the domain that matches the previous mode. setBaseUrl also rewrites
        // status_offline, so an offline user stays offline after signing out.
        if (offline) {
            setBaseUrl(API.DOMAIN_OFFLINE);
        } else {
            setBaseUrl(API.DOMAIN_ONLINE);
        }

        // This starts from the application context, so NEW_TASK is needed; with CLEAR_TASK the
        // landing page becomes the only activity in the task.
        Intent intent = new Intent(this, LandingPageActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Builds the dialog on the activity's UI thread, so any thread can call it. The dialog is
     * skipped if the activity is finishing, because showing it on a finishing activity's window
     * can throw.
     */
    public void showDialog(final Activity c, final String title, final String msg) {
        c.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(c);
                builder.setMessage(title + ", " + msg);
                builder.setPositiveButton("Close", null);
                if (!c.isFinishing()) {
                    builder.show();
                }
            }
        });
    }

    /**
     * Checks whether the book named by out is already in the book directory for the stored email.
     * It derives the file name the same way openBook does.
     */
    public boolean isAlreadyDownloaded(String out) {
        if (!Constant.bookDirectory(getApplicationContext()).exists()) {
            return false;
        }

        String owner = getSharedPreferences().getString(Constant.EMAIL, "");
        boolean downloaded = false;
        String fileTitle = "";
        // An empty listing returns false at once, so only a null listing reaches the else branch
        // below, which recreates the folders and lists again.
        String[] files = Constant.bookDirectory(mContext).list();
        if (files != null && files.length == 0) {
            return downloaded;
        }
        if (isMdrmBook(out)) {
            // For out ending in /title.mdrm?x, the text after the last slash up to the end of
            // .mdrm is title.mdrm, which becomes title.zip. Other URLs keep everything after the
            // last slash.
            fileTitle = out.substring(out.lastIndexOf("/") + 1, out.lastIndexOf(".mdrm") + 5).replace(".mdrm", ".zip");

        } else {
            fileTitle = out.substring(out.lastIndexOf("/") + 1);

        }
        // With owner u the name searched for is .u_title.zip, the same name openBook and
        // clearFiles rely on.
        fileTitle = "." + owner + "_" + fileTitle;

        File checkFile = new File(Constant.bookDirectory(getApplicationContext()), fileTitle);
        if (checkFile.exists()) {
            log(this, "IYA EXIST" + checkFile.getAbsolutePath());
        } else {
            log(this, "GA ADAAAA" + checkFile.getAbsolutePath());
        }

        log(this, "DICARI " + fileTitle);
        log(this, "Content dari " + Constant.bookDirectory(getApplicationContext()).getAbsolutePath());


        if (files != null && files.length > 0) {
            for (String file : files) {
                log(this, "contnet " + file);
                // Matching uses contains, so an entry whose name merely includes the searched name
                // also counts as downloaded.
                if (file.contains(fileTitle)) {
                    downloaded = true;
                    break;
                }
            }
        } else {
            log(this, "filelist null ");
            log(this, "Create Diretory");
            createDirectories();
            String[] files2 = Constant.bookDirectory(getApplicationContext()).list();
            log(this, "show file from fileNull");

            // A listing that is still null after recreating the folders means the directory cannot
            // be read, so the book is reported as not downloaded.
            if (files2 == null) {
                return downloaded;
            }
            for (String file : files2) {
                log(this, "contnet " + file);
                if (file.contains(fileTitle)) {
                    downloaded = true;
                    break;
                }
            }
        }

        return downloaded;
    }

    /**
     * Highlights one tab. First every tab, title and badge is set to the deactive color; then the
     * entries at index activeTab get the blue background and black text. activeTab must be a valid
     * index into tabs, tabTitles, tabBadges and tabContents.
     */
    public void setActiveTab(Activity c, int activeTab, int[] tabs, int[] tabTitles, int[] tabBadges, int[] tabContents) {
        for (int i = 0; i < tabs.length; i++) {
            c.findViewById(tabs[i]).setBackgroundColor(getResources().getColor(R.color.deactive));
        }

        for (int i = 0; i < tabTitles.length; i++) {
            try {
                ((MocoTextView) c.findViewById(tabTitles[i])).setTextColor(getResources().getColor(R.color.deactive));
            } catch (ClassCastException e) {
                ((MocoTextView) c.findViewById(tabTitles[i])).setTextColor(getResources().getColor(R.color.deactive));
            }
        }

        for (int i = 0; i < tabBadges.length; i++) {
            try {
                ((MocoTextView) c.findViewById(tabBadges[i])).setTextColor(getResources().getColor(R.color.deactive));
            } catch (ClassCastException e) {
                ((MocoTextView) c.findViewById(tabBadges[i])).setTextColor(getResources().getColor(R.color.deactive));
            }
        }

        for (int i = 0; i < tabContents.length; i++) {
            c.findViewById(tabContents[i]).setVisibility(View.VISIBLE);
        }

        c.findViewById(tabs[activeTab]).setBackgroundColor(getResources().getColor(R.color.blue));

        try {
            ((MocoTextView) c.findViewById(tabTitles[activeTab])).setTextColor(getResources().getColor(R.color.black));
        } catch (ClassCastException e) {
            ((MocoTextView) c.findViewById(tabTitles[activeTab])).setTextColor(getResources().getColor(R.color.black));
        }

        try {
            ((MocoTextView) c.findViewById(tabBadges[activeTab])).setTextColor(getResources().getColor(R.color.black));
        } catch (ClassCastException e) {
            ((MocoTextView) c.findViewById(tabBadges[activeTab])).setTextColor(getResources().getColor(R.color.black));
        }

        c.findViewById(tabContents[activeTab]).setVisibility(View.GONE);
    }

    /**
     * Sends a request with the given HTTP method to the push service path for subscribeId and the
     * stored user_id. Responses and errors are only logged; signOut calls it with DELETE.
     */
    void subscribe(int method, final String subscribeId) {
        Request request;
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                log(this, response);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                log(this, error.toString());
            }
        };

        request = new StringRequest(method, "http://push.example:6060/subscriber/" + subscribeId + "/subscriptions/" + getSharedPreferences().getInt("user_id", 0), listener, errorListener);
        log(this, request.getUrl());
        getRequestQueue().add(request);
    }

    /**
     * Restarts the landing page as a fresh task and finishes the calling activity.
     */
    public void goHome(Activity activity) {
        Intent intent = new Intent(activity, LandingPageActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        activity.finish();
    }

    /**
     * Entry point for reading a downloaded item. It rebuilds the local file name from out and the
     * stored email exactly as isAlreadyDownloaded does, checks free space, and hands the file to
     * PrepareBookTask, which unpacks it off the main thread.
     */
    public void openBook(FragmentActivity activity, int epustakaId, int userId, long bookId, String bookTitle, String out, String bookCover, String extension, int securityVersion, String password, ArrayList<Author> authors, String url) {
        log(this, "epustakaId " + epustakaId + "userId " + userId + " / Pass : " + password + " / out " + out + " / security " + securityVersion);
        String owner = getSharedPreferences().getString(Constant.EMAIL, "");
        String fileTitle = "";

        if (isMdrmBook(out)) {
            fileTitle = out.substring(out.lastIndexOf("/") + 1, out.lastIndexOf(".mdrm") + 5).replace(".mdrm", ".zip");
        } else {
            fileTitle = out.substring(out.lastIndexOf("/") + 1);
        }
        fileTitle = "." + owner + "_" + fileTitle;
        // For a 100 MB file, the external volume needs 300 MB free and the internal one 200 MB. A
        // missing file has length 0 and passes the check, unless external free space is -1 because
        // removable storage is not mounted.
        File checkFile = new File(Constant.bookDirectory(getApplicationContext()), fileTitle);

        // ruang kosong harus minimal 3x ukuran file di penyimpanan eksternal dan 2x di penyimpanan internal
        if ((checkFile.length() * 3) <= getExternalStorageFreeSpace() && (checkFile.length() * 2) <= getInternalStorageFreeSpace()) {
            (new PrepareBookTask(activity, epustakaId, userId, bookId, bookTitle, bookCover, extension, securityVersion, password, authors, url)).execute(checkFile);
        } else {
            showDialog(activity, getResources().getString(R.string.problem_reading_book), getResources().getString(R.string.please_remove_file));
        }
    }

    /**
     * Implemented by activities that open audio or video. PrepareBookTask casts its activity to
     * this type and calls it with the local media path.
     */
    public interface OnTaskCompletedListener {
        void onTaskCompleted(String bookUrl);
    }

    /**
     * Runs makeBookReadable on a background thread while a progress dialog is shown, then opens
     * the matching viewer on the main thread.
     */
    private class PrepareBookTask extends AsyncTask<File, Void, String> {
        FragmentActivity activity;
        private OnTaskCompletedListener listener;
        ProgressFragment progress;

        int epustakaId;
        int userId;
        long bookId;
        String title;
        String cover;
        /**
         * Remote content URL passed on to the viewers. onPostExecute has a parameter with the same
         * name that holds the local path, so there this field is read as this.url.
         */
        String url;
        String extension;
        int securityVersion;
        String password;
        ArrayList<Author> authors;
        /**
         * Set in doInBackground from the first argument.
         */
        File file;

        PrepareBookTask(FragmentActivity activity, int epustakaId, int userId, long bookId, String title, String cover, String extension, int securityVersion, String password, ArrayList<Author> authors, String url) {
            this.activity = activity;
            this.epustakaId = epustakaId;
            this.userId = userId;
            this.bookId = bookId;
            this.title = title;
            this.cover = cover;
            this.url = url;
            this.extension = extension;
            this.securityVersion = securityVersion;
            this.password = password;
            this.authors = authors;
            // The activity must implement OnTaskCompletedListener. Otherwise this cast throws
            // ClassCastException when the task is built, even for EPUB or PDF books.
            this.listener = (OnTaskCompletedListener) activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The progress text depends on the extension's suffix: mp4 means video, mp3 means
            // audio, and anything else a book.
            if (extension.endsWith("mp4")) {
                progress = ProgressFragment.newInstance(getResources().getString(R.string.prepare_video));
            } else if (extension.endsWith("mp3")) {
                progress = ProgressFragment.newInstance(getResources().getString(R.string.prepare_audio));
            } else {
                progress = ProgressFragment.newInstance(getResources().getString(R.string.prepare_book));
            }

            progress.show(activity.getSupportFragmentManager(), "prepare-book");
        }

        @Override
        protected String doInBackground(File... params) {
            // Only the first file is used; openBook always passes exactly one.
            file = params[0];
            return makeBookReadable(activity, file, securityVersion, password, extension, epustakaId, userId, bookId);
        }

        @Override
        protected void onPostExecute(String url) {
            super.onPostExecute(url);

            // The dialog is dismissed only while the activity is not finishing.
            if (progress != null && !activity.isFinishing()) {
                progress.dismiss();
            }

            // jika ada hasil konversi
            if (url != null) {
                // jika ini EPUB
                if (extension.endsWith("epub")) {
                    // EPUB branch: the local file goes in as result and the remote URL as
                    // content_url, and the BookItem attached wraps a Book that holds only the id.
                    Intent intent = new Intent(activity, EPubReaderAct.class);
                    intent.putExtra("content_title", title);
                    intent.putExtra("content_url", this.url);
                    intent.putExtra("result", url);
                    BookItem bookItem = new BookItem();
                    Book book = new Book();
                    book.setId(bookId);
                    bookItem.setBook(book);
                    intent.putExtra("book", bookItem);
                    activity.startActivity(intent);
                } else if (extension.endsWith("mp4")) {
                    // jika ini video
                    listener.onTaskCompleted(url);
                } else if (extension.endsWith("mp3")) {
                    listener.onTaskCompleted(url);
                } else {
                    // jika ini PDF
                    // cek ada apa nggak file nya
                    File checkFile = new File(url);

                    // makeBookReadable returned a path, but the file may have been removed since,
                    // so only a file that exists is opened.
                    if (checkFile.exists()) {
                        Intent intent;
                        // freePdf selects the reader library screen. Its model carries the book
                        // id, the local path and a password hash: SHA-1 for security version 1,
                        // SHA-256 otherwise.
                        if (freePdf) {
                            intent = new Intent(activity, BookReaderActivity.class);
                            // Recording the book id before the reader starts lets the page
                            // receivers store its total, current and last page under this book.
                            TEMP_BOOK_ID = String.valueOf(bookId);

                            MocoBookModel bookModel = new MocoBookModel(
                                    String.valueOf(bookId),
                                    "",
                                    url,
                                    "",
                                    Sha512.encrypt(securityVersion == 1 ? "SHA-1" : "SHA-256", password),
                                    true
                            );
                            intent.putExtra("moco_book_model", bookModel);
                        } else {
                            intent = new Intent(activity, PDFAct.class);
                            intent.putExtra("bookId", bookId);

                            intent.putExtra("PDFPath", url);
                            // The PDF password is derived per security version, separately from
                            // the ZIP password in makeBookReadable. Version 4 decrypts with
                            // AESCrypt using the user, book and library ids, then hashes with
                            // SHA-256. Version 3 decrypts with Sha512.decrypt, then hashes with
                            // SHA-256. Version 2 hashes the raw password with SHA-256 and version
                            // 1 with SHA-1. Any other version hashes a non-null password with
                            // SHA-256; with a null password, no PDFPswd extra is sent.
                            if (securityVersion == 4) {
                                intent.putExtra("PDFPswd", AESCrypt.SHA256(AESCrypt.decryptPass(String.valueOf(userId), String.valueOf(bookId), String.valueOf(epustakaId), password)));
                            } else if (securityVersion == 3) {
                                intent.putExtra("PDFPswd", Sha512.encrypt("SHA-256", Sha512.decrypt(userId, bookId, password), 3, 57));
                            } else if (securityVersion == 2) {
                                intent.putExtra("PDFPswd", Sha512.encrypt("SHA-256", password));
                            } else if (securityVersion == 1) {
                                intent.putExtra("PDFPswd", Sha512.encrypt("SHA-1", password));
                            } else if (password != null) {
                                intent.putExtra("PDFPswd", Sha512.encrypt("SHA-256", password));
                            }

                            intent.putExtra("PDFTitle", title);
                            intent.putExtra("PDFUrl", this.url);

                            // Set here as in the freePdf branch, so the reader's page broadcasts
                            // are stored under this book.
                            TEMP_BOOK_ID = String.valueOf(bookId);
                        }

                        activity.startActivity(intent);
                        ACRA.log.d("FILE_PATH_PDF", url);
                    } else {
                        // The stored book file no longer exists.
                        shortToast("File buku tidak ditemukan");
                    }
                }
            } else {
                // A null path means makeBookReadable refused the file type or failed; on failure
                // it has already shown an error dialog.
                shortToast("Unknown Book");
            }
        }
    }

    /**
     * Turns a downloaded file into a readable local path. Archives are unpacked into temp,
     * decrypted if needed, and the readable or playable file is copied to internal storage by
     * cutToInternalMemory. It runs on a background thread, and c must be an Activity because the
     * error path posts a dialog to it.
     */
    private String makeBookReadable(Context c, File file, int securityVersion, String password, String extension, int epustakaId, int userId, long bookId) {
        // Declared outside the try so that the catch block can delete any partial output.
        ZipFile destFile = null;
        File unzippedBook = null;

        ACRA.log.d("Read Buku DRM",
                "path " + file.getPath() + " securityVersion " + securityVersion + " / extension " + extension + " / epustakaId " + epustakaId + " / userId " + userId + " / bookId " + bookId);

        // Everything after the last slash, for example .u_title.zip; this name is reused for the
        // extraction folder and the rebuilt EPUB.
        String fileName = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("/") + 1);
        File bookFile = null;
        log(this, "cek keanehan " + file.getPath().endsWith(".pdf") + " / " + (password == null) + " / "
                + (securityVersion == 0) + "");

        try {
            // kalau file nya bukan ZIP atau EPUB
            if (!file.getPath().endsWith(".zip") && !file.getPath().endsWith(".epub")) {
                // kalau file nya PDF, tidak punya password, dan securityVersion-nya 0
                if (file.getPath().endsWith(".pdf") && (password == null || password.isEmpty()) && securityVersion == 0) {
                    // Only an unprotected plain PDF, with no password and security version 0, is
                    // returned as it is; any other non-archive file gives null.
                    return file.getAbsolutePath();
                }

                return null;
            }

            // A file ending in .epub is opened as a ZIP archive too.
            ZipFile srcFile = new ZipFile(file);

            // Only encrypted archives get a password. The derivation depends on both extension and
            // version. For PDF-type content, versions 4 and 3 decrypt first and every other
            // version uses SHA-1. For epub, mp4 and mp3, versions 4 and 3 work the same way,
            // version 1 uses SHA-1, and the rest use SHA-256.
            if (srcFile != null && srcFile.isEncrypted()) {
                String SHACode = null;

                if (!extension.equals("epub") && !extension.equals("mp4") && !extension.equals("mp3")) {
                    if (securityVersion == 4) {
                        SHACode = AESCrypt.SHA1(AESCrypt.decryptPass(String.valueOf(userId), String.valueOf(bookId), String.valueOf(epustakaId), password));
                    } else if (securityVersion == 3) {
                        SHACode = Sha512.encrypt("SHA-1", Sha512.decrypt(userId, bookId, password), 5, 33);
                    } else {
                        SHACode = Sha512.encrypt("SHA-1", password);
                    }
                } else {
                    if (securityVersion == 4) {
                        SHACode = AESCrypt.SHA1(AESCrypt.decryptPass(String.valueOf(userId), String.valueOf(bookId), String.valueOf(epustakaId), password));
                    } else if (securityVersion == 3) {
                        SHACode = Sha512.encrypt("SHA-1", Sha512.decrypt(userId, bookId, password), 5, 33);
                    } else if (securityVersion == 1) {
                        SHACode = Sha512.encrypt("SHA-1", password);
                    } else {
                        SHACode = Sha512.encrypt("SHA-256", password);
                    }
                }

                // Version 4 passes the password as a char array and the others as a String; zip4j
                // accepts both forms.
                if (securityVersion == 4) {
                    srcFile.setPassword(SHACode.toCharArray());
                } else {
                    srcFile.setPassword(SHACode);
                }

                log("ZipFile Password", SHACode + " / " + SHACode.toCharArray());
            }

            // Everything from the last dot is dropped, so .u_title.zip extracts into
            // temp/.u_title.
            unzippedBook = new File(Constant.tempDirectory(getApplicationContext()), fileName.substring(0, fileName.lastIndexOf(".")));

            unzippedBook.mkdirs();
            // Every entry is checked before extractAll writes anything, so one entry that would
            // land outside the folder stops the whole unpack through the catch block.
            ensureEntriesInside(srcFile, unzippedBook);
            srcFile.extractAll(unzippedBook.getAbsolutePath());

            // Non-EPUB branch: looks for the content file among the top-level extracted entries.
            if (!extension.equalsIgnoreCase("epub")) {
                // The first entry in listing order ending in .pdf, .moco, mp4 or mp3 becomes the
                // result; File.list guarantees no order. If none matches, bookFile stays null and
                // cutToInternalMemory throws, which sends control to the catch block.
                for (String fileList : unzippedBook.list()) {
                    log(this, "FILE ISI PDF " + fileList);
                    if (fileList.endsWith(".pdf")) {
                        bookFile = new File(unzippedBook, fileList);
                        log(this, "PDF FILE " + (bookFile.exists() ? bookFile.getAbsolutePath() : " NOT ADA"));
                        break;
                    } else if (fileList.endsWith(".moco")) {
                        bookFile = new File(unzippedBook, fileList);
                        log(this, "PDF FILE " + (bookFile.exists() ? bookFile.getAbsolutePath() : " NOT ADA"));
                        break;
                    }else if (fileList.endsWith("mp4") || fileList.endsWith("mp3")) {
                        bookFile = new File(unzippedBook, fileList);
                        break;
                    }
                }
            } else {
                // EPUB branch: the extracted tree is zipped again so the reader receives a single
                // .epub file.
                File parent = new File(unzippedBook, "files");
                File contentFolder = unzippedBook;

                //cek struktur baru reaprecation epub
                if (parent.exists()) {
                    // When a files folder exists, the real content sits at files/uploads/<first
                    // entry>/<first entry>, taking the first name each listing returns; otherwise
                    // the extraction root itself is the content.
                    File uploads = new File(parent, "uploads");
                    File kontes = new File(uploads, uploads.list()[0]);

                    contentFolder = new File(kontes, kontes.list()[0]);
                }

                // The new archive is created in temp under the original file name and holds the
                // content folder's children at its root, because setIncludeRootFolder is false.
                destFile = new ZipFile(new File(Constant.tempDirectory(getApplicationContext()), fileName));
                ZipParameters zipParameters = new ZipParameters();
                zipParameters.setIncludeRootFolder(false);
                zipParameters.setCompressionLevel(5);
                destFile.addFolder(contentFolder, zipParameters);
                // Only the name changes: .u_title.zip becomes .u_title.epub, and the rebuilt
                // archive is renamed to it.
                fileName = fileName.replace(".zip", ".epub");
                bookFile = new File(Constant.tempDirectory(getApplicationContext()), fileName);
                destFile.getFile().renameTo(bookFile);

                // The extracted tree is no longer needed once the .epub exists.
                deleteFileOrDirectory(unzippedBook);
            }

            // Copies the file into internal storage and deletes the temp copy; the returned path
            // is what PrepareBookTask opens.
            return cutToInternalMemory(bookFile);
        } catch (final Exception e) {
            ((Activity) c).runOnUiThread(new Runnable() {
                // Shows the exception message, or its toString when the message is null. This is
                // posted to the UI thread because the method runs in the background.
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(c);

                    if (e.getMessage() != null){
                        builder.setMessage(e.getMessage());
                    }
                    else{
                        builder.setMessage(e.toString());
                    }
                    builder.show();
                }
            });

            // The cleanup removes every artifact of this attempt, including the downloaded source
            // file, so after a failure the book must be fetched again before it can be opened.
            if (unzippedBook != null) {
                log(this, "FILE EXTRACT " + (unzippedBook.exists() ? "ADA" : "TIDAK ADA"));
            }

            if (unzippedBook != null && unzippedBook.exists()) {
                deleteFileOrDirectory(unzippedBook);
            }

            if (destFile != null && destFile.getFile() != null && destFile.getFile().exists()) {
                deleteFileOrDirectory(destFile.getFile());
            }

            if (bookFile != null && bookFile.exists()) {
                deleteFileOrDirectory(bookFile);
            }

            if (file.exists()) {
                deleteFileOrDirectory(file);
            }

            e.printStackTrace();
        }

        // Reached only after an exception.
        return null;
    }

    /**
     * Resolves each entry against baseDir with canonical paths and throws IOException if any entry
     * lands outside it. With base /t/x, entry a/b.pdf resolves to /t/x/a/b.pdf and passes, while
     * ../y resolves to /t/y and is rejected.
     */
    private void ensureEntriesInside(ZipFile zipFile, File baseDir) throws Exception {
        String basePath = baseDir.getCanonicalPath();
        for (Object header : zipFile.getFileHeaders()) {
            String entryName = ((FileHeader) header).getFileName();
            String targetPath = new File(baseDir, entryName).getCanonicalPath();
            // Adding the separator before startsWith stops a sibling such as /t/xy from passing as
            // a prefix match of /t/x.
            if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
                throw new IOException("Zip entry outside target folder: " + entryName);
            }
        }
    }

    /**
     * Moves a temp file into the private files directory under a name that starts with a dot, so
     * title.pdf becomes .title.pdf. The temp file is deleted in every branch. Returns the internal
     * path, or null if copying fails.
     */
    private String cutToInternalMemory(File file) {
        String fileName = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("/") + 1);

        if (!fileName.startsWith(".")) {
            fileName = "." + fileName;
        }

        File internalFile = new File(getFilesDir(), fileName);

        // An internal copy that already exists is reused as it is, not overwritten.
        if (internalFile.exists()) {
            deleteFileOrDirectory(file);
            return internalFile.getAbsolutePath();
        } else {
            try {
                FileInputStream fis = new FileInputStream(file);
                FileChannel bookFileChannel = fis.getChannel();
                FileOutputStream fos = openFileOutput(fileName, Context.MODE_PRIVATE);
                FileChannel internalBookFileChannel = fos.getChannel();
                // The channel transfer copies the whole file, from position 0 for its full size,
                // in one call.
                internalBookFileChannel.transferFrom(bookFileChannel, 0, bookFileChannel.size());
                fis.close();
                fos.close();
                deleteFileOrDirectory(file);

                return getFilesDir().getAbsolutePath() + "/" + fileName;
            } catch (IOException e) {
                e.printStackTrace();
                // When copying fails the temp copy is still removed, and the method returns null.
                deleteFileOrDirectory(file);
            }
        }

        return null;
    }

    /**
     * Deletes a directory recursively with commons-io, or a single file directly. Null or missing
     * input is ignored, and IO failures are only printed.
     */
    public void deleteFileOrDirectory(File file) {
        if (file != null && file.exists()) {
            if (file.isDirectory()) {
                try {
                    FileUtils.deleteDirectory(file);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                file.delete();
            }
        }
    }

    /**
     * Writes content to a dot-prefixed file in the private files directory, replacing any existing
     * file. notes.txt is stored as .notes.txt, the same name readText looks up. Text is encoded
     * with the platform default charset.
     */
    public void copyToFilesDir(String filename, String content) {
        String fn = "";
        if (!filename.startsWith(".")) {
            fn = "." + filename;
        } else {
            fn = filename;
        }
        FileOutputStream fos = null;
        try {

            File file = new File(getFilesDir(), fn);

            if (file.exists()) {
                file.delete();
            }

            fos = new FileOutputStream(file);
            fos.write(content.getBytes());
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a dot-prefixed file from the private files directory. Returns null when the file is
     * missing or reading fails.
     */
    public String readText(String filename) {
        String fn = "";
        if (!filename.startsWith(".")) {
            fn = "." + filename;
        } else {
            fn = filename;
        }

        String result = null;
        File file = new File(getFilesDir(), fn);

        if (file.exists()) {
            try {
                FileInputStream fis = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                StringBuffer sb = new StringBuffer();
                String line = null;

                // readLine strips line endings and nothing adds them back, so a file holding a and
                // b on two lines returns ab.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();

                result = sb.toString();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Shows an AlertDialogFragment with the given callback. The action code, title, message and
     * button text travel in the fragment's arguments.
     */
    public void showAlertDialog(FragmentActivity activity, AlertDialogFragment.AlertDialogFragmentListener callback, int action, String title, String message, String text) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setListener(callback);

        Bundle args = new Bundle();
        args.putInt(AlertDialogFragment.ACTION, action);
        args.putString(AlertDialogFragment.TITLE, title);
        args.putString(AlertDialogFragment.MESSAGE, message);
        args.putString(AlertDialogFragment.BTN_TEXT, text);

        fragment.setArguments(args);
        fragment.show(activity.getSupportFragmentManager(), "alert-dialog");
    }

    public void showSucceedDialog(FragmentActivity activity, String title, String message) {
        SucceedDialogFragment fragment = new SucceedDialogFragment();
        Bundle args = new Bundle();
        args.putString(SucceedDialogFragment.TITLE, title);
        args.putString(SucceedDialogFragment.MESSAGE, message);

        fragment.setArguments(args);
        fragment.show(activity.getSupportFragmentManager(), "succeed-dialog");
    }

    /**
     * The second and third variants reuse SucceedDialogFragment's argument keys, and all three
     * variants share the succeed-dialog tag.
     */
    public void showSucceedDialog2(FragmentActivity activity, String title, String message) {
        SucceedDialogFragment2 fragment = new SucceedDialogFragment2();
        Bundle args = new Bundle();
        args.putString(SucceedDialogFragment.TITLE, title);
        args.putString(SucceedDialogFragment.MESSAGE, message);

        fragment.setArguments(args);
        fragment.show(activity.getSupportFragmentManager(), "succeed-dialog");
    }

    public void showSucceedDialog3(FragmentActivity activity, String title, String message) {
        SucceedDialogFragment3 fragment = new SucceedDialogFragment3();
        Bundle args = new Bundle();
        args.putString(SucceedDialogFragment.TITLE, title);
        args.putString(SucceedDialogFragment.MESSAGE, message);

        fragment.setArguments(args);

        fragment.show(activity.getSupportFragmentManager(), "succeed-dialog");
    }

    /**
     * Signed-out users are sent to login with LOGIN_REQUEST_CODE instead. Signed-in users get
     * VideoDetail for an mp4 extension and BookDetail otherwise, including for a null extension,
     * started for REQUEST_OPEN_BOOK.
     */
    public void openBookDetail(Activity activity, long bookId, String extensionBook, boolean isFromCurrentTab, int fromWhere) {
        if (isLoggedIn()) {
            Intent intent;

            if (extensionBook == null) {
                intent = new Intent(activity, BookDetail.class);
            } else if (extensionBook.endsWith("mp4")) {
                intent = new Intent(activity, VideoDetail.class);
            } else {
                intent = new Intent(activity, BookDetail.class);
            }

            intent.putExtra("bookId", bookId);
            intent.putExtra("extension", extensionBook);
            intent.putExtra(BookDetail.BUNDLE_PARAM_IS_FROM_CURRENT_TAB, isFromCurrentTab);
            intent.putExtra(BookDetail.BUNDLE_PARAM_FROM_WHERE, fromWhere);
            activity.startActivityForResult(intent, LandingPageActivity.REQUEST_OPEN_BOOK);
        } else {
            Intent loginIntent = new Intent(activity, LoginActivity.class);
            activity.startActivityForResult(loginIntent, LOGIN_REQUEST_CODE);
        }
    }

    public void openEpustakaDetail(Activity activity, ELibrary eLibrary) {
        Intent intent = new Intent(activity, EpustakaActivity.class);
        intent.putExtra("elibrary", eLibrary);
        activity.startActivity(intent);
    }

    public void openAuthorDetail(Activity activity, Author author) {
        Intent intent = new Intent(activity, UserDetail.class);
        intent.putExtra("loadwhat", UserDetail.LOAD_AUTHOR);
        intent.putExtra("author", author);
        activity.startActivity(intent);
    }

    public void openUserDetail(Activity activity, User user) {
        Intent intent = new Intent(activity, UserDetail.class);
        intent.putExtra("loadwhat", UserDetail.LOAD_USER);
        intent.putExtra("user", user);
        activity.startActivity(intent);
    }

    /**
     * Plain-text share through a chooser. CLEAR_WHEN_TASK_RESET clears the chosen activity from
     * this app's task when the task is reset.
     */
    public void shareLinkOrText(Activity activity, String message, String subject) {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        activity.startActivity(Intent.createChooser(shareIntent, "Bagikan"));
    }

    public void shareImage(Activity activity, String pathOfImage, String text) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, pathOfImage);
        shareIntent.setType("image/jpeg");
        activity.startActivity(Intent.createChooser(shareIntent, "Bagikan"));
    }

    /**
     * ViewPager variant: resets every tab and title to the deactive color, paints the active one
     * with base_color and moves the pager to the same index, so tabs and pages must use the same
     * indexes.
     */
    public void setActiveTab(Activity c, int activeTab, int[] tabs, int[] tabTitles, ViewPager viewPager) {
        for (int i = 0; i < tabs.length; i++) {
            c.findViewById(tabs[i]).setBackgroundColor(getResources().getColor(R.color.deactive));
        }

        for (int i = 0; i < tabTitles.length; i++) {
            ((MocoTextView) c.findViewById(tabTitles[i])).setTextColor(getResources().getColor(R.color.deactive));
        }

        c.findViewById(tabs[activeTab]).setBackgroundColor(getResources().getColor(R.color.base_color));
        ((MocoTextView) c.findViewById(tabTitles[activeTab])).setTextColor(getResources().getColor(R.color.base_color));
        viewPager.setCurrentItem(activeTab);
    }

    /**
     * Parses a timestamp in the form Y-M-D h:m:s, or with T in place of the space, using the
     * device time zone, and reports whether it is before now. datetime must not be null.
     */
    public boolean past(String datetime) {
        // Any fraction after a dot is dropped before parsing.
        if (datetime.contains(".")) {
            datetime = datetime.substring(0, datetime.indexOf("."));
        }

        log(this, datetime);

        try {
            String sep;

            // Text with neither a space nor a T cannot be split into date and time, so it is
            // treated as not past.
            if (datetime.contains(" ")) {
                sep = " ";
            } else if (datetime.contains("T")) {
                sep = "T";
            } else {
                return false;
            }

            if (datetime.contains(sep)) {
                int yearTarget = Integer.parseInt(datetime.substring(0, datetime.indexOf("-")));
                // Calendar months are zero-based, hence the minus one.
                int monthTarget = Integer.parseInt(datetime.substring(datetime.indexOf("-") + 1, datetime.lastIndexOf("-"))) - 1;
                int dayTarget = Integer.parseInt(datetime.substring(datetime.lastIndexOf("-") + 1, datetime.indexOf(sep)));

                // The hour sits between the separator and the first colon, the minute between the
                // first and last colon, and the second after the last colon. A value with only
                // hours and minutes leaves the minute text empty and fails to parse; a seconds
                // field such as 00Z also fails; both return false.
                int hourTarget = Integer.parseInt(datetime.substring(datetime.indexOf(sep) + 1, datetime.indexOf(":")));
                int minuteTarget = Integer.parseInt(datetime.substring(datetime.indexOf(":") + 1, datetime.lastIndexOf(":")));
                int secondTarget = Integer.parseInt(datetime.substring(datetime.lastIndexOf(":") + 1, datetime.length()));

                Calendar startDate = Calendar.getInstance();
                startDate.set(Calendar.YEAR, yearTarget);
                startDate.set(Calendar.MONTH, monthTarget);
                startDate.set(Calendar.DAY_OF_MONTH, dayTarget);
                startDate.set(Calendar.HOUR_OF_DAY, hourTarget);
                startDate.set(Calendar.MINUTE, minuteTarget);
                startDate.set(Calendar.SECOND, secondTarget);

                Calendar endDate = Calendar.getInstance();
                endDate.get(Calendar.YEAR);
                startDate.get(Calendar.YEAR);

                endDate.get(Calendar.WEEK_OF_YEAR);
                startDate.get(Calendar.WEEK_OF_YEAR);

                endDate.get(Calendar.DAY_OF_YEAR);
                startDate.get(Calendar.DAY_OF_YEAR);

                endDate.get(Calendar.HOUR);
                startDate.get(Calendar.HOUR);

                endDate.get(Calendar.MINUTE);
                startDate.get(Calendar.MINUTE);

                endDate.get(Calendar.SECOND);
                startDate.get(Calendar.SECOND);

                // True when the parsed moment lies before the current time.
                return startDate.before(endDate);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns a short age label for a timestamp in the same format that past accepts.
     */
    public String getInterval(String datetime) {
        String interval = getResources().getString(R.string.interval);

        // Null, empty or unparseable input returns the interval string resource.
        if (datetime == null || datetime.length() == 0) {
            return interval;
        }

        if (datetime.contains(".")) {
            datetime = datetime.substring(0, datetime.indexOf("."));
        }

        try {
            String sep;

            if (datetime.contains(" ")) {
                sep = " ";
            } else if (datetime.contains("T")) {
                sep = "T";
            } else {
                return interval;
            }

            if (datetime.contains(sep)) {
                int yearTarget = Integer.parseInt(datetime.substring(0, datetime.indexOf("-")));
                int monthTarget = Integer.parseInt(datetime.substring(datetime.indexOf("-") + 1, datetime.lastIndexOf("-"))) - 1;
                int dayTarget = Integer.parseInt(datetime.substring(datetime.lastIndexOf("-") + 1, datetime.indexOf(sep)));
                int hourTarget = Integer.parseInt(datetime.substring(datetime.indexOf(sep) + 1, datetime.indexOf(":")));
                int minuteTarget = Integer.parseInt(datetime.substring(datetime.indexOf(":") + 1, datetime.lastIndexOf(":")));
                int secondTarget = Integer.parseInt(datetime.substring(datetime.lastIndexOf(":") + 1, datetime.length()));

                Calendar startDate = Calendar.getInstance();
                startDate.set(Calendar.YEAR, yearTarget);
                startDate.set(Calendar.MONTH, monthTarget);
                startDate.set(Calendar.DAY_OF_MONTH, dayTarget);
                startDate.set(Calendar.HOUR_OF_DAY, hourTarget);
                startDate.set(Calendar.MINUTE, minuteTarget);
                startDate.set(Calendar.SECOND, secondTarget);

                Calendar endDate = Calendar.getInstance();

                // Each unit is the difference of a single calendar field between now and the
                // parsed time, not the total elapsed time, so these values can be zero or
                // negative.
                int years = endDate.get(Calendar.YEAR) - startDate.get(Calendar.YEAR);
                int weeks = endDate.get(Calendar.WEEK_OF_YEAR) - startDate.get(Calendar.WEEK_OF_YEAR);
                int days = endDate.get(Calendar.DAY_OF_YEAR) - startDate.get(Calendar.DAY_OF_YEAR);
                int hours = endDate.get(Calendar.HOUR_OF_DAY) - startDate.get(Calendar.HOUR_OF_DAY);
                int minutes = endDate.get(Calendar.MINUTE) - startDate.get(Calendar.MINUTE);
                int seconds = endDate.get(Calendar.SECOND) - startDate.get(Calendar.SECOND);

                // The checks run from seconds up to years, so the largest unit with a difference
                // of at least 1 wins. Differences of 40 seconds, 5 minutes and 2 hours give 2h.
                if (seconds >= 1) {
                    interval = seconds + "s";
                }

                if (minutes >= 1) {
                    interval = minutes + "m";
                }

                if (hours >= 1) {
                    interval = hours + "h";
                }

                if (days >= 1) {
                    interval = days + "d";
                }

                if (weeks >= 1) {
                    interval = weeks + "w";
                }

                // The year label has a space before the unit, as in 1 y, unlike the other units.
                if (years >= 1) {
                    interval = years + " y";
                }
            }
        } catch (NumberFormatException e) {
            return interval;
        }

        return interval;
    }

    /**
     * Checks a permission against the application context through ContextCompat.
     */
    public boolean isPermissionGranted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Kept in memory only, so it returns to false on every process start.
     */
    boolean showDonationIntro;

    public void setShowDonationIntro(boolean showDonationIntro) {
        this.showDonationIntro = showDonationIntro;
    }

    public boolean isShowDonationIntro() {
        return showDonationIntro;
    }

    /**
     * The listener is stored in a static field of WifiBroadcastReceiver, so only one is active at
     * a time and each call replaces the previous one.
     */
    public void setConnectivityListener(WifiBroadcastReceiver.WifiReceiverListener listener) {
        WifiBroadcastReceiver.connectivityReceiverListener = listener;
    }

    /*EPUSTAKA*/
    public String getBaseUrl() {
        // This default applies until setBaseUrl writes a value; onCreate writes one on every
        // start.
        return getSharedPreferences().getString("base_url", "https://api.library.example/");
    }

    /**
     * Stores the URL and derives offline mode from it: any URL other than DOMAIN_ONLINE, compared
     * ignoring case, marks the app offline.
     */
    public void setBaseUrl(String baseUrl) {
        SharedPreferences.Editor sp = getSharedPreferences().edit();
        sp.putString("base_url", baseUrl);
        sp.commit();

        if (baseUrl.equalsIgnoreCase(API.DOMAIN_ONLINE)) {
            setStatusOffline(false);
        } else {
            setStatusOffline(true);
        }
    }

    /**
     * Persisted flag that reads as false until it is set.
     */
    public void setCloseDialog(boolean status) {
        SharedPreferences.Editor sp = getSharedPreferences().edit();
        sp.putBoolean("status_close_dialog", status);
        sp.commit();
    }

    public boolean isCloseDialog() {
        return getSharedPreferences().getBoolean("status_close_dialog", false);
    }

    public void setCloseTopBar(boolean status) {
        SharedPreferences.Editor sp = getSharedPreferences().edit();
        sp.putBoolean("status_close_topbar", status);
        sp.commit();
    }

    /**
     * The offline flag is read by getActiveUser, saveUserData and signOut to choose user ids and
     * the base URL.
     */
    public boolean isOffline() {
        return getSharedPreferences().getBoolean("status_offline", false);
    }

    public void setStatusOffline(boolean status) {
        SharedPreferences.Editor sp = getSharedPreferences().edit();
        sp.putBoolean("status_offline", status);
        sp.commit();
    }

    /**
     * Starts the landing page as a new, cleared task from any context.
     */
    public void showLandingPage(Context context) {
        Intent intent = new Intent(context, LandingPageActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * dls must be set, because its id is read. Records whether the last session was offline, along
     * with that id.
     */
    public void saveLastDLSStatus() {
        SharedPreferences.Editor sp = getSharedPreferences().edit();
        log(this, "save dls " + isOffline() + " " + dls.getId());
        sp.putBoolean("last_login_offline", isOffline());
        sp.putInt("dls_id", dls.getId());
        sp.commit();
    }

    public void reportScreen(final String screenName) {
    }

    public void reportEvent(String category, String action, String label, long value) {
    }

    /**
     * Wraps the base context so the locale chosen by LocaleManager applies from the first resource
     * lookup.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleManager.setLocale(base));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Applies the LocaleManager locale again after every configuration change.
        LocaleManager.setLocale(this);
    }

    /**
     * Stores each token only when it is present in data; a missing key leaves the old stored value
     * in place.
     */
    public void saveAccessTokenOpac(JSONObject data) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();

        try {
            if (data.has("access_token")) {
                editor.putString("access_token_opac", data.getString("access_token"));
            }

            if (data.has("refresh_token")) {
                editor.putString("refresh_token_opac", data.getString("refresh_token"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        editor.commit();
    }

    /**
     * Requests new opac tokens using the stored refresh token. A success code in meta saves the
     * returned tokens, and an error shows the Volley error text as a long toast. Nothing happens
     * for a null activity.
     */
    public void refreshTokenOpac(final Activity activity) {
        if (activity != null) {
            log(activity, "refreshTokenOpac");

            Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    log(activity, "onResponse");
                    ResponseParser parser = new ResponseParser(activity, response);

                    try {
                        JSONObject meta = parser.getMeta();

                        if (meta.getInt(API.RESPONSE.CODE) == API.RESPONSE.SUCCESS) {
                            JSONObject data = parser.getDataObject();
                            saveAccessTokenOpac(data);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    log(activity, "onErrorResponse");
                    longToast(error.toString());
                }
            };

            // Volley calls getHeaders when it sends the request, so the refresh token is read at
            // that moment, not when the request is built.
            Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, "http://opac.library.example:8000/auth/refresh", null, listener, errorListener) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", "Bearer " + getRefreshTokenOpac());
                    return headers;
                }
            };

            log(activity, request.getUrl());
            // Tagged so that cancelAll with refresh_token on the shared queue can cancel it.
            request.setTag("refresh_token");
            getRequestQueue().add(request);
        }
    }

    public String getTokenOpac() {
        return getSharedPreferences().getString("access_token_opac", "");
    }

    public String getRefreshTokenOpac() {
        return getSharedPreferences().getString("refresh_token_opac", "");
    }

    /**
     * Signed in to opac when a non-empty opac access token is stored.
     */
    public boolean isLoggedInOpac() {
        return getSharedPreferences().getString("access_token_opac", "").length() > 0;
    }

    private void setupChuckerErrors(){
    }

    public void log(Object clazz, String message) {
    }

    /********************************************************
     * PERMISSION
     ********************************************************/
    public void updateProfile(boolean action) {
        // The flag is stored under the ACTION_UPDATE_PROFILE string as its key, which stays null
        // until onCreate has assigned it.
        getSharedPreferences().edit().putBoolean(ACTION_UPDATE_PROFILE, action).commit();
    }

    String[] permissions;

    /**
     * Builds the permission list once per process from the SDK level. Below R, write storage is
     * requested. Below Tiramisu, read storage is requested; from Tiramisu on, READ_MEDIA_IMAGES.
     * API 29 gives write and read storage, API 31 read storage only, and API 34 media images only.
     */
    public String[] getRequiredPermissions() {
        if (permissions == null) {
            List<String> permissionListRequest = new ArrayList<>();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                permissionListRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                permissionListRequest.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            } else {
                permissionListRequest.add(Manifest.permission.READ_MEDIA_IMAGES);
            }

            permissions = new String[permissionListRequest.size()];
            permissionListRequest.toArray(permissions);
        }

        return permissions;
    }

    /**
     * True only when every required permission is granted; the loop stops at the first missing
     * one.
     */
    public boolean checkPermissions() {
        for (int i = 0; i < getRequiredPermissions().length; i++) {
            if (!isPermissionGranted(getRequiredPermissions()[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Any occurrence of .mdrm in out counts, not only a suffix.
     */
    public boolean isMdrmBook(String out) {
        return out.contains(".mdrm");
    }

    public int getOfflineUserId() {
        return getSharedPreferences().getInt("user_id_offline", 0);
    }

    /**
     * Stores the reader's total page count under TEMP_BOOK_ID, then an underscore, the reader's
     * user_id and _total_page; book 42 with user 7 gives 42_7_total_page. A missing extra stores
     * 0.
     */
    private BroadcastReceiver totalPageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Integer totalPage = intent.getIntExtra("total_page", 0);
            Log.d("receiver", "Got total_page: " + totalPage);

            PreferenceManager.Companion pref = PreferenceManager.Companion;
            pref.getInstance().putInt(TEMP_BOOK_ID + "_" + pref.getInstance().getString("user_id", "") + "_total_page", totalPage);
        }
    };

    /**
     * Same key scheme ending in _current_page; each broadcast overwrites the previous value.
     */
    private BroadcastReceiver currentPageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Integer currentPage = intent.getIntExtra("current_page", 0);
            Log.d("receiver", "Got current_page: " + currentPage);

            PreferenceManager.Companion pref = PreferenceManager.Companion;
            pref.getInstance().putInt(TEMP_BOOK_ID + "_" + pref.getInstance().getString("user_id", "") + "_current_page", currentPage);
        }
    };

    private BroadcastReceiver lastPageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Integer lastPage = intent.getIntExtra("last_page", 0);
            Log.d("receiver", "Got last_page: " + lastPage);

            PreferenceManager.Companion pref = PreferenceManager.Companion;
            int last = pref.getInstance().getInt(TEMP_BOOK_ID + "_" + pref.getInstance().getString("user_id", "") + "_last_page", 0);

            // only move the stored last page forward
            if (last < lastPage) {
                // With 10 stored, an incoming 12 stores 12 while an incoming 8 leaves 10. A
                // missing extra reads as 0 and never lowers the value.
                pref.getInstance().putInt(TEMP_BOOK_ID + "_" + pref.getInstance().getString("user_id", "") + "_last_page", lastPage);
            }
        }
    };
    /**
     * Book id of the last PDF opened, shared with the page receivers. Before any book is opened,
     * their keys start with the literal temp_book_id.
     */
    public static String TEMP_BOOK_ID = "temp_book_id";
}
