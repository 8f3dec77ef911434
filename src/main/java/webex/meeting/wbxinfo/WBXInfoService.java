/*
 * Defines a binder interface for fetching a WBXInfoResponse and for registering and unregistering
 * RemoteWBXInfoCallback instances, plus client-side plumbing. asInterface turns a binder into a
 * usable WBXInfoService, and the nested proxy marshals each call into a parcel headed by the
 * interface token, sends it with a fixed transaction code and unmarshals the reply. When a
 * transaction is not handled and a default implementation is set, the proxy forwards the call to
 * it instead.
 */
package webex.meeting.wbxinfo;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface WBXInfoService extends IInterface {
	
	WBXInfoResponse getWbxInfo() throws RemoteException;
	
	void registerCallback(RemoteWBXInfoCallback callback)throws RemoteException;
	
	void unregisterCallback(RemoteWBXInfoCallback callback)throws RemoteException;
	
	public abstract class WBXInfoServiceStub extends Binder implements WBXInfoService{
		/**
		 * Returns null for a null binder; if the binder lives in this process and exposes a
		 * WBXInfoService for the descriptor, that object is used directly, otherwise calls go
		 * through a new proxy.
		 */
		public static WBXInfoService asInterface(IBinder binder){
			if (binder == null){
				return null;
			}else{
				IInterface iInterface = 
						binder.queryLocalInterface("com.cisco.webex.meetings.service.IWBXInfoService");
				if(iInterface != null && iInterface instanceof WBXInfoService)
 					 return (WBXInfoService) iInterface;
				else
					return new WBXInfoServiceProxy(binder);
			}
		}
		public static WBXInfoService getDefaultImpl(){
			return WBXInfoServiceProxy.defaultImpl;
		}
		private static class WBXInfoServiceProxy implements WBXInfoService{
			private IBinder remote;
			/**
			 * Static and shared by every proxy; getDefaultImpl reads it for the fallback path.
			 */
			public static WBXInfoService defaultImpl;
			WBXInfoServiceProxy(IBinder remote) {
				this.remote = remote;
			}
			@Override
			public WBXInfoResponse getWbxInfo() throws RemoteException {
				WBXInfoResponse result = null;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try{
					data.writeInterfaceToken("com.cisco.webex.meetings.service.IWBXInfoService");
					// Code 1 fetches the info; codes 3 and 4 are used by registerCallback and
					// unregisterCallback below.
					boolean status = remote.transact(1, data, reply, 0);
					// Unhandled transaction: fall back to the default implementation, if any
					if(!status&&getDefaultImpl() != null){
						return getDefaultImpl().getWbxInfo();
					}
					// Rethrows any exception the remote side reported before the payload is read.
					reply.readException();
					// A nonzero flag means a parceled response follows; 0 leaves result null.
					if(reply.readInt() != 0){
						result = WBXInfoResponse.CREATOR.createFromParcel(reply);
					}
				}finally{
					// Runs on every exit, including the fallback return, so both pooled parcels
					// are always released.
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			@Override
			public IBinder asBinder() {
				return remote;
			}
			@Override
			public void registerCallback(RemoteWBXInfoCallback callback)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try{
					data.writeInterfaceToken("com.cisco.webex.meetings.service.IWBXInfoService");
					// A null callback is sent as a null binder; the remote side receives the
					// callback's binder, not the Java object.
					data.writeStrongBinder(callback != null ? callback.asBinder() : null);
					if(!remote.transact(3, data, reply, 0)
							&&getDefaultImpl() != null){
								getDefaultImpl().registerCallback(callback);
								return;
					}
					reply.readException();
				}finally{
					reply.recycle();
					data.recycle();
				}
			}
			@Override
			public void unregisterCallback(RemoteWBXInfoCallback callback)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try{
					data.writeInterfaceToken("com.cisco.webex.meetings.service.IWBXInfoService");
					data.writeStrongBinder(callback != null ? callback.asBinder() : null);
					boolean status = remote.transact(4, data, reply, 0);
					if(!status && getDefaultImpl() != null){
						getDefaultImpl().unregisterCallback(callback);
						return;
					}
					reply.readException();
				}finally{
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
