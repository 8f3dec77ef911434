/*
 * Uses the current activity to show the system key chain chooser, narrowed to the request's key
 * types, issuers, host and port. Once the user chooses, the alias's private key and certificate
 * chain are read from the application context. Every path ends the request exactly once, with
 * proceed or with ignore. The class has only a static entry point.
 */
package com.cisco.jabber.signin.sso;

import android.app.Activity;
import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainException;
import android.webkit.ClientCertRequest;

import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.utils.Logger;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Answers a web page's request for a client certificate with one the user picks from the device's
 * key chain. The key is read off the main thread; without a pick (or an activity to ask from) the
 * request goes on without a certificate.
 */
final class LoadCertTask {
    private LoadCertTask() {
    }

    static void loadForRequest(final ClientCertRequest request) {
        Activity activity = JabberApplication.getCurrentActivity();
        if (activity == null) {
            // Without an activity there is nothing to show the chooser on, so the page is answered
            // without a certificate at once.
            request.ignore();
            return;
        }
        // The application context is taken now because the key chain reads below run later, in the
        // callback.
        final Context context = activity.getApplicationContext();
        KeyChain.choosePrivateKeyAlias(activity, alias -> {
            // The alias is null when the user closes the chooser without choosing.
            if (alias == null) {
                request.ignore();
                return;
            }
            // The callback already runs off the main thread, as the key chain calls require.
            try {
                PrivateKey key = KeyChain.getPrivateKey(context, alias);
                X509Certificate[] chain = KeyChain.getCertificateChain(context, alias);
                // proceed needs both the key and its chain; if either is missing, the request is
                // ignored instead.
                if (key != null && chain != null) {
                    request.proceed(key, chain);
                } else {
                    request.ignore();
                }
            } catch (KeyChainException | InterruptedException e) {
                Logger.warn(Logger.LoggerModule.LIFECYCLE, LoadCertTask.class, "loadForRequest", e.toString());
                request.ignore();
            }
        }, request.getKeyTypes(), request.getPrincipals(), request.getHost(), request.getPort(), null);
    }
}
