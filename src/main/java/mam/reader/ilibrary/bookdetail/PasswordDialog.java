/*
 * Shows a text field under the TITLE argument. Continue hands the ACTION argument and the typed
 * text to the listener; Cancel only dismisses the dialog.
 */
package mam.reader.ilibrary.bookdetail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import mam.reader.ibalikpapan.R;

/**
 * Asks for a library's password under the TITLE argument; Continue hands the ACTION argument and
 * the typed password to the listener.
 */
public class PasswordDialog extends DialogFragment {

    public static final String TITLE = "title";
    public static final String ACTION = "action";

    /**
     * Set through setListener, not taken from the host, so it must be set before Continue is
     * pressed.
     */
    PasswordDialogListener listener;

    public void setListener(PasswordDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // Inflated without a root because the AlertDialog becomes the field's parent through
        // setView.
        View view = getActivity().getLayoutInflater().inflate(R.layout.simple_input_text, null);
        final EditText etPassword = view.findViewById(R.id.simple_input_text_input);
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(TITLE))
                .setView(view)
                .setPositiveButton(R.string.continues, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is read at click time. getInt gives 0 when ACTION is absent, so
                        // the caller must set it.
                        listener.onConfirm(args.getInt(ACTION), etPassword.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    public interface PasswordDialogListener {
        void onConfirm(int action, String password);
    }
}
