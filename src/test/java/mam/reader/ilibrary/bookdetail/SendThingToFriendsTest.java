/*
 * Robolectric test of recommending a book to a followed user. The send screen lists the users the
 * seed user follows, one is checked, and send is pressed. The conversation is then read back from
 * the server to find the book's title in its last message.
 */
package mam.reader.ilibrary.bookdetail;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.TestSupport;
import mam.reader.ilibrary.model.book.BookItem;

@RunWith(RobolectricTestRunner.class)
public class SendThingToFriendsTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.login();
    }

    @Test
    public void recommendsTheBookToAFollowedUser() throws Exception {
        // Only an id and a title are given, inside a "Book" object that BookItem.parse reads.
        BookItem book = BookItem.parse(new JSONObject().put("Book", new JSONObject().put("id", 5).put("title", "Hikayat Nusantara")));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendThingToFriends.class)
                .putExtra(SendThingToFriends.BUNDLE_PARAMS_SEND_WHAT, SendThingToFriends.SEND_BOOK_RECOMMENDATION)
                .putExtra(SendThingToFriends.BUNDLE_PARAMS_BOOK_ITEM, book);
        SendThingToFriends activity = Robolectric.buildActivity(SendThingToFriends.class, intent).setup().get();
        ListView lv = activity.findViewById(R.id.send_thing_to_friends_lv);

        // The followed users come from the server, and exactly one entry is expected.
        TestSupport.waitFor(() -> lv.getAdapter().getCount() == 1);
        lv.setItemChecked(0, true);
        // send is called directly with a null view. The screen finishes once the request is done.
        activity.send(null);
        TestSupport.waitFor(activity::isFinishing);

        // Reads the conversation with user 2 as the signed-in user. The newest message is the last
        // element of the nested "data" array.
        JSONArray withBudi = TestSupport.get(API.MESSAGE_CONVERSATION_GET + "?sender_id=2").getJSONObject("data").getJSONArray("data");
        assertTrue(withBudi.getJSONObject(withBudi.length() - 1).getJSONObject("Message").getString("message").contains("Hikayat Nusantara"));
    }
}
