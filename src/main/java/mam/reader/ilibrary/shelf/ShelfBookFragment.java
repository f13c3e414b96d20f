/*
 * A fragment holding only the codes that say which shelf list to load: current books, wanted books
 * or borrow history.
 */
package mam.reader.ilibrary.shelf;

import androidx.fragment.app.Fragment;

public class ShelfBookFragment extends Fragment {

    public static final int LOAD_CURRENT_BOOK = 201;
    public static final int LOAD_WANTED_BOOK = 202;
    public static final int LOAD_BORROW_HISTORY = 203;
}
