/*
 * Defines a one-method Binder interface with its Stub and Proxy: the Stub checks the interface
 * token, calls getCredentials, and writes an exception marker and then the response behind a
 * presence flag; the Proxy reads them back in that order.
 */
package com.sec.android.service.singlesignon.aidls;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder contract through which the system browser fetches the Kerberos credentials.
 */
public interface IKrbAuth extends IInterface {

	SingleSignOnServiceResponse getCredentials() throws RemoteException;


abstract class Stub extends Binder implements IKrbAuth {

	private static final String DESCRIPTOR = "com.sec.android.service.singlesignon.aidls.IKrbAuth";

	/**
	 * The only call code; any other code falls to Binder's default handling in onTransact.
	 */
	static final int TRANSACTION_getCredentials = (IBinder.FIRST_CALL_TRANSACTION);

	public Stub() {
		this.attachInterface(this, DESCRIPTOR);
	}

	/**
	 * Returns the Stub itself when queried in its own process, else a Proxy.
	 */
	public static IKrbAuth asInterface(IBinder obj) {
		if ((obj == null)) {
			return null;
		}
		IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
		if (((iin != null) && (iin instanceof IKrbAuth))) {
			return ((IKrbAuth) iin);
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
		case TRANSACTION_getCredentials: {
			// Throws if the request parcel lacks this interface's token.
			data.enforceInterface(DESCRIPTOR);
			SingleSignOnServiceResponse _result = this.getCredentials();
			reply.writeNoException();
			// A null response is sent as a 0 flag with no object after it.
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

	/**
	 * Marshals the call for a remote Stub; the caller gets null when the service returned null.
	 */
	private static class Proxy implements IKrbAuth {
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
		public SingleSignOnServiceResponse getCredentials() throws RemoteException {
			Parcel _data = Parcel.obtain();
			Parcel _reply = Parcel.obtain();
			SingleSignOnServiceResponse _result;
			try {
				// The token is written even with no arguments, so enforceInterface on the other
				// side passes.
				_data.writeInterfaceToken(DESCRIPTOR);
				mRemote.transact(TRANSACTION_getCredentials, _data, _reply, 0);
				_reply.readException();
				if ((0 != _reply.readInt())) {
					_result = SingleSignOnServiceResponse.CREATOR
							.createFromParcel(_reply);
				} else {
					_result = null;
				}
			} finally {
				_reply.recycle();
				_data.recycle();
			}
			return _result;
		}
	}
}
}
