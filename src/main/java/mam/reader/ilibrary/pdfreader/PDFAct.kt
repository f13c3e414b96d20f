/*
 * Opens a book in the Radaee PDF viewer at the page the reader last reached and keeps that page
 * and a read percentage up to date. onCreate reads the book details from the intent, stores the
 * license values in preferences if needed, restores mPage through getLastRead and then hands
 * everything to RadaeePDFManager. The viewer then calls back into this activity: totalPage sets
 * the page count, lastRead moves mPage and posts the percentage to the server, and closed or the
 * back button stores the page in DBLastRead.
 */
package mam.reader.ilibrary.pdfreader

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.toolbox.JsonObjectRequest
import com.radaee.preference.PreferenceManager
import com.radaee.reader.PDFViewAct
import com.radaee.util.QuizModel
import com.radaee.util.RadaeePDFManager
import mam.reader.ilibrary.API.API
import mam.reader.ilibrary.app.ZalvivioApp
import mam.reader.ilibrary.db.DBLastRead
import mam.reader.ilibrary.model.LastRead
import org.json.JSONObject

class PDFAct : AppCompatActivity(), PDFViewAct.RecomendationListener, PDFViewAct.ClosedListener {
    private lateinit var pdfViewAct: PDFViewAct
    private var bookId: Long = 0
    private var pdfFile: String? = ""
    private var pdfPassword: String? = ""
    private var pdfTitle: String? = ""
    private var pdfUrl: String? = ""
    private var mPage: Int = 0
    private var totalPage: Int = 0
    private lateinit var dbLastRead: DBLastRead
    private lateinit var app: ZalvivioApp

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        dbLastRead = DBLastRead(this)
        app = application as ZalvivioApp

        pdfViewAct =
            PDFViewAct.get()
                .setRecomendationListener(this)
                .setClosedListener(this)

        // The default of 0 is used as the book id when the extra is absent, so saved pages would
        // be stored under that id.
        bookId = intent.getLongExtra("bookId", 0)
        pdfFile = intent.getStringExtra("PDFPath")
        pdfPassword = intent.extras!!.getString("PDFPswd")
        pdfTitle = intent.getStringExtra("PDFTitle")
        pdfUrl = intent.getStringExtra("PDFUrl")

        //License Reader
        if (PreferenceManager.getInstance().getString("license_key", "") != ZalvivioApp.LICENSE_KEY) {
            // These writes happen only when the stored key differs, so later launches leave the
            // preferences as they are.
            PreferenceManager.getInstance().putString("license_company", ZalvivioApp.LICENSE_COMPANY);
            PreferenceManager.getInstance().putString("license_email", ZalvivioApp.LICENSE_EMAIL);
            PreferenceManager.getInstance().putString("license_key", ZalvivioApp.LICENSE_KEY);
            PreferenceManager.getInstance().putInt("license_type", ZalvivioApp.LICENSE_TYPE);
        }

        getLastRead()

        // mPage is passed as the start page, so getLastRead must run before this call.
        RadaeePDFManager().show(
            this,
            pdfFile,
            pdfPassword,
            pdfTitle,
            pdfUrl,
            bookId.toString(),
            mPage,
            true,
            app.activeUser!!.id.toString(),
            "",
            ArrayList<QuizModel>()
        )
    }

    fun getLastRead() {
        // Reading the reversed list and breaking after the first item keeps only the list's final
        // entry; for saved pages [3, 7, 12] mPage becomes 12. When the result is null or empty,
        // mPage stays 0.
        var lastReads = dbLastRead.getLastReadPdf(bookId)

        if (lastReads != null) {
            for (item in lastReads.asReversed()) {
                app.log(this, "Page yang disimpan : " + item.bookId + "/" + item.page)

                mPage = item.page!!

                break
            }
        }

        app.log(this, "SELECTED LAST PAGE " + mPage)
    }

    fun saveLastRead(page: Int) {
        var lastRead = LastRead()

        lastRead.bookId = bookId
        lastRead.page = page

        app.log(this, "Path Last Read : " + bookId + "/" + page)

        // Each call builds a new LastRead row for the book, and getLastRead later takes the final
        // entry of the list.
        val status = dbLastRead.insertPdf(lastRead)

        app.log(this, "Status simpan : " + status)
    }

    override fun closed(page: Int) {
        saveLastRead(page)

        finish()
    }

    override fun recomendation() {

    }

    override fun lastRead(page: Int) {
        // mPage follows the viewer's page reports, so a later back press saves the page shown most
        // recently.
        mPage = page

        updateReadPercentage()
    }

    override fun totalPage(page: Int) {
        totalPage = page
    }

    override fun onBackPressed() {
        super.onBackPressed()

        saveLastRead(mPage)
    }

    fun updateReadPercentage() {
        val jsonObject = JSONObject()
        jsonObject.put("access_token", app.token)
        jsonObject.put("type", "Book")
        jsonObject.put("key", bookId)
        // The percentage uses integer division on a zero-based page and needs totalPage from the
        // totalPage callback first. For mPage 49 of 200 pages this gives 50 * 100 / 200 = 25; for
        // page 0 of 3 it gives 33.
        jsonObject.put("read_percentage", (mPage + 1) * 100 / totalPage)

        val url = app.baseUrl + API.ITEM_UPDATE_READING_PERCENT
        val objectRequests =
            JsonObjectRequest(
                url,
                jsonObject,
                { response ->
                    app.log(this, response.toString())
                },
                { error ->
                    app.log(this, error.toString())
                })

        app.log(this, objectRequests.toString())
        // The access token is left out of the logged body
        app.log(this, JSONObject(jsonObject.toString()).apply { remove("access_token") }.toString())

        // The request runs asynchronously, and both callbacks only log, so a failed update is not
        // retried.
        app.requestQueue!!.add(objectRequests)
    }
}
