/*
 * Shows a title bar above a container and adds ReviewFragment to it once. The fragment reports its
 * total review count through onRefreshReviews, which puts the count in the title. The other
 * listener callbacks do nothing here.
 */
package mam.reader.ilibrary.bookdetail;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.view.MocoTextView;

/**
 * Hosts ReviewFragment with the extra "data" (Bundle {"bookid": long}) as its arguments; the title
 * shows the number of reviews.
 */
public class ReviewActivity extends AppCompatActivity implements ReviewFragment.ReviewFragmentListener {

    MocoTextView tvTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.people_host);
        tvTitle = findViewById(R.id.people_top_bar_tvTitle);
        tvTitle.setText(getString(R.string.label_reviews));

        // On recreation the fragment manager restores the fragment, so adding it again would stack
        // a second list.
        if (savedInstanceState == null) {
            ReviewFragment fragment = new ReviewFragment();
            // The extra itself becomes the arguments, and ReviewFragment reads "bookid" from it,
            // so the extra must be present.
            fragment.setArguments(getIntent().getBundleExtra("data"));
            getSupportFragmentManager().beginTransaction().add(R.id.people_host_container, fragment).commit();
        }
    }

    public void back(View v) {
        finish();
    }

    @Override
    public void onRefreshReviews(int count) {
        // For example, a count of 12 appends " (12)" to the reviews label.
        tvTitle.setText(getString(R.string.label_reviews) + " (" + count + ")");
    }

    @Override
    public void onRefreshComments(int count) {
    }

    @Override
    public void onScrollUpReview() {
    }

    @Override
    public void onScrollDownReview() {
    }
}
