/*
 * Drives a three-step connection diagnosis screen: network check, server reachability, then
 * account reconnection. Each step has a status icon that spins while pending and then becomes a
 * checkmark or an error mark. Results arrive as ResultEvent posts on the main thread, and onEvent
 * filters them by service id. Each successful step starts the next one: the first through the
 * diagnoser, the second through the subclass's reconnect. A failing step, or the third step either
 * way, fills the result area with error text, suggestions and, when allowed, the report button.
 * Creation registers with the event bus before asking the diagnoser to report, and destruction
 * cancels the diagnoser and unregisters.
 */
package com.cisco.jabber.system.networkdiagnose;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.compat.LocaleUtils;
import app.startup.BaseActivity;
import app.startup.DynamicUIUtil;

import com.cisco.im.intune.R;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.setting.developer.ScreenshotUtils;
import com.cisco.jabber.system.prt.ReportUtil;
import com.cisco.jabber.utils.Logger;

import events.ResultEvent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseNetworkDiagnoseActivity extends BaseActivity {

    private LinearLayout step1Layout;
    private LinearLayout step2Layout;
    private LinearLayout step3Layout;
    private ImageView step1Status;
    private ImageView step2Status;
    private ImageView step3Status;
    private TextView resultLabel;
    private View resultArea;
    private TextView errorDesc;
    private TextView suggestionDesc;
    private View sendPrtButton;
    /**
     * Created in onMAMCreate for the current service id. It is asked to report there, asked to
     * start its check after a successful step 1, and cancelled in onMAMDestroy.
     */
    private NetworkDiagnoser diagnoser;
    /**
     * Read from the intent. Results carrying any other service id are ignored. It is stored as int
     * but exposed as long through getServiceId.
     */
    private int serviceId;

    /**
     * Captures a screenshot and hands its file path to ReportUtil; a null or empty path means
     * nothing is reported.
     */
    private void sendPrt() {
        String fileToSend = ScreenshotUtils.captureScreenshot(this);

        if (!TextUtils.isEmpty(fileToSend)) {
            ReportUtil.reportWithExtras(this, fileToSend);
        }
    }

    /**
     * Clearing the animation first stops a spinner started by startSpinner, so the final icon
     * stays still.
     */
    private void setStatusImage(ImageView imageView, int imageId) {
        imageView.clearAnimation();
        imageView.setImageResource(imageId);
    }

    /**
     * The layout set with setContentView: the single child of the window's content frame.
     */
    private View getContentLayout() {
        return ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Tablets only: centres the content by padding the window's content frame on all four sides.
     * In portrait, each side gets a sixteenth of the width and top and bottom each get half of
     * height minus width, so 1600x2560 gives 100 per side and 480 top and bottom. In landscape,
     * 2560x1600 gives 2560 - 1200 = 1360, so 680 per side, with a fixed dimension for top and
     * bottom.
     */
    private void adjustPadding() {
        if (!DynamicUIUtil.isTablet(this)) return;

        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int horizontalPadding;
        int topPadding;

        if (LocaleUtils.isPortrait(this)) {
            horizontalPadding = screenWidth / 8;
            topPadding = (screenHeight - screenWidth) / 2;
        } else {
            // Content width is 0.75 of the screen height, the remaining width is split between left and right.
            horizontalPadding = screenWidth - (int) (screenHeight * 0.75f);
            topPadding = getResources().getDimensionPixelSize(R.dimen.half_display_padding_top);
        }

        // If either value is zero or negative, such as a portrait screen at least as wide as it is
        // tall, nothing is applied and any padding from an earlier call stays.
        if (horizontalPadding > 0 && topPadding > 0) {
            ViewGroup contentView = (ViewGroup) getContentLayout().getParent();
            // Left/Right padding should be the same.
            contentView.setPadding(horizontalPadding / 2, topPadding, horizontalPadding / 2, topPadding);
        }
    }

    /**
     * Endless linear turn about the image centre at one revolution per 1000 ms; it runs until
     * setStatusImage clears it.
     */
    private void startSpinner(ImageView imageView) {
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setDuration(1000);

        imageView.setImageResource(R.drawable.ic_diagnose_spinner_16);
        imageView.startAnimation(rotate);
    }

    /**
     * Reveals the result area. On success it hides the error title, error text and suggestion
     * title and sets a fixed background colour. On failure the error text is the title string
     * followed by one line per detail, so a title with details a and b gives three lines.
     */
    private void showResult(DiagnoseResult result) {
        resultLabel.setVisibility(View.VISIBLE);
        resultArea.setVisibility(View.VISIBLE);

        // Show error description and result suggestions.
        if (result.isSuccessful()) {
            findViewById(R.id.error_title).setVisibility(View.GONE);
            errorDesc.setVisibility(View.GONE);
            findViewById(R.id.suggestion_title).setVisibility(View.GONE);
            resultArea.setBackgroundColor(0x2843A942);
        } else {
            StringBuilder errorBuilder = new StringBuilder(getString(result.getTitleId()));
            List<String> details = result.getDetails();
            if (details != null) {
                for (String detail : details) {
                    errorBuilder.append("\n").append(detail);
                }
            }
            errorDesc.setText(errorBuilder.toString());
        }
        // Suggestions are filled in on success as well, one per line with a trailing newline; with
        // none, the text view keeps whatever it had.
        List<Integer> suggestionIds = result.getSuggestionIds();
        if (suggestionIds != null && !suggestionIds.isEmpty()) {
            StringBuilder suggestionBuilder = new StringBuilder();
            for (Integer id : suggestionIds) {
                suggestionBuilder.append(getString(id)).append("\n");
            }
            suggestionDesc.setText(suggestionBuilder.toString());
        }

        // Show send PRT button.
        if (canSendPrt(result)) {
            sendPrtButton.setVisibility(View.VISIBLE);
        }
    }

    protected long getServiceId() {
        return serviceId;
    }

    /**
     * Reconnect account.
     */
    protected abstract void reconnect();

    /**
     * No report is offered when step 1 fails or when reports are disabled in settings; subclasses
     * add their own connection-state condition.
     */
    protected boolean canSendPrt(DiagnoseResult result) {
        return result.getStep() != 1 &&
                JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isPrtEnabled();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Screen dimensions swap on rotation, so the padding is recomputed.
        adjustPadding();
    }

    /**
     * Runs on the main thread because it updates views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ResultEvent evt) {
        DiagnoseResult result = evt.getResult();

        // Ignore result not for current server.
        if (result.getServiceId() != this.serviceId) {
            return;
        }

        Logger.log(Logger.LoggerModule.NETWORK_DIAGNOSE, this, "onEvent(NetworkDiagnoseCompleteEvent event)",
                "Diagnose result: ServiceId = " + this.serviceId +
                        ",step = " + result.getStep() +
                        ",isSuccessful = " + result.isSuccessful());
        // A step number other than 1, 2 or 3 leaves the screen unchanged.
        switch (result.getStep()) {
            case 1:
                if (result.isSuccessful()) {
                    // 1. Show step 1 result.
                    // 2. Start to check server reach ability.
                    step1Layout.setContentDescription(getString(R.string.network_connected));
                    setStatusImage(step1Status, R.drawable.ic_diagnose_checkmark);
                    step2Layout.setContentDescription(getString(R.string.check_server_reachability));
                    // This spinner keeps turning until a step 2 result arrives through this same
                    // handler.
                    startSpinner(step2Status);
                    diagnoser.startCheck();
                } else {
                    // Network connection failed, show result.
                    step1Layout.setContentDescription(getString(R.string.network_connection_failed));
                    setStatusImage(step1Status, R.drawable.ic_diagnose_error);
                    showResult(result);
                }
                break;

            case 2:
                if (result.isSuccessful()) {
                    // 1. Server is reachable, then show step 2 result.
                    // 2. Start to reconnect account.
                    step2Layout.setContentDescription(getString(R.string.server_reachable));
                    setStatusImage(step2Status, R.drawable.ic_diagnose_checkmark);
                    step3Layout.setContentDescription(getString(R.string.reconnecting));
                    startSpinner(step3Status);
                    // The subclass decides how reconnection is checked; both subclasses post a
                    // step 3 result for getServiceId(), which returns here.
                    reconnect();
                } else {
                    step2Layout.setContentDescription(getString(R.string.server_unreachable));
                    setStatusImage(step2Status, R.drawable.ic_diagnose_error);
                    showResult(result);
                }
                break;

            case 3:
                if (result.isSuccessful()) {
                    step3Layout.setContentDescription(getString(R.string.general_connected));
                    setStatusImage(step3Status, R.drawable.ic_diagnose_checkmark);
                } else {
                    step3Layout.setContentDescription(getString(R.string.failed_to_reconnect));
                    setStatusImage(step3Status, R.drawable.ic_diagnose_error);
                }

                // Step 3 always ends the diagnosis, so the result is shown on success too.
                showResult(result);
                break;
        }
    }

    @Override
    public void onMAMCreate(Bundle saveInstanceState) {
        super.onMAMCreate(saveInstanceState);

        setContentView(R.layout.activity_network_diagnose);
        step1Layout = (LinearLayout) findViewById(R.id.step1_linear);
        step2Layout = (LinearLayout) findViewById(R.id.step2_linear);
        step3Layout = (LinearLayout) findViewById(R.id.step3_linear);
        step1Status = (ImageView) findViewById(R.id.step1_status);
        step2Status = (ImageView) findViewById(R.id.step2_status);
        step3Status = (ImageView) findViewById(R.id.step3_status);
        resultLabel = (TextView) findViewById(R.id.result_label);
        resultArea = findViewById(R.id.result_area);
        errorDesc = (TextView) findViewById(R.id.error_desc);
        suggestionDesc = (TextView) findViewById(R.id.suggestion_desc);

        // Applied once at creation; later orientation changes go through onConfigurationChanged.
        adjustPadding();

        // Registering before reportResult lets results posted from it reach onEvent. The check
        // avoids the exception EventBus throws on a second registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        this.serviceId = getIntent().getIntExtra("auth_id", 1200);
        this.diagnoser = new NetworkDiagnoser(serviceId);

        // Send PRT
        sendPrtButton = findViewById(R.id.prt_sendPrt_btn);
        sendPrtButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPrt();
            }
        });

        // Starts the chain of step results that onEvent advances.
        diagnoser.reportResult();
    }

    @Override
    public void onMAMDestroy() {
        super.onMAMDestroy();

        // Stops the diagnoser's pending work and unregisters, so no further results reach a
        // destroyed activity.
        this.diagnoser.cancelTask();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
