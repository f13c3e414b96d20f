/*
 * Binds the four child views of the fragment_room_rent layout (a RecyclerView, a
 * SwipeRefreshLayout, a MocoTextView and a ProgressBar) to fields under a FrameLayout root.
 * inflate builds the layout and hands it to bind, which looks up each view by ID and throws if any
 * is absent.
 */
package mam.reader.ilibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.view.MocoTextView;

public final class FragmentRoomRentBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RecyclerView rcVenue;

  @NonNull
  public final SwipeRefreshLayout swipeVenue;

  @NonNull
  public final MocoTextView venueNoResult;

  @NonNull
  public final ProgressBar venueProgress;

  private FragmentRoomRentBinding(@NonNull FrameLayout rootView, @NonNull RecyclerView rcVenue,
      @NonNull SwipeRefreshLayout swipeVenue, @NonNull MocoTextView venueNoResult,
      @NonNull ProgressBar venueProgress) {
    this.rootView = rootView;
    this.rcVenue = rcVenue;
    this.swipeVenue = swipeVenue;
    this.venueNoResult = venueNoResult;
    this.venueProgress = venueProgress;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRoomRentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated against parent only to get its layout params; attachment, if requested,
    // happens on the next lines, and a null parent with attachToParent true throws at addView.
    View root = inflater.inflate(R.layout.fragment_room_rent, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRoomRentBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups run in the order rcVenue, swipeVenue, venueNoResult, venueProgress, so when
      // several are absent the exception names the earliest in that order.
      id = R.id.rcVenue;
      RecyclerView rcVenue = ViewBindings.findChildViewById(rootView, id);
      if (rcVenue == null) {
        break missingId;
      }

      id = R.id.swipeVenue;
      SwipeRefreshLayout swipeVenue = ViewBindings.findChildViewById(rootView, id);
      if (swipeVenue == null) {
        break missingId;
      }

      id = R.id.venueNoResult;
      MocoTextView venueNoResult = ViewBindings.findChildViewById(rootView, id);
      if (venueNoResult == null) {
        break missingId;
      }

      id = R.id.venueProgress;
      ProgressBar venueProgress = ViewBindings.findChildViewById(rootView, id);
      if (venueProgress == null) {
        break missingId;
      }

      // Reached only when all four lookups succeed; the root itself must be a FrameLayout, or the
      // cast throws ClassCastException.
      return new FragmentRoomRentBinding((FrameLayout) rootView, rcVenue, swipeVenue, venueNoResult,
          venueProgress);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
