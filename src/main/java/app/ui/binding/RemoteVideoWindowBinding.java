/*
 * Wraps a layout whose root is itself a RemoteVideoView and has no child views to look up, so the
 * binding holds only that root. inflate creates remote_video_window_layout and passes the root to
 * bind.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.cisco.im.intune.R;
import com.cisco.jabber.telephony.RemoteVideoView;

public final class RemoteVideoWindowBinding implements ViewBinding {
  @NonNull
  private final RemoteVideoView rootView;

  private RemoteVideoWindowBinding(@NonNull RemoteVideoView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public RemoteVideoView getRoot() {
    return rootView;
  }

  /**
   * Inflates with attach set to false, then adds the root to parent only when attachToParent is
   * true; parent must be non-null in that case.
   */
  @NonNull
  public static RemoteVideoWindowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.remote_video_window_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Rejects a null rootView with a NullPointerException whose message is "rootView", then casts
   * it. Any view that is not a RemoteVideoView fails the cast with ClassCastException.
   */
  @NonNull
  public static RemoteVideoWindowBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new RemoteVideoWindowBinding((RemoteVideoView) rootView);
  }
}
