/*
 * Fills a contact profile screen from calls made by a presenter and sends the screen's clicks back
 * to that same ProfileListener. The constructor looks up every view once under the root. Each
 * ProfileView method then shows, hides or fills some of those views and attaches lambda listeners
 * that capture the contact, phone or value given and read presenter only when clicked. Phone and
 * info rows are ItemHolder objects that each inflate their own profile_item layout, and setPhones
 * and setInfos rebuild those lists on every call. Several methods touch the same views, so the
 * last call wins; for example setContactBadge shows the chat buttons and hideIm hides them again,
 * while hiding never removes a listener.
 */
package com.cisco.jabber.contact.profile;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.AvatarLoader;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.presence.PresenceLocationView;
import com.cisco.jabber.service.contact.profile.Info;
import com.cisco.jabber.service.contact.profile.Phone;
import com.cisco.jabber.service.contact.profile.ProfileDelegate;
import com.cisco.jabber.system.widgets.AvatarLayout;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.Logger;
import com.google.android.material.appbar.AppBarLayout;

import java.util.List;

import app.compat.AccessibilityUtils;
import app.compat.ViewUtils;

import telemetry.TelemetryReporter;

/**
 * Every ProfileView method here touches views, so callers must invoke them on the main thread.
 */
public class ProfileViewHolder implements ProfileView {
    /**
     * Package-private and not final; every click handler reads it at click time, so replacing it
     * redirects clicks that are already wired.
     */
    ProfileListener presenter;

    @Nullable
    AppBarLayout appBar;
    Toolbar toolbar;
    TextView toolbarTitle;
    LinearLayout toolbarActionArea;
    TextView toolbarChatButton;
    TextView toolbarCallButton;
    TextView toolbarInsightsButton;
    ImageView toolbarFavorite;
    View profileHeader;
    View headAvatarContainer;
    AvatarLayout headAvatar;
    ImageView headAvatarEdit;
    TextView headName;
    LinearLayout headPresenceArea;
    ImageView headPresencePill;
    PresenceLocationView headPresenceLocation;
    TextView headTitle;
    LinearLayout headActionArea;
    ImageButton headCallButton;
    ImageButton headInsightsButton;
    ImageButton headChatButton;
    /**
     * Three methods set its state: showEditActions shows it enabled with a listener,
     * refreshEditActions shows it disabled, and hideActions hides it; whichever ran last decides
     * what the user sees.
     */
    LinearLayout webexCard;
    ViewGroup phonesCard;
    LinearLayout phonesList;
    /**
     * itemContainer, itemLeftIcon, itemText, editItemText and itemSecondTitle belong to the root's
     * email row, which setSubtitle fills.
     */
    LinearLayout itemContainer;
    ImageView itemLeftIcon;
    TextView itemText;
    TextView editItemText;
    TextView itemSecondTitle;
    ViewGroup infosCard;
    LinearLayout infosList;
    TextView addAccountButton;
    TextView deleteAccountButton;
    LinearLayout peopleInsightsCard;
    LinearLayout peopleInsightsItem;
    TextView outOfOfficeText;

    /**
     * bindViews runs before presenter is assigned. This is fine because the listeners read the
     * presenter field only when clicked.
     */
    ProfileViewHolder(View root, ProfileListener presenter) {
        bindViews(root);
        this.presenter = presenter;
    }

    private void bindViews(View root) {
        // Each cast throws ClassCastException if the view under that id has another type, so the
        // layout must keep these view classes.
        appBar = (AppBarLayout) ViewUtils.requireViewByIdOrThrow(root, R.id.profile_appbar);
        toolbar = (Toolbar) ViewUtils.requireViewByIdOrThrow(root, R.id.toolbar);
        toolbarTitle = (TextView) ViewUtils.requireViewByIdOrThrow(root, R.id.toolbar_display_name);
        toolbarActionArea = (LinearLayout) ViewUtils.findViewByIdGeneric(root, R.id.toolbar_action_area);
        toolbarChatButton = (TextView) ViewUtils.requireViewByIdOrThrow(root, R.id.toolbar_chat_btn);
        toolbarCallButton = (TextView) ViewUtils.requireViewByIdOrThrow(root, R.id.toolbar_call_btn);
        toolbarInsightsButton = (TextView) ViewUtils.requireViewByIdOrThrow(root, R.id.toolbar_people_insights_btn);
        toolbarFavorite = (ImageView) ViewUtils.requireViewByIdOrThrow(root, R.id.toolbar_favorite_star);
        profileHeader = ViewUtils.requireViewByIdOrThrow(root, R.id.profile_header);
        headAvatarContainer = ViewUtils.requireViewByIdOrThrow(root, R.id.head_avatar_container);
        headAvatar = (AvatarLayout) ViewUtils.requireViewByIdOrThrow(root, R.id.header_avatar);
        headAvatarEdit = (ImageView) ViewUtils.requireViewByIdOrThrow(root, R.id.head_avatar_editview);
        headName = (TextView) ViewUtils.requireViewByIdOrThrow(root, R.id.head_display_name);
        headPresenceArea = (LinearLayout) ViewUtils.requireViewByIdOrThrow(root, R.id.head_presence_area);
        headPresencePill = (ImageView) ViewUtils.requireViewByIdOrThrow(root, R.id.head_presence_pill);
        headPresenceLocation = (PresenceLocationView) ViewUtils.requireViewByIdOrThrow(root, R.id.head_presence_location);
        headTitle = (TextView) ViewUtils.requireViewByIdOrThrow(root, R.id.head_title);
        headActionArea = (LinearLayout) ViewUtils.requireViewByIdOrThrow(root, R.id.head_action_area);
        headCallButton = (ImageButton) ViewUtils.requireViewByIdOrThrow(root, R.id.head_call_btn);
        headInsightsButton = (ImageButton) ViewUtils.requireViewByIdOrThrow(root, R.id.head_people_insights_btn);
        headChatButton = (ImageButton) ViewUtils.requireViewByIdOrThrow(root, R.id.head_chat_btn);
        webexCard = (LinearLayout) ViewUtils.requireViewByIdOrThrow(root, R.id.profile_card_webex);
        phonesCard = (ViewGroup) ViewUtils.requireViewByIdOrThrow(root, R.id.profile_card_phones);
        phonesList = (LinearLayout) ViewUtils.requireViewByIdOrThrow(root, R.id.profile_phones_list);
        itemContainer = (LinearLayout) ViewUtils.requireViewByIdOrThrow(root, R.id.profile_item_container);
        itemLeftIcon = (ImageView) ViewUtils.requireViewByIdOrThrow(root, R.id.profile_item_left_icon);
        itemText = (TextView) ViewUtils.requireViewByIdOrThrow(root, R.id.profile_item_text);
        editItemText = (TextView) ViewUtils.requireViewByIdOrThrow(root, R.id.edit_profile_item_text);
        itemSecondTitle = (TextView) ViewUtils.requireViewByIdOrThrow(root, R.id.profile_item_second_title);
        infosCard = (ViewGroup) ViewUtils.requireViewByIdOrThrow(root, R.id.profile_card_infos);
        infosList = (LinearLayout) ViewUtils.requireViewByIdOrThrow(root, R.id.profile_infos_list);
        addAccountButton = (TextView) ViewUtils.requireViewByIdOrThrow(root, R.id.add_account);
        deleteAccountButton = (TextView) ViewUtils.requireViewByIdOrThrow(root, R.id.delete_account);
        peopleInsightsCard = (LinearLayout) ViewUtils.requireViewByIdOrThrow(root, R.id.profile_card_people_insights);
        peopleInsightsItem = (LinearLayout) ViewUtils.requireViewByIdOrThrow(root, R.id.card_item_people_insights);
        outOfOfficeText = (TextView) ViewUtils.requireViewByIdOrThrow(root, R.id.out_of_office);

        // The lambda reads presenter when the click happens, not when the listener is set.
        addAccountButton.setOnClickListener(v -> presenter.onAddFavorite());
        // Both account buttons are wired once here and never again; setCallState only switches
        // which one is visible.
        deleteAccountButton.setOnClickListener(v ->  presenter.onDeleteClick());
    }

    private void onEmailClicked(String email, View v) {
        presenter.onEmailClick(email);
    }

    /**
     * Binds the email row taken from root. Each call replaces the previous listener.
     */
    public void setEmailClickListener(final String email) {
        itemContainer.setOnClickListener(v -> onEmailClicked(email, v));
    }

    /**
     * Returning true consumes the long press, so a normal click does not follow it.
     */
    private boolean onEmailLongClicked(String email, View v) {
        presenter.onPhoneLongClick(email);
        return true;
    }

    private void onWebexClicked(View v) {
        presenter.onBackClick();
    }

    private void onCallTapped(Contact contact, View v) {
        presenter.onContactChanged(contact);
    }

    private void onJabberCallTapped(Contact contact, View v) {
        presenter.onContactChanged(contact);
    }

    private void onChatTapped(Contact contact, View v) {
        presenter.onContactSelected(contact);
    }

    private void onToolbarChatTapped(Contact contact, View v) {
        presenter.onContactSelected(contact);
    }

    private void onFavoriteClicked(ProfileDelegate.FavoriteState state, View v) {
        presenter.onFavoriteClick(state, v);
    }

    private void onHeadInsightsClicked(View v) {
        presenter.onCancelClick();
    }

    private void onToolbarInsightsClicked(View v) {
        presenter.onCancelClick();
    }

    private void onCardInsightsClicked(View v) {
        presenter.onCancelClick();
    }

    /**
     * Public and open to overriding; an override that returns null makes setInfos skip that entry
     * without counting it, and createPhoneHolder does the same for setPhones.
     */
    public ItemHolder createInfoHolder(ViewGroup parent, Info info) {
        return new InfoHolder(parent, info);
    }

    public ItemHolder createPhoneHolder(ViewGroup parent, Phone phone) {
        return new PhoneHolder(parent, phone);
    }

    /**
     * Hides only the two buttons; the listeners set by showInsightsButtons stay attached.
     */
    void hideInsightsButtons() {
        headInsightsButton.setVisibility(View.GONE);
        toolbarInsightsButton.setVisibility(View.GONE);
    }

    /**
     * Only the card's visibility changes; the item's listener from showPeopleInsightsCard stays.
     */
    void hidePeopleInsightsCard() {
        peopleInsightsCard.setVisibility(View.GONE);
    }

    void showInsightsButtons() {
        headInsightsButton.setVisibility(View.VISIBLE);
        toolbarInsightsButton.setVisibility(View.VISIBLE);
        // Listeners are set on every show, replacing any earlier ones.
        headInsightsButton.setOnClickListener(this::onHeadInsightsClicked);
        toolbarInsightsButton.setOnClickListener(this::onToolbarInsightsClicked);
    }

    /**
     * refreshViews hides this card, so after it runs only the two buttons lead to insights.
     */
    void showPeopleInsightsCard() {
        peopleInsightsCard.setVisibility(View.VISIBLE);
        peopleInsightsItem.setOnClickListener(this::onCardInsightsClicked);
    }

    private void onAvatarClicked(String imagePath, View v) {
        // No cached image means there is nothing to enlarge, so no presenter call and no telemetry
        // event.
        if(TextUtils.isEmpty(imagePath)) {
            return;
        }
        presenter.onAvatarClick(v);
        // The telemetry event is sent only after the presenter has handled the click.
        TelemetryReporter.sendEvent("view_avatar");
    }

    /**
     * Inner, not static: every holder keeps a reference to this ProfileViewHolder, which is how
     * the row listeners reach presenter.
     */
    public abstract class BaseHolder<T> {
        public final View itemView;

        /**
         * The view is inflated with attachToRoot false, so the caller must add itemView to the
         * parent itself. setInfos and setPhones do this.
         */
        public BaseHolder(@NonNull ViewGroup parent, int layoutRes) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        }
    }

    /**
     * Each row inflates its own profile_item layout, and these fields shadow the outer view's
     * fields of the same name. Inside the holders, itemContainer, text and the others refer to the
     * row's views, not the email row bound from root.
     */
    public abstract class ItemHolder<T> extends BaseHolder<T> {
        View itemContainer;
        ImageView leftIcon;
        LinearLayout textLayout;
        TextView text;
        TextView editText;
        TextView secondTitle;
        ImageView rightIcon;

        /**
         * Each row inflates a fresh profile_item layout, with parent supplying the layout params,
         * so no two rows share views.
         */
        public ItemHolder(ViewGroup parent) {
            super(parent, R.layout.profile_item);
            // These lookups search itemView, so they find the row's own views even though the
            // root's email row uses the same ids.
            itemContainer = ViewUtils.requireViewByIdOrThrow(itemView, R.id.profile_item_container);
            leftIcon = (ImageView) ViewUtils.requireViewByIdOrThrow(itemView, R.id.profile_item_left_icon);
            textLayout = (LinearLayout) ViewUtils.requireViewByIdOrThrow(itemView, R.id.profile_item_text_linear);
            text = (TextView) ViewUtils.requireViewByIdOrThrow(itemView, R.id.profile_item_text);
            editText = (TextView) ViewUtils.requireViewByIdOrThrow(itemView, R.id.edit_profile_item_text);
            secondTitle = (TextView) ViewUtils.requireViewByIdOrThrow(itemView, R.id.profile_item_second_title);
            rightIcon = (ImageView) ViewUtils.requireViewByIdOrThrow(itemView, R.id.profile_right_icon);
        }

        public void setShowDivider(boolean showDivider) {
            // do nothing by default
        };

        /**
         * The main text wins when both are visible. Returns null when neither text view is
         * visible.
         */
        public String getDisplayText() {
            if (text.getVisibility() == View.VISIBLE) {
                return text.getText().toString();
            }
            if (editText.getVisibility() == View.VISIBLE) {
                return editText.getText().toString();
            }
            return null;
        }
    }

    public class InfoHolder extends ItemHolder<Info> {

        public InfoHolder(ViewGroup parent, Info info) {
            super(parent);
            // bind runs in the constructor, so a holder is complete before setInfos adds its view.
            bind(info);
        }

        @Override
        public void setShowDivider(boolean showDivider) {

        }

        /**
         * Order matters: bindText hides rightIcon, and bindAddress may then show it again for
         * address rows.
         */
        public void bind(Info info) {
            bindText(info);
            bindIcon(info.type);
            bindAddress(info);
        }

        public void bindText(Info info) {
            // The long press is on the whole row view and passes info.value to the presenter.
            itemView.setOnLongClickListener(v -> onInfoLongClicked(info, v));
            rightIcon.setVisibility(View.GONE);
            secondTitle.setText(info.stringId);
            // editText is hidden and text shown, so getDisplayText returns the value shown here.
            editText.setVisibility(View.GONE);
            text.setVisibility(View.VISIBLE);
            text.setText(info.value);
        }

        /**
         * The icon is made visible first so a holder that was bound again does not keep an earlier
         * INVISIBLE. Unknown types use INVISIBLE rather than GONE, so their text stays aligned
         * with rows that have an icon.
         */
        protected void bindIcon(Info.Type type) {
            leftIcon.setVisibility(View.VISIBLE);
            switch (type) {
                case NAME:
                    leftIcon.setImageResource(R.drawable.profile_account_circle);
                    break;
                case COMPANY:
                    leftIcon.setImageResource(R.drawable.profile_work);
                    break;
                case TITLE:
                    leftIcon.setImageResource(R.drawable.profile_people);
                    break;
                case ADDRESS:
                    leftIcon.setImageResource(R.drawable.profile_location);
                    break;
                default:
                    leftIcon.setVisibility(View.INVISIBLE);
                    break;
            }
        }

        private boolean onInfoLongClicked(Info info, View v) {
            presenter.onPhoneLongClick(info.value);
            return true;
        }

        private void bindAddress(Info info) {
            // Non-address rows and addresses with empty values keep rightIcon hidden and get no
            // click listener.
            if (info.type != Info.Type.ADDRESS || TextUtils.isEmpty(info.value)) {
                return;
            }
            rightIcon.setVisibility(View.VISIBLE);
            rightIcon.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.profile_map));
            // The label string and the value are joined with no separator.
            itemContainer.setContentDescription(itemView.getContext().getString(R.string.profile_view_address_desc) + info.value);
            // The listener captures this Info, so binding the holder again replaces it with the
            // new address.
            itemContainer.setOnClickListener(v -> onAddressClicked(info, v));
        }

        private void onAddressClicked(Info info, View v) {
            presenter.onPhoneCall(info.value);
        }
    }

    public class PhoneHolder extends ItemHolder<Phone> {
        public PhoneHolder(ViewGroup parent, Phone phones) {
            super(parent);
            bind(phones);
        }

        public void bind(Phone phone) {
            // The long-click listener captures this phone and sends phone.number to
            // presenter.onPhoneLongClick.
            itemView.setOnLongClickListener(v -> onPhoneLongClicked(phone, v));
            boolean isP2p = phone.isP2p();
            boolean canBeUsed = phone.canBeUsed();

            editText.setVisibility(View.GONE);
            // leftIcon always shows the call icon for phones; only its activated state and click
            // listener depend on canBeUsed.
            leftIcon.setVisibility(View.VISIBLE);
            leftIcon.setImageResource(R.drawable.icon_call);
            // The icon's description is the call label whether or not the phone can be used.
            leftIcon.setContentDescription(itemView.getContext().getString(R.string.profile_call));
            // The activated state is reset here and set again only when the phone can be used, so
            // calling bind again does not keep a stale highlight.
            leftIcon.setActivated(false);
            text.setVisibility(View.VISIBLE);
            text.setText(phone.number);
            AccessibilityUtils.readAsDigits(text);
            // P2P phones hide the subtitle; other phones show the label from phone.stringId.
            if (isP2p) {
                secondTitle.setVisibility(View.GONE);
            } else {
                secondTitle.setVisibility(View.VISIBLE);
                secondTitle.setText(phone.stringId);
            }
            // An unusable phone leaves the row disabled and gets no click listener below. The
            // long-click listener set at the top still applies.
            itemContainer.setEnabled(canBeUsed);
            String buttonAction = isP2p ? itemView.getContext().getString(R.string.profile_acc_double_tap_jabebr_call)
                    : itemView.getContext().getString(R.string.profile_acc_double_tap_call);
            // Example: an unusable phone announces the unavailable string whatever isP2p is; a
            // usable P2P phone announces the P2P call label, and any other usable phone the
            // ordinary call label.
            String accDoubleTapAction = !canBeUsed ? itemView.getContext().getString(R.string.profile_acc_unavailable) : buttonAction;
            // This reads text's content description, so applyPhoneNumberDescription must run
            // before this line. When isP2p is true, secondTitle is hidden but its current text is
            // still read here.
            itemContainer.setContentDescription(text.getContentDescription() + ", " + secondTitle.getText() + ", "
                    + accDoubleTapAction);

            // One listener object serves the row and the icon; onPhoneClicked tells them apart by
            // view id.
            View.OnClickListener clickListener = v -> onPhoneClicked(phone, v);
            if (canBeUsed) {
                itemContainer.setOnClickListener(clickListener);
                leftIcon.setActivated(true);
                leftIcon.setOnClickListener(clickListener);
            }

            rightIcon.setVisibility(View.GONE);
        }

        private boolean onPhoneLongClicked(Phone phone, View v) {
            presenter.onPhoneLongClick(phone.number);
            return true;
        }

        /**
         * Calls are dispatched by view id, so the row container and the left icon both select the
         * phone. Clicks from any other id do nothing.
         */
        private void onPhoneClicked(Phone phone, View v) {
            switch (v.getId()) {
                case R.id.profile_item_container:
                case R.id.profile_item_left_icon:
                    presenter.onPhoneSelected(phone);
                    break;
                case R.id.profile_right_icon:
                    presenter.onPhoneCall(phone.number);
                    break;
                default:
            }
        }
    }

    /**
     * Shows the header and toolbar call buttons and binds both to this contact. Both send the same
     * presenter call.
     */
    @Override
    public void showAvatarMenu(Contact contact) {
        headCallButton.setVisibility(View.VISIBLE);
        toolbarCallButton.setVisibility(View.VISIBLE);
        // Each call replaces both listeners, so the buttons always act on the contact from the
        // latest call.
        headCallButton.setOnClickListener(v -> onCallTapped(contact, v));
        toolbarCallButton.setOnClickListener(v -> onJabberCallTapped(contact, v));
    }

    @Override
    public void setAvatar(int drawableId, Contact contact) {
        // When isTeamsMode is true, headAvatar.updatePresence gets the contact and the pill is
        // hidden; otherwise the avatar's presence is set INVISIBLE and the pill shows drawableId.
        if(ChatUtils.isTeamsMode()) {
            headAvatar.updatePresence(contact);
            headPresencePill.setVisibility(View.GONE);
        } else {
            headAvatar.updatePresenceVisibility(contact, View.INVISIBLE);
            headPresencePill.setVisibility(View.VISIBLE);
            headPresencePill.setImageResource(drawableId);
        }
        headPresencePill.setVisibility(ChatUtils.isTeamsMode() ? View.GONE : View.VISIBLE);
        headPresenceLocation.setVisibility(View.VISIBLE);
        // The location view is updated before its string is read, so the description and the
        // visibility test below reflect this contact.
        headPresenceLocation.updateFromContact(contact);
        // The description is set before the visibility test, so even a hidden area keeps this
        // contact's text as its description.
        headPresenceArea.setContentDescription(headPresenceLocation.getCurrentString());
        // trim() is called before the empty check, so getCurrentString must not be null here. A
        // string of only whitespace hides the area. INVISIBLE keeps its space in the header.
        headPresenceArea.setVisibility(TextUtils.isEmpty(headPresenceLocation.getCurrentString().trim())? View.INVISIBLE: View.VISIBLE);
    }

    @Override
    public void setHeaderName(String name) {
        // The same name is shown in both the toolbar title and the header.
        toolbarTitle.setText(name);
        headName.setText(name);
    }

    /**
     * Shows the header and toolbar chat buttons and binds both to this contact.
     */
    @Override
    public void setContactBadge(Contact contact) {
        // The buttons are shown and wired again on each call; hideIm hides them later without
        // removing the listeners.
        headChatButton.setVisibility(View.VISIBLE);
        toolbarChatButton.setVisibility(View.VISIBLE);
        headChatButton.setOnClickListener(v -> onChatTapped(contact, v));
        toolbarChatButton.setOnClickListener(v -> onToolbarChatTapped(contact, v));
    }

    /**
     * Simplified UI hides the star whatever the state is.
     */
    @Override
    public void setFavoriteState(ProfileDelegate.FavoriteState state) {
        // Checked in order: isTeamsMode first, then NONE, so in that mode even a FAVORITE state
        // hides the star.
        if (ChatUtils.isTeamsMode()) {
            toolbarFavorite.setVisibility(View.GONE);
        } else if (state == ProfileDelegate.FavoriteState.NONE) {
            // NONE hides the star but leaves its earlier listener and enabled state as they were.
            toolbarFavorite.setVisibility(View.GONE);
        } else {
            toolbarFavorite.setVisibility(View.VISIBLE);
            // The listener captures state, so a click reports the state from this call until
            // setFavoriteState runs again.
            toolbarFavorite.setOnClickListener(v -> onFavoriteClicked(state, v));
            // A disabled star stays visible and keeps the listener, but a disabled view does not
            // deliver clicks. Its activated state and content description keep whatever they were
            // before.
            if (state == ProfileDelegate.FavoriteState.DISABLED) {
                toolbarFavorite.setEnabled(false);
            } else {
                toolbarFavorite.setEnabled(true);
                boolean isFavorite = state == ProfileDelegate.FavoriteState.FAVORITE;
                // FAVORITE activates the star and any other enabled state clears it, so a star
                // shown after FAVORITE does not stay highlighted.
                toolbarFavorite.setActivated(isFavorite);
                // The content description is taken from the activated state just set. FAVORITE
                // uses the delete label, and every other enabled state uses the add label.
                boolean atv = toolbarFavorite.isActivated();
                String fcd = toolbarFavorite.getContext().getString(atv ? R.string.favorite_button_delete : R.string.favorite_button);
                toolbarFavorite.setContentDescription(fcd);
            }
        }
    }

    @Override
    public void setStatusMessage(String statusMessage) {
        // TextUtils.isEmpty treats null as empty, so a null message hides the line; setText still
        // runs in both cases, and a TextView shows null as empty text.
        headTitle.setVisibility(TextUtils.isEmpty(statusMessage) ? View.GONE : View.VISIBLE);
        headTitle.setText(statusMessage);
    }

    @Override
    public void setInfos(List<Info> list) {
        // A null or empty list hides the card. The other branch sets the card visible again.
        if (JabberUtils.isListEmpty(list)) {
            // Only the visibility changes, so rows from an earlier call stay inside the hidden
            // card.
            infosCard.setVisibility(View.GONE);
        } else {
            infosCard.setVisibility(View.VISIBLE);
            // Old rows are removed first, so calling this again replaces the list instead of
            // appending to it.
            infosList.removeAllViews();
            // Counts rows actually added; for three infos where the second holder is null, two
            // rows are added and accepted ends at 2.
            int accepted = 0;
            for (int i = 0; i < list.size(); i++) {
                // Each holder inflates a new row with infosList as its layout parent and binds the
                // Info in its constructor, before the row is added.
                ItemHolder holder = createInfoHolder(infosList, list.get(i));
                if (holder != null) {
                    // Only the first row added gets true. For three infos, the calls pass true,
                    // false, false.
                    holder.setShowDivider(accepted == 0);
                    // Rows are added in list order, so the card shows infos in the order the
                    // presenter gave them.
                    infosList.addView(holder.itemView);
                    accepted++;
                }
            }
            // A non-empty list whose holders were all null still ends with the card hidden.
            if (accepted == 0) {
                infosCard.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setCallState(int contactType) {
        // A value of 2 shows only the delete button, and 1 shows only the add button. Every other
        // value hides both.
        switch (contactType) {
            case 2:
                addAccountButton.setVisibility(View.GONE);
                deleteAccountButton.setVisibility(View.VISIBLE);
                break;
            case 1:
                addAccountButton.setVisibility(View.VISIBLE);
                deleteAccountButton.setVisibility(View.GONE);
                break;
            default:
                addAccountButton.setVisibility(View.GONE);
                deleteAccountButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void setContactDetails(Contact contact) {
        // AVATAR.
        headAvatar.setAvatar(contact);
        // hide the edit icon
        headAvatarEdit.setVisibility(View.GONE);
        // The path is read once when details are set. A cached avatar that appears later has no
        // effect until this method runs again.
        final String imagePath = AvatarLoader.getCachedAvatarPath(contact);
        // setOnClickListener makes the avatar clickable even with no cached image; the
        // accessibility delegate below changes that only when node info is built.
        headAvatar.setOnClickListener(v -> onAvatarClicked(imagePath, v));
        // The delegate captures the same imagePath as the click listener, so both agree on whether
        // there is an image until this method runs again.
        headAvatar.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(@NonNull View host, @NonNull AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // With no cached image the avatar is not clickable, but it stays focusable so
                // accessibility services can still reach it. The click handler returns early in
                // the same case.
                if (TextUtils.isEmpty(imagePath)) {
                    host.setClickable(false);
                    host.setFocusable(true);
                } else {
                    // Made clickable again here, because a node-info pass from an earlier call for
                    // a contact with no image may have turned it off.
                    host.setClickable(true);
                    String action = headAvatar.getContext().getResources().getString(R.string.avatar_click_to_large_avatar);
                    // A labelled ACTION_CLICK lets screen readers announce the enlarge action
                    // instead of a plain click.
                    info.addAction(new AccessibilityNodeInfo.AccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK,
                            action));
                }
            }
        });
    }

    @Override
    public void refreshEditActions() {
        webexCard.setVisibility(View.VISIBLE);
        // The card is disabled, so any listener set earlier by showEditActions does not fire. The
        // description tells screen readers it is unavailable.
        webexCard.setEnabled(false);
        // The description joins the card label and the unavailable string with a comma and no
        // space.
        webexCard.setContentDescription(webexCard.getContext().getString(R.string.profile_webex_meeting) + ","
                + webexCard.getContext().getString(R.string.profile_acc_unavailable));
    }

    @Override
    public void hideCallActions() {
        // A null contact is passed because only the visibility is changed here.
        headAvatar.updatePresenceVisibility(null, View.INVISIBLE);
        headPresencePill.setVisibility(View.GONE);
        headPresenceLocation.setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps the header layout height the same.
        headPresenceArea.setVisibility(View.INVISIBLE);
    }

    @Override
    public void hideIm() {
        // Hides only; the listeners from setContactBadge stay on both buttons.
        headChatButton.setVisibility(View.GONE);
        toolbarChatButton.setVisibility(View.GONE);
    }

    @Override
    public void hideActions() {
        webexCard.setVisibility(View.GONE);
    }

    @Override
    public void showEditActions() {
        webexCard.setVisibility(View.VISIBLE);
        // Enables again a card that refreshEditActions disabled, then sets the double-tap hint and
        // the click listener.
        webexCard.setEnabled(true);
        webexCard.setContentDescription(webexCard.getContext().getString(R.string.profile_webex_meeting) + ","
                + webexCard.getContext().getString(R.string.profile_acc_double_tap_webex_meeting));
        // Each call sets a new listener; a later refreshEditActions only disables the card, so
        // this listener stays attached.
        webexCard.setOnClickListener(this::onWebexClicked);
    }

    @Override
    public void setPhones(List<Phone> list) {
        // A null or empty list hides the card and leaves the earlier rows in phonesList untouched.
        if (JabberUtils.isListEmpty(list)) {
            phonesCard.setVisibility(View.GONE);
        } else {
            // Old rows are removed first, so calling this again replaces the list instead of
            // appending to it.
            phonesCard.setVisibility(View.VISIBLE);
            phonesList.removeAllViews();
            int accepted = 0;
            for (int i = 0; i < list.size(); i++) {
                // Each phone gets a new PhoneHolder; old holders are never reused.
                ItemHolder holder = createPhoneHolder(phonesList, list.get(i));
                if (holder != null) {
                    // Only the first row added gets true, counted on rows actually added, not on
                    // list positions.
                    holder.setShowDivider(accepted == 0);
                    phonesList.addView(holder.itemView);
                    accepted++;
                }
            }
            if (accepted == 0) {
                // When no holder was added the card is hidden even though the list was not empty.
                phonesCard.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setOutOfOfficeMessage(String name) {
        // The log tag says showOutOfOffice, and the value drives the out-of-office text. An empty
        // value hides it.
        Logger.log(Logger.LoggerModule.JABBER, this, "showOutOfOffice", "out of office string = " + name);
        // Null counts as empty, so a null message hides the text without setting it, and the
        // previous text stays in the hidden view.
        if (TextUtils.isEmpty(name)) {
            outOfOfficeText.setVisibility(View.GONE);
        } else {
            outOfOfficeText.setVisibility(View.VISIBLE);
            outOfOfficeText.setText(name);
        }
    }

    /**
     * The insights buttons are shown and the insights card is hidden, in that order.
     */
    @Override
    public void refreshViews() {
        showInsightsButtons();
        hidePeopleInsightsCard();
    }

    /**
     * This fills the email row bound from root, not a holder row. An empty subtitle hides the
     * whole row.
     */
    @Override
    public void setSubtitle(String subtitle) {
        if (TextUtils.isEmpty(subtitle)) {
            // Only the visibility changes here; an earlier subtitle's text and listeners stay on
            // the hidden row.
            itemContainer.setVisibility(View.GONE);
        } else {
            // Long press and tap are both set on itemContainer; setEmailClickListener below
            // supplies the tap.
            itemContainer.setOnLongClickListener(v -> onEmailLongClicked(subtitle, v));
            editItemText.setVisibility(View.GONE);
            // editItemText is hidden and itemText shown, so the row shows the subtitle as its main
            // text.
            itemText.setVisibility(View.VISIBLE);
            itemText.setText(subtitle);
            // The second line is always the email label resource, whatever the subtitle holds.
            itemSecondTitle.setText(R.string.profile_item_email);
            // The description is built after setText, so it includes the new subtitle.
            itemContainer.setContentDescription(itemText.getText() + ","
                    + editItemText.getContext().getString(R.string.profile_acc_double_tap_email));
            itemLeftIcon.setVisibility(View.VISIBLE);
            itemLeftIcon.setImageResource(R.drawable.profile_mail_profile);
            // The tap listener captures subtitle, so a tap reports this value until setSubtitle
            // runs again.
            setEmailClickListener(subtitle);
        }
    }

    @Override
    public void hideEmail() {
        // Hides the call buttons that showAvatarMenu showed and leaves their listeners attached;
        // the email row itself is hidden only by setSubtitle with an empty value.
        headCallButton.setVisibility(View.GONE);
        toolbarCallButton.setVisibility(View.GONE);
    }
}
