/*
 * Defines the binder callback through which a remote service pushes WBXInfoResponse objects into
 * this process, together with the receiving stub. The stub reads a transaction code, checks the
 * interface token, unmarshals an optional response and dispatches to the matching abstract method,
 * then writes that response back into the reply.
 */
package webex.meeting.wbxinfo;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RemoteWBXInfoCallback extends IInterface {
	
	/**
	 * Dispatched from transaction code 1; the response is null when the sender flagged it absent.
	 */
	void onWbxInfoAvailable(WBXInfoResponse response) throws RemoteException ;
	
	/**
	 * Dispatched from transaction code 2, with the same null handling.
	 */
	void onWbxInfoChanged(WBXInfoResponse response) throws RemoteException ;
	
	public abstract class RemoteWBXInfoCallbackStub extends Binder implements RemoteWBXInfoCallback{
		public RemoteWBXInfoCallbackStub(){
			// Registering the descriptor lets queryLocalInterface on this binder return the object
			// itself, so same-process callers skip marshalling.
			this.attachInterface(this, "com.cisco.webex.meetings.service.IRemoteWBXInfoCallback");
		}
		@Override
		public IBinder asBinder(){
			return this;
		}
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			WBXInfoResponse response = null;
			switch (code) {
			// Descriptor query from the framework, answered without any interface check.
			case INTERFACE_TRANSACTION:
				reply.writeString("com.cisco.webex.meetings.service.IRemoteWBXInfoCallback");
				return true;
			case 1:
				data.enforceInterface("com.cisco.webex.meetings.service.IRemoteWBXInfoCallback");
				// A leading int flags whether a response follows; 0 means the callback is invoked
				// with null.
				if (0 != data.readInt()) {
					response = WBXInfoResponse.CREATOR
							.createFromParcel(data);
				}
				this.onWbxInfoAvailable(response);
				reply.writeNoException();
				// The (possibly updated) response is written back to the caller
				if (response != null) {
					reply.writeInt(1);
					response.writeToParcel(reply, 1);
				} else {
					reply.writeInt(0);
				}
				return true;
			// Identical to code 1 except for the method invoked; the reply again echoes the
			// response.
			case 2:
				data.enforceInterface("com.cisco.webex.meetings.service.IRemoteWBXInfoCallback");
				if (0 != data.readInt()) {
					response = WBXInfoResponse.CREATOR
							.createFromParcel(data);
				}
				this.onWbxInfoChanged(response);
				reply.writeNoException();
				if (response != null) {
					reply.writeInt(1);
					response.writeToParcel(reply, 1);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			// Other codes go to Binder, which returns false for codes it does not recognise.
			return super.onTransact(code, data, reply, flags);
		}
	}
}
