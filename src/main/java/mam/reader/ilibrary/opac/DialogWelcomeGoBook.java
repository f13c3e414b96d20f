/*
 * Shows the welcome layout as a dialog built with AlertDialog.Builder, and its button dismisses
 * it.
 */
package mam.reader.ilibrary.opac;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import mam.reader.ibalikpapan.R;

public class DialogWelcomeGoBook extends DialogFragment implements
		View.OnClickListener {

	Button bClose;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View rootView = LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_welcome, null);

		bClose = rootView.findViewById(R.id.btDialogYes);
		bClose.setOnClickListener(this);

		builder.setView(rootView);
		return builder.create();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Makes the window background transparent so only the layout's own drawing shows.
		// getDialog is already set here because the dialog is created before the view.
		getDialog().getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Any other view id does nothing.
		case R.id.btDialogYes: {
			this.dismiss();
		}

		}
	}
}
