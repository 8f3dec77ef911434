/*
 * Reacts to an imminent LSC expiry by loading the certificate bytes stored under the given id and
 * parsing them as X.509. It then posts a notification whose intent opens LSCExpiresActivity with
 * the parsed certificate attached. If no bytes come back or parsing fails, only a log line is
 * written and nothing is shown.
 */
package telephony;

import android.content.Intent;

import com.cisco.jabber.app.cert.LSCExpiresActivity;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.NativePrivateKeyManagement;
import com.cisco.jabber.jcf.telephonyservicemodule.CertificateEvents;
import com.cisco.jabber.utils.Logger;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import app.notification.NotificationHelper;

public class LscExpiryObserver extends CertificateEvents {
    private static final String CERT_X509 = "X.509";

    @Override
    public void OnLscExpiryImminent(String name, String certificateId, long expiryTime) {
        JabberApplication context = JabberApplication.requireInstance();

        // Stays null when the bytes are missing or cannot be parsed, so the single check below
        // covers both failures.
        X509Certificate certificate = null;
        byte[] cert = NativePrivateKeyManagement.retrieveCert(certificateId);
        if (cert != null) {
            try {
                CertificateFactory factory = CertificateFactory.getInstance(CERT_X509);
                certificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(cert));
            } catch (CertificateException e) {
                Logger.error(Logger.LoggerModule.TELEPHONY, getClass(), "OnLscExpiryImminent",
                        "Could not parse LSC");
            }
        }

        if (certificate != null) {
            Intent intent = new Intent(context, LSCExpiresActivity.class);
            // The intent is built from the application context rather than from an activity, and
            // Android requires this flag when an activity is started that way.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("certificate", certificate);
            NotificationHelper.showLscExpiryNotification(context, intent);
        } else {
            Logger.debug(Logger.LoggerModule.TELEPHONY, getClass(), "OnLscExpiryImminent",
                    "Cannot display LSC info, LSC does not exist");
        }
    }
}
