/*
 * Drives the navigation drawer list from a MenuItems model that it owns. Each TabItem's itemType
 * picks a row layout and view holder in onCreateViewHolder, and onBindViewHolder fills that holder
 * from the item. The package-private setters change the model, but the list on screen only changes
 * after refreshItems takes a new snapshot and calls notifyDataSetChanged. Most rows send clicks to
 * the adapter's onClick, which passes the clicked item to the RecyclerItemCallback. The presence
 * and sign-out rows handle their own clicks. Payload binds refresh only the name, avatar or
 * presence of the header row.
 */
package com.cisco.jabber.app.menu;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.SignOutActivity;
import com.cisco.jabber.app.SignOutController;
import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.contact.profile.ProfileActivity;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.FipsUtils;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.presence.PresenceStatusActivity;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.setting.ResetJabberHelper;
import com.cisco.jabber.system.widgets.AvatarLayout;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.DateTimeUtil;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.Logger;

import java.io.File;
import java.util.List;
import java.util.Objects;

import app.startup.BaseActivity;
import com.bumptech.glide.Glide;
import app.ui.RecyclerItemCallback;
import app.tabs.BrowserTabItem;
import app.tabs.TabItem;
import telemetry.TelemetryReporter;
import app.compat.AccessibilityUtils;
import app.compat.ActivityFinder;
import app.compat.ViewUtils;

/**
 * Acts as the click listener for the feature, status, account, do-not-disturb and custom-tab rows,
 * so all of those clicks go to the single onClick below.
 */
class MenuAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    private final RecyclerItemCallback<TabItem> clickListener;
    /**
     * Built with the no-argument constructor, so the model uses the full (non-compact) enabled id
     * set.
     */
    private final MenuItems model = new MenuItems();
    /**
     * A snapshot list. Its TabItem objects are shared with the model, so field setters change them
     * in place. Changes to visibility or to plugin tabs appear only after refreshItems replaces
     * this list.
     */
    private List<TabItem> items = model.getItems();

    MenuAdapter(RecyclerItemCallback<TabItem> clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public long getItemId(int position) {
        // Returns the menu id constant, not the position, so an id follows its item when rows are
        // hidden or plugin tabs are inserted.
        return items.get(position).menuId;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The type codes are 0 for presence, 1 for a feature, 2 for a group header, 3 for an
        // account, 4 for a custom tab, 5 for do-not-disturb, 6 for sign-out and 8 for a feature
        // with a status line.
        return getItem(position).itemType;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TabItem item = getItem(position);
        int type = getItemViewType(position);

        // Each case must match the holder class that onCreateViewHolder made for the same code, or
        // the cast fails. Type 5 has nothing to bind and falls to default.
        switch (type) {
            case 0:
                ((PresenceViewHolder) holder).bindAll();
                break;
            case 1:
                ((FeatureViewHolder) holder).bind(item);
                break;
            case 8:
                ((FeatureStatusViewHolder) holder).bind(item);
                break;
            case 3:
                ((AccountViewHolder) holder).bind(item);
                break;
            case 6:
                ((SignOutViewHolder) holder).bindData();
                break;
            case 2:
                ((GroupViewHolder) holder).bindFipsState();
                break;
            // Items with type 4 must be BrowserTabItem instances. Plugin tabs come from
            // BrowserPluginManager.
            case 4:
                ((CustomTabViewHolder) holder).bind((BrowserTabItem) item);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List payloads) {
        // With no payloads this falls back to a full bind. With payloads, each known payload
        // string triggers one partial update, and other strings are ignored.
        if (JabberUtils.isListEmpty(payloads)) {
            onBindViewHolder(holder, position);
        } else {
            for (Object o : payloads) {
                if (Objects.equals(o, MenuItems.PAYLOAD_NAME)) {
                    // Only the presence header understands these payloads. Any other holder that
                    // gets one is left unchanged.
                    if (holder instanceof PresenceViewHolder) {
                        ((PresenceViewHolder)holder).bindName();
                    }
                } else if (Objects.equals(o, MenuItems.PAYLOAD_AVATAR)) {
                    if (holder instanceof PresenceViewHolder) {
                        ((PresenceViewHolder)holder).bindAvatar();
                    }
                } else if (Objects.equals(o, MenuItems.PAYLOAD_PRESENCE)) {
                    if (holder instanceof PresenceViewHolder) {
                        ((PresenceViewHolder)holder).bindPresence();
                    }
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Rows that handle their own clicks (presence, sign-out) and rows that take no clicks
        // (group header) are not given the adapter as a listener.
        switch (viewType) {
            case 0:
                return new PresenceViewHolder(inflater.inflate(R.layout.action_bar_my_presence, parent, false));
            case 1:
                return new FeatureViewHolder(
                        inflater.inflate(R.layout.item_nav_feature_full, parent, false), this);
            case 8:
                return new FeatureStatusViewHolder(
                        inflater.inflate(R.layout.item_nav_feature_status, parent, false), this);
            case 3:
                return new AccountViewHolder(
                        inflater.inflate(R.layout.item_nav_account, parent, false), this);
            case 5:
                return new DndViewHolder(
                        inflater.inflate(R.layout.item_dnd, parent, false), this);
            case 6:
                return new SignOutViewHolder(
                        inflater.inflate(R.layout.item_sign_out, parent, false));
            case 2:
                return new GroupViewHolder(
                        inflater.inflate(R.layout.item_nav_group, parent, false));
            case 4:
                return new CustomTabViewHolder(
                        inflater.inflate(R.layout.item_nav_custom_tab_full, parent, false), this);
            default:
                return null;
        }
    }

    @Override
    public void onClick(View view) {
        // The clicked view has to be a direct child of the RecyclerView, because
        // getChildViewHolder only accepts such children.
        RecyclerView recyclerView = (RecyclerView) view.getParent();
        RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(view);
        // The position can be out of range, for example NO_POSITION (-1) while a layout change is
        // pending. The bounds check drops such clicks instead of throwing.
        int position = viewHolder.getAdapterPosition();
        if (position >= 0 && position < getItemCount()) {
            clickListener.onItemAction(recyclerView, viewHolder, getItem(position));
        }
    }

    public TabItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Caps the text at "99+". A count of 150 shows "99+", a count of 7 shows "7", and a count of 0
     * or less hides the badge. The content description always uses the real count.
     */
    private static void bindBadge(TabItem item, TextView badge) {
        if (item.getBadgeCount() > 0) {
            String count = item.getBadgeCount() > 99 ? "99+"
                    : String.valueOf(item.getBadgeCount());
            badge.setVisibility(View.VISIBLE);
            badge.setText(count);
            badge.setBackgroundResource(R.drawable.message_count_background);
            badge.setContentDescription(JabberUtils.getNewMessageLabel(item.getBadgeCount()));
        } else {
            badge.setVisibility(View.GONE);
        }
    }

    /**
     * The selected id is stored in the model. Callers read it to tell which row is current.
     */
    int getSelectedId() {
        return model.getSelectedId();
    }

    boolean isItemEnabled(int id) {
        return model.isEnabled(id);
    }

    void setItemIconAndTitle(int id, int icon, String title) {
        model.setItemIconAndTitle(id, icon, title);
    }

    void setItemTitle(int id, String title) {
        model.setItemTitle(id, title);
    }

    void setItemSecondaryTitle(int id, int titleRes) {
        model.setItemSecondaryTitle(id, titleRes);
    }

    void setItemIcon(int id, int icon) {
        model.setItemIcon(id, icon);
    }

    /**
     * Sets the badge count shown by bindBadge. Like the other setters, it only reaches the screen
     * on the next bind.
     */
    void setItemStatus(int id, int count) {
        model.setItemStatus(id, count);
    }

    /**
     * Only filters rows when the model's getItems runs, so refreshItems must follow for a hidden
     * row to disappear.
     */
    void setItemVisible(int id, boolean visible) {
        model.setItemVisible(id, visible);
    }

    void selectItem(int id) {
        model.selectItem(id);
    }

    /**
     * The model stores this flag in the settings row's visible field, which FeatureViewHolder
     * reads as an alert flag.
     */
    void setSettingsFlag(boolean flag) {
        model.setSettingsFlag(flag);
    }

    /**
     * Takes a new list that applies the current visibility map and plugin tabs, then redraws every
     * row, because this adapter reports no finer-grained changes.
     */
    void refreshItems() {
        items = model.getItems();
        this.notifyDataSetChanged();
    }

    /**
     * The header row for the signed-in user. Every bind reads ContactUtils.getCurrentContact
     * again, and each bind method does nothing while there is no current contact.
     */
    private static class PresenceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final AvatarLayout avatar;
        private final TextView name;
        private final TextView presenceText;
        private final TextView outOfOffice;
        private final ImageView presenceImage;

        PresenceViewHolder(View itemView) {
            super(itemView);
            avatar = (AvatarLayout) ViewUtils.requireViewByIdOrThrow(itemView, R.id.self_avatar);
            avatar.setContentDescription(itemView.getResources().getString(R.string.my_prifile_button));
            // The avatar is the "my profile" button; the rest of the row opens the presence picker.
            avatar.setOnClickListener(v -> ProfileActivity.start(ActivityFinder.findActivity(v.getContext()), ContactUtils.getCurrentContact(), v));
            name = (TextView) ViewUtils.requireViewByIdOrThrow(itemView, R.id.contact_name_text);
            presenceText = (TextView) ViewUtils.requireViewByIdOrThrow(itemView, R.id.presence_text);
            outOfOffice = (TextView) ViewUtils.requireViewByIdOrThrow(itemView, R.id.out_of_office);
            presenceImage = (ImageView) ViewUtils.requireViewByIdOrThrow(itemView, R.id.contact_presence_image_view);

            ViewGroup container = (ViewGroup) ViewUtils.requireViewByIdOrThrow(itemView, R.id.self_view_container);
            // Pads the top by the status bar height so the header content starts below the system
            // status bar.
            container.setPadding(0, ViewUtils.getStatusBarHeight(itemView.getContext()), 0, 0);

            itemView.setOnClickListener(this);
        }

        /**
         * Set out of office.
         */
        private void showOutOfOffice(String outOfOfficeStr) {
            Logger.log(Logger.LoggerModule.JABBER, this, "showSelfOutOfOffice", "out of office string = " + outOfOfficeStr);
            // A null or empty message hides the line completely, so it takes no space.
            if (TextUtils.isEmpty(outOfOfficeStr)) {
                outOfOffice.setVisibility(View.GONE);
            } else {
                outOfOffice.setVisibility(View.VISIBLE);
                outOfOffice.setText(outOfOfficeStr);
            }
        }

        void bindPresence() {
            Contact contact = ContactUtils.getCurrentContact();
            if (contact == null) {
                return;
            }

            // The avatar's own presence indicator is turned off because presenceImage shows
            // presence separately in this row.
            avatar.setNeedShowPresence(false);
            avatar.updatePresence(contact);
            avatar.updateOutOfOffice(contact);

            // The status text is hidden whenever presence is disabled. The presence icon is also
            // hidden when isTeamsMode is true.
            if (!com.cisco.jabber.utils.ContactUtils.isPresenceEnabled()) {
                presenceText.setVisibility(View.GONE);
            } else {
                presenceText.setVisibility(View.VISIBLE);
            }

            if (!com.cisco.jabber.utils.ContactUtils.isPresenceEnabled() ||
                    ChatUtils.isTeamsMode()) {
                presenceImage.setVisibility(View.GONE);
            } else {
                presenceImage.setVisibility(View.VISIBLE);
                presenceImage.setImageResource(com.cisco.jabber.utils.ContactUtils.getPresenceIconRes(contact));
            }

            // When status messages are disabled, the text is cleared to "", so a recycled view
            // cannot keep a stale status.
            if (com.cisco.jabber.utils.ContactUtils.isStatusMessageEnabled()) {
                presenceText.setText(com.cisco.jabber.utils.ContactUtils.getStatusText(itemView.getContext(), contact));
            } else {
                presenceText.setText("");
            }

            showOutOfOffice(com.cisco.jabber.utils.ContactUtils.getOutOfOfficeMessage(contact.getPresence()));
        }

        /**
         * Used for a full bind. The payload path calls each part on its own.
         */
        void bindAll() {
            bindName();
            bindAvatar();
            bindPresence();
        }

        void bindAvatar() {
            Contact contact = ContactUtils.getCurrentContact();
            if (contact == null) {
                return;
            }
            avatar.setAvatar(contact);
        }

        void bindName() {
            Contact contact = ContactUtils.getCurrentContact();
            if (contact == null) {
                return;
            }
            name.setText(contact.getDisplayName());
        }

        @Override
        public void onClick(View v) {
            // Full mode needs all three conditions: presence is enabled, phone-only mode is off,
            // and isTeamsMode is false. Only then does a row tap open the presence status screen.
            // Otherwise the tap opens the user's own profile, the same screen the avatar opens.
            boolean phoneOnlyMode = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isPhoneOnlyMode();
            boolean isFullMode = com.cisco.jabber.utils.ContactUtils.isPresenceEnabled() && !phoneOnlyMode && !ChatUtils.isTeamsMode();

            Activity activity;
            if (isFullMode) {
                activity = ActivityFinder.findActivity(itemView.getContext());
                // findActivity may return null, and in that case the tap does nothing.
                if (activity != null) {
                    PresenceStatusActivity.start(activity);
                }
            } else {
                activity = ActivityFinder.findActivity(itemView.getContext());
                if (activity != null) {
                    ProfileActivity.start(activity, ContactUtils.getCurrentContact(), null);
                }
            }
        }
    }

    private static class FeatureViewHolder extends RecyclerView.ViewHolder {

        private ImageView icon;
        private TextView title;
        private TextView count;
        private TextView dayLabel;

        FeatureViewHolder(View itemView, View.OnClickListener clickListener) {
            super(itemView);
            icon = itemView.findViewById(R.id.menu_item_icon_iv);
            title = itemView.findViewById(R.id.menu_item_title_tv);
            dayLabel = itemView.findViewById(R.id.calendar_day);
            count = itemView.findViewById(R.id.menu_item_count_tv);
            itemView.setOnClickListener(clickListener);
        }

        /**
         * Binds the icon, the title and the count view. The count view shows either an alert
         * marker or the badge number.
         */
        public void bind(TabItem item) {
            icon.setImageResource(item.iconRes);
            title.setText(item.titleRes);
            // Only the meetings icon gets the calendar day label, which is filled with today's day
            // of the month.
            if (item.iconRes == R.drawable.ic_meetings) {
                dayLabel.setVisibility(View.VISIBLE);
                dayLabel.setText(DateTimeUtil.getDayOfMonth());
            } else {
                dayLabel.setVisibility(View.GONE);
            }
            // The enabled and visible fields act as alert flags here. If either one is set, the
            // count view shows an alert icon instead of a number, and secondaryTitleRes must be a
            // valid string resource.
            if (item.enabled || item.visible) {
                count.setVisibility(View.VISIBLE);
                count.setText("");
                count.setBackgroundResource(R.drawable.ic_status_alert);
                // Builds the spoken description from the secondary title and the active alerts.
                // With both flags set it reads "S,A,B". With only visible set it reads "S,,B",
                // because the comma after the secondary title is always added.
                StringBuilder sb = new StringBuilder(itemView.getResources().getString(item.secondaryTitleRes));
                sb.append(',');
                if (item.enabled) {
                    sb.append(itemView.getResources().getString(R.string.menu_setting_alert_acc));
                }
                if (item.visible) {
                    sb.append(',');
                    sb.append(itemView.getResources().getString(R.string.ignore_battery_optimization_warning_accessibility));
                }
                itemView.setContentDescription(sb.toString());
            } else {
                // With no alert, the normal badge is shown, and the row's description is cleared
                // so a recycled row does not keep alert text.
                bindBadge(item, count);
                itemView.setContentDescription("");
            }
        }
    }

    private static class FeatureStatusViewHolder extends FeatureViewHolder {

        private TextView info;

        FeatureStatusViewHolder(View itemView, View.OnClickListener clickListener) {
            super(itemView, clickListener);
            info = itemView.findViewById(R.id.menu_item_feature_info);
        }

        /**
         * Adds the info line, which shows the item's tag text and is hidden when the tag is null
         * or empty.
         */
        @Override
        public void bind(TabItem item) {
            super.bind(item);
            if (TextUtils.isEmpty(item.tag)) {
                info.setVisibility(View.GONE);
            } else {
                info.setVisibility(View.VISIBLE);
                info.setText(item.tag);
            }
        }
    }

    private static class CustomTabViewHolder extends RecyclerView.ViewHolder {

        private ImageView icon;
        private TextView title;
        private TextView count;

        CustomTabViewHolder(View itemView, View.OnClickListener clickListener) {
            super(itemView);
            icon = itemView.findViewById(R.id.menu_item_icon_iv);
            title = itemView.findViewById(R.id.menu_item_title_tv);
            count = itemView.findViewById(R.id.menu_item_count_tv);
            itemView.setOnClickListener(clickListener);
        }

        /**
         * Hides the count view first. bindBadge then shows it again only when the tab has a
         * positive badge count.
         */
        public void bind(BrowserTabItem item) {
            count.findViewById(R.id.menu_item_count_tv).setVisibility(View.GONE);

            String path = item.getIconFilePath();
            // Falls back to the default icon when no path is set or the file does not exist.
            // Otherwise Glide loads the local file URI and shows the default icon as a placeholder
            // while it loads.
            if (TextUtils.isEmpty(path)) {
                icon.setImageResource(R.drawable.ic_custom_tab_default);
            } else {
                File file = new File(path);
                if (file.exists()) {
                    Uri iconURI = Uri.fromFile(file);
                    Glide.with(icon)
                            .asDrawable()
                            .load(iconURI)
                            .placeholder(R.drawable.ic_custom_tab_default)
                            .into(icon);
                } else {
                    icon.setImageResource(R.drawable.ic_custom_tab_default);
                }
            }

            // The row title comes from the tab's tooltip text, not from a string resource.
            title.setText(item.getTooltip());

            bindBadge(item, count);
        }
    }

    /**
     * Shows one account's connection state through its icon, with an optional info line taken from
     * the tag.
     */
    private static class AccountViewHolder extends RecyclerView.ViewHolder {

        private ImageView icon;
        private TextView title;
        private TextView info;

        AccountViewHolder(View itemView, View.OnClickListener clickListener) {
            super(itemView);
            icon = itemView.findViewById(R.id.menu_item_account_icon);
            title = itemView.findViewById(R.id.menu_item_account_type);
            info = itemView.findViewById(R.id.menu_item_account_info);
            itemView.setOnClickListener(clickListener);
        }

        public void bind(TabItem item) {
            // The connecting icon spins about its own center, one full turn every 1000 ms, with no
            // end. Linear interpolation keeps the speed constant.
            if (item.iconRes == R.drawable.ic_status_connecting) {
                // Spinning icon while the account is connecting
                Animation rotate = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                rotate.setInterpolator(new LinearInterpolator());
                rotate.setRepeatCount(Animation.INFINITE);
                rotate.setDuration(1000);
                icon.setImageResource(item.iconRes);
                icon.startAnimation(rotate);
                icon.setContentDescription(itemView.getResources().getString(R.string.telephony_setting_connection_status_connecting));
            } else {
                icon.setImageResource(item.iconRes);
                // Stops any spin left over from an earlier bind, because holders are recycled
                // across items.
                icon.clearAnimation();
                // Any icon other than connecting or connected is described as disconnected, and
                // that includes the initial alert icon.
                if (item.iconRes == R.drawable.ic_status_connected) {
                    icon.setContentDescription(itemView.getResources().getString(R.string.vvm_connected));
                } else {
                    icon.setContentDescription(itemView.getResources().getString(R.string.telephony_setting_connection_status_disconnected));
                }
            }
            title.setText(item.titleRes);
            if (TextUtils.isEmpty(item.tag)) {
                info.setVisibility(View.GONE);
            } else {
                info.setVisibility(View.VISIBLE);
                info.setText(item.tag);
                // Only the call account's info line is marked as an accessibility heading.
                if (item.menuId == MenuItems.MENU_ID_CALL_ACCOUNT) {
                    AccessibilityUtils.setHeading(info);
                }
            }
        }
    }

    /**
     * Has no bind step. Only the dnd_container inside the row gets the adapter's click listener.
     */
    private static class DndViewHolder extends RecyclerView.ViewHolder {
        DndViewHolder(View itemView, View.OnClickListener clickListener) {
            super(itemView);
            ((FrameLayout)itemView.findViewById(R.id.dnd_container)).setOnClickListener(clickListener);
        }
    }

    private static class SignOutViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView signOutText;
        /**
         * Cached at bind time. onClick uses this value, so a change in the reset setting is only
         * seen after the row is bound again.
         */
        private boolean resetMode = false;

        SignOutViewHolder(View itemView) {
            super(itemView);
            signOutText = itemView.findViewById(R.id.sign_out_text);
            signOutText.setOnClickListener(this);
        }

        public void bindData() {
            // When reset-on-logout is configured, the button reads as a reset action instead of
            // sign out.
            resetMode = JcfServiceManager.getInstance().getConfigManager().getImDelegate().isResetOnLogOutOnMobile();
            Logger.log(Logger.LoggerModule.JABBER, MenuAdapter.class, "bindData", "isReset: " + resetMode);
            if (resetMode) {
                signOutText.setText(JabberApplication.getApplication().getString(R.string.reset_jabber_4_btn));
            } else {
                signOutText.setText(JabberApplication.getApplication().getString(R.string.sign_out));
            }
        }

        @Override
        public void onClick(View v) {
            if (resetMode) {
                // Resets behind a confirmation prompt and records a telemetry event.
                new ResetJabberHelper(ActivityFinder.findActivity(v)).resetJabberWithPrompt(R.string.resetting_jabber, true);
                TelemetryReporter.sendEventWithValue("action_drawer_reset_button_clicked","drawer_reset_button_clicked","1");
                Logger.log(Logger.LoggerModule.JABBER, MenuAdapter.class, "onClick", "");
            } else {
                // The host activity must be a BaseActivity for this cast to succeed.
                SignOutController signOutController = new SignOutController((BaseActivity) ActivityFinder.findActivity(v));
                // Tries three steps in order. A normal request is made if signing out is allowed.
                // A direct sign-out runs if only the service is ready. Otherwise SignOutActivity
                // starts in a new task that clears the current one.
                if (signOutController.canSignOut()) {
                    signOutController.requestSignOut();
                } else if (signOutController.isServiceReady()) {
                    signOutController.performSignOut();
                } else {
                    Intent intent = new Intent(ActivityFinder.findActivity(v), SignOutActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    ActivityFinder.findActivity(v).startActivity(intent);
                }
            }
        }
    }

    private static class GroupViewHolder extends RecyclerView.ViewHolder {

        GroupViewHolder(View itemView) {
            super(itemView);
        }

        void bindFipsState() {
            // Only some group header layouts contain the FIPS marker. INVISIBLE rather than GONE
            // keeps the header's layout the same whether FIPS mode is on or off.
            if (itemView.findViewById(R.id.fips_enabled) != null) {
                itemView.findViewById(R.id.fips_enabled).setVisibility(FipsUtils.isFipsMode() ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }
}
