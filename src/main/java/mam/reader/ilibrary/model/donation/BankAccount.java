/*
 * Holds a bank account for donations, parsed from JSON as three strings and passed between
 * components as a Parcelable. CREATOR fills the fields in writeToParcel's order.
 */
package mam.reader.ilibrary.model.donation;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import mam.reader.ilibrary.util.Parse;

/**
 * JSON: {"bank_name":"", "account_number":"", "bank_branch":""}
 */
public class BankAccount implements Parcelable {

    /**
     * The account number is kept as a string, so leading zeros and separators stay as the server
     * sent them.
     */
    String bankName, accountNumber, bankBranch;

    public static BankAccount parse(JSONObject json) {
        BankAccount b = new BankAccount();
        b.bankName = Parse.getString(json, "bank_name");
        b.accountNumber = Parse.getString(json, "account_number");
        b.bankBranch = Parse.getString(json, "bank_branch");
        return b;
    }

    public String getBankName() {
        return bankName;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getBankBranch() {
        return bankBranch;
    }

    public BankAccount() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bankName);
        dest.writeString(accountNumber);
        dest.writeString(bankBranch);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BankAccount> CREATOR = new Creator<BankAccount>() {
        // Reads bank name, account number and branch in the order written; swapping two reads
        // would show one value in another's place.
        public BankAccount createFromParcel(Parcel in) {
            BankAccount b = new BankAccount();
            b.bankName = in.readString();
            b.accountNumber = in.readString();
            b.bankBranch = in.readString();
            return b;
        }

        public BankAccount[] newArray(int size) {
            return new BankAccount[size];
        }
    };
}
