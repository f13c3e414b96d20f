/*
 * Shows one venue's details by fetching them from the server, caching the JSON reply in a per-user
 * file and then rendering the screen from that file. onCreate reads the Venue extra and calls
 * getDetailVenue. On a success code the reply is written by appendVenuesToFile, read back by
 * initDetailVenue and drawn by populateData; on any other code the older cached file is drawn once
 * and then deleted. The cache file name is built the same way in three methods from the email,
 * loadFrom, APP_VERSION and an "_offline" tag when the app is offline, so these must change
 * together. The contact button asks for CALL_PHONE, and a grant opens a chooser whose pick goes to
 * onListSelected.
 */
package mam.reader.ilibrary.opac

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import java.io.File
import java.net.URLEncoder

import mam.reader.ibalikpapan.R
import mam.reader.ilibrary.API.API
import mam.reader.ilibrary.app.ZalvivioApp
import mam.reader.ilibrary.databinding.ActivityDetailVenueBinding
import mam.reader.ilibrary.fragment.ListDialogFragment
import mam.reader.ilibrary.fragment.ProgressFragment
import mam.reader.ilibrary.opac.model.Venue
import mam.reader.ilibrary.util.ResponseParser
import mam.reader.ilibrary.view.MocoButton
import mam.reader.ilibrary.view.MocoTextView

import org.json.JSONException
import org.json.JSONObject

/**
 * Also acts as the listener for the contact chooser, so the picked row comes back through
 * onListSelected.
 */
class DetailVenue : AppCompatActivity(),
    ListDialogFragment.ListDialogListener {
    private lateinit var binding: ActivityDetailVenueBinding
    /**
     * Sent as per_page in the request URL.
     */
    private var perPage = 20
    /**
     * The only number in the cache file names; the code here never changes it from 1.
     */
    private var loadFrom = 1
    /**
     * Pre-incremented when the URL is built, so the first request asks for page 1; populateData
     * then overwrites it with the page the parser reports.
     */
    private var currentPage = 0
    /**
     * Starts as the intent extra and is replaced by each entry parsed in populateData, so the
     * contact actions and the information dialog use the latest parsed venue.
     */
    private lateinit var venue : Venue
    /**
     * Remembers the last choice in the contact chooser and is passed back as SELECTED_POSITION the
     * next time it opens.
     */
    private var selectedPos = 0
    private lateinit var app : ZalvivioApp

    /**
     * Index 0 is the message row and any other index dials, matching the order in which
     * showDialogContact adds the items.
     */
    override fun onListSelected(index: Int, selectedPos: Int) {
        app.log(this, "onListSelected")
        this.selectedPos = selectedPos
        if (selectedPos == 0) contactOwnerViaMessage(venue.contact)
        else contactOwnerViaCall(venue.contact)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Fetched before anything else because the log call on the next line already uses it.
        app = (application as ZalvivioApp)
        app.log(this, "onCreate")
        super.onCreate(savedInstanceState)
        binding = ActivityDetailVenueBinding.inflate(layoutInflater)
        setContentView(binding.getRoot())
        // The !! throws if the activity was started without a Venue parcelable under "venue"; its
        // id goes into the request URL.
        venue = intent.getParcelableExtra("venue")!!
        getDetailVenue()
        binding.venueBtnContact.setOnClickListener {
            grantCallPermission()
        }
        binding.venueInformationNavigate.setOnClickListener {
            showDialogInformation()
        }
    }

    fun back(view: View){
        finish()
    }

    fun more(view: View){
        app.longToast("Masih Dalam Pengembangan")
    }

    /**
     * Reads the cached JSON for the current mode and renders it. A missing file reads as empty and
     * a malformed one is caught, and both leave the views as they were.
     */
    fun initDetailVenue(){
        app.log(this, "InitVenues")
        var venueData = ""
        if (app.isOffline){
            app.log(this, "Offline Venue")
            // With no stored email the default "" is used, so the name becomes "._venue_1_"
            // followed by APP_VERSION and ".txt".
            val email = app.sharedPreferences.getString("email", "")
            venueData = app.readText(".${email}_venue_offline_${loadFrom}_${app.APP_VERSION}.txt")?:""
        }else{
            app.log(this, "Online Venue")
            val email = app.sharedPreferences.getString("email", "")
            venueData = app.readText(".${email}_venue_${loadFrom}_${app.APP_VERSION}.txt")?:""
        }

        if (venueData.isNotEmpty()){
            try{
                var parser = ResponseParser(this, JSONObject(venueData))
                populateData(parser)
            }catch (e : JSONException){}
        }
    }

    /**
     * Stores the raw reply under the same name initDetailVenue reads, overwriting any earlier copy
     * for this mode.
     */
    fun appendVenuesToFile(venuesData : String){
        app.log(this, "appendVenueToFile")

        if (app.isOffline){
            val email = app.sharedPreferences.getString("email", "")
            app.copyToFilesDir(".${email}_venue_offline_${loadFrom}_${app.APP_VERSION}.txt", venuesData)
        }
        else{
            val email = app.sharedPreferences.getString("email", "")
            app.copyToFilesDir(".${email}_venue_${loadFrom}_${app.APP_VERSION}.txt", venuesData)
        }
    }

    /**
     * Deletes only the file for the current online or offline mode.
     */
    fun deleteVenuesFromFile(){
        app.log(this, "deleteVenuesFromFile")
        if (app.isOffline){
            val filesLoc = app.filesDir
            val email = app.sharedPreferences.getString("email", "")
            val f = File(filesLoc, ".${email}_venue_offline_${loadFrom}_${app.APP_VERSION}.txt")
            app.deleteFileOrDirectory(f)
        }
        else{
            val filesLoc = app.filesDir
            val email = app.sharedPreferences.getString("email", "")
            val f = File(filesLoc, ".${email}_venue_${loadFrom}_${app.APP_VERSION}.txt")
            app.deleteFileOrDirectory(f)
        }
    }

    /**
     * Shows a progress dialog and queues the request. Both listeners dismiss the dialog before
     * doing anything else.
     */
    fun getDetailVenue(){
        app.log(this, "getVenue")
        val newFragment = ProgressFragment.newInstance(resources.getString(com.folioreader.R.string.loading))
        newFragment.show(supportFragmentManager, "getDetailVenue")

        val listener = Response.Listener<JSONObject> { response ->
            app.log(this, "onResponse")
            newFragment.dismiss()
            val parser = ResponseParser(this, response)
            try {
                if (parser.getMeta().getInt(API.RESPONSE.CODE) == API.RESPONSE.SUCCESS){
                    // Writes first and then reads back, so the screen is always drawn from the
                    // file rather than from the reply object.
                    appendVenuesToFile(response.toString())
                    initDetailVenue()
                }else{
                    // Draws the previously cached copy before deleting it, so a failed code shows
                    // stale data once and nothing the next time.
                    initDetailVenue()
                    deleteVenuesFromFile()
                }
            }catch (e: JSONException){
                e.printStackTrace()
            }
        }

        // Network or parse errors show the error text in a dialog and leave the cache untouched.
        val errorListener = Response.ErrorListener { error ->
            newFragment.dismiss()
            app.showDialog(this, resources.getString(R.string.error_occured), error.toString())
        }
        val url =
            "${app.baseUrl}detail_venue?client_id=${API.ANDROID_CLIENT_ID}&per_page=$perPage&page=${++currentPage}&access_token=${app.token}&venue_id=${venue.id}"
        val request: Request<JSONObject> =
            JsonObjectRequest(url, null, listener, errorListener)
        // The tag groups this request in the queue so it can be cancelled with cancelAll using the
        // same tag.
        request.setTag("get-detailvenue1")
        app.log(this, request.url)
        app.requestQueue.add(request)
    }

    /**
     * Every entry in the data array replaces venue and rewrites the same views, so with several
     * entries the last one is what shows.
     */
    fun populateData(parser : ResponseParser){
        app.log(this, "populateData")

        currentPage = parser.currentPage
        try {
            val jsonArray = parser.dataDataArray
            for (i in 0 until jsonArray.length()) {
                val venueJson = jsonArray.getJSONObject(i)

                venue = Venue.parse(venueJson)

                Glide.with(applicationContext).load(venue.image).placeholder(R.drawable.ic_placeholder_venue)
                    .error(R.drawable.ic_placeholder_venue).diskCacheStrategy(DiskCacheStrategy.ALL).into(binding.ivVenue)

                binding.venueTitle.text = venue.name
                binding.venueCapacityValue.text = venue.capacity
                binding.venueLocationValue.text = venue.room
                // The !! throws if the description is null; an empty description keeps whatever
                // text the layout already had.
                if (venue.description!!.isNotEmpty())
                    binding.venueInformation.text = Html.fromHtml(venue.description)
            }
        }catch (e: JSONException){
            e.printStackTrace()
        }
    }

    private fun contactOwnerViaMessage(contact : String?){
        app.log(this, "contactOwnerViaMessage")

        // Turns the local "0" prefix into the "62" country code for WhatsApp
        val phones = contact?.replaceFirst(Regex("^0"), "62")
        val name = app.activeUser.name
        // The asterisks around the venue name make it bold in WhatsApp.
        val message = "Hi, Saya ${name}.\n\nBerniat pesan Ruangan:\n\n*${venue.name}*\n\nTerima Kasih"
        // URLEncoder encodes spaces as '+' and newlines as %0A; a contact "08123" goes in as
        // phone=628123.
        val uri =
            Uri.parse("https://api.whatsapp.com/send?phone=${phones}&text=${URLEncoder.encode(message, "UTF-8")}")
        val sendIntent = Intent(Intent.ACTION_VIEW, uri)
        try {
            // Devices with no app for the link end up in the catch, which shows a toast instead of
            // crashing.
            startActivity(sendIntent)
        } catch (ex: android.content.ActivityNotFoundException) {
            Toast.makeText(
                this, "WhatsApp belum terinstall", Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun contactOwnerViaCall(contact : String?) {
        app.log(this, "contactOwnerViaCall")

        // ACTION_CALL places the call directly and needs CALL_PHONE, which is granted before the
        // chooser that leads here can open.
        startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel: $contact")))
    }

    private fun showDialogContact(){
        app.log(this, "showDialogContact")

        val myList = ArrayList<String>()
        val dialog = ListDialogFragment()
        val args = Bundle()

        // The positions set here are the indexes that onListSelected tests.
        myList.add(0, resources.getString(R.string.opac_venue_call_via_message))
        myList.add(1, resources.getString(R.string.opac_venue_call_via_call))
        args.putInt(ListDialogFragment.SELECTED_POSITION, selectedPos)
        args.putInt(ListDialogFragment.ACTION, 1)
        args.putStringArrayList(ListDialogFragment.ITEMS, myList)
        args.putString(ListDialogFragment.TITLE, resources.getString(R.string.opac_venue_dialog_title))
        dialog.arguments = args
        dialog.setListener(this)
        dialog.show(supportFragmentManager, "detailVenue")
    }

    private fun showDialogInformation(){
        val builder = AlertDialog.Builder(this)
        val inflater = LayoutInflater.from(this)

        val view: View = inflater.inflate(R.layout.alert_venue_information_dialog, null)
        builder.setView(view)

        val tvTitle: MocoTextView =
            view.findViewById(R.id.alert_venue_dialog_tvMainTitle)
        val tvMessage: MocoTextView =
            view.findViewById(R.id.alert_venue_dialog_tvMessage)
        val btnAction: MocoButton =
            view.findViewById(R.id.alert_venue_dialog_btnAction)

        // The !! throws on a null description; the title is only set when there is text to show.
        if (venue.description!!.isNotEmpty()) {
            tvTitle.text = resources.getString(R.string.opac_venue_information)
            tvMessage.text = Html.fromHtml(venue.description)
        } else {
            tvMessage.text = resources.getString(R.string.no_description)
        }

        val dialog = builder.create()
        btnAction.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    private fun grantCallPermission(){
        app.log(this, "grantCallPermission")
        // addPermission returns true in each branch, so the request is made on every tap. If
        // access was already granted, the system reports a grant right away and the chooser opens.
        if (addPermission(Manifest.permission.CALL_PHONE)) {
            // Request code 1 must match the case in onRequestPermissionsResult.
            requestPermissions(arrayOf(Manifest.permission.CALL_PHONE), 1)
        }
    }

    private fun addPermission(permission: String): Boolean {
        app.log(this, "addPermission")
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(permission)) {
                return true
            }
            return true
        }
        return true
    }

    /**
     * The size check also covers the empty result arrays returned when the permission prompt is
     * interrupted.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        app.log(this, "onRequestPermissionsResult")
        when (requestCode) {
            // Request code 1 matches grantCallPermission. When access is denied and no rationale
            // should be shown, nothing is displayed.
            1 -> if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showDialogContact()
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)) {
                Toast.makeText(this, "Permission denied", Toast.LENGTH_LONG).show()
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
