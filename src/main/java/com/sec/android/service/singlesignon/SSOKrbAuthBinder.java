package com.sec.android.service.singlesignon;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.RemoteException;

import com.sec.android.service.singlesignon.aidls.IKrbAuth;
import com.sec.android.service.singlesignon.aidls.SingleSignOnServiceResponse;
import com.sec.android.service.singlesignon.constants.ErrorConstants;
import com.sec.android.service.singlesignon.constants.SingleSignOnConstants;
import com.sec.android.service.singlesignon.constants.StatusCodes;
import com.sec.android.service.singlesignon.protocols.Kerberos.KerberosRequestProcessor;
import com.sec.android.service.singlesignon.utility.Utility;

import java.util.ArrayList;

/**
 * Bound for the "com.samsung.krb.auth" action and serves Kerberos credentials only to the two
 * browser packages checked in isAppAuthorized.
 */
public class SSOKrbAuthBinder extends IKrbAuth.Stub {
    private Context mContext;
    private static SSOKrbAuthBinder sSSOKrbAuthBinder = null;
    private static final String CLASS_NAME = SSOKrbAuthBinder.class
            .getSimpleName();

    private SSOKrbAuthBinder(Context context) {
        this.mContext = context;
    }

    /**
     * SSOKrbAuth singleton instance provider method. Instantiation of this class will call the constructor only if this instance is null.
     *
     * @param context
     *            (Context): Context of the application here it is SERVICE's applicationContext
     * @return SSOKrbAuth (SSOKrbAuth): SSOKrbAuth instance
     */
    public static synchronized SSOKrbAuthBinder getInstance(Context context) {
        // Synchronized, so concurrent first calls create one instance; the context passed on any
        // later call is ignored.
        if (null == sSSOKrbAuthBinder) {
            sSSOKrbAuthBinder = new SSOKrbAuthBinder(context);
        }
        return sSSOKrbAuthBinder;
    }

    @Override
    public SingleSignOnServiceResponse getCredentials()
        throws RemoteException {
        SingleSignOnServiceResponse result;

        if (isAppAuthorized()) {
            result = KerberosRequestProcessor.getInstance(mContext).getCredentials();
        }
        else {
            // Unlike the string list built by SingleSignOnServiceBinder, this error list carries
            // the message as bytes, with status 2.
            ArrayList<byte[]> errMsg = new ArrayList<byte[]>();
            errMsg.add((ErrorConstants.getErrorMessage(mContext, (int) ErrorConstants.SSO_ERR_APP_NOT_WHITELISTED)).getBytes());
            result = new SingleSignOnServiceResponse(StatusCodes.APPLICATION_NOT_WHITELISTED, errMsg);
        }
        return result;
    }

    /**
     * This method will return true if the requesting application is Samsung internet browser or AOSP browser. This method doesn't accept anything;
     * it internally gets the package name of the calling application and allows it only if it is a system application.
     *
     * @return boolean
     */
    private boolean isAppAuthorized() {
        boolean isAuthorized = false;
        try {
            PackageManager pm = mContext.getPackageManager();
            /* Get calling process uid and get the package name from the uid */
            int callingUid = Binder.getCallingUid();
            String packageName = pm.getNameForUid(callingUid);
            /* Check whether this requesting process is a system application or not. */
            if (Utility.isSystemApplication(mContext, packageName)) {
                // Both rules must hold: the caller is a system application and its name equals one
                // of these two packages, ignoring case.
                if (packageName.equalsIgnoreCase("com.sec.android.app.sbrowser")
                    || packageName.equalsIgnoreCase("com.android.browser")) {
                    isAuthorized = true;
                }
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            Utility.writeToLog(CLASS_NAME, "isAppAuthorized", SingleSignOnConstants.ERROR,
                "Invalid package name.");
        }
        return isAuthorized;
    }

}
