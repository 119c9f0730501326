/*
 * Serves the management binder through which a privileged caller administers single sign-on. It
 * keeps the package whitelist in a database helper and writes Kerberos and SAML configuration
 * files, the customer logo and the company name pushed in a Bundle. It deletes the Kerberos
 * credential cache to force a fresh login and, on unenroll, wipes all of this state step by step.
 * Each binder method runs enforceSystemPermission before touching any state, so callers that are
 * neither the system UID nor signed like this app get a SecurityException. One instance is shared
 * process-wide through getInstance, and the token binder calls the non-binder isPackageWhitelisted
 * to decide which packages may receive tokens.
 */
package com.sec.android.service.singlesignon.SecurityManager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.SQLException;
import android.os.Binder;
import android.os.Bundle;
import android.os.RemoteException;

import com.sec.android.service.singlesignon.IEnterpriseSecurityManager2;
import com.sec.android.service.singlesignon.R;
import com.sec.android.service.singlesignon.SingleSignOnService;
import com.sec.android.service.singlesignon.constants.EnterpriseSecurityManagerConstants;
import com.sec.android.service.singlesignon.constants.SingleSignOnConstants;
import com.sec.android.service.singlesignon.protocols.Kerberos.KerberosRequestProcessor;
import com.sec.android.service.singlesignon.protocols.Kerberos.Krb5Helper;
import com.sec.android.service.singlesignon.protocols.SAML.SAMLHelper;
import com.sec.android.service.singlesignon.utility.ApplicationLogger;
import com.sec.android.service.singlesignon.utility.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class EnterpriseSecurityManager extends IEnterpriseSecurityManager2.Stub {
    private static EnterpriseSecurityManager sEnterpriseSecurityManager = null;
    /**
     * Handle for every whitelist read and write and for the database deletion in unenroll; it
     * stays null if the helper could not be created in the constructor.
     */
    private EnterpriseSecurityManagerDB mEnterpriseSecurityManagerDB = null;
    private Context mContext = null;
    /**
     * Worked out once at construction by isSSOInsideKnox from the app's data-directory path.
     */
    private boolean mSSOInsideKnox = false;
    private static final String CLASS_NAME = EnterpriseSecurityManager.class.getSimpleName();

    /**
     * Synchronized lazy singleton: only the context passed on the first call is kept, and later
     * calls ignore their argument.
     */
    public static synchronized EnterpriseSecurityManager getInstance(Context context) {
        if (null == sEnterpriseSecurityManager) {
            sEnterpriseSecurityManager = new EnterpriseSecurityManager(context);
        }
        return sEnterpriseSecurityManager;
    }

    private EnterpriseSecurityManager(Context context) {
        mContext = context;
        // Runs before the database is opened, so it depends only on the application info of the
        // context.
        mSSOInsideKnox = isSSOInsideKnox();
        try {
            mEnterpriseSecurityManagerDB = EnterpriseSecurityManagerDB.getDBHelper(mContext);
        }
        catch (SQLException sqle) {
            // A database helper that cannot be opened is logged and the whole service is
            // force-closed rather than running without a whitelist store.
            Utility.writeToLog(CLASS_NAME, "onCreate:DBHelperFailure", SingleSignOnConstants.DEBUG,
                mContext.getResources().getString(R.string.dbhelper_uninitialized) + sqle.getMessage());
            Utility.forceCloseSingleSignOnService();
        }
    }

    @Override
    public int setCustomerInfo(String companyName, String customerLogoPath) throws RemoteException {
        Utility.writeToLog(CLASS_NAME, "setCustomerInfo", SingleSignOnConstants.DEBUG, "Inside setCustomerInfo");
        enforceSystemPermission();
        return 0;
    }

    /**
     * Returns 0 on success and 1 otherwise; isAllowed chooses between adding the given packages to
     * the whitelist and removing them from it.
     */
    @Override
    public int setAppAllowedState(String[] appPackageNames, boolean isAllowed) throws RemoteException {
        Utility.writeToLog(CLASS_NAME, "setAppAllowedState", SingleSignOnConstants.DEBUG, "Inside setAppAllowedState");
        enforceSystemPermission();

        int retValue = 1;
        if (isAllowed) {
            /* Add packages to WhiteList */
            if (appPackageNames == null) {
                Utility.writeToLog(CLASS_NAME, "setSSOWhiteList", SingleSignOnConstants.ERROR,
                    mContext.getResources().getString(R.string.packages_to_be_whitelisted_are_null));
            }
            else if (mEnterpriseSecurityManagerDB.addPackagesToWhiteList(appPackageNames) != -1) {
                retValue = 0;
            }
            else {
                Utility.writeToLog(CLASS_NAME, "setSSOWhiteList", SingleSignOnConstants.ERROR,
                    mContext.getResources().getString(R.string.add_packages_to_white_list_failed));
            }
        }
        else {
            /* Remove packages from whitelist */
            if (appPackageNames == null) {
                Utility.writeToLog(CLASS_NAME, "deleteSSOWhiteList", SingleSignOnConstants.ERROR,
                    mContext.getResources().getString(R.string.packages_to_be_removed_from_whitelist_are_null));
            }
            else {
                int delRetValue = mEnterpriseSecurityManagerDB.removePackagesFromWhiteList(appPackageNames);
                // Success needs at least one removed row, so a call that names only packages that
                // were never whitelisted returns 1 even though the end state is the one asked for.
                if (delRetValue > 0) {
                    retValue = 0;
                }
                else {
                    Utility.writeToLog(CLASS_NAME, "deleteSSOWhiteList", SingleSignOnConstants.ERROR,
                        mContext.getResources().getString(R.string.remove_packages_from_white_list_failed));
                }
            }
        }
        return retValue;
    }

    @Override
    public boolean getAppAllowedState(String packageName) throws RemoteException {
        Utility.writeToLog(CLASS_NAME, "getAppAllowedState", SingleSignOnConstants.DEBUG, "Inside getAppAllowedState");
        enforceSystemPermission();
        boolean retValue = false;
        // A null name is logged and answered with false instead of being passed to the database.
        if (packageName == null) {
            Utility.writeToLog(CLASS_NAME, "getAppAllowedState", SingleSignOnConstants.ERROR,
                mContext.getResources().getString(R.string.app_package_name_is_null));
        }
        else {
            retValue = mEnterpriseSecurityManagerDB.isPackagePresentInWhiteList(packageName);
        }
        return retValue;
    }

    @Override
    public int forceReauthenticate() throws RemoteException {
        Utility.writeToLog(CLASS_NAME, "forceReauthenticate", SingleSignOnConstants.DEBUG, "Inside forceReauthenticate");
        enforceSystemPermission();
        // The cache file path comes from Krb5Helper, the same place the Kerberos side keeps its
        // cached credentials.
        File file = new File(Krb5Helper.getInstance(mContext).getKerberosCCacheFilePath());
        if (file.exists()) {
            Utility.writeToLog(CLASS_NAME, "forceReauthenticate", SingleSignOnConstants.DEBUG,
                mContext.getResources().getString(R.string.kerberos_credential_cache_file_exists));
            // Returns 1 only when the cache file exists and cannot be deleted.
            if (!file.delete()) {
                Utility.writeToLog(CLASS_NAME, "forceReauthenticate", SingleSignOnConstants.ERROR,
                    mContext.getResources().getString(R.string.kerberos_credential_cache_file_deletion_failed));
                return 1;
            }
            Utility.writeToLog(CLASS_NAME, "forceReauthenticate", SingleSignOnConstants.DEBUG,
                mContext.getResources().getString(R.string.kerberos_credential_cache_file_deleted));
            // Renewal is cancelled only after the file is really gone, so a failed delete leaves
            // the renewal schedule running.
            KerberosRequestProcessor.getInstance(mContext).cancelTGTRenewal();
        }
        else {
            Utility.writeToLog(CLASS_NAME, "forceReauthenticate", SingleSignOnConstants.DEBUG,
                mContext.getResources().getString(R.string.kerberos_credential_cache_file_does_not_exist));
        }
        // A missing cache file is already the wanted state and is reported as success.
        return 0;
    }

    @Override
    public int pushSSOData(Bundle data) throws RemoteException {
        Utility.writeToLog(CLASS_NAME, "pushData", SingleSignOnConstants.DEBUG, "Inside pushData");
        enforceSystemPermission();
        int retValue = 1;
        // Returns 0 once the directory checks pass, even if every item in the Bundle is absent or
        // blank. It returns 1 for a null or empty Bundle, an unknown Kerberos or SAML base path, a
        // failed directory check, or a write error.
        if (data != null && data.size() != 0) {
            try {
                // Both base paths must be known and both directory checks must succeed before any
                // file is written; the checks are tried in this order and the first failure ends
                // the call.
                if (Krb5Helper.getSSOServiceKerberosDirectoryPath() == null) {
                    Utility.writeToLog(CLASS_NAME, "pushData", SingleSignOnConstants.ERROR,
                        mContext.getResources().getString(R.string.kerberos_directory_path_is_empty));
                }
                else if (SAMLHelper.getSSOServiceSAMLDirectoryPath() == null) {
                    Utility.writeToLog(CLASS_NAME, "pushData", SingleSignOnConstants.ERROR,
                        mContext.getResources().getString(R.string.saml_directory_path_is_empty));
                }
                else if (!SAMLHelper.getInstance(mContext).checkRequiredSAMLDirectories()) {
                    Utility.writeToLog(CLASS_NAME, "pushData", SingleSignOnConstants.ERROR, "failed to create directories");
                }
                else if (!Krb5Helper.getInstance(mContext).checkRequiredKerberosDirectories()) {
                    Utility.writeToLog(CLASS_NAME, "pushData", SingleSignOnConstants.ERROR, "failed to create directories");
                }
                else {
                    // All four items are optional and are handled independently, so a Bundle may
                    // update just the logo or just the company name.
                    byte[] confData = data.getByteArray(EnterpriseSecurityManagerConstants.SSO_KRB_CONF_DATA);
                    byte[] customerLogo = data.getByteArray(EnterpriseSecurityManagerConstants.SSO_CUSTOMER_LOGO);
                    String customerName = data.getString(EnterpriseSecurityManagerConstants.SSO_CUSTOMER_NAME);
                    byte[] samlConfData = data.getByteArray(EnterpriseSecurityManagerConstants.SSO_IDP_CONF_DATA);
                    // push for kerberos conf data
                    if (confData == null || new String(confData).trim().length() == 0) {
                        Utility.writeToLog(CLASS_NAME, "pushData", SingleSignOnConstants.ERROR,
                            mContext.getResources().getString(R.string.conf_data_is_null));
                    }
                    else {
                        String confFilePath = Krb5Helper.getInstance(mContext).getKerberosConfFilePath();
                        writeFile(confData, confFilePath);
                    }
                    // push for saml conf data
                    if (samlConfData == null || new String(samlConfData).trim().length() == 0) {
                        Utility.writeToLog(CLASS_NAME, "pushData", SingleSignOnConstants.ERROR,
                            mContext.getResources().getString(R.string.conf_data_is_null));
                    }
                    else {
                        // The SAML configuration always goes to saml.conf directly inside the SAML
                        // directory.
                        String fileName = SAMLHelper.getSSOServiceSAMLDirectoryPath()
                            + "/saml.conf";
                        writeFile(samlConfData, fileName);
                        // The IdP data is reloaded right after saml.conf is written, so later SAML
                        // requests use the new settings without restarting the service.
                        SAMLHelper.getInstance(mContext).initializeIdpData();
                    }
                    // push for customer logo
                    if (customerLogo == null) {
                        Utility.writeToLog(CLASS_NAME, "pushData", SingleSignOnConstants.DEBUG,
                            mContext.getResources().getString(R.string.customerLogo_is_null));
                    }
                    else {
                        // The logo is written to the path that SingleSignOnService fixes in
                        // onCreate under its data directory, and unenroll deletes that same file.
                        writeFile(customerLogo, SingleSignOnService.getSSOServiceCustomerLogoPath());
                    }
                    // push for customer name
                    if (customerName == null || customerName.trim().length() == 0) {
                        Utility.writeToLog(CLASS_NAME, "pushData", SingleSignOnConstants.DEBUG,
                            mContext.getResources().getString(R.string.customerName_is_null));
                    }
                    else {
                        // A blank or whitespace-only name is skipped, leaving any previously
                        // stored company name in place.
                        EnterpriseSecurityManagerPrefs.getInstance(mContext).setCompanyName(customerName);
                    }
                    retValue = 0;
                }
            }
            catch (FileNotFoundException e) {
                // A failed write stops the remaining items: files written earlier in the same call
                // stay on disk and the method returns 1. FileNotFoundException is caught before
                // IOException because it is a subclass of it.
                Utility.writeToLog(CLASS_NAME, "pushData", SingleSignOnConstants.ERROR,
                    mContext.getResources().getString(R.string.file_not_found) + e.getMessage());
            }
            catch (IOException e) {
                Utility.writeToLog(CLASS_NAME, "pushData", SingleSignOnConstants.ERROR,
                    mContext.getResources().getString(R.string.IOException_occurred_while_file_operation)
                        + e.getMessage());
            }
        }
        else {
            Utility.writeToLog(CLASS_NAME, "pushData", SingleSignOnConstants.ERROR, "data is NULL");
        }

        return retValue;
    }

    @Override
    public int unenroll() throws RemoteException {
        Utility.writeToLog(CLASS_NAME, "unenroll", SingleSignOnConstants.DEBUG, "Inside unenroll");
        /* Remove the whitelist database, preferences, customer logo and protocol data */
        boolean retValue = true;
        // The permission check comes before any cleanup, so an unauthorized caller gets a
        // SecurityException with nothing deleted.
        enforceSystemPermission();
        // Each cleanup step runs only if every earlier one succeeded, so the first failure leaves
        // all later data in place; the database is closed before its file is deleted.
        if (retValue && mEnterpriseSecurityManagerDB != null) {
            mEnterpriseSecurityManagerDB.close();
            retValue = mEnterpriseSecurityManagerDB.deleteDatabase();
        }
        if (retValue) {
            retValue = EnterpriseSecurityManagerPrefs.getInstance(mContext).deleteEnterpriseSecurityManagerPrefs();
        }
        if (retValue) {
            File customerLogoFile = new File(SingleSignOnService.getSSOServiceCustomerLogoPath());
            if (customerLogoFile.exists()) {
                // An absent logo file is not an error; only a failed delete of an existing file
                // stops the chain.
                retValue = customerLogoFile.delete();
            }
        }
        if (retValue) {
            retValue = Utility
                .deleteSubFolders(mContext, Krb5Helper.getSSOServiceKerberosDirectoryPath());
            // Ticket renewal is cancelled whenever this block runs, even if deleting the Kerberos
            // subfolders failed.
            KerberosRequestProcessor.getInstance(mContext).cancelTGTRenewal();
        }
        if (retValue) {
            retValue = Utility.deleteSubFolders(mContext, SAMLHelper.getSSOServiceSAMLDirectoryPath());
            // In-memory IdP data and the SSL verification domains are cleared alongside the SAML
            // files, so no state from the old configuration survives in memory.
            SAMLHelper.getInstance(mContext).clearIdpData();
            SAMLHelper.clearSSLVerificationDomains();
        }
        if (retValue) {
            // The app cache directory is emptied last among the file deletions.
            retValue = Utility.deleteSubFolders(mContext, mContext.getCacheDir().getAbsolutePath());
        }
        if (retValue) {
            // The logger is destroyed only after every deletion succeeded, so a partial unenroll
            // can still be logged.
            ApplicationLogger.destroyInstance(mContext);
        }
        // The Kerberos directory check is evaluated first and unconditionally, even after a failed
        // cleanup; because && short-circuits, a false Kerberos check skips the SAML check. The
        // result is 0 only when both checks and every cleanup step succeed.
        return (Krb5Helper.getInstance(mContext).checkRequiredKerberosDirectories())
            && (SAMLHelper.getInstance(mContext).checkRequiredSAMLDirectories()) && retValue ? 0
            : 1;
    }

    /**
     * A FileOutputStream opened this way truncates an existing file, so each push fully replaces
     * the previous content. The stream is closed in finally and any exception goes to the caller.
     */
    private void writeFile(byte[] data, String fileName) throws IOException, FileNotFoundException {
        Utility.writeToLog(CLASS_NAME, "writeFile", SingleSignOnConstants.DEBUG, "Inside writeFile");
        OutputStream out = null;
        try {
            out = new FileOutputStream(fileName);
            out.write(data);
        }
        finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * A caller running as the system UID passes at once; any other caller must pass the signature
     * comparison. The SecurityException is raised on the binder thread and is delivered to the
     * remote caller.
     */
    private void enforceSystemPermission() {
        boolean isSystemCaller = Binder.getCallingUid() == android.os.Process.SYSTEM_UID;
        boolean isPermitted = isSystemCaller || isCallerSignatureMatching();
        if (!isPermitted) {
            String err = "Unauthorized Request.";
            Utility.writeToLog(CLASS_NAME, "enforceSystemCheck", SingleSignOnConstants.ERROR, err);
            throw new SecurityException(err);
        }
    }

    /**
     * This method checks that the calling application is signed with the same signature as this application.
     *
     * @return <b>true</b> if signature match or else <b>false</b>.
     */
    private boolean isCallerSignatureMatching() {
        boolean status = false;
        PackageManager pm = mContext.getPackageManager();
        try {
            // The app's own signatures are read from its own package name and the caller's from
            // the name the package manager gives for the calling UID.
            Signature[] signatureOfThisApp = pm
                .getPackageInfo(mContext.getPackageName()
                    , PackageManager.GET_SIGNATURES).signatures;
            String packageName = mContext.getPackageManager().getNameForUid(Binder.getCallingUid());
            Signature[] signatureOfCallingApp = pm.getPackageInfo(packageName
                , PackageManager.GET_SIGNATURES).signatures;
            // Arrays.equals needs the same number of signatures in the same order, each equal by
            // Signature.equals; an unknown package name makes getPackageInfo throw, and the result
            // stays false.
            status = Arrays.equals(signatureOfThisApp, signatureOfCallingApp);
        }
        catch (PackageManager.NameNotFoundException e) {
            Utility.writeToLog(CLASS_NAME, "isCallerSignatureMatching", SingleSignOnConstants.ERROR, e.toString());
        }
        return status;
    }

    /**
     * Not part of the binder interface and without a permission check; the token binder uses it to
     * decide whether a calling package may receive a token.
     */
    public boolean isPackageWhitelisted(String packageName) {
        return mEnterpriseSecurityManagerDB
            .isPackagePresentInWhiteList(packageName);
    }

    private boolean isSSOInsideKnox() {
        boolean ssoInsideKnox = false;
        String dataDir = mContext.getApplicationInfo().dataDir;
        try {
            // For a dataDir such as /data/user/10/pkg, split yields five parts, the first one
            // empty because of the leading slash. Index 2 is the folder name compared with
            // USER_FOLDER and index 3 is the user id, here 10, which is compared with
            // CONTAINER_MIN_ID.
            String[] dataDirArray = dataDir.split("/");
            if (dataDirArray.length >= 5 && EnterpriseSecurityManagerConstants.USER_FOLDER.equals(dataDirArray[2])) {
                int userId = Integer.parseInt(dataDirArray[3]);
                if (userId >= EnterpriseSecurityManagerConstants.CONTAINER_MIN_ID) {
                    ssoInsideKnox = true;
                }
            }
        }
        catch (NumberFormatException e) {
            // A non-numeric user segment is logged and the result stays false.
            Utility.writeToLog(CLASS_NAME, "isSSOInsideKnox", SingleSignOnConstants.ERROR, "NumberFormatException : [" + e.getMessage() + "]");
        }
        return ssoInsideKnox;
    }
}
