/*
 * Static helpers that build and start intents for the app's screens, or return them for the caller
 * to start. Each helper chooses flags that decide whether an existing activity instance is reused,
 * brought forward or cleared. Several helpers route through addNewTaskIfNeeded, which adds
 * FLAG_ACTIVITY_NEW_TASK when the context is not an Activity, as Android requires for starts from
 * application or service contexts. Helpers that call startActivity directly without it expect an
 * Activity context.
 */
package com.cisco.jabber.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cisco.jabber.contact.ad.AdAddActivity;
import com.cisco.jabber.contact.contactsearch.AddContactActivity;
import com.cisco.jabber.contact.favorite.AddFavouriteInBuddyListActivity;
import com.cisco.jabber.contact.search.SearchActivity;
import com.cisco.jabber.jcf.systemservicemodule.SystemServiceAuthenticatorIds;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.lifecycle.LifeCycleManager;
import com.cisco.jabber.signin.sso.JabberSSOBrowserActivity;
import com.cisco.jabber.signin.sso.MeetingSSOBrowserActivity;
import com.cisco.jabber.signin.ui.EulaActivity;
import com.cisco.jabber.signin.ui.SignInActivity;
import com.cisco.jabber.signin.ui.WelcomeActivity;
import com.cisco.jabber.telephony.call.callpickup.CallPickupActivity;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.Logger;

import app.group.AddGroupDialog;

public final class Navigator {

  private Navigator() {/* Prevents instantiating */}

  /**
   * SINGLE_TOP is always set, then each extra flag is OR'ed in; an empty varargs array leaves just
   * SINGLE_TOP.
   */
  private static void startActivityWithFlags(Context context, Class<?> cls, int... flags) {
    Intent intent = new Intent(context, cls).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    for (int flag : flags) {
      intent.addFlags(flag);
    }
    addNewTaskIfNeeded(context, intent);
    context.startActivity(intent);
  }

  public static void startJabberLauncher(Context context, int... flags) {
    Logger.info(Logger.LoggerModule.LIFECYCLE, Navigator.class, "startJabberLauncher", null);
    // Caller flags are added on top of the bare launcher intent, which sets no flags of its own.
    Intent intent = createLauncherIntent(context);
    for (int flag : flags) {
      intent.addFlags(flag);
    }
    addNewTaskIfNeeded(context, intent);
    context.startActivity(intent);
  }

  private static void addNewTaskIfNeeded(Context context, Intent intent) {
    if (!(context instanceof Activity)) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
  }

  /**
   * Returns the intent without starting it; the URL travels under KEY_S_URL, the same key
   * showMeetingSso uses.
   */
  public static Intent createMeetingSsoIntent(Activity activity, String sURL) {
    Intent intent = new Intent(activity, MeetingSSOBrowserActivity.class);
    intent.putExtra("KEY_S_URL", sURL);

    addNewTaskIfNeeded(activity, intent);
    return intent;
  }

  public static Intent createHomeIntent(Context context) {
    // Neither starts the activity nor adds NEW_TASK; the caller owns both.
    Intent intent = new Intent(context, HomeActivity2.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

    return intent;

  }

  public static Intent createLauncherIntent(Context context) {
    return new Intent(context, JabberLauncher.class);
  }

  public static void showHome(Context context) {
    // Passes -1 as the menu id, and showHomeWithMenu passes a null toast, so no toast extra is
    // added.
    showHomeWithMenu(context, -1);
  }

  public static void showHomeWithMenu(Context context, int menuId) {
    showHomeWithToast(context, menuId, null);
  }

  public static void showHomeWithSnack(Context context, int menuId, String snack) {
    Intent intent = new Intent(context, HomeActivity2.class);
    // setFlags replaces all flags. REORDER_TO_FRONT moves an existing home instance forward and
    // keeps the activities that were above it.
    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    intent.putExtra("KEY_I_MENU", menuId);
    // TextUtils.isEmpty treats null and "" alike, so neither adds the extra.
    if (!TextUtils.isEmpty(snack)) {
      intent.putExtra("KEY_S_SNACK", snack);
    }

    addNewTaskIfNeeded(context, intent);
    context.startActivity(intent);
  }

  public static void showHomeWithToast(Context context, int menuId, String toast) {
    Intent intent = new Intent(context, HomeActivity2.class);
    // Unlike showHomeWithSnack, CLEAR_TOP finishes the activities above an existing home instance.
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("KEY_I_MENU", menuId);
    if (!TextUtils.isEmpty(toast)) {
      intent.putExtra("KEY_S_TOAST", toast);
    }
    addNewTaskIfNeeded(context, intent);
    context.startActivity(intent);
  }

  public static void showSearch(Context context) {
    Intent intent = new Intent(context, SearchActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

    // There is no addNewTaskIfNeeded here, so the context must be an Activity.
    context.startActivity(intent);
  }

  public static boolean isSigningOut() {
    return JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager().isSigningOut();
  }

  public static boolean isSignedIn() {
    return JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager().isSignedIn();
  }

  public static void showCallPickup(Context context) {

    Intent intent = new Intent(context, CallPickupActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

    context.startActivity(intent);
  }

  static void showAdAdd(Context context) {
    Intent intent = new Intent(context, AdAddActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    context.startActivity(intent);
  }

  public static void showAddContact(Context context) {
    Intent intent = new Intent(context, AddContactActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    context.startActivity(intent);
  }

  public static void showAddFavourite(Context context) {
    Intent intent = new Intent(context, AddFavouriteInBuddyListActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    context.startActivity(intent);
  }

  public static void showAddGroup(Activity activity, Fragment fragment) {
    // Returns early when ChatUtils reports the activity as unavailable, so no dialog is attached
    // to it.
    if (ChatUtils.isActivityUnavailable(activity)) {
      return;
    }

    DialogFragment dialog = new AddGroupDialog();
    // A given fragment's child manager takes precedence. Without one, the activity must be a
    // FragmentActivity, or no dialog is shown.
    if (fragment != null) {
      dialog.show(fragment.getChildFragmentManager(), "AddNewGroup");
    } else if (activity instanceof FragmentActivity) {
      FragmentActivity fa = (FragmentActivity) activity;
      dialog.show(fa.getSupportFragmentManager(), "AddNewGroup");
    }
  }

  static void showEula(Context context) {
    Logger.info(Logger.LoggerModule.LIFECYCLE, Navigator.class, "showEulaScreen", null);
    startActivityReorderedToFront(context, EulaActivity.class);
  }

  public static void showHomeActivity(Context context, int... flags) {
    Logger.info(Logger.LoggerModule.LIFECYCLE, Navigator.class, "showHomeActivity", null);
    // A null or empty flags array falls to the second branch; both branches go through
    // startActivityWithFlags and so get SINGLE_TOP.
    if (flags != null && flags.length > 0) {
      startActivityWithFlags(context, HomeActivity2.class, flags);
    } else {
      startActivityWithFlags(context, HomeActivity2.class);
    }
  }

  public static void showMeetingSso(Context context, String sURL) {
    Intent intent = new Intent(context, MeetingSSOBrowserActivity.class);
    intent.putExtra("KEY_S_URL", sURL);
    addNewTaskIfNeeded(context, intent);
    context.startActivity(intent);
  }

  static void showSignIn(Context context) {
    Logger.info(Logger.LoggerModule.LIFECYCLE, Navigator.class, "showSignInActivity", null);
    // Results in SINGLE_TOP plus REORDER_TO_FRONT.
    startActivityWithFlags(context, SignInActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
  }

  static void showSignInWithIntent(Context context) {
    Logger.info(Logger.LoggerModule.LIFECYCLE, Navigator.class, "showSignInActivityWithIntent", null);
    LifeCycleManager lifeCycleManager = JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager();
    // Takes the authenticator id and error code from the lifecycle manager, and always passes true
    // for sso.
    showSignInWithCredentials(context, lifeCycleManager.getAuthenticatorId(),
        lifeCycleManager.getErrorCode(), true);
  }

  public static void showSignInWithCredentials(Context context, long authId, long errorCode,
                                               boolean sso) {
    Logger.info(Logger.LoggerModule.LIFECYCLE, Navigator.class,
        "showSignInActivityWithCredentialFragment", "authID = %s,isSSO = %s", authId, sso);

    Intent intent = new Intent(context, SignInActivity.class);
    // CLEAR_TASK only takes effect together with NEW_TASK, so both are set regardless of context
    // type, leaving sign-in as the task's only activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    intent.putExtra("KEY_I_AUTH_ID", authId);
    intent.putExtra("KEY_I_ERROR_CODE", errorCode);
    intent.putExtra("KEY_B_SSO", sso);

    addNewTaskIfNeeded(context, intent);
    context.startActivity(intent);
  }

  public static void showSignInWithInputEmail(Context context, long errorCode) {
    Logger.info(Logger.LoggerModule.LIFECYCLE, Navigator.class,
        "showSignInActivityWithInputEmailFragment",
        "errorCode = %s ", errorCode);

    Intent intent = new Intent(context, SignInActivity.class);
    // Same task-clearing flags as the credentials variant, but only the error code is passed.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    intent.putExtra("KEY_I_ERROR_CODE", errorCode);

    addNewTaskIfNeeded(context, intent);
    context.startActivity(intent);
  }

  public static void showJabberSso(Activity activity, String sURL,
                                   SystemServiceAuthenticatorIds ids) {
    Intent intent = new Intent(activity, JabberSSOBrowserActivity.class);
    // setFlags leaves SINGLE_TOP as the only flag. KEY_TYPE is added only for EcmMsAuthenticator,
    // and the activity starts the intent directly.
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.putExtra("KEY_S_URL", sURL);
    if (ids == SystemServiceAuthenticatorIds.EcmMsAuthenticator) {
      intent.putExtra("KEY_TYPE", "AUTH_TYPE_ECM");
    }
    activity.startActivity(intent);
  }

  static void showWelcome(Context context) {
    Logger.info(Logger.LoggerModule.LIFECYCLE, Navigator.class, "showWelcomeScreen", null);
    startActivityReorderedToFront(context, WelcomeActivity.class);
  }

  private static void startActivityReorderedToFront(Context context, Class<?> cls) {
    // Reuses an existing instance by moving it forward rather than creating another one on top.
    Intent intent = new Intent(context, cls).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    addNewTaskIfNeeded(context, intent);
    context.startActivity(intent);
  }

}
