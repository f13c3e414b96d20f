/*
 * Binds the fragment_highlight layout's RecyclerView and no-data view to fields. inflate builds
 * the layout and hands it to bind, which looks up both views and fails with the missing view's
 * resource name if either is absent.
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
 * Binding for fragment_highlight.
 */
public final class FragmentHighlightBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final RecyclerView trvHighlight;

  @NonNull
  public final View lavNoData;

  private FragmentHighlightBinding(@NonNull View rootView, @NonNull RecyclerView trvHighlight, @NonNull View lavNoData) {
    this.rootView = rootView;
    this.trvHighlight = trvHighlight;
    this.lavNoData = lavNoData;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHighlightBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated unattached and added by hand, so a true attachToParent needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.fragment_highlight, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHighlightBinding bind(@NonNull View rootView) {
    // id holds the id looked up last, so after a break it names the view that was not found. With
    // the list present but lavNoData absent, the message uses lavNoData's resource name.
    int id;
    missingId: {
      id = R.id.trvHighlight;
      RecyclerView trvHighlight = ViewBindings.findChildViewById(rootView, id);
      if (trvHighlight == null) {
        break missingId;
      }

      id = R.id.lavNoData;
      View lavNoData = ViewBindings.findChildViewById(rootView, id);
      if (lavNoData == null) {
        break missingId;
      }

      return new FragmentHighlightBinding(rootView, trvHighlight, lavNoData);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
