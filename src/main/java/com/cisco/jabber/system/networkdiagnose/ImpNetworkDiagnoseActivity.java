/*
 * Account reconnection step for the IMP connection. Rather than reconnecting, it reads the current
 * sign-in and connection state and at once posts a step 3 result. It withholds the report button
 * while the connection is up.
 */
package com.cisco.jabber.system.networkdiagnose;

import com.cisco.im.intune.R;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.lifecycle.ErrorMessages;
import com.cisco.jabber.service.lifecycle.IMPConnectionState;
import com.cisco.jabber.service.lifecycle.LifeCycleManager;
import events.ResultEvent;
import org.greenrobot.eventbus.EventBus;

public class ImpNetworkDiagnoseActivity extends BaseNetworkDiagnoseActivity {

    /**
     * Three cases: signed in and connected gives success with a suggestion; signed in but not
     * connected fails with a reconnect error; not signed in takes its title from the lifecycle
     * manager's error code.
     */
    @Override
    protected void reconnect() {
        DiagnoseResult result = new DiagnoseResult(getServiceId(), 3);
        LifeCycleManager manager = JcfServiceManager.getInstance().getLifeCycleManager();
        if (manager.isSignedIn()) {
            if (IMPConnectionState.CONNECTED == JcfServiceManager.getInstance().getSystemServiceManager().getImpConnectionState()) {
                result.addSuggestion(R.string.suggestion_for_connected);
            } else {
                result.setTitleId(R.string.failed_to_reconnect);
                result.addSuggestion(R.string.suggestion_restart_jabber);
            }
        } else {
            // The error code is narrowed to int before it is mapped to a string resource.
            result.setTitleId(ErrorMessages.getErrorStringResId((int) manager.getErrorCode()));
            result.addSuggestion(R.string.suggestion_restart_jabber);
        }
        EventBus.getDefault().post(new ResultEvent(result));
    }

    @Override
    protected boolean canSendPrt(DiagnoseResult result) {
        return super.canSendPrt(result) && (IMPConnectionState.CONNECTED != JcfServiceManager.getInstance().getSystemServiceManager().getImpConnectionState());
    }
}
