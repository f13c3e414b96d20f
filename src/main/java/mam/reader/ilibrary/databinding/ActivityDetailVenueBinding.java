/*
 * Holds typed references to the seven required views of the venue detail layout. Both inflate and
 * bind end in bind, which finds each view by id under the root. It either builds the binding or
 * throws an exception naming the first id that is missing.
 */
package mam.reader.ilibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import mam.reader.ibalikpapan.R;

/**
 * Binding for activity_detail_venue.
 */
public final class ActivityDetailVenueBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final View venueBtnContact;

  @NonNull
  public final View venueInformationNavigate;

  @NonNull
  public final ImageView ivVenue;

  @NonNull
  public final TextView venueTitle;

  @NonNull
  public final TextView venueCapacityValue;

  @NonNull
  public final TextView venueLocationValue;

  @NonNull
  public final TextView venueInformation;

  /**
   * Private, so instances come only from bind, which has already checked that every view is
   * present.
   */
  private ActivityDetailVenueBinding(@NonNull View rootView, @NonNull View venueBtnContact, @NonNull View venueInformationNavigate, @NonNull ImageView ivVenue, @NonNull TextView venueTitle, @NonNull TextView venueCapacityValue, @NonNull TextView venueLocationValue, @NonNull TextView venueInformation) {
    this.rootView = rootView;
    this.venueBtnContact = venueBtnContact;
    this.venueInformationNavigate = venueInformationNavigate;
    this.ivVenue = ivVenue;
    this.venueTitle = venueTitle;
    this.venueCapacityValue = venueCapacityValue;
    this.venueLocationValue = venueLocationValue;
    this.venueInformation = venueInformation;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDetailVenueBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflated with no parent and not attached, so the caller must put getRoot into its own window
    // or container.
    return bind(inflater.inflate(R.layout.activity_detail_venue, null, false));
  }

  @NonNull
  public static ActivityDetailVenueBinding bind(@NonNull View rootView) {
    // id always holds the id being looked up, so after a break it names the view that was not
    // found.
    int id;
    // Each lookup breaks out of this labelled block on a null result, and reaching the return
    // means all seven views exist. Views are checked in field order, so when two are missing only
    // the earlier one is reported.
    missingId: {
      id = R.id.venue_btnContact;
      // findChildViewById searches the views below rootView, not rootView itself.
      View venueBtnContact = ViewBindings.findChildViewById(rootView, id);
      if (venueBtnContact == null) {
        break missingId;
      }

      id = R.id.venue_information_navigate;
      View venueInformationNavigate = ViewBindings.findChildViewById(rootView, id);
      if (venueInformationNavigate == null) {
        break missingId;
      }

      id = R.id.ivVenue;
      ImageView ivVenue = ViewBindings.findChildViewById(rootView, id);
      if (ivVenue == null) {
        break missingId;
      }

      id = R.id.venue_title;
      TextView venueTitle = ViewBindings.findChildViewById(rootView, id);
      if (venueTitle == null) {
        break missingId;
      }

      id = R.id.venue_capacity_value;
      TextView venueCapacityValue = ViewBindings.findChildViewById(rootView, id);
      if (venueCapacityValue == null) {
        break missingId;
      }

      id = R.id.venue_location_value;
      TextView venueLocationValue = ViewBindings.findChildViewById(rootView, id);
      if (venueLocationValue == null) {
        break missingId;
      }

      id = R.id.venue_information;
      TextView venueInformation = ViewBindings.findChildViewById(rootView, id);
      if (venueInformation == null) {
        break missingId;
      }

      return new ActivityDetailVenueBinding(rootView, venueBtnContact, venueInformationNavigate, ivVenue, venueTitle, venueCapacityValue, venueLocationValue, venueInformation);
    }
    // getResourceName gives the full package:type/entry name, so the message points to the exact
    // layout id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
