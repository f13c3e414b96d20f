/*
 * Shows a notification dialog with a fixed title and a message taken from the "message" argument,
 * and its single button closes it.
 */
package mam.reader.ilibrary.opac;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

public class GoPolicyAlert extends DialogFragment implements View.OnClickListener {
	MocoButton btnOk;
	MocoTextView tvMessage, tvTitle;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.alert_go_policy, null);

		btnOk = rootView.findViewById(R.id.alert_policy_btnAction);
		tvMessage = rootView.findViewById(R.id.alert_policy_tvMessage);
		tvTitle = rootView.findViewById(R.id.alert_policy_tvTitle);
		tvTitle.setText("Notifikasi");

		Bundle bundle = getArguments();
		// Without a "message" argument, the layout's own message text stays.
		if (bundle != null && bundle.containsKey("message")) {
			tvMessage.setText(bundle.getString("message"));
		}
		btnOk.setOnClickListener(this);
		builder.setView(rootView);
		return builder.create();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The single action button just dismisses the dialog; any other id does nothing.
		case R.id.alert_policy_btnAction: {

			this.dismiss();

		}

		}
	}
}
