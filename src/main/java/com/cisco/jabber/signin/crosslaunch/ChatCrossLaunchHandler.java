/*
 * Handles links whose scheme the cross-launch rules count as chat, choosing a chat path by whether
 * the service layer reports ready and then clearing the intent's data. When it is ready, the link
 * is parsed into contacts and a one-to-one chat starts with the link's subject pre-filled, while
 * several contacts produce an error dialog. Before that point, parsing and starting the chat are
 * handed entirely to CrossLaunchUriHelper.launchChatFromUri, which can also open group chats. One
 * lazily created instance is shared, and the rate limit and title come from CrossLaunchRules and a
 * string resource.
 */
package com.cisco.jabber.signin.crosslaunch;

import static com.cisco.jabber.utils.Logger.LoggerModule.IM;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.IntentHandler;
import com.cisco.jabber.utils.Logger;

import app.startup.DialogUtils;

import java.util.List;

class ChatCrossLaunchHandler extends CrossLaunchHandler
{
    private ChatCrossLaunchHandler()
    {
    }

    private static volatile ChatCrossLaunchHandler instance;

    /**
     * Double-checked locking. The volatile field lets the unsynchronized first check see a fully
     * built instance, and the second check inside the lock stops two threads that both saw null
     * from each creating one.
     */
    public static ChatCrossLaunchHandler getInstance()
    {
        if (ChatCrossLaunchHandler.instance == null)
        {
            synchronized (ChatCrossLaunchHandler.class)
            {
                if (ChatCrossLaunchHandler.instance == null)
                {
                    ChatCrossLaunchHandler.instance = new ChatCrossLaunchHandler();
                }
            }
        }
        return ChatCrossLaunchHandler.instance;
    }

    @Override
    protected int getTitleResId()
    {
        return (R.string.cross_launch_chats);
    }

    @Override
    public int[] getRateLimit()
    {
        return CrossLaunchRules.getChatRateLimit();
    }

    @Override
    public boolean matchesIntent(final Intent intent)
    {
        // Reads the scheme of the intent's data, so the intent must carry a data URI when this is
        // asked.
        return CrossLaunchRules.isChatScheme(intent.getData().getScheme());
    }

    @Override
    public boolean isRateLimited()
    {
        // Reports not limited whatever getRateLimit returns.
        return false;
    }

    @Override
    protected void reset()
    {
        super.reset();
    }

    @Override
    public void handleCrossLaunch(final Intent intent, final Activity activity, @Nullable final IntentHandler callback)
    {
        final Uri data = intent.getData();
        Logger.debug(IM, this, "handleCrossLaunch", "intent uri=%s", data);

        // Readiness is read once per call, and it decides how several contacts are treated: as an
        // error dialog on the ready path or as a group chat on the helper path.
        final boolean jcfReady = JcfServiceManager.getInstance().getLifeCycleManager().isServiceReady();
        if (jcfReady)
        {
            // while jcf has been initialized, use cross launch for chat
            openChatForUri(activity, data);
        }
        else
        {
            // before jcf is initialized, parse the uri ourselves to open the chat pane
            CrossLaunchUriHelper.launchChatFromUri(activity, data);
        }
        // Cleared after either path, so once handled the intent no longer carries the link.
        intent.setData(null);
    }

    /**
     * Only a single contact opens a chat on this path, its input pre-filled with the link's subject;
     * several contacts show an error instead of a group chat, and none does nothing.
     */
    private void openChatForUri(final Activity activity, final Uri data)
    {
        // An empty list, from a missing target or no valid address, returns without any dialog or
        // chat.
        final List<String> contacts = CrossLaunchUriHelper.parseContactUris(data);
        if (JabberUtils.isListEmpty(contacts))
        {
            return;
        }

        if (contacts.size() == 1)
        {
            final String contact = contacts.get(0);
            final Bundle extras = new Bundle();
            extras.putString("PRE_INPUT_MESSAGE", CrossLaunchUriHelper.getMessageField(data, "subject"));
            com.cisco.jabber.utils.ChatUtils.startChat(activity, SFHelper.getContactService().FindOrCreateContactByUri(contact), extras);
        }
        else
        {
            showGroupChatError(activity);
        }
    }

    private void showGroupChatError(Activity activity)
    {
        DialogUtils.showMessage(activity, null, activity.getResources().getString(R.string.cannot_start_group_chat_error));
    }
}
