package mam.reader.ilibrary.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

/**
 * A list to choose from (arguments TITLE, ITEMS, SELECTED_POSITION optional); the choice goes to
 * the listener with the ACTION argument and the chosen index.
 */
public class ListDialogFragment extends DialogFragment {

    public static final String SELECTED_POSITION = "selected_position";
    public static final String ACTION = "action";
    public static final String TITLE = "title";
    public static final String ITEMS = "items";

    ListDialogListener listener;

    public void setListener(ListDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        ArrayList<String> items = args.getStringArrayList(ITEMS);
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(TITLE))
                .setSingleChoiceItems(items.toArray(new String[0]), args.getInt(SELECTED_POSITION, -1),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismiss();
                                if (listener != null) {
                                    listener.onListSelected(args.getInt(ACTION), which);
                                }
                            }
                        })
                .create();
    }

    public interface ListDialogListener {
        void onListSelected(int action, int position);
    }
}
