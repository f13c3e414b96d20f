/*
 * Tests the catalogue item detail screen and its booking flow under Robolectric, logged in as a
 * library member. A detail screen is opened with the extras PhysicalLibraryMain passes, and
 * choosing a copy or renewing starts OpacBookingMain. confirm walks the booking screen's two pages
 * and returns the intent it sends back to DetailOpac. That intent then builds a fresh DetailOpac,
 * which shows the policy notice and the updated data.
 */
package mam.reader.ilibrary.opac.detailopac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.TestSupport;
import mam.reader.ilibrary.model.opac.Copy;
import mam.reader.ilibrary.opac.booking.OpacBookingMain;

@RunWith(RobolectricTestRunner.class)
public class DetailOpacTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.login("budi@mail.example", "budi1234");
    }

    /** Opened as PhysicalLibraryMain.onDetailOpac opens it. */
    static DetailOpac open(int id, int loadFrom) {
        return open(new Intent(RuntimeEnvironment.getApplication(), DetailOpac.class).putExtra("id", id)
                .putExtra("url_profile_opac", "").putExtra("loadFrom", loadFrom));
    }

    static DetailOpac open(Intent intent) {
        return Robolectric.buildActivity(DetailOpac.class, intent).setup().get();
    }

    static Intent next(Activity a, Class<?> expected) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Access label of the copy at a position in the copies list.
     */
    static String copyAccess(DetailOpac d, int position) {
        return ((Copy) ((ListView) d.findViewById(R.id.detail_opac_lvCopies)).getAdapter().getItem(position)).getAccess();
    }

    /** Walks both booking pages and returns what OpacBookingMain hands back to DetailOpac. */
    static Intent confirm(Intent booking) {
        return confirm(Robolectric.buildActivity(OpacBookingMain.class, booking).setup().get());
    }

    /**
     * The next button is pressed twice: the first press moves to the agreement page, whose button
     * reads "Menyetujui". The second press confirms and starts DetailOpac with confirm set to
     * true.
     */
    static Intent confirm(OpacBookingMain b) {
        TextView next = b.findViewById(R.id.opac_booking_btnNext);
        next.performClick();
        assertEquals("Menyetujui", next.getText().toString());
        next.performClick();
        Intent back = next(b, DetailOpac.class);
        assertTrue(back.getBooleanExtra("confirm", false));
        return back;
    }

    static String notice(DetailOpac d) throws InterruptedException {
        // Waits for both the policy dialog and the copies before reading the notice text from the
        // dialog's message view.
        TestSupport.waitFor(() -> d.getSupportFragmentManager().findFragmentByTag("go-policy") != null && d.adapter.getCount() > 0);
        return ((TextView) ((DialogFragment) d.getSupportFragmentManager().findFragmentByTag("go-policy")).getDialog()
                .findViewById(R.id.alert_policy_tvMessage)).getText().toString();
    }

    @Test
    public void anItemShowsItsFieldsAndCopies() throws Exception {
        DetailOpac d = open(1, DetailOpac.FROM_COLLECTION_PAGE);
        // Item 1 has two copies, one on loan and one for reading on site, listed in that order.
        TestSupport.waitFor(() -> d.adapter.getCount() == 2 && d.booking != null);
        assertEquals("Balikpapan Tempo Dulu", d.tvTitle.getText().toString());
        assertEquals("Rahmat Hidayat", d.tvAuthor.getText().toString());
        assertEquals("Buku", d.tvMaterial.getText().toString());
        assertEquals("Dipinjam", copyAccess(d, 0));
        assertEquals("Baca di tempat", copyAccess(d, 1));
    }

    @Test
    public void bookingACopyGoesThroughBothPagesAndIsConfirmed() throws Exception {
        DetailOpac d = open(6, DetailOpac.FROM_COLLECTION_PAGE);
        TestSupport.waitFor(() -> d.adapter.getCount() == 2 && d.booking != null);
        ((ListView) d.findViewById(R.id.detail_opac_lvCopies)).performItemClick(null, 1, 0);

        // Clicking copy position 1 of item 6 starts booking for it. The intent handed back names
        // copy 8 and the same taken date the booking page showed.
        OpacBookingMain b = Robolectric.buildActivity(OpacBookingMain.class, next(d, OpacBookingMain.class)).setup().get();
        String taken = ((TextView) b.findViewById(R.id.order_opac_taken_date)).getText().toString();
        Intent back = confirm(b);
        assertEquals(8, back.getIntExtra("idCopy", 0));
        assertEquals(taken, back.getStringExtra("takenDate"));
        // Opening the returned intent shows a notice with the booking code and marks the booked
        // copy as booked.
        DetailOpac done = open(back);
        assertTrue(notice(done).startsWith("Pemesanan BPN0008 berhasil"));
        TestSupport.waitFor(() -> done.adapter.getCount() == 2);
        assertEquals("Dipesan", copyAccess(done, 1));
    }

    @Test
    public void aLoanIsRenewed() throws Exception {
        // In FROM_EXTENDS mode the renew button shows once the loan loads. Renewing returns loan
        // id "1" as a string, and after confirmation the due date text differs from the one
        // before.
        DetailOpac d = open(1, DetailOpac.FROM_EXTENDS);
        TestSupport.waitFor(() -> d.btnRenew.getVisibility() == View.VISIBLE);
        String due = d.tvLoan.getText().toString();
        d.btnRenew.performClick();

        Intent back = confirm(next(d, OpacBookingMain.class));
        assertEquals("1", back.getStringExtra("loanid"));
        DetailOpac done = open(back);
        assertTrue(notice(done).startsWith("Perpanjangan berhasil"));
        TestSupport.waitFor(() -> done.tvLoan.getText().length() > 0);
        assertNotEquals(due, done.tvLoan.getText().toString());
    }
}
