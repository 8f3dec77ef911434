/*
 * Builds the tabs from MenuItemFactory in onMAMCreate, then routes every selection through
 * onTabSelected. That method either toggles do-not-disturb or swaps the content fragment and
 * records selectedMenuId. handleIntent runs on first create and on every new intent: it picks the
 * entry, forces the fragment transaction through, then hands the intent to the shown BaseFragment
 * and shows any toast or snackbar text. Only selectedMenuId is saved across recreation; the
 * fragments come back through the fragment manager.
 */
package com.cisco.jabber.app;

import com.cisco.jabber.signin.crosslaunch.CrossLaunchDispatcher;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.menu.DrawerMenuFragment;
import com.cisco.jabber.app.menu.MenuItemFactory;
import com.cisco.jabber.jcf.impresenceservicesmodule.PresenceOption;
import com.cisco.jabber.jcf.impresenceservicesmodule.PresenceOptionVector;
import com.cisco.jabber.jcf.impresenceservicesmodule.PresenceService;
import com.cisco.jabber.jcf.impresenceservicesmodule.PresenceState;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.utils.ChatUtils;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import app.filemessage.ShareFileHelper;
import app.tabs.TabItem;
import app.tabs.TabSelectionListener;

/**
 * The home screen after sign-in: the drawer menu (DrawerMenuFragment) beside the screen of the
 * selected menu entry, under a toolbar whose own avatar (HomeAvatarHolder) opens the drawer and
 * above the tabs of the main menu (MenuItemFactory); the toolbar's search action opens search. The
 * intent may choose the entry (KEY_I_MENU, a menu id) and carry a toast (KEY_S_TOAST) or snackbar
 * (KEY_S_SNACK) text; the whole intent is also handed to the entry's fragment (e.g. TO_CHAT_URI
 * for a chat list).
 */
public class HomeActivity2 extends BaseJabberActivity
        implements TabSelectionListener, BaseFragment.NavigationListener, ToolbarFragment.BackListener {
    static final String KEY_I_MENU = "KEY_I_MENU";
    static final String KEY_S_TOAST = "KEY_S_TOAST";
    static final String KEY_S_SNACK = "KEY_S_SNACK";
    private static final String KEY_SELECTED_MENU = "selected_menu";
    /**
     * The entry with this id toggles presence instead of showing a screen.
     */
    private static final int MENU_ID_DND = 2;

    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private HomeAvatarHolder avatarHolder;
    private BottomNavigationView tabs;
    /**
     * -1 until an entry is shown; a negative value lets handleIntent fall back to the first menu
     * entry.
     */
    private int selectedMenuId = -1;

    /** A share from another app: the chosen contact's chat opens with the shared data to send. */
    private final ActivityResultLauncher<Intent> shareChooser = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // Only a confirmed pick with data opens the chat; the auto-send data is removed
                // from the current intent on every result, a cancel included.
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    ChatUtils.startChatByUri(this, result.getData().getStringExtra("CONTACT_URI"),
                            ShareFileHelper.getAutoSendData(getIntent()));
                }
                ShareFileHelper.removeAutoSendData(getIntent());
            });

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        drawerLayout = findViewById(R.id.drawer_layout);
        toolbar = findViewById(R.id.home_toolbar);
        setSupportActionBar(toolbar);
        tabs = findViewById(R.id.home_tabs);
        // Each entry's menuId becomes the tab's item id, which the listener below and findMenuItem
        // use to map a tab back to its entry.
        for (TabItem item : MenuItemFactory.getInstance().buildMenuItems()) {
            tabs.getMenu().add(Menu.NONE, item.menuId, Menu.NONE, item.titleRes).setIcon(item.iconRes);
        }
        tabs.setOnItemSelectedListener(menuItem -> {
            onTabSelected(findMenuItem(menuItem.getItemId()));
            return true;
        });
        // Started on every create; for a service that is already running, this only delivers
        // another start command.
        startService(new Intent(this, JabberService.class));
        avatarHolder = new HomeAvatarHolder(this);
        avatarHolder.setAvatarClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));

        // After recreation the fragment manager has already restored the drawer, so one is added
        // only when absent; commitNow attaches it before it becomes a drawer listener.
        DrawerMenuFragment drawer = (DrawerMenuFragment) getSupportFragmentManager().findFragmentById(R.id.drawer_menu);
        if (drawer == null) {
            drawer = new DrawerMenuFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.drawer_menu, drawer)
                    .commitNow();
        }
        drawerLayout.addDrawerListener(drawer);

        // On restore the intent is not handled again, so its menu choice, toast and snackbar are
        // not repeated; the content fragment comes back on its own.
        if (savedInstanceState != null) {
            selectedMenuId = savedInstanceState.getInt(KEY_SELECTED_MENU, -1);
        } else {
            handleIntent(getIntent());
        }
        // A link that opened the app before sign-in waits in the dispatcher until the home screen shows.
        CrossLaunchDispatcher.dispatchPending(this, shareChooser::launch);
    }

    @Override
    public void onMAMDestroy() {
        if (avatarHolder != null) {
            avatarHolder.unregisterListeners();
        }
        super.onMAMDestroy();
    }

    @Override
    public void onMAMNewIntent(Intent intent) {
        super.onMAMNewIntent(intent);
        // setIntent comes first, so the share result's getIntent reads this intent's auto-send
        // data.
        setIntent(intent);
        handleIntent(intent);
        CrossLaunchDispatcher.dispatchPending(this, shareChooser::launch);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.home_search) {
            Navigator.showSearch(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_SELECTED_MENU, selectedMenuId);
    }

    private void handleIntent(Intent intent) {
        // Example: without KEY_I_MENU, menuId is -1 and item is null. On first create
        // selectedMenuId is -1, so the first entry shows; on a later new intent the current screen
        // stays.
        int menuId = intent.getIntExtra(KEY_I_MENU, -1);
        // An id missing from the menu also gives null and is treated as no choice.
        TabItem item = menuId == -1 ? null : findMenuItem(menuId);
        if (item == null && selectedMenuId < 0) {
            // Nothing chosen yet: the first entry of the main menu.
            item = findMenuItem(-1);
        }
        if (item != null) {
            onTabSelected(item);
        }

        // The chosen screen is put in place first, so that the intent goes to it.
        getSupportFragmentManager().executePendingTransactions();
        Fragment content = getSupportFragmentManager().findFragmentById(R.id.home_content);
        // Screens that are not BaseFragment never see the intent.
        if (content instanceof BaseFragment) {
            ((BaseFragment) content).deliverIntent(intent);
        }

        String toast = intent.getStringExtra(KEY_S_TOAST);
        if (!TextUtils.isEmpty(toast)) {
            Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
        }
        String snack = intent.getStringExtra(KEY_S_SNACK);
        if (!TextUtils.isEmpty(snack)) {
            Snackbar.make(findViewById(R.id.home_content), snack, Snackbar.LENGTH_SHORT).show();
        }
    }

    /** The main menu entry with the id, or the first entry for -1; null when there is none. */
    private static TabItem findMenuItem(int menuId) {
        // Asks the factory for the list on each lookup rather than keeping a copy.
        List<TabItem> items = MenuItemFactory.getInstance().buildMenuItems();
        for (TabItem item : items) {
            // -1 matches whatever entry comes first; an empty list gives null for every id, and
            // handleIntent then does not call onTabSelected.
            if (menuId == -1 || item.menuId == menuId) {
                return item;
            }
        }
        return null;
    }

    /** A drawer entry or tab was picked: its screen replaces the current one. */
    @Override
    public void onTabSelected(TabItem tab) {
        // The do-not-disturb entry leaves the screen, the checked tab, selectedMenuId and the
        // title untouched.
        if (tab.menuId == MENU_ID_DND) {
            toggleDoNotDisturb();
            return;
        }
        if (tab.fragmentClass == null) {
            return;
        }
        // Keeps the tab highlight in step when the pick came from elsewhere; an entry with no tab
        // gives null.
        MenuItem tabItem = tabs.getMenu().findItem(tab.menuId);
        if (tabItem != null) {
            tabItem.setChecked(true);
        }
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.home_content);
        // Example: tapping the shown tab again with its own fragment in place keeps that fragment
        // and its state. After onNavigate has replaced it with another class, the tab's screen is
        // created anew.
        if (tab.menuId != selectedMenuId || current == null || current.getClass() != tab.fragmentClass) {
            showFragment(tab.fragmentClass, null);
        }
        selectedMenuId = tab.menuId;
        // A non-empty tag wins over titleRes; with neither, the toolbar keeps its previous title.
        if (!TextUtils.isEmpty(tab.tag)) {
            toolbar.setTitle(tab.tag);
        } else if (tab.titleRes != 0) {
            toolbar.setTitle(tab.titleRes);
        }
    }

    /** The drawer's do-not-disturb row: do not disturb, or available again when already set. */
    private void toggleDoNotDisturb() {
        PresenceService presenceService = SFHelper.getPresenceService();
        // Example: from DoNotDisturb the wanted state is Available; from any other state, Away
        // included, it is DoNotDisturb.
        PresenceState wanted = presenceService.getCurrentPresenceOption().getPresence().getState() == PresenceState.DoNotDisturb
                ? PresenceState.Available : PresenceState.DoNotDisturb;
        PresenceOptionVector options = presenceService.getPresenceOptions();
        for (int i = 0; i < options.size(); i++) {
            PresenceOption option = options.get(i);
            // The first non-custom option with that state is applied; with none, presence stays as
            // it is.
            if (option.getPresence().getState() == wanted && !option.getIsCustom()) {
                presenceService.SetCurrentPresenceOption(option);
                return;
            }
        }
    }

    private void showFragment(Class<? extends Fragment> fragmentClass, Bundle args) {
        // Going through the FragmentFactory creates the fragment the same way the fragment manager
        // does when it restores one.
        Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                .instantiate(getClassLoader(), fragmentClass.getName());
        if (args != null) {
            fragment.setArguments(args);
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.home_content, fragment)
                .commitAllowingStateLoss();
    }

    /**
     * A fragment asks to go on: to an activity or to another fragment in place. All null asks for
     * an empty detail pane, which this single-pane screen does not have: the screen stays.
     */
    @Override
    public void onNavigate(Bundle args, Class<? extends Fragment> next, Class<? extends Activity> activityType) {
        // An activity type wins over a fragment class; args become the new activity's extras.
        if (activityType != null) {
            Intent intent = new Intent(this, activityType);
            if (args != null) {
                intent.putExtras(args);
            }
            startActivity(intent);
        } else if (next != null) {
            showFragment(next, args);
        }
    }

    /** The menu button of a screen's toolbar opens the drawer. */
    @Override
    public void onBack(Fragment fragment) {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first; back leaves the screen only when the drawer is shut.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
            return;
        }
        super.onBackPressed();
    }
}
