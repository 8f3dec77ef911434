/*
 * Starts a forward: forward() adds a headless ForwardFragment to the hosting activity, the
 * fragment launches a contact chooser, and when a contact comes back it opens a chat with that
 * contact carrying the message to send automatically. The fragment registers its result launcher
 * in its constructor, reads the message from its arguments and launches in onCreate, and removes
 * itself once any result arrives. Only one ForwardFragment is kept per activity, found by its tag.
 */
package app.teams.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cisco.jabber.im.chat.autosend.ChooseContactActivity;
import com.cisco.jabber.im.chat.autosend.TeamsChooseContactActivity;
import com.cisco.jabber.utils.ChatUtils;

import app.compat.ActivityFinder;
import app.startup.TapjackProtectedActivity;

public class ForwardHelper {
    /**
     * Picks TeamsChooseContactActivity or ChooseContactActivity by ChatUtils.isTeamsMode() and
     * marks the request with auto-send type 0; buildChooseIntentForActivity differs only in taking
     * an Activity and writing type 1.
     */
    public static Intent buildChooseIntent(Fragment fragment) {
        Intent intent;
        if (ChatUtils.isTeamsMode()) {
            intent = new Intent(fragment.getActivity(), TeamsChooseContactActivity.class);
        } else {
            intent = new Intent(fragment.getActivity(), ChooseContactActivity.class);
        }
        // REORDER_TO_FRONT brings an already running chooser of that class forward instead of
        // stacking a second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("KEY_AUTO_SEND_TYPE", 0);
        return intent;
    }

    public static Intent buildChooseIntentForActivity(Activity activity) {
        Intent intent;
        if (ChatUtils.isTeamsMode()) {
            intent = new Intent(activity, TeamsChooseContactActivity.class);
        } else {
            intent = new Intent(activity, ChooseContactActivity.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("KEY_AUTO_SEND_TYPE", 1);
        return intent;
    }

    public static void forward(Context context, String showMessage) {
        showForwardFragment(context, showMessage);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                                                                                     //
    //                                  Private Methods                                                    //
    //                                                                                                     //
    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    private static void showForwardFragment(Context context, String msg) {
        // Any Context is accepted; ActivityFinder resolves the Activity behind it, and anything
        // that is not a TapjackProtectedActivity, null included, lands in the exception branch.
        Activity activity = ActivityFinder.findActivity(context);
        if (activity instanceof TapjackProtectedActivity) {
            FragmentManager fragmentManager = ((TapjackProtectedActivity) activity).getSupportFragmentManager();
            // An earlier ForwardFragment still attached is removed first, so only the newest
            // message is forwarded.
            Fragment fragment = fragmentManager.findFragmentByTag("ForwardFragment");
            if (fragment != null) {
                fragmentManager.beginTransaction()
                        .remove(fragment)
                        .commitAllowingStateLoss();
            }
            fragment = new ForwardFragment();
            Bundle bundle = new Bundle();
            bundle.putString("msg", msg);
            fragment.setArguments(bundle);
            // commitAllowingStateLoss lets this run even after the activity saved its state,
            // accepting that the fragment may be lost if that state is later restored.
            fragmentManager.beginTransaction()
                    .add(fragment, "ForwardFragment")
                    .commitAllowingStateLoss();
        } else {
            throw new UnsupportedOperationException("please make sure your activity extends appcompat Activity, your activity is " + activity);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                                                                                     //
    //                                      Activity Launcher                                              //
    //                                                                                                     //
    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static class ForwardFragment extends Fragment {
        private final ActivityResultLauncher<Intent> launcher;
        private String message;

        @RestrictTo(RestrictTo.Scope.LIBRARY)
        public ForwardFragment() {
            final ForwardFragment self = this;
            // Registering in the constructor meets the AndroidX rule that result launchers be
            // registered before the fragment is created; the callback goes to onContactPicked.
            launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> self.onContactPicked(result));
        }

        /**
         * Acts only on RESULT_OK with a non-null data intent holding CONTACT_URI; every other
         * outcome just removes the fragment below.
         */
        private void onContactPicked(ActivityResult activityResult) {
            if (activityResult.getResultCode() == Activity.RESULT_OK) {
                final Intent data = activityResult.getData();
                if (data != null) {
                    final String contactUri = data.getStringExtra("CONTACT_URI");
                    if (contactUri != null) {
                        Bundle messageExtras = new Bundle();
                        String chatType = data.getStringExtra("CHAT_TYPE");
                        // CHAT_TYPE is copied only when the chooser returned a non-empty value.
                        if (!TextUtils.isEmpty(chatType)) {
                            messageExtras.putString("CHAT_TYPE", chatType);
                        }
                        // The message may be null if the arguments lacked "msg"; it is passed on
                        // as given.
                        messageExtras.putString("AUTO_SEND_MSG", message);
                        ChatUtils.startChatByUri(getContext(), contactUri, messageExtras);
                    }
                }
            }
            //结束完通讯录记得remove掉Fragment
            getParentFragmentManager()
                    .beginTransaction()
                    .remove(this)
                    .commitAllowingStateLoss();
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            //设置保留状态，意味着此Fragment不会随着旋转闪屏等因素导致的Activity销毁而跟着销毁
            setRetainInstance(true);
            // requireArguments throws IllegalStateException when no arguments were set;
            // showForwardFragment always sets them.
            Bundle args = requireArguments();
            message = args.getString("msg");
            // Because the instance is retained, onCreate does not run again after a configuration
            // change, so the chooser is launched once per fragment.
            launcher.launch(ForwardHelper.buildChooseIntent(this));
        }
    }
}
