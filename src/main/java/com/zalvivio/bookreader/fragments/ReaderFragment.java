// SKELETON: to be written by the issue on the PDFium reader and the book reader module (issue 9)
package com.zalvivio.bookreader.fragments;

import androidx.fragment.app.Fragment;

import org.geometerplus.fbreader.bookmodel.TOCTree;

import java.util.List;

/**
 * The reader of a book. fb holds the open book for the contents, bookmark and highlight lists.
 */
public class ReaderFragment extends Fragment {

    public static Reader fb;

    public static class Reader {
        public ReaderApp app;
        public ReaderBook book;
    }

    public static class ReaderApp {
        public BookModel Model;

        public TOCTree getCurrentTOCElement() {
            return null;
        }
    }

    public static class BookModel {
        public TOCTree TOCTree;
    }

    public static class ReaderBook {
        public BookInfo info;
    }

    /** The page bookmarks (page numbers) and the highlights (their texts). */
    public static class BookInfo {
        public List<Integer> pageBookmarks;
        public List<String> bookmarks;
    }
}
