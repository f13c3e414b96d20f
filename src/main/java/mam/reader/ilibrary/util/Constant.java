package mam.reader.ilibrary.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Preference and JSON keys of the session, and the app's folders.
 */
public class Constant {

    public static final String ACCESS_TOKEN = "access_token";
    public static final String TOKEN_CREATED = "token_created";
    public static final String TOKEN_EXPIRED = "token_expired";
    public static final String EMAIL = "email";

    public static final File imageDirectory = new File(Environment.getExternalStorageDirectory(), "iLibrary/.images");
    public static final File noMediaFile = new File(imageDirectory, ".nomedia");

    /** Where downloaded books are kept. */
    public static File bookDirectory(Context context) {
        return new File(context.getExternalFilesDir(null), "books");
    }

    /** Where a book is unpacked before it is opened. */
    public static File tempDirectory(Context context) {
        return new File(context.getCacheDir(), "temp");
    }
}
