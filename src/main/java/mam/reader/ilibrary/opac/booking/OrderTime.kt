/*
 * Builds the date page of the booking flow. It shows today as the request date, shows the taken
 * and return dates parsed from the OpacBookingMain companion fields, and adds a notice containing
 * the maximum loan days. Right after building the view it sends the three formatted strings to the
 * host through OrderTimeListener. The host activity must implement that interface and must fill
 * the companion fields before this view is created.
 */
package mam.reader.ilibrary.opac.booking

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone
import mam.reader.ibalikpapan.R
import mam.reader.ilibrary.databinding.FragmentOrderTimeBinding
import mam.reader.ilibrary.opac.detailopac.DetailOpac
import mam.reader.ilibrary.opac.opacInteface.OrderTimeListener

class OrderTime : Fragment() {

    private var _binding: FragmentOrderTimeBinding? = null
    /**
     * Throws if used outside the span between onCreateView and onDestroyView.
     */
    private val binding get() = _binding!!
    lateinit var orderTimeListener: OrderTimeListener
    private var dateNow = 1
    private var dateTomorrow = 2
    private var dateAfterTomorrow = 3
    /**
     * One Calendar per fragment instance. getDate moves it with add, so offsets build up across
     * calls: two getDate(2) calls move it two days.
     */
    private var calendar : Calendar = Calendar.getInstance()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host does not implement OrderTimeListener.
        orderTimeListener = context as OrderTimeListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        _binding = FragmentOrderTimeBinding.inflate(inflater, container, false)

        //setting date value from when it is choiced
        binding.orderOpacRequestDate.text = getDate(dateNow)
        // parseDate throws ParseException for text that does not match its pattern, such as the
        // "null" produced from a missing extra.
        binding.orderOpacTakenDate.text = parseDate(OpacBookingMain.bookingDate)
        binding.orderOpacReturnDate.text = parseDate(OpacBookingMain.returnEstimated)
        binding.orderOpacNotice.text =
            resources.getString(R.string.notice_process_returning_part_1) + " "+ OpacBookingMain.maxLoadDays +" " + resources.getString(
                R.string.notice_process_returning_part_2
            )
        // The host receives display text, not raw timestamps, and this runs again every time the
        // view is recreated.
        orderTimeListener.onGetDate(
            binding.orderOpacRequestDate.text.toString(), binding.orderOpacTakenDate.text.toString(),
            binding.orderOpacReturnDate.text.toString()
        )

        // when loaded from extends, the taken date views are hidden
        checkLoadFrom()

        return binding.root
    }


    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    fun checkLoadFrom() {
        // INVISIBLE hides the taken-date views but keeps their layout space, unlike GONE.
        if (OpacBookingMain.loadFrom == DetailOpac.FROM_EXTENDS) {
            binding.orderOpacTitleTaken.visibility = View.INVISIBLE
            binding.orderOpacTakenDate.visibility = View.INVISIBLE
            binding.orderOpacView.visibility = View.INVISIBLE
        }
    }

    //format and set tanggal
    private fun getDate(code: Int): String {
        // Code 1 adds zero days. Codes 2 and 3 add one and two days to whatever date the shared
        // calendar already holds.
        when (code) {
            1 -> {
                calendar.add(Calendar.DAY_OF_YEAR, 0);
            }
            2 -> {
                calendar.add(Calendar.DAY_OF_YEAR, 1)
            }
            3 -> {
                calendar.add(Calendar.DAY_OF_YEAR, 2)
            }
        }

        // DAY_OF_WEEK runs 1..7 with Sunday as 1, so subtracting 1 gives the 0..6 index that days
        // expects, with Sunday at 0.
        val day = calendar.get(Calendar.DAY_OF_WEEK)-1
        val date = calendar.get(Calendar.DATE)
        // MONTH is zero-based (0..11), which matches the order of the month array.
        val month = calendar.get(Calendar.MONTH)
        val year = calendar.get(Calendar.YEAR)


        // Only codes outside 1..3 include a weekday name. For code 1 with DATE 5 and MONTH 2, the
        // result is "Hari ini, 5 " followed by the march string and the year.
        when (code) {
            1 -> {
                return "Hari ini, "+date+" "+month(month)+" "+year
            }
            2 -> {
                return date.toString()+" "+month(month)+" "+year
            }
            3 -> {
                return date.toString()+" "+month(month)+" "+year
            }
            else -> return days(day)+", "+date+" "+month(month)+" "+year
        }


    }

    private fun parseDate(dateText: String): String {
        // The pattern needs the full date and time, and the parse uses the default time zone.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val parsed = format.parse(dateText)
        val c = Calendar.getInstance(TimeZone.getDefault())
        c.time = parsed
        val date = c.get(Calendar.DATE)
        val month = c.get(Calendar.MONTH)
        val year = c.get(Calendar.YEAR)
        return date.toString() + " " + month(month) + " " + year
    }

    private fun month(month: Int): String {
        val m = arrayOf(
            resources.getString(R.string.january),
                resources.getString(R.string.february),
                resources.getString(R.string.march),
                resources.getString(R.string.april),
                resources.getString(R.string.may),
                resources.getString(R.string.june),
                resources.getString(R.string.july),
                resources.getString(R.string.august),
                resources.getString(R.string.september),
                resources.getString(R.string.october),
                resources.getString(R.string.november),
                resources.getString(R.string.december)
        )
        // Any index outside 0..11 throws ArrayIndexOutOfBoundsException.
        return m[month]
    }

    private fun days(day: Int): String {

        val d = arrayOf(
                "Minggu",
                "Senin",
                "Selasa",
                "Rabu",
                "Kamis",
                "Jumat",
                "Sabtu"
        )
        // Expects 0..6 as produced in getDate; other values throw.
        return d[day]
    }
}
