/*
 * Holds typed references to a preference header row: a status icon, a title, a summary, and the
 * panel holding the summary, under a LinearLayout root that is also exposed as container. inflate
 * builds the row detached, adds it to the parent only on request, then calls bind. bind casts the
 * root first and then searches for the four children in a fixed order, throwing a
 * NullPointerException that names the first absent id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cisco.im.intune.R;

public final class PrefHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The same object as rootView; bind takes it from the cast root instead of searching for it.
   */
  @NonNull
  public final LinearLayout container;

  @NonNull
  public final ImageView statusIcon;

  @NonNull
  public final TextView summary;

  @NonNull
  public final LinearLayout summaryPanel;

  @NonNull
  public final TextView title;

  private PrefHeaderBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout container,
      @NonNull ImageView statusIcon, @NonNull TextView summary, @NonNull LinearLayout summaryPanel,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.container = container;
    this.statusIcon = statusIcon;
    this.summary = summary;
    this.summaryPanel = summaryPanel;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PrefHeaderBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view so a missing one can be reported by name.
    int id;
    missingId: {
      // The cast runs before any lookup, so a root of another type fails with ClassCastException
      // rather than with the missing-view message.
      LinearLayout container = (LinearLayout) rootView;

      id = R.id.status_icon;
      ImageView statusIcon = ViewBindings.findChildViewById(rootView, id);
      if (statusIcon == null) {
        break missingId;
      }

      id = R.id.summary;
      TextView summary = ViewBindings.findChildViewById(rootView, id);
      if (summary == null) {
        break missingId;
      }

      id = R.id.summary_panel;
      // The summary is searched before its panel, so a layout missing both reports summary.
      LinearLayout summaryPanel = ViewBindings.findChildViewById(rootView, id);
      if (summaryPanel == null) {
        break missingId;
      }

      // This id comes from the androidx.loader library's R class instead of the app's own R, so
      // the layout's title view must use that id.
      id = androidx.loader.R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new PrefHeaderBinding((LinearLayout) rootView, container, statusIcon, summary,
          summaryPanel, title);
    }
    // id holds the failed lookup; for example, if the icon, summary and panel are found but the
    // title is not, the message names the title resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static PrefHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent lets the root take layout params from it; addView below attaches it
    // only on request, which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_pref_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
