/*
 * Hosts the single sign-on service. A static initializer loads the Kerberos native library when
 * the class loads. onCreate sets up the data-directory paths, the logger, broadcast and session
 * handlers, the Kerberos and SAML helpers and the ticket-renewal thread, then caches the four
 * binder singletons, and onBind hands out one of them according to the intent action. onDestroy
 * broadcasts a force-closed status to the login screen and tears the shared helpers down again.
 * The static path and device-type getters read values set in onCreate, so they return null before
 * it has run.
 */
package com.sec.android.service.singlesignon;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.sec.android.service.singlesignon.SecurityManager.EnterpriseSecurityManager;
import com.sec.android.service.singlesignon.constants.Constants;
import com.sec.android.service.singlesignon.constants.ErrorConstants;
import com.sec.android.service.singlesignon.constants.Krb5Constants;
import com.sec.android.service.singlesignon.constants.SingleSignOnConstants;
import com.sec.android.service.singlesignon.protocols.Kerberos.KerberosRequestProcessor;
import com.sec.android.service.singlesignon.protocols.Kerberos.Krb5Helper;
import com.sec.android.service.singlesignon.protocols.SAML.SAMLHelper;
import com.sec.android.service.singlesignon.session.SessionHandler;
import com.sec.android.service.singlesignon.utility.ApplicationLogger;
import com.sec.android.service.singlesignon.utility.BroadcastReceiverHandler;
import com.sec.android.service.singlesignon.utility.Utility;

public class SingleSignOnService extends Service {
    private static final String CLASS_NAME = SingleSignOnService.class.getSimpleName();
    private Context mContext;
    private IBinder mSingleSignOnServiceBinder;
    private IBinder mKrbAuthBinder;
    private IBinder mEnterpriseSecurityManagementBinder;
    private IBinder mSSOGenericAuthBinder;
    private static String sSSOServiceLogDirectoryPath;
    private static String sSSOServiceCustomerLogoPath;
    private static SingleSignOnConstants.DeviceType sDeviceType;

    /*  Load the kerberos native library before any Kerberos JNI call is made.
     *  If the library cannot be loaded, the service is closed.
     */
    static {
        try {
            System.loadLibrary("kerberos");
        }
        catch (UnsatisfiedLinkError ule) {
            Log.e("--- LOADING LIBRARY ---", "Unable to load libkerberos. Check LD_LIBRARY_PATH environment variable.\n" + ule.getMessage());
            Utility.forceCloseSingleSignOnService();
        }
    } /* static */

    /**
     * Stays null until onCreate has run findDeviceType.
     */
    public static SingleSignOnConstants.DeviceType getDeviceType() {
        return SingleSignOnService.sDeviceType;
    }

    public static String getSSOServiceLogDirectoryPath() {
        return sSSOServiceLogDirectoryPath;
    }

    /**
     * The logo path is set in onCreate and is where pushSSOData writes the customer logo and
     * unenroll deletes it.
     */
    public static String getSSOServiceCustomerLogoPath() {
        return SingleSignOnService.sSSOServiceCustomerLogoPath;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.mContext = getApplicationContext();
        // Both paths live under the app's private data directory.
        sSSOServiceCustomerLogoPath = getApplicationInfo().dataDir + "/CustomerLogo.png";
        String logDirectoryPath = getApplicationInfo().dataDir + "/log";
        // The log path is published only after the directory exists; if creating it fails, the
        // path stays null and the service is force-closed.
        if (Utility.createDirectory(logDirectoryPath)) {
            sSSOServiceLogDirectoryPath = logDirectoryPath;
        }
        else {
            Utility.writeToLog(CLASS_NAME, "onCreate:LogFolderCreationFailure", SingleSignOnConstants.DEBUG,
                mContext.getResources().getString(R.string.application_log_folder_creation_fail_error));
            Utility.forceCloseSingleSignOnService();
        }
        Utility.writeToLog(CLASS_NAME, "onCreate", SingleSignOnConstants.DEBUG,
            mContext.getResources().getString(R.string.service_created));
        // The logger and the broadcast and session handlers are created before the protocol
        // helpers, and the helpers before the renewal thread starts and before the binders are
        // fetched.
        ApplicationLogger.createInstance();
        BroadcastReceiverHandler.createInstance(mContext);
        SessionHandler.createInstance(mContext);

        Krb5Helper.createInstance(mContext);
        SAMLHelper.createInstance(mContext);
        KerberosRequestProcessor.getInstance(mContext).startRenewTGTThread();

        // Each binder is a process-wide singleton fetched once and cached here, so every bind with
        // the same action receives the same object.
        mSingleSignOnServiceBinder = SingleSignOnServiceBinder.getInstance(mContext).asBinder();
        mKrbAuthBinder = SSOKrbAuthBinder.getInstance(mContext).asBinder();
        mEnterpriseSecurityManagementBinder = EnterpriseSecurityManager.getInstance(mContext).asBinder();
        mSSOGenericAuthBinder = SSOGenericAuthBinder.getInstance(mContext).asBinder();

        /* find the type of device */
        sDeviceType = Utility.findDeviceType(mContext);
    }

    @Override
    public void onDestroy() {
        this.mContext = this.getApplicationContext();
        // The force-closed status is broadcast before the receivers are unregistered and the
        // handler destroyed, because sending goes through the live BroadcastReceiverHandler.
        Intent closeActivityBroadcastIntent = new Intent(Krb5Constants.TO_LOGIN_ACTIVITY_FROM_SERVICE);
        closeActivityBroadcastIntent.putExtra(SingleSignOnConstants.STATUS_CODE, ErrorConstants.SSO_ERR_SERVICE_FORCECLOSED);
        BroadcastReceiverHandler.getInstance(mContext).sendBroadcast(closeActivityBroadcastIntent);
        BroadcastReceiverHandler.getInstance(mContext).unregisterAll();
        // SSO notifications are cancelled while Krb5Helper still exists; it is destroyed a few
        // steps later.
        Krb5Helper.getInstance(mContext).CancelSSONotifications();
        Utility.writeToLog(CLASS_NAME, "onDestroy", SingleSignOnConstants.INFO, this.mContext.getResources().getString(R.string.service_destroyed));
        // The logger is destroyed before the remaining singletons, after the last log line of this
        // service.
        ApplicationLogger.destroyInstance(mContext);
        BroadcastReceiverHandler.destroyInstance();
        SessionHandler.destroyInstance();
        Krb5Helper.destroyInstance();
        SAMLHelper.destroyInstance();
        // clearing context
        this.mContext = null;
        this.mSingleSignOnServiceBinder = null;
        this.mEnterpriseSecurityManagementBinder = null;
        this.mKrbAuthBinder = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        IBinder binder = null;
        String error = null;
        // Only the action string decides which binder is returned; the four constants select the
        // application, Kerberos, management and generic binders.
        if (null != intent.getAction()) {
            String action = intent.getAction();
            Utility.writeToLog(CLASS_NAME, "onBind", SingleSignOnConstants.INFO, this.mContext.getResources()
                .getString(R.string.intent_action, action));

            if (action.equals(Constants.SSO_INTENT_ACTION_APPLICATION)) {
                binder = mSingleSignOnServiceBinder;
            }
            else if (action.equals(Constants.SSO_INTENT_ACTION_KRB)) {
                binder = mKrbAuthBinder;
            }
            else if (action.equals(Constants.SSO_INTENT_ACTION_MDM)) {
                binder = mEnterpriseSecurityManagementBinder;
            }
            else if (action.equals(Constants.SSO_INTENT_ACTION_GENERIC)) {
                binder = mSSOGenericAuthBinder;
            }
            else {
                error = this.mContext.getResources().getString(R.string.invalid_intent_action_error, action);
            }
        }
        else {
            error = this.mContext.getResources().getString(R.string.intent_null_error);
        }

        // An unknown or missing action is logged and shown as a long toast; returning null from
        // onBind means the client receives no binder for this intent.
        if (null != error) {
            Utility.writeToLog(CLASS_NAME, "onBind:Exception", SingleSignOnConstants.ERROR, error);
            Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();
            binder = null;
        }
        return binder;
    }
}
