/*
 * Defines a one-call binder interface for requesting a token by service name and type, with Stub
 * as the receiving side and Proxy as the calling side. Proxy writes the interface token, the name
 * and the type, and Stub reads them in that order. Stub then calls getToken and replies with a 1
 * or 0 flag before the response parcelable. Both sides must keep this parcel layout in step.
 */
package com.sec.android.service.singlesignon.aidls;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface ISingleSignOnService extends IInterface {

	SingleSignOnServiceResponse getToken(String requestedServiceName, int tokenType)
			throws RemoteException;


abstract class Stub extends Binder implements ISingleSignOnService {

	private static final String DESCRIPTOR = "com.sec.android.service.singlesignon.aidls.ISingleSignOnService";

	static final int TRANSACTION_getToken = (IBinder.FIRST_CALL_TRANSACTION);

	public Stub() {
		this.attachInterface(this, DESCRIPTOR);
	}

	public static ISingleSignOnService asInterface(IBinder obj) {
		if ((obj == null)) {
			return null;
		}
		// A binder from the same process yields its local object, so calls skip marshalling;
		// otherwise a Proxy wraps the remote binder.
		IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
		if (((iin != null) && (iin instanceof ISingleSignOnService))) {
			return ((ISingleSignOnService) iin);
		}
		return new Proxy(obj);
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException {
		switch (code) {
		case INTERFACE_TRANSACTION: {
			reply.writeString(DESCRIPTOR);
			return true;
		}
		case TRANSACTION_getToken: {
			// Rejects a parcel whose interface token differs from DESCRIPTOR.
			data.enforceInterface(DESCRIPTOR);
			String requestedServiceName;

			requestedServiceName = data.readString();

			int tokenType;
			tokenType = data.readInt();

			SingleSignOnServiceResponse _result = this.getToken(
					requestedServiceName, tokenType);
			reply.writeNoException();
			// A null result is sent as flag 0, and Proxy reads it back as null.
			if ((_result != null)) {
				reply.writeInt(1);
				_result.writeToParcel(reply,
						Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
			} else {
				reply.writeInt(0);
			}
			return true;
		}
		default: {
			return super.onTransact(code, data, reply, flags);
		}
		}
	}

	private static class Proxy implements ISingleSignOnService {
		private IBinder mRemote;

		Proxy(IBinder remote) {
			mRemote = remote;
		}

		@Override
		public IBinder asBinder() {
			return mRemote;
		}

		public String getInterfaceDescriptor() {
			return DESCRIPTOR;
		}

		@Override
		public SingleSignOnServiceResponse getToken(String requestedServiceName, int tokenType)
				throws RemoteException {
			Parcel _data = Parcel.obtain();
			Parcel _reply = Parcel.obtain();
			SingleSignOnServiceResponse _result;
			try {
				_data.writeInterfaceToken(DESCRIPTOR);
				_data.writeString(requestedServiceName);
				_data.writeInt(tokenType);
				mRemote.transact(TRANSACTION_getToken, _data, _reply, 0);
				// Rethrows an exception recorded by the remote side before any result is read.
				_reply.readException();
				if ((0 != _reply.readInt())) {
					_result = SingleSignOnServiceResponse.CREATOR
							.createFromParcel(_reply);
				} else {
					_result = null;
				}
			} finally {
				// Recycled in finally so both parcels return to the pool even when transact or
				// readException throws.
				_reply.recycle();
				_data.recycle();
			}
			return _result;
		}

	}
}
}
