/*
 * Serves the generic SSO connection by delegation: configuration goes to Krb5Helper, which builds
 * the Kerberos configuration file from the Bundle, and token requests go to
 * SingleSignOnServiceBinder with the IdP location passed along.
 */
package com.sec.android.service.singlesignon;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.sec.android.service.singlesignon.aidls.IGenericAuth;
import com.sec.android.service.singlesignon.aidls.SingleSignOnServiceResponse;
import com.sec.android.service.singlesignon.protocols.Kerberos.Krb5Helper;

/**
 * Bound for the "com.sec.android.service.singlesignon.genericssoconnection" action: configuration
 * from a Bundle of settings, and token requests that may name the IdP location.
 */
public class SSOGenericAuthBinder extends IGenericAuth.Stub {
    private static SSOGenericAuthBinder sSSOGenericAuthBinder = null;
    private Context mContext;

    /**
     * Synchronized so two binds cannot create two instances; the first caller's Context is kept
     * and later ones are ignored.
     */
    public static synchronized SSOGenericAuthBinder getInstance(Context context) {
        if (null == sSSOGenericAuthBinder) {
            sSSOGenericAuthBinder = new SSOGenericAuthBinder(context);
        }
        return sSSOGenericAuthBinder;
    }

    private SSOGenericAuthBinder(Context context) {
        this.mContext = context;
    }

    @Override
    public boolean setConfiguration(Bundle ssoConfigValues) throws RemoteException {
        // The returned boolean is whatever createConfFile reports, passed back unchanged to the
        // Binder caller.
        return Krb5Helper.getInstance(mContext).createConfFile(ssoConfigValues);
    }

    @Override
    public SingleSignOnServiceResponse getToken(String request, int tokenType, String idpLocationUrl)
        throws RemoteException {
        // Uses the same SingleSignOnServiceBinder singleton as the other binds, so both paths
        // share its state.
        return SingleSignOnServiceBinder.getInstance(mContext).getToken(request, tokenType, idpLocationUrl);
    }
}
