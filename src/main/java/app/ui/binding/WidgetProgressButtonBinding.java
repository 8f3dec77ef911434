/*
 * Binds the widget_progress_button views, a Button, a loading TextView and a ProgressBar, which
 * inflate places directly into the caller's ViewGroup. That parent then serves as the binding's
 * root. bind finds the three children beneath it by id, in the order button, loading_text,
 * progress_spinner.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cisco.im.intune.R;

public final class WidgetProgressButtonBinding implements ViewBinding {
  /**
   * Held as View since the root is the caller's container rather than a view created by the
   * layout.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final Button button;

  @NonNull
  public final TextView loadingText;

  @NonNull
  public final ProgressBar progressSpinner;

  private WidgetProgressButtonBinding(@NonNull View rootView, @NonNull Button button,
      @NonNull TextView loadingText, @NonNull ProgressBar progressSpinner) {
    this.rootView = rootView;
    this.button = button;
    this.loadingText = loadingText;
    this.progressSpinner = progressSpinner;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetProgressButtonBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the inflated views to parent, so parent is what bind
    // searches and what getRoot later returns.
    inflater.inflate(R.layout.widget_progress_button, parent);
    return bind(parent);
  }

  @NonNull
  public static WidgetProgressButtonBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.button;
      Button button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      id = R.id.loading_text;
      TextView loadingText = ViewBindings.findChildViewById(rootView, id);
      if (loadingText == null) {
        break missingId;
      }

      id = R.id.progress_spinner;
      ProgressBar progressSpinner = ViewBindings.findChildViewById(rootView, id);
      if (progressSpinner == null) {
        break missingId;
      }

      // rootView is stored uncast, so any View that contains all three ids can be bound.
      return new WidgetProgressButtonBinding(rootView, button, loadingText, progressSpinner);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
