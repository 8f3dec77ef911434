/*
 * Shows one status message under the search results by making the child view whose id matches the
 * chosen state visible and hiding every other child. Each setState call also rebuilds the text of
 * the new-session and empty-result children, turning their trailing phrase into a tappable link:
 * one renews the single sign-on session, the other opens the LDAP settings page.
 */
package com.cisco.jabber.contact.search;

import android.content.Context;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;

import com.cisco.im.intune.R;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.setting.SettingId;
import com.cisco.jabber.setting.SettingsActivity;
import com.cisco.jabber.utils.DeploymentUtils;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.NetworkUtils;

import app.startup.ToastHelper;

import app.compat.ViewUtils;

/**
 * The state view for search item
 */
public class SearchItemStateView extends FrameLayout {
    public SearchItemStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setState(State state) {
        // Children whose ids are not used by any State are hidden too, since only an exact id
        // match stays visible.
        for (int i = 0, count = getChildCount(); i < count; i++) {
            View view = getChildAt(i);
            view.setVisibility(view.getId() == state.id ? View.VISIBLE : View.GONE);

            //Make **New Session** as link
            if (view.getId() == R.id.need_new_session) {
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        // Without a network the renewal is not attempted; a short warning toast is
                        // shown instead.
                        if (NetworkUtils.isNetworkConnectionAvailable()) {
                            JcfServiceManager.getInstance().getLifeCycleManager().renewSSOSession();
                        } else {
                            ToastHelper.makeWarningToastFromResource(getContext(), R.string.no_network_conn_text96, Toast.LENGTH_SHORT).show();
                        }
                    }
                };

                String firstPart = getContext().getString(R.string.directory_search_new_session);
                String secondPart = getContext().getString(R.string.new_session);

                // The text is firstPart, a space, then secondPart, and the link covers secondPart
                // only: with a 10-character firstPart and an 11-character secondPart the text is
                // 22 characters and the span runs from 11 to 22.
                JabberUtils.setClickableSpanText((TextView) view, clickableSpan,
                        firstPart + " " + secondPart,
                        firstPart.length() + 1,
                        (firstPart + secondPart).length() + 1);
            }

            //Make **Update LDAP** as link
            if (view.getId() == R.id.empty) {
                TextView textView = (TextView) ViewUtils.requireViewByIdOrThrow(this, R.id.empty);

                // The link is offered only when LDAP credentials can be edited, are still empty
                // and updating them is not restricted; otherwise the plain no-result message is
                // shown.
                if (JcfServiceManager.getInstance().getContactManager().getContactDelegate().isLdapCredentialsEditable() &&
                        JcfServiceManager.getInstance().getContactManager().getContactDelegate().isCredentialsEmpty() &&
                        !DeploymentUtils.isLdapUpdateRestricted()) {
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View widget) {
                            // Editability is checked again at tap time, since it may have changed
                            // after the text was built.
                            if (JcfServiceManager.getInstance().getContactManager().getContactDelegate().isLdapCredentialsEditable()) {
                                SettingsActivity.start(getContext(), SettingId.ldap_settings);
                            }
                        }
                    };
                    String firstPart = getContext().getString(R.string.ldap_requirement_description);
                    String secondPart = getContext().getString(R.string.update_ldap);

                    JabberUtils.setClickableSpanText(textView, clickableSpan,
                            firstPart + " " + secondPart,
                            firstPart.length() + 1,
                            (firstPart + secondPart).length() + 1);
                } else {
                    textView.setText(R.string.search_item_state_no_result);
                }
            }
        }
    }

    /**
     * Each state names the child view id that setState makes visible.
     */
    public enum State {
        SEARCHING(R.id.searching),
        NEED_NEW_SESSION(R.id.need_new_session),
        EMPTY(R.id.empty),
        FUZZY(R.id.fuzzy),
        INITIAL_VIEW(R.id.initial_view),
        INITIAL_EMPTY(R.id.initial_empty);

        State(@IdRes int id) {
            this.id = id;
        }

        public final @IdRes
        int id;
    }
}
