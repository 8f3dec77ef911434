/*
 * Layout panel that explains battery optimization to the user. It picks its tip text by whether
 * BatteryOptimizationManager reports isCustomized, and passes taps on its go-to-setting button to
 * that manager's showBatteryTip.
 */
package com.cisco.jabber.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.BatteryOptimizationManager;

public class DozeModeTipLinearLayout extends LinearLayout implements View.OnClickListener{

    public DozeModeTipLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The click listener is attached before the edit-mode check. The manager singleton is
        // consulted only at run time, so a layout preview never calls it.
        findViewById(R.id.doze_mode_go_to_setting).setOnClickListener(this);
        if (isInEditMode()) {
            return;
        }
        updateTips();
    }

    private void updateTips() {
        TextView textView = findViewById(R.id.tips);
        if (BatteryOptimizationManager.getInstance().isCustomized()) {
            textView.setText(R.string.ignore_battery_optimization_tip);
        }
        else {
            textView.setText(R.string.manually_ignore_battery_optimization_tip);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.doze_mode_go_to_setting) {
            BatteryOptimizationManager.getInstance().showBatteryTip();
        }
    }
}
