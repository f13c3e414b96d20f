/*
 * Binds the thirteen child views of the opac_book_item_xlarge_new_with_info layout, a
 * FrameLayout-rooted item made of image views, text views, an image button and container layouts.
 * A caller uses inflate to create a new item or bind to wrap one that is already inflated. bind
 * resolves each view by ID in the declared order and throws on the first one missing, so every
 * field of a returned binding is set.
 */
package mam.reader.ilibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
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
 * The view fields are final and public; rootView stays private and is reached through getRoot.
 */
public final class OpacBookItemXlargeNewWithInfoBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton opacBookItemBtnMore;

  @NonNull
  public final ImageView opacBookItemIvCover;

  @NonNull
  public final ImageView opacBookItemIvInfoCost;

  @NonNull
  public final ImageView opacBookItemIvInfoDay;

  @NonNull
  public final ImageView opacBookItemIvIsOpac;

  @NonNull
  public final LinearLayout opacBookItemPanelContent;

  @NonNull
  public final MocoTextView opacBookItemTvAuthor;

  @NonNull
  public final MocoTextView opacBookItemTvInfoCost;

  @NonNull
  public final MocoTextView opacBookItemTvInfoDay;

  @NonNull
  public final MocoTextView opacBookItemTvTitle;

  /**
   * opacBookItemVBook is a FrameLayout child, separate from the FrameLayout root; getRoot returns
   * the root, not this field.
   */
  @NonNull
  public final FrameLayout opacBookItemVBook;

  @NonNull
  public final RelativeLayout opacBookItemViewInfo;

  /**
   * Typed as a plain View, so the layout can give this ID to any widget class without breaking the
   * lookup.
   */
  @NonNull
  public final View opacBookItemViewLine;

  private OpacBookItemXlargeNewWithInfoBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton opacBookItemBtnMore, @NonNull ImageView opacBookItemIvCover,
      @NonNull ImageView opacBookItemIvInfoCost, @NonNull ImageView opacBookItemIvInfoDay,
      @NonNull ImageView opacBookItemIvIsOpac, @NonNull LinearLayout opacBookItemPanelContent,
      @NonNull MocoTextView opacBookItemTvAuthor, @NonNull MocoTextView opacBookItemTvInfoCost,
      @NonNull MocoTextView opacBookItemTvInfoDay, @NonNull MocoTextView opacBookItemTvTitle,
      @NonNull FrameLayout opacBookItemVBook, @NonNull RelativeLayout opacBookItemViewInfo,
      @NonNull View opacBookItemViewLine) {
    this.rootView = rootView;
    this.opacBookItemBtnMore = opacBookItemBtnMore;
    this.opacBookItemIvCover = opacBookItemIvCover;
    this.opacBookItemIvInfoCost = opacBookItemIvInfoCost;
    this.opacBookItemIvInfoDay = opacBookItemIvInfoDay;
    this.opacBookItemIvIsOpac = opacBookItemIvIsOpac;
    this.opacBookItemPanelContent = opacBookItemPanelContent;
    this.opacBookItemTvAuthor = opacBookItemTvAuthor;
    this.opacBookItemTvInfoCost = opacBookItemTvInfoCost;
    this.opacBookItemTvInfoDay = opacBookItemTvInfoDay;
    this.opacBookItemTvTitle = opacBookItemTvTitle;
    this.opacBookItemVBook = opacBookItemVBook;
    this.opacBookItemViewInfo = opacBookItemViewInfo;
    this.opacBookItemViewLine = opacBookItemViewLine;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * parent supplies layout params for the item's root, while false is passed to the inflater, so
   * the returned view is the item root that bind needs. If attachToParent is true, parent must be
   * non-null.
   */
  @NonNull
  public static OpacBookItemXlargeNewWithInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.opac_book_item_xlarge_new_with_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OpacBookItemXlargeNewWithInfoBinding bind(@NonNull View rootView) {
    // Set before each lookup, so it names the failing view after a break out of missingId.
    int id;
    // The labeled block lets each failed lookup jump to the error path with a single break, while
    // the successful path returns from inside the block.
    missingId: {
      id = R.id.opac_book_item_btnMore;
      ImageButton opacBookItemBtnMore = ViewBindings.findChildViewById(rootView, id);
      if (opacBookItemBtnMore == null) {
        break missingId;
      }

      id = R.id.opac_book_item_ivCover;
      ImageView opacBookItemIvCover = ViewBindings.findChildViewById(rootView, id);
      if (opacBookItemIvCover == null) {
        break missingId;
      }

      id = R.id.opac_book_item_ivInfo_cost;
      ImageView opacBookItemIvInfoCost = ViewBindings.findChildViewById(rootView, id);
      if (opacBookItemIvInfoCost == null) {
        break missingId;
      }

      id = R.id.opac_book_item_ivInfo_day;
      ImageView opacBookItemIvInfoDay = ViewBindings.findChildViewById(rootView, id);
      if (opacBookItemIvInfoDay == null) {
        break missingId;
      }

      id = R.id.opac_book_item_ivIsOpac;
      ImageView opacBookItemIvIsOpac = ViewBindings.findChildViewById(rootView, id);
      if (opacBookItemIvIsOpac == null) {
        break missingId;
      }

      id = R.id.opac_book_item_panel_content;
      LinearLayout opacBookItemPanelContent = ViewBindings.findChildViewById(rootView, id);
      if (opacBookItemPanelContent == null) {
        break missingId;
      }

      id = R.id.opac_book_item_tvAuthor;
      MocoTextView opacBookItemTvAuthor = ViewBindings.findChildViewById(rootView, id);
      if (opacBookItemTvAuthor == null) {
        break missingId;
      }

      id = R.id.opac_book_item_tvInfo_cost;
      MocoTextView opacBookItemTvInfoCost = ViewBindings.findChildViewById(rootView, id);
      if (opacBookItemTvInfoCost == null) {
        break missingId;
      }

      id = R.id.opac_book_item_tvInfo_day;
      MocoTextView opacBookItemTvInfoDay = ViewBindings.findChildViewById(rootView, id);
      if (opacBookItemTvInfoDay == null) {
        break missingId;
      }

      id = R.id.opac_book_item_tvTitle;
      MocoTextView opacBookItemTvTitle = ViewBindings.findChildViewById(rootView, id);
      if (opacBookItemTvTitle == null) {
        break missingId;
      }

      // Found by ID like the others; this lookup does not depend on the root being a FrameLayout,
      // only the final cast does.
      id = R.id.opac_book_item_vBook;
      FrameLayout opacBookItemVBook = ViewBindings.findChildViewById(rootView, id);
      if (opacBookItemVBook == null) {
        break missingId;
      }

      id = R.id.opac_book_item_viewInfo;
      RelativeLayout opacBookItemViewInfo = ViewBindings.findChildViewById(rootView, id);
      if (opacBookItemViewInfo == null) {
        break missingId;
      }

      id = R.id.opac_book_item_viewLine;
      View opacBookItemViewLine = ViewBindings.findChildViewById(rootView, id);
      if (opacBookItemViewLine == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups succeed; the cast throws ClassCastException if
      // rootView is not a FrameLayout.
      return new OpacBookItemXlargeNewWithInfoBinding((FrameLayout) rootView, opacBookItemBtnMore,
          opacBookItemIvCover, opacBookItemIvInfoCost, opacBookItemIvInfoDay, opacBookItemIvIsOpac,
          opacBookItemPanelContent, opacBookItemTvAuthor, opacBookItemTvInfoCost,
          opacBookItemTvInfoDay, opacBookItemTvTitle, opacBookItemVBook, opacBookItemViewInfo,
          opacBookItemViewLine);
    }
    // getResourceName turns the numeric ID into a readable name, so a missing
    // opac_book_item_tvTitle yields a message ending in package:id/opac_book_item_tvTitle. The
    // thrown type is NullPointerException even though the cause is a layout that lacks the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
