/*
 * Binds the fragment_shelf_loan layout, whose ConstraintLayout root holds plain views, a
 * pull-to-refresh staggered grid view, and two included sub-layouts that are exposed as bindings
 * of their own. inflate creates the layout and calls bind. bind finds each child in a fixed order,
 * and for each of the two included layouts it passes the found view to ProgressBinding.bind or
 * EmptyBinding.bind so that their inner views are resolved as well. A missing view ends binding
 * with an exception that names its ID.
 */
package mam.reader.ilibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.handmark.pulltorefresh.library.PullToRefreshStaggeredGridView;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

public final class FragmentShelfLoanBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout linearLayout2;

  @NonNull
  public final MocoButton shelfOpacBookBtnRegister;

  @NonNull
  public final LinearLayout shelfOpacBookPanelShowWhat;

  @NonNull
  public final MocoTextView shelfOpacBookTvRegister;

  @NonNull
  public final PullToRefreshStaggeredGridView shelfOpacBooksFragmentGridBooks;

  /**
   * Holds the nested binding for the included progress layout rather than a plain View, so its
   * inner views are reached through this object.
   */
  @NonNull
  public final ProgressBinding shelfOpacBooksFragmentProgress;

  @NonNull
  public final MocoTextView shelfOpacBooksFragmentTvLoadingMore;

  /**
   * Also a nested binding, for the empty layout that is included under the tvNoResult ID.
   */
  @NonNull
  public final EmptyBinding shelfOpacBooksFragmentTvNoResult;

  @NonNull
  public final ImageButton shelfOpacBooksIbShowWhat;

  @NonNull
  public final MocoTextView shelfOpacBooksTvShowWhat;

  private FragmentShelfLoanBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout linearLayout2, @NonNull MocoButton shelfOpacBookBtnRegister,
      @NonNull LinearLayout shelfOpacBookPanelShowWhat,
      @NonNull MocoTextView shelfOpacBookTvRegister,
      @NonNull PullToRefreshStaggeredGridView shelfOpacBooksFragmentGridBooks,
      @NonNull ProgressBinding shelfOpacBooksFragmentProgress,
      @NonNull MocoTextView shelfOpacBooksFragmentTvLoadingMore,
      @NonNull EmptyBinding shelfOpacBooksFragmentTvNoResult,
      @NonNull ImageButton shelfOpacBooksIbShowWhat,
      @NonNull MocoTextView shelfOpacBooksTvShowWhat) {
    this.rootView = rootView;
    this.linearLayout2 = linearLayout2;
    this.shelfOpacBookBtnRegister = shelfOpacBookBtnRegister;
    this.shelfOpacBookPanelShowWhat = shelfOpacBookPanelShowWhat;
    this.shelfOpacBookTvRegister = shelfOpacBookTvRegister;
    this.shelfOpacBooksFragmentGridBooks = shelfOpacBooksFragmentGridBooks;
    this.shelfOpacBooksFragmentProgress = shelfOpacBooksFragmentProgress;
    this.shelfOpacBooksFragmentTvLoadingMore = shelfOpacBooksFragmentTvLoadingMore;
    this.shelfOpacBooksFragmentTvNoResult = shelfOpacBooksFragmentTvNoResult;
    this.shelfOpacBooksIbShowWhat = shelfOpacBooksIbShowWhat;
    this.shelfOpacBooksTvShowWhat = shelfOpacBooksTvShowWhat;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without attaching, so the returned root is the layout's own ConstraintLayout; passing
   * attachToParent true with a null parent throws NullPointerException at addView.
   */
  @NonNull
  public static FragmentShelfLoanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_shelf_loan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentShelfLoanBinding bind(@NonNull View rootView) {
    // Each lookup first stores its ID here, so the code after the labeled block can report which
    // view was absent.
    int id;
    missingId: {
      id = R.id.linearLayout2;
      LinearLayout linearLayout2 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout2 == null) {
        break missingId;
      }

      id = R.id.shelf_opacBook_btnRegister;
      MocoButton shelfOpacBookBtnRegister = ViewBindings.findChildViewById(rootView, id);
      if (shelfOpacBookBtnRegister == null) {
        break missingId;
      }

      id = R.id.shelf_opacBook_panelShowWhat;
      LinearLayout shelfOpacBookPanelShowWhat = ViewBindings.findChildViewById(rootView, id);
      if (shelfOpacBookPanelShowWhat == null) {
        break missingId;
      }

      id = R.id.shelf_opacBook_tvRegister;
      MocoTextView shelfOpacBookTvRegister = ViewBindings.findChildViewById(rootView, id);
      if (shelfOpacBookTvRegister == null) {
        break missingId;
      }

      id = R.id.shelf_opacBooks_fragment_gridBooks;
      PullToRefreshStaggeredGridView shelfOpacBooksFragmentGridBooks = ViewBindings.findChildViewById(rootView, id);
      if (shelfOpacBooksFragmentGridBooks == null) {
        break missingId;
      }

      // The included layout's root is fetched as a plain View; its own fields are bound in the
      // next step.
      id = R.id.shelf_opacBooks_fragment_progress;
      View shelfOpacBooksFragmentProgress = ViewBindings.findChildViewById(rootView, id);
      if (shelfOpacBooksFragmentProgress == null) {
        break missingId;
      }
      // Only null lookups break to missingId, so any exception that ProgressBinding.bind throws
      // passes straight out of this method instead of going through the message below.
      ProgressBinding binding_shelfOpacBooksFragmentProgress = ProgressBinding.bind(shelfOpacBooksFragmentProgress);

      id = R.id.shelf_opacBooks_fragment_tvLoadingMore;
      MocoTextView shelfOpacBooksFragmentTvLoadingMore = ViewBindings.findChildViewById(rootView, id);
      if (shelfOpacBooksFragmentTvLoadingMore == null) {
        break missingId;
      }

      id = R.id.shelf_opacBooks_fragment_tvNoResult;
      View shelfOpacBooksFragmentTvNoResult = ViewBindings.findChildViewById(rootView, id);
      if (shelfOpacBooksFragmentTvNoResult == null) {
        break missingId;
      }
      // Called only after the null check above, so this method never passes null to
      // EmptyBinding.bind.
      EmptyBinding binding_shelfOpacBooksFragmentTvNoResult = EmptyBinding.bind(shelfOpacBooksFragmentTvNoResult);

      id = R.id.shelf_opacBooks_ibShowWhat;
      ImageButton shelfOpacBooksIbShowWhat = ViewBindings.findChildViewById(rootView, id);
      if (shelfOpacBooksIbShowWhat == null) {
        break missingId;
      }

      id = R.id.shelf_opacBooks_tvShowWhat;
      MocoTextView shelfOpacBooksTvShowWhat = ViewBindings.findChildViewById(rootView, id);
      if (shelfOpacBooksTvShowWhat == null) {
        break missingId;
      }

      // Passes the two nested bindings, not the raw views, in the constructor's parameter order;
      // the root must be a ConstraintLayout for the cast to succeed.
      return new FragmentShelfLoanBinding((ConstraintLayout) rootView, linearLayout2,
          shelfOpacBookBtnRegister, shelfOpacBookPanelShowWhat, shelfOpacBookTvRegister,
          shelfOpacBooksFragmentGridBooks, binding_shelfOpacBooksFragmentProgress,
          shelfOpacBooksFragmentTvLoadingMore, binding_shelfOpacBooksFragmentTvNoResult,
          shelfOpacBooksIbShowWhat, shelfOpacBooksTvShowWhat);
    }
    // Example: if every view up to tvLoadingMore is found but tvNoResult is not, id is
    // R.id.shelf_opacBooks_fragment_tvNoResult and the message carries that resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
