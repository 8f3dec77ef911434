/*
 * Shows the browser tabs held by BrowserPluginManager in a RecyclerView and lets the user add,
 * edit and bulk-delete them. The add button opens either an add dialog or a limit notice. Tapping
 * a row opens the edit dialog with that tab as its argument. The edit menu item starts selection
 * mode, whose action-mode delete hands the selected tabs to the manager. EventBus events reload
 * the whole list or redraw matching rows. The fragment registers with EventBus in onCreate, but
 * the adapter is only built in onViewCreated, so the handlers must allow a null adapter.
 */
package com.cisco.jabber.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cisco.im.intune.R;
import com.cisco.jabber.app.browserplugin.BrowserPluginItemChangedEvent;
import com.cisco.jabber.app.browserplugin.BrowserPluginRefreshEvent;
import com.cisco.jabber.app.menu.BrowserPluginManager;
import com.cisco.jabber.widget.choice.SelectableAdapter;
import com.cisco.jabber.widget.choice.SelectionModeHelper;
import app.compat.ViewUtils;
import app.compat.AccessibilityUtils;
import app.selection.CheckBoxViewHolder;
import app.tabs.BrowserTabItem;
import app.tabs.TabItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BrowserPluginSettingFragment extends BaseSettingFragment implements SelectableAdapter.SelectionListener<BrowserTabItem> {

  RecyclerView listView;
  Button addButton;
  private BrowserPluginAdapter adapter;
  /**
   * Created when the adapter attaches to the list and removed when it detaches; it keeps the
   * accessibility item count in step with full data-set changes.
   */
  private RecyclerView.AdapterDataObserver dataObserver;
  private boolean tabletLayout;

  /**
   * Notice shown instead of the add dialog once the manager reports the tab limit; its OK button
   * only dismisses it.
   */
  public static class TabExceedDialog extends DialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setMessage(R.string.browser_plugin_custom_tab_exceed_desc)
          .setTitle(R.string.custom_tab)
          .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // do nothing
            }
          });
      return builder.create();
    }

    /**
     * An AlertDialog's buttons exist only after it is shown, so the OK button colour is applied
     * here rather than in onCreateDialog.
     */
    @Override
    public void onStart() {
      super.onStart();

      Dialog dialog = getDialog();

      // Style the button
      if (dialog != null && dialog instanceof AlertDialog) {
        Button okButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setTextColor(getResources().getColor(R.color.browser_plugin_button_color));
      }
    }
  }

  /**
   * Reloads every row from the manager and invalidates the options menu, because whether Edit is
   * visible depends on the current tabs. The adapter is null if this arrives before onViewCreated.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(BrowserPluginRefreshEvent event) {
    if (adapter != null) {
      adapter.reloadItems();
    }
    invalidateMenu();
  }

  /**
   * Redraws only the rows showing the changed URL, without reloading the list from the manager.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(BrowserPluginItemChangedEvent event) {
    if (adapter != null) {
      refreshTabItem(event.getUrl());
    }
  }

  /**
   * Packs the tab as a Parcelable under "custom_tab" so the edit dialog receives it as its
   * arguments.
   */
  private Bundle tabToBundle(BrowserTabItem tabItem) {
    Bundle b = new Bundle();
    b.putParcelable("custom_tab", tabItem);

    return b;
  }

  private void initViews(View view) {
    listView = (RecyclerView) ViewUtils.requireViewByIdOrThrow(view, R.id.browser_plugin_list_view);

    addButton = (Button) ViewUtils.requireViewByIdOrThrow(view, R.id.browser_plugin_add_button);
    addButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showAddTabDialog();
      }
    });
  }

  /**
   * Editing is offered only when a manager exists and it reports at least one unpinned tab.
   */
  private boolean isEditEnabled() {
    BrowserPluginManager manager = BrowserPluginManager.getInstance();
    return manager != null && manager.hasUnpinnedTab();
  }

  /**
   * Scans all rows rather than stopping at the first hit, so every row with an equal URL is
   * redrawn.
   */
  private void refreshTabItem(final String url) {
    for (int i = 0; i < adapter.getItemCount(); i++) {
      BrowserTabItem tabItem = adapter.getItem(i);
      if (tabItem != null && tabItem.getUrl().equals(url)) {
        adapter.notifyItemChanged(i);
      }
    }
  }

  @Override
  public void onSelectionCountChanged(final ActionMode mode, final int count) {
    // Formats the action-mode title from the selected-count string, e.g. a count of 3 fills that
    // string with 3.
    mode.setTitle(getString(R.string.general_selected, count));
  }

  @Override
  public void onSingleSelectionCleared() {
    /**
     * Do nothing.
     */
  }

  /**
   * Hides the add button for the whole of selection mode and gives the delete item to the
   * selection helper.
   */
  @Override
  public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
    getActivity().getMenuInflater().inflate(R.menu.action_mode_browser_plugin_menu, menu);

    if (addButton != null) {
      addButton.setVisibility(View.GONE);
    }

    MenuItem item = menu.findItem(R.id.browser_plugin_tab_delete);
    adapter.getSelectionHelper().addMenuItem(item);
    return true;
  }

  /**
   * Refreshes the title from the current selection size and returns false, since the menu itself
   * is not changed.
   */
  @Override
  public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
    mode.setTitle(getString(R.string.general_selected, adapter.getSelectedItems().size()));
    return false;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_custom_tab, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch(item.getItemId()) {
      case R.id.custom_tab_edit:
        /**
         * When the ActionBar edit item is clicked, enter selection mode on the tab list
         */
        adapter.enterSelectionMode();

        return true;
      default:
        break;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Runs each time the menu is prepared, so after invalidateMenu the Edit item hides as soon as no
   * unpinned tab remains.
   */
  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);

    if (!isEditEnabled()) {
      MenuItem item = menu.findItem(R.id.custom_tab_edit);
      if (item != null) {
        item.setVisible(false);
      }
    }
  }

  /**
   * The selection is copied into a new list before it goes to the manager, so the manager does not
   * hold the adapter's own selection list. Every action item is reported as handled.
   */
  @Override
  public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    if (item.getItemId() == R.id.browser_plugin_tab_delete) {
      List<BrowserTabItem> selectedItems = adapter.getSelectedItems();

      BrowserPluginManager manager = BrowserPluginManager.getInstance();
      if (manager != null) {
        manager.removeTabs(new ArrayList<>(selectedItems));
      }
    }

    return true;
  }

  /**
   * Nothing is shown when no manager instance is available. The limit is checked before opening
   * the add dialog, so the add dialog never opens once the limit is reached.
   */
  void showAddTabDialog() {
    BrowserPluginManager manager = BrowserPluginManager.getInstance();
    FragmentManager fm = getParentFragmentManager();

    if (manager != null) {
      if (manager.isTabLimitReached()) {
        // Show exceed max tab dialog
        new TabExceedDialog().show(fm, "TabExceed");
      } else {
        // Show add tab dialog
        new CustomTabDialogFragment().show(fm, "AddCustom");
      }
    }
  }

  /**
   * Opens the same dialog class as adding, but with the tapped tab as its arguments; a null item
   * is ignored.
   */
  @Override
  public void onItemClicked(View v, BrowserTabItem item) {
    if (item != null) {
      FragmentManager fm = getParentFragmentManager();
      CustomTabDialogFragment tabDialog = new CustomTabDialogFragment();
      tabDialog.setArguments(tabToBundle(item));
      tabDialog.show(fm, "EditCustomDialog");
    }
  }

  /**
   * On tablets a separate title view is attached; on phones only the title text is set.
   */
  @Override
  @Nullable
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.browser_plugin_setting, container, false);
    initViews(view);

    if (isTablet()) {
      attachContentView(inflater.inflate(R.layout.browser_plugin_setting_title_vew, container, false));
    } else {
      setTitleRes(R.string.custom_tab);
    }

    return view;
  }

  /**
   * The adapter loads its items in its constructor. setAdapter attaches it, which registers the
   * accessibility observer. The notifyDataSetChanged that follows then fires that observer, so the
   * initial count is reported.
   */
  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    adapter = new BrowserPluginAdapter(view.getContext());
    adapter.setSelectionListener(this);
    adapter.setSelectionHelper(new SelectionModeHelper(false));
    listView.setAdapter(adapter);
    listView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
    adapter.notifyDataSetChanged();
  }

  @Override
  public void onAttach(@NonNull Activity activity) {
    super.onAttach(activity);

    if (isTablet()) {
      tabletLayout = true;
    }
  }

  /**
   * Ends any active selection so the action mode does not outlive the view; adapter is assumed set
   * by onViewCreated.
   */
  @Override
  public void onDestroyView() {
    super.onDestroyView();
  adapter.finishSelectionMode();
  }

  /**
   * Registration here is paired with unregistration in onDestroy, so events can arrive while there
   * is no view.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    EventBus.getDefault().register(this);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    EventBus.getDefault().unregister(this);
  }

  /**
   * Restores the add button hidden in onCreateActionMode, whether the mode ended by back, delete
   * or finishSelectionMode.
   */
  @Override
  public void onDestroyActionMode(final ActionMode mode) {
    if (addButton != null) {
      addButton.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Rows come straight from the manager's tab list and each is cast to BrowserTabItem, so that
   * list must contain only BrowserTabItem instances.
   */
  private class BrowserPluginAdapter extends SelectableAdapter<BrowserPluginViewHolder, BrowserTabItem> {
    private List<TabItem> items = new ArrayList<>();
    private LayoutInflater inflater;

    BrowserPluginAdapter(Context context) {
      inflater = LayoutInflater.from(context);
      reloadItems();
    }

    /**
     * Return false for any tab item that is admin configured only
     */
    private boolean isTabEnabled(BrowserTabItem item) {
      return item != null && !item.isAdminConfigured();
    }

    @Override
    public int getItemCount() {
      return items.size();
    }

    /**
     * Row ids are taken from each item's hashCode, so items with equal hashes get equal ids.
     */
    @Override
    public long getItemId(int position) {
      return getTabItem(position).hashCode();
    }

    @Override
    protected BrowserTabItem getItem(int position) {
      return (BrowserTabItem) getTabItem(position);
    }

    public TabItem getTabItem(int position) {
      return items.get(position);
    }

    /**
     * Admin-configured tabs are shown disabled before the base class binds the selection state.
     * The icon is loaded with Glide only when a non-empty icon path names an existing file.
     * Otherwise, or while loading, the default custom-tab icon is shown.
     */
    @Override
    public void onBindViewHolder(BrowserPluginViewHolder holder, int position) {
      final BrowserTabItem tabItem = (BrowserTabItem) (items.get(position));
      boolean isEnabled = isTabEnabled(tabItem);

      // Disable admin configured tab item
      holder.itemView.setEnabled(isEnabled);

      super.onBindViewHolder(holder, position);

      holder.title.setText(tabItem.getTooltip());
      final ImageView iv = holder.icon;
      String path = tabItem.getIconFilePath();

      if (!TextUtils.isEmpty(path) && new File(path).exists() == true) {
        final File file = new File(path);
        if (!file.exists()) {
          iv.setImageResource(R.drawable.ic_custom_tab_default);
        } else {
          Uri filePath = Uri.fromFile(file);
          Glide.with(iv)
              .asDrawable()
              .load(filePath)
              .placeholder(R.drawable.ic_custom_tab_default)
              .into(iv);
        }
      } else {
        iv.setImageResource(R.drawable.ic_custom_tab_default);
      }
    }

    @Override
    public BrowserPluginViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return new BrowserPluginViewHolder(inflater.inflate(R.layout.browser_plugin_setting_item, parent, false));
    }

    /**
     * If no manager is available the previous items are kept, but the adapter still notifies a
     * full change.
     */
    void reloadItems() {
      BrowserPluginManager manager = BrowserPluginManager.getInstance();
      if (manager != null) {
        items = manager.getTabs();
      }
      notifyDataSetChanged();
    }

    /**
     * Only onChanged is overridden, so the count is reported after full reloads such as
     * reloadItems. It is not reported after notifyItemChanged calls such as those from
     * refreshTabItem.
     */
    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
      super.onAttachedToRecyclerView(recyclerView);

      dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
          super.onChanged();

          AccessibilityUtils.updateItemCount(
              recyclerView, BrowserPluginAdapter.this.getItemCount());
        }
      };

      registerAdapterDataObserver(dataObserver);
    }

    /**
     * Unregisters the observer stored in the fragment field; the field itself is left set.
     */
    @Override
    public void onDetachedFromRecyclerView(final RecyclerView recyclerView) {
      super.onDetachedFromRecyclerView(recyclerView);

      if (dataObserver != null) {
        unregisterAdapterDataObserver(dataObserver);
      }
    }
  }

  /**
   * Looks up the icon and title views once per holder; requireViewByIdOrThrow throws if the item
   * layout lacks either view.
   */
  static class BrowserPluginViewHolder extends CheckBoxViewHolder {
    ImageView icon;
    TextView title;

    BrowserPluginViewHolder(View itemView) {
      super(itemView);

      icon = (ImageView) ViewUtils.requireViewByIdOrThrow(itemView, R.id.browser_plugin_icon);
      title = (TextView) ViewUtils.requireViewByIdOrThrow(itemView, R.id.browser_plugin_title);
    }
  }
}
