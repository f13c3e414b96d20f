/*
 * Runs a two-page booking flow for a library item: it reads booking details from the launching
 * intent, shows a date page and a rules page in a ViewPager, and on confirmation reopens
 * DetailOpac with the result. getIdBook must run before setupView, because OrderTime reads the
 * companion fields (loadFrom, bookingDate, returnEstimated, maxLoadDays) as soon as its view is
 * built. OrderTime then reports its dates back through onGetDate, and the next button uses them on
 * page 1. The next button moves from page 0 to page 1 and then sends the result; back goes from
 * page 1 to page 0, or closes the activity.
 */
package mam.reader.ilibrary.opac.booking

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import mam.reader.ibalikpapan.R
import mam.reader.ilibrary.adapter.MocoPagerAdapter
import mam.reader.ilibrary.databinding.ActivityOpacBookingBinding
import mam.reader.ilibrary.opac.detailopac.DetailOpac
import mam.reader.ilibrary.opac.opacInteface.OrderTimeListener

class OpacBookingMain : AppCompatActivity(), ViewPager.OnPageChangeListener, View.OnClickListener,
    OrderTimeListener {
    lateinit var idOpac: String
    lateinit var idCopy: String
    lateinit var barcode: String
    lateinit var confirm: String
    lateinit var loanId: String
    lateinit var requestDate: String
    lateinit var takenDate: String
    lateinit var returnDate: String

    private lateinit var binding : ActivityOpacBookingBinding


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_opac_booking)

        binding = ActivityOpacBookingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        getIdBook()
        setupView()

    }

    fun getIdBook() {
        // get data loaded from where for this page
        val bundle = intent.extras
        // bundle!! throws if the activity was started without extras. loadFrom is a companion
        // field, so OrderTime sees the same value.
        loadFrom = bundle!!.getInt("loadFrom")
        if (loadFrom == DetailOpac.FROM_COLLECTION_PAGE) {
            // Ids are kept as strings here and turned back into Int with toInt in
            // checkLoadFromBeforeIntent.
            idOpac = bundle.getInt("id").toString()
            idCopy = bundle.getInt("idCopy").toString()
            // getString returns null for a missing key, and null.toString() gives the text "null",
            // so a missing key never leaves these fields null.
            barcode = bundle.getString("barcode").toString()
            confirm = bundle.getBoolean("confirm").toString()
            bookingDate = bundle.getString("bookingDate").toString()
            bookingExpired = bundle.getString("bookingExpired").toString()
            maxLoadDays = bundle.getInt("maxLoadDays").toString()
            returnEstimated = bundle.getString("returnEstimated").toString()
        } else if (loadFrom == DetailOpac.FROM_EXTENDS) {
            idOpac = bundle.getInt("id").toString()
            loanId = bundle.getString("loanid").toString()
            bookingDate = bundle.getString("bookingDate").toString()
            bookingExpired = bundle.getString("bookingExpired").toString()
            maxLoadDays = bundle.getInt("maxLoadDays").toString()
            // In the extend flow the return date shown is read from the bookingExpired key.
            returnEstimated = bundle.getString("bookingExpired").toString()
        }
    }

    fun setupView() {
        // declare array list
        val fragments = ArrayList<Fragment>()
        val orderTime = OrderTime()
        val rulesAndPolicies = RulesAndPolicies()

        // fragments for viewpager list
        fragments.add(orderTime)
        fragments.add(rulesAndPolicies)

        // The order of the list fixes the page indices, 0 = OrderTime and 1 = RulesAndPolicies.
        // back, onClick and onPageSelected all depend on those indices.
        val pagerAdapter = MocoPagerAdapter(supportFragmentManager, fragments, null)
        binding.opacBookingPager.adapter = pagerAdapter
        binding.opacBookingPager.addOnPageChangeListener(this)
        binding.opacBookingBtnNext.setOnClickListener(this)




    }

    fun back(view: View) {
        if (binding.opacBookingPager.currentItem==1){
            binding.opacBookingPager.currentItem = 0
        }else{
            finish()
        }
    }

    /**
     * OrderTime calls this from its onCreateView. Until then the three date fields are unset, and
     * the collection branch of checkLoadFromBeforeIntent reads them.
     */
    override fun onGetDate(requestDate: String, takenDate: String, returnDate: String) {
        this.requestDate = requestDate
        this.takenDate = takenDate
        this.returnDate = returnDate
    }

    override fun onClick(v: View?) {
        if (binding.opacBookingPager.currentItem == 0) {
            binding.opacBookingPager.currentItem = 1
        } else {
            checkLoadFromBeforeIntent()
        }
    }

    /**
     * Only the collection branch forwards the picked dates. If loadFrom matches neither constant,
     * DetailOpac receives an empty bundle.
     */
    fun checkLoadFromBeforeIntent() {
        val intent = Intent(this, DetailOpac::class.java)
        val bundle = Bundle()
        if (loadFrom == DetailOpac.FROM_COLLECTION_PAGE) {
            bundle.putInt("id", idOpac.toInt())
            bundle.putInt("idCopy", idCopy.toInt())

            // set data come from picked date
            bundle.putString("requestDate", requestDate)
            bundle.putString("takenDate", takenDate)
            bundle.putString("returnDate", returnDate)

            // move datas
            bundle.putBoolean("confirm", true)
            bundle.putBoolean(DetailOpac.BUNDLE_PARAM_IS_FROM_CURRENT_TAB, false)
            bundle.putInt("loadFrom", DetailOpac.FROM_COLLECTION_PAGE)
            bundle.putInt(DetailOpac.BUNDLE_PARAM_FROM_WHERE, DetailOpac.FROM_BOOKING_PAGE)
        } else if (loadFrom == DetailOpac.FROM_EXTENDS) {

            // move datas
            bundle.putInt("id", idOpac.toInt())
            bundle.putString("loanid", loanId)
            bundle.putBoolean("confirm", true)
            bundle.putBoolean(DetailOpac.BUNDLE_PARAM_IS_FROM_CURRENT_TAB, false)
            bundle.putInt("loadFrom", DetailOpac.FROM_EXTENDS)
            bundle.putInt(DetailOpac.BUNDLE_PARAM_FROM_WHERE, DetailOpac.FROM_BOOKING_PAGE)
        }
        // If DetailOpac is already in the task, CLEAR_TOP removes the activities above it instead
        // of stacking a second copy.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.putExtras(bundle)
        this.startActivity(intent)
        // Finishing here keeps back navigation from DetailOpac off this page.
        finish() // close this activity
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
    /**
     * The button label follows the page index: the first label on the date page, the second on the
     * rules page.
     */
    override fun onPageSelected(position: Int) {
        when (position) {
            0 -> binding.opacBookingBtnNext.text = "Selanjutnya"
            1 -> binding.opacBookingBtnNext.text = "Menyetujui"
        }
    }

    override fun onPageScrollStateChanged(state: Int) {}

    /**
     * These are static, so they are shared with OrderTime and outlive this activity until
     * getIdBook on a new launch overwrites them. Only this class can set loadFrom.
     */
    companion object {
        var loadFrom = 0
            private set
        lateinit var maxLoadDays: String
        lateinit var returnEstimated: String
        lateinit var bookingExpired: String
        lateinit var bookingDate: String
    }
}
