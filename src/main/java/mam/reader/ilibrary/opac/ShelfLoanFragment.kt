/*
 * Lists the user's physical-library loans in a pull-to-refresh grid, paging through the loans
 * endpoint. setLoadFrom is the single switch between current and late loans: it relabels the
 * header, installs a fresh adapter and reloads from page zero. getLoans sets isLoading, shows the
 * right spinner and queues a Volley request. Both its success and error paths end in afterLoad,
 * which clears the flag and spinners and shows the empty text when nothing is listed. The host
 * activity calls nextPage for further pages.
 */
package mam.reader.ilibrary.opac

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.staggered.pulltoreffresh.widget.StaggeredGridView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.android.volley.toolbox.JsonObjectRequest
import com.handmark.pulltorefresh.library.PullToRefreshBase
import mam.reader.ibalikpapan.R
import mam.reader.ilibrary.API.API
import mam.reader.ilibrary.app.ZalvivioApp
import mam.reader.ilibrary.databinding.FragmentShelfLoanBinding
import mam.reader.ilibrary.fragment.ListDialogFragment
import mam.reader.ilibrary.model.opac.Catalog
import mam.reader.ilibrary.opac.detailopac.DetailOpac
import mam.reader.ilibrary.opac.detailopac.SignUpMemberOpac
import mam.reader.ilibrary.opac.opacAdapter.OpacShelfBookAdapter
import mam.reader.ilibrary.util.ResponseParser

/**
 * The user's loans at the physical library: the current ones (days left) or the late ones (late
 * days and penalty), a page at a time. Non-members get the way to the member sign-up page.
 */
class ShelfLoanFragment : Fragment(), PullToRefreshBase.OnRefreshListener<StaggeredGridView>,
    ListDialogFragment.ListDialogListener {
    private lateinit var app: ZalvivioApp
    private lateinit var adapter: OpacShelfBookAdapter
    private var _binding: FragmentShelfLoanBinding? = null
    /**
     * Usable only between onCreateView and onDestroyView, where _binding is set; outside that span
     * the !! throws.
     */
    private val binding get() = _binding!!
    private var loadFrom = DetailOpac.FROM_SHELF_PAGE_CURRENT_TAB
    private var currentPage = 0
    private var isLoading = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Needs an Activity context whose application is ZalvivioApp; either cast throws
        // otherwise.
        app = (context as Activity).application as ZalvivioApp
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentShelfLoanBinding.inflate(inflater, container, false)
        binding.shelfOpacBooksFragmentGridBooks.setOnRefreshListener(this)
        binding.shelfOpacBooksIbShowWhat.setOnClickListener { showWhat() }
        binding.shelfOpacBooksTvShowWhat.setOnClickListener { showWhat() }
        binding.shelfOpacBookBtnRegister.setOnClickListener {
            startActivity(Intent(activity, SignUpMemberOpac::class.java))
        }
        // Runs the first load each time a view is created, keeping the last chosen mode, because
        // the new grid needs a new adapter.
        setLoadFrom(loadFrom)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    private fun setLoadFrom(loadFrom: Int) {
        this.loadFrom = loadFrom
        // Index 0 of opac_shelf_show_what labels current loans and index 1 late loans. This
        // matches the positions used in showWhat and onListSelected.
        binding.shelfOpacBooksTvShowWhat.text = resources.getStringArray(R.array.opac_shelf_show_what)[
            if (loadFrom == DetailOpac.FROM_SHELF_PAGE_CURRENT_TAB) 0 else 1]
        val grid = binding.shelfOpacBooksFragmentGridBooks.refreshableView
        adapter = OpacShelfBookAdapter(requireActivity(), R.layout.opac_book_item_xlarge_new_with_info, loadFrom, grid.columnCount)
        grid.setAdapter(adapter)
        // Resetting together with the new adapter makes the request ask for page 1 of the new
        // mode.
        currentPage = 0
        getLoans()
    }

    private fun showWhat() {
        val fragment = ListDialogFragment()
        val args = Bundle()
        args.putInt(ListDialogFragment.SELECTED_POSITION, if (loadFrom == DetailOpac.FROM_SHELF_PAGE_CURRENT_TAB) 0 else 1)
        args.putString(ListDialogFragment.TITLE, getString(R.string.opac_tab_loan))
        // Spreads the string array into an ArrayList because the bundle only takes lists of
        // strings.
        args.putStringArrayList(ListDialogFragment.ITEMS, arrayListOf(*resources.getStringArray(R.array.opac_shelf_show_what)))
        fragment.arguments = args
        fragment.setListener(this)
        fragment.show(childFragmentManager, "shelf-show-what")
    }

    override fun onListSelected(action: Int, position: Int) {
        // Position 0 selects current loans; any other position selects late loans.
        setLoadFrom(if (position == 0) DetailOpac.FROM_SHELF_PAGE_CURRENT_TAB else DetailOpac.FROM_SHELF_PAGE_AFFECTED_COLLECTION)
    }

    override fun onRefresh(refreshView: PullToRefreshBase<StaggeredGridView>) {
        // Keeps the same adapter, empties it and restarts from page zero.
        adapter.clear()
        currentPage = 0
        getLoans()
    }

    /** Asked for by the adapter at its last row: the next page, once, and only after a full one. */
    fun nextPage() {
        // With PER_PAGE 10 and one page loaded, 10 items fetch page two, while 7 items mean there
        // is no more. isLoading stops duplicate requests while the adapter keeps calling at its
        // last row.
        if (!isLoading && adapter.count == currentPage * app.PER_PAGE) {
            getLoans()
        }
    }

    private fun getLoans() {
        isLoading = true
        binding.shelfOpacBooksFragmentTvNoResult.root.visibility = View.GONE
        // The full progress view shows for a first page, the smaller loading-more text for later
        // pages.
        if (currentPage == 0) {
            binding.shelfOpacBooksFragmentProgress.root.visibility = View.VISIBLE
        } else {
            binding.shelfOpacBooksFragmentTvLoadingMore.visibility = View.VISIBLE
        }
        // late=1 asks for overdue loans, late=0 for current ones. The page requested is one past
        // the last loaded.
        val late = if (loadFrom == DetailOpac.FROM_SHELF_PAGE_AFFECTED_COLLECTION) 1 else 0
        // Captured so the reply can tell whether setLoadFrom replaced the adapter meanwhile. A
        // reply for an old mode is then not added.
        val requestAdapter = adapter
        val req = JsonObjectRequest(
            "http://opac.library.example:8000/member/loans?access_token=${app.token}&late=$late&per_page=${app.PER_PAGE}&page=${currentPage + 1}",
            null,
            { response ->
                val parser = ResponseParser(activity, response)
                if (requestAdapter == adapter && parser.statusCode == API.RESPONSE.SUCCESS) {
                    // Takes the page number from the reply instead of incrementing it, so nextPage
                    // compares against what the server actually returned.
                    currentPage = parser.currentPage
                    val data = parser.dataDataArray
                    for (i in 0 until data.length()) {
                        adapter.add(Catalog.parse(data.getJSONObject(i)))
                    }
                    // Shows the register block only to non-members. A missing is_member reads as
                    // false, so the block shows.
                    binding.linearLayout2.visibility = if (parser.dataObject.optBoolean("is_member")) View.GONE else View.VISIBLE
                }
                // Runs for stale and failed replies too, so isLoading is released and the spinners
                // hide.
                afterLoad()
            },
            { afterLoad() })
        req.tag = "get-loans"
        app.requestQueue.add(req)
    }

    private fun afterLoad() {
        isLoading = false
        binding.shelfOpacBooksFragmentGridBooks.onRefreshComplete()
        binding.shelfOpacBooksFragmentProgress.root.visibility = View.GONE
        binding.shelfOpacBooksFragmentTvLoadingMore.visibility = View.GONE
        // The empty text shows whenever the adapter holds nothing after a load, including after an
        // error.
        binding.shelfOpacBooksFragmentTvNoResult.root.visibility = if (adapter.count == 0) View.VISIBLE else View.GONE
    }
}
