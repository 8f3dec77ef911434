/*
 * Decides whether to offer an app-rating screen after a call. trackConversation points the
 * prompter at a conversation, restarts the call timer and attaches a statistics listener that
 * marks the call ineligible when received-video packet loss is high or unreadable. promptRating
 * then opens RateAppActivity only if settings allow it, the call stayed eligible, more than 30
 * seconds passed since tracking began, the telephony service's device CPU score is at least 70 and
 * a store app can handle a details link.
 */
package app.ui.showable;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationMediaStatistics;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationMediaStatisticsState;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.telephony.TelephonyConversationDelegate;
import com.cisco.jabber.telephony.call.RateAppActivity;
import com.cisco.jabber.telephony.call.statistics.CallStatisticsFormatter;

public class CallRatingPrompter {
    private TelephonyConversationDelegate conversation;

    /**
     * Starts true and is only ever set to false here, so one bad reading blocks prompting for the
     * rest of this instance's life, across later calls too.
     */
    private boolean ratingEligible = true;

    /**
     * Elapsed realtime at the last successful trackConversation; 0 before any.
     */
    private long startTime;

    private boolean isPlayStoreAvailable(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.app"));
        intent.setPackage("com.android.vending");
        // Null when no activity in the store package resolves the view intent, for example when
        // that app is missing.
        ComponentName cn = intent.resolveActivity(activity.getPackageManager());
        return cn != null;
    }

    private TelephonyConversationDelegate.StatisticsListener statsListener =
            new TelephonyConversationDelegate.StatisticsListener() {
                @Override
                public void onMediaStateChanged(TelephonyConversationDelegate.MediaType type,
                              TelephonyConversationDelegate.DataType dataType) {
                    if (type == TelephonyConversationDelegate.MediaType.Video) {
                        if (dataType == TelephonyConversationDelegate.DataType.Receive) {
                            TelephonyConversationMediaStatistics video = conversation.getMediaStatistics(type);
                            // Reads loss only once receiving has started; element 1 of the
                            // formatter's values is taken as the total percent string.
                            if (video.getRxState() == TelephonyConversationMediaStatisticsState.Started) {
                                String packetLoss = CallStatisticsFormatter.INSTANCE.getItemValues(video,
                                        TelephonyConversationDelegate.DataItemType.TotalPercentPacketLoss)[1];
                                if (isPacketLossHigh(packetLoss)) {
                                    ratingEligible = false;
                                }
                            }
                        }
                    }
                }

                @Override
                public void onMediaItemUpdated(TelephonyConversationDelegate.MediaType mediaType,
                              TelephonyConversationDelegate.DataType dataType,
                              TelephonyConversationDelegate.DataItemType dataItemType,
                              String value) {
                    if (mediaType == TelephonyConversationDelegate.MediaType.Video) {
                        if (dataType == TelephonyConversationDelegate.DataType.Receive) {
                            if (dataItemType == TelephonyConversationDelegate.DataItemType.TotalPercentPacketLoss) {
                                if (isPacketLossHigh(value)) {
                                    ratingEligible = false;
                                }
                            }
                        }
                    }
                }
            };

    /**
     * Any value that cannot be read counts as high. Examples: "4.2%" strips to 4.2, not above 5,
     * so false; "5%" is false; "7.5%" is true; "7.5" without a sign or "n/a%" is true.
     */
    private boolean isPacketLossHigh(String packetLoss) {
        if (TextUtils.isEmpty(packetLoss)) {
            return true;
        }

        if (!packetLoss.endsWith("%")) {
            return true;
        }

        // remove % and check value
        packetLoss = packetLoss.substring(0, packetLoss.length() - 1);
        try {
            if (Float.parseFloat(packetLoss) > 5) {
                return true;
            }
        } catch (NumberFormatException e) {
            return true;
        }

        return false;
    }

    /**
     * All five conditions must hold; elapsed time is measured with the boot-based clock, so it is
     * unaffected by wall-clock changes.
     */
    private boolean shouldPrompt() {
        return !JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isRestricted() &&
                JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isRateAppEnabled() &&
                ratingEligible &&  // is media quality ok
                (SystemClock.elapsedRealtime() - startTime) > 30000L &&
                SFHelper.getTelephonyService().getDeviceCPUScore() >= 70;
    }

    /**
     * Does nothing before any conversation is tracked.
     */
    public void removeListener() {
        if (conversation != null) {
            conversation.removeStatisticsListener(statsListener);
        }
    }

    public void addListener() {
        if (conversation != null) {
            conversation.addStatisticsListener(statsListener);
        }
    }

    public void promptRating(Activity activity) {
        if (shouldPrompt()) {
            if (isPlayStoreAvailable(activity)) {
                activity.startActivity(new Intent(activity, RateAppActivity.class));
            }
        }
    }

    public void trackConversation(String conversationId) {
        // Restricted mode leaves the previous conversation, timer and listener unchanged.
        if (JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isRestricted()) {
            return;
        }

        // Detaches from the old conversation before switching so it stops updating eligibility.
        removeListener();
        startTime = SystemClock.elapsedRealtime();
        conversation = JcfServiceManager.getInstance().getTelephonyServiceManager()
                .getTelephonyController().getConversation(conversationId);
        addListener();
    }
}
