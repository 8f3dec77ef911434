/*
 * Holds typed references to the views of the ecm_file_sharing_option layout. inflate creates the
 * layout, optionally adds it to a parent, and passes the root to bind. bind looks up each view by
 * id in a fixed order and builds the binding only when all ten are found. The first missing id
 * aborts with a NullPointerException naming it.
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
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.cisco.im.intune.R;

/**
 * References for the sharing options of a cloud file under a LinearLayout root: who the link
 * works for (anyone, the organisation, or those with direct access, each with its check mark) and
 * whether they may edit.
 */
public final class EcmFileSharingOptionBinding implements ViewBinding {
  /**
   * The layout's root, required to be a LinearLayout by the cast in bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView header;

  @NonNull
  public final LinearLayout anyoneOption;

  @NonNull
  public final ImageView anyoneCheck;

  @NonNull
  public final LinearLayout organisationOption;

  @NonNull
  public final ImageView organisationCheck;

  @NonNull
  public final LinearLayout directLinkOption;

  @NonNull
  public final ImageView directLinkCheck;

  /**
   * Typed as plain View, so a view of any type with this id satisfies bind; the same holds for
   * editSectionBottom.
   */
  @NonNull
  public final View editSectionTop;

  @NonNull
  public final SwitchCompat allowEditingSwitch;

  @NonNull
  public final View editSectionBottom;

  private EcmFileSharingOptionBinding(@NonNull LinearLayout rootView,
      @NonNull TextView header,
      @NonNull LinearLayout anyoneOption,
      @NonNull ImageView anyoneCheck,
      @NonNull LinearLayout organisationOption,
      @NonNull ImageView organisationCheck,
      @NonNull LinearLayout directLinkOption,
      @NonNull ImageView directLinkCheck,
      @NonNull View editSectionTop,
      @NonNull SwitchCompat allowEditingSwitch,
      @NonNull View editSectionBottom) {
    this.rootView = rootView;
    this.header = header;
    this.anyoneOption = anyoneOption;
    this.anyoneCheck = anyoneCheck;
    this.organisationOption = organisationOption;
    this.organisationCheck = organisationCheck;
    this.directLinkOption = directLinkOption;
    this.directLinkCheck = directLinkCheck;
    this.editSectionTop = editSectionTop;
    this.allowEditingSwitch = allowEditingSwitch;
    this.editSectionBottom = editSectionBottom;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EcmFileSharingOptionBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root's layout parameters are not applied until it is added
    // somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EcmFileSharingOptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated with attach false, so inflate returns the layout's own root rather than the
    // parent, which is what bind needs.
    View root = inflater.inflate(R.layout.ecm_file_sharing_option, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true, or this throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EcmFileSharingOptionBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id first, and a null result breaks out of the block so the error names that
    // id. Views are checked in this order, so only the first missing one is reported.
    missingId: {
      id = R.id.header;
      TextView header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.anyone_option;
      LinearLayout anyoneOption = ViewBindings.findChildViewById(rootView, id);
      if (anyoneOption == null) {
        break missingId;
      }

      id = R.id.anyone_check;
      ImageView anyoneCheck = ViewBindings.findChildViewById(rootView, id);
      if (anyoneCheck == null) {
        break missingId;
      }

      id = R.id.organisation_option;
      LinearLayout organisationOption = ViewBindings.findChildViewById(rootView, id);
      if (organisationOption == null) {
        break missingId;
      }

      id = R.id.organisation_check;
      ImageView organisationCheck = ViewBindings.findChildViewById(rootView, id);
      if (organisationCheck == null) {
        break missingId;
      }

      id = R.id.direct_link_option;
      LinearLayout directLinkOption = ViewBindings.findChildViewById(rootView, id);
      if (directLinkOption == null) {
        break missingId;
      }

      id = R.id.direct_link_check;
      ImageView directLinkCheck = ViewBindings.findChildViewById(rootView, id);
      if (directLinkCheck == null) {
        break missingId;
      }

      id = R.id.edit_section_top;
      View editSectionTop = ViewBindings.findChildViewById(rootView, id);
      if (editSectionTop == null) {
        break missingId;
      }

      id = R.id.allow_editing_switch;
      SwitchCompat allowEditingSwitch = ViewBindings.findChildViewById(rootView, id);
      if (allowEditingSwitch == null) {
        break missingId;
      }

      // The last required view; reaching the return below means all ten were found.
      id = R.id.edit_section_bottom;
      View editSectionBottom = ViewBindings.findChildViewById(rootView, id);
      if (editSectionBottom == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout.
      return new EcmFileSharingOptionBinding((LinearLayout) rootView, header, anyoneOption, anyoneCheck, organisationOption, organisationCheck, directLinkOption, directLinkCheck, editSectionTop, allowEditingSwitch, editSectionBottom);
    }
    // getResourceName yields the id's package, type and entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
