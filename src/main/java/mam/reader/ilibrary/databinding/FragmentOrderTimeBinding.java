/*
 * Binds the views of the fragment_order_time layout to typed fields so callers can reach them
 * without their own lookups. A caller gets an instance either through inflate, which builds the
 * layout and then delegates to bind, or through bind on a tree that is already inflated. bind
 * resolves nine child views in a fixed order and stops at the first absent one, throwing an
 * exception named after that ID. If all nine are found, it wraps them with the root in an instance
 * whose fields never change.
 */
package mam.reader.ilibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.view.MocoTextView;

/**
 * Every public field is final and set once in the private constructor, so an instance always
 * reflects the view tree it was built from.
 */
public final class FragmentOrderTimeBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView orderOpacLineUncomplete;

  @NonNull
  public final MocoTextView orderOpacNotice;

  @NonNull
  public final LinearLayout orderOpacOrderTimeToolbar;

  @NonNull
  public final MocoTextView orderOpacProcessText;

  @NonNull
  public final MocoTextView orderOpacRequestDate;

  @NonNull
  public final MocoTextView orderOpacReturnDate;

  @NonNull
  public final MocoTextView orderOpacTakenDate;

  @NonNull
  public final MocoTextView orderOpacTitleTaken;

  @NonNull
  public final View orderOpacView;

  /**
   * Private so that instances come only from bind, which has already checked that each argument is
   * non-null.
   */
  private FragmentOrderTimeBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView orderOpacLineUncomplete, @NonNull MocoTextView orderOpacNotice,
      @NonNull LinearLayout orderOpacOrderTimeToolbar, @NonNull MocoTextView orderOpacProcessText,
      @NonNull MocoTextView orderOpacRequestDate, @NonNull MocoTextView orderOpacReturnDate,
      @NonNull MocoTextView orderOpacTakenDate, @NonNull MocoTextView orderOpacTitleTaken,
      @NonNull View orderOpacView) {
    this.rootView = rootView;
    this.orderOpacLineUncomplete = orderOpacLineUncomplete;
    this.orderOpacNotice = orderOpacNotice;
    this.orderOpacOrderTimeToolbar = orderOpacOrderTimeToolbar;
    this.orderOpacProcessText = orderOpacProcessText;
    this.orderOpacRequestDate = orderOpacRequestDate;
    this.orderOpacReturnDate = orderOpacReturnDate;
    this.orderOpacTakenDate = orderOpacTakenDate;
    this.orderOpacTitleTaken = orderOpacTitleTaken;
    this.orderOpacView = orderOpacView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates against parent so the root gets layout params for that parent, but passes false and
   * attaches by hand afterwards. The inflater then returns the layout's own root rather than the
   * parent, which bind needs. When attachToParent is true, parent must not be null, because
   * addView is called on it.
   */
  @NonNull
  public static FragmentOrderTimeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_order_time, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOrderTimeBinding bind(@NonNull View rootView) {
    // Each step assigns the ID being looked up before the lookup, so after a break this variable
    // names the view that was missing.
    int id;
    missingId: {
      id = R.id.order_opac_line_uncomplete;
      ImageView orderOpacLineUncomplete = ViewBindings.findChildViewById(rootView, id);
      if (orderOpacLineUncomplete == null) {
        break missingId;
      }

      id = R.id.order_opac_notice;
      MocoTextView orderOpacNotice = ViewBindings.findChildViewById(rootView, id);
      if (orderOpacNotice == null) {
        break missingId;
      }

      id = R.id.order_opac_order_time_toolbar;
      LinearLayout orderOpacOrderTimeToolbar = ViewBindings.findChildViewById(rootView, id);
      if (orderOpacOrderTimeToolbar == null) {
        break missingId;
      }

      id = R.id.order_opac_process_text;
      MocoTextView orderOpacProcessText = ViewBindings.findChildViewById(rootView, id);
      if (orderOpacProcessText == null) {
        break missingId;
      }

      id = R.id.order_opac_request_date;
      MocoTextView orderOpacRequestDate = ViewBindings.findChildViewById(rootView, id);
      if (orderOpacRequestDate == null) {
        break missingId;
      }

      id = R.id.order_opac_return_date;
      MocoTextView orderOpacReturnDate = ViewBindings.findChildViewById(rootView, id);
      if (orderOpacReturnDate == null) {
        break missingId;
      }

      id = R.id.order_opac_taken_date;
      MocoTextView orderOpacTakenDate = ViewBindings.findChildViewById(rootView, id);
      if (orderOpacTakenDate == null) {
        break missingId;
      }

      id = R.id.order_opac_title_taken;
      MocoTextView orderOpacTitleTaken = ViewBindings.findChildViewById(rootView, id);
      if (orderOpacTitleTaken == null) {
        break missingId;
      }

      id = R.id.order_opac_view;
      View orderOpacView = ViewBindings.findChildViewById(rootView, id);
      if (orderOpacView == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a RelativeLayout; a tree with a different root
      // type fails here with ClassCastException even when all children exist.
      return new FragmentOrderTimeBinding((RelativeLayout) rootView, orderOpacLineUncomplete,
          orderOpacNotice, orderOpacOrderTimeToolbar, orderOpacProcessText, orderOpacRequestDate,
          orderOpacReturnDate, orderOpacTakenDate, orderOpacTitleTaken, orderOpacView);
    }
    // Example: if order_opac_line_uncomplete exists but order_opac_notice does not, id still holds
    // R.id.order_opac_notice, and the message ends with its resource name in package:id/entry
    // form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
