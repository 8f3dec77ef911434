/*
 * Wires the floating add button in a contact screen to a bottom-sheet menu of add actions. Each
 * chosen item's string resource id is mapped to the matching Navigator screen or dialog. The
 * button is hidden when configuration marks the contact list read-only. Some menu entries appear
 * only when the directory-add or settings-lock configuration allows them.
 */
package com.cisco.jabber.app;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.cisco.im.intune.R;
import com.cisco.jabber.service.JcfServiceManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.compat.ActivityFinder;
import app.ui.dialog.BottomSheetMenu;

public class ContactAddButton {
  private final FloatingActionButton addButton;

  public ContactAddButton(View contentView) {
    // The content view must contain R.id.contact_add; otherwise findViewById returns null and the
    // next line throws.
    addButton = contentView.findViewById(R.id.contact_add);

    addButton.setOnClickListener(this::showAddMenu);
    // Read once at construction; the click listener stays attached, but the view is GONE.
    if (JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate().isContactListReadOnly()) {
      addButton.setVisibility(View.GONE);
    }
  }

  /**
   * Dispatches on the string resource id rather than on position, because optional items shift
   * positions; Cancel matches no branch and does nothing here.
   */
  private void onMenuItemSelected(View view, int position, int idref) {
    if (idref == R.string.contact_add_menu) {
      openAddContact(view);
    } else if (idref == R.string.contact_add_group) {
      openAddGroup(view);
    } else if (idref == R.string.ad_add_title) {
      openAdAdd(view);
    } else if (idref == R.string.favorite_list_add) {
      openAddFavourite(view);
    }
  }

  private void openAdAdd(View view) {
    Context context = view.getContext();
    Navigator.showAdAdd(context);
  }

  private void openAddContact(View view) {
    Context context = view.getContext();
    Navigator.showAddContact(context);
  }

  private void openAddFavourite(View view) {
    Context context = view.getContext();
    Navigator.showAddFavourite(context);
  }

  private void openAddGroup(View view) {
    // Adding a group shows a dialog, which needs an Activity found from the view instead of a
    // plain Context.
    Activity activity = ActivityFinder.findActivity(view);
    Navigator.showAddGroup(activity, null);
  }

  private void showAddMenu(View anchorView) {
    final Context context = anchorView.getContext();

    // Items are added in order: contact, group, directory (if enabled), favourite (if settings are
    // not locked), then Cancel. With directory add disabled and settings locked, only contact,
    // group and Cancel remain.
    final BottomSheetMenu.Builder builder = new BottomSheetMenu.Builder(context);
    builder.setTitle(R.string.add);
    builder.addItem(R.string.contact_add_menu, R.drawable.ic_contact_add, R.color.text_color_c1);
    builder.addItem(R.string.contact_add_group, R.drawable.ic_group_new, R.color.text_color_c1);
    if (JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate().isDirectoryAddEnabled()) {
      builder.addItem(R.string.ad_add_title, R.drawable.ic_ad_new, R.color.text_color_c1);
    }
    if (!JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isLocked()) {
      builder.addItem(R.string.favorite_list_add, R.drawable.ic_favorite_list_add,
          R.color.text_color_c1);
    }
    builder.setListener((index, idref) ->
        onMenuItemSelected(anchorView, index, idref));
    builder.addItem(R.string.cancel, R.drawable.ic_close, R.color.text_color_c1);
    builder.build();
  }

  public void setFabVisible(boolean visible) {
    // FloatingActionButton show() and hide() animate the change instead of setting visibility
    // directly.
    if (visible) {
      addButton.show();
    } else {
      addButton.hide();
    }
  }
}
