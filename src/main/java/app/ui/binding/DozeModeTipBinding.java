/*
 * Binds the children of a layout whose root is a DozeModeTipLinearLayout. bind looks up four child
 * views by id and, on success, wraps them together with the root. On the first missing id it
 * throws with that id's resource name.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cisco.im.intune.R;
import com.cisco.jabber.setting.DozeModeTipLinearLayout;

public final class DozeModeTipBinding implements ViewBinding {
  @NonNull
  private final DozeModeTipLinearLayout rootView;

  @NonNull
  public final LinearLayout goToSettingLayout;

  /**
   * The same object as the root returned by getRoot: bind fills it with a cast of rootView instead
   * of a lookup, so it can never cause a missing-view error.
   */
  @NonNull
  public final DozeModeTipLinearLayout dozeModeTip;

  @NonNull
  public final LinearLayout accountHintArea;

  @NonNull
  public final ImageView accountHintIcon;

  @NonNull
  public final TextView tipsText;

  private DozeModeTipBinding(@NonNull DozeModeTipLinearLayout rootView,
      @NonNull LinearLayout goToSettingLayout, @NonNull DozeModeTipLinearLayout dozeModeTip,
      @NonNull LinearLayout accountHintArea, @NonNull ImageView accountHintIcon,
      @NonNull TextView tipsText) {
    this.rootView = rootView;
    this.goToSettingLayout = goToSettingLayout;
    this.dozeModeTip = dozeModeTip;
    this.accountHintArea = accountHintArea;
    this.accountHintIcon = accountHintIcon;
    this.tipsText = tipsText;
  }

  @Override
  @NonNull
  public DozeModeTipLinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DozeModeTipBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out so its resource name can be reported.
    int id;
    missingId: {
      id = R.id.doze_mode_go_to_setting;
      LinearLayout goToSettingLayout = ViewBindings.findChildViewById(rootView, id);
      if (goToSettingLayout == null) {
        break missingId;
      }

      // No lookup happens at this step, so no break can occur here; a root of another type throws
      // ClassCastException at this cast, before the last three ids are checked.
      DozeModeTipLinearLayout dozeModeTip = (DozeModeTipLinearLayout) rootView;

      id = R.id.setting_account_hint_area;
      LinearLayout accountHintArea = ViewBindings.findChildViewById(rootView, id);
      if (accountHintArea == null) {
        break missingId;
      }

      id = R.id.setting_account_hint_icon;
      ImageView accountHintIcon = ViewBindings.findChildViewById(rootView, id);
      if (accountHintIcon == null) {
        break missingId;
      }

      id = R.id.tips;
      TextView tipsText = ViewBindings.findChildViewById(rootView, id);
      if (tipsText == null) {
        break missingId;
      }

      return new DozeModeTipBinding((DozeModeTipLinearLayout) rootView, goToSettingLayout,
          dozeModeTip, accountHintArea, accountHintIcon, tipsText);
    }
    // id still holds the id of the lookup that returned null, because each step assigns id before
    // searching.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
