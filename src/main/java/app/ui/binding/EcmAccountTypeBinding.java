/*
 * Gives typed access to the views of the ecm_account_type_layout layout: a LinearLayout root,
 * three LinearLayout containers and three TextViews. inflate builds the tree, optionally attaches
 * it, and passes the root to bind. bind finds each child by id in a fixed order. The holder is
 * built only when all six lookups succeed, so its fields are non-null from construction on.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cisco.im.intune.R;

public final class EcmAccountTypeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout accountInfoContainer;

  @NonNull
  public final LinearLayout accountTypeContainer;

  @NonNull
  public final LinearLayout ecmContainer;

  @NonNull
  public final TextView ecmDeleteAccount;

  @NonNull
  public final TextView ecmEmail;

  @NonNull
  public final TextView ecmFullName;

  private EcmAccountTypeBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout accountInfoContainer, @NonNull LinearLayout accountTypeContainer,
      @NonNull LinearLayout ecmContainer, @NonNull TextView ecmDeleteAccount,
      @NonNull TextView ecmEmail, @NonNull TextView ecmFullName) {
    this.rootView = rootView;
    this.accountInfoContainer = accountInfoContainer;
    this.accountTypeContainer = accountTypeContainer;
    this.ecmContainer = ecmContainer;
    this.ecmDeleteAccount = ecmDeleteAccount;
    this.ecmEmail = ecmEmail;
    this.ecmFullName = ecmFullName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EcmAccountTypeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout parameters. Attachment happens below and only on
    // request, and then parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.ecm_account_type_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EcmAccountTypeBinding bind(@NonNull View rootView) {
    int id;
    // A null lookup breaks out of this labeled block with id still holding the id that failed,
    // which skips the constructor.
    missingId: {
      id = R.id.accountInfoContainer;
      LinearLayout accountInfoContainer = ViewBindings.findChildViewById(rootView, id);
      if (accountInfoContainer == null) {
        break missingId;
      }

      id = R.id.accountTypeContainer;
      LinearLayout accountTypeContainer = ViewBindings.findChildViewById(rootView, id);
      if (accountTypeContainer == null) {
        break missingId;
      }

      id = R.id.ecmContainer;
      LinearLayout ecmContainer = ViewBindings.findChildViewById(rootView, id);
      if (ecmContainer == null) {
        break missingId;
      }

      id = R.id.ecmDeleteAccount;
      TextView ecmDeleteAccount = ViewBindings.findChildViewById(rootView, id);
      if (ecmDeleteAccount == null) {
        break missingId;
      }

      id = R.id.ecmEmail;
      TextView ecmEmail = ViewBindings.findChildViewById(rootView, id);
      if (ecmEmail == null) {
        break missingId;
      }

      id = R.id.ecmFullName;
      TextView ecmFullName = ViewBindings.findChildViewById(rootView, id);
      if (ecmFullName == null) {
        break missingId;
      }

      // Assumes the root is a LinearLayout. Any other root type throws ClassCastException here
      // instead of the missing-id error.
      return new EcmAccountTypeBinding((LinearLayout) rootView, accountInfoContainer,
          accountTypeContainer, ecmContainer, ecmDeleteAccount, ecmEmail, ecmFullName);
    }
    // getResourceName gives the full package:type/entry form of the failing id, so the message
    // names the view. For example, the name ends in id/ecmEmail when only that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
