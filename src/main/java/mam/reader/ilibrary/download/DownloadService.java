// SKELETON: to be written by the issue on download and readers (issue 7)
package mam.reader.ilibrary.download;

import android.app.IntentService;
import android.content.Intent;

public class DownloadService extends IntentService {

    public DownloadService() {
        super("download-book");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
