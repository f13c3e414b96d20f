/*
 * Holds the views of the fragment_pagebookmark layout: its root, a RecyclerView of bookmarks and a
 * second required view. inflate builds the layout unattached, adds it to the parent only when
 * asked, and hands the root to bind. bind looks up every required child by id, so a binding is
 * either complete or never made.
 */
package com.zalvivio.bookreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import mam.reader.ibalikpapan.R;

/**
 * Binding for fragment_pagebookmark.
 */
public final class FragmentPagebookmarkBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final RecyclerView trvBookmarks;

  @NonNull
  public final View lavNoData;

  private FragmentPagebookmarkBinding(@NonNull View rootView, @NonNull RecyclerView trvBookmarks, @NonNull View lavNoData) {
    this.rootView = rootView;
    this.trvBookmarks = trvBookmarks;
    this.lavNoData = lavNoData;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPagebookmarkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here, so the view is added only once, by addView below.
    View root = inflater.inflate(R.layout.fragment_pagebookmark, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent, whatever its annotation says.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPagebookmarkBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup leaves this block with id set to the id just searched. The exception below
    // reports that view's resource name.
    missingId: {
      id = R.id.trvBookmarks;
      RecyclerView trvBookmarks = ViewBindings.findChildViewById(rootView, id);
      if (trvBookmarks == null) {
        break missingId;
      }

      id = R.id.lavNoData;
      View lavNoData = ViewBindings.findChildViewById(rootView, id);
      if (lavNoData == null) {
        break missingId;
      }

      return new FragmentPagebookmarkBinding(rootView, trvBookmarks, lavNoData);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
