/*
 * Builds a screen from certificate details passed as Intent extras and shows one non-cancelable
 * dialog. Both buttons and onPause go through answer(), which broadcasts a status code to the
 * SSL_VALIDATION receiver at most once, then finishes. Because finish() leads to onPause, the
 * cancel sent there does nothing after a button has already answered.
 */
package com.sec.android.service.singlesignon.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;

import com.sec.android.service.singlesignon.R;
import com.sec.android.service.singlesignon.SingleSignOnService;
import com.sec.android.service.singlesignon.constants.SAMLConstants;
import com.sec.android.service.singlesignon.constants.SingleSignOnConstants;
import com.sec.android.service.singlesignon.utility.BroadcastReceiverHandler;

import java.security.cert.X509Certificate;

/**
 * Shows an IdP certificate that failed the check and asks the user whether to continue. The
 * answer goes back to the waiting SAML request as an SSL_VALIDATION broadcast: 1 to continue, 3
 * to cancel; leaving the screen cancels.
 */
public class SSLCertValidationActivity extends Activity
{
	/**
	 * Extra keys shared by actionStart, which writes them, and onCreate, which reads them back.
	 */
	private static final String EXTRA_URL = "URL";
	private static final String EXTRA_SUBJECT = "SUBJECT";
	private static final String EXTRA_ISSUER = "ISSUER";
	private static final String EXTRA_NOT_BEFORE = "NOT_BEFORE";
	private static final String EXTRA_NOT_AFTER = "NOT_AFTER";
	private static final String EXTRA_PRIMARY_ERROR = "PRIMARY_ERROR";

	private AlertDialog mValidationDialog;
	/**
	 * Set on the first answer so later calls from onPause or a second click send no second
	 * broadcast.
	 */
	private boolean mAnswered;

	/**
	 * Starts the screen in a new task for the given URL, certificate and SslError kind.
	 */
	public static void actionStart (Context context, String url, X509Certificate certificate, int primaryError)
	{
		Intent intent = new Intent(context, SSLCertValidationActivity.class);
		// Needed because the context may not be an Activity, such as a service context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(EXTRA_URL, url);
		// The certificate is flattened to strings here, so the screen needs no certificate object
		// in the Intent.
		intent.putExtra(EXTRA_SUBJECT, certificate.getSubjectX500Principal().getName());
		intent.putExtra(EXTRA_ISSUER, certificate.getIssuerX500Principal().getName());
		intent.putExtra(EXTRA_NOT_BEFORE, certificate.getNotBefore().toString());
		intent.putExtra(EXTRA_NOT_AFTER, certificate.getNotAfter().toString());
		intent.putExtra(EXTRA_PRIMARY_ERROR, primaryError);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		// The theme is set before super.onCreate so it applies to the windows and the dialog
		// created afterwards.
		if (SingleSignOnService.getDeviceType() == SingleSignOnConstants.DeviceType.PHONE)
		{
			setTheme(R.style.SSODarkTheme);
		}
		else
		{
			setTheme(R.style.SSOLightTheme);
		}
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// A missing error extra defaults to SSL_INVALID, which errorMessage maps to the generic
		// text.
		String message = getString(R.string.ssl_details, intent.getStringExtra(EXTRA_URL),
			intent.getStringExtra(EXTRA_SUBJECT), intent.getStringExtra(EXTRA_ISSUER),
			intent.getStringExtra(EXTRA_NOT_BEFORE), intent.getStringExtra(EXTRA_NOT_AFTER),
			getString(errorMessage(intent.getIntExtra(EXTRA_PRIMARY_ERROR, SslError.SSL_INVALID))));

		mValidationDialog = new AlertDialog.Builder(this).setTitle(R.string.ssl_title).setMessage(message)
			.setCancelable(false)
			.setPositiveButton(R.string.ssl_continue, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick (DialogInterface dialog, int which)
				{
					answer(SAMLConstants.SSL_VALIDATION_VERIFIED_CONTINUE);
				}
			})
			.setNegativeButton(R.string.ssl_cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick (DialogInterface dialog, int which)
				{
					answer(SAMLConstants.SSL_VALIDATION_VERIFIED_DONTCONTINUE);
				}
			}).create();
		mValidationDialog.show();
	}

	@Override
	protected void onPause ()
	{
		// Leaving the screen counts as cancel, so the waiting request is never left without an
		// answer.
		answer(SAMLConstants.SSL_VALIDATION_VERIFIED_DONTCONTINUE);
		super.onPause();
	}

	@Override
	protected void onDestroy ()
	{
		// Dismissed here so the dialog window does not outlive the activity.
		if (mValidationDialog != null)
		{
			mValidationDialog.dismiss();
			mValidationDialog = null;
		}
		super.onDestroy();
	}

	/**
	 * Sends the user's first answer and closes the screen.
	 */
	private void answer (long statusCode)
	{
		if (!mAnswered)
		{
			mAnswered = true;
			Intent validationIntent = new Intent(SAMLConstants.SSL_VALIDATION);
			validationIntent.putExtra(SingleSignOnConstants.STATUS_CODE, statusCode);
			BroadcastReceiverHandler.getInstance(getApplicationContext()).sendBroadcast(validationIntent);
			finish();
		}
	}

	/**
	 * Chooses a message for each SslError kind shown; any other value, such as SSL_INVALID, gets
	 * ssl_invalid.
	 */
	private static int errorMessage (int primaryError)
	{
		switch (primaryError)
		{
		case SslError.SSL_NOTYETVALID:
			return R.string.ssl_notyetvalid;
		case SslError.SSL_EXPIRED:
			return R.string.ssl_expired;
		case SslError.SSL_IDMISMATCH:
			return R.string.ssl_idmismatch;
		case SslError.SSL_UNTRUSTED:
			return R.string.ssl_untrusted;
		case SslError.SSL_DATE_INVALID:
			return R.string.ssl_date_invalid;
		default:
			return R.string.ssl_invalid;
		}
	}
}
