/*
 * Holds the views of the fragment_list_of_content layout: its root, a RecyclerView and a second
 * required view. inflate builds the layout unattached, adds it to the parent only on request, and
 * passes the root to bind. bind looks up each required child by id and fails if one is absent, so
 * a built binding has all fields set.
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
 * Binding for fragment_list_of_content.
 */
public final class FragmentListOfContentBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final RecyclerView trvToc;

  @NonNull
  public final View lavNoData;

  private FragmentListOfContentBinding(@NonNull View rootView, @NonNull RecyclerView trvToc, @NonNull View lavNoData) {
    this.rootView = rootView;
    this.trvToc = trvToc;
    this.lavNoData = lavNoData;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentListOfContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach false so that it is attached at most once, by the addView below.
    View root = inflater.inflate(R.layout.fragment_list_of_content, parent, false);
    if (attachToParent) {
      // With attachToParent true the parent must be non-null, although it is annotated nullable.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentListOfContentBinding bind(@NonNull View rootView) {
    int id;
    // Any lookup that finds nothing breaks out of this block with id still holding that lookup's
    // id. The error below therefore names the first missing view.
    missingId: {
      id = R.id.trvToc;
      RecyclerView trvToc = ViewBindings.findChildViewById(rootView, id);
      if (trvToc == null) {
        break missingId;
      }

      id = R.id.lavNoData;
      View lavNoData = ViewBindings.findChildViewById(rootView, id);
      if (lavNoData == null) {
        break missingId;
      }

      return new FragmentListOfContentBinding(rootView, trvToc, lavNoData);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
