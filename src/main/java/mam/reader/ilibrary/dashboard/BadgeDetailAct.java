/*
 * Shows the user's avatar, the name and description of one badge, and a plain list of all badges,
 * each taken from intent extras. Every extra is optional: an absent one leaves its part of the
 * screen unset.
 */
package mam.reader.ilibrary.dashboard;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.app.ZalvivioApp;
import mam.reader.ilibrary.model.user.Badge;
import mam.reader.ilibrary.view.MocoTextView;

/**
 * The user's avatar with the current badge ("avatar", "badge"), and all badges ("badges").
 */
public class BadgeDetailAct extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.badge_detail);
        ZalvivioApp app = (ZalvivioApp) getApplication();

        String avatar = getIntent().getStringExtra("avatar");
        // An empty avatar string is treated like a missing one, so no image load is started for
        // it.
        if (avatar != null && avatar.length() > 0) {
            app.getUniversalImageLoader().displayImage(avatar, (ImageView) findViewById(R.id.badge_detail_ivAvatar),
                    app.getCircleDisplayOption(ZalvivioApp.USER_AVATAR), app.getFirstAnimationDisplay());
        }
        Badge badge = getIntent().getParcelableExtra("badge");
        if (badge != null) {
            ((MocoTextView) findViewById(R.id.badge_detail_tvName)).setText(badge.getName());
            ((MocoTextView) findViewById(R.id.badge_detail_tvDescription)).setText(badge.getDescription());
        }

        // One row per badge, with name and description joined by a line break so each row shows
        // the name above its description.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ArrayList<Badge> badges = getIntent().getParcelableArrayListExtra("badges");
        // Without a badges extra, the list still gets the adapter, just with no rows.
        if (badges != null) {
            for (Badge b : badges) {
                adapter.add(b.getName() + "\n" + b.getDescription());
            }
        }
        ((ListView) findViewById(R.id.badge_detail_list)).setAdapter(adapter);
    }

    public void back(View v) {
        finish();
    }
}
