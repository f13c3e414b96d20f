/*
 * Binds each BookItem to a cell of a shelf list or grid, showing cover, title, author, statistics,
 * type badges and an info panel with reading progress. getView caches the cell's views in a Holder
 * kept as the view tag, can size the cover from the column width, and uses loadWhat to choose the
 * popup menu and the delete parameters. The info panel is toggled by setting the item's edit-mode
 * flag through setInEditMode and then calling notifyDataSetChanged, so the next bind shows the
 * change. Delete opens a ConfirmDialogFragment carrying an action code, id and position. When the
 * last cell of a full page is bound, the hosting activity's onLastItem is called.
 */
package mam.reader.ilibrary.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;

import androidx.fragment.app.FragmentActivity;

import com.radaee.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.app.ZalvivioApp;
import mam.reader.ilibrary.bookdetail.SendThingToFriends;
import mam.reader.ilibrary.fragment.ConfirmDialogFragment;
import mam.reader.ilibrary.login.LoginActivity;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.report.ReportAct;
import mam.reader.ilibrary.shelf.ShelfBookFragment;
import mam.reader.ilibrary.util.Constant;
import mam.reader.ilibrary.view.MocoTextView;

public class BookAdapter extends ArrayAdapter<BookItem> {
    /**
     * The constructor's context cast to Activity. It is used to inflate cells, read resources and
     * start activities.
     */
    private Activity mContext;
    /**
     * Points at the holder of the cell bound most recently and is replaced on every getView call.
     * The click listeners capture position and book rather than reading this field.
     */
    private Holder holder;
    int deleteCurrent = 1;
    int deleteHistory = 2;
    ArrayList<ImageView> covers = new ArrayList<>();
    /**
     * When true, getView sets the cover height from the parent width. The constructor starts it as
     * true.
     */
    private boolean rescale;

    /**
     * Layout inflated for each new cell. The layout may leave out optional ids, and the matching
     * holder fields then stay null.
     */
    private int resource;
    /**
     * Compared against the ShelfBookFragment LOAD_ constants. It selects the menu, the delete
     * action, whether the percent is shown and whether the info handlers are set, and it is passed
     * to onLastItem.
     */
    private int loadWhat;
    /**
     * Divisor for the cover width in getView, so it must be non-zero while rescale is true.
     */
    private int columnCount;
    private ZalvivioApp app;
    /**
     * The constructor's context cast to BookAdapterListener. It receives onLastItem.
     */
    private BookAdapterListener listener;

    /**
     * Static, so every adapter shares it. A delete request in current-book mode overwrites it with
     * the local copy of that book.
     */
    public static File file;

    /**
     * Action codes put under ConfirmDialogFragment.ACTION: returning a current book, removing a
     * history entry, removing a wanted entry.
     */
    public static int DELETE_CURRENT = 1;
    public static int DELETE_HISTORY = 2;
    public static int DELETE_WANT = 3;

    /**
     * The context must be an Activity that implements BookAdapterListener, and its application
     * must be ZalvivioApp. Otherwise these casts throw ClassCastException. The resource layout
     * must contain at least ivCover, tvTitle, tvAuthors, vAudio and vBook, which are used without
     * null checks.
     */
    public BookAdapter(Context context, int resource, int loadWhat, int colCount) {
        super(context, resource);
        mContext = (Activity) context;
        app = (ZalvivioApp) mContext.getApplication();
        this.resource = resource;
        this.loadWhat = loadWhat;
        columnCount = colCount;
        listener = (BookAdapterListener) context;
        rescale = true;
    }

    /**
     * Affects only cells bound after this call.
     */
    public void setRescale(boolean rescale){
        this.rescale = rescale;
    }

    /**
     * Click listeners already attached read this field when clicked, not when bound, so the change
     * also reaches them.
     */
    public void setLoadWhat(int loadWhat){
        this.loadWhat = loadWhat;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // Views are looked up only for a newly inflated cell. A recycled cell already carries its
        // Holder as its tag.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(resource, null);
            holder = new Holder();
            holder.ivCover = view.findViewById(R.id.book_item_ivCover);
            // Optional views are null when the layout lacks their id, which is why most uses below
            // check for null first.
            holder.ivIsFreeBooks = view.findViewById(R.id.book_item_ivIsFree);
            holder.tvTitle = view.findViewById(R.id.book_item_tvTitle);
            holder.tvAuthors = view.findViewById(R.id.book_item_tvAuthor);
            holder.tvTotalReads = view.findViewById(R.id.book_item_tvReadTotal);
            holder.tvTotalReviews = view.findViewById(R.id.book_item_tvReviewTotal);
            holder.tvTotalWant = view.findViewById(R.id.book_item_tvWantTotal);
            holder.ivInfo = view.findViewById(R.id.book_item_ivInfo);
            holder.tvInfo = view.findViewById(R.id.book_item_tvInfo);
            holder.btnMore = view.findViewById(R.id.book_item_btnMore);
            holder.content = view.findViewById(R.id.book_item_panel_content);
            holder.info = view.findViewById(R.id.book_item_panel_info);
            holder.tvPercent = view.findViewById(R.id.book_item_tvPercent);
            holder.tvPercentSymbol = view.findViewById(R.id.book_item_tvPercentSymbol);
            holder.tvCloseInfo = view.findViewById(R.id.book_item_tvCloseInfo);
            holder.ivHasQueue = view.findViewById(R.id.book_item_ivQueue);
            holder.tvTotalReadsAndReviews = view.findViewById(R.id.book_item_tvTotalReadsAndReviews);
            holder.tvTotalQueue = view.findViewById(R.id.book_item_tvTotalQueue);
            holder.tvExpired = view.findViewById(R.id.book_item_tvExpired);
            holder.tvType = view.findViewById(R.id.book_item_tvType);
            holder.ivIconType = view.findViewById(R.id.book_item_ivIconType);
            holder.vAudio = view.findViewById(R.id.book_item_vAudio);
            holder.vBook = view.findViewById(R.id.book_item_vBook);
            holder.ivCover2 = view.findViewById(R.id.book_item_ivCover2);
            holder.tvDLS = view.findViewById(R.id.book_item_tvDLS);
            holder.tvDLS2 = view.findViewById(R.id.book_item_tvDLS2);
            view.setTag(holder);
        }

        // Read back from the tag for new and recycled cells alike.
        holder = (Holder) view.getTag();

        if(rescale){
            // Example: parent width 900 and 3 columns give 300 - 30 = 270, and the height is 270 +
            // 270/3 = 360, which keeps a 3:4 cover. Only the height is changed, and it is applied
            // to ivCover even when the audio cover is the one shown.
            int width = parent.getWidth() / columnCount;
            width = width - 30;
            int height = width + (width/3);
            app.log(this, "height : " + columnCount);
            holder.ivCover.getLayoutParams().height = height;
        }

        final BookItem book = getItem(position);

        // Edit mode opens the info panel. The server's read percentage is used when positive,
        // otherwise the locally stored page counts.
        if (book.isInEditMode()) {
            String bookId = String.valueOf(book.getBook().getId());
            float percent = 0;
            if (book.getItem().getReadPercentage() > 0) {
                percent = book.getItem().getReadPercentage();
            } else {
                // fall back to the locally stored reading position
                if (PreferenceManager.Companion.getInstance().getInt(bookId + "_" + PreferenceManager.Companion.getInstance().getString("user_id", "") + "_last_page", 0) > 0) {
                    // Keys are "<bookId>_<user_id>_last_page" and "<bookId>_<user_id>_total_page".
                    // For example, last 45 of 180 pages gives round(0.25 * 100) = 25; no stored
                    // total gives 0.
                    int lastPage = PreferenceManager.Companion.getInstance().getInt(bookId + "_" + PreferenceManager.Companion.getInstance().getString("user_id", "") + "_last_page", 0);
                    int totalPages = PreferenceManager.Companion.getInstance().getInt(bookId + "_" + PreferenceManager.Companion.getInstance().getString("user_id", "") + "_total_page", 0);
                    percent = totalPages > 0 ? Math.round(((float) lastPage / (float) totalPages) * 100) : 0;
                    app.log("PAGE", "last " + lastPage + " total " + totalPages + " percent " + percent);
                }
            }
            if (holder.info != null) {
                holder.info.setVisibility(View.VISIBLE);
                if(loadWhat == ShelfBookFragment.LOAD_CURRENT_BOOK){
                    holder.tvPercent.setVisibility(View.VISIBLE);
                    // The int cast drops any fraction: a server value of 37.8 shows as 37.
                    holder.tvPercent.setText(String.valueOf((int) percent));
                } else{
                    holder.tvPercent.setVisibility(View.GONE);
                }
            }
        } else {
            if (holder.info != null) {
                holder.info.setVisibility(View.GONE);
            }
        }
        // Not focusable, so the button does not take focus or clicks away from the list row. The
        // listener is set again on every bind, so a recycled cell acts on its new position and
        // book.
        if (holder.btnMore != null) {
            holder.btnMore.setFocusable(false);
            holder.btnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The menu is chosen when clicked: the current-book menu, or its no-connection
                    // version when offline; delete only for wanted or history; otherwise the
                    // general menu or its no-connection version.
                    PopupMenu popupMenu = new PopupMenu(getContext(), view);
                    app.log(this, loadWhat + "");
                    if (loadWhat == ShelfBookFragment.LOAD_CURRENT_BOOK) {
                        if (app.isConnReachable()) {
                            popupMenu.getMenuInflater().inflate(R.menu.book_item_menu_current, popupMenu.getMenu());
                        } else {
                            popupMenu.getMenuInflater().inflate(R.menu.book_item_menu_current_no_conn, popupMenu.getMenu());
                        }
                    } else if (loadWhat == ShelfBookFragment.LOAD_WANTED_BOOK || loadWhat == ShelfBookFragment.LOAD_BORROW_HISTORY) {
                        popupMenu.getMenuInflater().inflate(R.menu.book_item_only_delete, popupMenu.getMenu());
                    } else {
                        if (app.isConnReachable()) {
                            popupMenu.getMenuInflater().inflate(R.menu.book_item_menu, popupMenu.getMenu());
                        } else {
                            popupMenu.getMenuInflater().inflate(R.menu.book_item_menu_no_conn, popupMenu.getMenu());
                        }
                    }

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(final MenuItem menuItem) {

                            switch (menuItem.getItemId()) {
                                case R.id.book_item_menu_share:
                                    app.reportEvent("Book", "Share", getItem(position).getBook().getTitle(), 0l);
                                    app.shareLinkOrText((Activity) getContext(), getItem(position).getBook().getUrlProfile(), getItem(position).getBook().getTitle());
                                    break;
                                case R.id.book_item_menu_recommend:
                                    // A user who is not logged in is sent to LoginActivity with
                                    // LOGIN_REQUEST_CODE, and the hosting activity receives the
                                    // result.
                                    if (app.isLoggedIn()) {
                                        Intent it = new Intent(mContext, SendThingToFriends.class);
                                        it.putExtra(SendThingToFriends.BUNDLE_PARAMS_SEND_WHAT, SendThingToFriends.SEND_BOOK_RECOMMENDATION);
                                        it.putExtra(SendThingToFriends.BUNDLE_PARAMS_BOOK_ITEM, (Parcelable) getItem(position));
                                        ((Activity) getContext()).startActivity(it);
                                    } else {
                                        Intent it = new Intent(mContext, LoginActivity.class);
                                        ((Activity) getContext()).startActivityForResult(it, ZalvivioApp.LOGIN_REQUEST_CODE);
                                    }
                                    break;
                                case R.id.book_item_menu_delete:
                                    // ACTION, ID and MESSAGE are set only for the current, wanted
                                    // and history modes. In any other mode the dialog receives
                                    // just TITLE and POSITION.
                                    ConfirmDialogFragment cf = new ConfirmDialogFragment();
                                    Bundle args = new Bundle();
                                    if(loadWhat == ShelfBookFragment.LOAD_CURRENT_BOOK) {
                                        args.putInt(ConfirmDialogFragment.ACTION, DELETE_CURRENT);
                                        // Current and history entries are identified by the item
                                        // id. Wanted entries use the queue id.
                                        args.putLong(ConfirmDialogFragment.ID, book.getItem().getId());
                                        args.putString(ConfirmDialogFragment.MESSAGE, mContext.getResources().getString(R.string.are_you_sure_return));
                                        String itemPath = getItem(position).getItem().getOut();
                                        // Keeps the text after the last slash: "a/b/book.pdf"
                                        // gives "book.pdf". With no slash, lastIndexOf returns -1
                                        // and the whole path is kept. The file becomes
                                        // ".<email>_book.pdf" in the book directory.
                                        String fileName = itemPath.substring(itemPath.lastIndexOf("/")+1, itemPath.length());
                                        file = new File(Constant.bookDirectory(mContext), "." +app.getSharedPreferences().getString("email","") + "_" + fileName);
                                    }
                                    if(loadWhat == ShelfBookFragment.LOAD_WANTED_BOOK){
                                        args.putInt(ConfirmDialogFragment.ACTION, DELETE_WANT);
                                        args.putLong(ConfirmDialogFragment.ID, book.getQueue().getId());
                                        args.putString(ConfirmDialogFragment.MESSAGE, mContext.getResources().getString(R.string.are_you_sure_delete));
                                    }
                                    if(loadWhat == ShelfBookFragment.LOAD_BORROW_HISTORY){
                                        args.putInt(ConfirmDialogFragment.ACTION, DELETE_HISTORY);
                                        args.putLong(ConfirmDialogFragment.ID, book.getItem().getId());
                                        args.putString(ConfirmDialogFragment.MESSAGE, mContext.getResources().getString(R.string.are_you_sure_delete));
                                    }
                                    args.putString(ConfirmDialogFragment.TITLE, mContext.getResources().getString(R.string.confirm));
                                    args.putInt(ConfirmDialogFragment.POSITION, position);
                                    cf.setArguments(args);
                                    // The support fragment manager needs a FragmentActivity, so
                                    // the context must be one. The dialog is shown under the tag
                                    // "confirm".
                                    cf.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "confirm");
                                    break;
                                case R.id.book_item_menu_report:
                                    if (app.isLoggedIn()) {
                                        Intent it = new Intent(mContext, ReportAct.class);
                                        it.putExtra("id", book.getBook().getId());
                                        it.putExtra("type", "books");
                                        ((Activity) getContext()).startActivity(it);
                                    } else {
                                        Intent it = new Intent(mContext, LoginActivity.class);
                                        ((Activity) getContext()).startActivityForResult(it, ZalvivioApp.LOGIN_REQUEST_CODE);
                                    }
                                    break;
                            }
                            // Returns true for every menu id, matched or not, so the click counts
                            // as handled.
                            return true;
                        }
                    });
                    popupMenu.show();
                }
            });
        }
        // Info opening is set up only for current books and only when both views exist. Both views
        // mark the item and redraw so the info panel appears.
        if (holder.ivInfo != null && holder.tvInfo != null && loadWhat == ShelfBookFragment.LOAD_CURRENT_BOOK) {
            holder.tvInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setInEditMode(position, true);
                    notifyDataSetChanged();
                }
            });
            holder.ivInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setInEditMode(position, true);
                    notifyDataSetChanged();
                }
            });
        }
        // Closing clears the flag and redraws, which hides the panel on the next bind. It is
        // unfocusable for the same row-click reason as btnMore.
        if (holder.tvCloseInfo != null) {
            holder.tvCloseInfo.setFocusable(false);
            holder.tvCloseInfo.setFocusableInTouchMode(false);
            holder.tvCloseInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setInEditMode(position, false);
                    notifyDataSetChanged();
                }
            });
        }

        if (holder.tvExpired != null) {
            if (book.getItem() != null) {
                // Shown only when the item has a non-empty end value, as the expired label
                // followed by the remaining days.
                if (book.getItem().getEnd() != null && book.getItem().getEnd().length() > 0) {
                    holder.tvExpired.setText(mContext.getString(R.string.expired) + " " + book.getItem().getRemainingDays());
                    holder.tvExpired.setVisibility(View.VISIBLE);
                } else {
                    holder.tvExpired.setVisibility(View.GONE);
                }
            } else {
                holder.tvExpired.setVisibility(View.GONE);
            }
        }

        // An extension ending in mp3 or mp4 shows the audio layout with ivCover2 and hides the
        // book layout with ivCover. Any other or null extension does the reverse.
        if (book.getBook().getExtension() != null && (book.getBook().getExtension().endsWith("mp3") || book.getBook().getExtension().endsWith("mp4"))) {
            holder.vAudio.setVisibility(View.VISIBLE);
            holder.vBook.setVisibility(View.GONE);
            app.getUniversalImageLoader().displayImage(book.getBook().getCover(), holder.ivCover2, app.getSimpleDisplayOption(ZalvivioApp.BOOK_COVER), app.getFirstAnimationDisplay());

        } else {
            holder.vAudio.setVisibility(View.GONE);
            holder.vBook.setVisibility(View.VISIBLE);
            app.getUniversalImageLoader().displayImage(book.getBook().getCover(), holder.ivCover, app.getSimpleDisplayOption(ZalvivioApp.BOOK_COVER), app.getFirstAnimationDisplay());

        }
        // Removes only leading whitespace, because the regex is anchored with ^.
        holder.tvTitle.setText(book.getBook().getTitle().replaceFirst("^\\s*", ""));
        holder.tvAuthors.setText(book.getBook().getAuthors());

        // Each statistic line is filled only when both its view and the statistic exist.
        if (holder.tvTotalReads != null && book.getStatistic() != null)
            holder.tvTotalReads.setText(book.getStatistic().getTotalBorrow() + " " + mContext.getResources().getString(R.string.reader) + " .");
        if (holder.tvTotalReviews != null && book.getStatistic() != null)
            holder.tvTotalReviews.setText(" " + book.getStatistic().getTotalReviews() + " " + mContext.getResources().getString(R.string.review) + " .");
        if (holder.tvTotalWant != null && book.getStatistic() != null)
            holder.tvTotalWant.setText(book.getStatistic().getTotalWishlist() + "");

        // The free badge is hidden in every case.
        if (holder.ivIsFreeBooks != null) {
            holder.ivIsFreeBooks.setVisibility(View.GONE);
        }

        if (holder.ivHasQueue != null && book.getStatistic() != null) {
            if (book.getStatistic().isHasQueue())
                holder.ivHasQueue.setImageResource(R.drawable.queue);
            else
                holder.ivHasQueue.setImageResource(R.drawable.queue_inactive);
        }
        if (holder.tvTotalQueue != null && book.getStatistic() != null)
            holder.tvTotalQueue.setText(String.valueOf(book.getStatistic().getTotalQueues()));

        if (holder.tvTotalReadsAndReviews != null && book.getStatistic() != null)
            holder.tvTotalReadsAndReviews.setText(book.getStatistic().getTotalBorrow() + " " + mContext.getResources().getString(R.string.reader) + ". " + book.getStatistic().getTotalReviews() + " " + mContext.getResources().getString(R.string.review));

        // mp3 shows "Audio" with a headset icon and mp4 shows "Video" with a play icon. Anything
        // else hides both views. ivIconType is used without a null check, so a layout that has
        // tvType must also have it.
        if (holder.tvType != null) {
            if (book.getBook().getExtension() != null) {
                if (book.getBook().getExtension().endsWith("mp3")) {
                    holder.tvType.setVisibility(View.VISIBLE);
                    holder.ivIconType.setVisibility(View.VISIBLE);
                    holder.tvType.setText("Audio");
                    holder.ivIconType.setImageResource(R.drawable.ic_headset);
                } else if (book.getBook().getExtension().endsWith("mp4")) {
                    holder.tvType.setVisibility(View.VISIBLE);
                    holder.ivIconType.setVisibility(View.VISIBLE);
                    holder.tvType.setText("Video");
                    holder.ivIconType.setImageResource(R.drawable.ic_play2);
                } else {
                    holder.tvType.setVisibility(View.GONE);
                    holder.ivIconType.setVisibility(View.GONE);
                }
            } else {
                holder.tvType.setVisibility(View.GONE);
                holder.ivIconType.setVisibility(View.GONE);
            }
        }

        // Both DLS labels are shown or hidden together, and only when both exist.
        if(holder.tvDLS != null && holder.tvDLS2 != null) {
            if(book.isDLSBook()){
                holder.tvDLS.setVisibility(View.VISIBLE);
                holder.tvDLS2.setVisibility(View.VISIBLE);
            } else{
                holder.tvDLS.setVisibility(View.GONE);
                holder.tvDLS2.setVisibility(View.GONE);
            }
        }

        app.log("POSITION", "position " + position + " getCount " + getCount() + " perpage " + app.PER_PAGE);
        // reaching the last item of a full page asks the listener for more
        if (position + 1 == getCount() && getCount() >= app.PER_PAGE) {
            app.log(this, "LISTNER " + ((listener == null) ? "NULL" : "NOT NULL"));
            // Example: with PER_PAGE 20 and 20 items, binding position 19 fires this call. With 15
            // items the page was short and nothing fires. It fires again whenever the last cell is
            // bound again.
            listener.onLastItem(loadWhat);
        }
        return view;
    }

    /**
     * Changes only the item's flag. The caller must call notifyDataSetChanged for the cell to
     * redraw.
     */
    public void setInEditMode(int position, boolean edit) {
        BookItem book = getItem(position);
        book.setInEditMode(edit);
    }

    /**
     * View references found once per inflated cell and reused when that cell is recycled.
     */
    private class Holder {
        ImageView ivCover;
        View content, info;
        ImageButton btnMore;
        MocoTextView tvTitle, tvAuthors, tvTotalReads, tvTotalReviews, tvInfo, tvCloseInfo, tvTotalWant, tvTotalQueue, tvTotalReadsAndReviews, tvPercent, tvPercentSymbol, tvExpired, tvType, tvDLS, tvDLS2;
        ImageView ivInfo, ivIsFreeBooks, ivHasQueue, ivIconType;
        ImageView ivCover2;
        View vAudio, vBook;
    }

    /**
     * Implemented by the hosting activity, which the constructor casts from its context.
     */
    public interface BookAdapterListener {
        public void onLastItem(int loadWhat);
    }
}
