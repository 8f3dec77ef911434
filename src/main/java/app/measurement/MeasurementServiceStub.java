/*
 * Server side of the measurement Binder interface. It unmarshals each incoming transaction code
 * into a call on the abstract MeasurementService methods and marshals any result back. Subclasses
 * supply the behaviour, and onTransact is final so the wire format cannot be overridden.
 */
package app.measurement;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.measurement.internal.a9;
import com.google.android.gms.measurement.internal.b_2;
import com.google.android.gms.measurement.internal.j9;

import java.util.List;

public abstract class MeasurementServiceStub extends Binder implements MeasurementService {
    public MeasurementServiceStub() {
        // This descriptor is what getInterfaceDescriptor returns, and onTransact checks each
        // caller's interface token against it.
        super("com.google.android.gms.measurement.internal.IMeasurementService");
    }

    @Override
    protected final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes above LAST_CALL_TRANSACTION are Binder's own; the others carry the interface token
        // first.
        if (code > LAST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        // enforceInterface reads the interface token and throws SecurityException on a mismatch.
        // It must come before any argument is read.
        data.enforceInterface(getInterfaceDescriptor());
        // Codes not listed here, such as 3 or 8, reach the default branch.
        switch (code) {
            case 1:
                // Arguments are read in the exact order the caller wrote them, because a Parcel is
                // read sequentially. Swapping two reads would misparse the call.
                logEvent(data.readTypedObject(com.google.android.gms.measurement.internal.s_2.CREATOR), data.readTypedObject(j9.CREATOR));
                // The no-exception header is written before any result so the caller's
                // readException sees success first.
                reply.writeNoException();
                break;
            case 2:
                setUserProperty(data.readTypedObject(a9.CREATOR), data.readTypedObject(j9.CREATOR));
                reply.writeNoException();
                break;
            case 4:
                registerApp(data.readTypedObject(j9.CREATOR));
                reply.writeNoException();
                break;
            case 5:
                sendEvent(data.readTypedObject(com.google.android.gms.measurement.internal.s_2.CREATOR), data.readString(), data.readString());
                reply.writeNoException();
                break;
            case 6:
                beginSession(data.readTypedObject(j9.CREATOR));
                reply.writeNoException();
                break;
            case 7:
                List<a9> result = getAppUserProperties(data.readTypedObject(j9.CREATOR), data.readBoolean());
                reply.writeNoException();
                reply.writeTypedList(result);
                break;
            case 9:
                byte[] bytes = this.getEventBytes(data.readTypedObject(com.google.android.gms.measurement.internal.s_2.CREATOR), data.readString());
                reply.writeNoException();
                reply.writeByteArray(bytes);
                break;
            case 10:
                // Reads the timestamp, screen name, screen class and appId, matching
                // setCurrentScreen's parameter order.
                setCurrentScreen(data.readLong(), data.readString(), data.readString(), data.readString());
                reply.writeNoException();
                break;
            case 11:
                String appId = this.getAppInstanceId(data.readTypedObject(j9.CREATOR));
                reply.writeNoException();
                reply.writeString(appId);
                break;
            case 12:
                setConditionalUserProperty(data.readTypedObject(b_2.CREATOR), data.readTypedObject(j9.CREATOR));
                reply.writeNoException();
                break;
            case 13:
                deleteConditionalUserProperty(data.readTypedObject(b_2.CREATOR));
                reply.writeNoException();
                break;
            case 14:
                // The j9 value is read last here, unlike the earlier codes where it comes first or
                // alone.
                List<a9> props = getUserPropertiesByOrigin(data.readString(), data.readString(), data.readBoolean(), data.readTypedObject(j9.CREATOR));
                reply.writeNoException();
                reply.writeTypedList(props);
                break;
            case 15:
                // Reads the appId, origin and property name as strings, followed by the
                // includeInternal flag.
                List<a9> propsOrigin = getUserProperties(data.readString(), data.readString(), data.readString(), data.readBoolean());
                reply.writeNoException();
                reply.writeTypedList(propsOrigin);
                break;
            case 16:
                List<b_2> confPropsApp = getConditionalUserPropertiesForApp(data.readString(), data.readString(), data.readTypedObject(j9.CREATOR));
                reply.writeNoException();
                reply.writeTypedList(confPropsApp);
                break;
            case 17:
                List<b_2> confProps = getConditionalUserProperties(data.readString(), data.readString(), data.readString());
                reply.writeNoException();
                reply.writeTypedList(confProps);
                break;
            case 18:
                resetAnalyticsData(data.readTypedObject(j9.CREATOR));
                reply.writeNoException();
                break;
            case 19:
                setDefaultEventParameters(data.readTypedObject(Bundle.CREATOR), data.readTypedObject(j9.CREATOR));
                reply.writeNoException();
                break;
            case 20:
                recordAppStart(data.readTypedObject(j9.CREATOR));
                reply.writeNoException();
                break;
            default:
                // Returning false reports an unknown transaction code to Binder.
                return false;
        }

        return true;
    }
}
