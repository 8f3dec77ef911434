/*
 * Attaches a clickable action to an email address in text. A tap marks the span as clicked on its
 * view, then opens a bottom-sheet menu titled with the address. The menu offers compose, copy and
 * forward, and the chosen item's string resource id selects which helper receives the stored
 * address.
 */
package app.calls;

import android.app.Activity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.cisco.im.intune.R;
import com.cisco.jabber.im.chat.TouchableSpan;
import com.cisco.jabber.utils.ClipboardUtils;
import com.cisco.jabber.utils.IntentUtils;
import app.compat.ActivityFinder;
import app.compat.ViewUtils;
import app.teams.share.ForwardHelper;
import app.ui.dialog.BottomSheetMenu;

/**
 * Custom Email Span to show bottom menu with various options when selected
 */
public class EmailSpan extends TouchableSpan {
    /**
     * Address shown as the menu title and passed unchanged to every menu action.
     */
    private final String address;

    public EmailSpan(String address) {
        this.address = address;
    }

    @Override
    public void onLongPress(View view) {

    }

    private void showMenu(View view) {
        // The menu builder and the action helpers take an Activity, so one is looked up from the
        // tapped view before the menu is built.
        Activity activity = ActivityFinder.findActivity(view);

        new BottomSheetMenu.Builder(activity)
                .setTitleText(address)
                .addStringItem(R.string.send_email)
                .addStringItem(R.string.copy)
                .addStringItem(R.string.forward)
                .setListener(new BottomSheetMenu.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(int position, @StringRes int itemRes) {
                        // Items are matched by string resource id, not by position, so reordering
                        // the add calls above does not change which action runs.
                        switch (itemRes) {
                            case R.string.send_email:
                                IntentUtils.composeEmail(activity, address);
                                break;
                            case R.string.copy:
                                ClipboardUtils.copyToClipboard(activity, address);
                                break;
                            case R.string.forward:
                                ForwardHelper.forward(activity, address);
                                break;
                        }
                    }
                })
                .build();
    }

    @Override
    public void onClick(@NonNull View view) {
        ViewUtils.markSpanClicked(view);
        showMenu(view);
    }


}
