/*
 * Shows BankAccount items as list rows, reusing recycled rows through a tag holder. Each row shows
 * the bank name with a "REK " prefix, the account number and the branch. Items come from
 * ArrayAdapter's own list, which callers fill with add.
 */
package mam.reader.ilibrary.donation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.model.donation.BankAccount;
import mam.reader.ilibrary.view.MocoTextView;

public class BankAccountAdapter extends ArrayAdapter<BankAccount> {

    /**
     * resource goes to ArrayAdapter, but getView inflates account_destination_adapter itself and
     * never uses ArrayAdapter's default row view.
     */
    public BankAccountAdapter(Context context, int resource) {
        super(context, resource);
    }

    /**
     * Caches the three text views of a row so that recycled rows skip findViewById; it is stored
     * as the row view's tag.
     */
    class Holder{
        MocoTextView tvBankName;
        MocoTextView tvNumber;
        MocoTextView tvBankBranch;
    }
    /**
     * A single field that each getView call overwrites before reading it.
     */
    Holder holder;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A null convertView means there is no recycled row, so a new one is inflated and its
        // holder attached. Otherwise the holder saved in the tag is reused.
        if (convertView == null) {

            holder = new Holder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.account_destination_adapter, null);

            holder.tvBankName = convertView.findViewById(R.id.account_destination_adapter_tvName);
            holder.tvNumber = convertView.findViewById(R.id.account_destination_adapter_tvNumber);
            holder.tvBankBranch = convertView.findViewById(R.id.account_destination_adapter_tvBranch);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        BankAccount account = getItem(position);

        // A row for a bank named "BNI" shows "REK BNI".
        holder.tvBankName.setText("REK "+account.getBankName());
        holder.tvNumber.setText(account.getAccountNumber());
        holder.tvBankBranch.setText(account.getBankBranch());
        return convertView;
    }
}
