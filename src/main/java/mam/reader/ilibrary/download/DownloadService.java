/*
 * Handles each download on the IntentService worker thread, one intent at a time. It builds the
 * local file name from the link, streams the response into a temporary part file, and then moves
 * that file into the book directory. Progress, success and failure go out as broadcasts limited to
 * this app's package, keyed by the book id except for failures, which carry a message instead.
 */
package mam.reader.ilibrary.download;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import mam.reader.ilibrary.app.ZalvivioApp;
import mam.reader.ilibrary.util.Constant;

/**
 * Downloads a book's "out" link into the book directory under the name ZalvivioApp.isAlreadyDownloaded looks for,
 * reporting progress, completion or failure to the detail screens by broadcast.
 */
public class DownloadService extends IntentService {

    public DownloadService() {
        super("download-book");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ZalvivioApp app = (ZalvivioApp) getApplication();
        String out = intent.getStringExtra("out");
        long bookId = intent.getLongExtra("bookId", 0);
        // For an MDRM link the name runs from after the last slash to the end of .mdrm, which is
        // then changed to .zip, so anything after the extension is dropped. For example,
        // .../book.mdrm?x=1 gives book.zip. Other links keep their whole last segment.
        String fileTitle = app.isMdrmBook(out)
                ? out.substring(out.lastIndexOf("/") + 1, out.lastIndexOf(".mdrm") + 5).replace(".mdrm", ".zip")
                : out.substring(out.lastIndexOf("/") + 1);
        // The name gets a leading dot and the e-mail stored in preferences, followed by an
        // underscore, in front of the file title.
        fileTitle = "." + app.getSharedPreferences().getString(Constant.EMAIL, "") + "_" + fileTitle;
        File book = new File(Constant.bookDirectory(this), fileTitle);
        // kept outside the book directory until complete, so a partial file never counts as downloaded
        File part = new File(getExternalFilesDir(null), fileTitle + ".part");

        HttpURLConnection connection = null;
        try {
            book.getParentFile().mkdirs();
            connection = (HttpURLConnection) new URL(out).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            // getContentLength returns -1 when the server sends no length, and in that case no
            // progress broadcasts are made.
            long total = connection.getContentLength();
            long done = 0;
            int percent = -1;
            try (InputStream in = connection.getInputStream(); OutputStream os = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    os.write(buffer, 0, n);
                    done += n;
                    // Broadcasts only when the whole percent changes. With a total of 200000
                    // bytes, the first 8192-byte chunk gives 4 percent and a progress of 0.04096,
                    // and the next chunk gives 8 percent. progress is a fraction from 0 to 1, not
                    // a percent.
                    if (total > 0 && done * 100 / total != percent) {
                        percent = (int) (done * 100 / total);
                        send(new Intent(ZalvivioApp.ACTION_DOWNLOAD_PROGRESS).putExtra("bookId", bookId)
                                .putExtra("progress", (float) done / total));
                    }
                }
            }
            // A failed move is turned into an IOException, so it takes the same cleanup path as a
            // network failure.
            if (!part.renameTo(book)) {
                throw new IOException("Cannot save " + book.getName());
            }
            send(new Intent(ZalvivioApp.ACTION_UPDATE_BOOK_STATUS).putExtra("bookId", bookId));
        } catch (IOException e) {
            // The part file is deleted on any failure, and the broadcast message starts with the
            // title extra.
            part.delete();
            send(new Intent(ZalvivioApp.ACTION_DOWNLOAD_CANNOT_START)
                    .putExtra("message", intent.getStringExtra("title") + ": " + e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void send(Intent broadcast) {
        // setPackage limits delivery to receivers inside this app.
        sendBroadcast(broadcast.setPackage(getPackageName()));
    }
}
