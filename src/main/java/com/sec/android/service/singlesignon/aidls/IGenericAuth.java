/*
 * Defines the generic-connection Binder interface with its Stub, which unpacks calls for the local
 * implementation, and its Proxy, which packs them for a remote one. Each nullable Parcelable,
 * whether a Bundle argument or a SingleSignOnServiceResponse result, travels behind an int flag, 1
 * for present and 0 for null. Each reply starts with an exception marker.
 */
package com.sec.android.service.singlesignon.aidls;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder contract of the generic SSO connection: configuration from a Bundle of settings, and
 * token requests that may name the IdP location themselves.
 */
public interface IGenericAuth extends IInterface {

	boolean setConfiguration(Bundle ssoConfigValues) throws RemoteException;

	SingleSignOnServiceResponse getToken(String request, int tokenType, String idpLocationUrl)
			throws RemoteException;


abstract class Stub extends Binder implements IGenericAuth {

	private static final String DESCRIPTOR = "com.sec.android.service.singlesignon.aidls.IGenericAuth";

	/**
	 * Codes start at FIRST_CALL_TRANSACTION and must match between Stub and Proxy.
	 */
	static final int TRANSACTION_setConfiguration = (IBinder.FIRST_CALL_TRANSACTION);
	static final int TRANSACTION_getToken = (IBinder.FIRST_CALL_TRANSACTION + 1);

	public Stub() {
		this.attachInterface(this, DESCRIPTOR);
	}

	/**
	 * A same-process caller gets the Stub itself; others get a Proxy.
	 */
	public static IGenericAuth asInterface(IBinder obj) {
		if ((obj == null)) {
			return null;
		}
		IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
		if (((iin != null) && (iin instanceof IGenericAuth))) {
			return ((IGenericAuth) iin);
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
		// Unknown codes go to Binder's default handling.
		switch (code) {
		case INTERFACE_TRANSACTION: {
			reply.writeString(DESCRIPTOR);
			return true;
		}
		case TRANSACTION_setConfiguration: {
			// Each call checks the interface token before reading arguments, so a parcel for
			// another interface fails here.
			data.enforceInterface(DESCRIPTOR);
			// A flag of 0 hands setConfiguration a null Bundle.
			Bundle ssoConfigValues = (0 != data.readInt()) ? Bundle.CREATOR.createFromParcel(data) : null;
			boolean _result = this.setConfiguration(ssoConfigValues);
			reply.writeNoException();
			// The boolean travels as an int; the Proxy turns any nonzero value back into true.
			reply.writeInt(_result ? 1 : 0);
			return true;
		}
		case TRANSACTION_getToken: {
			data.enforceInterface(DESCRIPTOR);
			String request = data.readString();
			int tokenType = data.readInt();
			// Arguments are read in the order the Proxy wrote them: request, tokenType,
			// idpLocationUrl.
			String idpLocationUrl = data.readString();
			SingleSignOnServiceResponse _result = this.getToken(request, tokenType, idpLocationUrl);
			reply.writeNoException();
			if ((_result != null)) {
				reply.writeInt(1);
				// PARCELABLE_WRITE_RETURN_VALUE marks the object as a return value, as Android's
				// generated stubs do.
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

	private static class Proxy implements IGenericAuth {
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
		public boolean setConfiguration(Bundle ssoConfigValues) throws RemoteException {
			Parcel _data = Parcel.obtain();
			Parcel _reply = Parcel.obtain();
			boolean _result;
			try {
				_data.writeInterfaceToken(DESCRIPTOR);
				if ((ssoConfigValues != null)) {
					_data.writeInt(1);
					ssoConfigValues.writeToParcel(_data, 0);
				} else {
					_data.writeInt(0);
				}
				mRemote.transact(TRANSACTION_setConfiguration, _data, _reply, 0);
				// Rethrows a remote exception written in place of writeNoException before any
				// result is read.
				_reply.readException();
				_result = (0 != _reply.readInt());
			} finally {
				_reply.recycle();
				_data.recycle();
			}
			return _result;
		}

		@Override
		public SingleSignOnServiceResponse getToken(String request, int tokenType, String idpLocationUrl)
				throws RemoteException {
			Parcel _data = Parcel.obtain();
			Parcel _reply = Parcel.obtain();
			SingleSignOnServiceResponse _result;
			try {
				_data.writeInterfaceToken(DESCRIPTOR);
				_data.writeString(request);
				_data.writeInt(tokenType);
				_data.writeString(idpLocationUrl);
				mRemote.transact(TRANSACTION_getToken, _data, _reply, 0);
				_reply.readException();
				// A 0 flag means the implementation returned null, so the caller gets null.
				if ((0 != _reply.readInt())) {
					_result = SingleSignOnServiceResponse.CREATOR
							.createFromParcel(_reply);
				} else {
					_result = null;
				}
			} finally {
				// Both parcels go back to the pool whether or not transact throws.
				_reply.recycle();
				_data.recycle();
			}
			return _result;
		}
	}
}
}
