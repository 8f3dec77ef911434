/*
 * Holds typed references to a join-conference block: a Button and a TextView under a LinearLayout
 * root. It has no inflate method, so it is bound onto a view that already exists, and bind throws
 * a NullPointerException naming whichever of the two ids it cannot find.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cisco.im.intune.R;

public final class JoinConferenceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button joinConference;

  @NonNull
  public final TextView joinWebex;

  private JoinConferenceBinding(@NonNull LinearLayout rootView, @NonNull Button joinConference,
      @NonNull TextView joinWebex) {
    this.rootView = rootView;
    this.joinConference = joinConference;
    this.joinWebex = joinWebex;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static JoinConferenceBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view so a missing one can be reported by name.
    int id;
    missingId: {
      // The button is checked first, so when both views are missing only join_conference is
      // reported.
      id = R.id.join_conference;
      Button joinConference = ViewBindings.findChildViewById(rootView, id);
      if (joinConference == null) {
        break missingId;
      }

      id = R.id.join_webex;
      TextView joinWebex = ViewBindings.findChildViewById(rootView, id);
      if (joinWebex == null) {
        break missingId;
      }

      return new JoinConferenceBinding((LinearLayout) rootView, joinConference, joinWebex);
    }
    // id holds the failed lookup; for example, if the button is found but join_webex is not, the
    // message names join_webex.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
