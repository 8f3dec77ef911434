/*
 * Drives the screen for a single chat conversation: the message list, the input box with drafts,
 * mentions and typing status, attachment pickers, camera capture, drag and drop, and the menus and
 * drop-down popup. onCreate looks up mConversation from the TO_CHAT_URI argument. onViewCreated
 * either finishes the activity or wires every view in bindViews. onStart registers this object
 * with the conversation and managers, and onStop undoes that. Changes come back through the
 * listener methods, the EventBus @Subscribe handlers and the activity-result launchers, all of
 * which update messageAdapter, the unread indicators and the bottom bar. Files travel from pickers
 * to sendUris, then through Uri2Path to sendSelectedFiles. From there they go to the preview list
 * when isTeamsMode holds, or otherwise through sendFile to sendOrQueueFile. The pending* fields
 * hold what a launcher callback needs between a launch and its result.
 */
package com.cisco.jabber.im.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.DragAndDropPermissions;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.compat.ActivityFinder;
import app.compat.KeyboardUtils;
import app.compat.ViewUtils;
import app.chatroom.ChatRoomStateEvent;
import app.chatroom.ConversationCapabilityEvent;
import app.chatroom.PersistentChatManager;
import app.chatroom.RoomFlagEvent;
import app.chatroom.ScrollToMessageEvent;
import app.conference.ConversationManager;
import app.conference.ConversationWrapper;
import app.presence2.ContactPresenceListener;
import app.presence2.PresenceWatchList;
import app.startchat.InviteeListView;
import app.startup.DialogUtils;
import app.startup.TapjackProtectedActivity;
import app.startup.ToastHelper;
import app.teams.share.ForwardHelper;
import app.emoticon.EmoticonPanel;
import app.ui.dialog.BottomSheetMenu;
import app.ui.emoticons.AccessibilitySpanUtils;
import app.init.WearableServiceManager;
import conversation.ChatFilterEntry;
import conversation.ConversationIdHolder;
import conversation.ConversationUriHolder;
import conversation.MessageIdHolder;
import search.ConversationContact;
import search.ContactSearchListener;
import com.cisco.jabber.service.contact.delegate.ContactListListener;
import com.cisco.jabber.service.contact.delegate.ContactPhotoListener;
import com.cisco.jabber.widget.update.AdapterPayloadDispatcher;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.ToolbarFragment;
import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.contact.PresenceWatcher;
import com.cisco.jabber.fte.AnchoredFteOverlay;
import com.cisco.jabber.fte.EcmTooltip;
import com.cisco.jabber.fte.MentionFteOverlay;
import com.cisco.jabber.fte.SpaceInfoTooltip;
import com.cisco.jabber.im.chat.component.ResizeRelativeLayout;
import com.cisco.jabber.im.chat.filetransfer.BaseMultiMediaInputController;
import com.cisco.jabber.im.chat.filetransfer.FileTransferHelper;
import com.cisco.jabber.im.chat.filetransfer.FileTransferInputController;
import com.cisco.jabber.im.chat.filetransfer.FileTransferIntents;
import com.cisco.jabber.im.chat.filetransfer.FileTransferMediaInputController;
import com.cisco.jabber.im.chat.filetransfer.TeamsFilePreviewListController;
import com.cisco.jabber.im.chat.messagelist.MessageClickEvent;
import com.cisco.jabber.im.chat.messagelist.MessageLaunchEvent;
import com.cisco.jabber.im.chat.messagelist.MessageListAdapter;
import com.cisco.jabber.im.chat.messagelist.ReadersFooterAdapter;
import com.cisco.jabber.im.pchat.ui.MentionListActivity;
import com.cisco.jabber.im.pchat.ui.RoomInfoActivity;
import com.cisco.jabber.im.robot.BotJSLoader;
import com.cisco.jabber.im.teams.TeamsChatFilterAdapter;
import com.cisco.jabber.im.teams.TeamsManagementActivity;
import com.cisco.jabber.im.teams.TeamsNotificationActivity;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.conversationservicemodule.BridgeConferencingState;
import com.cisco.jabber.jcf.conversationservicemodule.ConferenceEscalationType;
import com.cisco.jabber.jcf.conversationservicemodule.WebExConferencingState;
import com.cisco.jabber.jcf.impresenceservicesmodule.ChatRoomAccessType;
import com.cisco.jabber.jcf.impresenceservicesmodule.ConversationMessage;
import com.cisco.jabber.jcf.impresenceservicesmodule.EcmFileInfo;
import com.cisco.jabber.jcf.impresenceservicesmodule.FileControlPolicy;
import com.cisco.jabber.jcf.impresenceservicesmodule.FileTransferCapStateType;
import com.cisco.jabber.jcf.impresenceservicesmodule.GroupChatInvite;
import com.cisco.jabber.jcf.impresenceservicesmodule.IMConversationType;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageParticipant;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageParticipantObserver;
import com.cisco.jabber.jcf.impresenceservicesmodule.MuteConversationError;
import com.cisco.jabber.jcf.impresenceservicesmodule.PersistentChatBookmark;
import com.cisco.jabber.jcf.impresenceservicesmodule.QuoteInfo;
import com.cisco.jabber.jcf.impresenceservicesmodule.SharedContentType;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.config.delegate.IMConfigDelegate;
import com.cisco.jabber.service.contact.delegate.BuddyListContactDelegate;
import com.cisco.jabber.service.contact.delegate.ContactPhotoManager;
import com.cisco.jabber.service.ecm.EcmBrowserActivity;
import com.cisco.jabber.service.ecm.EcmFileListEvent;
import com.cisco.jabber.service.ecm.EcmFileSelectedEvent;
import com.cisco.jabber.service.ecm.EcmImageInfo;
import com.cisco.jabber.service.ecm.EcmParcelable;
import com.cisco.jabber.service.ecm.EcmServiceWrapper;
import com.cisco.jabber.service.im.ChatEventListener;
import com.cisco.jabber.service.im.ChatMsgChangedEvent;
import com.cisco.jabber.service.im.IMConversation;
import com.cisco.jabber.service.im.ImServiceManager;
import com.cisco.jabber.service.im.InstantMessageManager;
import com.cisco.jabber.service.im.MessageQuote;
import com.cisco.jabber.service.im.ReadStatusScrollTracker;
import com.cisco.jabber.service.im.data.FileTransferChatMsg;
import com.cisco.jabber.service.im.data.GroupInviteMessage;
import com.cisco.jabber.service.im.data.IChatMsg;
import com.cisco.jabber.service.im.data.InstantTextMsg;
import com.cisco.jabber.service.im.data.AdvancedFileMsg;
import com.cisco.jabber.service.telemetry.WearEventInfo;
import com.cisco.jabber.setting.SettingChildActivity;
import com.cisco.jabber.setting.SettingId;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.FileIconResolver;
import com.cisco.jabber.utils.FileUtils;
import com.cisco.jabber.utils.IntentUtils;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.MeetingUtils;
import com.cisco.jabber.utils.MentionSpanUtils;
import com.cisco.jabber.utils.NetworkUtils;
import com.cisco.jabber.utils.PermissionUtils;
import com.cisco.jabber.utils.Uri2Path;
import com.cisco.jabber.utils.mention.GroupMentionSpan;
import com.cisco.jabber.utils.mention.MentionHtml;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.Unit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the listener interfaces itself so that registerConversationListeners can pass this
 * object straight to the conversation, the contact delegate and the message manager, and
 * unregisterConversationListeners can remove it the same way.
 */
public class ChatFragment extends ToolbarFragment
    implements View.OnClickListener, IMConversation.ConversationListener, ChatActionPanel.PanelActionListener,
    ContactListListener, BaseMultiMediaInputController.ItemClickListener, ContactPresenceListener, ContactSearchListener,
    TeamsFilePreviewListController.FilePreviewListener, IMConversation.TypingListener,
    IMConversation.LoadPageListener, ChatDropDownPopupWindow.ActionListener, IMConversation.MuteListener {

  /**
   * The what-code that TypingTimerTask posts to typingTimeoutHandler; TypingTimeoutCallback clears
   * local typing when it sees it.
   */
  private static final int HANDLER_TYPING_TIMEOUT = 0;
  /**
   * Idle time in milliseconds after the last keystroke before local typing is cleared. With
   * polling every 1000 ms, a last keystroke at t=0 gets typing cleared somewhere between 15 s and
   * 16 s.
   */
  private static final int MAX_TYPING_TIMEOUT = 15000;
  /**
   * Period in milliseconds of the fixed-rate TypingTimerTask that compares the current time
   * against lastTypingTime.
   */
  private static final int MAX_TYPING_TIMEOUT_INTERVAL = 1000;
  /**
   * Argument key whose value onCreate passes to ImServiceManager.getConversation to find the
   * conversation to show.
   */
  private static final String TO_CHAT_URI = "TO_CHAT_URI";
  /**
   * Result extra carrying the path chosen in the preview screen; handlePreviewIntent reads it and
   * sends that file.
   */
  public static final String KEY_PREVIEW_FILE_PATH = "KEY_PREVIEW_FILE_PATH";
  /**
   * Used both as a fragment argument key read by handleAutoSendArguments and as a key inside
   * autoSendBundle forwarded by handleAutoSendIntent.
   */
  public static final String AUTO_SEND_MESSAGE = "AUTO_SEND_MSG";
  /**
   * Holds a list of file paths, both in the arguments and in autoSendBundle; onEvent(ArrayList)
   * fills the bundle under this key.
   */
  public static final String AUTO_SEND_FILES = "AUTO_SEND_FILES";
  /**
   * Argument key for a parcelable list of Uri2Path.SelectedFile; those files are sent only if
   * checkFileTransferAllowed passes.
   */
  private static final String AUTO_SEND_URIS = "AUTO_SEND_URIS";
  /**
   * Message id that handleScrollArguments loads around and scrolls to once the view is bound.
   */
  public static final String KEY_SCROLL_TO_MESSAGE_ID = "KEY_SCROLL_TO_MESSAGE_ID";
  /**
   * Bundle key for the quoted message; onSaveInstanceState writes it and onCreate reads it back
   * into quotedMessageToRestore.
   */
  public static final String KEY_SAVED_QUOTE_MESSAGE = "KEY_SAVED_QUOTE_MESSAGE";
  /**
   * Defaults to true. When true, the scroll target id is first resolved through
   * findConversationMessage; when false, it is used as a list message id directly.
   */
  public static final String KEY_IS_REAL_MESSAGE_ID = "KEY_IS_REAL_MESSAGE_ID";
  /**
   * Text put into the input box once by applyPreInputMessage, which then removes it from the
   * arguments.
   */
  public static final String PRE_INPUT_MESSAGE = "PRE_INPUT_MESSAGE";
  /**
   * Saved-state flag telling setupDropDownMenu to reopen the drop-down popup after the fragment is
   * recreated.
   */
  private static final String KEY_DROP_DOWN_SHOWING = "KEY_DROP_DOWN_SHOWING";

  /**
   * Media type codes kept in pendingMediaType. selectMediaType chooses the permission set from
   * them, and onMediaPermissionResult chooses the picker or the drag-and-drop send.
   */
  private static final int FILE_TRANS_SEND_PHOTO = 21;
  private static final int FILE_TRANS_SEND_VIDEO = 22;
  private static final int FILE_TRANS_SEND_FILE = 23;
  /**
   * Drag-and-drop code: after storage permission is granted, the URIs held in pendingUris are sent
   * instead of opening a picker.
   */
  private static final int FILE_TRANS_DRAG_AND_DROP = 32;

  /**
   * Set once in onCreate. When it is null, onViewCreated finishes the activity, and some callbacks
   * guard against null while others assume a value.
   */
  protected IMConversation mConversation;
  private BuddyListContactDelegate mBuddyListContactDelegate;
  private ConversationManager mConversationManager;
  private IMConfigDelegate mIMConfigDelegate;
  /**
   * A ReadersFooterAdapter when isTeamsMode holds, otherwise a plain MessageListAdapter; created
   * in bindViews and given the conversation's message list.
   */
  private MessageListAdapter messageAdapter;
  private SwipeRefreshLayout swipeRefresh;
  /**
   * Created lazily by startRefreshTimeout and reused so that cancelRefresh can remove the same
   * instance from swipeRefresh.
   */
  private Runnable refreshRunnable;
  private NewMessageIndicator newMessageIndicator;
  private RecyclerView messageList;
  // contact preview
  private LinearLayout msgPreviewLayout;
  private TextView msgPreviewDisplayName;
  private TextView msgPreviewText;
  // input area
  private ChatInputBox inputBox;
  /**
   * Package-visible bottom bar whose send state is refreshed after any change to the input text or
   * to attached files.
   */
  ChatBottomBar bottomBar;
  private ImageView sendInstantMsgButton;
  private TextView typingIndicator;
  private EcmServiceWrapper ecmService;

  /**
   * Carries the message or files to forward between onEvent(ArrayList) and onAutoSendResult;
   * handleAutoSendIntent clears it after every result.
   */
  private final Bundle autoSendBundle = new Bundle();

  // bottom action panel
  ChatActionPanel actionPanel;
  private ImageView dropDownView;
  private ConferenceJoinView conferenceJoinView;
  private TextView loadMoreFailureInfo;
  private LinearLayout spaceAnnouncementLayout;
  private InviteeListView inviteeListView;
  /**
   * Restored from KEY_DROP_DOWN_SHOWING; the one-shot layout listener in setupDropDownMenu reads
   * it to reopen the popup.
   */
  private boolean dropDownWasShowing;
  /**
   * Quote read from saved state in onCreate, applied to quotePreview in bindViews and then set to
   * null so it is applied only once.
   */
  private MessageQuote quotedMessageToRestore;

  /**
   * Number of new messages counted below the visible area. updateUnreadCount adds to it and
   * markRead resets it to zero.
   */
  private int unreadCount = 0;
  /**
   * Written on the main thread by each keystroke and read on the Timer thread by TypingTimerTask.
   */
  private long lastTypingTime;
  /**
   * Non-null while typing is being polled; cancelTypingTimer sets it back to null so that
   * startTypingTimer may create a new one.
   */
  private Timer typingTimer;
  private View chatRootView;
  private AddContactTipController addContactTip;
  /**
   * Held from a drop until the dropped URIs have been handled; releaseDragPermissions releases it
   * and clears the field.
   */
  private DragAndDropPermissions dragPermissions;
  /**
   * Child 0 is the load-newer button and child 1 is shown while loading; onLoadNewerClick only
   * acts while child 0 is displayed.
   */
  private ViewSwitcher loadNewerSwitcher;

  private EmoticonPanel emoticonPanel;
  private ChatDropDownPopupWindow dropDownPopup;

  private TeamsFilePreviewListController filePreviewController;
  private QuotePreview quotePreview;
  private BaseMultiMediaInputController multiMediaController;
  private ReadStatusScrollTracker readStatusTracker;

  private MentionHelper mentionHelper;

  private InstantMessageParticipant participant;

  private InstantMessageManager mImConversationManager;
  private ContactPhotoManager mContactPhotoManager;
  /**
   * Both handlers use the no-looper constructor, so they bind to the looper of the thread that
   * builds the fragment. This lets the Timer thread hand the typing timeout back to that thread.
   */
  private final Handler typingTimeoutHandler = new Handler(new TypingTimeoutCallback());
  private final Handler mainHandler = new Handler(new MainHandlerCallback());
  private final Handler uiHandler = new Handler();

  /**
   * Emoticon panel states. toggleEmoticonPanel switches between them, and onBackPressed closes the
   * panel only in EMOTICON_STATE.
   */
  private static final int NONE_STATE = 0;
  private static final int EMOTICON_STATE = 1;

  private int emoticonPanelState = NONE_STATE;
  /**
   * Read by toggleEmoticonPanel to delay showing the emoticon panel, and by onClick to close the
   * panel on tablets.
   */
  boolean keyboardOpen;

  /**
   * Paths that sendOrQueueFile could not send yet; onResume drains them in order through
   * sendOrQueueFile.
   */
  private final LinkedList<String> pendingFilePaths = new LinkedList<>();
  /**
   * Dropped URIs kept while storage permission is requested; onMediaPermissionResult sends them on
   * grant and then clears the list.
   */
  private final LinkedList<Uri> pendingUris = new LinkedList<>();

  private ImageView msgPreviewGroupIcon;

  /**
   * Reset in onCreate and set by handleVoiceReply, so a remote-input reply in the activity intent
   * is sent at most once per fragment instance.
   */
  private boolean voiceReplyHandled = false;

  private Menu optionsMenu;

  @Override
  public void onPanelClosed() {

  }

  /**
   * Observes affiliation changes of the local user in the chat room.
   */
  private InstantMessageParticipantObserver participantObserver =
      new InstantMessageParticipantObserver() {
        // The local user's affiliation can change whether posting is allowed in announcement mode,
        // so the chat state is recomputed.
        @Override
        public void OnChatRoomAffiliationChanged() {
          refreshChatState();
        }
      };

  /**
   * Watches the presence of the single contact of a shared chat room; started in onStart and
   * cleared in onStop.
   */
  private final PresenceWatchList presenceWatchList =
      new PresenceWatchList("ChatFragment", this);

  /**
   * Attached to messageList in bindViews; refreshed in onStart and stopped in onStop.
   */
  private PresenceWatcher presenceWatcher =
      new PresenceWatcher("ChatFragment", true, this);

  Runnable hideMsgPreviewRunnable = new Runnable() {

    @Override
    public void run() {
      // The runnable is posted with a 3 s delay, so it checks that the fragment is still added and
      // resumed before touching the view.
      if (isAdded() && isResumed() && msgPreviewLayout != null) {
        msgPreviewLayout.setVisibility(View.GONE);
      }
    }
  };

  private final ContactPhotoListener contactPhotoListener = new ContactPhotoListener() {
    @Override
    public void onPhotoRetrieved(String uri, String serverHash) {
      // Photo callbacks can arrive for any contact; without a conversation no message list is
      // bound, so the callback is ignored.
      if (mConversation == null) {
        return;
      }

      // Rebinds only the rows whose sender matches uri, instead of refreshing the whole list.
      AdapterPayloadDispatcher.notifyPhoto(messageList, messageAdapter, uri, serverHash);
    }
  };

  /**
   * Registered with the message manager in registerConversationListeners; it reacts to events from
   * other conversations as well as this one.
   */
  private final ChatEventListener chatEventListener = new ChatEventListener() {
    @Override
    public void onRefresh() {
    }

    @Override
    public void onConversationOpened(String conversationUri) {
      Logger.debug(Logger.LoggerModule.IM, ChatFragment.this, "onEncryptionChanged", null);
      // refreshActionPanel only rebinds on tablets with an action panel, so on phones these events
      // change nothing here.
      refreshActionPanel();
    }

    @Override
    public void onMessageReceived(String conversationUri) {
      Logger.debug(Logger.LoggerModule.IM, ChatFragment.this, "onParticipantsChanged", null);
      refreshActionPanel();
    }

    @Override
    public void onUserUpdated(String userUri, String conversationId) {
    }

    /**
     * show the message preview region when the last message of another chat changed
     */
    @Override
    public void onError(String conversationUri) {
      // Shows a short preview of another conversation's newest message. The preview stays hidden
      // when isTeamsMode holds, when the event is for this conversation, when the other
      // conversation is unknown or muted, or when its last message has no display text or was sent
      // by the user.
      Logger.debug(Logger.LoggerModule.IM, ChatFragment.this, "onLastMsgChanged", null);
      if (ChatUtils.isTeamsMode()) {
        msgPreviewLayout.setVisibility(View.GONE);
        return;
      }
      if (TextUtils.equals(conversationUri, mConversation.getUri())) {
        msgPreviewLayout.setVisibility(View.GONE);
        return;
      }
      IMConversation conversation =
          mImConversationManager.getOrCreateActiveConversation(conversationUri);
      if (conversation == null) {
        msgPreviewLayout.setVisibility(View.GONE);
        return;
      }
      if (conversation.getConversationInstance() != null && conversation.getConversationInstance().getMuted()) {
        msgPreviewLayout.setVisibility(View.GONE);
        return;
      }
      final IChatMsg lastMessage = conversation.getLastMessage();
      if (lastMessage != null && !TextUtils.isEmpty(lastMessage.getDisplayText(getContext()))
          && !ContactUtils.isSelf(lastMessage.getSenderUri())) {
        msgPreviewLayout.setVisibility(View.VISIBLE);
        // The tag keeps the source URI so that onClick can pass it to openMessagePreview when the
        // banner is tapped.
        msgPreviewLayout.setTag(conversationUri);
        // Text messages show the truncated sender name followed by " : "; any other kind shows
        // only its display text.
        if (lastMessage instanceof InstantTextMsg) {
          InstantTextMsg lastMsg = (InstantTextMsg) lastMessage;
          msgPreviewText.setText(lastMsg.getText());
          msgPreviewDisplayName.setVisibility(View.VISIBLE);
          msgPreviewDisplayName.setText(JabberUtils.truncateForDisplay(lastMsg.getSenderName())
                                            + " : ");
        } else {
          msgPreviewDisplayName.setVisibility(View.GONE);
          msgPreviewText.setText(lastMessage.getDisplayText(getContext()));
        }
        if (conversation.isNonRoomConversation()) {
          msgPreviewGroupIcon.setVisibility(View.VISIBLE);
        } else {
          msgPreviewGroupIcon.setVisibility(View.GONE);
        }
        // Removing the pending hide first restarts the 3 s window. Previews at t=0 s and t=2 s
        // therefore hide at t=5 s, not at t=3 s.
        uiHandler.removeCallbacks(hideMsgPreviewRunnable);
        uiHandler.postDelayed(hideMsgPreviewRunnable, 3000L);
        return;
      }
      msgPreviewLayout.setVisibility(View.GONE);
    }
  };

  private final ConversationManager.CapabilitiesNotifier.CapabilitiesListener capabilitiesListener =
      new ConversationManager.CapabilitiesNotifier.CapabilitiesListener() {

    @Override
    public void onHostPinChanged() {
    }

    @Override
    public void onGuestPinChanged() {
    }

    @Override
    public void onCapabilitiesChanged() {
    }

    @Override
    public void onUriChanged() {
    }
  };

  /**
   * Handle the @ to trigger mention.
   */
  private final TextWatcher inputTextWatcher = new TextWatcher() {

    // True when the change replaces a selected range, so removeStaleMentions treats it like growth
    // even if the text got shorter.
    boolean selectionWasSelected = false;
    boolean textGrew = false;

    @Override
    public void beforeTextChanged(CharSequence s, int start,
                                  int count, int after) {
      // Computed before the edit is applied, while the old selection still exists.
      selectionWasSelected =
          (inputBox.getSelectionEnd() > inputBox.getSelectionStart());
    }

    @Override
    public void onTextChanged(CharSequence s, int start,
                              int before, int count) {
      // For example, typing one character gives count 1 and before 0, so true; a backspace gives
      // count 0 and before 1, so false.
      textGrew = (count > before);
      String str = inputBox.getText().toString();
      // Clearing the box stops the typing timer and sends not-typing at once; any other change
      // refreshes lastTypingTime through startTypingTimer.
      if (str.length() == 0) {
        cancelTypingTimer();
      } else {
        startTypingTimer();
      }
    }

    @Override
    public void afterTextChanged(Editable s) {
      // Runs on every edit, including programmatic setText calls from restoreInputText and
      // clearInput.
      updateMentionState(selectionWasSelected, textGrew);
      // Ensure the save logic is executed after the UI's text synchronization
      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          saveDraft();
        }
      });
    }
  };

  /**
   * Shared by the cached-files picker and the preview shown in sendFile; both results come back as
   * a file path for handlePreviewIntent.
   */
  private final ActivityResultLauncher<Intent> cachedFileLauncher =
      registerActivityResult(this::onCachedFileResult);

  /**
   * Opens the forward chooser built by ForwardHelper; the result says which contact receives
   * autoSendBundle.
   */
  private final ActivityResultLauncher<Intent> forwardLauncher =
      registerActivityResult(this::onAutoSendResult);

  /**
   * Result of MentionListActivity for members-only persistent rooms; it returns the picked contact
   * URI.
   */
  private final ActivityResultLauncher<Intent> mentionListLauncher =
      registerActivityResult(this::onMentionListResult);

  /**
   * Result of AtSearchContactActivity for group chats; it returns the picked contact under "uri".
   */
  private final ActivityResultLauncher<Intent> atSearchLauncher =
      registerActivityResult(this::onAtSearchResult);

  /**
   * Launches the intent carried by MessageLaunchEvent; the result holds a bot action for
   * handleBotAction.
   */
  private final ActivityResultLauncher<Intent> messageActionLauncher =
      registerActivityResult(this::onBotActionResult);

  // ── Media / file picker launchers ─────────────────────────────────────────
  //
  //   FILE_TRANS_SEND_PHOTO (21) → "image/*,video/*"
  //   FILE_TRANS_SEND_VIDEO (22) → "video/*"
  //   FILE_TRANS_SEND_FILE  (23) → "*/*"

  private int pendingMediaType = 0;

  /**
   * One launcher serves all four media codes. pendingMediaType, set just before launch, decides
   * what happens when the permission is granted.
   */
  private final ActivityResultLauncher<String[]> mediaPermissionLauncher =
      PermissionUtils.registerPermissionLauncher(
          this, this::onMediaPermissionResult);

  /**
   * Launchers are created in field initializers because AndroidX requires
   * registerForActivityResult to run before the fragment is created. This GetContent subclass
   * passes the MIME input through withMimeTypes and returns one URI.
   */
  private final ActivityResultLauncher<String> pickMediaLauncher =
      registerForActivityResult(new ActivityResultContracts.GetContent() {
        @NonNull
        @Override
        public Intent createIntent(@NonNull Context context, @NonNull String input) {
          return withMimeTypes(super.createIntent(context, input), input);
        }
      }, this::onPickMediaResult);

  /**
   * Plain document-picker intent; the result is read as a whole ActivityResult so that several
   * selected URIs can be extracted.
   */
  private final ActivityResultLauncher<Intent> filePickerLauncher =
      registerActivityResult(this::onFilePickResult);

  /**
   * Same MIME handling as pickMediaLauncher, but it returns a list of URIs; used only when
   * isTeamsMode holds.
   */
  private final ActivityResultLauncher<String> pickMultipleMediaLauncher =
      registerForActivityResult(new ActivityResultContracts.GetMultipleContents() {
        @NonNull
        @Override
        public Intent createIntent(@NonNull Context context, @NonNull String input) {
          return withMimeTypes(super.createIntent(context, input), input);
        }
      }, this::onMultiMediaPickResult);

  /**
   * A comma-separated list such as "image/*,video/*" lets the picker offer all of those types.
   */
  private static Intent withMimeTypes(Intent intent, String mimeTypes) {
    if (mimeTypes.contains(",")) {
      intent.setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.split(","));
    }
    return intent;
  }

  // ── Camera launchers ─────────────────────────────────────────────────────
  //
  // TakePicture / CaptureVideo write into a URI created before launching; the
  // same URI is then forwarded to sendUris().

  private BaseMultiMediaInputController.MetaData pendingMetaData = null;
  /**
   * TakePicture and CaptureVideo report only success, so the output URI is kept here until the
   * result arrives.
   */
  private Uri pendingCameraUri = null;

  /**
   * Writes the photo into pendingCameraUri; onTakePictureResult then sends that URI.
   */
  private final ActivityResultLauncher<Uri> takePictureLauncher =
      registerForActivityResult(new ActivityResultContracts.TakePicture(), this::onTakePictureResult);

  private final ActivityResultLauncher<Uri> captureVideoLauncher =
      registerForActivityResult(new ActivityResultContracts.CaptureVideo(), this::onCaptureVideoResult);

  /**
   * Permission result goes to onCameraPermissionResult, which reads pendingMetaData to choose
   * photo or video.
   */
  private final ActivityResultLauncher<String[]> cameraPermissionLauncher =
      PermissionUtils.registerPermissionLauncher(
          this, this::onCameraPermissionResult);

  /**
   * Returns Unit.INSTANCE because PermissionUtils takes a Kotlin function type as the callback.
   */
  @SuppressWarnings("SameReturnValue")
  private Unit onMediaPermissionResult(Boolean granted) {
    if (granted) {
      switch (pendingMediaType) {
        case FILE_TRANS_SEND_PHOTO:
          launchMediaPicker("image/*,video/*");
          break;
        case FILE_TRANS_SEND_VIDEO:
          launchMediaPicker("video/*");
          break;
        case FILE_TRANS_SEND_FILE:
          launchMediaPicker("*/*");
          break;
        case FILE_TRANS_DRAG_AND_DROP:
          // Drag-and-drop URIs were queued by handleDrop when storage permission was missing; they
          // are sent once, then the queue is cleared.
          if (!pendingUris.isEmpty()) {
            sendUris(pendingUris);
            pendingUris.clear();
          }
          break;
        default:
          break;
      }
    } else {
      // Every denial shows the storage snackbar, including the photo and video cases that asked
      // for MEDIA_PERMISSIONS.
      showStoragePermissionDenied();
    }
    return Unit.INSTANCE;
  }

  private int getChatViewHeight() {
    // The popup should not cover the action panel. With a 1200 px root and a 120 px panel
    // dimension, the popup gets 1080 px; without a visible panel it gets 1200 px.
    return ViewUtils.isVisible(actionPanel)
           ? (int) (chatRootView.getHeight()
                    - chatRootView.getResources()
                        .getDimension(R.dimen.imp_chat_action_panel_height))
           : chatRootView.getHeight();
  }

  private void launchMediaPicker(String type) {
    if (ChatUtils.isTeamsMode()) {
      if ("*/*".equals(type)) {
        filePickerLauncher.launch(FileTransferHelper.createFilePickerIntent().putExtra(
            Intent.EXTRA_ALLOW_MULTIPLE, true));
      } else {
        pickMultipleMediaLauncher.launch(type);
      }
    } else {
      if ("*/*".equals(type)) {
        filePickerLauncher.launch(FileTransferHelper.createFilePickerIntent());
      } else {
        pickMediaLauncher.launch(type);
      }
    }
  }

  /**
   * Called with the result of the camera permission request; launches the
   * camera into a freshly created output URI.
   */
  @SuppressWarnings("SameReturnValue")
  private Unit onCameraPermissionResult(Boolean granted) {
    if (granted) {
      // pendingMetaData was set in onItemClick before the permission request. Any value other than
      // CAMERA or VIDEO launches nothing.
      if (pendingMetaData == BaseMultiMediaInputController.MetaData.CAMERA) {
        // A fresh output URI is made on each launch, so an earlier capture is never overwritten by
        // a later one.
        pendingCameraUri = FileTransferHelper.createPhotoUri();
        takePictureLauncher.launch(pendingCameraUri);

      } else if (pendingMetaData == BaseMultiMediaInputController
          .MetaData.VIDEO) {
        pendingCameraUri = FileTransferHelper.createVideoUri();
        captureVideoLauncher.launch(pendingCameraUri);

      }
    } else {
      // Shows a snackbar; nothing is launched and pendingCameraUri is left unchanged.
      showCameraDenied();
    }
    return Unit.INSTANCE;
  }

  /**
   * Result of {@link ActivityResultContracts.GetContent}; {@code uri} is
   * {@code null} when the user cancelled the picker.
   */
  private void onPickMediaResult(Uri uri) {
    if (uri != null) {
      sendUris(Collections.singletonList(uri));
    }
  }

  /**
   * Result of {@link ActivityResultContracts.GetMultipleContents};
   * {@code uris} is empty when the user cancelled.
   */
  private void onMultiMediaPickResult(List<Uri> uris) {
    if (!uris.isEmpty()) {
      sendUris(uris);
    }
  }

  /**
   * With isTeamsMode the result may hold several URIs, which FileTransferHelper extracts;
   * otherwise only the intent's single data URI is sent.
   */
  private void onFilePickResult(ActivityResult result) {
    if (result.getResultCode() == Activity.RESULT_OK) {
      if (ChatUtils.isTeamsMode()) {
        sendUris(FileTransferHelper.getSelectedUris(result.getData()));
      } else {
        Intent resultIntent = result.getData();
        if (resultIntent != null) {
          sendUris(Collections.singletonList(resultIntent.getData()));
        }
      }
    }
  }

  private void onTakePictureResult(Boolean success) {
    // success is false when capture is cancelled, so nothing is sent even though pendingCameraUri
    // was created.
    if (success && pendingCameraUri != null) {
      sendUris(Collections.singletonList(pendingCameraUri));
    }
  }

  private void onCaptureVideoResult(Boolean success) {
    if (success && pendingCameraUri != null) {
      sendUris(Collections.singletonList(pendingCameraUri));
    }
  }

  @Override
  public void onContactsFound(List<ConversationContact> contactList) {
    // Results of searchContactsInConversation started in updateMentionState; the popup height is
    // limited to the list's measured height.
    mentionHelper.updatePopup(contactList, messageList.getMeasuredHeight(),
                              mConversation.getConversationInstance().getAllParticipants());
  }

  public void releaseDragPermissions() {
    // Safe to call repeatedly: the field is cleared after the first release.
    if (dragPermissions != null) {
      dragPermissions.release();
      dragPermissions = null;
    }
  }

  private void onCachedFileResult(ActivityResult result) {
    // Each of these result callbacks acts only on RESULT_OK with a non-null data intent; a
    // cancelled screen changes nothing.
    Intent data = result.getData();
    if (result.getResultCode() == Activity.RESULT_OK && data != null) {
      handlePreviewIntent(data);
    }
  }

  private void onAtSearchResult(ActivityResult result) {
    Intent data = result.getData();
    if (result.getResultCode() == Activity.RESULT_OK && data != null) {
      handleContactUri(data);
    }
  }

  private void onBotActionResult(ActivityResult result) {
    Intent data = result.getData();
    if (result.getResultCode() == Activity.RESULT_OK && data != null) {
      handleBotAction(data);
    }
  }

  private void onAutoSendResult(ActivityResult result) {
    Intent data = result.getData();
    if (result.getResultCode() == Activity.RESULT_OK && data != null) {
      handleAutoSendIntent(data);
    }
  }

  private void onMentionListResult(ActivityResult result) {
    Intent data = result.getData();
    if (result.getResultCode() == Activity.RESULT_OK && data != null) {
      handleMentionConversation(data);
    }
  }

  public void selectMediaType(int mediaType) {
    // Stored before launching because the permission callback reads it. Photo and video ask for
    // media permissions, file and drag-and-drop ask for storage permissions, and any other code
    // does nothing beyond storing the value.
    pendingMediaType = mediaType;
    if (mediaType == FILE_TRANS_SEND_PHOTO
        || mediaType == FILE_TRANS_SEND_VIDEO) {
      mediaPermissionLauncher.launch(
          PermissionUtils.MEDIA_PERMISSIONS);
    } else if (mediaType == FILE_TRANS_SEND_FILE
               || mediaType == FILE_TRANS_DRAG_AND_DROP) {
      mediaPermissionLauncher.launch(
          PermissionUtils.STORAGE_PERMISSIONS);
    }
  }

  public void requestCameraPermission() {
    // The result arrives in onCameraPermissionResult.
    cameraPermissionLauncher.launch(
        PermissionUtils.CAMERA_PERMISSIONS);
  }

  private void handleContactUri(@NonNull Intent intent) {
    // AtSearchContactActivity returns the chosen contact under "uri"; an empty value inserts
    // nothing.
    String contactUri = intent.getStringExtra("uri");
    if (!TextUtils.isEmpty(contactUri)) {
      MentionSpanUtils.insertMention(ContactUtils.getContactByUri(contactUri), inputBox);
    }
  }

  private void handleMentionConversation(@NonNull Intent intent) {
    // The mention list returns the picked contact URI under the same key that was used to pass the
    // conversation in.
    String uri =
        intent.getStringExtra("KEY_MENTION_CONVERSATION_ID");
    if (uri != null) {
      MentionSpanUtils.insertMention(ContactUtils.getContactByUri(uri), inputBox);
    }
  }

  private void saveDraft() {
    // Chooses the draft format that restoreInputText can read back. isTeamsMode drafts become HTML
    // through MentionHtml. Room drafts that contain a mention span become HTML through
    // spannedToHtml. All others are stored as plain text.
    if (mConversation != null) {
      SpannableStringBuilder ssb =
          MentionSpanUtils.trimWhitespace(inputBox.getText());

      String draftMsg;
      if (ChatUtils.isTeamsMode()) {
        draftMsg = MentionHtml.spannableToHtml(ssb);
      } else if (mConversation.isRoomConversation() && MentionSpanUtils.hasMentionInRange(ssb, 0, ssb
          .length())) {
        draftMsg = MentionSpanUtils.spannedToHtml(ssb);
      } else {
        draftMsg = ssb.toString();
      }

      // The draft is kept both on the conversation object, where restoreInputText reads it, and in
      // the manager's saved drafts.
      mConversation.setUnsentMessage(draftMsg);
      mImConversationManager.saveDraft(mConversation.getUri(), draftMsg);
    }
  }

  private void handlePreviewIntent(@NonNull Intent intent) {
    String filePath = intent.getStringExtra(KEY_PREVIEW_FILE_PATH);
    // An empty path sends nothing; otherwise the file is sent now or queued when no conversation
    // exists.
    if (!TextUtils.isEmpty(filePath)) {
      sendOrQueueFile(filePath);
    }
  }

  private void cancelRefresh() {
    // Removes only the pending timeout; the spinner keeps its current state.
    if (swipeRefresh != null) {
      swipeRefresh.removeCallbacks(refreshRunnable);
    }
  }

  /**
   * Start a refresh timeout handler.
   */
  private void startRefreshTimeout() {
    // The runnable is built once. Later calls cancel the pending copy and repost it, so a pull at
    // 0 s and another at 2 s clear the spinner at 5 s.
    if (refreshRunnable == null) {
      refreshRunnable = new Runnable() {
        @Override
        public void run() {
          if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
          }
        }
      };
    } else {
      cancelRefresh();
    }
    if (swipeRefresh != null) {
      swipeRefresh.postDelayed(refreshRunnable,
                               3000L // ms
      );
    }
  }

  public ChatFragment() {
    // Public no-argument constructor so that the framework can re-instantiate the fragment; all
    // input comes from the arguments.
    super();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(ChatRoomStateEvent event) {
    // Any room state change for any conversation triggers a refresh of this one's announcement
    // gating.
    IMConversation conversation = mConversation;
    if (conversation != null) {
      conversation.getUri();
      refreshChatState();
    }
  }

  @SuppressLint("NewApi")
  private CharSequence getVoiceReplyText(Intent intent) {
    // RemoteInput results are read from the intent's clip data. Clearing the clip data afterwards
    // means the same intent yields no reply text a second time.
    CharSequence rstStr = null;
    Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
    if (remoteInput != null) {
      rstStr = remoteInput.getCharSequence("ANDROID_WATCH_REPLY");
      intent.setClipData(null);
    }
    return rstStr;
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(RoomFlagEvent evt) {
    // Handles the end of an older-message fetch for this conversation. The spinner is stopped, and
    // when flag is false the "no more messages" toast is shown. The pull-to-refresh listener posts
    // flag false for rooms that cannot load older messages.
    if (null != mConversation) {
      String convUri = mConversation.getUri();
      if (TextUtils.equals(convUri, evt.uri)) {
        if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
          swipeRefresh.setRefreshing(false);
          if (!evt.flag) {
            ToastHelper.makeToastFromResource(getActivity(),
                                              R.string.no_more_message, Toast.LENGTH_LONG).show();
          }
        }
      }
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(ConversationIdHolder ci) {
    // Marks the popup's favorite entry for this conversation; the dereference of mConversation
    // assumes a bound view.
    if (null != dropDownPopup &&
        TextUtils.equals(ci.getConversationUri(), mConversation.getUri())) {
      dropDownPopup.updateFavorite(true);
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(ConversationUriHolder ci) {
    // Recomputes posting and announcement state when an event names this conversation.
    if (null != mConversation &&
        TextUtils.equals(ci.getConversationUri(), mConversation.getUri())) {
      refreshChatState();
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(ScrollToMessageEvent event) {
    // Scrolls only when PersistentChatManager still has a pending scroll-to target.
    Logger.info(Logger.LoggerModule.PERSISTENT_CHAT,
             this, " ScrollToMessage Changed, get the scroll to message ", null);
    refreshScrollTarget();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(ConversationCapabilityEvent event) {
    // Capability changes can toggle whether newer messages must be loaded before input is allowed.
    Logger.debug(Logger.LoggerModule.IM, this, "Conversation Capability Change", null);
    updateNewerMessageButton();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(ChatFilterEntry filterEntry) {
    // Acts only on an UNREAD filter entry for this conversation. When its bookmark is now read,
    // the count goes to zero and the indicators are refreshed.
    if (filterEntry
            .getType()
            .equals(TeamsChatFilterAdapter.ChatFilterItem.UNREAD) &&
        TextUtils.equals(mConversation.getUri(), filterEntry.getJID())) {
      PersistentChatBookmark bookmark =
          mConversation.getConversationInstance().getBookmark();
      if (bookmark != null) {
        if (bookmark.getIsRead()) {
          unreadCount = 0;
          if (hasUnreadBelow()) {
            updateUnreadCount(unreadCount);
          }
        }
      }
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(MessageClickEvent event) {
    // Selection is applied only while the list is idle; setupScrollAndRefresh turns it off during
    // scrolling.
    messageAdapter.toggleSelection(event);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(MessageIdHolder messageIdHolder) {
    // Builds the quote preview from the message id, using the sender name and staged text that the
    // conversation provides.
    QuoteInfo quoteInfo =
        mConversation.createQuoteInfoFromId(messageIdHolder.getMessageId());
    quotePreview.setQuotedMessage(
        new MessageQuote(messageIdHolder.getMessageId(),
                         quoteInfo.getSenderDisplayName(),
                         quoteInfo.getStagedMessage()));

  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(MessageLaunchEvent event) {
    // The launched screen can return a bot action, which is handled in onBotActionResult.
    messageActionLauncher.launch(event.getIntent());
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(EcmFileListEvent event) {
    if (event.getSuccess()) {
      // Walks the selected cloud files in order. A file already pending is removed first so that
      // it is replaced instead of duplicated.
      for (int i = 0; i < event.getEcmFileInfoVector().size(); i++) {
        EcmFileInfo fileInfo = event.getEcmFileInfoVector().get(i);
        int position = findImageIndex(mConversation.getPendingEcmFiles(), fileInfo);

        // An already added image is replaced instead of added again.
        if (position >= 0) {
          filePreviewController.removeEcmFile(fileInfo, position);
        }

        // Stops at the first file that does not fit. If room runs out at the third of five files,
        // the dialog shows once and files three to five are not added.
        if (!filePreviewController.canAddFile()) {
          // Max files supported count reached
          showMaxFileCountReached();
          return;
        }

        // Added with a null image; the image comes later in EcmFileSelectedEvent after
        // downloadImage finishes.
        filePreviewController.addEcmFile(fileInfo,
            new EcmImageInfo(fileInfo.getItemId(),
                             toEcmFileType(fileInfo.getType()), null));
        // request the user selected ecm image
        ecmService.downloadImage(fileInfo);
      }
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(EcmFileSelectedEvent event) {
    // The preview slot is found by file id; a failed authentication leaves it without an image and
    // only logs.
    if (event.getAuthenticated()) {
      filePreviewController.updateImage(event.getEcmFileId(), event.getImage());
    } else {
      Logger.info(Logger.LoggerModule.IM, this, "EcmFileImageEvent", "ecm Image failed");
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(ArrayList<String> autoSendFiles) {
    // Keeps the files in autoSendBundle while the user picks a target in the forward chooser; an
    // empty list does nothing.
    if (!autoSendFiles.isEmpty()) {
      autoSendBundle.clear();
      autoSendBundle.putStringArrayList(AUTO_SEND_FILES, autoSendFiles);
      forwardLauncher.launch(ForwardHelper.buildChooseIntent(this));
    }
  }

  private int findImageIndex(List<EcmParcelable> list, EcmFileInfo fileInfo) {
    // Only EcmImageInfo entries are compared, by file id against the item id. The result is a
    // position in the pending list, or -1 when the file is absent.
    for (int i = 0; i < list.size(); i++) {
      if (list.get(i) instanceof EcmImageInfo) {
        if (TextUtils.equals(
            ((EcmImageInfo) list.get(i)).getFileId(), fileInfo.getItemId())) {
          return i;
        }
      }
    }
    return -1;
  }

  private void onLoadNewerClick() {
    // Child 0 means idle. Switching to child 1 stops repeated taps from starting another load.
    if (loadNewerSwitcher.getDisplayedChild() == 0) {
      if (mConversation != null) {
        mConversation.startLoadingNewerMessages();
        loadNewerSwitcher.setDisplayedChild(1);
      }
    }
  }

  private void disableNewerInput() {
    // Input is blocked while newer messages remain to be loaded, so the user reads them before
    // replying.
    inputBox.setHint(R.string.load_newer_message_hint_input);
    // disable user input
    inputBox.setEnabled(false);
    sendInstantMsgButton.setVisibility(View.GONE);
  }

  private void enableNewerInput() {
    inputBox.setHint(R.string.imp_chat_inputbox_hint);
    // enable user input
    inputBox.setEnabled(true);
    sendInstantMsgButton.setVisibility(View.VISIBLE);
  }

  private void showNewerMessages() {
    // indexOfMessageStore gives the adapter position to jump to; a negative value skips scrolling,
    // but the top indicator is hidden either way.
    MessageListAdapter adapter = messageAdapter;
    if (adapter != null) {
      int targetPosition = adapter.indexOfMessageStore();
      if (targetPosition >= 0) {
        scrollToPosition(targetPosition, true);
      }
    }
    newMessageIndicator.setTopIndicatorVisible(false);
  }

  private void updateUnreadCount(int add) {
    IMConversation conversation = mConversation;
    if (conversation == null) {
      return;
    }

    // add is a delta. Callers pass new item counts, the stored count, or the conversation's unread
    // count.
    unreadCount += add;

    PersistentChatBookmark bookmark =
        conversation.getConversationInstance().getBookmark();
    // && binds tighter than ||, so the indicator shows when the count is positive and either
    // isTeamsMode is false or the bookmark exists and is unread. For example, count 3 without
    // isTeamsMode shows it, while an isTeamsMode chat with a read bookmark hides it and shows
    // scroll-to-bottom.
    if (unreadCount > 0 && (bookmark != null && !bookmark.getIsRead() ||
                            !ChatUtils.isTeamsMode())) {
      newMessageIndicator.updateNewMessageIndicators(true);
    } else {
      newMessageIndicator.updateNewMessageIndicators(false);
      newMessageIndicator.updateScrollToBottom(true);
    }
  }

  @Override
  public void onMessageChanged(final ChatMsgChangedEvent event) {
    if (isAdded()) {
      // When isTeamsMode holds, any message change ends the pull-to-refresh spinner and its
      // timeout.
      stopTeamsRefresh();

      final int positionStart = event.getPositionStart();
      final int itemCount = event.getItemCount();
      final boolean isNewMsg = event.isNewMessage();
      switch (event.getChangeType()) {
        case ADD:
          // Each change type maps to the matching RecyclerView notification so that rows animate.
          // For example, ADD at position 40 with count 2 inserts two rows there.
          messageAdapter.notifyItemRangeInserted(positionStart, itemCount);
          swipeRefresh.setRefreshing(false);
          break;
        case REMOVE:
          messageAdapter.notifyItemRemoved(positionStart);
          break;
        case UPDATE: {
          IChatMsg chatMsg = messageAdapter.getMessage(positionStart);
          // File rows get a payload so the adapter can rebind only their transfer state instead of
          // the whole row.
          final boolean isFileMsg = chatMsg instanceof FileTransferChatMsg ||
                                    chatMsg instanceof AdvancedFileMsg;
          messageAdapter.notifyItemChanged(positionStart,
                                           isFileMsg ? "PAYLOAD_FILE_MESSAGE" : null);
          break;
        }
        case MOVE:
          messageAdapter.notifyItemMoved(positionStart, event.getToPosition());
          break;
        case ALL:
          messageAdapter.notifyDataSetChanged();
          break;
        default:
          break;
      }

      Logger.debug(Logger.LoggerModule.IM, this, "onChatMsgsChanged", "type:" + event.getChangeType()
                                               + ", position:" + positionStart + ", count: " + itemCount
                                               + ", isNewMsg: "
                                               + isNewMsg);
      // New messages arriving while the user reads higher up are counted toward the indicator
      // instead of moving the list.
      if (isNewMsg && hasUnreadBelow()) {
        updateUnreadCount(itemCount);
      } else {
        // canScrollVertically(1) is false when the list is already at the bottom, so the list
        // follows new content and the conversation is marked read.
        if (!messageList.canScrollVertically(1)) {
          scrollToBottom(false);
          mConversation.markAsRead();
        }
      }
    } else {
      Logger.error(Logger.LoggerModule.IM, this, "onChatMsgsChanged",
               "we should have unregisterConversationListener, and should not receive this callback!");
    }
  }

  @Override
  public void onRemoteTypingChanged() {
    // Callbacks after detach are only logged, because the views they would update may be gone.
    if (isAdded()) {
      Logger.debug(Logger.LoggerModule.IM, this, "onRemoteTypingStatusChanged", null);
      MessageListAdapter adapter = messageAdapter;
      // The footer adapter shows typing inside the list; otherwise the separate P2P typing
      // indicator is used.
      if (adapter instanceof ReadersFooterAdapter) {
        if (mConversation != null) {
          ((ReadersFooterAdapter) adapter).notifyTypingChanged(mConversation.getTypingParticipant(),
                                                       mConversation.getRemoteTyping());
        }
      } else {
        updateTypingIndicator();
      }
    } else {
      Logger.error(Logger.LoggerModule.IM, this, "onRemoteTypingStatusChanged",
               "we should have unregisterConversationListener, and should not receive this callback!");
    }
  }

  @Override
  public void onBridgeConferencingChanged() {
  }

  public void onFetchMoreMessageNoNewData() {
  }

  @Override
  public void onLoadPage() {
    Logger.debug(Logger.LoggerModule.IM, this, "onBeginFetchMoreMessage", null);
    // Shows the spinner and arms the 3 s timeout so that it cannot stay on if no result arrives.
    if (null != swipeRefresh) {
      swipeRefresh.setRefreshing(true);
      startRefreshTimeout();
    }
  }

  @Override
  public void onFilesChanged() {
    // Attaching or removing files can enable or disable the send button even with empty text.
    bottomBar.refreshSendState();
  }

  @Override
  public void onLocalMediaStateChanged() {
  }

  @Override
  public void onInfoChanged() {
    // Tablets show conversation info in the action panel; phones show it in the title.
    if (isTablet()) {
      refreshActionPanel();
    } else {
      refreshTitle();
    }
  }

  @Override
  public void onContactPresenceChanged(Contact contact) {
    // A null contact carries no URI to match, so nothing is refreshed.
    if (contact == null) {
      return;
    }

    AdapterPayloadDispatcher.notifyPresence(messageList, messageAdapter,
                                         contact.getUri());

    // On tablets, the action panel and file-transfer state follow the presence of the shared chat
    // room's own contact.
    if (isTablet()) {
      if (mConversation != null && mConversation.isSharedChatRoom()) {
        Contact c = mConversation.getContact();
        if (c != null && TextUtils.equals(contact.getUri(), c.getUri())) {
          refreshActionPanel();
          refreshFileTransferState();
        }
      }
    }
  }

  @Override
  public void onWebExConferencingChanged() {
    updateConferenceState();
  }

  @Override
  public void onXmppFederationChanged() {
    refreshFileTransferState();
  }

  @Override
  public void onContactListChanged() {
    if (mConversation != null) {
      Logger.debug(Logger.LoggerModule.IM, this, "onContactListChanged", "ChatFragment");
      addContactTip.showTip(mConversation);
    }
  }

  @Override
  public boolean onBackPressed() {
    // Back closes an open emoticon panel first and is consumed; otherwise it goes to the default
    // handling.
    if (emoticonPanelState != EMOTICON_STATE) {
      return super.onBackPressed();
    }
    hideEmoticonPanel();
    return true;
  }

  @Override
  public void onCapabilitiesChanged() {
    Logger.debug(Logger.LoggerModule.IM, this, "onFileTransferCapabilityChanged", null);
    refreshFileTransferState();
  }

  @Override
  public void onExternalParticipantChanged() {
    updateConferenceState();
    refreshActionPanel();
  }

  @Override
  public void onEscalationInviteChanged() {
    updateConferenceState();
  }

  @Override
  public void onAnnouncementClick() {
    showAnnouncementAlert();
  }

  @Override
  public void onShowParticipantsClick() {
    openParticipants();
  }

  @Override
  public void onStartPhoneClick() {
    openContactCall();
  }

  @Override
  public void onExternalUserClick() {
    showExternalUserDialog();
  }

  @Override
  public void onDropDownClick() {
    showDropDownMenu(true);
  }

  private void updateConferenceState() {
    // The conference panel only applies to GROUP_CHAT conversations and is hidden for every other
    // type.
    if (mConversation != null &&
        mConversation.getType() == IMConversationType.GROUP_CHAT) {
      conferenceJoinView.setConversation(mConversation);
      conferenceJoinView.setConferenceVisible(isConferenceJoinable());
    } else {
      conferenceJoinView.setConferenceVisible(false);
    }
  }

  private void cancelTypingTimer() {
    // cancel stops future runs and purge drops cancelled tasks; nulling the field lets
    // startTypingTimer build a new timer.
    if (typingTimer != null) {
      typingTimer.cancel();
      typingTimer.purge();
      typingTimer = null;
    }

    // Called even when no timer existed, so an empty input always reports not-typing.
    setTypingStatus(false);
  }

  private void startTypingTimer() {
    // Each keystroke moves the idle deadline. A timer is created only when no timer exists and
    // local typing is off. After a timeout the timer keeps polling, so the next keystroke just
    // sets typing again without creating a new timer.
    lastTypingTime = System.currentTimeMillis();
    if (mConversation != null && !mConversation.getLocalTyping() && typingTimer == null) {
      typingTimer = new Timer();
      typingTimer.scheduleAtFixedRate(new TypingTimerTask(), 0L, MAX_TYPING_TIMEOUT_INTERVAL);
    }
    setTypingStatus(true);
  }

  private void setTypingStatus(boolean isTyping) {
    if (mConversation != null) {
      // Only a change of value is passed on, so repeated keystrokes do not call setLocalTyping
      // each time.
      if (mConversation.getLocalTyping() != isTyping) {
        mConversation.setLocalTyping(isTyping);
        Logger.debug(Logger.LoggerModule.IM, this, "setTypingStatus",
                 "add Typing Status: " + isTyping);
      }
    }
  }

  public void setupScrollAndRefresh(View root) {
    // scroll changed listener
    messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // When scrolling stops, the unread indicators are refreshed if unread rows remain below;
        // otherwise everything is marked read.
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
          if (hasUnreadBelow()) {
            updateUnreadCount(unreadCount);
          } else {
            markRead();
          }

          if (!canShowNewMessageHint()) {
            newMessageIndicator.setTopIndicatorVisible(false);
          }
        } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
          // Starting a drag closes the keyboard and emoticon panel and hides the load-failure
          // text.
          resetInputState();

          loadMoreFailureInfo.setVisibility(View.GONE);

          if (!canShowNewMessageHint()) {
            newMessageIndicator.setTopIndicatorVisible(false);
          }
        }

        // Message selection is allowed only while the list is idle.
        messageAdapter.setSelectionEnabled(newState == RecyclerView.SCROLL_STATE_IDLE);
      }
    });

    // add pull to refresh listener
    swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

      @Override
      public void onRefresh() {
        // isTeamsMode chats load older messages through the read tracker with a timeout. Rooms
        // without the load-older capability post RoomFlagEvent false, which stops the spinner and
        // shows the no-more toast. All other chats wait 1 s.
        if (ChatUtils.isTeamsMode()) {
          startRefreshTimeout();
          readStatusTracker.loadOlderMessages();
        } else if (mConversation != null && mConversation.isRoomConversation() &&
                   !mConversation.getConversationInstance().getCapabilities().getLoadOlderMessages()) {
          EventBus.getDefault().post(new RoomFlagEvent(mConversation.getUri(), false));
        } else {
          messageList.postDelayed(new Runnable() {
            @Override
            public void run() {
              // The delayed run may happen after detach, hence the check. Rooms fetch more; other
              // chats only stop the spinner.
              if (isAdded()) {
                if (mConversation != null && mConversation.isRoomConversation()) {
                  mConversation.fetchMoreFromLast();
                } else {
                  swipeRefresh.setRefreshing(false);
                }
              }
            }
          }, 1000L); // 1 second
        }
      }

    });
  }

  @Override
  public void onItemClick(BaseMultiMediaInputController.MetaData metaData) {
    // Stored first because onCameraPermissionResult reads it to choose between photo and video.
    pendingMetaData = metaData;
    switch (metaData) {
      case EMOTICON:
        toggleEmoticonPanel();
        break;
      case CAMERA:
      case VIDEO:
        requestCameraPermission();
        break;
      case SEND_PHOTO:
        selectMediaType(FILE_TRANS_SEND_PHOTO);
        break;
      case SEND_FILE:
        // With ECM enabled the user first chooses a file source; showFileSourceDialog falls back
        // to the plain picker when isTeamsMode is false.
        if (ecmService.isEcmEnabled()) {
          showFileSourceDialog();
        } else {
          selectMediaType(FILE_TRANS_SEND_FILE);
        }
        break;
      case CACHED_FILE:
        cachedFileLauncher.launch(
            FileTransferIntents.createCachedFilesIntent(this));
        break;
      default:
        break;
    }
    // Any item may change what the send button allows, so its state is refreshed.
    refreshSendButton();
  }

  private void updateMentionState(boolean selectionWasSelected,
                                  boolean textGrew) {
    // Mentions apply in group chats, in conversations listed as mention groups, in members-only
    // persistent rooms, and in isTeamsMode rooms.
    boolean isInGroupSet = isInGroupSet();
    boolean isPersistentChatRoom = isPersistentMembersOnlyRoom();
    boolean isTeamsChat = ChatUtils.isTeamsMode() &&
                          mConversation.isRoomConversation();
    // Mentions apply only to group chats and configured mention groups, members-only persistent
    // rooms and persistent chats in Teams mode.
    if (!isInGroupSet && !isPersistentChatRoom && !isTeamsChat) {
      return;
    }
    // Drops mention spans broken by the edit; selection replacement and growth are both passed as
    // a single flag.
    MentionSpanUtils.removeStaleMentions(inputBox, selectionWasSelected || textGrew);

    // isTeamsMode rooms search participants as the user types and show an inline popup. Other
    // mention chats open a separate picker screen on growth.
    if (isTeamsChat) {
      MentionHelper.MentionQuery query =
          mentionHelper.findMentionQuery();

      if (query != null &&
          mentionHelper.shouldShowPopup(query,
                                        mConversation.isRoomConversation())) {
        mImConversationManager.searchContactsInConversation(mConversation.getUri(),
                                                    query.getSearchText(), 50L);
      } else {
        mentionHelper.dismissPopup();
      }
    } else if (textGrew && MentionSpanUtils.isTypingMention(inputBox) &&
               !ChatUtils.isActivityUnavailable(getActivity())) {

      if (isPersistentChatRoom) {
        Intent intent = new Intent(getContext(),
                                   MentionListActivity.class);
        intent.putExtra(
            "KEY_MENTION_CONVERSATION_ID",
            mConversation.getUri());
        mentionListLauncher.launch(intent);

      } else {
        Intent atSearchIntent =
            new Intent(getContext(),
                       AtSearchContactActivity.class);
        atSearchIntent.putExtra(
            "KEY_MENTION_CONVERSATION_ID",
            mConversation.getUri());
        atSearchLauncher.launch(atSearchIntent);
      }
    }
  }

  private void showFileSourceDialog() {
    // Outside isTeamsMode, or when detached, the dialog is skipped and the plain file picker opens
    // directly.
    if (!isAdded() || !ChatUtils.isTeamsMode()) {
      selectMediaType(FILE_TRANS_SEND_FILE);
      return;
    }

    BottomSheetMenu.Builder builder =
        new BottomSheetMenu.Builder(getActivity());
    builder.setTitle(R.string.send_file_select_title);

    builder.addStringItem(R.string.upload_file);

    // The second item depends on ecmService.isMsAuthenticated: either sharing from the cloud store
    // or connecting the account in settings.
    if (ecmService.isMsAuthenticated()) {
      builder.addStringItem(R.string.share_onedrive_file);
    } else {
      builder.addStringItem(R.string.connect_to_microsoft);
    }

    builder.setListener(new BottomSheetMenu.OnItemSelectedListener() {
      @Override
      public void onItemSelected(int index, int id) {
        // Items are identified by their string resource id, not by their position.
        if (id == R.string.connect_to_microsoft) {
          SettingChildActivity.start(getActivity(),
                                   SettingId.ecm_settings);
        } else if (id == R.string.share_onedrive_file) {
          // Passes the number of already pending cloud files, presumably so the browser can
          // respect the file limit.
          EcmBrowserActivity.startFromFragment(ChatFragment.this,
              mConversation.getPendingEcmFiles().size());
        } else if (id == R.string.upload_file) {
          selectMediaType(FILE_TRANS_SEND_FILE);
        }
      }
    });
    builder.build();
  }

  private void openRoomInfo() {
    // Does nothing if the activity is unavailable. isTeamsMode chats need a bookmark before
    // management opens; other chats open RoomInfoActivity.
    if (!ChatUtils.isActivityUnavailable(getActivity())) {
      if (ChatUtils.isTeamsMode()) {
        if (mConversation.getConversationInstance().getBookmark() != null) {
          TeamsManagementActivity.launch(getContext(),
                                              mConversation.getUri());
        }
      } else {
        Intent intent = new Intent(getContext(),
                                   RoomInfoActivity.class);
        intent.putExtra("KEY_PCHAT_CONVERSATION_ID",
                        mConversation.getUri());
        startActivity(intent);
      }
    }
  }

  private void scrollToMessage(final String messageId) {
    // Highlights the target at once, then scrolls after 500 ms if the fragment is still added and
    // resumed. The position is found again at run time, so messages loaded in between are taken
    // into account.
    messageAdapter.setActivatedId(messageId);
    messageList.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (ChatFragment.this.isAdded() && isResumed()) {
          int scrollTarget = getScrollToPosition(messageId);
          Logger.info(Logger.LoggerModule.PERSISTENT_CHAT,
                   this, "scrollToMessage",
                   "Start to scroll to mentioned place, find the position "
                   + scrollTarget);
          if (scrollTarget >= 0) {
            scrollToPosition(scrollTarget, true);
          }
        }
      }
    }, 500L);
  }

  private int getScrollToPosition(String messageId) {
    // Linear search by message id. An unknown id falls back to the last index, and an empty list
    // gives -1. With 30 messages and no match the result is 29.
    List<IChatMsg> chainMsgList = mConversation.getMessages();
    Logger.info(Logger.LoggerModule.PERSISTENT_CHAT,
             this, "getScrollToPosition",
             "Scroll to message id: " + messageId + ", message size:" + chainMsgList
                 .size());
    for (IChatMsg message : chainMsgList) {
      if (TextUtils.equals(message.getMessageId(), messageId)) {
        return chainMsgList.indexOf(message);
      }
    }

    return chainMsgList.size() - 1;
  }

  private void handleBotAction(@NonNull Intent intent) {
    // Acts only when type is set and value is non-empty. Commands, links and button or submit
    // actions each take their own path.
    BotJSLoader.BotMessage botMessage = (BotJSLoader.BotMessage) intent.getParcelableExtra("Action");
    if (botMessage != null && botMessage.type != null && !TextUtils.isEmpty(
        botMessage.value)) {
      switch (botMessage.type) {
        case "BOT_COMMAND_MESSAGE":
          handleBotCommand(botMessage.value);
          break;
        case "BOT_LINK_MESSAGE":
          IntentUtils.openUrl(requireContext(),
                                                      botMessage.value);
          break;
        case "BOT_BUTTON_MESSAGE":
        case "BOT_SUBMIT_MESSAGE":
          sendMessageAfterCheck(botMessage.value);
          break;
        default:
          break;
      }
    }
  }

  public void handleBotCommand(String botCommandMessage) {
    // Expects "action:uri1;uri2". For example "startgroupchat:a;b;" gives action startgroupchat
    // and participants [a, b]; empty entries are skipped. Only the first two colon parts are used,
    // and a missing part returns without action.
    String[] botCommand = botCommandMessage.split(":");
    if (botCommand.length < 2) {
      return;
    }
    String botActionId = botCommand[0];
    String actionPayload = botCommand[1];
    if (TextUtils.isEmpty(botActionId) || TextUtils.isEmpty(actionPayload)) {
      return;
    }
    String[] botParticipants = actionPayload.split(";");
    List<String> participants = new ArrayList<>(botParticipants.length);
    for (String uri : botParticipants) {
      if (!TextUtils.isEmpty(uri)) participants.add(uri);
    }

    // Action names are matched ignoring case; an unknown action does nothing.
    if (botActionId.equalsIgnoreCase("startgroupchat")) {
      ChatUtils.startChatWithUris(getActivity(), participants, null);
    } else if (botActionId.equalsIgnoreCase("startconference")) {
      mConversationManager.startConferenceWithContacts(participants,
          getString(R.string.robot_start_conference_name));
    } else if (botActionId.equalsIgnoreCase("startmeeting")) {
      MeetingUtils.startMeetingWithUris(getActivity(), participants);
    }
  }

  /**
   * Sends the message only when there is a current conversation.
   */
  private void sendMessageAfterCheck(CharSequence message) {
    if (mConversation != null) {
      sendStagedMessage(message);
    }
  }

  private boolean hasUnreadBelow() {
    // Unread is "below" only when new messages exist, the list can still scroll down, and the
    // load-newer switcher is hidden.
    return messageAdapter.getNewMessageCount() > 0 && messageList.canScrollVertically(
        1) && loadNewerSwitcher.getVisibility() != View.VISIBLE;
  }

  private boolean isConferenceJoinable() {
    // A missing wrapper means nothing can be joined.
    ConversationWrapper conversation = JcfServiceManager.getInstance().getConversationServiceManager()
        .getConversationWrapper(mConversation.getConversationInstance().getConversationId());

    if (conversation == null) {
      return false;
    }

    // Joining is offered only when no escalation invite is pending and either conferencing state
    // reports JoinConference.
    boolean noEscalationInProgress = conversation.getEscalationInvite() == null;

    boolean conferenceableEscalation =
        (conversation.getBridgeConferencing2() == BridgeConferencingState.JoinConference ||
         conversation.getWebExConferencing2() == WebExConferencingState.JoinConference);

    return noEscalationInProgress && conferenceableEscalation;
  }

  private void startConference() {
    // Escalates through the wrapper for this conversation's id using the Bridge escalation type.
    JcfServiceManager.getInstance().getConversationServiceManager()
        .getConversationWrapper(mConversation.getConversationInstance().getConversationId())
        .escalateToConference(ConferenceEscalationType.Bridge);
  }

  private void setupDropDownMenu(Menu menu) {
    // Called from onPrepareOptionsMenu; without a conversation or a menu there is no drop-down to
    // wire.
    if (mConversation == null || menu == null) {
      return;
    }

    setupDropDownMenuItem(menu);

    dropDownView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Logger.debug(Logger.LoggerModule.IM, ChatFragment.class,
                 " menuDropActionView", "setOnClickListener");
        showDropDownMenu(true);
      }
    });

    // One-shot layout listener. After recreation it reopens the popup if it was showing, then
    // removes itself so later layouts do not reopen it.
    dropDownView.getViewTreeObserver()
        .addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
              @Override
              public void onGlobalLayout() {
                // Show window after view layout changed
                if (dropDownWasShowing) {
                  showDropDownMenu(false);
                }

                dropDownView.getViewTreeObserver()
                    .removeOnGlobalLayoutListener(this);
              }
            });
  }

  private void setupDropDownMenuItem(Menu menu) {
    // The action view of chat_menu_drop_down becomes the icon that the popup rotates and anchors
    // to.
    dropDownView = (ImageView) menu.findItem(R.id.chat_menu_drop_down).getActionView();
    dropDownView.setImageResource(R.drawable.ic_chat_menu_more);
    dropDownView.setLayoutParams(
        new ActionMenuView.LayoutParams(ViewUtils.getActionItemWidth(getActivity()), ViewGroup.LayoutParams.MATCH_PARENT));
    dropDownView.setScaleType(ImageView.ScaleType.CENTER);
    dropDownView.setContentDescription(getString(R.string.call_progress_more));
  }

  private class InputDragListener implements View.OnDragListener {

    @Override
    public boolean onDrag(View v, DragEvent event) {
      ClipDescription description;
      switch (event.getAction()) {
        // The drag is accepted only for text, HTML, URI lists, images or the extra URI-list type;
        // returning false here means the box receives no further events for this drag.
        case DragEvent.ACTION_DRAG_STARTED:
          description = event.getClipDescription();
          if (description == null) {
            return false;
          } else if (description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)
                     || description.hasMimeType("text/html")
                     || description.hasMimeType("text/uri-list")
                     || description.hasMimeType("image/*")
                     || description.hasMimeType("application" +
                                                "/x-arc-uri-list")) {
            ((ChatInputBox) v).setColorFilter(R.color.colorAccent);
            v.invalidate();
            return true;
          } else {
            return false;
          }

        // Entering and leaving the box switch its highlight color; drop and end clear the border.
        case DragEvent.ACTION_DRAG_ENTERED:
          ((ChatInputBox) v).setColorFilter(
              R.color.dialpad_call_bg_enable);
          v.invalidate();
          return true;
        case DragEvent.ACTION_DRAG_LOCATION:
          return true;
        case DragEvent.ACTION_DRAG_EXITED:
          ((ChatInputBox) v).setColorFilter(
              R.color.colorAccent);
          v.invalidate();
          return true;
        // The return value reports whether the drop was consumed.
        case DragEvent.ACTION_DROP:
          ((ChatInputBox) v).clearBorderColor();
          v.invalidate();
          return handleDrop((ChatInputBox) v, event);
        case DragEvent.ACTION_DRAG_ENDED:
          ((ChatInputBox) v).clearBorderColor();
          v.invalidate();
          return true;
        default:
          return false;
      }
    }
  }

  private boolean handleDrop(ChatInputBox view1, DragEvent dragEvent) {
    // Permissions are requested first so that content URIs from another app can be read while the
    // drop is handled.
    dragPermissions =
        requireActivity().requestDragAndDropPermissions(
            dragEvent);
    ClipData clip = dragEvent.getClipData();
    if (clip == null || clip.getItemCount() == 0) {
      return false;
    }

    final LinkedList<Uri> uriList = new LinkedList<>();
    // Process each item in the clip data.
    final int itemCount = clip.getItemCount();
    // Text and HTML go into the box, with HTML set last so it replaces plain text from the same
    // item; URIs are collected for sending.
    for (int i = 0; i < itemCount; i++) {
      ClipData.Item clipItem = clip.getItemAt(i);
      if (clipItem == null) {
        continue;
      }

      // Handle clip items of type text.
      final CharSequence text = clipItem.getText();
      if (text != null) {
        view1.setText(text);
      }

      // Handle clip items of type HTML.
      final String htmlText = clipItem.getHtmlText();
      if (htmlText != null) {
        view1.setText(htmlText);
      }

      // Handle clip items containing content URI.
      final Uri uri = clipItem.getUri();
      if (uri != null) {
        uriList.add(uri);
      }
    }

    // When transfer is blocked, the drop still counts as handled and a toast explains why; text
    // already set stays.
    if (!checkFileTransferAllowed()) {
      return true;
    }

    // Without storage permission, the URIs are queued and permission is requested;
    // onMediaPermissionResult sends them on grant.
    if (!PermissionUtils.hasPermissions(getActivity(),
                                        PermissionUtils.STORAGE_PERMISSIONS) &&
        !uriList.isEmpty()) {
      pendingUris.clear();
      pendingUris.addAll(uriList);
      selectMediaType(FILE_TRANS_DRAG_AND_DROP);
      releaseDragPermissions();
      return true;
    }

    // A text-only drop releases permissions at once; URI sends release them in
    // onFilePathsResolved.
    if (uriList.isEmpty()) {
      releaseDragPermissions();
    } else {
      sendUris(uriList);
    }

    return true;
  }

  /**
   * Resolves URIs to file paths and sends them.
   */
  @SuppressLint("StaticFieldLeak")
  private void sendUris(List<Uri> uris) {
    // An empty list does nothing. Otherwise the URIs are resolved to files with progress and
    // failure strings, and the result goes to onFilePathsResolved.
    if (uris.size() > 0) {
      Uri2Path.uri2Path(requireActivity(), uris,
          R.string.imp_chat_prepare_send,
          R.string.imp_chat_prepare_send_failed,
          this::onFilePathsResolved);
    }
  }

  private Unit onFilePathsResolved(ArrayList<Uri2Path.SelectedFile> resolved) {
    // Released before the detach check so that permissions are freed even when the fragment is
    // gone.
    releaseDragPermissions();
    if (isAdded()) {
      sendSelectedFiles(resolved);
    }
    return Unit.INSTANCE;
  }

  // Send File and check big file.
  private void sendFile(final String filePath) {
    // Cached images or videos open the preview, whose result returns the path through
    // handlePreviewIntent. On mobile data a file of 5 MB or more asks for confirmation first,
    // while a 4 MB file is sent at once.
    boolean isCachedFile =
        FileIconResolver.isCachedImage(filePath) || FileIconResolver.isCachedVideo(filePath);
    if (isCachedFile) {
      Intent intent = FileTransferIntents.createPreviewIntent(this, filePath);
      cachedFileLauncher.launch(intent);
      return;
    }

    // Check if mobile data connected and file size >= 5M
    if (NetworkUtils.isMobileDataConnected() &&
        ChatUtils.fileSizeInMegabytes(filePath) >= 5L) {
      DialogUtils.showDismissableMessage(getActivity(),
                        getString(R.string.filetransfer_big_size_file_notification_title),
                        getString(R.string.filetransfer_big_size_file_notification_string),
                        R.string.filetransfer_big_size_file_notificaiton_continue,
                        new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                            sendOrQueueFile(filePath);
                          }
                        }
      );
    } else {
      sendOrQueueFile(filePath);
    }
  }

  /**
   * Runs on the Timer thread, so it only posts a message; the main-thread handler clears typing.
   */
  protected class TypingTimerTask extends TimerTask {
    @Override
    public void run() {
      // Keeps firing every second once the idle time passes, until the next keystroke or
      // cancelTypingTimer.
      if (System.currentTimeMillis() - lastTypingTime >= MAX_TYPING_TIMEOUT) {
        typingTimeoutHandler.sendEmptyMessage(HANDLER_TYPING_TIMEOUT);
      }
    }
  }

  private boolean checkFileTransferAllowed() {
    // The capability object is a FileTransferCapStateType outside isTeamsMode and a
    // FileControlPolicy inside it. Only Enabled or UploadAndDownLoadEnabled allow transfer, and
    // any other object allows it.
    Object fileTransferCap = getFileTransferCap();
    boolean isAllowed = true;
    if (fileTransferCap instanceof FileTransferCapStateType) {
      if (fileTransferCap != FileTransferCapStateType.Enabled) {
        isAllowed = false;
      }
    } else if (fileTransferCap instanceof FileControlPolicy) {
      if (fileTransferCap != FileControlPolicy.UploadAndDownLoadEnabled) {
        isAllowed = false;
      }
    }

    if (!isAllowed) {
      ToastHelper.makeToastFromResource(getActivity(),
                     R.string.blocked_thumbnail_message,
                     Toast.LENGTH_SHORT).show();
    }

    return isAllowed;
  }

  private void showAnnouncementAlert() {
    DialogUtils.showMessage(requireContext(),
                          getString(R.string.teams_announcement_mode_alert_title),
                          getString(R.string.teams_announcement_mode_notice_msg));
  }

  private void showExternalUserDialog() {
    DialogUtils.showMessage(requireContext(),
                                    getString(R.string.teams_external_user),
                                    getString(R.string.teams_participant_external_user_indicator));
  }

  private void showMaxFileCountReached() {
    // Only an OK button that dismisses; the files that did not fit are already dropped.
    new AlertDialog.Builder(getContext())
        .setTitle(R.string.send_file_max_supported_count_reached_title)
        .setMessage(R.string.send_file_max_supported_count_reached_message)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();
          }
        }).create().show();
  }

  private void showStoragePermissionDenied() {
    ActivityFinder.showSnackbar(getActivity(), getView(),
                                        R.string.permission_storage_for_sending_not_granted,
                                        Snackbar.LENGTH_LONG);
  }

  private class EditorActionListener implements TextView.OnEditorActionListener {
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
      // The IME done action sends, so soft keyboards send through this listener.
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        sendMessage();
        return true;
      }
      return false;
    }
  }

  class EnterKeyListener implements View.OnKeyListener {
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
      // Only a hardware Enter key-down sends, and it is consumed so no newline is inserted. The
      // emoticon panel closes first.
      if (isHardKeyboardVisible() &&
          event.getAction() == KeyEvent.ACTION_DOWN &&
          keyCode == KeyEvent.KEYCODE_ENTER) {
        if (emoticonPanel.isShowing()) {
          hideEmoticonPanel();
        }
        sendMessage();
        return true;
      }
      return false;
    }

    private boolean isHardKeyboardVisible() {
      return ChatFragment.this.getResources()
                 .getConfiguration().hardKeyboardHidden ==
             Configuration.HARDKEYBOARDHIDDEN_NO;
    }
  }

  final void hideEmoticonPanel() {
    // Safe to call when the panel is already hidden; the state is reset either way.
    emoticonPanel.hide();
    emoticonPanelState = NONE_STATE;
  }

  private void scheduleNewMessageHint() {
    // After 500 ms the top indicator is shown if the fragment is attached and the hint still
    // applies.
    uiHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (isAdded() && canShowNewMessageHint()) {
          newMessageIndicator.setTopIndicatorVisible(true);
        }
      }
    }, 500L);
  }

  /**
   * Refresh file transfer state of the multi media controller.
   */
  private void refreshFileTransferState() {
    // updatePanel2 refreshes the panel after a change, while refreshMultiMediaState uses showPanel
    // for the first setup. A blocked conversation hides the panel in both.
    multiMediaController.updatePanel2(getFileTransferCap());
    if (mConversation != null && mConversation.isFileTransferBlocked()) {
      multiMediaController.hidePanel();
    }
  }

  private void rotateView(View target, float fromDegree,
                          float toDegree) {
    if (target == null) {
      return;
    }

    // Pivots at the view's center; fillAfter keeps the end angle, so 0 to -180 leaves the arrow
    // flipped until onDismissRequested turns it back.
    Animation animationRotate = new RotateAnimation(fromDegree,
                                                    toDegree, Animation.RELATIVE_TO_SELF,
                                                    0.5F, Animation.RELATIVE_TO_SELF, 0.5F);

    animationRotate.setDuration(300L);
    animationRotate.setFillAfter(true);
    animationRotate.setInterpolator(new LinearInterpolator());
    target.startAnimation(animationRotate);
  }

  /**
   * Initialize multi media controller's state.
   */
  private void refreshMultiMediaState() {
    multiMediaController.showPanel(getFileTransferCap());
    if (mConversation != null && mConversation.isFileTransferBlocked()) {
      multiMediaController.hidePanel();
    }
  }

  private void handleScrollArguments() {
    // A real id is resolved through findConversationMessage, and nothing happens if it is unknown.
    // A list id is used directly for both loading and scrolling.
    boolean isRealMessageId = getArguments().getBoolean(
        KEY_IS_REAL_MESSAGE_ID, true);
    String messageId =
        getArguments().getString(KEY_SCROLL_TO_MESSAGE_ID);
    if (!TextUtils.isEmpty(messageId)) {
      if (isRealMessageId) {
        ConversationMessage conversationMessage =
            mConversation.findConversationMessage(messageId);
        if (conversationMessage != null) {
          loadMessagesAround(conversationMessage.getId(),
                                      mConversation.getMessages());
          scrollToMessage(conversationMessage.getId());
        }
      } else {
        loadMessagesAround(messageId, mConversation.getMessages());
        scrollToMessage(messageId);
      }
    }
  }

  private void loadMessagesAround(String messageId,
                                  List<IChatMsg> chainMsgList) {
    // Requests a window of ten messages on each side, clamped to the list. With 50 messages and
    // target 45 the window is 35 to 49; with target 3 it is 0 to 13.
    int targetIndex = getScrollToPosition(messageId);
    if (targetIndex >= 0) {
      int firstIndex = Math.max(targetIndex - 10, 0);
      String firstMessageId =
          chainMsgList.get(firstIndex).getMessageId();
      int lastIndex = Math.min(targetIndex + 10,
          chainMsgList.size() - 1);
      String lastMessageId =
          chainMsgList.get(lastIndex).getMessageId();
      readStatusTracker.updateReadState(messageId, firstMessageId,
                                          lastMessageId);
    }
  }

  private void updateNewerMessageButton() {
    if (mConversation.isRoomConversation()) {
      // Only rooms are checked. When newer messages can be loaded, the switcher shows,
      // scroll-to-bottom hides and input is disabled.
      if (mConversation.getConversationInstance().getCapabilities().getLoadNewerMessages()) {
        Logger.debug(Logger.LoggerModule.IM, this,
                 "updateShowNewerMessageButton", "show");
        loadNewerSwitcher.setVisibility(View.VISIBLE);
        newMessageIndicator.updateScrollToBottom(false);
        disableNewerInput();
      } else {
        Logger.debug(Logger.LoggerModule.IM, this,
                 "updateShowNewerMessageButton", "hide");
        loadNewerSwitcher.setVisibility(View.GONE);
        enableNewerInput();
      }
    }
  }

  /**
   * Show emoticon panel or hide emoticon panel by user input.
   */
  private void toggleEmoticonPanel() {

    switch (emoticonPanelState) {
      case NONE_STATE:
        // Showing the panel while the keyboard is still up would stack them, so the show is
        // delayed 300 ms through mainHandler message 0.
        if (keyboardOpen) {
          // Wait for the keyboard to close before showing the panel.
          mainHandler.sendEmptyMessageDelayed(0,
              300L // ms
          );
        } else {
          showEmoticonPanel();
        }

        KeyboardUtils.hideKeyboard(getActivity());
        break;
      case EMOTICON_STATE:
        // Closing the panel hands focus back to the keyboard.
        hideEmoticonPanel();
        KeyboardUtils.showKeyboard(getActivity(), inputBox);
        break;
      default:
        break;
    }
  }

  private void refreshScrollTarget() {
    // Only rooms with a pending target scroll. The flag is cleared afterwards so the same target
    // is not scrolled to again.
    if ((mConversation.isRoomConversation()) && PersistentChatManager.getInstance().isScrollToMessagePending()) {
      scrollToMessage(
          mConversation.getConversationInstance().getScrollToMessage().getId());
      PersistentChatManager.getInstance().setScrollToMessagePending(false);
    }
  }

  private void showEmoticonPanel() {
    // Also runs from a delayed message, so it checks that the fragment is still added and resumed.
    if (isAdded() && isResumed()) {
      emoticonPanel.show();
      emoticonPanelState = EMOTICON_STATE;
    }
  }

  private boolean canShowNewMessageHint() {
    // Requires a conversation whose bookmark is in an unread state and an indicator that considers
    // the list position worth hinting.
    return mConversation != null && mConversation.hasUnreadBookmarkState() &&
           newMessageIndicator.shouldShowIndicator(messageList);
  }

  private void showDropDownMenu(boolean withRotateAnimation) {
    // Returns when detached, when no popup exists, or when it is already showing; only the last
    // case is logged.
    if (!isAdded() || dropDownPopup == null || dropDownPopup.isShowing()) {
      if (dropDownPopup != null) {
        Logger.debug(
            Logger.LoggerModule.IM, ChatFragment.class, "popDropDownView",
            "chatDropDownPopUpWindow isShowing=",
            dropDownPopup.isShowing());
      }
      return;
    }

    KeyboardUtils.hideKeyboard(getActivity());

    // Rotates the arrow in whichever drop-down is visible: the action panel's on tablets, or the
    // menu icon.
    if (ViewUtils.isVisible(actionPanel)) {
      rotateView(actionPanel.getDropDownView(), 0F, -180F);
    } else {
      rotateView(dropDownView, 0F, -180F);
    }

    // Sized to the full chat width and the height from getChatViewHeight, and anchored to the
    // menu's drop-down view.
    dropDownPopup.setWidth(chatRootView.getWidth());
    dropDownPopup.setHeight(getChatViewHeight());
    dropDownPopup.show(
        requireActivity().findViewById(
            R.id.chat_menu_drop_down),
        canAddParticipants(), withRotateAnimation);
  }

  /**
   * Reset input by hiding the keyboard and emoticon panel and refreshing the send button.
   */
  public void resetInputState() {
    // Called when scrolling starts, when posting is blocked and when an input item is chosen.
    KeyboardUtils.hideKeyboard(getActivity());

    hideEmoticonPanel();
    refreshSendButton();
  }

  /**
   * Forwards the pending auto send message or files to the chosen contact.
   */
  private void handleAutoSendIntent(@NonNull Intent intent) {
    // Forwards only when something is pending and a contact was picked. The bundle is cleared in
    // every case so that stale content cannot be forwarded later.
    if (autoSendBundle.getString(AUTO_SEND_MESSAGE) != null ||
        autoSendBundle.getStringArrayList(AUTO_SEND_FILES) != null) {
      String contactUri = intent.getStringExtra("CONTACT_URI");
      if (contactUri != null) {
        ChatUtils.startChatByUri(getActivity(), contactUri,
                                           autoSendBundle);
      }
    }
    autoSendBundle.clear();
  }

  /**
   * Restores the saved draft into the input area.
   */
  private void restoreInputText() {
    // Reverses saveDraft's format choice, then adds emoticon spans and puts the cursor at the end.
    String draft = mConversation.getUnsentMessage();
    if (!TextUtils.isEmpty(draft)) {
      CharSequence sequence;
      if (ChatUtils.isTeamsMode()) {
        sequence = MentionHtml.htmlToSpannable(getActivity(),
                                                                              draft, true);
      } else if (isPersistentMembersOnlyRoom()) {
        sequence = MentionSpanUtils.convertXmppLinksToMentions(
            MentionSpanUtils.renderMentionsAsHtml(draft));
      } else {
        sequence = new SpannableString(draft);
      }

      inputBox.setText(AccessibilitySpanUtils.addEmoticonSpans(
          getActivity(), sequence));
      inputBox.setSelection(sequence.length());
    }
    bottomBar.refreshSendState();
  }

  private void applyPreInputMessage() {
    String message = getArguments().getString(PRE_INPUT_MESSAGE);
    if (!TextUtils.isEmpty(message)) {
      inputBox.setText(message);
      // Removed from the arguments so that later onStart calls do not overwrite what the user has
      // typed since.
      inputBox.setSelection(message.length());
      bottomBar.refreshSendState();
      getArguments().remove(PRE_INPUT_MESSAGE);
    }
  }

  private boolean isInputBlank() {
    return inputBox.getText().toString().trim().isEmpty();
  }

  @Override
  public void onClick(View view) {
    // Dispatches by view id. The three new-message indicators scroll to the bottom and mark read.
    switch (view.getId()) {
      case R.id.imp_chat_send_instant_msg_btn:
        onSendClicked();
        break;
      case R.id.input_area:
        if (isTablet() && !keyboardOpen &&
            emoticonPanel.isShowing()) {
          hideEmoticonPanel();
        }
        break;
      case R.id.load_newer_message:
        onLoadNewerClick();
        break;
      case R.id.msg_preview:
        openMessagePreview((String) view.getTag());
        break;
      case R.id.newmsg_indicator_blue_circle:
      case R.id.newmsg_indicator_layout:
      case R.id.scroll_to_bottom_indicator_grey:
        scrollToBottom(true);
        break;
      case R.id.newmsg_indicator_top_layout:
        showNewerMessages();
        break;
      case R.id.selected_chatsession_announcement_icon:
        showAnnouncementAlert();
        break;
      default:
        break;
    }
  }

  private void onSendClicked() {
    // Blank text is sent only when files are attached; otherwise the tap does nothing.
    if (isInputBlank()) {
      TeamsFilePreviewListController previewController =
          filePreviewController;
      if (previewController == null || !previewController.hasFiles()) {
        return;
      }
    }

    sendMessage();
    bottomBar.refreshSendState();
  }

  /**
   * Send a message, and also check if it contains a group mention. If so, it
   * will display an alert to ask the user to continue or not.
   */
  private void sendMessage() {
    // Requires a conversation. A group mention in a chat of five or more participants asks for
    // confirmation first; with four participants it sends at once. The alert shows the participant
    // count.
    Logger.LoggerModule module = Logger.LoggerModule.IM;
    Logger.debug(module, this, "sendInstantMsg", "Entry");

    // Return if no current conversation
    if (mConversation == null) return;

    long groupMemberSize = mConversation.getConversationInstance().getAllParticipants().size();
    if (hasGroupMention(inputBox.getText(), groupMemberSize)) {
      String alertMessage = getString(R.string.notify_everyone_alert_message, String.valueOf(groupMemberSize));
      // The editable contains a group mention, show an alert to confirm again.
      new AlertDialog.Builder(getActivity()).setTitle(R.string.notify_everyone_alert_title).setMessage(alertMessage).setNegativeButton(R.string.send_message_cancel, null).setPositiveButton(R.string.send_message, (dialog, which) -> {
        // Reads the box again when the user confirms, so edits made while the dialog is open are
        // included.
        sendStagedMessage(inputBox.getText());
        clearInput();
        mImConversationManager.refreshListeners();
      }).create().show();
    } else {
      sendStagedMessage(inputBox.getText());
      clearInput();
      mImConversationManager.refreshListeners();
    }
    Logger.debug(module, this, "sendInstantMsg", "Exit");
  }

  private boolean hasGroupMention(final Editable editable, long groupMemberSize) {
    // A group mention triggers the alert only when the participant count is 5 or more.
    boolean hasGroupMention = editable.getSpans(0, editable.length(), GroupMentionSpan.class).length > 0;
    return hasGroupMention && groupMemberSize >= 5L;
  }

  private void clearInput() {
    inputBox.setText("");
  }

  private void sendStagedMessage(final CharSequence message) {

    MessageQuote quotedMessage = quotePreview.getQuotedMessage();
    // Text, quote, pending files and cloud file infos go out as one send. The files are taken
    // before clearFiles runs.
    mConversation.sendMessageWithAttachments(message,
                               mConversation.createQuoteInfoFromReply(quotedMessage),
                               filePreviewController.copyFiles(),
                               mConversation.getEcmFileInfos());
    // Clears the quote and the files only after the send call has them, then jumps to the newest
    // message.
    quotePreview.setQuotedMessage(null);
    filePreviewController.clearFiles();
    scrollToBottom(false);
  }

  /**
   * Send the file immediately if there is a conversation, otherwise
   * queue it for later sending.
   */
  private void sendOrQueueFile(final String filePath) {
    // Queued paths are sent by onResume.
    if (mConversation == null || filePath == null) {
      pendingFilePaths.addLast(filePath);
    } else {
      mConversation.sendFile(filePath);
    }
  }

  /**
   * Update the announcement icon in the action bar.
   */
  private void updateActionBarAnnouncement() {
    // Tablets and a missing conversation refresh the action panel instead. On phones the custom
    // action bar icon shows only in announcement mode when the user may change it.
    if (isTablet() || mConversation == null) {
      refreshActionPanel();
      return;
    }

    ActionBar actionBar = (
        (TapjackProtectedActivity) getActivity()).getSupportActionBar();

    if (actionBar != null && actionBar.getCustomView() != null) {
      View iconView = actionBar.getCustomView()
          .findViewById(R.id.selected_chatsession_announcement_icon);
      if (iconView == null) return;
      if (mConversation.canChangeAnnouncementMode() &&
          mConversation.isAnnouncementMode()) {
        iconView.setVisibility(View.VISIBLE);
      } else {
        iconView.setVisibility(View.GONE);
      }
      iconView.setOnClickListener(this);
    }
  }

  /**
   * Refresh chat state: the bottom bar or the announcement layout, and the
   * action bar announcement icon.
   */
  private void refreshChatState() {
    IMConversation conversation = mConversation;
    if (conversation != null) {
      // Posting is blocked when the room is in announcement mode and the user cannot change it.
      // The bottom bar is replaced by the banner, and text, files, keyboard and emoticon panel are
      // cleared.
      if (!conversation.canChangeAnnouncementMode() &&
          conversation.isAnnouncementMode()) {
        bottomBar.setVisibility(View.GONE);
        spaceAnnouncementLayout.setVisibility(View.VISIBLE);

        // Clear input data when posting is not allowed.
        if (!TextUtils.isEmpty(inputBox.getText())) {
          clearInput();
        }
        filePreviewController.clearFiles();
        resetInputState();
      } else {
        bottomBar.setVisibility(View.VISIBLE);
        spaceAnnouncementLayout.setVisibility(View.GONE);
      }
    }
    updateActionBarAnnouncement();
  }

  private void updateCallMenuItem(Menu menu) {
    if (mConversation == null) {
      return;
    }

    // check if need to show call action
    IMConversation conversation = mConversation;
    // With isTeamsMode, call is hidden unless the chat is a shared chat room that canCall.
    // Otherwise only a shared chat room without canCall hides it.
    if (ChatUtils.isTeamsMode()) {
      MenuItem callMenu =
          menu.findItem(R.id.imp_chat_menu_call);
      if (!conversation.isSharedChatRoom()) {
        callMenu.setVisible(false);
        callMenu.setEnabled(false);
      } else if (!conversation.canCall()) {
        callMenu.setVisible(false);
        callMenu.setEnabled(false);
      }
    } else if (conversation.isSharedChatRoom()) {
      MenuItem callMenu =
          menu.findItem(R.id.imp_chat_menu_call);
      if (!conversation.canCall()) {
        callMenu.setVisible(false);
        callMenu.setEnabled(false);
      }
    }
  }

  public void refreshMessageList() {
    // Rebinds every row, then either counts unread below or jumps to the bottom.
    messageAdapter.notifyDataSetChanged();
    if (hasUnreadBelow()) {
      updateUnreadCount(mConversation.getUnreadCount());
    } else {
      scrollToBottom(false);
    }
  }

  private void updateTypingIndicator() {
    // Only P2P chats with remote typing show it. The drawable at index 2 is the right-hand
    // compound drawable, animated while shown.
    if (mConversation != null && mConversation.getRemoteTyping() &&
        mConversation.getType() == IMConversationType.P2P_CHAT) {
      typingIndicator.setText(mConversation.getTypingText());
      typingIndicator.setVisibility(View.VISIBLE);
      AnimationDrawable animation = (AnimationDrawable) typingIndicator.getCompoundDrawables()[2];
      if (animation != null && !animation.isRunning()) {
        animation.start();
      }
    } else {
      typingIndicator.setVisibility(View.GONE);
    }
  }

  private void bindViews(final View content) {
    // Binds every view and controller. Adapters, controllers and the popup need mConversation, and
    // the draft is restored before auto-send arguments are handled.
    chatRootView = content;

    // contact preview
    msgPreviewLayout = (LinearLayout) ViewUtils.findView(content, R.id.msg_preview);
    msgPreviewLayout.setOnClickListener(this);

    msgPreviewGroupIcon = (ImageView) ViewUtils.findView(content, R.id.msg_preview_groupchat_icon);

    msgPreviewDisplayName = (TextView) ViewUtils.findView(content, R.id.msg_preview_displayname);
    msgPreviewText = (TextView) ViewUtils.findView(content, R.id.msg_preview_text);
    typingIndicator = (TextView) ViewUtils.findView(content, R.id.typingIndicator_tv);

    // The indicators report their clicks to this fragment's onClick.
    newMessageIndicator = new NewMessageIndicator(content, this);

    loadNewerSwitcher = (ViewSwitcher) ViewUtils.findView(content, R.id.load_newer_message);
    loadNewerSwitcher.setOnClickListener(this);
    sendInstantMsgButton = (ImageView) ViewUtils.findView(content, R.id.imp_chat_send_instant_msg_btn);
    sendInstantMsgButton.setOnClickListener(this);
    loadMoreFailureInfo = (TextView) ViewUtils.findView(content, R.id.load_more_failure_info_text_view);

    inputBox = (ChatInputBox) ViewUtils.findView(content, R.id.input_area);

    // The watcher is attached before restoreInputText, so restoring the draft also runs it.
    inputBox.addTextChangedListener(inputTextWatcher);
    inputBox.setPasteEnabled(mIMConfigDelegate.isCutAndPasteEnabled());
    inputBox.setOnEditorActionListener(new EditorActionListener());
    inputBox.setOnKeyListener(new EnterKeyListener());
    inputBox.setOnClickListener(this);
    inputBox.setKeyBoardInputCallbackListener(new ChatInputBox.KeyboardInputListener() {
      @Override
      public void onContentReceived(@NonNull List<Uri> uriList) {
        // Content sent from the keyboard is blocked by the same transfer check as drops and
        // pickers.
        if (!checkFileTransferAllowed())
          return;

        Logger.debug(Logger.LoggerModule.IM, this, "onCommitContent_getContentUri",
                 uriList.toString());

        sendUris(uriList);
      }
    });

    inputBox.setOnDragListener(new InputDragListener());
    mentionHelper = new MentionHelper(inputBox, getContext());

    actionPanel =
        (ChatActionPanel) content.findViewById(R.id.chat_fragment_action_panel);
    // Present only in some layouts. Under ChatActivity the panel stays hidden and the toolbar is
    // used.
    if (actionPanel != null) {
      actionPanel.setOnPanelClickListener(this);
      setupNavButton(actionPanel, R.id.back_button);
      if (getActivity() instanceof ChatActivity) {
        ViewUtils.setVisibleOrGone(actionPanel, false);
      }
    }

    inviteeListView = new InviteeListView(content.findViewById(R.id.waiting_panel));

    conferenceJoinView =
        new ConferenceJoinView(getActivity(), content.findViewById(R.id.conference_in_progress_panel),
                               this);
    inviteeListView.bind(mConversation);

    conferenceJoinView.setConversation(mConversation);
    bottomBar = (ChatBottomBar) ViewUtils.findView(content, R.id.chat_bottom_bar);
    spaceAnnouncementLayout =
        (LinearLayout) ViewUtils.findView(content, R.id.space_announcement_layout);

    messageList = (RecyclerView) ViewUtils.findView(content, R.id.chat_message_list);
    swipeRefresh = (SwipeRefreshLayout) ViewUtils.findView(content, R.id.chat_swipe_refresh);
    setupScrollAndRefresh(content);

    // isTeamsMode uses the readers-footer adapter and a read-state tracker on the list.
    if (ChatUtils.isTeamsMode()) {
      messageAdapter =
          new ReadersFooterAdapter(this, mConversation.getReaders());
      readStatusTracker = new ReadStatusScrollTracker(
          mConversation.getUri(), messageList);
    } else {
      messageAdapter = new MessageListAdapter(this);
    }
    messageAdapter.setConversation(mConversation);
    messageAdapter.setMessages(mConversation.getMessages());
    messageList.setAdapter(messageAdapter);
    messageList.setHasFixedSize(true);
    // Scrolls to the newest message once, right before the first draw. Returning false skips that
    // frame so the scrolled position is drawn.
    messageList.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
      @Override
      public boolean onPreDraw() {
        messageList.getViewTreeObserver().removeOnPreDrawListener(this);
        ChatFragment.this.scrollToBottom(false);
        return false;
      }
    });

    presenceWatcher.setRecyclerView(messageList);

    addContactTip = new AddContactTipController((ViewStub) content.findViewById(R.id.add_contact_tip_viewstub));

    emoticonPanel =
        new EmoticonPanel(getActivity(), (ViewStub) content.findViewById(R.id.emoticons));
    emoticonPanel.setEditText(inputBox);
    emoticonPanel.setListener(new EmoticonPanel.EmoticonSelectedListener() {
      @Override
      public void onEmoticonSelected(String emoji) {
        // An emoji picked from the panel is sent at once as its own message, not inserted into the
        // box.
        mConversation.sendMessage(emoji);
        scrollToBottom(false);
      }
    });

    // isTeamsMode uses the input controller; other modes use the media controller. Both report
    // item taps to onItemClick.
    if (ChatUtils.isTeamsMode()) {
      multiMediaController =
          new FileTransferInputController<>(this,
              (RecyclerView) content.findViewById(R.id.multimedia_input),
              mConversation, this);
    } else {
      multiMediaController =
          new FileTransferMediaInputController<>(this,
                                                          (RecyclerView) content.findViewById(R.id.multimedia_input),
                                                          mConversation, this);
    }

    if (mConversation != null) {
      dropDownPopup =
          new ChatDropDownPopupWindow(ChatFragment.this,
              LayoutInflater.from(getActivity())
                  .inflate(R.layout.chat_drop_down_pop_view, null, false),
              mConversation, this);
    }
    // for file preview stub
    filePreviewController = new TeamsFilePreviewListController((ViewStub) content
        .findViewById(
            R.id.file_list_view_stub),
        this, mConversation);

    // for quote preview stub
    quotePreview = new QuotePreview((ViewStub) content
        .findViewById(
            R.id.quote_message_view_stub));

    // The bottom bar uses the preview list to decide whether send is allowed with blank text.
    bottomBar.setTeamsFilePreviewListController(
        filePreviewController);
    // Restore draft in input area
    restoreInputText();
    // Send messages and files passed in the arguments
    handleAutoSendArguments();
    // Sets up the attachment panel from the current file-transfer capability.
    refreshMultiMediaState();

    // Show preview files after orientation changed.
    filePreviewController.requestMissingThumbnails();

    // load quoted message
    quotePreview.setQuotedMessage(quotedMessageToRestore);
    // Applied once; onSaveInstanceState saves it again if the view is rebuilt.
    quotedMessageToRestore = null;

    final ResizeRelativeLayout layout = (ResizeRelativeLayout) ViewUtils.findView(content, R.id.chat_whole);

    layout.setOnResizedListener(new ResizeRelativeLayout.ResizedListener() {
      @Override
      public void onResized() {
        // When the layout is resized with the popup open, the popup is moved and resized to the
        // new width and chat height.
        if (!isAdded() || dropDownPopup == null || !dropDownPopup
            .isShowing()) {
          return;
        }

        dropDownPopup.update(
            requireActivity().findViewById(
                R.id.chat_menu_drop_down),
            0, 0, content.getWidth(),
            getChatViewHeight());
      }
    });

    // Keyboard visibility changes are reported to this fragment.
    layout.setOnKeyboardChange(new KeyboardVisibilityListener(this, layout));
    showMentionFte();
  }

  class MainHandlerCallback implements Handler.Callback {
    @Override
    public boolean handleMessage(Message msg) {
      // Message 0 comes from toggleEmoticonPanel's delayed show.
      switch (msg.what) {
        case 0:
          showEmoticonPanel();
          break;
        case 1:
          refreshMultiMediaState();
          break;
        default:
          break;
      }
      return true;
    }

  }

  /**
   * Refresh send button state.
   */
  public void refreshSendButton() {
    bottomBar.refreshSendState();
  }

  private void updateExternalUserMenuItem(Menu menu) {
    if (mConversation == null) {
      return;
    }

    // The external-user item exists only with isTeamsMode. It shows when the chat has an external
    // participant and is not a shared chat room.
    if (!ChatUtils.isTeamsMode() || menu == null) {
      return;
    }
    // check if need to show external user
    MenuItem externalUserMenu =
        menu.findItem(R.id.imp_teams_chat_menu_external_user);
    if (externalUserMenu != null) {
      if (!mConversation.getConversationInstance().getHasExternalParticipant()
          || mConversation.isSharedChatRoom()) {
        externalUserMenu.setVisible(false);
        externalUserMenu.setEnabled(false);
      } else {
        externalUserMenu.setVisible(true);
        externalUserMenu.setEnabled(true);
      }
    }
  }

  private void sendSelectedFiles(ArrayList<Uri2Path.SelectedFile> selectedFiles) {
    int unsupportedFileCount = 0;
    // With isTeamsMode, files join the preview list while room remains and overflow is counted.
    // Otherwise each file is sent through sendFile. For example, five files with room for two add
    // two, count three, and show one dialog.
    for (Uri2Path.SelectedFile selectedFile : selectedFiles) {
      if (ChatUtils.isTeamsMode()) {
        if (filePreviewController.canAddFile()) {
          addSelectedFile(selectedFile);
        } else {
          ++unsupportedFileCount;
        }
      } else {
        sendFile(selectedFile.path);
      }
    }

    if (unsupportedFileCount > 0) {
      showMaxFileCountReached();
    }
  }

  private void addSelectedFile(Uri2Path.SelectedFile selectedFile) {
    // Checks capacity again and ignores null entries.
    if (selectedFile != null && filePreviewController.canAddFile()) {
      filePreviewController.addFile(selectedFile);
    }
  }

  private void openProfile() {
    Contact contact = mConversation.getContact();
    if (contact != null) {
      ContactUtils.openProfile(getActivity(), contact);
    }
  }

  private void openContactCall() {
    Contact contact = mConversation.getContact();
    if (contact != null) {
      ContactUtils.callContactByUri(getActivity(), contact.getUri());
    }
  }

  /**
   * Open the participants activity.
   */
  private void openParticipants() {
    ChatUtils.startParticipantList(getActivity(), mConversation.getUri());
  }

  private void openAddParticipants() {
    IMConversation conversation = mConversation;
    if (conversation != null) {
      // Non-persistent chats open a new chat with this one's URI; persistent rooms open the
      // add-participants screen.
      if (IMConversationType.PERSISTENT_GROUP_CHAT != conversation.getType()) {
        ChatUtils.startChatActivity(getActivity(), mConversation.getUri());
      } else {
        ChatUtils.startAddParticipants(getActivity(), mConversation.getUri());
      }
    }
  }

  /**
   * Open notification settings for chat
   */
  private void openNotificationSettings() {
    Intent intent =
        new Intent(getActivity(), TeamsNotificationActivity.class);
    intent.putExtra("KEY_TEAMS_CONVERSATION_ID",
                    mConversation.getUri());
    intent.putExtra("KEY_TEAMS_FROM_SPACE", true);
    ContextCompat.startActivity(requireContext(), intent, null);
  }

  private boolean canAddParticipants() {
    return mConversation != null && mConversation
        .canAddParticipants();
  }

  private boolean isPersistentMembersOnlyRoom() {
    return mConversation.isRoomConversation()
        && mConversation.getRoomAccessType() == ChatRoomAccessType.MembersOnlyRoom;
  }

  private boolean isInGroupSet() {
    Set<String> groupUris = JcfServiceManager.getInstance().getConfigManager()
        .getContactConfigDelegate().getMentionGroupUris();
    // || binds looser than &&, so GROUP_CHAT alone suffices; otherwise the URI must appear in a
    // non-null set of mention groups.
    return mConversation.getType() == IMConversationType.GROUP_CHAT
        || groupUris != null && groupUris.contains(mConversation.getUri());
  }

  private EcmImageInfo.EcmFileType toEcmFileType(
      SharedContentType type) {
    // Anything that is neither type maps to UNKNOWN.
    if (FileUtils.isOneDriveType(type)) {
      return EcmImageInfo.EcmFileType.ONE_DRIVE;
    } else if (FileUtils.isSharePointType(type)) {
      return EcmImageInfo.EcmFileType.SHARE_POINT;
    }

    return EcmImageInfo.EcmFileType.UNKNOWN;
  }

  /**
   * Register participant's observer, so that when state of other users changes,
   * observer will be noticed
   */
  private void registerParticipantObserver() {
    // get the instant message participant
    if (participant == null) {
      // Looks up the user's own participant once and keeps it. The observer is added on each
      // onStart and removed on each onStop.
      if (mConversation != null) {
        Contact me =
            ContactUtils.getCurrentContact();
        if (me != null) {
          participant = mConversation
              .getParticipantByUri(me.getUri());
        }
      }
    }

    if (participant != null) {
      participant.addObserver(participantObserver);
    }
  }

  /**
   * Remove participants from monitor, so that the objects can be released.
   */
  private void removeParticipantObserver() {
    if (participant != null) {
      participant.removeObserver(participantObserver);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Collects the service handles used later. mConversation comes from the TO_CHAT_URI argument
    // and may be null.
    ImServiceManager imServiceManager =
        JcfServiceManager.getInstance().getImServiceManager();

    mImConversationManager =
        JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager();

    mContactPhotoManager =
        JcfServiceManager.getInstance().getContactManager().getContactPhotoManager();
    mBuddyListContactDelegate =
        JcfServiceManager.getInstance().getContactManager().getBuddyListDelegate();
    mIMConfigDelegate =
        JcfServiceManager.getInstance().getConfigManager().getImDelegate();
    mConversationManager =
        JcfServiceManager.getInstance().getConversationServiceManager().getConversationManager();
    mConversation = imServiceManager.getConversation(getArguments().getString(
        TO_CHAT_URI));
    ecmService = JcfServiceManager.getInstance().getEcmService();
    voiceReplyHandled = false;
    // Only the quote and the popup flag survive recreation; the draft is restored from the
    // conversation instead.
    if (savedInstanceState != null) {
      quotedMessageToRestore =
          (MessageQuote) savedInstanceState.getParcelable(KEY_SAVED_QUOTE_MESSAGE);
      dropDownWasShowing =
          savedInstanceState.getBoolean(KEY_DROP_DOWN_SHOWING, false);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    Logger.debug(Logger.LoggerModule.IM, this, "onCreateView", null);
    return inflater.inflate(R.layout.chat_fragment, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Without a conversation the screen cannot work, so the activity is finished and no views are
    // bound.
    if (mConversation == null) {
      Logger.error(Logger.LoggerModule.IM, this, "onViewCreated",
               "im conv delegate is null");
      Activity activity = getActivity();
      if (activity != null) {
        activity.finish();
      }
    } else {
      bindViews(view);
      // Room messages are cleared before scroll handling, presumably so pages load fresh.
      if (mConversation.isRoomConversation()) {
        mConversation.clearMessages();
      }
      handleScrollArguments();
    }
    // Registered even when finishing; onDestroyView unregisters it.
    EventBus.getDefault().register(this);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    refreshTitle();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // The menu resource is chosen by isTeamsMode first, then by conversation type; other types get
    // no menu.
    if (mConversation != null) {
      IMConversationType conversationType = mConversation.getType();
      if (ChatUtils.isTeamsMode()) {
        inflater.inflate(R.menu.teams_chat_space_menu, menu);
      } else if (IMConversationType.P2P_CHAT == conversationType) {
        inflater.inflate(R.menu.imp_chat_p2p_menu, menu);
      } else if (IMConversationType.GROUP_CHAT == conversationType) {
        inflater.inflate(R.menu.imp_chat_group_menu, menu);
      } else if (IMConversationType.PERSISTENT_GROUP_CHAT ==
                 conversationType) {
        inflater.inflate(R.menu.imp_chat_room_menu, menu);
      }

    }
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    optionsMenu = menu;
    // show or hide call menu item dynamically
    updateCallMenuItem(menu);
    updateExternalUserMenuItem(menu);

    // Show tooltips
    AnchoredFteOverlay dropFte = SpaceInfoTooltip
        .create(getContext(),
                R.id.chat_menu_drop_down);
    AnchoredFteOverlay ecmTipFte = EcmTooltip.create(
        getContext());

    // The info tooltip shows first with the ECM tooltip chained after it; the ECM tooltip shows
    // alone only if the first is unavailable.
    if (dropFte != null) {
      dropFte.chain(ecmTipFte);
      dropFte.showInActivity();
    } else if (ecmTipFte != null) {
      ecmTipFte.showInActivity();
    }
    // Runs on every prepare, so the drop-down view and its listeners are set again each time.
    setupDropDownMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean isHandle = true;
    // The call and participants items are handled here; anything not handled goes to the default
    // handling.
    switch (item.getItemId()) {
      case R.id.imp_chat_menu_call:
        openContactCall();
        break;
      case R.id.imp_chat_menu_view_participants:
        openParticipants();
        break;
      case R.id.imp_teams_chat_menu_external_user:
        showExternalUserDialog();
      default:
        isHandle = false;
        break;
    }
    return isHandle || super.onOptionsItemSelected(item);
  }

  @Override
  public void onStart() {
    super.onStart();
    Logger.debug(Logger.LoggerModule.IM, this, "onStart", null);
    // Order: start presence, load the first page, register listeners, refresh the UI, mark the
    // room read, then set the newer-message gate.
    if (mConversation != null) {
      presenceWatcher.scheduleWatchRefresh();
      if (mConversation.isSharedChatRoom()) {
        presenceWatchList.startWatching(mConversation.getContact());
      }

      mConversation.loadInitialPage();
      registerConversationListeners();
      refreshOnStart();
      markConversationRead();
      updateNewerMessageButton();
    }
    // The manager is told the chat is visible until onStop reverses it.
    mImConversationManager.setVisible(true);
    registerParticipantObserver();
  }

  @Override
  public void onResume() {
    super.onResume();
    if (mConversation != null) {
      refreshActionPanel();

      // Sends files that arrived before a conversation was available.
      while (!pendingFilePaths.isEmpty()) {
        sendOrQueueFile(pendingFilePaths.poll());
      }

      // Replies and invite answers carried by the activity intent are handled here.
      handleVoiceReply();

      handleWearableGroupChatReply();
    }
  }

  /**
   * Saves the quoted message and the drop down state.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable(
        KEY_SAVED_QUOTE_MESSAGE,
        quotePreview.getQuotedMessage());
    // Records whether the popup was open, then dismisses it; setupDropDownMenu reopens it after
    // recreation.
    if (dropDownPopup != null) {
      outState.putBoolean(KEY_DROP_DOWN_SHOWING,
                                    dropDownPopup.isShowing());
      if (dropDownPopup.isShowing()) {
        dropDownPopup.dismiss();
      }
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    Logger.debug(Logger.LoggerModule.IM, this, "onStop", null);
    // Mirrors onStart: listeners come off, the panel closes, rooms are marked read and any pending
    // scroll target is dropped.
    if (mConversation != null) {
      unregisterConversationListeners();
      hideEmoticonPanel();
      refreshSendButton();
      clearActiveConversation();
      PersistentChatManager.getInstance().setScrollToMessagePending(false);
    }

    // Presence watches are cleared even without a conversation.
    presenceWatchList.clearWatches();
    if (presenceWatcher != null) {
      presenceWatcher.stopWatchAll();
    }

    mImConversationManager.setVisible(false);

    if (mentionHelper != null) {
      mentionHelper.dismissPopup();
    }
    removeParticipantObserver();
  }

  private void clearActiveConversation() {
    // Outside isTeamsMode, leaving a room with room info marks it read.
    if (mConversation.isRoomConversation() &&
        mConversation.getRoomInfo() != null && !ChatUtils.isTeamsMode()) {
      PersistentChatManager.getInstance().markRoomRead(mConversation.getUri());
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    Logger.debug(Logger.LoggerModule.IM, this, "onDestroyView", "chat fragment destroy");
    // Remove the refresh after we close the chat window.
    cancelRefresh();

    // Stops the read tracker and the text watcher, which reference views that are going away.
    if (readStatusTracker != null) {
      readStatusTracker.pause();
    }

    if (inputBox != null) {
      inputBox.removeTextChangedListener(inputTextWatcher);
    }

    if (messageAdapter instanceof ReadersFooterAdapter) {
      ((ReadersFooterAdapter) messageAdapter).stopPresenceUpdates();
    }
    // Pairs with the registration in onViewCreated.
    EventBus.getDefault().unregister(this);

    if (null != inviteeListView) {
      inviteeListView.unbind();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Cancels a pending preview hide and stops typing so the timer thread ends.
    uiHandler.removeCallbacks(hideMsgPreviewRunnable);
    if (mConversation != null) {
      mConversation.removeMuteListener(this);
    }

    cancelTypingTimer();
  }

  /**
   * Register conversation listeners.
   */
  private void registerConversationListeners() {
    // Sets this conversation as current and active, then adds this object to every source.
    // unregisterConversationListeners removes them in the same groups.
    mImConversationManager
        .setCurrentUri(mConversation.getUri());

    mImConversationManager
        .setActiveConversation(mConversation);

    mConversationManager.getCapabilitiesNotifier()
        .registerObserver(capabilitiesListener);

    mContactPhotoManager.addPhotoListener(contactPhotoListener);
    mImConversationManager
        .addConversationListener(chatEventListener);
    mImConversationManager.addFileSearchListener(this);
    mBuddyListContactDelegate.addContactListListener(this);
    mConversation.addConversationListener(this);
    mConversation.addTypingListener(this);
    mConversation.setLoadPageListener(this);
    // With isTeamsMode, mute results arrive here and unread tracking starts.
    if (ChatUtils.isTeamsMode()) {
      mConversation.addMuteListener(this);
      // Start observe read status.
      mConversation.refreshUnreadState();
    }
  }

  /**
   * Refresh messages, typing, action panel, conference and chat state.
   */
  private void refreshOnStart() {
    // Refreshes the list, marks read and visible, resets typing, then updates panels, tips,
    // gating, pre-input and the new-message hint.
    refreshMessageList();
    mConversation.markAsRead();
    mConversation.markAsVisible(true);
    refreshSendButton();
    cancelTypingTimer();
    onRemoteTypingChanged();
    refreshActionPanel();
    updateConferenceState();
    addContactTip.showTip(mConversation);
    refreshChatState();
    applyPreInputMessage();
    scheduleNewMessageHint();
  }

  /**
   * Sends the message, files and URIs passed in the arguments.
   */
  private void handleAutoSendArguments() {
    // Each consumed key is removed from the arguments so that recreating the fragment does not
    // send it again.
    Bundle args = getArguments();
    if (args != null) {
      String messageToSend =
          args.getString(ChatFragment.AUTO_SEND_MESSAGE);
      if (!TextUtils.isEmpty(messageToSend)) {
        inputBox.setText(messageToSend);
        sendMessage();
        getArguments().remove(ChatFragment.AUTO_SEND_MESSAGE);
      }

      ArrayList<String> filesToSend =
          args.getStringArrayList(ChatFragment.AUTO_SEND_FILES);
      if (filesToSend != null) {
        for (String filePath : filesToSend) {
          sendFile(filePath);
        }
        getArguments().remove(
            ChatFragment.AUTO_SEND_FILES);
      }

      // The list is removed even when transfer is blocked and nothing was sent.
      ArrayList<Uri2Path.SelectedFile> filesToAttach = args.getParcelableArrayList(AUTO_SEND_URIS);
      if (!JabberUtils.isListEmpty(filesToAttach)) {
        if (checkFileTransferAllowed()) {
          sendSelectedFiles(filesToAttach);
        }
        getArguments().remove(AUTO_SEND_URIS);
      }
    }
  }

  /**
   * Unregister conversation listeners, and other waiting callback handlers.
   */
  private void unregisterConversationListeners() {
    // Visibility is cleared only while signed in; otherwise a warning is logged.
    if (JcfServiceManager.getInstance().getSystemServiceManager()
        .getLifeCycleManager().isSignedIn()) {
      mConversation.markAsVisible(false);
    } else {
      Logger.warn(Logger.LoggerModule.IM, ChatFragment.class, "doUIStop",
               "make visible after sign out!");
    }

    // Clears the active conversation so that the manager treats none as open.
    mImConversationManager
        .setActiveConversation(null);
    mConversation.removeConversationListener(this);
    mConversation.removeTypingListener(this);
    mConversation.clearLoadPageListener();
    mBuddyListContactDelegate.removeContactListListener(this);
    mContactPhotoManager.removePhotoListener(contactPhotoListener);
    mImConversationManager.removeConversationListener(chatEventListener);
    mImConversationManager.removeFileSearchListener(this);

    mConversationManager.getCapabilitiesNotifier().unregisterObserver(capabilitiesListener);

    KeyboardUtils.hideKeyboard(getActivity());
    cancelTypingTimer();
    // Stops any running spinner so it does not show on return.
    swipeRefresh.setRefreshing(false);
  }

  @Override
  public void onMuteFailed(MuteConversationError error) {
    if (dropDownPopup != null) {
      dropDownPopup.onMuteResult(error);
    }
  }

  @Override
  public void onUnMuteFailed(MuteConversationError error) {
    if (dropDownPopup != null) {
      dropDownPopup.onMuteResult(error);
    }
  }

  @Override
  public void onDismissRequested() {
    if (ViewUtils.isVisible(actionPanel)) {
      // Turns the arrow back that showDropDownMenu rotated.
      rotateView(actionPanel.getDropDownView(), -180F, 0F);
    } else {
      rotateView(dropDownView, -180F, 0F);
    }
  }

  private Object getFileTransferCap() {
    // The return type differs by mode; checkFileTransferAllowed and the controllers test it with
    // instanceof.
    if (ChatUtils.isTeamsMode()) {
      return mImConversationManager.getFileControlPolicy();
    } else {
      return mConversation == null ?
             FileTransferCapStateType.None :
             mConversation.getFileTransferCapState();
    }
  }

  @Override
  public void onMutedChanged() {
    if (null != dropDownPopup) {
      dropDownPopup.onMuteResult(null);
    }
  }

  @Override
  public void onItemSelected(@NonNull ChatDropDownPopupWindow.ChatDropDownData type) {
    // Each drop-down entry maps to one action. Favorite and mute go back to the popup, which
    // updates itself.
    switch (type) {
      case WEBEX_MEETING:
        MeetingUtils.startMeeting(
            requireActivity(), mConversation, mConversationManager);
        break;
      case CONFERENCE:
        startConference();
        break;
      case ADD_PARTICIPANTS:
        openAddParticipants();
        break;
      case INFO:
        openRoomInfo();
        break;
      case PROFILE:
        openProfile();
        break;
      case FAVORITE:
        dropDownPopup.updateFavorite(false);
        break;
      case MUTE_UNMUTE:
        dropDownPopup.updateMute(false);
        break;
      case NOTIFICATION:
        openNotificationSettings();
        break;
      default:
        break;
    }
  }

  private void handleVoiceReply() {
    // Sends any remote-input reply from the activity intent once, refreshes listeners and posts
    // the event built by WearableServiceManager.
    if (!voiceReplyHandled &&
        getActivity().getIntent() != null) {
      CharSequence replyText =
          getVoiceReplyText(getActivity().getIntent());
      if (replyText != null) {
        Logger.debug(Logger.LoggerModule.IM, this, "handleVoiceReply",
                 "Got reply message from android wear");
        mConversation.sendMessage(replyText.toString());
        mImConversationManager.refreshListeners();
        EventBus.getDefault().post(
            WearableServiceManager.getInstance().buildCurrentEventInfo(
                WearEventInfo.WearEvent.REPLY_MESSAGE));
      }
      voiceReplyHandled = true;
    }
  }

  private void handleWearableGroupChatReply() {
    // Answers the newest group invite in the list with accept, which also opens that chat, or with
    // reject. The extra is removed so the next resume does not answer again.
    Intent intent = this.getActivity().getIntent();
    if (intent != null && intent.hasExtra(
        "KEY_WEARABLE_GROUP_CHAT_REPLY")) {
      boolean isJoinChat =
          intent.getBooleanExtra(
              "KEY_WEARABLE_GROUP_CHAT_REPLY",
              false);
      Logger.debug(Logger.LoggerModule.IM, this, "handleGroupChatReply",
               "Join group chat from android wear, joinPersistentChat = %s",
               isJoinChat);
      // Find the latest group invite message in the current list
      List<IChatMsg> chatMsgList =
          mConversation.getMessages();
      if (!JabberUtils.isListEmpty(chatMsgList)) {
        GroupChatInvite incomingInvite = null;

        // Scans from the end so that the most recent invite is used.
        for (int i = chatMsgList.size() - 1; i >= 0; i--) {
          IChatMsg message = chatMsgList.get(i);
          if (message.getType() ==
              IChatMsg.MessageTypes.GROUP_INVITE_MESSAGE) {
            incomingInvite =
                ((GroupInviteMessage) message).getInvite();
            break;
          }
        }

        if (incomingInvite != null) {
          if (isJoinChat) {
            incomingInvite.Accept();
            ChatUtils.startChatByUri(getContext(), incomingInvite.getUri());
          } else {
            incomingInvite.Reject();
          }
        }
      }
      intent.removeExtra("KEY_WEARABLE_GROUP_CHAT_REPLY");
    }
  }

  private void refreshActionPanel() {
    // Only tablets with an action panel bind it.
    if (mConversation != null && actionPanel != null && isTablet()) {
      actionPanel.bindConversation(mConversation);
    }
  }

  private void openMessagePreview(final String conversationUri) {
    // Inside ChatActivity the chat switches in place. On tablets outside it a new chat starts; on
    // phones outside it nothing happens.
    if (getActivity() instanceof ChatActivity) {
      ((ChatActivity) getActivity()).startChat(conversationUri, null);
    } else if (isTablet()) {
      ChatUtils.startChatByUri(getActivity(), conversationUri);
    }
  }

  private boolean shouldShowMentionFte() {
    if (ChatUtils.isTeamsMode()) {
      return false;
    }
    // Shown only outside isTeamsMode, in members-only rooms.
    return mConversation != null && mConversation.isRoomConversation()
        && mConversation.getRoomInfo().getAccessType() == ChatRoomAccessType.MembersOnlyRoom;
  }

  private void showMentionFte() {
    if (shouldShowMentionFte()) {
      AnchoredFteOverlay mentionFte =
          MentionFteOverlay.create(getContext());
      if (mentionFte != null) {
        mentionFte.showInActivity();
      }
    }
  }

  private void scrollToPosition(final int position, final boolean smoothScroll) {
    ViewUtils.scrollToAdapterPosition(messageList, position, smoothScroll);
  }

  public void scrollToBottom(final boolean smoothScroll) {
    // Jumps to the last adapter position when the list has items, and marks read even when it is
    // empty.
    if (null != messageAdapter && 0 != messageAdapter.getItemCount()) {
      scrollToPosition(messageAdapter.getItemCount() - 1, smoothScroll);
    }
    markRead();
  }

  private void markRead() {
    // Clears the conversation's unread state, the local count and every indicator together.
    mConversation.markAsRead();
    unreadCount = 0;
    newMessageIndicator.hideAll();
  }

  private void markConversationRead() {
    // Outside isTeamsMode, rooms are also marked read in PersistentChatManager.
    if (mConversation.isRoomConversation() && !ChatUtils.isTeamsMode()) {
      PersistentChatManager.getInstance().markRoomRead(
          mConversation.getUri());
    }
  }

  private void showCameraDenied() {
    ActivityFinder.showSnackbar(getActivity(), getView(),
                                        R.string.permission_take_photo_not_granted,
                                        Snackbar.LENGTH_LONG);
  }

  private void stopTeamsRefresh() {
    if (ChatUtils.isTeamsMode()) {
      cancelRefresh();
      if (null != swipeRefresh) {
        swipeRefresh.setRefreshing(false);
      }
    }
  }

  private class TypingTimeoutCallback implements Handler.Callback {

    @Override
    public boolean handleMessage(Message msg) {
      // Runs on the handler's thread, so setting local typing here is off the Timer thread.
      switch (msg.what) {
        case HANDLER_TYPING_TIMEOUT: {
          IMConversation conversation = mConversation;
          if (conversation != null) {
            conversation.setLocalTyping(false);
          }
          break;
        }
        default:
          break;
      }

      return false;
    }
  }

  @Override
  public void onReadersChanged() {
    if (isAdded()) {
      Logger.debug(Logger.LoggerModule.IM, this, "onReadersChanged", null);
      MessageListAdapter adapter = messageAdapter;
      // Only the readers-footer adapter shows readers; other adapters ignore the change.
      if (adapter instanceof ReadersFooterAdapter) {
        ((ReadersFooterAdapter) adapter)
            .setParticipants(mConversation.getReaders());
      }
    } else {
      Logger.error(Logger.LoggerModule.IM, this, "onReadersChanged",
               "we should have unregisterConversationListener, and should not receive this callback!");
    }
  }
}
