package mam.reader.ilibrary.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * A message with one action button (arguments TITLE, MESSAGE, BTN_TEXT); the button hands the
 * ACTION argument to the listener.
 */
public class AlertDialogFragment extends DialogFragment {

    public static final String ACTION = "action";
    public static final String TITLE = "title";
    public static final String MESSAGE = "message";
    public static final String BTN_TEXT = "btn_text";

    AlertDialogFragmentListener listener;

    public void setListener(AlertDialogFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(TITLE))
                .setMessage(args.getString(MESSAGE))
                .setPositiveButton(args.getString(BTN_TEXT), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onAlertDialogAction(args.getInt(ACTION));
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    public interface AlertDialogFragmentListener {
        void onAlertDialogAction(int action);
    }
}
