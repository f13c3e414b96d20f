/*
 * Builds an alert saying the account is unverified, with the message text from the arguments and
 * buttons to resend the verification mail or cancel. Each button calls the matching method on the
 * host activity.
 */
package mam.reader.ilibrary.bookdetail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import mam.reader.ibalikpapan.R;

/**
 * Tells that the account is not verified yet (argument MESSAGE) and offers to resend the
 * verification e-mail; the choice goes to the host activity.
 */
public class VerificationDialog extends DialogFragment {

    public static final String MESSAGE = "message";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host activity must implement VerificationDialogListener, or this cast throws. The
        // listener is captured once, when the dialog is built.
        final VerificationDialogListener listener = (VerificationDialogListener) getActivity();
        // The arguments bundle must be set before the dialog is shown, since its MESSAGE string is
        // read without a null check on the bundle.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.unverified_account)
                .setMessage(getArguments().getString(MESSAGE))
                .setPositiveButton(R.string.resend_verification, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onChooseResend();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onChooseCancel();
                    }
                })
                .create();
    }

    public interface VerificationDialogListener {
        void onChooseResend();

        void onChooseCancel();
    }
}
