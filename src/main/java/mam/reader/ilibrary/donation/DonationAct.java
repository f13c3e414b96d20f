/*
 * Shows the donation screen for one book and, on request, the bank accounts that accept donations
 * for it. onCreate fills the title and cover from the book in the intent. showBankAccounts queries
 * the server with the token and book id, parses each entry into a BankAccount, and hands the list
 * to a BankAccountsDialog through its arguments. Server and network failures end in a short toast
 * and no dialog.
 */
package mam.reader.ilibrary.donation;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.ZalvivioApp;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.model.donation.BankAccount;
import mam.reader.ilibrary.util.ResponseParser;
import mam.reader.ilibrary.view.MocoTextView;

/**
 * The donation page of the book in extra "bookItem": its cover and title, and a button that
 * fetches the bank accounts taking donations for it and lists them in BankAccountsDialog.
 */
public class DonationAct extends AppCompatActivity {

    ZalvivioApp app;
    BookItem bookItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.donation);
        app = (ZalvivioApp) getApplication();
        // The screen depends on this extra: the title, the cover and the later request all read
        // bookItem without a null check.
        bookItem = getIntent().getParcelableExtra("bookItem");

        ((MocoTextView) findViewById(R.id.people_top_bar_tvTitle)).setText(getString(R.string.people_donation));
        ((MocoTextView) findViewById(R.id.donation_tvTitle)).setText(bookItem.getBook().getTitle());
        app.getUniversalImageLoader().displayImage(bookItem.getBook().getCover(),
                (ImageView) findViewById(R.id.donation_ivCover),
                app.getSimpleDisplayOption(ZalvivioApp.BOOK_COVER), app.getFirstAnimationDisplay());
    }

    /**
     * Each call makes a fresh request, so the dialog shows the list the server returns at that
     * moment.
     */
    public void showBankAccounts(View v) {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ResponseParser parser = new ResponseParser(DonationAct.this, response);
                if (parser.getStatusCode() != API.RESPONSE.SUCCESS) {
                    app.shortToast(parser.getErrorMessageString());
                    // Returning here means no dialog opens when the server reports an error.
                    return;
                }
                ArrayList<BankAccount> accounts = new ArrayList<>();
                try {
                    for (int i = 0; i < parser.getDataDataArray().length(); i++) {
                        accounts.add(BankAccount.parse(parser.getDataDataArray().getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    // A malformed entry stops parsing at that point, and the dialog still opens
                    // with the accounts read before it; an empty data array gives an empty list.
                    e.printStackTrace();
                }
                Bundle args = new Bundle();
                args.putParcelableArrayList("bankAccounts", accounts);
                BankAccountsDialog dialog = new BankAccountsDialog();
                dialog.setArguments(args);
                // The list travels as a parcelable ArrayList under bankAccounts, and the tag names
                // the dialog in the fragment manager.
                dialog.show(getSupportFragmentManager(), "bank-accounts");
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                app.shortToast(app.getVolleyError(error));
            }
        };
        // This is a GET, since the request body is null, and the book id comes from the same item
        // shown on screen.
        String url = app.getBaseUrl() + API.DONATION_BANK_ACCOUNTS_GET + "?access_token=" + app.getToken()
                + "&book_id=" + bookItem.getBook().getId();
        app.getRequestQueue().add(new JsonObjectRequest(url, null, listener, errorListener));
    }

    public void back(View v) {
        finish();
    }
}
