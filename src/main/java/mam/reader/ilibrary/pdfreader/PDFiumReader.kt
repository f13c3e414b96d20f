/*
 * Shows a password-protected PDF one page at a time by drawing pages with Pdfium into a bitmap the
 * size of the screen and showing it in a zoomable PhotoView. onCreate turns on FLAG_SECURE, reads
 * the path and password, connects the swipe, tap and button handlers, and calls initBook. initBook
 * opens the document and jumps to the last saved page. The page field holds the current position;
 * prev, next and the table-of-contents result all change it through decodePDFPage. saveLastRead
 * stores it in DBLastRead when the back button is pressed and again in onDestroy.
 */
package mam.reader.ilibrary.pdfreader

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.util.Log
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.github.chrisbanes.photoview.PhotoView
import com.github.chrisbanes.photoview.PhotoViewAttacher
import java.io.File
import mam.reader.ilibrary.app.ZalvivioApp
import mam.reader.ilibrary.databinding.PdfiumReaderActBinding
import mam.reader.ilibrary.db.DBLastRead
import mam.reader.ilibrary.model.LastRead
import mam.reader.ilibrary.model.TocOrBm
import org.benjinus.pdfium.Bookmark
import org.benjinus.pdfium.PdfiumSDK

class PDFiumReader : AppCompatActivity() {
    private var page: Int = 0
    private var pageCount: Int = 0
    private var path: String = ""
    private var password: String = ""
    lateinit var sdk: PdfiumSDK
    lateinit var bitmap: Bitmap
    private lateinit var binding: PdfiumReaderActBinding

    private var startX = 0.0f
    private var endX = 0.0f

    private lateinit var app: ZalvivioApp

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = PdfiumReaderActBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // FLAG_SECURE stops screenshots and keeps the window off displays that are not secure.
        window?.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )

        app = application as ZalvivioApp

        path = intent.extras!!.getString("PDFPath")!!
        password = intent.extras!!.getString("PDFPswd")!!

        // Permission is requested only when it is not granted and the system reports that no
        // rationale should be shown; the result is not handled.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            } else {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
            }
        }

        val photoView: PhotoView = binding.imageView
        val attacher: PhotoViewAttacher = PhotoViewAttacher(photoView)
        // A horizontal swipe longer than 300px turns the page
        attacher.setOnSingleFlingListener { event1, event2, velocityX, velocityY ->
            startX = event1!!.x;
            endX = event2!!.x;

            if (endX > startX) {
                if (endX - startX > 300)
                    prev()
            } else {
                if (startX - endX > 300)
                    next()
            }

            // Returning false leaves the fling unconsumed, so PhotoView still handles it.
            false
        }

        attacher.setOnPhotoTapListener { _, _, _ ->
            toggleBar()
        }

        binding.btnBack.setOnClickListener { view ->
            saveLastRead()

            finish()
        }

        binding.ibToc.setOnClickListener { view ->
            var toc = Intent(this, PDFTocBmActivity::class.java)
            var tocs = ArrayList<TocOrBm>()

            // Contents entries become TocOrBm items with their page index as an Int, while the
            // bookmark list is always sent empty.
            var tocsFromSDK: List<Bookmark> = sdk.tableOfContents
            if (!tocsFromSDK.isEmpty()){
                for(item in tocsFromSDK) {
                    tocs.add(TocOrBm(item.pageIdx.toInt(), item.title))
                }
            }

            val bookmarks = ArrayList<TocOrBm>()

            toc.putExtra("tocs", tocs)
            toc.putExtra("bms", bookmarks)

            // Request code 1 is matched in onActivityResult to jump to the chosen page.
            startActivityForResult(toc, 1)
        }

        binding.ibBookmark.setOnClickListener { view ->
            app.shortToast("Dalam Pengembangan")
        }

        binding.ibView.setOnClickListener { view ->
            app.shortToast("Dalam Pengembangan")
        }

        initBook()
    }

    private fun initBook() {
        val file = File(path)
        val fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        sdk = PdfiumSDK()
        sdk.newDocument(fd, password)
        pageCount = sdk.pageCount
        sdk.documentMeta
        // All pages from the first to the last are opened in one call before any page is drawn.
        sdk.openPage(0, sdk.pageCount - 1)

        // The first page shown is the page of the final saved entry for this book id, or page 0
        // when none is saved.
        decodePDFPage(DBLastRead(this).getLastReadPdf(intent.getLongExtra("bookId", 0)).lastOrNull()?.page ?: 0)
    }

    private fun decodePDFPage(page: Int) {
        // The page is stored before drawing, so if drawing fails the saved position still moves
        // while the old image stays on screen.
        this.page = page
        try {
            // A new full-screen ARGB_8888 bitmap is made for every page, sized from the system
            // display metrics.
            bitmap = Bitmap.createBitmap(
                getScreenWidth(),
                getScreenHeight(),
                Bitmap.Config.ARGB_8888
            )
            sdk.renderPageBitmap(
                bitmap,
                page,
                0,
                0,
                getScreenWidth(),
                getScreenHeight(),
                true
            )
            binding.imageView.setImageBitmap(bitmap)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun getScreenHeight(): Int {
        return Resources.getSystem().displayMetrics.heightPixels
    }

    private fun getScreenWidth(): Int {
        return Resources.getSystem().displayMetrics.widthPixels
    }

    private fun toggleBar(){
        // Both bars follow the bottom bar's state; INVISIBLE keeps their layout space, so the page
        // does not shift.
        if(binding.bottomBar.visibility == View.VISIBLE){
            binding.bottomBar.visibility = View.INVISIBLE
            binding.topBar.visibility = View.INVISIBLE
        }else{
            binding.bottomBar.visibility = View.VISIBLE
            binding.topBar.visibility = View.VISIBLE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        saveLastRead()
        // This needs sdk to be set, which happens only once initBook has run.
        sdk.closeDocument()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 1 && resultCode == Activity.RESULT_OK){
            // A missing page_no opens page 0.
            decodePDFPage(data!!.getIntExtra("page_no", 0))
        }
    }

    private fun prev(){
        // Pages stay in 0..pageCount-1: with 10 pages, next() at page 9 only logs, and prev() at
        // page 0 only logs.
        if(page > 0){
            decodePDFPage(--page)
        }else{
            Log.d("PDFSDK", "FIRST PAGE")
        }
    }

    private fun next(){
        if(page < pageCount - 1){
            decodePDFPage(++page)
        }else{
            Log.d("PDFSDK", "LAST PAGE")
        }
    }

    private fun saveLastRead(){
        DBLastRead(this).insertPdf(LastRead().also { it.bookId = intent.getLongExtra("bookId", 0); it.page = page })
    }
}
