/*
 * Binds the views of a layout with a ScrollView root: a RecyclerView of images, a description
 * EditText, a TextInputLayout, screenshot add and hint views, a label and a SwitchCompatView.
 * inflate turns the layout resource into a view tree and passes it to bind. bind checks eight ids
 * one after another and builds the holder only when every one resolves. The first missing id ends
 * the search and is reported by resource name in a NullPointerException.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cisco.im.intune.R;
import com.cisco.jabber.widget.SwitchCompatView;
import com.google.android.material.textfield.TextInputLayout;

public final class SendPrtBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final RecyclerView imageList;

  @NonNull
  public final LinearLayout listHolder;

  @NonNull
  public final TextView problemReportLabel;

  @NonNull
  public final EditText description;

  @NonNull
  public final ImageView screenshotAdd;

  @NonNull
  public final TextView screenshotHint;

  @NonNull
  public final TextInputLayout textContainer;

  /**
   * Found under upload_switch, the last id bind checks, so its absence is reported only when the
   * seven earlier lookups all succeed.
   */
  @NonNull
  public final SwitchCompatView uploadSwitch;

  private SendPrtBinding(@NonNull ScrollView rootView, @NonNull RecyclerView imageList,
      @NonNull LinearLayout listHolder, @NonNull TextView problemReportLabel,
      @NonNull EditText description, @NonNull ImageView screenshotAdd,
      @NonNull TextView screenshotHint, @NonNull TextInputLayout textContainer,
      @NonNull SwitchCompatView uploadSwitch) {
    this.rootView = rootView;
    this.imageList = imageList;
    this.listHolder = listHolder;
    this.problemReportLabel = problemReportLabel;
    this.description = description;
    this.screenshotAdd = screenshotAdd;
    this.screenshotHint = screenshotHint;
    this.textContainer = textContainer;
    this.uploadSwitch = uploadSwitch;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SendPrtBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // parent only provides layout params; attaching happens through addView when attachToParent is
    // true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_send_prt, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SendPrtBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out so its resource name can be reported.
    int id;
    // Each step sets id before its lookup, so the shared variable always names the view currently
    // being searched for.
    missingId: {
      id = R.id.image_list;
      RecyclerView imageList = ViewBindings.findChildViewById(rootView, id);
      if (imageList == null) {
        break missingId;
      }

      id = R.id.list_holder;
      LinearLayout listHolder = ViewBindings.findChildViewById(rootView, id);
      if (listHolder == null) {
        break missingId;
      }

      id = R.id.problem_report_label;
      TextView problemReportLabel = ViewBindings.findChildViewById(rootView, id);
      if (problemReportLabel == null) {
        break missingId;
      }

      id = R.id.prt_description;
      EditText description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.screenshot_add;
      ImageView screenshotAdd = ViewBindings.findChildViewById(rootView, id);
      if (screenshotAdd == null) {
        break missingId;
      }

      id = R.id.select_screenshot_hint;
      TextView screenshotHint = ViewBindings.findChildViewById(rootView, id);
      if (screenshotHint == null) {
        break missingId;
      }

      id = R.id.textContainer;
      TextInputLayout textContainer = ViewBindings.findChildViewById(rootView, id);
      if (textContainer == null) {
        break missingId;
      }

      id = R.id.upload_switch;
      SwitchCompatView uploadSwitch = ViewBindings.findChildViewById(rootView, id);
      if (uploadSwitch == null) {
        break missingId;
      }

      // Reached only when all eight lookups returned views; a root that is not a ScrollView throws
      // ClassCastException here instead.
      return new SendPrtBinding((ScrollView) rootView, imageList, listHolder, problemReportLabel,
          description, screenshotAdd, screenshotHint, textContainer, uploadSwitch);
    }
    // For example, if prt_description is absent, id is R.id.prt_description and the lookups from
    // screenshot_add through upload_switch never run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
