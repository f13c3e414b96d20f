/*
 * Shows a dialog with two choices, each calling the host activity's listener: Queue calls
 * onChooseQueue and the neutral button calls onChooseAnotherLibrary. There is no negative button,
 * and closing the dialog any other way calls neither method.
 */
package mam.reader.ilibrary.bookdetail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import mam.reader.ibalikpapan.R;

/**
 * The chosen library has no copy left while others have: join its queue or choose another
 * library. The choice goes to the host activity.
 */
public class QueueOrChooseLibDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host must implement the listener, or the cast fails when the dialog is built.
        final QueueOrChooseLibDialogListener listener = (QueueOrChooseLibDialogListener) getActivity();
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.out_of_stock)
                .setMessage(R.string.queue_or_choose_library)
                .setPositiveButton(R.string.queue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onChooseQueue();
                    }
                })
                .setNeutralButton(R.string.choose_another_library, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onChooseAnotherLibrary();
                    }
                })
                .create();
    }

    public interface QueueOrChooseLibDialogListener {
        void onChooseQueue();

        void onChooseAnotherLibrary();
    }
}
