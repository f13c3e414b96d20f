// SKELETON: to be written by the issue on book and video detail (issue 6)
package mam.reader.ilibrary.bookdetail;

import androidx.fragment.app.DialogFragment;

public class QueueOrChooseLibDialog extends DialogFragment {

    public interface QueueOrChooseLibDialogListener {
        void onChooseQueue();

        void onChooseAnotherLibrary();
    }
}
