// SKELETON: to be written by the issue on book and video detail (issue 6)
package mam.reader.ilibrary.bookdetail;

import androidx.fragment.app.DialogFragment;

public class VerificationDialog extends DialogFragment {

    public static final String MESSAGE = "message";

    public interface VerificationDialogListener {
        void onChooseResend();

        void onChooseCancel();
    }
}
