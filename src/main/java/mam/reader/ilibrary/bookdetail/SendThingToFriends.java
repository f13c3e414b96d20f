// SKELETON: to be written by the issue on reviews, people and sharing (issue 8)
package mam.reader.ilibrary.bookdetail;

import androidx.appcompat.app.AppCompatActivity;

public class SendThingToFriends extends AppCompatActivity {

    public static final String BUNDLE_PARAMS_SEND_WHAT = "sendWhat";
    public static final String BUNDLE_PARAMS_BOOK_ITEM = "bookItem";
    public static final int SEND_BOOK_RECOMMENDATION = 1;
}
