// SKELETON: to be written by the issue on messaging and profile (issue 10)
package mam.reader.ilibrary.dashboard;

import androidx.fragment.app.DialogFragment;

public class EditPasswordDialog extends DialogFragment {

    public interface EditPasswordDialogListener {
        void onNewPasswordSaved();
    }
}
