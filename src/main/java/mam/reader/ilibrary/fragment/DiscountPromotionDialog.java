package mam.reader.ilibrary.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

/**
 * Shows a book's discount: arguments "value" (percent), "background" (a colour such as "#E53935")
 * and "end" (the last day).
 */
public class DiscountPromotionDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        TextView tv = new TextView(getActivity());
        tv.setText("Diskon " + args.getString("value") + "%\ns/d " + args.getString("end"));
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(22);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(48, 48, 48, 48);
        tv.setBackgroundColor(Color.parseColor(args.getString("background")));
        return new AlertDialog.Builder(getActivity())
                .setView(tv)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
