/*
 * Recents tab that hands the base fragment the list returned by the recents manager's
 * getRecentChats().
 */
package app.recent;

import app.callhistory.CallHistoryFilter.CallLogEntry;

import java.util.ArrayList;

/**
 * The recents tab of every call, placed, received and missed.
 */
public class AllCallsFragment extends BaseRecentFragment {

  @Override
  protected ArrayList<CallLogEntry> getRecentCalls() {
    return recentsManager.getRecentChats();
  }
}
