/*
 * Shows a list of bank accounts in an AlertDialog. onCreateDialog inflates bank_accounts_dialog,
 * connects a BankAccountAdapter to its ListView, then fills the adapter from the "bankAccounts"
 * parcelable list in the fragment arguments. The arguments must be set before the dialog is
 * created.
 */
package mam.reader.ilibrary.donation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.model.donation.BankAccount;

public class BankAccountsDialog extends DialogFragment {


    /**
     * Holds the list read from the arguments each time the dialog is created.
     */
    ArrayList<BankAccount> accounts;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.bank_accounts_dialog, null);
        builder.setView(view);
        ListView lv= view.findViewById(R.id.bank_account_dialog_lv);
        // The adapter is set before any items are added. ArrayAdapter.add notifies the ListView by
        // default, so items added later still appear.
        final BankAccountAdapter adapter = new BankAccountAdapter(getActivity(), R.layout.account_destination_adapter);
        lv.setAdapter(adapter);

        // The arguments must not be null. If getArguments() returns null, this line throws a
        // NullPointerException.
        accounts = getArguments().getParcelableArrayList("bankAccounts");
        // A missing or empty list leaves the adapter empty, so the dialog opens with no rows.
        if (accounts!=null && accounts.size()>0){
            for (BankAccount account: accounts)
                adapter.add(account);
        }
        return builder.create();
    }
}
