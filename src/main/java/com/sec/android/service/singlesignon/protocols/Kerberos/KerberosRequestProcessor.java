package com.sec.android.service.singlesignon.protocols.Kerberos;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Base64;

import com.sec.android.service.singlesignon.R;
import com.sec.android.service.singlesignon.SecurityManager.EnterpriseSecurityManagerPrefs;
import com.sec.android.service.singlesignon.activity.KerberosLoginActivity;
import com.sec.android.service.singlesignon.aidls.SingleSignOnServiceResponse;
import com.sec.android.service.singlesignon.constants.ErrorConstants;
import com.sec.android.service.singlesignon.constants.Krb5Constants;
import com.sec.android.service.singlesignon.constants.SingleSignOnConstants;
import com.sec.android.service.singlesignon.constants.StatusCodes;
import com.sec.android.service.singlesignon.gss.swig.gss_OID_desc;
import com.sec.android.service.singlesignon.gss.swig.gss_buffer_desc;
import com.sec.android.service.singlesignon.gss.swig.gss_ctx_id_t_desc;
import com.sec.android.service.singlesignon.gss.swig.gss_name_t_desc;
import com.sec.android.service.singlesignon.gss.swig.gsswrapper;
import com.sec.android.service.singlesignon.gss.swig.gsswrapperConstants;
import com.sec.android.service.singlesignon.session.SessionHandler;
import com.sec.android.service.singlesignon.session.SessionInfo;
import com.sec.android.service.singlesignon.utility.BroadcastReceiverHandler;
import com.sec.android.service.singlesignon.utility.Utility;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/**
 * The Class KerberosRequestProcessor.
 */
public class KerberosRequestProcessor {
    /** The instance. */
    private static KerberosRequestProcessor instance = null;

    /** The class name used in log entries. */
    private static final String CLASS_NAME = KerberosRequestProcessor.class.getSimpleName();

    /** The renew tgt thread. */
    private static RenewTGTThread sRenewTGTThread;

    /** The user detail receiver. */
    private UserDetailReceiver mUserDetailReceiver;

    /** The unsuccessful login activity closed receiver. */
    private UnsuccessfulLoginActivityClosedReceiver mUnsuccessfulLoginActivityClosedReceiver;

    /** The context. */
    private Context mContext;

    /** The Latch. */
    private CountDownLatch mLatchToBlockDuringSignin;

    /**
     * Latch used by getCredentials while the login activity is open; mLatchToBlockDuringSignin
     * plays the same role for getToken, and both are counted down and cleared by LoginThread on
     * success or by UnsuccessfulLoginActivityClosedReceiver on failure.
     */
    private CountDownLatch mLatchToBlockDuringKrbAuth;

    /** The status code. */
    private long mStatusCode;

    /**
     * Principal passed to kinit as its last argument; set by UserDetailReceiver with the realm
     * upper-cased, or restored from preferences by startRenewTGTThread.
     */
    private String mUsername;

    /**
     * Password handed back to kinit by kinitPrompter as the answer to its single prompt.
     */
    private String mPassword;

    /**
     * Ticket times in milliseconds since the epoch, written by ticketProperties (seconds times
     * 1000) or restored from preferences, and read by renewTGT to decide whether and when to
     * renew.
     */
    private long mAuthenticatedAt = 0;

    private long mValidTill = 0;

    private long mRenewableTill = 0;

    /**
     * Set by getTGT on a new-ticket request when a renew lifetime is configured; LoginThread
     * schedules renewal only when it is true.
     */
    private boolean isTGTRenewable;

    /**
     * Instantiates a new kerberos request processor.
     *
     * @param context the context
     */
    private KerberosRequestProcessor(final Context context) {
        // The context given to the first getInstance call is kept for the singleton's lifetime and
        // used for resources, preferences, broadcasts and starting activities and services.
        mContext = context;
    }

    /**
     * Gets the single instance of KerberosRequestProcessor.
     *
     * @param context the context
     * @return single instance of KerberosRequestProcessor
     */
    public static synchronized KerberosRequestProcessor getInstance(final Context context) {
        // Lazy creation under the class lock, so concurrent first calls still yield a single
        // object; contexts passed on later calls are ignored.
        if (instance == null) {
            instance = new KerberosRequestProcessor(context);
        }
        return instance;
    }

    // Public JNI functions:
    // ============================================================
    public native Krb5Result nativeKinit(String cmd, int argc);

    /**
     * Like nativeKinit, each native entry point takes a space-separated argument string plus its
     * word count as argc and returns a Krb5Result that callers read through getResult and
     * getKrb5Code.
     */
    public native Krb5Result nativeKdestroy(String cmd, int argc);

    public native Krb5Result nativeKpasswd(String cmd, int argc);

    public native Krb5Result nativeKvno(String cmd, int argc);

    // ================================================================

    /**
     * Returns token on successful authentication and desired mutual. authentication to the service
     * by UAG service principal
     *
     * @param requestedServiceName Name of the requested resource from UAG service
     * @param callingApplicationPackageName Package contains the application, who requested the
     *            access of resource from UAG service
     * @return String SingleSignOnService token on success or Error message on failure
     */
    public synchronized SingleSignOnServiceResponse getToken(final String requestedServiceName,
            final String callingApplicationPackageName) {
        // Re-publishes this object in the static field that UserLoginService uses to create a
        // LoginThread, so the login flow started below reaches this processor.
        instance = this;
        final Response response = new Response();

        try {
            Utility.writeToLog(CLASS_NAME, "getToken", SingleSignOnConstants.DEBUG,
                    mContext.getResources().getString(R.string.request_from_and_for, callingApplicationPackageName,
                            requestedServiceName));
            // A null or blank service name fails at once with SSO_ERR_REQ_SERVICE_INVALID and
            // skips both the session lookup and token generation.
            if (requestedServiceName == null || requestedServiceName.trim().isEmpty()) {
                mStatusCode = ErrorConstants.SSO_ERR_REQ_SERVICE_INVALID;
            }
            else {
                // Session is used for storing every resource's information like applicationName,
                // requestedServiceName and requestedServiceName GSS_Name against the session_id
                // in order to avoid GSS_Import_name API call for each request of token.
                int sessionId = SessionHandler.getInstance(mContext).getSessionId(requestedServiceName,
                        callingApplicationPackageName);

                SessionInfo sessionInfo;
                // The first request for a service and package pair imports the GSS name once and
                // stores it in a new session. The id is looked up again after addSession because
                // addSession does not return it.
                if (sessionId == SingleSignOnConstants.SESSION_ID_NOT_FOUND) {
                    sessionInfo = new SessionInfo(requestedServiceName, callingApplicationPackageName,
                            Krb5Helper.getInstance(mContext).GSSImportName(requestedServiceName));

                    SessionHandler.getInstance(mContext).addSession(sessionInfo);

                    sessionId = SessionHandler.getInstance(mContext).getSessionId(sessionInfo);
                }
                else {
                    // A known pair reuses the stored SessionInfo, including its already imported
                    // GSS name.
                    sessionInfo = SessionHandler.getInstance(mContext).getSessionInfo(sessionId);
                }

                // The id is still missing only when adding the session failed; that case becomes
                // SSO_ERR_SESSION_ADDITION_FAILED.
                if (sessionId == SingleSignOnConstants.SESSION_ID_NOT_FOUND) {
                    mStatusCode = ErrorConstants.SSO_ERR_SESSION_ADDITION_FAILED;
                }
                else {
                    // Cleared before generateToken, because mStatusCode may still hold a code from
                    // an earlier request or from a receiver.
                    mStatusCode = 0L;
                    generateToken(sessionInfo, response);

                    // generateToken leaves the last GSS minor status in the response, and a
                    // non-zero value here decides whether an interactive login can help.
                    if (response.mErrorMinorStatus[0] != 0) {
                        Utility.writeToLog(
                                CLASS_NAME,
                                "getToken",
                                SingleSignOnConstants.DEBUG,
                                mContext.getResources().getString(R.string.gss_minor_status,
                                        (int) response.mErrorMinorStatus[0]));

                        // Only these four minor codes, meaning no usable ticket or cache, start a
                        // login; any other minor code falls to default and keeps the status
                        // generateToken already set.
                        switch ((int) response.mErrorMinorStatus[0]) {
                        case (int) ErrorConstants.KRB5KDC_ERR_NEVER_VALID:
                        case (int) ErrorConstants.KRB5KRB_AP_ERR_TKT_EXPIRED:
                        case (int) ErrorConstants.KRB5_CC_NOTFOUND:
                        case (int) ErrorConstants.KRB5_FCC_NOFILE:

                            // Reset so that the check after the wait sees success unless a
                            // receiver or LoginThread stores a failure code.
                            mStatusCode = 0L;

                            // A fresh single-count latch for each login, because the releasing
                            // code sets the field to null after counting it down.
                            mLatchToBlockDuringSignin = new CountDownLatch(1);

                            // Prepare a BroadcastReceiver for UserDetailReceiver
                            if (mUserDetailReceiver == null) {
                                mUserDetailReceiver = new UserDetailReceiver();
                            }
                            // Both receivers are registered before the activity starts, so the
                            // credentials broadcast and the forced-closure broadcast cannot arrive
                            // before anyone listens.
                            BroadcastReceiverHandler.getInstance(mContext).registerBroadcastReceiver(
                                    mUserDetailReceiver, Krb5Constants.USER_DETAILS);

                            // Prepare a BroadcastReceiver for closing the KerberosLoginActivity
                            // forcefully when Login was not successful
                            if (mUnsuccessfulLoginActivityClosedReceiver == null) {
                                mUnsuccessfulLoginActivityClosedReceiver = new UnsuccessfulLoginActivityClosedReceiver();
                            }
                            BroadcastReceiverHandler.getInstance(mContext).registerBroadcastReceiver(
                                    mUnsuccessfulLoginActivityClosedReceiver,
                                    Krb5Constants.FORCED_LOGIN_ACTIVITY_CLOSURE);

                            // Removes the old credential cache so that the following kinit writes
                            // a new ticket into an empty cache.
                            destroyExistingCredentials();

                            final Intent loginIntent = new Intent(mContext, KerberosLoginActivity.class);
                            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(loginIntent);

                            // Blocks this synchronized call until LoginThread succeeds or
                            // UnsuccessfulLoginActivityClosedReceiver reports failure. A failed
                            // kinit alone only records mStatusCode and does not release the latch.
                            mLatchToBlockDuringSignin.await();

                            // One retry with the new ticket; if that attempt also fails, its
                            // status is reported and no second login is offered.
                            if (mStatusCode == 0L) {
                                generateToken(sessionInfo, response);
                            }

                            break;

                        default:
                            break;
                        }
                    }
                }
            }
        }
        catch (final InterruptedException e) {
            // An interrupted wait becomes SSO_ERR_LATCH_FAILED and is turned into an error message
            // below.
            mStatusCode = ErrorConstants.SSO_ERR_LATCH_FAILED;
            Utility.writeToLog(CLASS_NAME, "getToken", SingleSignOnConstants.ERROR, mContext.getResources()
                    .getString(R.string.latch_failed_error) + " " + e.getMessage());
        }

        // Every non-zero internal code is logged with its message and then replaced by
        // StatusCodes.FAILURE. For example, SSO_ERR_REQ_SERVICE_INVALID returns FAILURE with that
        // error's text as the only list entry. On success the list holds the Base64 token and the
        // status is 0.
        if (mStatusCode != 0L) {
            final String error = ErrorConstants.getErrorMessage(mContext, (int) mStatusCode);
            Utility.writeToLog(CLASS_NAME, "getToken", SingleSignOnConstants.ERROR, (int) mStatusCode + " : " + error);
            mStatusCode = StatusCodes.FAILURE;
            response.mMessage = error;
        }
        final ArrayList<String> result = new ArrayList<String>();
        result.add(response.mMessage);
        return new SingleSignOnServiceResponse((int) mStatusCode, result);
    }

    /**
     * Generates token after successful Authentication and Authorization with a resource.
     *
     * @param sessionInfo the session info
     * @param response the response receiving the token or the error
     */
    private synchronized void generateToken(final SessionInfo sessionInfo, final Response response) {
        // Mechanism OID used for the main context initiation when a default credential is
        // available.
        final gss_OID_desc gss_mech_spnego = new gss_OID_desc("1.3.6.1.5.5.2");

        long[] availableGSSServiceFlags = new long[1];
        long[] securityContextValidityTime = new long[1];

        // Requests an indefinite context lifetime; the granted lifetime comes back in
        // securityContextValidityTime.
        long desiredSecurityContextValidityTime = gsswrapperConstants.GSS_C_INDEFINITE;

        final gss_OID_desc securityMechanismUsed = new gss_OID_desc();

        final gss_buffer_desc tokenReceivedFromContextAcceptor = new gss_buffer_desc();
        final gss_buffer_desc tokenToSendToContextAcceptor = new gss_buffer_desc();
        // Starting from GSS_C_NO_CONTEXT makes gss_init_sec_context build a new context and its
        // first token on each call.
        gss_ctx_id_t_desc securityContextHandle = gsswrapperConstants.GSS_C_NO_CONTEXT;

        /** GSS name of the requested service, imported when the session was created. */
        final gss_name_t_desc serviceServerName = sessionInfo.getRequestedServiceGSSName();
        // A session without an imported GSS name yields SSO_ERR_GSS_SERVICE_INVALID and no GSS
        // calls are made.
        if (serviceServerName != null) {
            Utility.writeToLog(CLASS_NAME, "getToken", SingleSignOnConstants.INFO,
                    mContext.getString(R.string.authenticating_client, sessionInfo.getCallingApplicationPackageName()));
            // The output buffer starts empty; gss_init_sec_context fills it with the token that is
            // later Base64-encoded.
            tokenToSendToContextAcceptor.setLength(0L);
            tokenToSendToContextAcceptor.setValue(null);

            // Requests replay detection, sequencing, confidentiality and integrity for the
            // context.
            final long requestedGSSServicesFlags = gsswrapperConstants.GSS_C_REPLAY_FLAG
                    ^ gsswrapperConstants.GSS_C_SEQUENCE_FLAG ^ gsswrapperConstants.GSS_C_CONF_FLAG
                    ^ gsswrapperConstants.GSS_C_INTEG_FLAG;
            Utility.writeToLog(CLASS_NAME, "getToken", SingleSignOnConstants.INFO, mContext.getResources().getString(R.string.fetching_token));
            long majorStatus = 0;
            final long[] lifetime = new long[1];
            final int[] cred_usage = new int[1];

            // Checks the default credential (GSS_C_NO_CREDENTIAL) before building a token; a
            // non-complete status here means the ticket is absent or unusable.
            majorStatus = gsswrapper.gss_inquire_cred(response.mErrorMinorStatus,
                    gsswrapperConstants.GSS_C_NO_CREDENTIAL, null, lifetime, cred_usage, null);

            if (majorStatus != gsswrapperConstants.GSS_S_COMPLETE) {
                final long inquireCredMajSta = majorStatus;
                Utility.writeToLog(
                        CLASS_NAME,
                        "getToken",
                        SingleSignOnConstants.DEBUG,
                        "gss_inquire_cred() API call with MajStatus: " + Long.toString(majorStatus)
                                + " MinStatus: "
                                + ErrorConstants.getErrorMessage(mContext, (int) response.mErrorMinorStatus[0]));

                // Empty input token for the diagnostic call below, which runs only to obtain a
                // minor status that explains why no credential is usable.
                final gss_buffer_desc temptoken = new gss_buffer_desc();

                // In case of API failure, do Test call for oid mech & check error code
                majorStatus = gsswrapper.gss_init_sec_context(response.mErrorMinorStatus,
                        gsswrapperConstants.GSS_C_NO_CREDENTIAL, securityContextHandle, serviceServerName,
                        gsswrapperConstants.GSS_C_NO_OID, requestedGSSServicesFlags,
                        desiredSecurityContextValidityTime, gsswrapperConstants.GSS_C_NO_CHANNEL_BINDINGS, temptoken,
                        securityMechanismUsed, tokenToSendToContextAcceptor, availableGSSServiceFlags,
                        securityContextValidityTime);

                Utility.writeToLog(
                        CLASS_NAME,
                        "getToken",
                        SingleSignOnConstants.DEBUG,
                        "Test gss_init_sec_context(oid_krb) API call with MajStatus: " + Long.toString(majorStatus)
                                + " MinStatus: "
                                + ErrorConstants.getErrorMessage(mContext, (int) response.mErrorMinorStatus[0]));
                // An expired-credentials major status combined with a not-yet-valid minor code
                // from the test call is reported as ticket expired, so that getToken's switch
                // starts a new login. Other combinations keep the test call's minor code.
                if (inquireCredMajSta == gsswrapperConstants.GSS_S_CREDENTIALS_EXPIRED
                        && response.mErrorMinorStatus[0] == ErrorConstants.KRB5KRB_AP_ERR_TKT_NYV) {
                    response.mErrorMinorStatus[0] = ErrorConstants.KRB5KRB_AP_ERR_TKT_EXPIRED;
                }
            }
            else {
                // With a usable credential, the first context token is built for the session's
                // service name using the mechanism OID above.
                majorStatus = gsswrapper.gss_init_sec_context(response.mErrorMinorStatus,
                        gsswrapperConstants.GSS_C_NO_CREDENTIAL, securityContextHandle, serviceServerName,
                        gss_mech_spnego, requestedGSSServicesFlags, desiredSecurityContextValidityTime,
                        gsswrapperConstants.GSS_C_NO_CHANNEL_BINDINGS, tokenReceivedFromContextAcceptor,
                        securityMechanismUsed, tokenToSendToContextAcceptor, availableGSSServiceFlags,
                        securityContextValidityTime);

                // CONTINUE_NEEDED is not logged as an error, because the first leg of a
                // multi-round exchange still produces a token to send.
                if (majorStatus != gsswrapperConstants.GSS_S_COMPLETE
                        && majorStatus != gsswrapperConstants.GSS_S_CONTINUE_NEEDED) {
                    Utility.writeToLog(CLASS_NAME, "getToken", SingleSignOnConstants.ERROR,
                            ErrorConstants.getErrorMessage(mContext, (int) response.mErrorMinorStatus[0]));
                }
            }
            // Token processing runs only when the minor status is zero; otherwise that minor code
            // becomes mStatusCode and getToken decides whether to prompt.
            if (response.mErrorMinorStatus[0] == 0) {
                // GSS_C_NO_BUFFER asks gss_delete_sec_context not to produce a deletion token;
                // only the local context is released.
                final gss_buffer_desc tokenToSendToContextAcceptorForDeletion = gsswrapperConstants.GSS_C_NO_BUFFER;
                majorStatus = gsswrapper.gss_delete_sec_context(response.mErrorMinorStatus, securityContextHandle,
                        tokenToSendToContextAcceptorForDeletion);
                if (majorStatus != gsswrapperConstants.GSS_S_COMPLETE) {
                    mStatusCode = response.mErrorMinorStatus[0];
                }
                else {
                    // Do Token processing.

                    gsswrapper.gss_release_buffer(response.mErrorMinorStatus, tokenReceivedFromContextAcceptor);

                    gsswrapper.gss_release_oid(response.mErrorMinorStatus, securityMechanismUsed);

                    gsswrapper.gss_release_buffer(response.mErrorMinorStatus, tokenToSendToContextAcceptorForDeletion);

                    // The output token's bytes are Base64-encoded without line breaks, so the
                    // caller receives a single-line string.
                    response.mMessage = Base64.encodeToString(gsswrapper.getDescArray(tokenToSendToContextAcceptor),
                            Base64.NO_WRAP);
                    mStatusCode = 0L;
                }
            }
            else {
                mStatusCode = response.mErrorMinorStatus[0];
            }
        }
        else {
            mStatusCode = ErrorConstants.SSO_ERR_GSS_SERVICE_INVALID;
        }

        // Catches a non-zero minor status left by the release calls after mStatusCode was already
        // set to 0, so such a run is not reported as success.
        if (response.mErrorMinorStatus[0] != 0 && mStatusCode == 0L) {
            mStatusCode = response.mErrorMinorStatus[0];
        }
    }

    /**
     * Gets the TGT.
     *
     * @param kinitFor 1 for a renew request, 0 for a login request
     * @return the TGT
     */
    private Krb5Result getTGT(final int kinitFor) {

        // Builds a kinit argument string. A renew request gives "-V -R -c <cache> <user>"; a new
        // request gives "-V -l <lifetime> [-r <renew>] -c <cache> <user>". Any other kinitFor
        // value leaves the string empty.
        final StringBuilder arg = new StringBuilder();
        String param = "";

        if (kinitFor == Krb5Constants.REQUEST_RENEW_TKT) {
            arg.append("-V").append(" -R").append(" -c ")
                    .append(Krb5Helper.getInstance(mContext).getKerberosCCacheFilePath()).append(" ").append(mUsername);
            // Suffix used only in the log line below to tell a renewal apart from a login.
            param = " on renew request";
        }
        else if (kinitFor == Krb5Constants.REQUEST_NEW_TKT) {
            // Configuration is reloaded before each new login so that the current ticket and renew
            // lifetimes are used.
            Krb5Helper.getInstance(mContext).initializeConfParameters();
            final String renewTime = Krb5Helper.getInstance(mContext).getRenewLifetime();
            arg.append("-V").append(" -l ").append(Krb5Helper.getInstance(mContext).getTicketLifetime());

            // An empty renew lifetime omits -r and marks the ticket as not renewable, so
            // LoginThread will not schedule renewal.
            if (!renewTime.equals("")) {
                isTGTRenewable = true;
                arg.append(" -r ").append(renewTime);
            }
            else {
                isTGTRenewable = false;
            }
            arg.append(" -c ").append(Krb5Helper.getInstance(mContext).getKerberosCCacheFilePath()).append(" ")
                    .append(mUsername);
        }

        final String argString = arg.toString();
        // The argc passed to native code is Krb5Helper's word count of the same string, so the
        // string and the count must stay in step.
        final Krb5Result resultObject = nativeKinit(argString,
                Krb5Helper.getInstance(mContext).countWords(argString));
        Utility.writeToLog(CLASS_NAME, "JAVA JNI:getTGT", SingleSignOnConstants.DEBUG,
                mContext.getResources().getString(R.string.return_value_from_native_lib,
                        resultObject.getKrb5Code(), "of kinit" + param));

        return resultObject;
    }

    /**
     * Start renew tgt thread.
     */
    public void startRenewTGTThread() {
        Utility.writeToLog(CLASS_NAME, "startRenewTGTThread", SingleSignOnConstants.DEBUG,
                mContext.getResources().getString(R.string.executing));

        // A validity of zero or less in preferences means no ticket details were saved by
        // renewTGT, and nothing is scheduled.
        final long tktValidity = EnterpriseSecurityManagerPrefs.getInstance(mContext).getTicketValidity();

        if (mUsername == null) {
            // After a restart the in-memory username is null, so the one saved by renewTGT is
            // restored for the renewal kinit.
            mUsername = EnterpriseSecurityManagerPrefs.getInstance(mContext).getUserName();
        }

        if (tktValidity > 0 && mUsername != null) {
            // Restores the saved ticket times before renewTGT recomputes the delay and checks
            // whether the ticket is renewable.
            mValidTill = tktValidity;
            mAuthenticatedAt = EnterpriseSecurityManagerPrefs.getInstance(mContext).getAuthenticationTime();
            mRenewableTill = EnterpriseSecurityManagerPrefs.getInstance(mContext).getRenewTime();

            renewTGT();
        }
    }

    /**
     * Renew tgt.
     */
    private void renewTGT() {
        Utility.writeToLog(CLASS_NAME, "renewTGT", SingleSignOnConstants.DEBUG, mContext.getResources().getString(R.string.executing));

        final long currentTime = new Date().getTime();
        // Renew ten minutes before the ticket expires
        final long renewAfterTimeInMillis = mValidTill - Krb5Constants.TGT_RENEW_THRESHOLD_TIME - currentTime;

        Utility.writeToLog(CLASS_NAME, "renewTGT", SingleSignOnConstants.DEBUG, "renewAfterTimeInMillis [" + renewAfterTimeInMillis + "]");

        // Renewal is scheduled only when time remains and Krb5Helper judges the ticket renewable
        // from its three times; otherwise any pending renewal is cancelled.
        if (renewAfterTimeInMillis > 0
                && Krb5Helper.getInstance(mContext).isTGTRenewable(mAuthenticatedAt, mValidTill, mRenewableTill)) {
            // Store the ticket details for renew, if required when process is killed
            EnterpriseSecurityManagerPrefs.getInstance(mContext).setTicketValidity(mValidTill);
            // The values are saved so that startRenewTGTThread can reschedule renewal after the
            // process is restarted.
            EnterpriseSecurityManagerPrefs.getInstance(mContext).setAuthenticationTime(mAuthenticatedAt);
            EnterpriseSecurityManagerPrefs.getInstance(mContext).setRenewTime(mRenewableTill);
            EnterpriseSecurityManagerPrefs.getInstance(mContext).setUserName(mUsername);

            // At most one renewal thread exists, because any earlier one is interrupted before a
            // new one is started.
            cancelTGTRenewal();

            sRenewTGTThread = new RenewTGTThread(currentTime, renewAfterTimeInMillis);
            sRenewTGTThread.start();
        }
        else {
            cancelTGTRenewal();
        }
    }

    /**
     * Used to cancel TGT renewal, if scheduled
     */
    public void cancelTGTRenewal() {
        // Interrupting the sleeping thread makes sleep throw InterruptedException, so its result
        // becomes -1 and it logs a cancellation instead of renewing.
        if (sRenewTGTThread != null) {
            sRenewTGTThread.interrupt();
            sRenewTGTThread = null;
        }
    }

    /**
     * Kinit prompter.
     *
     * @param name the name
     * @param banner the banner
     * @param prompts the prompts
     * @return the string[]
     */
    private String[] kinitPrompter(final String name, final String banner, final KinitPrompt[] prompts) {
        // Only a single prompt, answered with the password, is supported.
        String[] results = new String[prompts.length];
        Utility.writeToLog(CLASS_NAME, "kinitPrompter", SingleSignOnConstants.DEBUG, mContext.getResources().getString(R.string.banner, banner));

        // More than one prompt is refused with KRB5KDC_ERR_KEY_EXP; the code is broadcast to the
        // login activity and null is returned.
        if (prompts.length > 1) {
            mStatusCode = ErrorConstants.KRB5KDC_ERR_KEY_EXP;
            final Intent loginActivityBroadcastIntent = new Intent(
                    Krb5Constants.TO_LOGIN_ACTIVITY_FROM_SERVICE);
            loginActivityBroadcastIntent.putExtra(SingleSignOnConstants.STATUS_CODE, mStatusCode);
            BroadcastReceiverHandler.getInstance(mContext).sendBroadcast(loginActivityBroadcastIntent);
            Utility.writeToLog(CLASS_NAME, "kinitPrompter", SingleSignOnConstants.ERROR,
                    mStatusCode + "\n"
                            + mContext.getResources().getString(R.string.multi_prompt_not_supported));
            results = null;
        }
        else {
            // A banner with no prompts still gets a one-element array, so the password is placed
            // in slot 0.
            if (prompts.length == 0 && banner != null) {
                results = new String[1];
            }

            results[0] = mPassword;
        }
        return results;
    }

    /**
     * Get Kerberos credential cache in binary format
     *
     * @return Kerberos credential cache file in byte array
     */
    public synchronized SingleSignOnServiceResponse getCredentials() {
        // Re-publishes this object for UserLoginService, as in getToken, before any login flow can
        // start.
        instance = this;
        final long[] errorMinorStatus = new long[1];
        final long[] lifetime = new long[1];
        final int[] cred_usage = new int[1];
        int statusCode = 0;
        byte[] credBytes = null;
        byte[] confBytes = null;
        final ArrayList<byte[]> result = new ArrayList<byte[]>();

        try {
            final long majorStatus = gsswrapper.gss_inquire_cred(errorMinorStatus,
                    gsswrapperConstants.GSS_C_NO_CREDENTIAL, null, lifetime, cred_usage, null);

            // A failed inquiry makes the status SSO_ERR_TGT_FETCH_FAILED. By operator precedence
            // the minor code becomes ticket-expired either when the major is credentials-expired
            // with a not-yet-valid minor, or whenever the minor equals 100001, whatever the major.
            if (majorStatus != gsswrapperConstants.GSS_S_COMPLETE) {
                Utility.writeToLog(
                        CLASS_NAME,
                        "getCredentials",
                        SingleSignOnConstants.DEBUG,
                        "gss_inquire_cred() API call with MajStatus: " + Long.toString(majorStatus)
                                + " MinStatus: "
                                + ErrorConstants.getErrorMessage(mContext, (int) errorMinorStatus[0]));
                if (majorStatus == gsswrapperConstants.GSS_S_CREDENTIALS_EXPIRED
                        && errorMinorStatus[0] == ErrorConstants.KRB5KRB_AP_ERR_TKT_NYV
                        || errorMinorStatus[0] == 100001L) {
                    errorMinorStatus[0] = ErrorConstants.KRB5KRB_AP_ERR_TKT_EXPIRED;
                }
                statusCode = (int) ErrorConstants.SSO_ERR_TGT_FETCH_FAILED;
            }

            if (errorMinorStatus[0] != 0) {
                Utility.writeToLog(
                        CLASS_NAME,
                        "getCredentials",
                        SingleSignOnConstants.DEBUG,
                        mContext.getResources().getString(R.string.gss_minor_status,
                                (int) errorMinorStatus[0]));

                // The same four minor codes as in getToken start an interactive login; other
                // non-zero minor codes fall to default and return with the status set above.
                switch ((int) errorMinorStatus[0]) {
                case (int) ErrorConstants.KRB5KDC_ERR_NEVER_VALID:
                case (int) ErrorConstants.KRB5KRB_AP_ERR_TKT_EXPIRED:
                case (int) ErrorConstants.KRB5_CC_NOTFOUND:
                case (int) ErrorConstants.KRB5_FCC_NOFILE:

                    // Fresh latch for this login, released by LoginThread on success or by
                    // UnsuccessfulLoginActivityClosedReceiver on failure.
                    mLatchToBlockDuringKrbAuth = new CountDownLatch(1);

                    // Prepare a BroadcastReceiver for UserDetailReceiver
                    if (mUserDetailReceiver == null) {
                        mUserDetailReceiver = new UserDetailReceiver();
                    }
                    // Receivers are registered before the activity starts so that neither
                    // broadcast can be missed.
                    BroadcastReceiverHandler.getInstance(mContext).registerBroadcastReceiver(mUserDetailReceiver,
                            Krb5Constants.USER_DETAILS);

                    // Prepare a BroadcastReceiver for closing the KerberosLoginActivity
                    // forcefully when Login was not successful
                    if (mUnsuccessfulLoginActivityClosedReceiver == null) {
                        mUnsuccessfulLoginActivityClosedReceiver = new UnsuccessfulLoginActivityClosedReceiver();
                    }
                    BroadcastReceiverHandler.getInstance(mContext).registerBroadcastReceiver(
                            mUnsuccessfulLoginActivityClosedReceiver,
                            Krb5Constants.FORCED_LOGIN_ACTIVITY_CLOSURE);

                    destroyExistingCredentials();

                    final Intent loginIntent = new Intent(mContext, KerberosLoginActivity.class);
                    loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(loginIntent);

                    // Blocks this synchronized call until the login flow ends; mStatusCode then
                    // holds 0 or the failure code set by the closure receiver.
                    mLatchToBlockDuringKrbAuth.await();

                    if (mStatusCode == 0L) {
                        // After a successful login the new cache and configuration files are read,
                        // and the status is set to 0 even though it was SSO_ERR_TGT_FETCH_FAILED
                        // before.
                        credBytes = Utility.fileToBytes(Krb5Helper.getInstance(mContext).getKerberosCCacheFilePath());
                        confBytes = Utility.fileToBytes(Krb5Helper.getInstance(mContext).getKerberosConfFilePath());
                        statusCode = 0;
                    }
                    else {
                        statusCode = (int) mStatusCode;
                    }

                    break;

                default:
                    break;
                }
            }
            else {
                // Any zero minor status takes this branch, which resets statusCode to 0 and reads
                // both files.
                statusCode = 0;
                credBytes = Utility.fileToBytes(Krb5Helper.getInstance(mContext).getKerberosCCacheFilePath());
                confBytes = Utility.fileToBytes(Krb5Helper.getInstance(mContext).getKerberosConfFilePath());
            }
        }
        catch (final InterruptedException e) {
            statusCode = (int) ErrorConstants.SSO_ERR_LATCH_FAILED;
            Utility.writeToLog(CLASS_NAME, "getCredentials", SingleSignOnConstants.ERROR, mContext.getResources()
                    .getString(R.string.latch_failed_error) + " " + e.getMessage());
        }
        catch (final FileNotFoundException e) {
            // A missing cache or configuration file, or a read error, is reported as
            // SSO_ERR_TGT_FETCH_FAILED.
            statusCode = (int) ErrorConstants.SSO_ERR_TGT_FETCH_FAILED;
            Utility.writeToLog(CLASS_NAME, "getCredentials", SingleSignOnConstants.ERROR, mContext.getResources().getString(
                    R.string.file_not_found) + " " + e.getMessage());
        }
        catch (final IOException e) {
            statusCode = (int) ErrorConstants.SSO_ERR_TGT_FETCH_FAILED;
            Utility.writeToLog(CLASS_NAME, "getCredentials", SingleSignOnConstants.ERROR,
                    mContext.getResources().getString(R.string.IOException_occurred_while_file_operation) + " "
                            + e.getMessage());
        }

        // On failure the list holds one entry, the error message as bytes, and the status is
        // StatusCodes.FAILURE. On success it holds two entries, the cache bytes first and then the
        // configuration bytes.
        if (statusCode != 0) {
            final String error = ErrorConstants.getErrorMessage(mContext, statusCode);
            Utility.writeToLog(CLASS_NAME, "getCredentials", SingleSignOnConstants.ERROR, statusCode + " : " + error);
            statusCode = StatusCodes.FAILURE;
            result.add(error.getBytes());
        }
        else {
            result.add(credBytes);
            result.add(confBytes);
        }
        return new SingleSignOnServiceResponse(statusCode, result);
    }

    /**
     * Ticket properties.
     *
     * @param authenticatedAt authentication time in seconds
     * @param validTill validity end in seconds
     * @param renewableTill renewal limit in seconds
     */
    private void ticketProperties(final int authenticatedAt, final int validTill, final int renewableTill) {
        // multiplying it by 1000 as date timestamp is in milliseconds & tickets time is in seconds.
        mAuthenticatedAt = authenticatedAt * 1000L;
        // The 1000L factor makes this long arithmetic. With int arithmetic, 3,000,000 seconds
        // times 1000 would exceed the int maximum of 2,147,483,647 and wrap around.
        mValidTill = validTill * 1000L;
        mRenewableTill = renewableTill * 1000L;

        // Date objects built only for the readable log lines below.
        final Date d1 = new Date(mAuthenticatedAt);
        final Date d2 = new Date(mValidTill);
        final Date d3 = new Date(mRenewableTill);

        Utility.writeToLog(CLASS_NAME, "ticketProperties", SingleSignOnConstants.INFO,
                mContext.getResources().getString(R.string.authenticated_at, d1.toString()));
        Utility.writeToLog(CLASS_NAME, "ticketProperties", SingleSignOnConstants.INFO,
                mContext.getResources().getString(R.string.valid_till, d2.toString()));
        Utility.writeToLog(CLASS_NAME, "ticketProperties", SingleSignOnConstants.INFO,
                mContext.getResources().getString(R.string.renewable_till, d3.toString()));
        Utility.writeToLog(CLASS_NAME, "ticketProperties", SingleSignOnConstants.INFO, mContext.getResources().getString(R.string.current_timestamp, new Date(System.currentTimeMillis()).toString()));
    }

    /**
     * Call to destroyExistingCredentials() to delete the default credential cache
     *
     * @return the result of the native kdestroy call
     */
    private Krb5Result destroyExistingCredentials() {

        // kdestroy is aimed at the same cache path that kinit writes and that getCredentials
        // reads.
        final String argString = "-c " + Krb5Helper.getInstance(mContext).getKerberosCCacheFilePath();
        final Krb5Result resultObject = nativeKdestroy(argString,
                Krb5Helper.getInstance(mContext).countWords(argString));

        Utility.writeToLog(
                CLASS_NAME,
                "JAVA JNI:destroyCredentials",
                SingleSignOnConstants.DEBUG,
                mContext.getResources().getString(R.string.return_value_from_native_lib, resultObject.getResult(),
                        "of kdestroy"));

        return resultObject;
    }

    /**
     * Append text.
     *
     * @param text that has to appended to the debug log
     */
    private void appendText(final String text) {
        // Writes the given text to the log at INFO level.
        Utility.writeToLog(CLASS_NAME, "appendText", SingleSignOnConstants.INFO, text);
    }

    /**
     * Implements BroadcastReceiver interface.Used to get username and password that is used to
     * retrieve ticket on successful login.
     */
    private class UserDetailReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The action is checked, so this receiver acts only on the USER_DETAILS broadcast.
            if (intent.getAction().equalsIgnoreCase(Krb5Constants.USER_DETAILS)) {
                // Clearing the status here lets a successful LoginThread, which does not set
                // mStatusCode itself, release the waiting caller with success.
                mStatusCode = 0L;

                final String username = intent.getStringExtra(Krb5Constants.USERNAME);

                /** Validating username for domain */
                if (username != null && username.contains("@")) {
                    if (username.contains("@")
                            && username.split("@").length == 2) {
                        // Domain Name of username will be in uppercase

                        final String[] usernameSplit = username
                                .split("@");
                        final String domainName = usernameSplit[1]
                                .toUpperCase(Locale.ENGLISH);
                        mUsername = usernameSplit[0] + "@" + domainName;
                    }
                    else {
                        mUsername = username;
                    }
                } else {
                    // A null username or one without "@" is stored unchanged.
                    mUsername = username;
                }

                mPassword = intent.getStringExtra(Krb5Constants.PASSWORD);
                Utility.writeToLog(CLASS_NAME, "UserDetailReceiver:onReceive", SingleSignOnConstants.DEBUG,
                        mContext.getResources().getString(R.string.received_user_details));
                // Hands the login to UserLoginService, whose LOGIN_TO_SSO_SERVICE action starts a
                // LoginThread on the singleton.
                final Intent i = new Intent(context, UserLoginService.class);
                i.setAction(Krb5Constants.LOGIN_TO_SSO_SERVICE);
                context.startService(i);
            }
        }
    }

    /**
     * The Class RenewTGTThread.
     */
    private class RenewTGTThread extends Thread {

        /** The current time. */
        private final long currentTime;

        /** The renew after time in millis. */
        private final long renewAfterTimeInMillis;

        /**
         * Instantiates a new renew tgt thread.
         *
         * @param currentTime the current time
         * @param renewAfterTimeInMillis the renew after time in millis
         */
        public RenewTGTThread(final long currentTime, final long renewAfterTimeInMillis) {
            this.currentTime = currentTime;
            this.renewAfterTimeInMillis = renewAfterTimeInMillis;
        }

        @Override
        public void run() {
            Krb5Result result = new Krb5Result();

            try {
                Utility.writeToLog(
                        CLASS_NAME,
                        "RenewTGTThread",
                        SingleSignOnConstants.INFO,
                        mContext.getResources().getString(R.string.TGT_renewal_attempted_after,
                                Long.toString(renewAfterTimeInMillis),
                                new Date(currentTime + renewAfterTimeInMillis).toString()));

                // Sleeps until the renewal point; cancelTGTRenewal interrupts this sleep.
                sleep(renewAfterTimeInMillis);

                final long[] TGTValidFor = new long[1];
                // The ticket is checked first, because kinit -R can only renew a ticket that is
                // still in the cache.
                final long TGTState = Krb5Helper.getInstance(mContext).TGTExists(TGTValidFor);

                // Only a complete status leads to the renewal kinit; any other state is treated as
                // a failure with result 1.
                if (TGTState == gsswrapperConstants.GSS_S_COMPLETE) {
                    result = getTGT(Krb5Constants.REQUEST_RENEW_TKT);
                }
                else {
                    result.setResult(1);
                    Utility.writeToLog(CLASS_NAME, "RenewTGTThread", SingleSignOnConstants.ERROR,
                            mContext.getResources().getString(R.string.TGT_doesnt_exist_TGT_renew_error));
                }
            }
            catch (final InterruptedException e) {
                Utility.writeToLog(CLASS_NAME, "RenewTGTThread", SingleSignOnConstants.ERROR,
                        mContext.getResources().getString(R.string.TGT_renewal_fail_exception, e));
                // -1 marks an interrupted sleep, which the switch below logs as a cancellation.
                result.setResult(-1);
            }

            // Result 0 reschedules through renewTGT, 1 logs a failure and stops, and every other
            // value, including -1, logs a cancellation and stops.
            switch (result.getResult()) {
            case 0:
                Utility.writeToLog(CLASS_NAME, "RenewTGTThread:Success", SingleSignOnConstants.INFO,
                        mContext.getResources().getString(R.string.TGT_renewal_successful));
                // renewTGT computes the next delay from mValidTill, so the chain continues only
                // while that value lies ahead by more than the threshold.
                renewTGT();
                break;

            case 1:
                Utility.writeToLog(CLASS_NAME, "RenewTGTThread:Failure", SingleSignOnConstants.ERROR,
                        mContext.getResources().getString(R.string.TGT_renewal_fail_error));
                break;

            default:
                Utility.writeToLog(CLASS_NAME, "RenewTGTThread:Failure", SingleSignOnConstants.ERROR,
                        mContext.getResources().getString(R.string.TGT_renewal_cancelled));
                break;
            }
        }
    }

    /**
     * The Class Response. Used as a return type for generateToken() method.
     */
    private static class Response {

        /** The message contains the generated token if no error, otherwise error message. */
        String mMessage;

        /** The error minor status. */
        long[] mErrorMinorStatus;

        /**
         * Instantiates a new response.
         */
        Response() {
            // Default text returned when no token was generated and no error replaced it.
            mMessage = SingleSignOnConstants.TOKEN_NOT_GENERATED;
            // A one-element array, so the GSS wrapper calls can write the minor status into it for
            // the caller to read.
            mErrorMinorStatus = new long[1];
        }
    }

    /**
     * The Class UnsuccessfulLoginActivityClosedReceiver.
     */
    private class UnsuccessfulLoginActivityClosedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction().equalsIgnoreCase(Krb5Constants.FORCED_LOGIN_ACTIVITY_CLOSURE)) {
                // A missing or zero status extra becomes SSO_ERR_TGT_FETCH_FAILED, so a caller
                // waiting on a latch never reads this closure as a success.
                mStatusCode = intent.getLongExtra(SingleSignOnConstants.STATUS_CODE, 0L);

                if (mStatusCode == 0L) {
                    mStatusCode = ErrorConstants.SSO_ERR_TGT_FETCH_FAILED;
                }

                Utility.writeToLog(CLASS_NAME, "UnsuccessfulLoginActivityClosedReceiver:onReceive", SingleSignOnConstants.ERROR,
                        mContext.getResources().getString(R.string.unable_to_login));

                // Both receivers are unregistered and nulled, so the next login registers new
                // ones.
                if (mUnsuccessfulLoginActivityClosedReceiver != null) {
                    BroadcastReceiverHandler.getInstance(mContext).unregisterBroadcastReceiver(
                            mUnsuccessfulLoginActivityClosedReceiver);
                    mUnsuccessfulLoginActivityClosedReceiver = null;
                }

                if (mUserDetailReceiver != null) {
                    BroadcastReceiverHandler.getInstance(mContext).unregisterBroadcastReceiver(mUserDetailReceiver);
                    mUserDetailReceiver = null;
                }

                // mStatusCode is set above before either latch is counted down, so the released
                // getToken or getCredentials thread reads the failure code.
                if (mLatchToBlockDuringSignin != null) {
                    mLatchToBlockDuringSignin.countDown();
                    mLatchToBlockDuringSignin = null;
                }

                if (mLatchToBlockDuringKrbAuth != null) {
                    mLatchToBlockDuringKrbAuth.countDown();
                    mLatchToBlockDuringKrbAuth = null;
                }
            }
        }
    }

    /**
     * The Class UserLoginService.
     */
    public static class UserLoginService extends Service {

        @Override
        public IBinder onBind(final Intent intent) {
            // Returns null, so the service cannot be bound and is used only through startService.
            return null;
        }

        @Override
        public int onStartCommand(final Intent intent, final int flag, final int startId) {
            if (intent != null) {
                final String action = intent.getAction();
                // Only the LOGIN_TO_SSO_SERVICE action starts a login. The static instance must
                // already be set by getInstance, getToken or getCredentials.
                if (action != null && action.equals(Krb5Constants.LOGIN_TO_SSO_SERVICE)) {
                    // Creating the inner LoginThread object starts its thread from the
                    // constructor, so no other call is needed.
                    instance.new LoginThread();
                }
            }

            // START_NOT_STICKY causes the system not to restart the service if it gets
            // interrupted while running.
            return START_NOT_STICKY;
        }
    }

    /**
     * The Class LoginThread.
     */
    private class LoginThread implements Runnable {
        /** New thread object for Login tasks */
        Thread login;

        /**
         * Initializes the LoginThread and starts it.
         */
        LoginThread() {
            // A named thread keeps kinit's network work off the service's main thread.
            login = new Thread(this, "LoginThread");
            login.start();
        }

        @Override
        public void run() {
            long loginStatusCode;
            final Intent loginActivityBroadcastIntent = new Intent(
                    Krb5Constants.TO_LOGIN_ACTIVITY_FROM_SERVICE);

            // Without network access kinit is not attempted, and the status becomes
            // SSO_ERR_NETWORK_CONNECTION_NOTFOUND.
            if (Utility.isNetworkConnectionAvailable(mContext)) {
                final Krb5Result resultTGT = getTGT(Krb5Constants.REQUEST_NEW_TKT);

                // Result 0 is success, 1 carries a Kerberos error in getKrb5Code, and any other
                // value maps to SSO_ERR_TGT_FETCH_FAILED.
                switch (resultTGT.getResult()) {
                case 0:
                    // getTGT has just set isTGTRenewable from the configured renew lifetime, so
                    // renewal is scheduled only for renewable tickets.
                    if (isTGTRenewable) {
                        renewTGT();
                    }

                    // On success both receivers are dropped here, because the closure receiver
                    // that would also remove them is not triggered.
                    if (mUserDetailReceiver != null) {
                        BroadcastReceiverHandler.getInstance(mContext).unregisterBroadcastReceiver(mUserDetailReceiver);
                        mUserDetailReceiver = null;
                    }

                    if (mUnsuccessfulLoginActivityClosedReceiver != null) {
                        BroadcastReceiverHandler.getInstance(mContext).unregisterBroadcastReceiver(
                                mUnsuccessfulLoginActivityClosedReceiver);
                        mUnsuccessfulLoginActivityClosedReceiver = null;
                    }

                    loginStatusCode = 0L;
                    Utility.writeToLog(CLASS_NAME, "LoginThread:Success", SingleSignOnConstants.INFO,
                            mContext.getResources().getString(R.string.login_successful));
                    break;

                case 1:
                    loginStatusCode = resultTGT.getKrb5Code();
                    break;

                default:
                    loginStatusCode = ErrorConstants.SSO_ERR_TGT_FETCH_FAILED;
                    break;
                }
            }
            else {
                loginStatusCode = ErrorConstants.SSO_ERR_NETWORK_CONNECTION_NOTFOUND;
            }

            // The login activity receives the outcome in every case, through the same STATUS_CODE
            // extra that kinitPrompter uses.
            loginActivityBroadcastIntent.putExtra(SingleSignOnConstants.STATUS_CODE, loginStatusCode);
            BroadcastReceiverHandler.getInstance(mContext).sendBroadcast(loginActivityBroadcastIntent);

            // A failure only records mStatusCode and leaves the latches in place; the waiting
            // caller stays blocked until the forced-closure broadcast arrives, for example when
            // the user gives up.
            if (loginStatusCode != 0L) {
                Utility.writeToLog(CLASS_NAME, "LoginThread:Failure", SingleSignOnConstants.ERROR,
                        ErrorConstants.getErrorMessage(mContext, (int) loginStatusCode));
                mStatusCode = loginStatusCode;
            }
            else {
                // On success the waiting caller is released; mStatusCode is still 0 from
                // UserDetailReceiver, so getToken retries the token and getCredentials reads the
                // files.
                if (mLatchToBlockDuringSignin != null) {
                    mLatchToBlockDuringSignin.countDown();
                    mLatchToBlockDuringSignin = null;
                }

                if (mLatchToBlockDuringKrbAuth != null) {
                    mLatchToBlockDuringKrbAuth.countDown();
                    mLatchToBlockDuringKrbAuth = null;
                }
            }
            // The service stops itself after each login attempt, whether it succeeded or failed.
            mContext.stopService(new Intent(mContext, UserLoginService.class));
        }
    }
}
