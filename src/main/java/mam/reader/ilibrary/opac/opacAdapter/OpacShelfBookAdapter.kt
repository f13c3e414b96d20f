/*
 * Fills a shelf grid of catalog books, each cell showing cover, title, author and a loan or
 * penalty info row chosen by loadFrom. GetView reuses or inflates the row binding and scales the
 * cover height to the column width. When it draws the last item of a list at least PER_PAGE long,
 * it asks the OpacListener to load more. CheckShelfCategories then sets the info row, and the More
 * button opens a popup: share goes through the app, and every other item calls back onDetailOpac.
 */
package mam.reader.ilibrary.opac.opacAdapter

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.PopupMenu
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import kotlin.math.abs
import kotlin.properties.Delegates
import mam.reader.ibalikpapan.R
import mam.reader.ilibrary.app.ZalvivioApp
import mam.reader.ilibrary.databinding.OpacBookItemXlargeNewWithInfoBinding
import mam.reader.ilibrary.model.opac.Catalog
import mam.reader.ilibrary.opac.detailopac.DetailOpac
import mam.reader.ilibrary.opac.opacInteface.OpacListener

/**
 * The context must be an Activity whose application is ZalvivioApp and which implements
 * OpacListener. Otherwise the casts below throw ClassCastException when the adapter is built.
 */
class OpacShelfBookAdapter(context: Context, resource: Int,loadFrom:Int,columnCount:Int) :
        ArrayAdapter<Catalog>(context, resource) {
    /**
     * Both casts run while the adapter is being built, so a wrong context fails at once rather
     * than on first draw.
     */
    private var mContext : Activity = context as Activity
    private var app = mContext.application as ZalvivioApp
    /**
     * Delegates.notNull throws IllegalStateException if read before init assigns it, so these
     * fields are valid only after the constructor finishes.
     */
    private var resource by Delegates.notNull<Int>()
    private var loadFrom by Delegates.notNull<Int>()
    private var columnCount by Delegates.notNull<Int>()
    private var opacListener : OpacListener
    /**
     * Set to true in init and not changed anywhere in this class, so every getView resizes the
     * cover.
     */
    private var rescale by Delegates.notNull<Boolean>()


    init{
        this.resource = resource
        this.loadFrom = loadFrom
        this.columnCount = columnCount
        opacListener = context as OpacListener
        rescale = true
        app.log(this, "init Constructor")
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        app.log(this, "getView")
        // A recycled row is bound again rather than inflated, so every view property set below
        // must be set on each call or it keeps the previous item's value.
        val ui = if (convertView != null) {
            OpacBookItemXlargeNewWithInfoBinding.bind(convertView)
        } else {
            OpacBookItemXlargeNewWithInfoBinding.inflate(LayoutInflater.from(context), parent, false)
        }

        // The double bang throws if the adapter holds a null at this position.
        val catalog = getItem(position)!!

        /**
         * Re-Scale ImageView Height x Size Cover Aslinya (0.75)
         */
        if (rescale) {
            // The cover height is the column width less 30, times four thirds using integer
            // division. For a parent 720 wide with 3 columns: width 240, left 210, height 210 + 70
            // = 280. A columnCount of 0 throws ArithmeticException.
            val width = parent.width / columnCount
            val left = width - 30
            val height = left + left / 3
            app.log(this, "height : $columnCount")
            ui.opacBookItemIvCover.layoutParams.height = height
        }

        /** Tampilkan Informasi Buku */
        ui.opacBookItemVBook.visibility = View.VISIBLE

        //Set Cover
        Glide.with(mContext).load(catalog.cover).into(ui.opacBookItemIvCover)

        // The regex is anchored at the start, so only leading whitespace is removed and inner
        // spaces stay.
        ui.opacBookItemTvTitle.text = catalog.title.replaceFirst("^\\s*".toRegex(), "")
        ui.opacBookItemTvAuthor.text = catalog.author

        // A list shorter than PER_PAGE is taken as complete and never asks for more. The callback
        // fires again each time the last row is redrawn, so the listener sees repeated calls for
        // the same page.
        if (position + 1 == count && count >= app.PER_PAGE) {
            app.log(this, "LISTENER NOT NULL");
            opacListener.onLastItem(loadFrom);
        }

        //Display Menu
        ui.opacBookItemBtnMore.setOnClickListener { v: View -> popupMenu(v, position, catalog) }
        // Runs on every bind, so the info row follows this item's shelf type rather than the
        // recycled view's.
        checkShelfCategories(ui, catalog)
        return ui.root
    }

    /**
     * Picks the info row from loadFrom: the current loan tab shows days left, the penalty
     * collection shows days late and an estimated cost, and any other value hides the info and
     * line views.
     */
    private fun checkShelfCategories(ui: OpacBookItemXlargeNewWithInfoBinding, catalog: Catalog) {
        app.log(this, "checkShelfCategories");
        /**
         * Klasifikasi Content Book Berdasarkan Asal Halaman Rak
         */
        if (loadFrom == DetailOpac.FROM_SHELF_PAGE_CURRENT_TAB) {      //Untuk Koleksi Pinjaman
            ui.opacBookItemIvInfoCost.visibility = View.GONE
            ui.opacBookItemTvInfoCost.visibility = View.GONE

            // parseInt throws NumberFormatException when lateDays is not a whole number. Abs makes
            // daysLeft zero or more.
            val lateDays = catalog.lateDays
            val daysLeft = abs(Integer.parseInt(lateDays))


            // For example, lateDays "-3" gives daysLeft 3 and black text "Tersisa 3 Hari". "0"
            // shows the warning icon with orange text.
            if (daysLeft == 0) {
                Glide.with(mContext).load(R.drawable.ic_info_warning).into(ui.opacBookItemIvInfoDay)
                ui.opacBookItemViewInfo.visibility = View.VISIBLE
                ui.opacBookItemViewLine.visibility = View.VISIBLE

                ui.opacBookItemTvInfoDay.text = "Tersisa $daysLeft Hari"
                ui.opacBookItemTvInfoDay.setTextColor(ContextCompat.getColor(mContext, R.color.orange))
            } else if (daysLeft > 0) {
                ui.opacBookItemViewInfo.visibility = View.VISIBLE
                ui.opacBookItemViewLine.visibility = View.VISIBLE

                ui.opacBookItemTvInfoDay.text = "Tersisa $daysLeft Hari"
                ui.opacBookItemTvInfoDay.setTextColor(ContextCompat.getColor(mContext, R.color.black))
            } else {
                //Hide content yang telat.
                ui.opacBookItemPanelContent.visibility = View.GONE
            }
        } else if (loadFrom == DetailOpac.FROM_SHELF_PAGE_AFFECTED_COLLECTION) {   //Untuk Koleksi Terkena Denda
            // Only the penalty collection shows the cost row; the loan tab hides it above.
            ui.opacBookItemIvInfoCost.visibility = View.VISIBLE
            ui.opacBookItemTvInfoCost.visibility = View.VISIBLE

            Glide.with(mContext).load(R.drawable.ic_info_late).into(ui.opacBookItemIvInfoDay)


            // A null amount is shown as 0. Otherwise the amount is printed as given, with no
            // formatting.
            if (catalog.amountOfPenalty == null) { //Jika Tidak Ada Amount
                Glide.with(mContext).load(R.drawable.ic_info_late).into(ui.opacBookItemIvInfoCost)
                ui.opacBookItemTvInfoDay.text = "Telat ${catalog.lateDays} Hari"
                ui.opacBookItemTvInfoCost.text = "Estimasi Biaya Rp. 0,-"
            } else {
                Glide.with(mContext).load(R.drawable.ic_info_late).into(ui.opacBookItemIvInfoCost)
                ui.opacBookItemTvInfoDay.text = "Telat ${catalog.lateDays} Hari"
                ui.opacBookItemTvInfoCost.text = "Estimasi Biaya Rp. ${catalog.amountOfPenalty},-"
            }
        } else {
            // Covers every loadFrom value other than the two shelf tabs.
            ui.opacBookItemViewInfo.visibility = View.GONE
            ui.opacBookItemViewLine.visibility = View.GONE
        }
    }

    /**
     * Builds a new PopupMenu on each tap, anchored to the tapped More button.
     */
    private fun popupMenu(view: View, position: Int, catalog: Catalog) {
        app.log(this, "popupMenu");
        val popupMenu = PopupMenu(mContext, view)
        popupMenu.menuInflater.inflate(R.menu.opac_book_item_menu,popupMenu.menu)

        // Renew is hidden for books on the penalty list; the other menu items stay.
        if (loadFrom == DetailOpac.FROM_SHELF_PAGE_AFFECTED_COLLECTION) {
            popupMenu.menu.findItem(R.id.opac_book_item_menu_renew).isVisible = false
        }

        // Share reads the item again through getItem(position), while every other item uses the
        // catalog captured at bind time.
        popupMenu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                // The safe calls pass null for the URL and title if the position no longer holds
                // an item.
                R.id.opac_book_item_menu_share -> {
                    app.reportEvent("Book", "Share", getItem(position)?.getUrlProfile(), 0L)
                    app.shareLinkOrText(mContext, getItem(position)?.getUrlProfile(), getItem(position)?.title );
                }

                else -> opacListener.onDetailOpac(catalog, DetailOpac.FROM_EXTENDS)
            }
            // Returning true marks the click as handled.
            true
        }
        popupMenu.show()
    }

}
