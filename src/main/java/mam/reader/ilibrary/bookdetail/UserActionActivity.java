/*
 * Hosts a UserActionFragment for the bundle in extra data and titles the screen by the action it
 * loads. Once the fragment reports back, the user total is appended to that title.
 */
package mam.reader.ilibrary.bookdetail;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.view.MocoTextView;

/**
 * Hosts UserActionFragment with the extra "data" (Bundle {BUNDLE_PARAM_LOAD_WHAT: int, "key":
 * book id}) as its arguments; the title tells the action and the number of users.
 */
public class UserActionActivity extends AppCompatActivity implements UserActionFragment.UserActionListener {

    MocoTextView tvTitle;
    String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.people_host);
        Bundle data = getIntent().getBundleExtra("data");
        // Actions are numbered from 1 and the array from 0, so LOAD_USER_BORROW_THIS (3) picks
        // entry 2. The data bundle must be present and hold a value from 1 to the array length.
        title = getResources().getStringArray(R.array.people_user_actions)[data.getInt(UserActionFragment.BUNDLE_PARAM_LOAD_WHAT) - 1];
        tvTitle = findViewById(R.id.people_top_bar_tvTitle);
        tvTitle.setText(title);

        // On recreation the fragment manager restores the earlier fragment, so adding another
        // would stack two lists in the container.
        if (savedInstanceState == null) {
            UserActionFragment fragment = new UserActionFragment();
            fragment.setArguments(data);
            getSupportFragmentManager().beginTransaction().add(R.id.people_host_container, fragment).commit();
        }
    }

    public void back(View v) {
        finish();
    }

    @Override
    public void onDoneLoadingUser(int count, int action) {
        // Built from the stored base title each time, so a later report replaces the count instead
        // of appending a second one; a count of 12 gives the title followed by " (12)".
        tvTitle.setText(title + " (" + count + ")");
    }
}
