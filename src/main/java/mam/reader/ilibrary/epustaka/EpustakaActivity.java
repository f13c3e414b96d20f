/*
 * Shows one e-library passed as the "elibrary" Parcelable extra: its logo loads through the app's
 * image loader with the e-library logo display option, and its name goes into the name view. Book,
 * copy and member counts are filled only when the library carries a statistic, each as a number
 * followed by a label, for example "120 " plus the books string. back(View) closes the screen.
 */
package mam.reader.ilibrary.epustaka;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.app.ZalvivioApp;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.model.elibrary.LibraryStatistic;
import mam.reader.ilibrary.view.MocoTextView;

/**
 * The page of one e-library (extra "elibrary"): its logo, name and counts.
 */
public class EpustakaActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZalvivioApp app = (ZalvivioApp) getApplication();

        setContentView(R.layout.epustaka);

        ELibrary elibrary = getIntent().getParcelableExtra("elibrary");

        app.getUniversalImageLoader().displayImage(elibrary.getLibrary().getLogo(),
                (ImageView) findViewById(R.id.epustaka_ivLogo),
                app.getSimpleDisplayOption(ZalvivioApp.EPUSTAKA_LOGO), app.getFirstAnimationDisplay());
        ((MocoTextView) findViewById(R.id.epustaka_tvName)).setText(elibrary.getLibrary().getName());

        LibraryStatistic statistic = elibrary.getStatistic();
        // Without a statistic, the three count views keep whatever the layout gives them.
        if (statistic != null) {
            ((MocoTextView) findViewById(R.id.epustaka_tvBooks)).setText(
                    statistic.getTotalBooks() + " " + getString(R.string.books));
            ((MocoTextView) findViewById(R.id.epustaka_tvCopies)).setText(
                    statistic.getTotalCopies() + " " + getString(com.folioreader.R.string.copy));
            ((MocoTextView) findViewById(R.id.epustaka_tvMembers)).setText(
                    statistic.getTotalMembers() + " " + getString(R.string.member));
        }
    }

    /**
     * Public, void, and taking a View, which matches the signature an android:onClick handler
     * needs.
     */
    public void back(View view) {
        finish();
    }
}
