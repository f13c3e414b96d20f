/*
 * Holds typed references to the pager and the next button of the booking layout, found under a
 * root view by bind; inflate creates that root from the layout first. A missing view stops bind
 * with an exception naming its id.
 */
package mam.reader.ilibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import mam.reader.ibalikpapan.R;

/**
 * Binding for activity_opac_booking.
 */
public final class ActivityOpacBookingBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ViewPager opacBookingPager;

  @NonNull
  public final TextView opacBookingBtnNext;

  private ActivityOpacBookingBinding(@NonNull View rootView, @NonNull ViewPager opacBookingPager, @NonNull TextView opacBookingBtnNext) {
    this.rootView = rootView;
    this.opacBookingPager = opacBookingPager;
    this.opacBookingBtnNext = opacBookingBtnNext;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOpacBookingBinding inflate(@NonNull LayoutInflater inflater) {
    return bind(inflater.inflate(R.layout.activity_opac_booking, null, false));
  }

  @NonNull
  public static ActivityOpacBookingBinding bind(@NonNull View rootView) {
    int id;
    // Uses the same labelled-break pattern: the pager is checked first, then the button, and id
    // keeps whichever lookup returned null.
    missingId: {
      id = R.id.opac_booking_pager;
      ViewPager opacBookingPager = ViewBindings.findChildViewById(rootView, id);
      if (opacBookingPager == null) {
        break missingId;
      }

      id = R.id.opac_booking_btnNext;
      TextView opacBookingBtnNext = ViewBindings.findChildViewById(rootView, id);
      if (opacBookingBtnNext == null) {
        break missingId;
      }

      return new ActivityOpacBookingBinding(rootView, opacBookingPager, opacBookingBtnNext);
    }
    // Reached only through a break, and the thrown message carries the full resource name of the
    // missing id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
