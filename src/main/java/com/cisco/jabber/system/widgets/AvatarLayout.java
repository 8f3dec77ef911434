/*
 * Frame layout that inflates its own children: an avatar image plus overlays for presence, a
 * team-mode presence mask, out-of-office, blocked and bot state. Sizes come from dimen resources
 * and can be overridden by XML attributes. Every avatar setter also refreshes the block and bot
 * icons. Presence updates branch on ChatUtils.isTeamsMode(): in that mode state is shown through
 * the mask container, and otherwise through the separate presence icon. While attached, the layout
 * listens on EventBus so it can hide the mask when the IMP connection drops, and it rebuilds its
 * content description from the pieces on screen.
 */
package com.cisco.jabber.system.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.fragment.app.Fragment;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.AvatarLoader;
import com.cisco.jabber.im.teams.mode.TeamsBookmarkItem;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.impresenceservicesmodule.ThumbnailInfo;
import com.cisco.jabber.service.lifecycle.IMPConnectionState;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.ContactUtils;
import com.cisco.jabber.utils.ChatUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.chat.ui.ChatItem;
import app.compat.AccessibilityUtils;
import app.compat.ViewUtils;
import com.bumptech.glide.Glide;

public class AvatarLayout extends FrameLayout {
    /**
     * Pixel size used for both width and height of the layout while the avatar is not GONE.
     */
    private int avatarWidth;

    private ImageView avatarView;

    private ImageView presenceView;

    private ImageView teamsPresenceView;
    private ViewGroup teamsPresenceContainer;
    /**
     * When false, presence updates show the presence icon as INVISIBLE instead of VISIBLE.
     */
    private boolean showPresence = true;
    private ViewGroup outOfOfficeContainer;
    private ImageView outOfOfficeView;

    /**
     * Size given to the team-mode presence icon and the out-of-office icon.
     */
    private int presenceWidth, presenceHeight;

    private ImageView contactListBlockContact;
    /**
     * Remembered so setPhotoVisibility can restore the block icon when the avatar becomes visible
     * again.
     */
    private boolean blocked = false;
    /**
     * Cleared by clearAvatarDescription and set by setPhotoVisibility; it decides whether
     * buildContentDescription ends with the avatar label.
     */
    private boolean showContentDescription = true;
    private ImageView botIcon;
    /**
     * Remembered for setPhotoVisibility, in the same way as blocked.
     */
    private boolean botShown = false;
    private boolean largeStyle;

    private boolean smallStyle;

    public AvatarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        avatarWidth = getResources().getDimensionPixelSize(R.dimen.list_avatar_width);
        presenceWidth = getResources().getDimensionPixelSize(R.dimen.presence_width);
        presenceHeight = getResources().getDimensionPixelSize(R.dimen.presence_height);
        // The dimen defaults above must be read first, because setUpAttributes only overrides
        // values the XML actually supplies.
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Attaching to this layout adds the children here, but the fields that point at them are
        // bound only in onFinishInflate, which runs when this view is inflated from XML.
        LayoutInflater.from(context)
                .inflate(R.layout.item_contact_avatar_framelayout, this, true);
        setUpAttributes(attrs);
        AccessibilityUtils.setupAccessibility(this);
    }

    private void updateLayoutSize(boolean changed) {
        // Skips the layout pass unless the avatar moved into or out of GONE, so visibility changes
        // that keep its space cause no relayout.
        if (!changed) {
            return;
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        if (avatarView.getVisibility() != View.GONE) {
            params.width = avatarWidth;
            params.height = avatarWidth;
        } else {
            // With the avatar gone, the layout shrinks to whatever the remaining children need.
            params.width = params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        setLayoutParams(params);
    }

    private void updateOutOfOfficeLayout() {
        // Both the icon and its container must be showing; resizing a hidden icon is skipped.
        if ((outOfOfficeView.getVisibility() != GONE) && (outOfOfficeContainer.getVisibility() != GONE)) {
            ViewGroup.LayoutParams params = outOfOfficeView.getLayoutParams();
            params.height = presenceHeight;
            params.width = presenceWidth;
            outOfOfficeView.setLayoutParams(params);
        }
    }

    private void updateTeamsPresenceLayout() {
        if ((teamsPresenceView.getVisibility() != GONE) && (teamsPresenceContainer.getVisibility() != GONE)) {
            ViewGroup.LayoutParams params = teamsPresenceView.getLayoutParams();
            params.height = presenceHeight;
            params.width = presenceWidth;
            teamsPresenceView.setLayoutParams(params);
        }
    }

    private void showMaskIcon(@DrawableRes int resourceId) {
        // Shared path for every mask state that has an icon: a translucent circular background
        // over the avatar with the given icon on top.
        teamsPresenceContainer.setVisibility(VISIBLE);
        teamsPresenceContainer.setBackground(getResources().getDrawable(R.drawable.circle_mask_subtransparent));
        teamsPresenceView.setVisibility(VISIBLE);
        teamsPresenceView.setImageResource(resourceId);
    }

    private void setMaskPresenceResourceWithState(Contact contact) {
        // Checks run in priority order and the first match wins, so a blocked contact shows the
        // blocked icon whatever its presence. A contact matching none of the states gets no mask.
        if (contact.getBlocked()) {
            showMaskIcon(R.drawable.notification_icon_visible_label);
        } else if (ContactUtils.isActive(contact)) {
            teamsPresenceContainer.setVisibility(VISIBLE);
            // An active contact gets only a dark overlay background, with no icon, sized by
            // smallStyle.
            if (smallStyle) {
                teamsPresenceContainer.setBackground(getResources()
                        .getDrawable(R.drawable.presence_active_dark_overlay_small));
            } else {
                teamsPresenceContainer.setBackground(getResources()
                        .getDrawable(R.drawable.presence_active_dark_overlay));
            }
            teamsPresenceView.setVisibility(GONE);
        } else if (ContactUtils.isOffline(contact)) {
            showMaskIcon(R.drawable.presence_offline_vector);
        } else if (ContactUtils.isDoNotDisturb(contact)) {
            showMaskIcon(R.drawable.presence_dnd_vector);
        } else if (ContactUtils.isPending(contact)) {
            showMaskIcon(R.drawable.presence_pending_vector);
        } else if (ContactUtils.isAway(contact)) {
            showMaskIcon(R.drawable.presence_away_vector);
        } else if (ContactUtils.isBusy(contact)) {
            showMaskIcon(R.drawable.presence_busy_vector);
        } else {
            teamsPresenceContainer.setVisibility(GONE);
        }
    }

    private void setUpAttributes(AttributeSet attributeSet) {
        if (attributeSet == null) {
            return;
        }
        TypedArray typedArray = getContext().obtainStyledAttributes(attributeSet,
                R.styleable.AvatarLayout, 0, 0);
        try {
            // Indexes are positions in R.styleable.AvatarLayout, and each value is read only when
            // the XML sets it.
            if (typedArray.hasValue(0)) {
                avatarWidth = typedArray.getDimensionPixelSize(
                        0,
                        getResources().getDimensionPixelSize(R.dimen.list_avatar_width));
            }
            if (typedArray.hasValue(3)) {
                presenceWidth = typedArray.getDimensionPixelSize(
                        3,
                        getResources().getDimensionPixelSize(R.dimen.presence_width));
            }
            if (typedArray.hasValue(2)) {
                presenceHeight = typedArray.getDimensionPixelSize(
                        2,
                        getResources().getDimensionPixelSize(R.dimen.presence_height));
            }
            if (typedArray.hasValue(1)) {
                smallStyle = typedArray.getBoolean(1, false);
            }
            if (typedArray.hasValue(4)) {
                largeStyle = typedArray.getBoolean(4, false);
            }

        } finally {
            // Recycled in finally so the array is released even if a read throws.
            typedArray.recycle();
        }
    }

    private void setupTeamModePresence(Contact contact) {
        // In team mode the plain presence icon and the block icon are hidden, and state is shown
        // only through the mask container.
        presenceView.setVisibility(View.GONE);
        contactListBlockContact.setVisibility(GONE);

        // With no contact, no presence or no IMP connection, the mask is hidden rather than left
        // showing stale state.
        if (contact == null || contact.getPresence() == null || !ChatUtils.isImpConnected()) {
            Logger.log(Logger.LoggerModule.IM, this, "setupTeamModePresence",
                    "contact or presence instance is null, or imp service disconnected.");
            teamsPresenceContainer.setVisibility(View.GONE);
        } else {
            setMaskPresenceResourceWithState(contact);
            updateTeamsPresenceLayout();
        }
    }

    public String buildContentDescription(Contact contact) {
        // Builds a comma-separated label from the pieces currently shown, in a fixed order. For a
        // visible avatar of a blocked bot this gives the name, the bot label, the blocked label
        // and, when allowed and enabled, the avatar label. A null contact gives an empty string.
        StringBuilder sb = new StringBuilder();
        if (contact != null) {
            if (ViewUtils.isVisible(avatarView)) {
                sb.append(contact.getDisplayName()).append(",");
            }
            if (contact.getIsBot()) {
                sb.append(getContext().getResources().getString(R.string.general_bot)).append(",");
            }
            if (ViewUtils.isVisible(presenceView)) {
                sb.append(ContactUtils.getPresenceDescription(getContext(), contact)).append(",");
            }

            if (ViewUtils.isVisible(outOfOfficeContainer)) {
                sb.append(ContactUtils.getOutOfOfficeMessage(contact.getPresence())).append(",");
            }
            if (contact.getBlocked()) {
                sb.append(getContext().getResources().getString(R.string.imp_chat_p2p_contact_blocked)).append(",");
            }
            if (showContentDescription) {
                if (isEnabled()) {
                    sb.append(getContext().getResources().getString(R.string.avatar));
                }
            }
        }
        return sb.toString();
    }


    public void loadAvatar(Fragment fragment, Contact contact) {
        AvatarLoader.loadContactAvatarForFragment(fragment, avatarView, contact);
        // Refreshing the block and bot icons also resets the content description for a non-null
        // contact.
        updateBlockedState(contact);
        updateBotIcon(contact);
    }

    public void setTeamsAvatar(TeamsBookmarkItem teamsBookmark) {
        if (teamsBookmark == null) {
            return;
        }

        ThumbnailInfo thumbnailInfo = teamsBookmark.getBookmark().getAvatar();
        if (thumbnailInfo != null && thumbnailInfo.getImgInfo() != null) {
            AvatarLoader.showAvatarBytes(avatarView, thumbnailInfo.getImgInfo().getData());
        } else {
            // No thumbnail: clear any pending image load and show the name's initials.
            Glide.with(avatarView).clear(avatarView);
            String teamName = teamsBookmark.getBookmarkName();
            ((AvatarImageView) avatarView).setInitials(ChatUtils.getInitials(teamName),
                    ChatUtils.getInitialsColor(teamName));
            avatarView.setBackgroundColor(ChatUtils.getDefaultAvatarColor());
        }

        // Null hides the block and bot icons, since a team bookmark has no contact behind it.
        updateBlockedState(null);
        updateBotIcon(null);
    }

    public void setImAvatar(ChatItem chatItem) {
        if (chatItem == null) {
            return;
        }

        Glide.with(avatarView).clear(avatarView);
        // Chat items always show initials from their name, never an image.
        String name = chatItem.getName();
        ((AvatarImageView) avatarView).setInitials(ChatUtils.getInitials(name),
                ChatUtils.getInitialsColor(name));
        avatarView.setBackgroundColor(ChatUtils.getDefaultAvatarColor());

        updateBlockedState(null);
        updateBotIcon(null);
    }

    public void setAvatar(Contact contact) {
        AvatarLoader.loadContactAvatar(avatarView, contact);
        updateBlockedState(contact);
        updateBotIcon(contact);
    }

    public void setAvatarWithName(Contact contact, String name) {
        AvatarLoader.loadContactAvatarByName(avatarView, contact, name);
        updateBlockedState(contact);
        updateBotIcon(contact);
    }

    public ImageView getAvatarView() {
        return avatarView;
    }

    public ImageView getPresenceView() {
        return presenceView;
    }

    public void loadAvatarUrl(Fragment fragment, String url) {
        // Only the image changes here; the block, bot and presence overlays keep their current
        // state.
        AvatarLoader.loadAvatarFileForFragment(fragment, avatarView, url);
    }

    public void loadAvatarFromString(String data) {
        AvatarLoader.showAvatarFile(avatarView, data);
    }

    public void setAvatarFromName(String name) {
        // An empty or null name falls back to the add-person icon instead of initials.
        if (!TextUtils.isEmpty(name)) {
            ((AvatarImageView) avatarView).setInitials(ChatUtils.getInitials(name),
                    ChatUtils.getInitialsColor(name));
            avatarView.setBackgroundColor(ChatUtils.getDefaultAvatarColor());
        } else {
            avatarView.setImageResource(R.drawable.ic_person_add);
        }

        updateBlockedState(null);
        updateBotIcon(null);
    }

    public void clearAvatarDescription() {
        // Makes later content descriptions omit the trailing avatar label, and for now sets the
        // description to that label alone.
        showContentDescription = false;
        this.setContentDescription(getContext().getResources().getString(R.string.avatar));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered only while attached, matched by the unregister in onDetachedFromWindow, so a
        // detached layout gets no connection events.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(IMPConnectionState state) {
        // Only hides the mask on disconnect; it shows again on the next presence update, not here.
        if (!ChatUtils.isImpConnected()) {
            teamsPresenceContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        avatarView = (ImageView) findViewById(R.id.contactlist_contact_avater_view);
        contactListBlockContact = (ImageView) findViewById(R.id.contactlist_block_contact);
        outOfOfficeContainer = findViewById(R.id.out_of_office_container);
        presenceView = (ImageView) findViewById(R.id.contact_presence);
        teamsPresenceView = (ImageView) findViewById(R.id.teams_presence);
        teamsPresenceContainer = findViewById(R.id.teams_presence_container);
        outOfOfficeView = (ImageView) findViewById(R.id.contact_out_of_office);

        botIcon = findViewById(R.id.bot_icon);

        // Copies any enabled state set in XML onto the avatar, which draws its disabled overlay
        // from it.
        avatarView.setEnabled(isEnabled());
        if (!isInEditMode()) {
            // Outside the layout editor, the plain presence icon starts hidden in team mode,
            // because that mode uses the mask instead.
            presenceView.setVisibility(ChatUtils.isTeamsMode() ? GONE : VISIBLE);
        }
        updateTeamsPresenceLayout();
        updateOutOfOfficeLayout();
    }

    public void updateBlockedState(Contact contact) {
        // Null clears the flag and hides the icon without touching the content description.
        if (contact == null) {
            blocked = false;
            contactListBlockContact.setVisibility(GONE);
            return;
        }

        blocked = contact.getBlocked();
        contactListBlockContact.setVisibility(blocked ? VISIBLE : GONE);
        setViewContentDescription(contact);
    }

    public void updateBotIcon(Contact contact) {
        // The bot icon appears only for bot contacts in team mode, and largeStyle takes precedence
        // over smallStyle.
        if (contact != null && contact.getIsBot() && ChatUtils.isTeamsMode()) {
            botShown = true;
            if (largeStyle) {
                botIcon.setImageResource(R.drawable.ic_bot_large);
            } else if (smallStyle) {
                botIcon.setImageResource(R.drawable.ic_bot_small);
            } else {
                botIcon.setImageResource(R.drawable.ic_bot_normal);
            }
            botIcon.setVisibility(VISIBLE);
            setViewContentDescription(contact);
        } else {
            botShown = false;
            botIcon.setVisibility(GONE);
        }

    }

    public void updateOutOfOffice(Contact contact) {
        // Blocked contacts never show out-of-office, and an empty message also hides the
        // indicator.
        if (contact == null || contact.getBlocked()) {
            outOfOfficeContainer.setVisibility(GONE);
            return;
        }
        String text = ContactUtils.getOutOfOfficeMessage(contact.getPresence());
        outOfOfficeContainer.setVisibility(text.isEmpty() ? GONE : VISIBLE);
        updateOutOfOfficeLayout();
        setViewContentDescription(contact);
    }

    public void updatePresence(Contact contact) {
        if (ChatUtils.isTeamsMode()) {
            setupTeamModePresence(contact);
        } else {
            // A disabled presence feature removes the icon with GONE, while showPresence false
            // keeps its space with INVISIBLE.
            if (!ContactUtils.isPresenceEnabled()) {
                presenceView.setVisibility(GONE);
            } else {
                presenceView.setVisibility(showPresence ? VISIBLE : INVISIBLE);
            }
            updatePresenceIcon(contact);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // avatarView stays null until onFinishInflate binds it, so earlier calls only change this
        // layout.
        if (avatarView != null) {
            avatarView.setEnabled(enabled);
        }
    }

    public void setImageResource(@DrawableRes final int resID) {
        avatarView.setImageResource(resID);
        // In this case, we do not want to show the block icon.
        contactListBlockContact.setVisibility(GONE);
    }

    public void setNeedShowPresence(boolean value) {
        showPresence = value;
        // Turning presence back on does not show the icon here; it takes effect on the next
        // presence or photo-visibility update.
        if (!showPresence) {
            presenceView.setVisibility(GONE);
        }
    }

    public void setPhotoVisibility(int visibility) {
        // Only re-layout the avatar if visibility become more or less
        boolean layoutChanged = avatarView.getVisibility() != visibility
                && (avatarView.getVisibility() == GONE || visibility == GONE);
        avatarView.setVisibility(visibility);
        // The block and bot icons follow the avatar, coming back only if their remembered flags
        // are set and the avatar counts as visible.
        contactListBlockContact.setVisibility((blocked && ViewUtils.isVisible(avatarView)) ? visibility : GONE);
        botIcon.setVisibility((botShown && ViewUtils.isVisible(avatarView)) ? visibility : GONE);
        // When the avatar becomes VISIBLE outside team mode, the presence icon is shown; otherwise
        // it keeps its current visibility, and showPresence false forces INVISIBLE. Hiding a
        // visible avatar with GONE leaves the presence icon as it is, sets layoutChanged, and
        // switches the layout to WRAP_CONTENT.
        int basePresenceVisibility = visibility != View.VISIBLE || ChatUtils.isTeamsMode()
                ? presenceView.getVisibility() : View.VISIBLE;
        int presencePresenceVisibility = showPresence ? basePresenceVisibility : View.INVISIBLE;
        presenceView.setVisibility(presencePresenceVisibility);
        // A hidden avatar also stops the layout taking clicks and drops the avatar label from
        // later descriptions.
        setClickable(ViewUtils.isVisible(avatarView));
        showContentDescription = ViewUtils.isVisible(avatarView);
        updateLayoutSize(layoutChanged);
        updateTeamsPresenceLayout();
    }

    public void setViewContentDescription(Contact contact) {
        this.setContentDescription(buildContentDescription(contact));
        // The profile-button accessibility text is replaced only when there is a contact to name.
        if (contact != null) {
            AccessibilityUtils.setAccessibilityDescription(this,
                    this.getContext().getString(R.string.others_prifile_button,
                            contact.getDisplayName()));
        }
    }

    public void updatePresenceVisibility(Contact contact, int presenceVisibility) {
        if (ChatUtils.isTeamsMode()) {
            setupTeamModePresence(contact);
        } else {
            // The caller chooses the visibility, but showPresence false still forces INVISIBLE.
            presenceView.setVisibility(showPresence ? presenceVisibility : View.INVISIBLE);
            updatePresenceIcon(contact);
        }
    }

    public void updatePresenceIcon(Contact contact) {
        if (ChatUtils.isTeamsMode()) {
            setupTeamModePresence(contact);
        } else {
            // The icon resource comes from the contact's presence, and the description is rebuilt
            // to match it.
            presenceView.setImageResource(ContactUtils.getPresenceIconRes(contact));
            setViewContentDescription(contact);
        }
    }
}
