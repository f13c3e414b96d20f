// SKELETON: to be written by the issue on book and video detail (issue 6)
package mam.reader.ilibrary.bookdetail;

import androidx.fragment.app.DialogFragment;

public class PasswordDialog extends DialogFragment {

    public static final String TITLE = "title";
    public static final String ACTION = "action";

    public void setListener(PasswordDialogListener listener) {
    }

    public interface PasswordDialogListener {
        void onConfirm(int action, String password);
    }
}
