/*
 * Shows a one-button alert with a fixed title and the "message" argument as text.
 */
package mam.reader.ilibrary.bookdetail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import mam.reader.ibalikpapan.R;

/**
 * Shows the server's refusal (argument "message"); OK closes it.
 */
public class DialogWarning extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments must be set before showing, or getArguments() returns null and building
        // throws.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.failed)
                .setMessage(getArguments().getString("message"))
                .setPositiveButton(R.string.label_ok, null)
                .create();
    }
}
