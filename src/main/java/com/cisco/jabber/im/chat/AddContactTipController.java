/*
 * Shows a tip in a one-on-one chat offering to add the other party as a contact, with add and
 * dismiss buttons. showTip decides on each call whether the tip appears. It inflates the stubbed
 * view the first time it passes every check. It hides the tip for read-only contact lists, non-P2P
 * chats, a missing contact, an already dismissed tip or a contact whose details can't be edited.
 * Both buttons carry the contact URI as their tag, and onClick either opens the add-contact screen
 * with it or records the dismissal on the conversation from the last showTip.
 */
package com.cisco.jabber.im.chat;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.contactsearch.AddContactActivity;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.impresenceservicesmodule.IMConversationType;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.contact.profile.ProfileDelegate;
import com.cisco.jabber.service.im.IMConversation;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.JabberUtils;

public class AddContactTipController implements View.OnClickListener {

    /**
     * A ViewStub can be inflated only once, so tipView stays null until the first showTip that
     * passes every check, and is reused afterwards.
     */
    private final ViewStub viewStub;
    private View tipView;
    private TextView tipText;
    private Button dismissButton;
    private Button addContactButton;
    private IMConversation conversation;

    public AddContactTipController(ViewStub viewStub) {
        this.viewStub = viewStub;
    }


    /**
     * Empty or null account IDs are ignored, so a button whose tag holds no URI opens nothing.
     */
    private void addContact(String accountID) {
        if (!TextUtils.isEmpty(accountID)) {
            AddContactActivity.start(tipView.getContext(), accountID);
        }
    }

    /**
     * Acts on the conversation stored by the most recent showTip, which later checks the dismissal
     * through isAddContactTipDismissed.
     */
    private void dismissTip() {
        conversation.dismissAddContactTip();
        tipView.setVisibility(View.GONE);
    }


    public void showTip(IMConversation conversation) {
        if (JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate().isContactListReadOnly()) {
            if (tipView != null) {
                tipView.setVisibility(View.GONE);
            }
            return;
        }
        // When directory add is disabled, the method returns without touching tipView or the
        // stored conversation, so a tip already on screen stays as it was.
        if (!JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate().isDirectoryAddEnabled() || JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate().isContactListReadOnly()) {
            return;
        }

        this.conversation = conversation;

        if (conversation.getType() != IMConversationType.P2P_CHAT) {
            if (tipView != null) {
                tipView.setVisibility(View.GONE);
            }
            return;
        }
        Contact contact = conversation.getContact();

        if (contact == null) {
            if (tipView != null) {
                tipView.setVisibility(View.GONE);
            }
            return;
        }

        ProfileDelegate contactHelper = ProfileDelegate.forContact(contact);

        if (conversation.isAddContactTipDismissed() || !contactHelper.canEditDetails()) {
            if (tipView != null) {
                tipView.setVisibility(View.GONE);
            }
            return;
        }

        if (tipView == null) {
            tipView = viewStub.inflate();
            tipText = (TextView) tipView.findViewById(R.id.add_contact_tip);
            dismissButton = (Button) tipView.findViewById(R.id.tip_dismiss);
            addContactButton = (Button) tipView.findViewById(R.id.tip_add_to_contact);
        } else {
            tipView.setVisibility(View.VISIBLE);
        }

        // The display name is shortened by JabberUtils.truncateForDisplay before it is placed into
        // the tip string resource.
        String displayName = contact.getDisplayName();
        displayName = JabberUtils.truncateForDisplay(displayName);
        displayName = tipView.getContext().getString(R.string.imp_chat_add_contact_tip, displayName);
        tipText.setText(displayName);

        addContactButton.setTag(contact.getUri());
        addContactButton.setOnClickListener(this);

        dismissButton.setTag(contact.getUri());
        dismissButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tip_dismiss:
                dismissTip();
                break;
            case R.id.tip_add_to_contact:
                String accountID = (String) v.getTag();
                addContact(accountID);
                break;
            default:
                break;
        }
    }
}
