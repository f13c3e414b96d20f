package mam.reader.ilibrary.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Asks to confirm (arguments TITLE, MESSAGE, BTN_TEXT optional); the answer goes to the host
 * activity's ConfirmDialogFragmentListener with the ACTION, ID and POSITION arguments.
 */
public class ConfirmDialogFragment extends DialogFragment {

    public static final String ACTION = "action";
    public static final String ID = "id";
    public static final String POSITION = "position";
    public static final String TITLE = "title";
    public static final String MESSAGE = "message";
    public static final String BTN_TEXT = "btn_text";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final ConfirmDialogFragmentListener listener = (ConfirmDialogFragmentListener) getActivity();
        String ok = args.getString(BTN_TEXT);
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(TITLE))
                .setMessage(args.getString(MESSAGE))
                .setPositiveButton(ok != null ? ok : getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConfirmDialogOk(args.getInt(ACTION), args.getLong(ID), args.getInt(POSITION));
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConfirmDialogCancel();
                    }
                })
                .create();
    }

    public interface ConfirmDialogFragmentListener {
        void onConfirmDialogOk(int action, long id, int position);

        void onConfirmDialogCancel();
    }
}
