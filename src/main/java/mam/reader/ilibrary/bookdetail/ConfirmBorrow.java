/*
 * Shows a dialog with a title, a message and two buttons. Borrow calls the host activity's
 * onConfirmBorrow; Cancel only dismisses it, with no callback.
 */
package mam.reader.ilibrary.bookdetail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import mam.reader.ibalikpapan.R;

/**
 * Asks the user to confirm a borrow the server wants confirmed; Borrow tells the host activity.
 */
public class ConfirmBorrow extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast happens when the dialog is built, so a host without ConfirmBorrowListener fails
        // as soon as the dialog is shown. The final local lets the click handler reach it.
        final ConfirmBorrowListener listener = (ConfirmBorrowListener) getActivity();
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.confirm)
                .setMessage(R.string.confirm_borrow_message)
                .setPositiveButton(R.string.borrow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConfirmBorrow();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    public interface ConfirmBorrowListener {
        void onConfirmBorrow();
    }
}
