/*
 * Wraps the root of the empty layout. With no child views to look up, bind cannot fail and only
 * stores the root it is given.
 */
package mam.reader.ilibrary.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * Binding for empty (the "no result" view).
 */
public final class EmptyBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  private EmptyBinding(@NonNull View rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static EmptyBinding bind(@NonNull View rootView) {
    return new EmptyBinding(rootView);
  }
}
