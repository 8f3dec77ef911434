/*
 * Dialog that asks the user to update credentials for one or more services, kept as a bit mask in
 * pwdType. The bits are 0x01 for IM, 0x02 for calling, 0x04 for voicemail and 0x08 for LDAP, as
 * the message and settings choices show. Each launch ORs its type into the mask on resume, so
 * requests that arrive while the dialog is open combine into one prompt. Either button clears the
 * mask and closes the dialog.
 */
package com.cisco.jabber.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.DialogActivity;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.utils.Logger;

public class ResetPwdActivity extends DialogActivity {
    private int pwdType = 0;

    /**
     * Starts the dialog after one second on the main thread, using the application context, which
     * is why FLAG_ACTIVITY_NEW_TASK is set. The type travels in the "type" extra.
     */
    public static void startDelayed(final int type) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Context context = JabberApplication.getAppContext();
                Intent intent = new Intent(context, ResetPwdActivity.class);
                intent.putExtra("type", type);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }, 1000);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == android.R.id.button1) {
            openSettings();
        }
        pwdType = 0;
        finish();
    }

    private void openSettings() {
        SettingId settingId = SettingId.voice_mail_settings;
        // The lowest checked bit wins, in the order 0x01, then 0x02, then 0x08, with voicemail
        // otherwise. So 0x06 opens calling settings, and 0x04 alone falls through to voicemail.
        if ((pwdType & 0x01) > 0) {
            settingId = SettingId.instant_messenger_settings;
        }
        else if ((pwdType & 0x02) > 0) {
            settingId = SettingId.internet_calling_settings;
        }
        else if ((pwdType & 0x08) > 0) {
            settingId = SettingId.ldap_settings;
        }
        SettingsActivity.start(this, settingId);
    }

    @Override
    public void onMAMNewIntent(Intent intent) {
        super.onMAMNewIntent(intent);
        // update current intent with new intent to make following getIntent() return the newest intent.
        setIntent(intent);
    }

    @Override
    public void onMAMResume() {
        super.onMAMResume();
        // A missing extra counts as 0x01.
        pwdType |= getIntent().getIntExtra("type", 1);
        setupView();
    }

    private void setupView() {
        setTitle(R.string.update_credentials_title);
        showMessage();
        setNegativeButtonText(R.string.cancel);
        setPositiveButtonText(R.string.settings);
        Logger.info(Logger.LoggerModule.LIFECYCLE, this, "pop up account setting ", "reset password activity setup view,pwdType=%s", pwdType);
    }

    private void showMessage() {
        // more than one bit set means several services need new credentials
        if ((pwdType & (pwdType - 1)) > 0) {
            setDialogMessage(R.string.update_multiple_service_content);
        }
        else {
            // A mask of 0 matches no case, so no message is set.
            switch (pwdType) {
            case 0x01:
                if (JcfServiceManager.getInstance().getConfigManager().getImDelegate().isImEnabled()) {
                    setDialogMessage(R.string.update_credentials_im_content);
                }
                else {
                    setDialogMessage(R.string.update_credentials_contact_content);
                }
                break;
            case 0x02:
                setDialogMessage(R.string.update_credentials_tel_content);
                break;
            case 0x04:
                setDialogMessage(R.string.update_credentials_vm_content);
                break;
            case 0x08:
                setDialogMessage(R.string.update_credentials_contact_content);
                break;
            }
        }
    }
}
