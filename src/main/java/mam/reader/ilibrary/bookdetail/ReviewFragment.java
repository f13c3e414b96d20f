// SKELETON: to be written by the issue on reviews, people and sharing (issue 8)
package mam.reader.ilibrary.bookdetail;

import androidx.fragment.app.Fragment;

public class ReviewFragment extends Fragment {

    public interface ReviewFragmentListener {
        void onRefreshReviews(int count);

        void onRefreshComments(int count);

        void onScrollUpReview();

        void onScrollDownReview();
    }
}
