/*
 * A Robolectric test opens DonationAct for a book built from minimal JSON, asks the screen to show
 * bank accounts and checks the dialog's list against the stub server's data; setUp runs
 * TestSupport.startServer and TestSupport.login first.
 */
package mam.reader.ilibrary.donation;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.TestSupport;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.view.MocoTextView;

@RunWith(RobolectricTestRunner.class)
public class DonationActTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.login();
    }

    @Test
    public void showsTheBankAccountsOfTheLibrariesHoldingTheBook() throws Exception {
        // Only the id and the title are given. The three accounts expected below are the ones the
        // server ties to book 2.
        BookItem book = BookItem.parse(new JSONObject().put("Book", new JSONObject().put("id", 2).put("title", "Dasar-Dasar Fisika")));
        DonationAct activity = Robolectric.buildActivity(DonationAct.class,
                new Intent(RuntimeEnvironment.getApplication(), DonationAct.class).putExtra("bookItem", book)).setup().get();

        // Called directly with null where a clicked view would go. The dialog appears later under
        // the tag bank-accounts, so the test waits for it.
        activity.showBankAccounts(null);
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("bank-accounts") != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("bank-accounts");
        ListView lv = dialog.getDialog().findViewById(R.id.bank_account_dialog_lv);
        assertEquals(3, lv.getAdapter().getCount());
        // getView with no view to recycle inflates a fresh row for position 0, from which the
        // first account's name is read.
        MocoTextView name = lv.getAdapter().getView(0, null, lv).findViewById(R.id.account_destination_adapter_tvName);
        assertEquals("REK Bank Kaltimtara", name.getText().toString());
    }
}
