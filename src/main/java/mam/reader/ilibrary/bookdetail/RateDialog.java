/*
 * Shows a RatingBar from rate_dialog. Rate sends its value to the host activity's listener as an
 * int; Cancel sends nothing.
 */
package mam.reader.ilibrary.bookdetail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.RatingBar;

import androidx.fragment.app.DialogFragment;

import mam.reader.ibalikpapan.R;

/**
 * Asks for 1 to 5 stars and hands them to the host activity's RateDialogListener.
 */
public class RateDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast fails at build time if the host lacks RateDialogListener.
        final RateDialogListener listener = (RateDialogListener) getActivity();
        View view = getActivity().getLayoutInflater().inflate(R.layout.rate_dialog, null);
        final RatingBar ratingBar = view.findViewById(R.id.rate_dialog_rating);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.rate_this_book)
                .setView(view)
                .setPositiveButton(R.string.label_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cast drops any fraction, e.g. 3.5 stars become 3.
                        listener.doRate((int) ratingBar.getRating());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    public interface RateDialogListener {
        void doRate(int rating);
    }
}
