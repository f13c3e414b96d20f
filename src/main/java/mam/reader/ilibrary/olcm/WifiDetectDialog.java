/*
 * A non-cancelable alert titled Wi-Fi that shows the text passed under MESSAGE. Its OK button
 * hands control to the host activity, which must implement WifiDetectDialogListener.
 */
package mam.reader.ilibrary.olcm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Tells the user that the network changed (argument "message"); closing it calls the host
 * activity's WifiDetectDialogListener.onClose().
 */
public class WifiDetectDialog extends DialogFragment {

    public static final String MESSAGE = "message";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses and outside taps do not close it, so the user can only leave through OK,
        // which calls onClose.
        setCancelable(false);
        // Without arguments the message is null and only the title and button show.
        return new AlertDialog.Builder(getActivity())
                .setTitle("Wi-Fi")
                .setMessage(getArguments() != null ? getArguments().getString(MESSAGE) : null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // Casts the host activity; a host that does not implement
                    // WifiDetectDialogListener throws ClassCastException on the click.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((WifiDetectDialogListener) getActivity()).onClose();
                    }
                })
                .create();
    }

    public interface WifiDetectDialogListener {
        void onClose();
    }
}
