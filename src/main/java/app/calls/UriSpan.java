/*
 * Handles generic URI links in text: a tap marks the span clicked and opens a bottom-sheet menu
 * offering start chat, copy and forward. The menu title is a shortened form produced by
 * extractHost, while every action receives the full stored URI. Links are drawn underlined.
 */
package app.calls;

import android.app.Activity;
import android.net.Uri;
import android.text.TextPaint;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.cisco.im.intune.R;
import com.cisco.jabber.im.chat.TouchableSpan;
import com.cisco.jabber.signin.crosslaunch.CrossLaunchUriHelper;
import com.cisco.jabber.utils.ClipboardUtils;
import app.compat.ActivityFinder;
import app.compat.ViewUtils;
import app.teams.share.ForwardHelper;
import app.ui.dialog.BottomSheetMenu;

/**
 * Custom URI span to handle general types of uri links
 */
public class UriSpan extends TouchableSpan {
    private String uri;

    public UriSpan(String uri) {
        this.uri = uri;
    }

    private void showMenu(View view) {
        final Activity activity = ActivityFinder.findActivity(view);
        new BottomSheetMenu.Builder(activity)
                .setTitleText(extractHost(uri))
                .addStringItem(R.string.start_chat_title)
                .addStringItem(R.string.copy)
                .addStringItem(R.string.forward)
                .setListener(new BottomSheetMenu.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(int position, @StringRes int itemRes) {
                        switch (itemRes) {
                            case R.string.start_chat_title:
                                CrossLaunchUriHelper.launchChatFromUri(activity, Uri.parse(uri));
                                break;
                            case R.string.copy:
                                ClipboardUtils.copyToClipboard(activity, uri);
                                break;
                            case R.string.forward:
                                ForwardHelper.forward(activity, uri);
                                break;
                        }
                    }
                })
                .build();
    }

    private String extractHost(String uri) {
        Uri u = Uri.parse(uri);
        String scheme = u.getScheme();
        if(u.isOpaque()) {
            u = Uri.parse(scheme + "://" + u.getSchemeSpecificPart());
        }
        if(u.getAuthority() != null) {
            return u.getAuthority().trim();
        } else {
            return u.toString();
        }
    }

    @Override
    public void onClick(@NonNull View view) {
        ViewUtils.markSpanClicked(view);
        showMenu(view);
    }

    @Override
    public void onLongPress(View view) {}

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(true);
    }
}
