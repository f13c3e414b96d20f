/*
 * Stores the last page read for each PDF book in a one-table SQLite database. The book id is the
 * primary key, so insertPdf with replace-on-conflict keeps at most one row per book.
 * getLastReadPdf therefore returns either an empty list or that single row.
 */
package mam.reader.ilibrary.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import mam.reader.ilibrary.model.LastRead;

/**
 * The last page read of each PDF book: one row per book, replaced on every save.
 */
public class DBLastRead extends SQLiteOpenHelper {

    private static final String TABLE = "last_read_pdf";

    public DBLastRead(Context context) {
        // This is schema version 1, and onUpgrade does nothing, so raising the number leaves the
        // existing table as it is.
        super(context, "last_read.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (book_id INTEGER PRIMARY KEY, page INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The page stored for the book (none or one). */
    public List<LastRead> getLastReadPdf(long bookId) {
        List<LastRead> list = new ArrayList<>();
        // The id is bound as a ? argument, and try-with-resources closes the cursor once the rows
        // are read.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT page FROM " + TABLE + " WHERE book_id = ?",
                new String[]{String.valueOf(bookId)})) {
            while (c.moveToNext()) {
                LastRead lastRead = new LastRead();
                lastRead.setBookId(bookId);
                lastRead.setPage(c.getInt(0));
                list.add(lastRead);
            }
        }
        return list;
    }

    public long insertPdf(LastRead lastRead) {
        ContentValues values = new ContentValues();
        values.put("book_id", lastRead.getBookId());
        values.put("page", lastRead.getPage());
        // CONFLICT_REPLACE removes the book's old row before inserting, so saving page 40 after
        // page 12 leaves only 40. The return is the new row id, or -1 on failure.
        return getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
