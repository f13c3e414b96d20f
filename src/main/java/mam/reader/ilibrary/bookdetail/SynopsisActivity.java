/*
 * Shows a book's title, synopsis, authors and cover, all taken from string extras of the launching
 * intent. The synopsis is rendered as HTML and falls back to a no-description text when absent,
 * and the cover is loaded through the app's image loader.
 */
package mam.reader.ilibrary.bookdetail;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.app.ZalvivioApp;
import mam.reader.ilibrary.view.MocoTextView;

/**
 * A book's synopsis with its title, cover and (when the caller sends "authorNames") authors.
 */
public class SynopsisActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.synopsis);
        ZalvivioApp app = (ZalvivioApp) getApplication();

        ((MocoTextView) findViewById(R.id.synopsis_tvTitle)).setText(getIntent().getStringExtra("title"));
        // desc may hold HTML markup, which Html.fromHtml turns into styled text; only a missing
        // extra switches to no_description.
        String desc = getIntent().getStringExtra("desc");
        ((MocoTextView) findViewById(R.id.synopsis_tvSynopsis)).setText(desc != null
                ? Html.fromHtml(desc) : getString(R.string.no_description));
        String authorNames = getIntent().getStringExtra("authorNames");
        MocoTextView tvAuthors = findViewById(R.id.synopsis_tvAuthors);
        if (authorNames != null) {
            tvAuthors.setText(authorNames);
        } else {
            // GONE rather than INVISIBLE, so the authors row takes no space when the extra is
            // missing.
            tvAuthors.setVisibility(View.GONE);
        }
        app.getUniversalImageLoader().displayImage(getIntent().getStringExtra("coverUrl"),
                (ImageView) findViewById(R.id.synopsis_ivCover), app.getSimpleDisplayOption(ZalvivioApp.BOOK_COVER),
                app.getFirstAnimationDisplay());
    }

    public void back(View v) {
        finish();
    }
}
