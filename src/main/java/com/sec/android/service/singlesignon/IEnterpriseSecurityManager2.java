/*
 * Defines the device-management Binder interface with its Stub, which unmarshals calls for the
 * service, and its Proxy, which marshals them for a remote caller. Each request parcel starts with
 * the interface token; each reply carries an exception marker, then one int. getAppAllowedState is
 * sent as that int too, 1 for true and 0 for false, and a Bundle argument is preceded by a
 * presence flag.
 */
package com.sec.android.service.singlesignon;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract of the device-management caller: whitelist, configuration data, forced
 * re-authentication and unenrollment.
 */
public interface IEnterpriseSecurityManager2 extends IInterface {

	int setCustomerInfo(String companyName, String customerLogoPath) throws RemoteException;

	int setAppAllowedState(String[] appPackageNames, boolean isAllowed) throws RemoteException;

	boolean getAppAllowedState(String packageName) throws RemoteException;

	int forceReauthenticate() throws RemoteException;

	int pushSSOData(Bundle data) throws RemoteException;

	int unenroll() throws RemoteException;


abstract class Stub extends Binder implements IEnterpriseSecurityManager2 {

	/**
	 * Both Stub and Proxy use this token; a request carrying another one fails enforceInterface.
	 */
	private static final String DESCRIPTOR = "com.sec.android.service.singlesignon.IEnterpriseSecurityManager2";

	/**
	 * The codes must stay consecutive from FIRST_CALL_TRANSACTION, since onTransact only checks
	 * the range up to TRANSACTION_unenroll; a new method has to extend that range.
	 */
	static final int TRANSACTION_setCustomerInfo = (IBinder.FIRST_CALL_TRANSACTION);
	static final int TRANSACTION_setAppAllowedState = (IBinder.FIRST_CALL_TRANSACTION + 1);
	static final int TRANSACTION_getAppAllowedState = (IBinder.FIRST_CALL_TRANSACTION + 2);
	static final int TRANSACTION_forceReauthenticate = (IBinder.FIRST_CALL_TRANSACTION + 3);
	static final int TRANSACTION_pushSSOData = (IBinder.FIRST_CALL_TRANSACTION + 4);
	static final int TRANSACTION_unenroll = (IBinder.FIRST_CALL_TRANSACTION + 5);

	public Stub() {
		this.attachInterface(this, DESCRIPTOR);
	}

	/**
	 * In the service's own process the local Stub is returned as is; otherwise calls go through a
	 * Proxy over the IBinder.
	 */
	public static IEnterpriseSecurityManager2 asInterface(IBinder obj) {
		if ((obj == null)) {
			return null;
		}
		IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
		if (((iin != null) && (iin instanceof IEnterpriseSecurityManager2))) {
			return ((IEnterpriseSecurityManager2) iin);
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
		if (code == INTERFACE_TRANSACTION) {
			reply.writeString(DESCRIPTOR);
			return true;
		}
		// Codes outside the six handled ones fall to Binder's default handling.
		if (code < TRANSACTION_setCustomerInfo || code > TRANSACTION_unenroll) {
			return super.onTransact(code, data, reply, flags);
		}
		// Throws if the caller's parcel does not start with this interface's token.
		data.enforceInterface(DESCRIPTOR);
		int _result;
		switch (code) {
		case TRANSACTION_setCustomerInfo:
			_result = this.setCustomerInfo(data.readString(), data.readString());
			break;
		case TRANSACTION_setAppAllowedState:
			_result = this.setAppAllowedState(data.createStringArray(), (0 != data.readInt()));
			break;
		case TRANSACTION_getAppAllowedState:
			_result = this.getAppAllowedState(data.readString()) ? 1 : 0;
			break;
		case TRANSACTION_forceReauthenticate:
			_result = this.forceReauthenticate();
			break;
		case TRANSACTION_pushSSOData:
			// A leading 0 means the caller passed null, and the method receives null.
			_result = this.pushSSOData((0 != data.readInt()) ? Bundle.CREATOR.createFromParcel(data) : null);
			break;
		// The range check above leaves only TRANSACTION_unenroll for the default branch.
		default:
			_result = this.unenroll();
			break;
		}
		// The Proxy reads this marker with readException before readInt, so the two writes must
		// stay in this order.
		reply.writeNoException();
		reply.writeInt(_result);
		return true;
	}

	private static class Proxy implements IEnterpriseSecurityManager2 {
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

		/**
		 * Sends a request whose arguments are already in the parcel and reads the int reply.
		 */
		private int transact(int code, Parcel _data) throws RemoteException {
			// Both parcels are recycled here, so a caller must not touch _data after passing it
			// in.
			Parcel _reply = Parcel.obtain();
			try {
				mRemote.transact(code, _data, _reply, 0);
				_reply.readException();
				return _reply.readInt();
			} finally {
				_reply.recycle();
				_data.recycle();
			}
		}

		private Parcel obtainRequest() {
			Parcel _data = Parcel.obtain();
			// The token goes first, as enforceInterface on the Stub side expects.
			_data.writeInterfaceToken(DESCRIPTOR);
			return _data;
		}

		@Override
		public int setCustomerInfo(String companyName, String customerLogoPath) throws RemoteException {
			Parcel _data = obtainRequest();
			_data.writeString(companyName);
			_data.writeString(customerLogoPath);
			return transact(TRANSACTION_setCustomerInfo, _data);
		}

		@Override
		public int setAppAllowedState(String[] appPackageNames, boolean isAllowed) throws RemoteException {
			Parcel _data = obtainRequest();
			_data.writeStringArray(appPackageNames);
			_data.writeInt(isAllowed ? 1 : 0);
			return transact(TRANSACTION_setAppAllowedState, _data);
		}

		@Override
		public boolean getAppAllowedState(String packageName) throws RemoteException {
			Parcel _data = obtainRequest();
			_data.writeString(packageName);
			// The reply 1 becomes true, 0 false, as written by onTransact for
			// TRANSACTION_getAppAllowedState.
			return 0 != transact(TRANSACTION_getAppAllowedState, _data);
		}

		@Override
		public int forceReauthenticate() throws RemoteException {
			return transact(TRANSACTION_forceReauthenticate, obtainRequest());
		}

		@Override
		public int pushSSOData(Bundle data) throws RemoteException {
			Parcel _data = obtainRequest();
			// This flag pairs with the readInt in onTransact: 1 followed by the Bundle, or 0 for
			// null.
			if ((data != null)) {
				_data.writeInt(1);
				data.writeToParcel(_data, 0);
			} else {
				_data.writeInt(0);
			}
			return transact(TRANSACTION_pushSSOData, _data);
		}

		@Override
		public int unenroll() throws RemoteException {
			return transact(TRANSACTION_unenroll, obtainRequest());
		}
	}
}
}
