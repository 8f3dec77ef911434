/*
 * Shows a dialog for one pending certificate and reports the user's choice back to
 * CertAlertManager. The pending entry is looked up once, in onMAMCreate. onClick and onBackPressed
 * each answer it at most once, then clear the field, so a later click or back press only closes
 * the screen.
 */
package com.cisco.jabber.app.cert;

import android.os.Bundle;
import android.view.View;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.DialogActivity;

/**
 * Asks the user whether to accept a certificate that failed validation. The intent's "id" names
 * the certificate waiting in CertAlertManager. Without the right to override, the certificate can
 * only be declined.
 */
public class CertAlertActivity extends DialogActivity {
    private CertAlertManager.PendingCert pending;

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        // Touching outside would close the dialog without either answer, so that is turned off.
        setFinishOnTouchOutside(false);
        pending = CertAlertManager.getInstance().findPending(getIntent().getLongExtra("id", -1));
        if (pending == null) {
            // Already answered (for example by dismissAll).
            finish();
            return;
        }
        setTitle(R.string.certificate_not_valid);
        String message = getString(R.string.cert_alert_message, pending.identifier);
        // Revoked takes precedence over expired, so at most one extra line is added to the
        // message.
        if (pending.revoked) {
            message += "\n\n" + getString(R.string.cert_alert_revoked);
        } else if (pending.expired) {
            message += "\n\n" + getString(R.string.cert_alert_expired);
        }
        setDialogMessage(message);
        // Without the override right no positive button is set, which leaves decline as the only
        // answer.
        if (pending.allowOverride) {
            setPositiveButtonText(R.string.cert_alert_accept);
        }
        setNegativeButtonText(R.string.cert_alert_decline);
    }

    @Override
    public void onClick(View v) {
        if (pending != null) {
            // button1 is the positive (accept) button; any other button, including decline,
            // rejects the certificate.
            if (v.getId() == android.R.id.button1) {
                CertAlertManager.getInstance().onCertAccepted(pending);
            } else {
                CertAlertManager.getInstance().rejectCert(pending);
            }
            pending = null;
        }
        super.onClick(v);
    }

    @Override
    public void onBackPressed() {
        if (pending != null) {
            CertAlertManager.getInstance().rejectCert(pending);
            pending = null;
        }
        super.onBackPressed();
    }
}
