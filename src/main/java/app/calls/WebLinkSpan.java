/*
 * Shows a menu for a web link in text. A tap first makes sure the stored url has an http or https
 * scheme, then marks the span clicked and opens a bottom-sheet menu titled with the url. The menu
 * offers open, copy and forward, each applied to the possibly prefixed url.
 */
package app.calls;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.cisco.im.intune.R;
import com.cisco.jabber.im.chat.TouchableSpan;
import com.cisco.jabber.utils.ClipboardUtils;
import com.cisco.jabber.utils.IntentUtils;
import app.compat.ViewUtils;
import app.teams.share.ForwardHelper;
import app.ui.dialog.BottomSheetMenu;

/**
 * Custom Web Link Span to show menu when a url is selected.
 */

public class WebLinkSpan extends TouchableSpan {
    /**
     * Not final because onClick may rewrite it with an http prefix; the rewritten value is kept
     * for later taps.
     */
    private String url;

    public WebLinkSpan(String url) {
        this.url = url;
    }

    private void showMenu(View view) {
        // The menu is built from the view's context directly, with no Activity lookup as in the
        // other link spans.
        final Context context = view.getContext();

        new BottomSheetMenu.Builder(context)
                .setTitleText(url)
                .addStringItem(R.string.open_link)
                .addStringItem(R.string.copy)
                .addStringItem(R.string.forward)
                .setListener(new BottomSheetMenu.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(int position, @StringRes int itemRes) {
                        switch (itemRes) {
                            case R.string.open_link:
                                IntentUtils.openUrl(view.getContext(), url);
                                break;
                            case R.string.copy:
                                ClipboardUtils.copyToClipboard(context, url);
                                break;
                            case R.string.forward:
                                ForwardHelper.forward(context, url);
                                break;
                        }
                    }
                })
                .build();
    }

    /**
     * Returns whether the given uri is non-empty and has an http or https scheme.
     */
    private boolean isWebUrl(String uri) {
        if(uri.length() <= 0)
            return false;

        Uri tmp = Uri.parse(uri);
        if("http".equalsIgnoreCase(tmp.getScheme()) || "https".equalsIgnoreCase(tmp.getScheme()))
            return true;

        return false;
    }

    @Override
    public void onLongPress(View view) {

    }

    @Override
    public void onClick(@NonNull View view) {
        // Prefix with "http://" unless the scheme is already http or https.
        if (!isWebUrl(url)) {
            url = "http://" + url;
        }

        ViewUtils.markSpanClicked(view);
        showMenu(view);
    }

}
