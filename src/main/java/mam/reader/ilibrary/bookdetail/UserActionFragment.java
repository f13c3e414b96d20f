// SKELETON: to be written by the issue on reviews, people and sharing (issue 8)
package mam.reader.ilibrary.bookdetail;

import androidx.fragment.app.Fragment;

public class UserActionFragment extends Fragment {

    public static final String BUNDLE_PARAM_LOAD_WHAT = "loadWhat";

    public static final int LOAD_USER_WANT_THIS = 1;
    public static final int LOAD_USER_QUEUE_THIS = 2;
    public static final int LOAD_USER_BORROW_THIS = 3;
    public static final int LOAD_USER_HAS_READ_THIS = 4;

    public interface UserActionListener {
        void onDoneLoadingUser(int count, int action);
    }
}
