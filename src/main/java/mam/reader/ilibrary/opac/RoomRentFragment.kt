/*
 * Shows a list of venues fetched page by page from the list_venue endpoint, with a per-user cache
 * file between the network and the list. Each successful response is written to a file named from
 * the saved email, loadFrom, online or offline mode and app version. initVenues then reads it back
 * and parses it into venueList, which the adapter holds. Failed requests and non-success codes
 * fall back to whatever that file already holds. Pull-to-refresh clears the list and restarts at
 * page 1, and touch positions on the list drive a scroll listener that tells the host activity to
 * show or hide its toolbar.
 */
package mam.reader.ilibrary.opac

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.toolbox.JsonObjectRequest
import mam.reader.ilibrary.API.API
import mam.reader.ilibrary.app.ZalvivioApp
import mam.reader.ilibrary.databinding.FragmentRoomRentBinding
import mam.reader.ilibrary.opac.model.Venue
import mam.reader.ilibrary.opac.opacAdapter.OpacVenueAdapter
import mam.reader.ilibrary.opac.opacInteface.OnItemClickListener
import mam.reader.ilibrary.opac.opacInteface.OpacListener
import mam.reader.ilibrary.util.ResponseParser
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.Collections

class RoomRentFragment : Fragment(), OnItemClickListener, SwipeRefreshLayout.OnRefreshListener,
    View.OnTouchListener {
    // App
    private lateinit var app: ZalvivioApp
    /**
     * Set from the host activity in onAttach, so that activity must implement OpacListener or the
     * cast throws.
     */
    private lateinit var opacListener: OpacListener
    // View Data
    private lateinit var venueList: ArrayList<Venue>
    /**
     * Built over the same venueList instance, so adding to or clearing the list changes what the
     * adapter shows once it is notified or reattached.
     */
    private lateinit var opacVenueAdapter: OpacVenueAdapter
    // View
    private var _binding: FragmentRoomRentBinding? = null
    // View Metadata
    private var currentPage = 0
    /**
     * Used only in cache file names and never changed here, so every page reads and writes the
     * same file.
     */
    private var loadFrom = 1
    /**
     * Sent as per_page on every request.
     */
    private var perPage = 20
    // toolbar, onscroll
    private var yStart = 0f
    /**
     * Written by onTouch on finger down and up, and read by the scroll listener to decide the
     * scroll direction.
     */
    private var yEnd = 0f

    /**
     * Set by onRefresh and checked in populateData to stop the spinner and shuffle the list.
     */
    private var isReload = false

    /**
     * Throws if used before onCreateView or after onDestroyView, so callbacks that reach it must
     * not outlive the view.
     */
    private val binding get() = _binding!!

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Assumes the host activity's application is ZalvivioApp.
        app = (context as Activity).application as ZalvivioApp
        venueList = ArrayList()
        // Created once per attach, before any view exists, so the adapter and its list survive
        // view recreation.
        opacVenueAdapter = OpacVenueAdapter(requireContext(), venueList, this@RoomRentFragment)
        opacListener = (activity as OpacListener)
        app.log(this@RoomRentFragment,"onAttach")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentRoomRentBinding.inflate(inflater, container, false)
        initView()
        // The request is asynchronous, so setupRecyclerView below attaches the empty list first
        // and results arrive later through populateData.
        getVenues()
        setupRecyclerView()
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pending requests are cancelled before the binding is cleared, so their callbacks cannot
        // reach afterLoad or populateData on a destroyed view.
        app.requestQueue.cancelAll("get-venues")
        _binding = null
    }

    override fun onRefresh() {
        app.log(this@RoomRentFragment,"onRefresh")
        isReload = true
        venueList.clear()
        // getVenues pre-increments, so resetting to 0 makes the next request ask for page=1.
        currentPage = 0
        getVenues()
        // Tells the adapter the list was cleared, so the old rows disappear while the new request
        // runs.
        opacVenueAdapter.notifyDataSetChanged()
    }

    override fun OnItemClicked(venue: Venue) {
        app.log(this@RoomRentFragment,"OnItemClicked")
        val intent = Intent(activity, DetailVenue::class.java)
        intent.putExtra("venue", venue)
        startActivity(intent)
    }

    fun initView() {
        app.log(this@RoomRentFragment,"initView")
        binding.rcVenue.setOnTouchListener(this@RoomRentFragment)
        recyclerViewonScroll()
        binding.swipeVenue.setOnRefreshListener(this)
    }

    /**
     * Loads whichever cache file matches the current mode. A missing file reads as an empty string
     * and adds nothing, and malformed JSON is ignored, leaving the list as it was.
     */
    fun initVenues() {
        app.log(this@RoomRentFragment,"InitVenues")
        val venueData: String
        if (app.isOffline()) {
            app.log(this@RoomRentFragment,"Offline Venue")
            val email = app.sharedPreferences.getString("email", "")
            venueData =
                app.readText(".${email}_venue_offline_${loadFrom}_${app.APP_VERSION}.txt") ?: ""

        } else {
            app.log(this@RoomRentFragment,"Online Venue")
            val email = app.sharedPreferences.getString("email", "")
            venueData =
                app.readText(".${email}_venue_online_${loadFrom}_${app.APP_VERSION}.txt") ?: ""
        }

        if (venueData.isNotEmpty()) {
            try {
                val jsonData = JSONObject(venueData)
                val parser = ResponseParser(activity, jsonData)
                populateData(parser)
            } catch (e: JSONException) {
            }
        }
    }

    /**
     * Stores the raw response under the same name initVenues reads, so the two name patterns must
     * stay identical.
     */
    fun appendVenuesToFile(venueData: String) {
        app.log(this@RoomRentFragment,"appendVenueToFile")
        if (app.isOffline()) {
            val email = app.sharedPreferences.getString("email", "")
            app.copyToFilesDir(
                ".${email}_venue_offline_${loadFrom}_${app.APP_VERSION}.txt",
                venueData
            )
        } else {
            val email = app.sharedPreferences.getString("email", "")
            app.copyToFilesDir(
                ".${email}_venue_online_${loadFrom}_${app.APP_VERSION}.txt",
                venueData
            )
        }
    }

    /**
     * Removes the cache file for the current mode only; the file for the other mode is kept.
     */
    fun deleteVenuesFromFile() {
        app.log(this@RoomRentFragment,"deleteVenuesFromFile")
        if (app.isOffline()) {
            val absolutePath = app.filesDir
            val email = app.sharedPreferences.getString("email", "")
            app.deleteFileOrDirectory(File(absolutePath, ".${email}_venue_offline_${loadFrom}_${app.APP_VERSION}.txt"))
        } else {
            val absolutePath = app.filesDir
            val email = app.sharedPreferences.getString("email", "")
            app.deleteFileOrDirectory(File(absolutePath, ".${email}_venue_online_${loadFrom}_${app.APP_VERSION}.txt"))
        }
    }

    fun getVenues() {
        app.log(this@RoomRentFragment,"getVenue")
        // With currentPage at 0, the first call requests page=1&per_page=20, and currentPage is
        // then 1.
        val req = JsonObjectRequest(
            app.baseUrl + "list_venue" + "?client_id=" + API.ANDROID_CLIENT_ID + "&per_page=${perPage}&page=${++currentPage}&access_token=${app.getToken()}",
            null,
            { response ->
                app.log(this@RoomRentFragment,"onResponse")
                val parser = ResponseParser(activity, response)
                try {
                    if (parser.meta.getInt("code") == API.RESPONSE.SUCCESS) {
                        // Data goes network, then file, then list, so what is displayed always
                        // comes from the cache file.
                        appendVenuesToFile(response.toString())
                        initVenues()
                        afterLoad()
                    } else {
                        initVenues()
                        afterLoad()
                        // Shows the cached contents first and then deletes the file, so a later
                        // fallback finds nothing.
                        deleteVenuesFromFile()
                    }
                } catch (e: JSONException) {
                    // A meta object without "code" lands here, and neither initVenues nor
                    // afterLoad runs for that response.
                    e.printStackTrace()
                }
            },
            {
                // On a network error, whatever the cache file already holds is shown.
                initVenues()
                afterLoad()
            })
        req.tag = "get-venues"
        // the access token is left out of the log
        app.log(this@RoomRentFragment,req.url.substringBefore("&access_token="))
        app.requestQueue.add(req)
    }

    fun populateData(parser: ResponseParser) {
        app.log(this@RoomRentFragment,"populateData")
        // Takes the page from the response, so the next pre-increment continues from the server's
        // page number.
        currentPage = parser.currentPage

        try {
            for (i in 0 until parser.dataDataArray.length()) {
                val singleDataJSONObject = parser.dataDataArray.getJSONObject(i)
                val data = Venue.parse(singleDataJSONObject)
                venueList.add(data)
            }

            // Once a refresh has happened, every later load shuffles the whole accumulated list.
            if (isReload) {
                binding.swipeVenue.isRefreshing = false
                Collections.shuffle(venueList)
            }
            // Reattaches the adapter with a new layout manager, which rebinds all rows.
            setupRecyclerView()
        } catch (e: JSONException) {
            e.printStackTrace()
            binding.swipeVenue.isRefreshing = false
            Toast.makeText(activity, e.message.toString(), Toast.LENGTH_LONG).show()
        }

    }

    private fun setupRecyclerView() {
        app.log(this@RoomRentFragment,"setupRecyclerView")
        binding.rcVenue.hasFixedSize()
        binding.rcVenue.adapter = opacVenueAdapter
        binding.rcVenue.layoutManager = LinearLayoutManager(
            activity, LinearLayoutManager.VERTICAL, false
        )
    }

    fun afterLoad() {
        app.log(this@RoomRentFragment,"afterLoad")
        binding.swipeVenue.isRefreshing = false
        // An empty adapter shows venueNoResult. Otherwise the swipe layout is made visible, and
        // the progress view is hidden in both cases.
        if (opacVenueAdapter.itemCount == 0) {
            binding.venueNoResult.visibility = View.VISIBLE
            binding.venueProgress.visibility = View.GONE
        } else {
            binding.venueNoResult.visibility = View.GONE
            binding.venueProgress.visibility = View.GONE
            binding.swipeVenue.visibility = View.VISIBLE
        }
    }

    private fun recyclerViewonScroll() {
        app.log(this@RoomRentFragment,"recyclerViewonScroll")
        binding.rcVenue.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Equal values fall into this branch. For example, with yStart 500 and yEnd 300
                // the gap is 200, so onScrollUpOpac fires whenever showHideToolbarInterval is at
                // most 200.
                if (yEnd <= yStart) {
//                    scroll up
                    if (yStart - yEnd >= app.showHideToolbarInterval) {
                        opacListener.onScrollUpOpac()
                    }
                } else if (yEnd >= yStart) {
                    // scroll down
                    if (yEnd - yStart >= app.showHideToolbarInterval) {
                        opacListener.onScrollDownOpac()
                    }
                }
            }
        })
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        app.log(this@RoomRentFragment,"onTouch")
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                yStart = event.y
            }
            MotionEvent.ACTION_UP -> {
                yEnd = event.y
            }
        }
        // Returning false leaves the event unconsumed, so the RecyclerView still scrolls.
        return false
    }

}
