/*
 * Binds the chat window layout's views, including three included sub-layouts, to typed fields.
 * There is no inflate method here, so the tree must already exist and be handed to bind. bind
 * walks seventeen required ids in a fixed order. Plain views are found and cast. The included
 * bottom bar, conference panel and waiting panel are found as bare views and passed to the bind
 * methods of their own binding classes. The first absent view ends the walk with a
 * NullPointerException naming its resource. The root, which must be a LinearLayout, serves as both
 * the private root and the public contentLayout.
 */
package app.ui.binding;

import android.view.View;
import android.view.ViewStub;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cisco.im.intune.R;

public final class ChatWindowBinding implements ViewBinding {
  /**
   * Same object as contentLayout; getRoot returns it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ViewStub addContactTipViewStub;

  /**
   * Nested binding for the included bottom bar, built from the view found at chat_bottom_bar.
   * Views inside it are reached through this object, not through fields of this class.
   */
  @NonNull
  public final ChatBottomBarBinding chatBottomBar;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final JoinConferenceBinding conferenceInProgressPanel;

  @NonNull
  public final ViewStub emoticonsStub;

  /**
   * Field name differs from its layout id load_more_failure_info_text_view. In the same way,
   * loadNewerMessageSwitcher comes from load_newer_message and typingIndicatorText from
   * typingIndicator_tv.
   */
  @NonNull
  public final TextView loadMoreFailureText;

  @NonNull
  public final ViewSwitcher loadNewerMessageSwitcher;

  @NonNull
  public final TextView loadNewerMessageText;

  @NonNull
  public final TextView loadingText;

  @NonNull
  public final LinearLayout msgPreviewLayout;

  @NonNull
  public final TextView msgPreviewDisplayName;

  @NonNull
  public final ImageView msgPreviewGroupchatIcon;

  @NonNull
  public final TextView msgPreviewText;

  @NonNull
  public final ProgressBar progressSpinner;

  @NonNull
  public final LinearLayout spaceAnnouncementLayout;

  @NonNull
  public final TextView typingIndicatorText;

  /**
   * Built by RecyclerViewPanelBinding.bind from the view at waiting_panel, so the panel's list is
   * reached as waitingPanel.recyclerView.
   */
  @NonNull
  public final RecyclerViewPanelBinding waitingPanel;

  @NonNull
  public final WebView webView;

  /**
   * Private, so instances come only from bind after every lookup and nested bind has succeeded.
   */
  private ChatWindowBinding(@NonNull LinearLayout rootView,
      @NonNull ViewStub addContactTipViewStub, @NonNull ChatBottomBarBinding chatBottomBar,
      @NonNull LinearLayout contentLayout, @NonNull JoinConferenceBinding conferenceInProgressPanel,
      @NonNull ViewStub emoticonsStub, @NonNull TextView loadMoreFailureText,
      @NonNull ViewSwitcher loadNewerMessageSwitcher, @NonNull TextView loadNewerMessageText,
      @NonNull TextView loadingText, @NonNull LinearLayout msgPreviewLayout,
      @NonNull TextView msgPreviewDisplayName, @NonNull ImageView msgPreviewGroupchatIcon,
      @NonNull TextView msgPreviewText, @NonNull ProgressBar progressSpinner,
      @NonNull LinearLayout spaceAnnouncementLayout, @NonNull TextView typingIndicatorText,
      @NonNull RecyclerViewPanelBinding waitingPanel, @NonNull WebView webView) {
    this.rootView = rootView;
    this.addContactTipViewStub = addContactTipViewStub;
    this.chatBottomBar = chatBottomBar;
    this.contentLayout = contentLayout;
    this.conferenceInProgressPanel = conferenceInProgressPanel;
    this.emoticonsStub = emoticonsStub;
    this.loadMoreFailureText = loadMoreFailureText;
    this.loadNewerMessageSwitcher = loadNewerMessageSwitcher;
    this.loadNewerMessageText = loadNewerMessageText;
    this.loadingText = loadingText;
    this.msgPreviewLayout = msgPreviewLayout;
    this.msgPreviewDisplayName = msgPreviewDisplayName;
    this.msgPreviewGroupchatIcon = msgPreviewGroupchatIcon;
    this.msgPreviewText = msgPreviewText;
    this.progressSpinner = progressSpinner;
    this.spaceAnnouncementLayout = spaceAnnouncementLayout;
    this.typingIndicatorText = typingIndicatorText;
    this.waitingPanel = waitingPanel;
    this.webView = webView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Binds an existing chat window tree. Throws NullPointerException for the first missing required
   * view. Throws ClassCastException if rootView is not a LinearLayout, or if a found view is not
   * of the type its variable declares.
   */
  @NonNull
  public static ChatWindowBinding bind(@NonNull View rootView) {
    // Each lookup sets id first, so a missing view is reported by its resource name.
    int id;
    // A failed lookup breaks out here and skips the return, leaving id on the view that was
    // absent. For example, a tree with no emoticons stub passes the first three lookups and then
    // throws with the resource name of R.id.emoticons.
    missingId: {
      id = R.id.add_contact_tip_viewstub;
      ViewStub addContactTipViewstub = ViewBindings.findChildViewById(rootView, id);
      if (addContactTipViewstub == null) {
        break missingId;
      }

      id = R.id.chat_bottom_bar;
      View chatBottomBar = ViewBindings.findChildViewById(rootView, id);
      if (chatBottomBar == null) {
        break missingId;
      }
      // The nested bind runs before the remaining lookups. Any failure it raises therefore
      // surfaces ahead of the checks for every view that follows.
      ChatBottomBarBinding binding_chatBottomBar = ChatBottomBarBinding.bind(chatBottomBar);

      // The root is cast here, after two lookups and the first nested bind. A root that is not a
      // LinearLayout therefore fails only once add_contact_tip_viewstub and chat_bottom_bar were
      // found.
      LinearLayout contentLayout = (LinearLayout) rootView;

      id = R.id.conference_in_progress_panel;
      View conferenceInProgressPanel = ViewBindings.findChildViewById(rootView, id);
      if (conferenceInProgressPanel == null) {
        break missingId;
      }
      // Binds the included conference panel in line, in the same way as the bottom bar.
      JoinConferenceBinding binding_conferenceInProgressPanel = JoinConferenceBinding.bind(conferenceInProgressPanel);

      id = R.id.emoticons;
      ViewStub emoticonsStub = ViewBindings.findChildViewById(rootView, id);
      if (emoticonsStub == null) {
        break missingId;
      }

      id = R.id.load_more_failure_info_text_view;
      TextView loadMoreFailureInfoTextView = ViewBindings.findChildViewById(rootView, id);
      if (loadMoreFailureInfoTextView == null) {
        break missingId;
      }

      id = R.id.load_newer_message;
      ViewSwitcher loadNewerMessage = ViewBindings.findChildViewById(rootView, id);
      if (loadNewerMessage == null) {
        break missingId;
      }

      id = R.id.load_newer_message_text;
      TextView loadNewerMessageText = ViewBindings.findChildViewById(rootView, id);
      if (loadNewerMessageText == null) {
        break missingId;
      }

      id = R.id.loading_text;
      TextView loadingText = ViewBindings.findChildViewById(rootView, id);
      if (loadingText == null) {
        break missingId;
      }

      id = R.id.msg_preview;
      LinearLayout msgPreview = ViewBindings.findChildViewById(rootView, id);
      if (msgPreview == null) {
        break missingId;
      }

      id = R.id.msg_preview_displayname;
      TextView msgPreviewDisplayname = ViewBindings.findChildViewById(rootView, id);
      if (msgPreviewDisplayname == null) {
        break missingId;
      }

      id = R.id.msg_preview_groupchat_icon;
      ImageView msgPreviewGroupchatIcon = ViewBindings.findChildViewById(rootView, id);
      if (msgPreviewGroupchatIcon == null) {
        break missingId;
      }

      id = R.id.msg_preview_text;
      TextView msgPreviewText = ViewBindings.findChildViewById(rootView, id);
      if (msgPreviewText == null) {
        break missingId;
      }

      id = R.id.progress_spinner;
      ProgressBar progressSpinner = ViewBindings.findChildViewById(rootView, id);
      if (progressSpinner == null) {
        break missingId;
      }

      id = R.id.space_announcement_layout;
      LinearLayout spaceAnnouncementLayout = ViewBindings.findChildViewById(rootView, id);
      if (spaceAnnouncementLayout == null) {
        break missingId;
      }

      id = R.id.typingIndicator_tv;
      TextView typingIndicatorTv = ViewBindings.findChildViewById(rootView, id);
      if (typingIndicatorTv == null) {
        break missingId;
      }

      id = R.id.waiting_panel;
      View waitingPanel = ViewBindings.findChildViewById(rootView, id);
      if (waitingPanel == null) {
        break missingId;
      }
      // RecyclerViewPanelBinding.bind requires a recycler_view child under the waiting panel and
      // casts the panel to LinearLayout.
      RecyclerViewPanelBinding binding_waitingPanel = RecyclerViewPanelBinding.bind(waitingPanel);

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // Reached only when all seventeen lookups and the three nested binds succeeded.
      return new ChatWindowBinding((LinearLayout) rootView, addContactTipViewstub,
          binding_chatBottomBar, contentLayout, binding_conferenceInProgressPanel, emoticonsStub,
          loadMoreFailureInfoTextView, loadNewerMessage, loadNewerMessageText, loadingText,
          msgPreview, msgPreviewDisplayname, msgPreviewGroupchatIcon, msgPreviewText,
          progressSpinner, spaceAnnouncementLayout, typingIndicatorTv, binding_waitingPanel,
          webView);
    }
    // The message names the first id that failed, because id is not reassigned after the break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
