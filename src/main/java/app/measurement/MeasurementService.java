/*
 * Binder interface of a measurement service. It logs events, sets and queries user and conditional
 * properties, records screens and sessions, and resets data.
 */
package app.measurement;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import androidx.annotation.Nullable;

import com.google.android.gms.measurement.internal.a9;
import com.google.android.gms.measurement.internal.b_2;
import com.google.android.gms.measurement.internal.j9;
import com.google.android.gms.measurement.internal.s_2;

import java.util.List;

/**
 * Extending IInterface lets the interface be handed across processes. Every method can throw
 * RemoteException.
 */
public interface MeasurementService extends IInterface {
    void logEvent(s_2 event, j9 appInfo) throws RemoteException;

    void setUserProperty(a9 property, j9 appInfo) throws RemoteException;

    /**
     * Most calls identify the calling app with a j9 value, while some take a plain appId string
     * instead.
     */
    void registerApp(j9 appInfo) throws RemoteException;

    void sendEvent(s_2 event, String appId, @Nullable String origin) throws RemoteException;

    void beginSession(j9 appInfo) throws RemoteException;

    /**
     * May return null, which the stub writes as a null typed list.
     */
    @Nullable
    List<a9> getAppUserProperties(j9 appInfo, boolean includeInternal) throws RemoteException;

    /**
     * May return null. The stub sends the array as is.
     */
    @Nullable
    byte[] getEventBytes(s_2 event, String appId) throws RemoteException;

    void setCurrentScreen(long timestamp, @Nullable String screenName, @Nullable String screenClass, String appId) throws RemoteException;

    String getAppInstanceId(j9 appInfo) throws RemoteException;

    void setConditionalUserProperty(b_2 property, j9 appInfo) throws RemoteException;

    void deleteConditionalUserProperty(b_2 property) throws RemoteException;

    /**
     * Queries by origin and property name, either of which may be null.
     */
    List<a9> getUserPropertiesByOrigin(@Nullable String origin, @Nullable String propertyName, boolean includeInternal, j9 appInfo) throws RemoteException;

    /**
     * The same query keyed by an appId string rather than a j9 value.
     */
    List<a9> getUserProperties(String appId, @Nullable String origin, @Nullable String propertyName, boolean includeInternal) throws RemoteException;

    List<b_2> getConditionalUserPropertiesForApp(@Nullable String origin, @Nullable String propertyName, j9 appInfo) throws RemoteException;

    /**
     * Conditional property lookup by appId string. The method above takes a j9 value instead.
     */
    List<b_2> getConditionalUserProperties(String appId, @Nullable String origin, @Nullable String propertyName) throws RemoteException;

    void resetAnalyticsData(j9 appInfo) throws RemoteException;

    void setDefaultEventParameters(Bundle parameters, j9 appInfo) throws RemoteException;

    void recordAppStart(j9 appInfo) throws RemoteException;
}
