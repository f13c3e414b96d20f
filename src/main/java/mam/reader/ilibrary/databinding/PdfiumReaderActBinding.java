/*
 * Gives typed access to the views of the pdfium_reader_act layout, so callers avoid repeated view
 * lookups. inflate builds the view tree, adds it to the parent only if asked, and hands the root
 * to bind. bind finds each required child by id in a fixed order and builds the binding, or throws
 * an exception naming the first id it could not find. The root must be a LinearLayout, and it is
 * exposed both through getRoot and as the container field.
 */
package mam.reader.ilibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.chrisbanes.photoview.PhotoView;

import mam.reader.ibalikpapan.R;

public final class PdfiumReaderActBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton activityReaderIbShare;

  @NonNull
  public final LinearLayout bottomBar;

  @NonNull
  public final ImageButton btnBack;

  /**
   * The same object as the root view: bind gets it by casting rootView, not by looking up an id.
   */
  @NonNull
  public final LinearLayout container;

  @NonNull
  public final ImageButton ibBookmark;

  @NonNull
  public final ImageButton ibToc;

  @NonNull
  public final ImageButton ibView;

  /**
   * A PhotoView from the chrisbanes PhotoView library, an ImageView that supports pinch zoom and
   * panning.
   */
  @NonNull
  public final PhotoView imageView;

  @NonNull
  public final ImageButton rpdfReaderIvSearch;

  @NonNull
  public final LinearLayout topBar;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null.
   */
  private PdfiumReaderActBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton activityReaderIbShare, @NonNull LinearLayout bottomBar,
      @NonNull ImageButton btnBack, @NonNull LinearLayout container, @NonNull ImageButton ibBookmark,
      @NonNull ImageButton ibToc, @NonNull ImageButton ibView, @NonNull PhotoView imageView,
      @NonNull ImageButton rpdfReaderIvSearch, @NonNull LinearLayout topBar) {
    this.rootView = rootView;
    this.activityReaderIbShare = activityReaderIbShare;
    this.bottomBar = bottomBar;
    this.btnBack = btnBack;
    this.container = container;
    this.ibBookmark = ibBookmark;
    this.ibToc = ibToc;
    this.ibView = ibView;
    this.imageView = imageView;
    this.rpdfReaderIvSearch = rpdfReaderIvSearch;
    this.topBar = topBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PdfiumReaderActBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent and false means the tree is not attached anywhere, and the root gets
    // no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PdfiumReaderActBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToParent false and adds the view by hand afterwards, because
    // LayoutInflater.inflate returns the parent rather than the layout root when it attaches; bind
    // needs the layout root.
    View root = inflater.inflate(R.layout.pdfium_reader_act, parent, false);
    // If attachToParent is true and parent is null, addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PdfiumReaderActBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each failed lookup breaks out of this labeled block to one shared error path, and id still
    // holds the id that failed; for example, if ibToc is absent, the exception names the ibToc
    // resource.
    missingId: {
      id = R.id.activity_reader_ibShare;
      ImageButton activityReaderIbShare = ViewBindings.findChildViewById(rootView, id);
      if (activityReaderIbShare == null) {
        break missingId;
      }

      id = R.id.bottomBar;
      LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      // No lookup is needed here, and a root that is not a LinearLayout throws ClassCastException
      // at this cast.
      LinearLayout container = (LinearLayout) rootView;

      id = R.id.ibBookmark;
      ImageButton ibBookmark = ViewBindings.findChildViewById(rootView, id);
      if (ibBookmark == null) {
        break missingId;
      }

      id = R.id.ibToc;
      ImageButton ibToc = ViewBindings.findChildViewById(rootView, id);
      if (ibToc == null) {
        break missingId;
      }

      id = R.id.ibView;
      ImageButton ibView = ViewBindings.findChildViewById(rootView, id);
      if (ibView == null) {
        break missingId;
      }

      id = R.id.imageView;
      PhotoView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.rpdf_reader_ivSearch;
      ImageButton rpdfReaderIvSearch = ViewBindings.findChildViewById(rootView, id);
      if (rpdfReaderIvSearch == null) {
        break missingId;
      }

      id = R.id.topBar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      // rootView is passed twice, once as the binding root and once as container.
      return new PdfiumReaderActBinding((LinearLayout) rootView, activityReaderIbShare, bottomBar,
          btnBack, container, ibBookmark, ibToc, ibView, imageView, rpdfReaderIvSearch, topBar);
    }
    // getResourceName turns the numeric id into its package:type/name form, so the message shows
    // which view was missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
