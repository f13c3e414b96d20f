/*
 * A Robolectric test that opens UserDetail in author mode with an Author carrying only id 1 and a
 * name. It checks the first row of the person list and the first of the books in the grid. The
 * server that TestSupport.startServer() starts before each test is the only source for the four
 * books, the "4 books, 1 followers" summary and the book title.
 */
package mam.reader.ilibrary.user;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.TestSupport;
import mam.reader.ilibrary.model.MObject;
import mam.reader.ilibrary.model.author.Author;
import mam.reader.ilibrary.model.book.BookItem;

@RunWith(RobolectricTestRunner.class)
public class UserDetailTest {

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    @Test
    public void showsTheAuthorAndTheirBooks() throws Exception {
        Author author = new Author();
        author.setId(1);
        author.setName("Rahmat Hidayat");
        UserDetail activity = Robolectric.buildActivity(UserDetail.class, new Intent(RuntimeEnvironment.getApplication(), UserDetail.class)
                .putExtra("loadwhat", UserDetail.LOAD_AUTHOR).putExtra("author", author)).setup().get();
        ListView person = activity.findViewById(R.id.user_detail_lvPerson);
        GridView books = activity.findViewById(R.id.user_detail_gvBooks);

        // The grid fills later, so the test polls until it holds four books before it checks the
        // summary that counts them.
        TestSupport.waitFor(() -> books.getAdapter().getCount() == 4);
        MObject m = (MObject) person.getAdapter().getItem(0);
        assertEquals("Rahmat Hidayat", m.getName());
        assertEquals("4 books, 1 followers", m.getDescription());
        assertEquals("Sejarah Kota Balikpapan", ((BookItem) books.getAdapter().getItem(0)).getBook().getTitle());
    }
}
