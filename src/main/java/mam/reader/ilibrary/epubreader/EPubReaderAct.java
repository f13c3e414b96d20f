/*
 * Unpacks the .epub whose path comes in the "result" extra into an "epub" folder under the cache
 * dir. It then reads container.xml, the OPF package and the NCX to fill two parallel lists:
 * chapter files in spine order and their titles. show() loads one chapter into the WebView and
 * updates the toolbar's page counter, and each toolbar callback navigates, searches, bookmarks or
 * zooms through it. The shown chapter index is saved per book in the app's shared preferences as
 * the bookmark and restored on start. The unpacked folder is wiped before extraction and again in
 * onDestroy.
 */
package mam.reader.ilibrary.epubreader;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Xml;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.folioreader.ui.view.FolioToolbar;
import com.folioreader.view.FolioToolbarCallback;

import net.lingala.zip4j.core.ZipFile;

import org.apache.commons.io.FileUtils;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.app.ZalvivioApp;
import mam.reader.ilibrary.model.book.BookItem;

/**
 * Shows a prepared .epub ("result") one chapter at a time in the order of its spine, with the reader toolbar.
 */
public class EPubReaderAct extends AppCompatActivity implements FolioToolbarCallback {

    /**
     * Percent values for WebView text zoom; the row picked in the size dialog indexes this array
     * directly.
     */
    private static final int[] TEXT_ZOOMS = {80, 100, 130, 160};

    ZalvivioApp app;
    FolioToolbar toolbar;
    WebView webView;
    File bookDir;
    SharedPreferences pref;
    String bookmarkKey;
    /**
     * chapters and titles are parallel, filled together in readBook, so titles.get(chapter) always
     * names the shown chapter.
     */
    final List<File> chapters = new ArrayList<>();
    final List<String> titles = new ArrayList<>();
    /**
     * Index into chapters of the chapter on screen; show() keeps it in range.
     */
    int chapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (ZalvivioApp) getApplication();
        setContentView(R.layout.epub_reader);
        toolbar = findViewById(R.id.epub_reader_toolbar);
        webView = findViewById(R.id.epub_reader_webView);
        webView.getSettings().setAllowFileAccess(true);
        toolbar.setListeners(this);
        toolbar.setTitle(getIntent().getStringExtra("content_title"));

        BookItem book = getIntent().getParcelableExtra("book");
        pref = app.getSharedPreferences();
        // One key per book id: a book with id 42 keeps its chapter under "epub_bookmark_42".
        bookmarkKey = "epub_bookmark_" + book.getBook().getId();
        bookDir = new File(getCacheDir(), "epub");
        try {
            // Every book shares the same folder, so leftovers of an earlier book are removed
            // before extracting.
            app.deleteFileOrDirectory(bookDir);
            new ZipFile(getIntent().getStringExtra("result")).extractAll(bookDir.getPath());
            readBook();
        } catch (Exception e) {
            // A failed extract or parse ends the activity here, and the return keeps show() from
            // running on an empty chapter list.
            app.longToast(getString(R.string.problem_reading_book) + ", " + e.getMessage());
            finish();
            return;
        }
        // show() clamps the saved index, so a bookmark past the last chapter opens the last
        // chapter.
        show(pref.getInt(bookmarkKey, 0));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        app.deleteFileOrDirectory(bookDir);
    }

    /** container.xml → the OPF's spine → chapter files; their titles from the NCX table of contents. */
    void readBook() throws Exception {
        // One-element arrays let the lambdas below hand results out, because captured locals must
        // be effectively final.
        final File[] opf = new File[1];
        eachTag(new File(bookDir, "META-INF/container.xml"), p -> {
            if (p.getName().equals("rootfile")) {
                opf[0] = new File(bookDir, p.getAttributeValue(null, "full-path"));
            }
        });
        Map<String, File> items = new HashMap<>();
        List<String> spine = new ArrayList<>();
        String[] toc = new String[1];
        eachTag(opf[0], p -> {
            if (p.getName().equals("item")) {
                // Item hrefs are relative to the OPF's own folder, and resolve turns them into
                // files inside bookDir.
                items.put(p.getAttributeValue(null, "id"), resolve(opf[0], p.getAttributeValue(null, "href")));
            } else if (p.getName().equals("spine")) {
                // The spine's toc attribute holds the manifest id of the NCX file, looked up in
                // items below.
                toc[0] = p.getAttributeValue(null, "toc");
            } else if (p.getName().equals("itemref")) {
                spine.add(p.getAttributeValue(null, "idref"));
            }
        });
        Map<File, String> tocTitles = new HashMap<>();
        if (toc[0] != null) {
            File ncx = items.get(toc[0]);
            String[] label = new String[1];
            eachTag(ncx, p -> {
                if (p.getName().equals("text")) {
                    // Remembers the label text and pairs it with the next content tag's src, which
                    // relies on a navPoint's text coming before its content.
                    label[0] = p.nextText();
                } else if (p.getName().equals("content")) {
                    File target = resolve(ncx, p.getAttributeValue(null, "src"));
                    // The first entry in document order wins when several navPoints point into the
                    // same file once fragments are stripped.
                    if (!tocTitles.containsKey(target)) {
                        tocTitles.put(target, label[0]);
                    }
                }
            });
        }
        for (String idref : spine) {
            File file = items.get(idref);
            chapters.add(file);
            // A chapter with no TOC entry falls back to its file name, for example "ch03.xhtml".
            titles.add(tocTitles.containsKey(file) ? tocTitles.get(file) : file.getName());
        }
    }

    interface OnTag {
        void on(XmlPullParser parser) throws Exception;
    }

    /**
     * With namespace processing on, getName() gives local names such as "rootfile" without a
     * prefix; onTag runs at each start tag, and its exceptions propagate to the caller.
     */
    static void eachTag(File file, OnTag onTag) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, null);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    onTag.on(parser);
                }
            }
        }
    }

    static File resolve(File from, String href) {
        // Drops any #fragment and resolves against the referring file's folder:
        // "../Text/ch1.xhtml#s2" from OEBPS/toc/toc.ncx gives OEBPS/Text/ch1.xhtml.
        return new File(from.getParentFile().toURI().resolve(href.split("#")[0]));
    }

    void show(int index) {
        // Clamps into 0..size-1, so index 7 with 5 chapters shows index 4; the toolbar counts from
        // 1 and shows "5".
        chapter = Math.max(0, Math.min(index, chapters.size() - 1));
        webView.loadUrl(Uri.fromFile(chapters.get(chapter)).toString());
        toolbar.setCurrentPage(chapter + 1);
        toolbar.setTotalPage(chapters.size());
    }

    @Override
    public void startContentHighlightActivity() {
        // The tapped row's index is also the chapter index, because titles is parallel to
        // chapters.
        new AlertDialog.Builder(this)
                .setTitle(R.string.label_contents)
                .setItems(titles.toArray(new String[0]), (dialog, which) -> show(which))
                .show();
    }

    @Override
    public void back() {
        finish();
    }

    @Override
    public void bookmark() {
        // Only the chapter index is stored, not the scroll position within it.
        pref.edit().putInt(bookmarkKey, chapter).apply();
        app.shortToast(getString(R.string.epub_bookmark_saved, titles.get(chapter)));
    }

    @Override
    public void showSearch() {
        final EditText input = new EditText(this);
        new AlertDialog.Builder(this)
                .setTitle(R.string.label_search)
                .setView(input)
                .setPositiveButton(R.string.label_search, (dialog, which) -> search(input.getText().toString()))
                .show();
    }

    /** Shows the first chapter, from the current one on, whose text holds the query, and marks it there. */
    void search(String query) {
        String q = query.toLowerCase(Locale.ROOT);
        for (int i = 0; i < chapters.size(); i++) {
            // Wraps around from the current chapter: with 5 chapters and chapter 3 the order is 3,
            // 4, 0, 1, 2, and each chapter is visited once.
            int index = (chapter + i) % chapters.size();
            try {
                // Tags are replaced by spaces, so tag and attribute names cannot produce a match.
                String text = FileUtils.readFileToString(chapters.get(index), "UTF-8").replaceAll("<[^>]*>", " ");
                // An empty query never matches and ends at the no-result toast.
                if (!q.isEmpty() && text.toLowerCase(Locale.ROOT).contains(q)) {
                    show(index);
                    webView.findAllAsync(query);
                    return;
                }
            } catch (Exception e) {
                // An unreadable chapter is logged and skipped, and the search goes on.
                app.log(this, e.toString());
            }
        }
        app.shortToast(getString(R.string.label_no_result));
    }

    @Override
    public void moreOption(View view) {
        PopupMenu menu = new PopupMenu(this, view);
        // Item id 0 is previous and id 1 is next, and each is disabled at its end of the book.
        menu.getMenu().add(0, 0, 0, R.string.epub_previous_chapter).setEnabled(chapter > 0);
        menu.getMenu().add(0, 1, 1, R.string.epub_next_chapter).setEnabled(chapter < chapters.size() - 1);
        menu.setOnMenuItemClickListener(item -> {
            show(item.getItemId() == 0 ? chapter - 1 : chapter + 1);
            return true;
        });
        menu.show();
    }

    @Override
    public void showConfigBottomSheetDialogFragment() {
        String[] sizes = new String[TEXT_ZOOMS.length];
        for (int i = 0; i < sizes.length; i++) {
            // Builds labels such as "130 %".
            sizes[i] = TEXT_ZOOMS[i] + " %";
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.epub_text_size)
                .setItems(sizes, (dialog, which) -> webView.getSettings().setTextZoom(TEXT_ZOOMS[which]))
                .show();
    }
}
