/*
 * Merges the contents entries and then the bookmarks into one Chapter list and shows it in a
 * TOCFragment added over the whole content area. The fragment reports a pick through
 * onChapterSelected, which returns the page as the result and closes.
 */
package mam.reader.ilibrary.pdfreader;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import mam.reader.ilibrary.model.Chapter;
import mam.reader.ilibrary.model.TocOrBm;

/**
 * Lists a PDF's contents entries and bookmarks ("tocs", "bms") in TOCFragment; a chosen entry's
 * zero-based page goes back as "page_no".
 */
public class PDFTocBmActivity extends AppCompatActivity implements TOCFragment.TOCFragmentListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs only on first creation; after a restore the fragment manager brings back the
        // fragment it holds, and adding another would stack two.
        if (savedInstanceState == null) {
            ArrayList<Chapter> chapters = new ArrayList<>();
            for (String key : new String[]{"tocs", "bms"}) {
                for (TocOrBm item : (ArrayList<TocOrBm>) getIntent().getSerializableExtra(key)) {
                    // TocOrBm pages are zero-based and Chapter pages one-based: page 0 is listed
                    // as 1.
                    chapters.add(new Chapter(item.getTitle(), item.getPage() + 1, 1));
                }
            }
            Bundle args = new Bundle();
            args.putParcelableArrayList("chapters", chapters);
            TOCFragment fragment = new TOCFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public void onChapterSelected(Chapter chapter) {
        // Undoes that shift: a chapter listed at page 5 returns 4.
        setResult(RESULT_OK, new Intent().putExtra("page_no", chapter.getPage() - 1));
        finish();
    }
}
