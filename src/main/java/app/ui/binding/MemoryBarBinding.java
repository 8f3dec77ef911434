/*
 * Binds the fragment_memory_bar layout: a hint TextView, a color sample LinearLayout and a
 * MemoryBarImageView, all under a LinearLayout root. inflate creates the layout, optionally
 * attaches it, then calls bind. bind looks up the three children and throws a NullPointerException
 * naming the first one missing. The root is exposed both through getRoot and through the
 * memoryBarContainer field.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cisco.im.intune.R;
import com.cisco.jabber.im.chat.filetransfer.cachedfile.MemoryBarImageView;

public final class MemoryBarBinding implements ViewBinding {
  @NonNull private final LinearLayout rootView;

  @NonNull public final TextView fileSizeHint;

  @NonNull public final LinearLayout memoryColorSampleLayout;

  @NonNull public final MemoryBarImageView memoryUsageBar;

  /**
   * The same object as rootView, so getRoot and memoryBarContainer always return one and the same
   * LinearLayout.
   */
  @NonNull public final LinearLayout memoryBarContainer;

  /**
   * memoryBarContainer and rootView receive the same argument from bind, so the two fields can
   * never differ.
   */
  private MemoryBarBinding(@NonNull LinearLayout rootView, @NonNull TextView fileSizeHint,
      @NonNull LinearLayout memoryColorSampleLayout, @NonNull MemoryBarImageView memoryUsageBar,
      @NonNull LinearLayout memoryBarContainer) {
    this.rootView = rootView;
    this.fileSizeHint = fileSizeHint;
    this.memoryColorSampleLayout = memoryColorSampleLayout;
    this.memoryUsageBar = memoryUsageBar;
    this.memoryBarContainer = memoryBarContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MemoryBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the returned view the layout's own root, which bind needs so that
    // it can cast that root to LinearLayout.
    View root = inflater.inflate(R.layout.fragment_memory_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MemoryBarBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; a missing one breaks out with its id.
    int id;
    missingId: {
      // Lookups run file_size_hint, memory_color_sample_layout, then memory_usage_bar; the first
      // one that is null decides the id in the error.
      id = R.id.file_size_hint;
      TextView fileSizeHint = ViewBindings.findChildViewById(rootView, id);
      if (fileSizeHint == null) {
        break missingId;
      }

      id = R.id.memory_color_sample_layout;
      LinearLayout memoryColorSampleLayout = ViewBindings.findChildViewById(rootView, id);
      if (memoryColorSampleLayout == null) {
        break missingId;
      }

      id = R.id.memory_usage_bar;
      MemoryBarImageView memoryUsageBar = ViewBindings.findChildViewById(rootView, id);
      if (memoryUsageBar == null) {
        break missingId;
      }

      // Taken from the root itself instead of being looked up, so this field can never be reported
      // missing. The cast throws ClassCastException if the root is not a LinearLayout.
      LinearLayout memoryBarContainer = (LinearLayout) rootView;

      return new MemoryBarBinding((LinearLayout) rootView, fileSizeHint, memoryColorSampleLayout,
          memoryUsageBar, memoryBarContainer);
    }
    // Only the three looked-up children can reach here; getResourceName gives the missing id's
    // full name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
