/*
 * Gives typed access to the views of the venue_item layout: a CardView root holding a cover frame,
 * an image and four MocoTextView fields. inflate builds the tree detached, adds it to the parent
 * only if asked, then calls bind. bind looks up every child by id in a fixed order, and the first
 * one it cannot find stops the lookup with an exception that names that resource. Unlike the
 * reader binding, no inflate overload without a parent is offered.
 */
package mam.reader.ilibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.view.MocoTextView;

public final class VenueItemBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final FrameLayout frameCover;

  @NonNull
  public final ImageView ivVenue;

  @NonNull
  public final MocoTextView tvVenueCapacity;

  @NonNull
  public final MocoTextView tvVenueCapacityTitle;

  @NonNull
  public final MocoTextView tvVenueLocation;

  @NonNull
  public final MocoTextView tvVenueTitle;

  /**
   * Private, so instances come only from bind, after every view has been found.
   */
  private VenueItemBinding(@NonNull CardView rootView, @NonNull FrameLayout frameCover,
      @NonNull ImageView ivVenue, @NonNull MocoTextView tvVenueCapacity,
      @NonNull MocoTextView tvVenueCapacityTitle, @NonNull MocoTextView tvVenueLocation,
      @NonNull MocoTextView tvVenueTitle) {
    this.rootView = rootView;
    this.frameCover = frameCover;
    this.ivVenue = ivVenue;
    this.tvVenueCapacity = tvVenueCapacity;
    this.tvVenueCapacityTitle = tvVenueCapacityTitle;
    this.tvVenueLocation = tvVenueLocation;
    this.tvVenueTitle = tvVenueTitle;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static VenueItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so that the layout root, not the parent, is returned and passed
    // to bind. Layout params are still built from parent when it is not null.
    View root = inflater.inflate(R.layout.venue_item, parent, false);
    // When attachToParent is true, parent must not be null, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VenueItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // On a missing view, control jumps past the return statement, and id keeps the failing id for
    // the error message; for example, if tvVenueLocation is missing, the message names
    // tvVenueLocation.
    missingId: {
      id = R.id.frameCover;
      FrameLayout frameCover = ViewBindings.findChildViewById(rootView, id);
      if (frameCover == null) {
        break missingId;
      }

      id = R.id.ivVenue;
      ImageView ivVenue = ViewBindings.findChildViewById(rootView, id);
      if (ivVenue == null) {
        break missingId;
      }

      id = R.id.tvVenueCapacity;
      MocoTextView tvVenueCapacity = ViewBindings.findChildViewById(rootView, id);
      if (tvVenueCapacity == null) {
        break missingId;
      }

      id = R.id.tvVenueCapacityTitle;
      MocoTextView tvVenueCapacityTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvVenueCapacityTitle == null) {
        break missingId;
      }

      id = R.id.tvVenueLocation;
      MocoTextView tvVenueLocation = ViewBindings.findChildViewById(rootView, id);
      if (tvVenueLocation == null) {
        break missingId;
      }

      id = R.id.tvVenueTitle;
      MocoTextView tvVenueTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvVenueTitle == null) {
        break missingId;
      }

      // The root itself needs no lookup, but it must be a CardView or the cast throws
      // ClassCastException.
      return new VenueItemBinding((CardView) rootView, frameCover, ivVenue, tvVenueCapacity,
          tvVenueCapacityTitle, tvVenueLocation, tvVenueTitle);
    }
    // Turns the numeric id into its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
