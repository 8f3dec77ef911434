/*
 * Holds typed references to the views of the fragment_action layout so callers never look them up
 * by id themselves. A caller either uses inflate, which builds the layout and then hands the root
 * to bind, or calls bind on a root it already has. bind looks up every required child in a fixed
 * order and wraps the included empty_search layout in its own binding. Only then does it call the
 * private constructor, so an instance exists only when every field has a view. The root must
 * itself be a ConstraintLayout, and getRoot returns that same object.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cisco.im.intune.R;
import com.cisco.jabber.common.widget.EmptyRecyclerLayout;
import com.cisco.jabber.common.widget.RoundCornerLinearLayout;
import com.cisco.jabber.im.startchat.chip.RecipientEditTextView;

/**
 * The public view fields are final and are filled only through bind, so after construction none of
 * them can change or be null.
 */
public final class ActionFragmentBinding implements ViewBinding {
  /**
   * The same object that was passed to bind, cast to ConstraintLayout.
   */
  @NonNull private final ConstraintLayout rootView;

  @NonNull public final TextView callerName;

  @NonNull public final RecipientEditTextView chipEditText;

  @NonNull public final FrameLayout empty;

  /**
   * Not a View but the binding of the included layout found under R.id.empty_search; that layout's
   * views are reached through this binding, not through this class.
   */
  @NonNull public final SearchItemStateBinding emptySearch;

  /**
   * Like empty, resolved from the framework id android.R.id.list.
   */
  @NonNull public final RecyclerView list;

  /**
   * Looked up under its own id, R.id.recycler_view, and typed as EmptyRecyclerLayout rather than
   * RecyclerView, so it is a separate lookup from list.
   */
  @NonNull public final EmptyRecyclerLayout recyclerView;

  @NonNull public final ConstraintLayout startChatTo;

  @NonNull public final EditText subject;

  @NonNull public final ConstraintLayout subjectContainer;

  @NonNull public final TextView subjectText;

  @NonNull public final TextView toText;

  @NonNull public final Button vmAttachedAction;

  /**
   * A ViewFlipper shows one child at a time; which child is visible is left to callers, since
   * binding only stores the reference.
   */
  @NonNull public final ViewFlipper vmAttachedActionFlipper;

  @NonNull public final RoundCornerLinearLayout vmAttachedBody;

  @NonNull public final FrameLayout vmAttachedBtn;

  @NonNull public final ProgressBar vmAttachedProgress;

  @NonNull public final ImageButton vmAttachedRemove;

  @NonNull public final SeekBar vmAttachedSeekBar;

  /**
   * Like the flippers, a ViewSwitcher shows one of its children; nothing here picks which.
   */
  @NonNull public final ViewSwitcher vmAttachedSwitcher;

  @NonNull public final TextView vmAttachedTitle;

  @NonNull public final TextView vmAttachedTxtDuration;

  @NonNull public final TextView vmAttachedTxtPosition;

  /**
   * The vmForward fields mirror only part of the vmAttached set: there is no remove button,
   * switcher, title or separate button frame, and vmForwardBody is a plain LinearLayout rather
   * than a RoundCornerLinearLayout.
   */
  @NonNull public final Button vmForwardAction;

  @NonNull public final ViewFlipper vmForwardActionFlipper;

  @NonNull public final LinearLayout vmForwardBody;

  @NonNull public final ProgressBar vmForwardProgress;

  @NonNull public final SeekBar vmForwardSeekBar;

  @NonNull public final TextView vmForwardTxtDuration;

  @NonNull public final TextView vmForwardTxtPosition;

  /**
   * Private, so the only route to an instance is bind, which has already checked every argument
   * for null. The parameter order must match the argument order in bind's final call. Eight
   * parameters are TextViews, two are SeekBars and two are ProgressBars, so swapping two of the
   * same type still compiles but binds the wrong views.
   */
  private ActionFragmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView callerName, @NonNull RecipientEditTextView chipEditText,
      @NonNull FrameLayout empty, @NonNull SearchItemStateBinding emptySearch,
      @NonNull RecyclerView list, @NonNull EmptyRecyclerLayout recyclerView,
      @NonNull ConstraintLayout startChatTo, @NonNull EditText subject,
      @NonNull ConstraintLayout subjectContainer, @NonNull TextView subjectText,
      @NonNull TextView toText, @NonNull Button vmAttachedAction,
      @NonNull ViewFlipper vmAttachedActionFlipper, @NonNull RoundCornerLinearLayout vmAttachedBody,
      @NonNull FrameLayout vmAttachedBtn, @NonNull ProgressBar vmAttachedProgress,
      @NonNull ImageButton vmAttachedRemove, @NonNull SeekBar vmAttachedSeekBar,
      @NonNull ViewSwitcher vmAttachedSwitcher, @NonNull TextView vmAttachedTitle,
      @NonNull TextView vmAttachedTxtDuration, @NonNull TextView vmAttachedTxtPosition,
      @NonNull Button vmForwardAction, @NonNull ViewFlipper vmForwardActionFlipper,
      @NonNull LinearLayout vmForwardBody, @NonNull ProgressBar vmForwardProgress,
      @NonNull SeekBar vmForwardSeekBar, @NonNull TextView vmForwardTxtDuration,
      @NonNull TextView vmForwardTxtPosition) {
    // These are plain assignments with no checks; @NonNull is only an annotation, so the non-null
    // guarantee comes from the lookups in bind.
    this.rootView = rootView;
    this.callerName = callerName;
    this.chipEditText = chipEditText;
    this.empty = empty;
    this.emptySearch = emptySearch;
    this.list = list;
    this.recyclerView = recyclerView;
    this.startChatTo = startChatTo;
    this.subject = subject;
    this.subjectContainer = subjectContainer;
    this.subjectText = subjectText;
    this.toText = toText;
    this.vmAttachedAction = vmAttachedAction;
    this.vmAttachedActionFlipper = vmAttachedActionFlipper;
    this.vmAttachedBody = vmAttachedBody;
    this.vmAttachedBtn = vmAttachedBtn;
    this.vmAttachedProgress = vmAttachedProgress;
    this.vmAttachedRemove = vmAttachedRemove;
    this.vmAttachedSeekBar = vmAttachedSeekBar;
    this.vmAttachedSwitcher = vmAttachedSwitcher;
    this.vmAttachedTitle = vmAttachedTitle;
    this.vmAttachedTxtDuration = vmAttachedTxtDuration;
    this.vmAttachedTxtPosition = vmAttachedTxtPosition;
    this.vmForwardAction = vmForwardAction;
    this.vmForwardActionFlipper = vmForwardActionFlipper;
    this.vmForwardBody = vmForwardBody;
    this.vmForwardProgress = vmForwardProgress;
    this.vmForwardSeekBar = vmForwardSeekBar;
    this.vmForwardTxtDuration = vmForwardTxtDuration;
    this.vmForwardTxtPosition = vmForwardTxtPosition;
  }

  /**
   * Narrows ViewBinding's View return type to ConstraintLayout, so callers get the layout type
   * without a cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates fragment_action and binds it in one step. When attachToParent is true, parent must be
   * non-null because it is used directly.
   */
  @NonNull
  public static ActionFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, LayoutInflater uses parent only to build matching layout params and
    // returns the inflated root itself. With true it would return parent, and bind would then
    // search from the wrong view.
    View root = inflater.inflate(R.layout.fragment_action, parent, false);
    // Attaching is done by hand after inflation, so the same inflated root is both added to parent
    // and passed to bind.
    if (attachToParent) {
      parent.addView(root);
    }
    // If a required view is missing, bind throws here; with attachToParent true the root has
    // already been added to parent by then.
    return bind(root);
  }

  /**
   * Accepts any already inflated root. It succeeds only if the root is a ConstraintLayout and
   * every listed id is found under it; otherwise it throws.
   */
  @NonNull
  public static ActionFragmentBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; a missing one breaks out with its id.
    int id;
    // The labeled block lets each failed lookup skip the constructor call, with id still holding
    // the id that just failed. Because the lookups run in a fixed order, if both caller_name and
    // subject were missing, the error would name caller_name.
    missingId: {
      id = R.id.caller_name;
      TextView callerName = ViewBindings.findChildViewById(rootView, id);
      if (callerName == null) {
        break missingId;
      }

      id = R.id.chip_edit_text;
      RecipientEditTextView chipEditText = ViewBindings.findChildViewById(rootView, id);
      if (chipEditText == null) {
        break missingId;
      }

      id = android.R.id.empty;
      FrameLayout empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.empty_search;
      // Found as a plain View, because it is the root of an included layout and is handed to
      // SearchItemStateBinding.bind instead of being stored directly.
      View emptySearch = ViewBindings.findChildViewById(rootView, id);
      if (emptySearch == null) {
        break missingId;
      }
      // Bound before the remaining lookups, so anything SearchItemStateBinding.bind throws for its
      // own views surfaces before the later ids are checked.
      SearchItemStateBinding binding_emptySearch = SearchItemStateBinding.bind(emptySearch);

      id = android.R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      EmptyRecyclerLayout recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.start_chat_to;
      ConstraintLayout startChatTo = ViewBindings.findChildViewById(rootView, id);
      if (startChatTo == null) {
        break missingId;
      }

      id = R.id.subject;
      EditText subject = ViewBindings.findChildViewById(rootView, id);
      if (subject == null) {
        break missingId;
      }

      id = R.id.subject_container;
      ConstraintLayout subjectContainer = ViewBindings.findChildViewById(rootView, id);
      if (subjectContainer == null) {
        break missingId;
      }

      id = R.id.subject_text;
      TextView subjectText = ViewBindings.findChildViewById(rootView, id);
      if (subjectText == null) {
        break missingId;
      }

      id = R.id.to_text;
      TextView toText = ViewBindings.findChildViewById(rootView, id);
      if (toText == null) {
        break missingId;
      }

      id = R.id.vm_attached_action;
      Button vmAttachedAction = ViewBindings.findChildViewById(rootView, id);
      if (vmAttachedAction == null) {
        break missingId;
      }

      id = R.id.vm_attached_actionFlipper;
      ViewFlipper vmAttachedActionFlipper = ViewBindings.findChildViewById(rootView, id);
      if (vmAttachedActionFlipper == null) {
        break missingId;
      }

      id = R.id.vm_attached_body;
      RoundCornerLinearLayout vmAttachedBody = ViewBindings.findChildViewById(rootView, id);
      if (vmAttachedBody == null) {
        break missingId;
      }

      id = R.id.vm_attached_btn;
      FrameLayout vmAttachedBtn = ViewBindings.findChildViewById(rootView, id);
      if (vmAttachedBtn == null) {
        break missingId;
      }

      id = R.id.vm_attached_progress;
      ProgressBar vmAttachedProgress = ViewBindings.findChildViewById(rootView, id);
      if (vmAttachedProgress == null) {
        break missingId;
      }

      id = R.id.vm_attached_remove;
      ImageButton vmAttachedRemove = ViewBindings.findChildViewById(rootView, id);
      if (vmAttachedRemove == null) {
        break missingId;
      }

      id = R.id.vm_attached_seek_bar;
      SeekBar vmAttachedSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (vmAttachedSeekBar == null) {
        break missingId;
      }

      id = R.id.vm_attached_switcher;
      ViewSwitcher vmAttachedSwitcher = ViewBindings.findChildViewById(rootView, id);
      if (vmAttachedSwitcher == null) {
        break missingId;
      }

      id = R.id.vm_attached_title;
      TextView vmAttachedTitle = ViewBindings.findChildViewById(rootView, id);
      if (vmAttachedTitle == null) {
        break missingId;
      }

      id = R.id.vm_attached_txt_duration;
      TextView vmAttachedTxtDuration = ViewBindings.findChildViewById(rootView, id);
      if (vmAttachedTxtDuration == null) {
        break missingId;
      }

      id = R.id.vm_attached_txt_position;
      TextView vmAttachedTxtPosition = ViewBindings.findChildViewById(rootView, id);
      if (vmAttachedTxtPosition == null) {
        break missingId;
      }

      id = R.id.vm_forward_action;
      Button vmForwardAction = ViewBindings.findChildViewById(rootView, id);
      if (vmForwardAction == null) {
        break missingId;
      }

      id = R.id.vm_forward_actionFlipper;
      ViewFlipper vmForwardActionFlipper = ViewBindings.findChildViewById(rootView, id);
      if (vmForwardActionFlipper == null) {
        break missingId;
      }

      id = R.id.vm_forward_body;
      LinearLayout vmForwardBody = ViewBindings.findChildViewById(rootView, id);
      if (vmForwardBody == null) {
        break missingId;
      }

      id = R.id.vm_forward_progress;
      ProgressBar vmForwardProgress = ViewBindings.findChildViewById(rootView, id);
      if (vmForwardProgress == null) {
        break missingId;
      }

      id = R.id.vm_forward_seek_bar;
      SeekBar vmForwardSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (vmForwardSeekBar == null) {
        break missingId;
      }

      id = R.id.vm_forward_txt_duration;
      TextView vmForwardTxtDuration = ViewBindings.findChildViewById(rootView, id);
      if (vmForwardTxtDuration == null) {
        break missingId;
      }

      id = R.id.vm_forward_txt_position;
      TextView vmForwardTxtPosition = ViewBindings.findChildViewById(rootView, id);
      if (vmForwardTxtPosition == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. The cast still throws ClassCastException if the
      // root is not a ConstraintLayout, since the root's type is never checked earlier.
      return new ActionFragmentBinding((ConstraintLayout) rootView, callerName, chipEditText, empty,
          binding_emptySearch, list, recyclerView, startChatTo, subject, subjectContainer,
          subjectText, toText, vmAttachedAction, vmAttachedActionFlipper, vmAttachedBody,
          vmAttachedBtn, vmAttachedProgress, vmAttachedRemove, vmAttachedSeekBar,
          vmAttachedSwitcher, vmAttachedTitle, vmAttachedTxtDuration, vmAttachedTxtPosition,
          vmForwardAction, vmForwardActionFlipper, vmForwardBody, vmForwardProgress,
          vmForwardSeekBar, vmForwardTxtDuration, vmForwardTxtPosition);
    }
    // Reached only through a break. getResourceName turns the numeric id into its full resource
    // name, so the message names the missing view instead of showing a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
