/*
 * Binds a view tree whose root is a SearchItemStateView, exposing four TextViews and two
 * LinearLayouts. There is no inflate method: bind receives an existing root and looks up six
 * children by id in a fixed order. It constructs the holder only if none is missing.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.search.SearchItemStateView;

public final class SearchItemStateBinding implements ViewBinding {
  @NonNull
  private final SearchItemStateView rootView;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final TextView fuzzyText;

  @NonNull
  public final TextView initialEmptyText;

  @NonNull
  public final LinearLayout initialView;

  @NonNull
  public final TextView needNewSessionText;

  @NonNull
  public final LinearLayout searchingView;

  private SearchItemStateBinding(@NonNull SearchItemStateView rootView, @NonNull TextView emptyText,
      @NonNull TextView fuzzyText, @NonNull TextView initialEmptyText,
      @NonNull LinearLayout initialView, @NonNull TextView needNewSessionText,
      @NonNull LinearLayout searchingView) {
    this.rootView = rootView;
    this.emptyText = emptyText;
    this.fuzzyText = fuzzyText;
    this.initialEmptyText = initialEmptyText;
    this.initialView = initialView;
    this.needNewSessionText = needNewSessionText;
    this.searchingView = searchingView;
  }

  @Override
  @NonNull
  public SearchItemStateView getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchItemStateBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Field names differ from the ids. empty, fuzzy, initial_empty, initial_view,
      // need_new_session and searching map to fields carrying a Text or View suffix.
      id = R.id.empty;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.fuzzy;
      TextView fuzzyText = ViewBindings.findChildViewById(rootView, id);
      if (fuzzyText == null) {
        break missingId;
      }

      id = R.id.initial_empty;
      TextView initialEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (initialEmptyText == null) {
        break missingId;
      }

      id = R.id.initial_view;
      LinearLayout initialView = ViewBindings.findChildViewById(rootView, id);
      if (initialView == null) {
        break missingId;
      }

      id = R.id.need_new_session;
      TextView needNewSessionText = ViewBindings.findChildViewById(rootView, id);
      if (needNewSessionText == null) {
        break missingId;
      }

      id = R.id.searching;
      // searchingView is the last lookup. If several ids are missing, the error names the earliest
      // one in this sequence, starting from empty.
      LinearLayout searchingView = ViewBindings.findChildViewById(rootView, id);
      if (searchingView == null) {
        break missingId;
      }

      // The root is cast to SearchItemStateView. A root of another class fails here with
      // ClassCastException, but only after all six lookups pass.
      return new SearchItemStateBinding((SearchItemStateView) rootView, emptyText, fuzzyText,
          initialEmptyText, initialView, needNewSessionText, searchingView);
    }
    // Reached only through break, with id set to the lookup that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
