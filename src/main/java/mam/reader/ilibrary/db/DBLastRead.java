// SKELETON: to be written by the issue on the PDFium reader and the book reader module (issue 9)
package mam.reader.ilibrary.db;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import mam.reader.ilibrary.model.LastRead;

public class DBLastRead {

    public DBLastRead(Context context) {
    }

    /** The pages stored for the book, oldest first. */
    public List<LastRead> getLastReadPdf(long bookId) {
        return new ArrayList<>();
    }

    public long insertPdf(LastRead lastRead) {
        return -1;
    }
}
