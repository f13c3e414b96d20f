/*
 * A reader toolbar view inflates its own layout and forwards each button tap to a
 * FolioToolbarCallback. The host sets the title, the page counters and one of four colour schemes.
 * The callback is read only when a button is tapped, so setListeners must run before the first
 * tap. showOrHideIfVisible toggles a private flag and slides the whole view up by its height, or
 * back to zero, with a view property animation. Each mode method recolours the container, the six
 * icon buttons and the three text views in one pass.
 */
package com.folioreader.ui.view

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.folioreader.R
import com.folioreader.view.FolioToolbarCallback

class FolioToolbar : RelativeLayout {
    /**
     * Starts true, so the first showOrHideIfVisible call hides the toolbar; only that method
     * changes it.
     */
    private var visible = true
    var insets: Rect? = null

    var navigationBarHeight: Int = 0

    /**
     * Receives every button tap; reading it before setListeners assigns it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var callback: FolioToolbarCallback

    /**
     * The one- and two-argument constructors pass null attributes and a zero style attribute down
     * to the three-argument constructor, so every path inflates the layout and wires the
     * listeners.
     */
    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // Inflating with this view as root attaches the toolbar children to it. This has to come
        // before init, since the listeners find the buttons with findViewById.
        LayoutInflater.from(context).inflate(R.layout.toolbar, this)
        init()
    }

    private fun init(){
        initListeners()
    }

    /**
     * Each listener reads callback when the tap happens, not when it is registered, which is why
     * callback can be assigned after construction.
     */
    private fun initListeners(){
        findViewById<ImageButton>(R.id.toolbar_ibListTOC).setOnClickListener {
            callback.startContentHighlightActivity()
        }

        findViewById<ImageButton>(R.id.toolbar_ibBack).setOnClickListener {
            callback.back()
        }

        findViewById<ImageButton>(R.id.toolbar_ibBookMark).setOnClickListener {
            callback.bookmark()
        }

        findViewById<ImageButton>(R.id.toolbar_ibSearch).setOnClickListener {
            callback.showSearch()
        }

        // Only this action passes the tapped button view on to the callback.
        findViewById<ImageButton>(R.id.toolbar_ibMoreOption).setOnClickListener {
            callback.moreOption(it)
        }

        findViewById<ImageButton>(R.id.toolbar_ibFormatPage).setOnClickListener {
            callback.showConfigBottomSheetDialogFragment()
        }
    }

    fun setListeners(callback: FolioToolbarCallback) {
        this.callback = callback
    }

    /**
     * A null title leaves the text already shown untouched.
     */
    fun setTitle(title: String?){
        title?.let { findViewById<TextView>(R.id.toolbar_tvTitle)?.text = it }
    }

    /**
     * visible flips after the animation starts, so it always describes the state just requested. A
     * second quick call starts a new translationY animation, which takes over from wherever the
     * first had reached.
     */
    fun showOrHideIfVisible() {
        if (visible) {
            hide()
        } else {
            show()
        }
        visible = !visible
    }

    private fun show() {
        animate().translationY(0f).setInterpolator(DecelerateInterpolator(2f)).start()
    }

    /**
     * Night mode and setSephiaMode use the dark icon set with colorText text, while white and
     * black use the white icon set with white text. Within each pair only the background colour
     * differs.
     */
    fun setNightMode() {
        findViewById<ConstraintLayout>(R.id.toolbar_container).setBackgroundColor(ContextCompat.getColor(context, R.color.night_yellow))
        findViewById<ImageButton>(R.id.toolbar_ibBack).setImageResource(R.drawable.ic_arrow_back_dark)
        findViewById<ImageButton>(R.id.toolbar_ibSearch).setImageResource(R.drawable.ic_search_dark)
        findViewById<ImageButton>(R.id.toolbar_ibFormatPage).setImageResource(R.drawable.ic_format_page_dark)
        findViewById<ImageButton>(R.id.toolbar_ibListTOC).setImageResource(R.drawable.ic_list_toc_dark)
        findViewById<ImageButton>(R.id.toolbar_ibBookMark).setImageResource(R.drawable.ic_bookmark_dark)
        findViewById<ImageButton>(R.id.toolbar_ibMoreOption).setImageResource(R.drawable.ic_more_vert_dark)
        findViewById<TextView>(R.id.toolbar_tvTitle).setTextColor(ContextCompat.getColor(context,
            R.color.colorText))
        findViewById<TextView>(R.id.toolbar_tvTotalPage).setTextColor(ContextCompat.getColor(context,
            R.color.colorText))
        findViewById<EditText>(R.id.toolbar_etCurrentPage).setTextColor(ContextCompat.getColor(context,
            R.color.colorText))
    }

    fun setWhiteMode() {
        findViewById<ConstraintLayout>(R.id.toolbar_container).setBackgroundColor(ContextCompat.getColor(context,
            R.color.epubColorPrimary))
        findViewById<ImageButton>(R.id.toolbar_ibBack).setImageResource(R.drawable.ic_arrow_back_white)
        findViewById<ImageButton>(R.id.toolbar_ibSearch).setImageResource(R.drawable.ic_search_white)
        findViewById<ImageButton>(R.id.toolbar_ibFormatPage).setImageResource(R.drawable.ic_format_page_white)
        findViewById<ImageButton>(R.id.toolbar_ibListTOC).setImageResource(R.drawable.ic_list_toc_white)
        findViewById<ImageButton>(R.id.toolbar_ibBookMark).setImageResource(R.drawable.ic_bookmark_white)
        findViewById<ImageButton>(R.id.toolbar_ibMoreOption).setImageResource(R.drawable.ic_more_vert_white)
        findViewById<TextView>(R.id.toolbar_tvTitle).setTextColor(ContextCompat.getColor(context,
            R.color.white))
        findViewById<TextView>(R.id.toolbar_tvTotalPage).setTextColor(ContextCompat.getColor(context,
            R.color.white))
        findViewById<EditText>(R.id.toolbar_etCurrentPage).setTextColor(ContextCompat.getColor(context,
            R.color.white))
    }

    fun setSephiaMode() {
        findViewById<ConstraintLayout>(R.id.toolbar_container).setBackgroundColor(ContextCompat.getColor(context,
            R.color.sephia))
        findViewById<ImageButton>(R.id.toolbar_ibBack).setImageResource(R.drawable.ic_arrow_back_dark)
        findViewById<ImageButton>(R.id.toolbar_ibSearch).setImageResource(R.drawable.ic_search_dark)
        findViewById<ImageButton>(R.id.toolbar_ibFormatPage).setImageResource(R.drawable.ic_format_page_dark)
        findViewById<ImageButton>(R.id.toolbar_ibListTOC).setImageResource(R.drawable.ic_list_toc_dark)
        findViewById<ImageButton>(R.id.toolbar_ibBookMark).setImageResource(R.drawable.ic_bookmark_dark)
        findViewById<ImageButton>(R.id.toolbar_ibMoreOption).setImageResource(R.drawable.ic_more_vert_dark)
        findViewById<TextView>(R.id.toolbar_tvTitle).setTextColor(ContextCompat.getColor(context,
            R.color.colorText))
        findViewById<TextView>(R.id.toolbar_tvTotalPage).setTextColor(ContextCompat.getColor(context,
            R.color.colorText))
        findViewById<EditText>(R.id.toolbar_etCurrentPage).setTextColor(ContextCompat.getColor(context,
            R.color.colorText))
    }

    fun setBlackMode() {
        findViewById<ConstraintLayout>(R.id.toolbar_container).setBackgroundColor(ContextCompat.getColor(context,
            R.color.black))
        findViewById<ImageButton>(R.id.toolbar_ibBack).setImageResource(R.drawable.ic_arrow_back_white)
        findViewById<ImageButton>(R.id.toolbar_ibSearch).setImageResource(R.drawable.ic_search_white)
        findViewById<ImageButton>(R.id.toolbar_ibFormatPage).setImageResource(R.drawable.ic_format_page_white)
        findViewById<ImageButton>(R.id.toolbar_ibListTOC).setImageResource(R.drawable.ic_list_toc_white)
        findViewById<ImageButton>(R.id.toolbar_ibBookMark).setImageResource(R.drawable.ic_bookmark_white)
        findViewById<ImageButton>(R.id.toolbar_ibMoreOption).setImageResource(R.drawable.ic_more_vert_white)
        findViewById<TextView>(R.id.toolbar_tvTitle).setTextColor(ContextCompat.getColor(context,
            R.color.white))
        findViewById<TextView>(R.id.toolbar_tvTotalPage).setTextColor(ContextCompat.getColor(context,
            R.color.white))
        findViewById<EditText>(R.id.toolbar_etCurrentPage).setTextColor(ContextCompat.getColor(context,
            R.color.white))
    }

    private fun hide() {
        // Moving up by the view's current height puts its bottom edge at its original top; a
        // height of 168 px gives translationY -168. The accelerating curve is the reverse of the
        // decelerating one in show.
        animate().translationY(-height.toFloat()).setInterpolator(AccelerateInterpolator(2f)).start()
    }

    fun setCurrentPage(currentPage: Int) {
        // Writes the number followed by a slash, so 12 becomes "12/" and, next to setTotalPage's
        // "300", the pair reads 12/300.
        findViewById<EditText>(R.id.toolbar_etCurrentPage).setText("$currentPage/")
    }

    fun setTotalPage(totalPage: Int){
        findViewById<TextView>(R.id.toolbar_tvTotalPage).text = "$totalPage"
    }

    fun setConfigIlib(){
        // GONE rather than INVISIBLE, so the button also gives up its layout space; no method in
        // this class makes it visible again.
        findViewById<ImageButton>(R.id.toolbar_ibMoreOption).visibility = View.GONE
    }
}
