/*
 * Binds the views of the chat title panel layout to typed fields, so callers reach them without
 * their own findViewById calls. inflate builds the layout from its resource and hands the new root
 * to bind. bind alone serves a tree that was inflated elsewhere. bind looks up ten required
 * children in a fixed order and builds the object only when every one is found; the first missing
 * one aborts with a NullPointerException naming its resource. The root must be a LinearLayout, and
 * the finished binding keeps it twice, as the private root and as the public titlePanel.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cisco.im.intune.R;
import com.cisco.jabber.im.teams.TeamsParticipantTextView;
import com.cisco.jabber.presence.PresenceLocationView;

public final class ChatTitlePanelBinding implements ViewBinding {
  /**
   * Root of the bound tree, returned by getRoot; it is the same object as titlePanel.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout titlePanel;

  /**
   * ViewStub placeholders for layouts inflated later. Their field names differ from the layout
   * ids, for example chatGroupStub comes from chat_group_layout and chatP2pStub from
   * chat_p2p_layout.
   */
  @NonNull
  public final ViewStub chatGroupStub;

  @NonNull
  public final ViewStub chatP2pStub;

  @NonNull
  public final ViewStub persistentChatGroupStub;

  @NonNull
  public final ImageView selectedChatAnnouncementIcon;

  @NonNull
  public final TeamsParticipantTextView selectedChatContactName;

  @NonNull
  public final PresenceLocationView selectedChatContactStatus;

  @NonNull
  public final ImageView selectedChatBlockIcon;

  @NonNull
  public final ImageView selectedChatLockIcon;

  @NonNull
  public final ImageView selectedChatPresenceIcon;

  @NonNull
  public final LinearLayout topPanel;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null.
   */
  private ChatTitlePanelBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout titlePanel, @NonNull ViewStub chatGroupStub,
      @NonNull ViewStub chatP2pStub, @NonNull ViewStub persistentChatGroupStub,
      @NonNull ImageView selectedChatAnnouncementIcon,
      @NonNull TeamsParticipantTextView selectedChatContactName,
      @NonNull PresenceLocationView selectedChatContactStatus,
      @NonNull ImageView selectedChatBlockIcon, @NonNull ImageView selectedChatLockIcon,
      @NonNull ImageView selectedChatPresenceIcon, @NonNull LinearLayout topPanel) {
    this.rootView = rootView;
    this.titlePanel = titlePanel;
    this.chatGroupStub = chatGroupStub;
    this.chatP2pStub = chatP2pStub;
    this.persistentChatGroupStub = persistentChatGroupStub;
    this.selectedChatAnnouncementIcon = selectedChatAnnouncementIcon;
    this.selectedChatContactName = selectedChatContactName;
    this.selectedChatContactStatus = selectedChatContactStatus;
    this.selectedChatBlockIcon = selectedChatBlockIcon;
    this.selectedChatLockIcon = selectedChatLockIcon;
    this.selectedChatPresenceIcon = selectedChatPresenceIcon;
    this.topPanel = topPanel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates chat_fragment_title_panel and binds it. The parent is given to the inflater with
   * attach set to false, so it only supplies layout params for the root. The root is then added
   * with addView only when attachToParent is true; in that case parent must not be null, because
   * addView is called on it directly.
   */
  @NonNull
  public static ChatTitlePanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.chat_fragment_title_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Resolves each required child under rootView and returns a binding that holds them, or throws
   * when one is absent. Throws ClassCastException if rootView is not a LinearLayout, since it is
   * cast before any lookup.
   */
  @NonNull
  public static ChatTitlePanelBinding bind(@NonNull View rootView) {
    // Each lookup sets id first, so a missing view is reported by its resource name.
    int id;
    // Every failed lookup breaks out of this labeled block, which skips the return and falls
    // through to the throw with id still set to the view that was not found. For example, if
    // chat_p2p_layout is absent, chat_group_layout has already passed, id holds
    // R.id.chat_p2p_layout, and the message ends in that id's resource name.
    missingId: {
      // The root itself is the title panel. ViewBindings.findChildViewById searches only below the
      // root, so the root's own id is never looked up, and the root is taken by cast instead.
      LinearLayout titlePanel = (LinearLayout) rootView;

      id = R.id.chat_group_layout;
      ViewStub chatGroupLayout = ViewBindings.findChildViewById(rootView, id);
      if (chatGroupLayout == null) {
        break missingId;
      }

      id = R.id.chat_p2p_layout;
      ViewStub chatP2pLayout = ViewBindings.findChildViewById(rootView, id);
      if (chatP2pLayout == null) {
        break missingId;
      }

      id = R.id.persistent_chat_group_layout;
      ViewStub persistentChatGroupLayout = ViewBindings.findChildViewById(rootView, id);
      if (persistentChatGroupLayout == null) {
        break missingId;
      }

      id = R.id.selected_chatsession_announcement_icon;
      ImageView selectedChatsessionAnnouncementIcon = ViewBindings.findChildViewById(rootView, id);
      if (selectedChatsessionAnnouncementIcon == null) {
        break missingId;
      }

      id = R.id.selected_chatsession_chat_contact_name;
      TeamsParticipantTextView selectedChatsessionChatContactName = ViewBindings.findChildViewById(rootView, id);
      if (selectedChatsessionChatContactName == null) {
        break missingId;
      }

      id = R.id.selected_chatsession_chat_contact_status;
      PresenceLocationView selectedChatsessionChatContactStatus = ViewBindings.findChildViewById(rootView, id);
      if (selectedChatsessionChatContactStatus == null) {
        break missingId;
      }

      id = R.id.selected_chatsession_contact_block_icon;
      ImageView selectedChatsessionContactBlockIcon = ViewBindings.findChildViewById(rootView, id);
      if (selectedChatsessionContactBlockIcon == null) {
        break missingId;
      }

      id = R.id.selected_chatsession_contact_lock_icon;
      ImageView selectedChatsessionContactLockIcon = ViewBindings.findChildViewById(rootView, id);
      if (selectedChatsessionContactLockIcon == null) {
        break missingId;
      }

      id = R.id.selected_chatsession_contact_presence_icon;
      ImageView selectedChatsessionContactPresenceIcon = ViewBindings.findChildViewById(rootView, id);
      if (selectedChatsessionContactPresenceIcon == null) {
        break missingId;
      }

      id = R.id.top_pannel;
      LinearLayout topPannel = ViewBindings.findChildViewById(rootView, id);
      if (topPannel == null) {
        break missingId;
      }

      // Reached only when all ten lookups succeeded. The root is cast again for the private field,
      // so rootView and titlePanel refer to the same view.
      return new ChatTitlePanelBinding((LinearLayout) rootView, titlePanel, chatGroupLayout,
          chatP2pLayout, persistentChatGroupLayout, selectedChatsessionAnnouncementIcon,
          selectedChatsessionChatContactName, selectedChatsessionChatContactStatus,
          selectedChatsessionContactBlockIcon, selectedChatsessionContactLockIcon,
          selectedChatsessionContactPresenceIcon, topPannel);
    }
    // getResourceName turns the numeric id into its full package:type/name form for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
