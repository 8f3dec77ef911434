/*
 * Measures device CPU performance over up to five rounds and stores the scores in config. Signing
 * in, or calling ensureBenchmark, starts a run when no full score is stored. Each round is a
 * delayed Handler message that asks the telephony controller to calculate a score, and the round
 * is skipped during an active call or when JabberUtils.isJabberActive() is false.
 * onLineCountChanged scales each reported value and passes it to handleScoreChanged, which updates
 * a running average, saves it, schedules the next round and notifies the registered ContactItems.
 * getScore reads the stored values with fallbacks.
 */
package app.telephony;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.MainThread;

import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyAuthenticationStatus;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationRequestFailureReasonCode;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationVector;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyDeviceConnectionFailureReason;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyDeviceConnectionStatus;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.lifecycle.LifeCycleManager;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.Logger;

import app.telephony2.TelephonyServiceListener;

import java.util.ArrayList;

public class CpuBenchmark implements LifeCycleManager.PrimaryServiceListener, TelephonyServiceListener {
    /**
     * Running averages for the full, middle and low lines are held only in memory; the saved
     * copies live in config.
     */
    private int currentScore = 0;
    private int middleScore = 0;
    private int lowScore = 0;
    /**
     * Counts accepted rounds since the last start; all three averages share it as the weight of
     * the previous value.
     */
    private volatile int roundCount = 0;
    private ArrayList<ContactItem> listeners = new ArrayList<ContactItem>();

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // The same two conditions are checked again in handleScoreChanged when the score
                // arrives.
                if (!JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().hasActiveCall()
                        && JabberUtils.isJabberActive()) {
                    JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().calculateDeviceCPUScore();

                }

            }
        }
    };

    public CpuBenchmark() {
        // Registration delivers sign-in events and telephony callbacks, including
        // onLineCountChanged, to this object.
        JcfServiceManager.getInstance().getLifeCycleManager().addPrimaryServiceListener(this);
        JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().addListener(this);
    }

    private void cancelScheduled() {
        handler.removeMessages(1);
    }

    /**
     * Falls back from full to middle to low, treating 0 (the default for a missing key) as absent.
     * For example, full 0 and middle 35 gives 35, and all three at 0 gives 40.
     */
    public static int getScore() {
        int score = getFullScore();
        if (score != 0)
            return score;

        int middleScore = getMiddleScore();
        if (middleScore != 0)
            return middleScore;

        int lowScore = getLowScore();
        if (lowScore != 0)
            return lowScore;

        return 40;
    }

    private void resumeBenchmark() {
        Logger.debug(Logger.LoggerModule.JABBER, this,"continueBenchmark",
                "Current round is: %d", roundCount);
        // Resumes after 3 seconds, instead of the 10 used for a fresh start or for the next round.
        scheduleRound(3000);
    }

    public static int getFullScore() {
        // Config values are strings; a stored value that is not an integer makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(JcfServiceManager.getInstance().getConfigManager().getConfig("ui_benchmark_score_full", "0"));
    }

    private static int getLowScore() {
        return Integer.parseInt(JcfServiceManager.getInstance().getConfigManager().getConfig("ui_benchmark_score_low", "0"));
    }

    private static int getMiddleScore() {
        return Integer.parseInt(JcfServiceManager.getInstance().getConfigManager().getConfig("ui_benchmark_score_middle", "0"));
    }

    @MainThread
    private void handleScoreChanged(int score, int line) {
        Logger.debug(Logger.LoggerModule.JABBER, this, "handleCPUScoreChanged", "score: %d .", score);
        // A result that arrives during a call or while inactive is dropped without counting a
        // round or scheduling another, so the run stops until ensureBenchmark or sign-in starts it
        // again.
        if(JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().hasActiveCall()) {
            Logger
              .debug(
                Logger.LoggerModule.JABBER,
                this,
                "handleCPUScoreChanged",
                "This CPU score may be disturbed by a call started later than this benchmark, ignore this"
                );
            return;
        }
        if(!JabberUtils.isJabberActive()) {
            Logger.debug(Logger.LoggerModule.JABBER, this, "handleCPUScoreChanged",
                    "This CPU score may be disturbed by entering background, ignore this");
            return;
        }
        // The count rises only after both checks pass, so ignored results do not change the
        // averaging weight.
        roundCount++;

        // each level keeps a running average over the benchmark rounds
        if (line == 0) {
            if (roundCount == 1) {
                currentScore = score;
            } else {
                // Weighted update, traced at round 3 with a previous value of 40 and a new score
                // of 47: (80+47)/3 is 42 in integer division, plus 0.5 gives 42.5, and the cast
                // gives 42.
                currentScore = (int) ((currentScore * (roundCount - 1) + score) / roundCount + (float) 0.5);
            }
            // Every accepted round overwrites the saved value, so isScoreReady becomes true once a
            // nonzero line-0 average is stored.
            saveScore(currentScore, line);

        } else if (line == 1) { // set the middle-end device score
            if (roundCount == 1) {
                middleScore = score;
            } else {
                middleScore = (int) ((middleScore * (roundCount - 1) + score) / roundCount + (float) 0.5);
            }
            saveScore(middleScore, line);
        } else if (line == 2) { // set the low-end device score
            if (roundCount == 1) {
                lowScore = score;
            } else {
                lowScore = (int) ((lowScore * (roundCount - 1) + score) / roundCount + (float) 0.5);
            }
            saveScore(lowScore, line);
        }

        // No round is scheduled after the fifth accepted one, and with roundCount at 5
        // ensureBenchmark will not resume.
        if (roundCount < 5) {
            scheduleRound(10000);
        }

        // Listeners are notified after every accepted round, not only at the end of the run.
        notifyListeners();
    }

    private static boolean isScoreReady() {
        // Only the full score decides readiness; stored middle or low scores do not count, and a
        // saved full score of 0 reads as not ready.
        return (Integer.parseInt(JcfServiceManager.getInstance().getConfigManager().getConfig("ui_benchmark_score_full", "0")) != 0);
    }

    private void notifyListeners() {
        for (ContactItem item : listeners) {
            item.update();
        }
    }

    private static void saveScore(int score, int line) {
        // Any line other than 1 or 2 is saved under the full-score key.
        String key = "ui_benchmark_score_full";

        if (line == 0) {
            key = "ui_benchmark_score_full";
        } else if (line == 1) {
            key = "ui_benchmark_score_middle";
        } else if (line == 2){
            key = "ui_benchmark_score_low";
        }

        JcfServiceManager.getInstance().getConfigManager().setConfigValue(key, String.valueOf(score));
    }

    private void scheduleRound(int delay) {
        // Removing first keeps at most one round pending, so a new schedule replaces an earlier
        // one instead of adding to it.
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, delay);
    }

    private void startBenchmark() {
        Logger.debug(Logger.LoggerModule.JABBER, this, "startBenchmark", "Start benchmark...");
        // Resetting the count means the first accepted round overwrites the old average instead of
        // being averaged with it.
        roundCount = 0;
        scheduleRound(10000);
    }

    @Override
    public void onPrimaryServiceSignedIn() {
        // A benchmark starts at sign-in only when no full score is saved; once one exists, later
        // sign-ins just log it.
        if (!isScoreReady()){
            Logger.debug(Logger.LoggerModule.JABBER, this, "onPrimaryServiceSignedIn", "Full Score is not ready, start benchmark.");

            cancelScheduled();
            startBenchmark();
        } else {
            Logger.debug(Logger.LoggerModule.JABBER, this, "onPrimaryServiceSignedIn", "Score is ready: %d .", getFullScore());
        }
    }

    @Override
    public void onPrimaryServiceSignedOut() {}

    @Override
    public void onServiceReset() {}

    // public interface
    public void addListener(ContactItem item) {
        // Duplicates, judged by equals, are skipped, so an item is updated once per round however
        // often it registers.
        if (!listeners.contains(item)) {
            listeners.add(item);
        }
    }

    public void ensureBenchmark() {
        // With no full score, the run restarts from round 0 even if one was in progress. With a
        // stored score and 1 to 4 rounds done it resumes, and with 0 or 5 rounds it does nothing.
        if (!isScoreReady()) {
            startBenchmark();

        } else {
            if (roundCount > 0 && roundCount < 5) {
                this.resumeBenchmark();
            }
        }
    }

    @Override
    public void onConnectionFailed(TelephonyDeviceConnectionFailureReason theReason) {

    }

    @Override
    public void onConversationsChanged(TelephonyConversationVector theList, TelephonyConversationVector conversations) {

    }

    @Override
    public void onLineCountChanged(int newScore) {
        // Divides by 2.5 and truncates: 100 becomes 40, and 101 becomes 40.4, which the cast turns
        // into 40.
        int tempScore = (int) ((float) newScore / 2.5);
        Logger.debug(Logger.LoggerModule.JABBER, CpuBenchmark.class, "onDeviceCPUScoreChanged", "New score: %s, adjust it to %s", newScore, tempScore);
        this.handleScoreChanged(tempScore, 0);
    }

    @Override
    public void onRegistrationChanged(boolean registerState, String registrationStateChangeNotice) {

    }

    @Override
    public void onConversationListChanged(TelephonyConversationVector conversationVector, TelephonyConversationVector terminatedConversationVector) {

    }

    @Override
    public void onCapabilitiesChanged(boolean videoCallCapable, boolean audioCallCapable) {

    }

    @Override
    public void onConversationRequestFailed(TelephonyConversationRequestFailureReasonCode errorCode, String serverResponse) {

    }


    @Override
    public void onAuthenticationChanged(TelephonyAuthenticationStatus status) {

    }

    @Override
    public void onConnectionStatusChanged2(TelephonyDeviceConnectionStatus status) {

    }
}
