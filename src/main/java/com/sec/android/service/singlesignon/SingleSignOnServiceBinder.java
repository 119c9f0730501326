package com.sec.android.service.singlesignon;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.RemoteException;

import com.sec.android.service.singlesignon.SecurityManager.EnterpriseSecurityManager;
import com.sec.android.service.singlesignon.aidls.ISingleSignOnService;
import com.sec.android.service.singlesignon.aidls.SingleSignOnServiceResponse;
import com.sec.android.service.singlesignon.constants.ErrorConstants;
import com.sec.android.service.singlesignon.constants.SingleSignOnTokenType;
import com.sec.android.service.singlesignon.constants.StatusCodes;
import com.sec.android.service.singlesignon.protocols.Kerberos.KerberosRequestProcessor;
import com.sec.android.service.singlesignon.protocols.SAML.SAMLRequestProcessor;

import java.util.ArrayList;

/**
 * Bound for the "com.samsung.safe.auth" action; tokens are issued only to packages in the
 * enterprise whitelist.
 */
public class SingleSignOnServiceBinder extends ISingleSignOnService.Stub {
    private static SingleSignOnServiceBinder sSingleSignOnServiceBinder = null;
    private Context mContext;

    /**
     * Singleton instance provider method. Instantiation of this class will call
     * the constructor only if this instance is null.
     *
     * @param context
     *            (Context): Context of the application here it is SERVICE's
     *            applicationContext
     * @return SingleSignOnServiceBinder (SingleSignOnServiceBinder): SingleSignOnServiceBinder
     *         instance
     */
    public static synchronized SingleSignOnServiceBinder getInstance(Context context) {
        // Synchronized lazy creation; only the first caller's context is kept.
        if (null == sSingleSignOnServiceBinder) {
            sSingleSignOnServiceBinder = new SingleSignOnServiceBinder(context);
        }
        return sSingleSignOnServiceBinder;
    }

    private SingleSignOnServiceBinder(Context context) {
        this.mContext = context;
    }

    @Override
    public SingleSignOnServiceResponse getToken(String request, int tokenType) throws RemoteException {
        return getToken(request, tokenType, null);
    }

    /**
     * Serves both token binders; a null IdP location means the one from saml.conf.
     */
    SingleSignOnServiceResponse getToken(String request, int tokenType, String idpLocationUrl)
        throws RemoteException {
        PackageManager pm = mContext.getPackageManager();
        /* Get calling process uid and get the package name from the uid */
        int callingUid = Binder.getCallingUid();
        // The caller's package is resolved from its binder uid, not from anything the request
        // supplies.
        String packageName = pm.getNameForUid(callingUid);

        int errStatus;
        EnterpriseSecurityManager ssoManager = EnterpriseSecurityManager.getInstance(mContext);
        // The whitelist is checked before the token type, so a caller not on it gets the same
        // error whatever type it asks for.
        if (ssoManager.isPackageWhitelisted(packageName)) {
            switch (tokenType) {
                case SingleSignOnTokenType.KERBEROS:
                    /* Kerberos */
                    return (KerberosRequestProcessor.getInstance(this.mContext)).getToken(request, packageName);
                // A new SAML processor is built per request, while Kerberos goes through the
                // shared singleton.
                case SingleSignOnTokenType.SAML:
                    /* SAML */
                    return (new SAMLRequestProcessor(this.mContext)).getToken(request, idpLocationUrl);
                default:
                    errStatus = (int) ErrorConstants.SSO_ERR_TOKEN_TYPE_INVALID;
                    break;
            }
        }
        else {
            errStatus = (int) ErrorConstants.SSO_ERR_APP_NOT_WHITELISTED;
        }

        // Error replies use status 1 with one string message.
        ArrayList<String> errorMessage = new ArrayList<String>();
        /* Fill the error message */
        errorMessage.add(ErrorConstants.getErrorMessage(mContext, errStatus));
        return new SingleSignOnServiceResponse(StatusCodes.FAILURE, errorMessage);
    }
}
