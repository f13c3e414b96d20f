/*
 * Robolectric test of the list of users queueing for book 3. It waits for the one queued user,
 * taps that row's add button to follow them, and checks the server's following list.
 */
package mam.reader.ilibrary.bookdetail;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.TestSupport;
import mam.reader.ilibrary.app.ZalvivioApp;
import mam.reader.ilibrary.model.MObject;

@RunWith(RobolectricTestRunner.class)
public class UserActionActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.login();
    }

    @Test
    public void listsWhoWantsTheBookAndFollowsOne() throws Exception {
        // The Bundle in the "data" extra selects what to load, and its "key" holds the book id.
        Bundle data = new Bundle();
        data.putInt(UserActionFragment.BUNDLE_PARAM_LOAD_WHAT, UserActionFragment.LOAD_USER_QUEUE_THIS);
        data.putLong("key", 3);
        UserActionActivity activity = Robolectric.buildActivity(UserActionActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserActionActivity.class).putExtra("data", data)).setup().get();
        ListView lv = ((UserActionFragment) activity.getSupportFragmentManager().getFragments().get(0)).getListView();

        TestSupport.waitFor(() -> lv.getAdapter().getCount() == 1);
        MObject dewi = (MObject) lv.getAdapter().getItem(0);
        assertEquals("Dewi Anggraini", dewi.getName());

        ZalvivioApp app = (ZalvivioApp) activity.getApplication();
        // getView builds a new row bound to item 0, and clicking its add button sends the follow
        // request.
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.mobject_adapter_ivAdd).performClick();
        // ACTION_UPDATE_PROFILE turning true in shared preferences marks the follow as finished.
        TestSupport.waitFor(() -> app.getSharedPreferences().getBoolean(ZalvivioApp.ACTION_UPDATE_PROFILE, false));
        // Position 1 of the following list must now hold user 4, after the one entry already
        // there.
        assertEquals(4, TestSupport.get(API.USER_FOLLOWING_GET).getJSONObject("data").getJSONArray("data").getJSONObject(1).getLong("key"));
    }
}
