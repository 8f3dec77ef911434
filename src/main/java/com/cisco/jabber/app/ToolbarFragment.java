/*
 * A base fragment for screens with a toolbar. The toolbar navigation icon and an optional separate
 * navigation button both call onNavigationClicked. onNavigationClicked hands the fragment to the
 * hosting activity when that activity implements BackListener. The options menu is turned on
 * unless the screen is large and the layout is multi-column.
 */
package com.cisco.jabber.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.cisco.im.intune.R;

import app.compat.LocaleUtils;
import app.compat.ViewUtils;
import app.startup.BaseFragment;
import app.startup.DynamicUIUtil;

public class ToolbarFragment extends BaseFragment {
  /**
   * Null when the activity does not implement BackListener; navigation clicks then do nothing.
   */
  private BackListener listener;

  protected void onNavigationClicked() {
    if (listener != null) {
      listener.onBack(this);
    }
  }

  /** Lets the fragment handle Back first; false leaves it to the activity. */
  public boolean onBackPressed() {
    return false;
  }

  @RestrictTo(RestrictTo.Scope.SUBCLASSES)
  protected void setupNavButton(View contentView, @IdRes int menuNavButton) {
    // An id not found in the content view leaves everything unchanged.
    View button = contentView.findViewById(menuNavButton);

    if (button != null) {
      // Visible only on tablets where LocaleUtils allows the button; otherwise it is GONE, though
      // its click listener is still set.
      ViewUtils.setVisibleOrGone(button, isTablet() && LocaleUtils.shouldShowNavButton(getContext()));
      button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          onNavigationClicked();

        }
      });
    }
  }

  @RestrictTo(RestrictTo.Scope.SUBCLASSES)
  protected void setupToolbar(Toolbar toolbar) {
    // Replaces any navigation icon the toolbar already has.
    toolbar.setNavigationIcon(R.drawable.ic_bar_menu_24);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onNavigationClicked();
      }
    });
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // requireContext throws if the fragment is not attached.
    Context context = requireContext();
    // The menu is off only when both tests hold. A large single-column screen has a menu, and so
    // does a phone in any layout.
    setHasOptionsMenu(!DynamicUIUtil.isLargeScreen(context) || !DynamicUIUtil.isMultiColumn(this));
  }

  @Override
  public void onAttach(@NonNull Activity activity) {
    super.onAttach(activity);

    if (activity instanceof BackListener) {
      listener = (BackListener) activity;
    }
  }

  public interface BackListener {
    void onBack(Fragment fragment);
  }
}
