/*
 * Wraps a SystemService and forwards each call to it, returning its result unchanged.
 * transformUrlForEdge is the only asynchronous call: it runs the edge URL transform on an
 * AsyncTask worker thread and delivers the result through the default EventBus instead of
 * returning it.
 */
package com.cisco.jabber.service.lifecycle;

import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.cisco.jabber.jcf.global.StringVector;
import com.cisco.jabber.jcf.systemservicemodule.Credentials;
import com.cisco.jabber.jcf.systemservicemodule.LocalAuthenticationState;
import com.cisco.jabber.jcf.systemservicemodule.SparkFeature;
import com.cisco.jabber.jcf.systemservicemodule.SystemService;

import org.greenrobot.eventbus.EventBus;

public class SystemServiceFacade {
    private final SystemService service;

    // Transforms the URL off the main thread and posts the result as an event.
    private static class UrlTransformTask extends AsyncTask<Void, Void, String> {
        /**
         * Kept with the type so the posted event can carry the input alongside the result.
         */
        private final String url;
        private final SystemService service;
        private final URLTransformCompleteEvent.TransformType type;

        UrlTransformTask(SystemService service, String url, URLTransformCompleteEvent.TransformType type) {
            this.url = url;
            this.service = service;
            this.type = type;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Runs on the AsyncTask background thread, so the service call does not block the
            // caller.
            return this.service.TransformUrlForEdge(this.url);
        }

        @Override
        protected void onPostExecute(String result) {
            // onPostExecute runs on the main thread; subscribers receive the original URL, the
            // transformed result and the type, and can match the result to their request by these.
            EventBus.getDefault().post(new URLTransformCompleteEvent(this.url, result, this.type));
        }
    }

    public SystemServiceFacade(SystemService service) {
        this.service = service;
    }

    public Credentials getCredentials(long authenticatorId) {
        return this.service.GetCredentialsForService(authenticatorId);
    }

    public StringVector getEdgeCookies() {
        return this.service.getEdgeCookies();
    }

    public String getEdgeUserAgent() {
        return this.service.getEdgeUserAgent();
    }

    public LocalAuthenticationState getLocalAuthenticationState() {
        return this.service.getLocalAuthenticationState();
    }

    public boolean isSparkFeatureEnabled(@NonNull SparkFeature feature) {
        return this.service.isSparkFeatureEnabled(feature);
    }

    public boolean isSparkMessagingMode() {
        return this.service.isSparkMessagingMode();
    }

    public void transformUrlForEdge(String url, URLTransformCompleteEvent.TransformType type) {
        // Returns at once; the task takes no parameters since its inputs are held in fields, and
        // the result arrives later as a URLTransformCompleteEvent.
        new UrlTransformTask(this.service, url, type).execute(new Void[0]);
    }

    public void setLocalAuthenticationState(LocalAuthenticationState state) {
        this.service.setLocalAuthenticationState(state);
    }
}
