/*
 * Base fragment for contact screens that decides what tapping a contact does: open its profile,
 * call it, or start a chat. The choice depends on configuration, the contact type and call mode.
 * Call mode is also used to build the matching accessibility text. While the fragment is started,
 * it is registered with the event dispatcher and watches two contact photo settings; onStop undoes
 * both.
 */
package com.cisco.jabber.contact;

import android.text.TextUtils;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.BaseFragment;
import com.cisco.jabber.contact.profile.ProfileActivity;
import com.cisco.jabber.contact.profile.ProfileFragment;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.utils.ChatUtils;

import events.EventDispatcher;
import app.compat.LocaleUtils;

public class ContactActionFragment extends BaseFragment {

    /**
     * Produces "name,phone,hint", with the hint chosen by isCallMode; a null name or phone is
     * appended as the text "null".
     */
    public static String buildContentDescription(CharSequence name, String phone){
        StringBuilder builder = new StringBuilder();
        builder.append(name).append(',').
                append(phone).append(',');
        if (isCallMode()) {
            builder.append(JabberApplication.getApplication().getString(R.string.contact_list_click_call_content_description));
        } else {
            builder.append(JabberApplication.getApplication().getString(R.string.contact_list_click_chat_content_description));
        }
        return builder.toString();
    }

    /**
     * Call mode holds whenever IM is disabled; otherwise it needs both no desk phone mode and a
     * default action of "Call" in any case. With IM on and desk phone mode on, the result is false
     * whatever the setting.
     */
    public static boolean isCallMode() {
        String clickBehaviour = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().getDefaultContactListAction();
        boolean isDeskPhone = JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().isDeskPhoneMode();
        return !JcfServiceManager.getInstance().getConfigManager().getImDelegate()
                .isImEnabled() || (!isDeskPhone && "Call".equalsIgnoreCase
                (clickBehaviour));
    }

    /**
     * Handles a click on a contact list item: opens the profile, calls the contact
     * or starts a chat, depending on the contact type and the click mode.
     */
    protected void onContactClicked(Contact contact) {
        if (contact == null) {
            return;
        }

        // The profile-only setting overrides every other branch.
        if (JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate().isProfileOnly()) {
            openContactProfile(contact);
        } else if (contact.IsCustomContact()) {
            // A custom contact is called only when it has a phone number list, and gets a chat
            // only when it has a URI and a valid address; in every other case its profile opens.
            if (isCallMode() && contact.getPhoneNumbers() != null) {
                ContactUtils.callContact(getActivity(), contact);
            } else if (!isCallMode() && !TextUtils.isEmpty(contact.getUri()) && ContactUtils.hasValidAddress(contact)) {
                ChatUtils.startChatByUri(getContext(), contact.getUri());
            } else {
                openContactProfile(contact);
            }
        } else {
            // Non-custom contacts are called or chatted with by their URI alone.
            if (isCallMode()) {
                ContactUtils.callContactByUri(getActivity(), contact.getUri());
                // On tablets with a non-default locale, the profile is also opened after the call
                // starts.
                if(isTablet() && !LocaleUtils.isDefaultLocale(getContext())) {
                    openContactProfile(contact);
                }
            }else{
                ChatUtils.startChatByUri(getContext(), contact.getUri());
            }
        }
    }

    public void openContactProfile(Contact contact) {
        navigate(ContactUtils.createProfileBundle(contact), ProfileFragment.class, ProfileActivity.class);
    }

    @Override
    public void onStart() {
        super.onStart();
        EventDispatcher.getDefault().register(this);
        JcfServiceManager.getInstance().getConfigManager().watchConfig("View_Contact_Photo");
        JcfServiceManager.getInstance().getConfigManager().watchConfig("Allow_View_Contact_Photo");
    }

    @Override
    public void onStop() {
        super.onStop();
        JcfServiceManager.getInstance().getConfigManager().unwatchConfig("View_Contact_Photo");
        JcfServiceManager.getInstance().getConfigManager().unwatchConfig("Allow_View_Contact_Photo");
        EventDispatcher.getDefault().unregister(this);
    }
}
