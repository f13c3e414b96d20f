/*
 * Opens a PDF with two libraries: PDFBox reads the texts of highlight annotations and is closed at
 * once, while Pdfium reads the table of contents and stays open to render pages. onCreate gathers
 * the contents tree, highlights and stored page bookmarks into a Reader and publishes it in the
 * static fb. onCreateView wraps a PhotoView whose horizontal flings call showPage. showPage
 * renders a screen-sized bitmap and writes the page into both this fragment and fb.app.
 * toggleBookmark rewrites the stored bookmark set, and onDestroy clears fb and closes Pdfium.
 */
package com.zalvivio.bookreader.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.github.chrisbanes.photoview.PhotoView;
import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.zalvivio.bookreader.app.BookApplication;
import com.zalvivio.bookreader.app.MocoBookModel;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationHighlight;
import org.benjinus.pdfium.Bookmark;
import org.benjinus.pdfium.PdfiumSDK;
import org.geometerplus.fbreader.bookmodel.TOCTree;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mam.reader.ibalikpapan.R;

/**
 * The reader of a book: shows one page of the PDF at a time (a fling turns it, a tap goes to the
 * host). fb holds the open book for the contents, bookmark and highlight lists.
 */
public class ReaderFragment extends Fragment {

    /** The Notify tag of a zero-based page (Integer) to show. */
    public static final String GO_TO_PAGE = "go_to_page";

    /**
     * Static, so it is reachable without this fragment. It is assigned only at the end of a
     * successful onCreate and set to null in onDestroy, so code reading it can find it null.
     */
    public static Reader fb;

    private ReaderListener listener;
    private PdfiumSDK sdk;
    private PhotoView pageView;
    /**
     * One preferences key per book, e.g. book id 42 gives "page_bookmarks_42".
     */
    private String bookmarksKey;
    /**
     * Zero-based shown page; it starts at 0, so the first view shows the first page.
     */
    private int page;

    /**
     * The host context must implement this, because onAttach casts to it.
     */
    public interface ReaderListener {
        void onPageChanged(int page, int pageCount);

        void onPageTap();
    }

    public static class Reader {
        public final ReaderApp app = new ReaderApp();
        public final ReaderBook book = new ReaderBook();
    }

    public static class ReaderApp {
        public final BookModel Model = new BookModel();
        /**
         * Copied from the fragment by showPage; getCurrentTOCElement compares entries against it.
         */
        int page;

        /** The last contents entry at or before the shown page. */
        public TOCTree getCurrentTOCElement() {
            TOCTree current = null;
            // The loop does not stop early and keeps the last subtree whose reference is at or
            // before page, so it relies on subtrees being in page order. Example: entries at 0, 5
            // and 12 with page 7 give the entry at 5; a page before the first entry gives null.
            for (TOCTree tree : Model.TOCTree.subtrees()) {
                if (tree.getReference() <= page) current = tree;
            }
            return current;
        }
    }

    public static class BookModel {
        public final TOCTree TOCTree = new TOCTree();
    }

    public static class ReaderBook {
        public final BookInfo info = new BookInfo();
    }

    /** The page bookmarks (zero-based pages) and the highlights (their texts), null when there are none. */
    public static class BookInfo {
        /**
         * Package-private so onCreate and toggleBookmark change them in place. The getters hand
         * out these same lists, or null when a list is empty.
         */
        final List<Integer> pages = new ArrayList<>();
        final List<String> highlights = new ArrayList<>();

        public List<Integer> getPageBookmarks() {
            return pages.isEmpty() ? null : pages;
        }

        public List<String> getBookmarks() {
            return highlights.isEmpty() ? null : highlights;
        }
    }

    /**
     * The key must match the one read in onCreate, and putSerializable requires MocoBookModel to
     * be Serializable.
     */
    public static ReaderFragment newInstance(MocoBookModel book) {
        Bundle args = new Bundle();
        args.putSerializable("moco_book_model", book);
        ReaderFragment fragment = new ReaderFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that does not implement ReaderListener fails here with ClassCastException.
        listener = (ReaderListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MocoBookModel book = (MocoBookModel) requireArguments().getSerializable("moco_book_model");
        File file = new File(book.getFilePath());
        Reader reader = new Reader();
        // try-with-resources closes the PDFBox document once the highlights are read. The Pdfium
        // document stays open in sdk for rendering until onDestroy.
        try (PDDocument doc = Loader.loadPDF(file, book.getPassword())) {
            PdfiumSDK pdfium = new PdfiumSDK();
            pdfium.newDocument(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), book.getPassword());
            for (Bookmark item : pdfium.getTableOfContents()) {
                // Each top-level contents entry is created under the model root with its title and
                // its page index, cast to int.
                new TOCTree(reader.app.Model.TOCTree, item.getTitle(), (int) item.getPageIdx());
            }
            for (PDPage page : doc.getPages()) {
                for (PDAnnotation annotation : page.getAnnotations()) {
                    // Only highlight annotations that carry contents are kept; other subtypes and
                    // annotations with null contents are skipped.
                    if (PDAnnotationHighlight.SUB_TYPE.equals(annotation.getSubtype()) && annotation.getContents() != null) {
                        reader.book.info.highlights.add(annotation.getContents());
                    }
                }
            }
            // Assigned only after both libraries have read the file, so a failed load leaves sdk
            // null.
            sdk = pdfium;
        } catch (IOException e) {
            // On failure the activity is finished and onCreate returns early, so fb and
            // bookmarksKey are not set.
            Toast.makeText(requireContext(), R.string.problem_reading_book, Toast.LENGTH_LONG).show();
            requireActivity().finish();
            return;
        }
        bookmarksKey = "page_bookmarks_" + book.getBookId();
        // The stored set has no order, hence the sort below. Each entry was written by
        // toggleBookmark as a decimal page number.
        for (String saved : BookApplication.getPreferences().getStringSet(bookmarksKey, Collections.emptySet())) {
            reader.book.info.pages.add(Integer.valueOf(saved));
        }
        Collections.sort(reader.book.info.pages);
        fb = reader;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageView = new PhotoView(requireContext(), null);
        PhotoViewAttacher attacher = new PhotoViewAttacher(pageView);
        attacher.setOnSingleFlingListener((e1, e2, velocityX, velocityY) -> {
            // Only flings that are more horizontal than vertical turn the page. A leftward fling
            // (negative velocityX) goes forward, e.g. page 3 to 4. An out-of-range target is
            // ignored by showPage.
            if (Math.abs(velocityX) > Math.abs(velocityY)) showPage(velocityX < 0 ? page + 1 : page - 1);
            return true;
        });
        attacher.setOnPhotoTapListener((view, x, y) -> listener.onPageTap());
        // sdk is null after a failed load, and showPage needs it.
        if (sdk != null) showPage(page);
        return pageView;
    }

    /** Shows the zero-based page, if the book has it. */
    public void showPage(int page) {
        // Requires sdk to be set. The range check turns a fling past the first or last page into a
        // no-op.
        if (page < 0 || page >= sdk.getPageCount()) return;
        // The bitmap takes the whole display size, not the view size, at 4 bytes a pixel:
        // 1080×2340 is about 10 MB for each page shown.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        try {
            sdk.renderPageBitmap(bitmap, page, 0, 0, metrics.widthPixels, metrics.heightPixels, true);
        } catch (IOException e) {
            Toast.makeText(requireContext(), R.string.problem_reading_book, Toast.LENGTH_LONG).show();
            return;
        }
        pageView.setImageBitmap(bitmap);
        // Written only after a successful render, so both page fields always match the image
        // shown.
        this.page = fb.app.page = page;
        listener.onPageChanged(page, sdk.getPageCount());
    }

    /** Bookmarks the shown page, or takes its bookmark away; true when it is now bookmarked. */
    public boolean toggleBookmark() {
        // Works on fb's own list, so the change reaches the bookmark list at once.
        List<Integer> pages = fb.book.info.pages;
        // The cast makes this remove(Object), which removes by value; remove(int) would remove by
        // index. remove returns true when the page was already bookmarked, so added is false then.
        boolean added = !pages.remove((Integer) page);
        if (added) {
            pages.add(page);
            Collections.sort(pages);
        }
        // The whole sorted list is written again as a fresh set of strings, e.g. [2, 7] becomes
        // {"2", "7"}.
        Set<String> saved = new HashSet<>();
        for (Integer p : pages) saved.add(String.valueOf(p));
        // apply saves asynchronously and returns at once.
        BookApplication.getPreferences().edit().putStringSet(bookmarksKey, saved).apply();
        return added;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // fb is cleared before Pdfium is closed. A failure to close is ignored.
        fb = null;
        try {
            if (sdk != null) sdk.closeDocument();
        } catch (IOException ignored) {
        }
    }
}
