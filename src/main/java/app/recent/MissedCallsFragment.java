/*
 * Missed-calls tab of the recents screen: it reuses the shared recents list and changes only the
 * data source and the empty-state icon and text.
 */
package app.recent;

import app.callhistory.CallHistoryFilter.CallLogEntry;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cisco.im.intune.R;

import java.util.ArrayList;

public class MissedCallsFragment extends BaseRecentFragment {

  @Override
  protected ArrayList<CallLogEntry> getRecentCalls() {
    // The list comes as-is from getRecentMessages on the inherited recentsManager.
    return recentsManager.getRecentMessages();
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Runs after super.onViewCreated, so the base layout is already bound; the empty label gets
    // only a top icon and its text.
    TextView tvEmpty = view.findViewById(R.id.tv_empty);
    tvEmpty.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_empty_missed_calls, 0, 0);
    tvEmpty.setText(R.string.no_missed_call);
  }
}
