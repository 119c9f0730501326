/*
 * Shows a Kerberos login screen, sends the entered user name and password by broadcast to the
 * single sign-on service, and waits for a reply broadcast that carries a status code. onCreate
 * registers the reply receiver, stores the customer brand name and logo fetched from GenericSSO,
 * then sizes the logo and margins for the device type and orientation. A reply status of zero
 * marks the login successful and closes the screen; any other status shows an error dialog whose
 * OK button closes it. While login has not succeeded and settings is not in front, a pause with
 * the screen on broadcasts a forced closure with the last status code and finishes.
 */
package com.sec.android.service.singlesignon.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.enterprise.sso.GenericSSO;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sec.android.service.singlesignon.R;
import com.sec.android.service.singlesignon.SecurityManager.EnterpriseSecurityManagerPrefs;
import com.sec.android.service.singlesignon.SingleSignOnService;
import com.sec.android.service.singlesignon.constants.ErrorConstants;
import com.sec.android.service.singlesignon.constants.Krb5Constants;
import com.sec.android.service.singlesignon.constants.SingleSignOnConstants;
import com.sec.android.service.singlesignon.utility.BroadcastReceiverHandler;
import com.sec.android.service.singlesignon.utility.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

public class KerberosLoginActivity extends Activity
{
	private static final String CLASS_NAME = KerberosLoginActivity.class.getSimpleName();

	private CloseLoginActivityBroadcastReceiver mCloseLoginActivityBroadcastReceiver;
	private SettingsActivityClosedBroadcastReceiver mSettingsActivityClosedBroadcastReceiver;
	private ProgressDialog mGettingTicketsProgressDialog;
	private AlertDialog mErrorDialog;
	/**
	 * Set true only by the reply receiver on status zero; onPause reads it to skip the
	 * forced-closure broadcast.
	 */
	private boolean mSuccessfulLogin;
	/**
	 * Set when the settings menu item opens SettingsActivity and cleared by its closing broadcast,
	 * so the pause caused by settings covering this screen does not close the login.
	 */
	private boolean mIsSettingsActivityLoaded;
	/**
	 * Zero until a reply or the settings receiver sets it; it picks the error dialog title and
	 * message and is sent as a long in the forced-closure broadcast.
	 */
	private int mStatusCode;

	private TextWatcher mEditTextWatch;
	private ImageView mKNOXSSOImageView;
	private Button mLoginButton;
	private TextView mLoginRequestTextView;
	private String mUsername;
	private EditText mUsernameEditText;
	private String mPassword;
	private EditText mPasswordEditText;
	private Context mContext;

	/**
	 * Retrieves the user details and sends them by broadcast to login to Kerberos
	 * @param view View
	 * <p>
	 */
	public void sendUserDetails (View view)
	{
		// The user name is trimmed before sending, the password is sent as typed. The success flag
		// is reset so a pause while waiting counts as a failed login.
		mUsername = mUsernameEditText.getText().toString().trim();
		mPassword = mPasswordEditText.getText().toString();
		mSuccessfulLogin = false;

		// The dialog is built lazily because the reply receiver nulls it after dismissing, so each
		// login attempt after a reply builds a new one.
		if (mGettingTicketsProgressDialog == null)
		{
			createProgressDialog();
		}
		mGettingTicketsProgressDialog.show();

		Intent sendUserDetailsBroadcastIntent = new Intent(Krb5Constants.USER_DETAILS);
		sendUserDetailsBroadcastIntent.putExtra(Krb5Constants.USERNAME, mUsername);
		sendUserDetailsBroadcastIntent.putExtra(Krb5Constants.PASSWORD, mPassword);

		// The result comes back through CloseLoginActivityBroadcastReceiver, which dismisses the
		// progress dialog.
		BroadcastReceiverHandler.getInstance(mContext).sendBroadcast(sendUserDetailsBroadcastIntent);
	}

	/**
	 * Initializes the progress dialog to show while user details are being sent to SingleSignOnService
	 */
	private void createProgressDialog ()
	{
		mGettingTicketsProgressDialog = new ProgressDialog(this, ProgressDialog.STYLE_SPINNER);
		mGettingTicketsProgressDialog.setMessage(mContext.getResources().getText(R.string.logging_in));
		// Not cancelable, so the spinner stays until the reply receiver dismisses it or onDestroy
		// does.
		mGettingTicketsProgressDialog.setCancelable(false);
		mGettingTicketsProgressDialog.setIndeterminate(false);
	}

	/**
	 * Initializes the alert dialog to show when the login returns an error status code
	 * <p>
	 * @return Builder Builder instance of the alert dialog
	 */
	private AlertDialog.Builder createErrorDialog ()
	{
		AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(this);
		String title;

		// Only the two Kerberos KDC codes listed get the plain error title; every other nonzero
		// code is titled as a network error.
		switch (mStatusCode)
		{
		case (int) ErrorConstants.KRB5KDC_ERR_C_PRINCIPAL_UNKNOWN:
		case (int) ErrorConstants.KRB5KDC_ERR_PREAUTH_FAILED:
			title = mContext.getResources().getString(R.string.error);
			break;
		default:
			title = mContext.getResources().getString(R.string.network_error);
		}

		String message = ErrorConstants.getErrorMessage(mContext, mStatusCode);

		if (title != null)
		{
			errorDialogBuilder.setTitle(title);
		}

		errorDialogBuilder.setCancelable(false).setMessage(message)
			.setPositiveButton(mContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick (DialogInterface dialog, int id)
				{
					dialog.dismiss();
					// finish leads to onPause with mSuccessfulLogin still false, so closing the
					// error dialog also sends the forced-closure broadcast carrying this status
					// code while the screen is on.
					finish();
				}
			});

		return errorDialogBuilder;
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		getMenuInflater().inflate(R.menu.activity_login, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.menu_settings:
			// Set before starting settings so the onPause that follows does not broadcast a forced
			// closure or finish this activity.
			mIsSettingsActivityLoaded = true;

			if (mSettingsActivityClosedBroadcastReceiver == null)
			{
				mSettingsActivityClosedBroadcastReceiver = new SettingsActivityClosedBroadcastReceiver();

			}
			// The receiver object is reused if it still exists; it is unregistered by its own
			// onReceive once settings counts as closed, or in onDestroy.
			BroadcastReceiverHandler.getInstance(mContext).registerBroadcastReceiver(mSettingsActivityClosedBroadcastReceiver,
				"android.intent.action.TO_LOGIN_ACTIVITY_FROM_SETTINGS_ACTIVITY");

			Intent settingsIntent = new Intent(mContext, SettingsActivity.class);
			startActivity(settingsIntent);
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		// The theme has to be set before super.onCreate and setContentView so the inflated views
		// pick it up; any device type other than PHONE gets the light theme.
		if (SingleSignOnService.getDeviceType() == SingleSignOnConstants.DeviceType.PHONE)
		{
			setTheme(R.style.SSODarkTheme);
		}
		else
		{
			setTheme(R.style.SSOLightTheme);
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		mStatusCode = 0;
		mSuccessfulLogin = false;
		mContext = getApplicationContext();
		mUsernameEditText = (EditText)findViewById(R.id.username);
		mPasswordEditText = (EditText)findViewById(R.id.password);
		mLoginButton = (Button)findViewById(R.id.login);
		mKNOXSSOImageView = (ImageView)findViewById(R.id.knoxSSOImageView);
		mLoginRequestTextView = (TextView)findViewById(R.id.loginRequestTextView);

		if (mCloseLoginActivityBroadcastReceiver == null)
		{
			mCloseLoginActivityBroadcastReceiver = new CloseLoginActivityBroadcastReceiver();
		}

		// Registered before any credentials can be sent, so the service reply is not missed;
		// onDestroy unregisters it.
		BroadcastReceiverHandler.getInstance(mContext).registerBroadcastReceiver (mCloseLoginActivityBroadcastReceiver,
			Krb5Constants.TO_LOGIN_ACTIVITY_FROM_SERVICE);

		// Runs before the company name is read and before setLayoutParameters checks for the logo
		// file, so a name and logo just received from GenericSSO are used on this same screen.
		getCustomerBrandInfo();

		String loginRequest;
		// A null, empty or whitespace-only company name falls back to the generic request text.
		String companyName = EnterpriseSecurityManagerPrefs.getInstance(mContext).getCompanyName();

		//Set login request text
		if ((companyName != null) && (companyName.trim().length() != 0))
		{
			loginRequest = mContext.getResources().getString(R.string.login_request, companyName);
		}
		else
		{
			loginRequest = mContext.getResources().getString(R.string.login_request_generic);
		}
		mLoginRequestTextView.setText(loginRequest);

		setLayoutParameters();

		// Re-checks both fields after every edit so the login button is enabled only while both
		// are non-empty.
		mEditTextWatch = new TextWatcher()
		{
			@Override
			public void onTextChanged (CharSequence s, int start, int before, int count) { }

			@Override
			public void beforeTextChanged (CharSequence s, int start, int count, int after) { }

			@Override
			public void afterTextChanged (Editable s)
			{
				checkEditTextsForEmptyValues();
			}
		};

		mUsernameEditText.addTextChangedListener(mEditTextWatch);
		mPasswordEditText.addTextChangedListener(mEditTextWatch);

		// FLAG_SECURE keeps the window, including typed credentials, out of screenshots and
		// non-secure displays.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
	}

	@Override
	protected void onPause ()
	{
		if ((!mSuccessfulLogin) && (!mIsSettingsActivityLoaded))
		{
			// A pause with the screen off, such as the device locking, leaves the activity open;
			// only a pause while the screen is on counts as leaving the login.
			if (((PowerManager)getSystemService(Context.POWER_SERVICE)).isScreenOn())
			{
				Intent forceLoginActivityClosureBroadcastIntent = new Intent(Krb5Constants.FORCED_LOGIN_ACTIVITY_CLOSURE);
				// Sent as a long to match how status codes are read back with getLongExtra in this
				// class.
				forceLoginActivityClosureBroadcastIntent.putExtra(SingleSignOnConstants.STATUS_CODE, (long)mStatusCode);

				BroadcastReceiverHandler.getInstance(mContext).sendBroadcast(forceLoginActivityClosureBroadcastIntent);
				finish();
			}
		}

		super.onPause();
	}

	@Override
	protected void onDestroy ()
	{
		// Dialogs are dismissed here because a dialog still showing when its activity is destroyed
		// leaks its window.
		if (mGettingTicketsProgressDialog != null)
		{
			mGettingTicketsProgressDialog.dismiss();
			mGettingTicketsProgressDialog = null;
		}

		if (mErrorDialog != null)
		{
			mErrorDialog.dismiss();
			mErrorDialog = null;
		}

		if (mCloseLoginActivityBroadcastReceiver != null)
		{
			BroadcastReceiverHandler.getInstance(mContext).unregisterBroadcastReceiver(mCloseLoginActivityBroadcastReceiver);
			mCloseLoginActivityBroadcastReceiver = null;
		}

		if (mSettingsActivityClosedBroadcastReceiver != null)
		{
			BroadcastReceiverHandler.getInstance(mContext).unregisterBroadcastReceiver(mSettingsActivityClosedBroadcastReceiver);
			mSettingsActivityClosedBroadcastReceiver = null;
		}

		// Listeners are detached before the fields are nulled, while the views are still
		// reachable.
		mUsernameEditText.removeTextChangedListener(mEditTextWatch);
		mPasswordEditText.removeTextChangedListener(mEditTextWatch);
		mKNOXSSOImageView.setImageDrawable(null);

		mEditTextWatch = null;
		mLoginButton = null;
		mKNOXSSOImageView = null;
		mLoginRequestTextView = null;
		mUsername = null;
		mUsernameEditText = null;
		mPassword = null;
		mPasswordEditText = null;
		mContext = null;

		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged (Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Recomputes margins and rescales the logo for the new orientation.
		setLayoutParameters();
	}

	/**
	 * Resizes the customer logo to the given size
	 * @param width Width of the resized logo
	 * @param height Height of the resized logo
	 * <p>
	 * @return Bitmap Bitmap containing the resized logo
	 */
	private Bitmap resizeEnterpriseLogo (int width, int height)
	{
		// The logo is decoded from the file on every call; a missing or undecodable file gives
		// null, which the caller handles by showing a default image.
		Bitmap imageOriginalBitmap = BitmapFactory.decodeFile(SingleSignOnService.getSSOServiceCustomerLogoPath());

		if (imageOriginalBitmap != null)
		{
			int imageWidth = imageOriginalBitmap.getWidth();
			int imageHeight = imageOriginalBitmap.getHeight();
			// X and Y are scaled separately, so the aspect ratio is not kept: a 200x100 image
			// sized to 720x506 uses scaleX 3.6 and scaleY 5.06.
			float scaleX = width / (float) imageWidth;
			float scaleY = height / (float) imageHeight;
			Matrix imageMatrix = new Matrix();

			imageMatrix.postScale(scaleX, scaleY);
			imageOriginalBitmap = Bitmap.createBitmap(imageOriginalBitmap, 0, 0, imageWidth, imageHeight, imageMatrix, true);
		}
		else
		{
			Utility.writeToLog(CLASS_NAME, "resizeEnterpriseLogo", SingleSignOnConstants.ERROR, "Failed to resize customer logo");
		}

		return imageOriginalBitmap;
	}

	/**
	 * Sets the layout parameters according to the device type and orientation and resizes the logo
	 */
	private void setLayoutParameters ()
	{
		LinearLayout.LayoutParams imageLayoutParams = (LinearLayout.LayoutParams) mKNOXSSOImageView.getLayoutParams();
		LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) mLoginButton.getLayoutParams();
		// Only the file's existence is checked here; if decoding fails later the default drawable
		// is shown at the end of this method.
		boolean logoPresent = new File(SingleSignOnService.getSSOServiceCustomerLogoPath()).exists();
		float screenDensity = mContext.getResources().getDisplayMetrics().density;
		int orientation = mContext.getResources().getConfiguration().orientation;
		// Width and height stay 0 when no logo file exists; they are read only when logoPresent is
		// true.
		int width = 0, height = 0;

		switch (SingleSignOnService.getDeviceType())
		{
		// PHONE and any unlisted device type share this branch.
		case PHONE:
		default:
			switch (orientation)
			{
			case Configuration.ORIENTATION_LANDSCAPE:
				if (logoPresent)
				{
					// Converts dp to pixels with rounding; at density 2.0 the width is (int)(284 *
					// 2 + 0.5) = 568 px.
					width = (int)(284 * screenDensity + 0.5);
					height = (int)(200 * screenDensity + 0.5);
				}
				else
				{
					mKNOXSSOImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.knox_sso_img_land));
				}
				break;

			default:
				if (logoPresent)
				{
					width = (int)(360 * screenDensity + 0.5);
					height = (int)(253 * screenDensity + 0.5);
				}
				else
				{
					mKNOXSSOImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.knox_sso_img_port));
				}
				break;
			}
			break;

		case TABLET:
			// Screen height converted from pixels to dp; 1600 px at density 2.0 gives (int)(800 +
			// 0.5) = 800 dp.
			int height_dp = (int)(mContext.getResources().getDisplayMetrics().heightPixels / screenDensity + 0.5);

			if (logoPresent)
			{
				width = (int)(486 * screenDensity + 0.5);
				height = (int)(419 * screenDensity + 0.5);
			}
			else
			{
				mKNOXSSOImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.knox_sso_img));
			}

			switch (orientation)
			{
			case Configuration.ORIENTATION_PORTRAIT:
				imageLayoutParams.topMargin = (int)(172 * screenDensity + 0.5);
				// The button margin is the gap between the screen height and 1160 in dp, made
				// non-negative by abs: with height_dp 800 it is 360 dp, or 720 px at density 2.0.
				buttonParams.topMargin = (int) ((Math.abs(height_dp - 1160)) * screenDensity + 0.5);
				break;

			default:
				imageLayoutParams.topMargin = (int)(0 * screenDensity + 0.5);
				// Same rule against 776 for landscape; height_dp 800 gives 24 dp.
				buttonParams.topMargin = (int) ((Math.abs(height_dp -776)) * screenDensity + 0.5);
				break;
			}
			mKNOXSSOImageView.setLayoutParams(imageLayoutParams);
			mLoginButton.setLayoutParams(buttonParams);
			break;

		case TVDPI:
			LinearLayout.LayoutParams textViewLayoutParams;

			if (logoPresent)
			{
				width = (int)(323 * screenDensity + 0.5);
				height = (int)(279 * screenDensity + 0.5);
			}
			else
			{
				mKNOXSSOImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.knox_sso_img));
			}

			// Only TVDPI adjusts the text view's margins.
			textViewLayoutParams = (LinearLayout.LayoutParams) mLoginRequestTextView.getLayoutParams();
			switch (orientation)
			{
			case Configuration.ORIENTATION_PORTRAIT:
				imageLayoutParams.topMargin = (int)(100 * screenDensity + 0.5);
				textViewLayoutParams.bottomMargin = (int)(30 * screenDensity + 0.5);
				buttonParams.topMargin = (int)(72 * screenDensity + 0.5);
				break;
			default:
				imageLayoutParams.topMargin = (int)(10 * screenDensity + 0.5);
				textViewLayoutParams.bottomMargin = (int)(4 * screenDensity + 0.5);
				buttonParams.topMargin = (int)(20 * screenDensity + 0.5);
				break;
			}

			mKNOXSSOImageView.setLayoutParams(imageLayoutParams);
			mLoginRequestTextView.setLayoutParams(textViewLayoutParams);
			mLoginButton.setLayoutParams(buttonParams);
			break;
		}

		//Update logo according to the new values
		if (logoPresent)
		{
			// Width and height come from the branch chosen above for this device type and
			// orientation.
			Bitmap resizedBitmap = resizeEnterpriseLogo(width, height);

			if (resizedBitmap != null)
			{
				mKNOXSSOImageView.setImageBitmap(resizedBitmap);
			}
			else
			{
				Utility.writeToLog(CLASS_NAME, "setLayoutParameters", SingleSignOnConstants.INFO, "Showing default logo");

				// Fallback mirrors the drawable choice made above when no logo file exists.
				switch (SingleSignOnService.getDeviceType())
				{
				case PHONE:
				default:
					switch (orientation)
					{
					case Configuration.ORIENTATION_LANDSCAPE:
						mKNOXSSOImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.knox_sso_img_land));
						break;

					default:
						mKNOXSSOImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.knox_sso_img_port));
						break;
					}
					break;

				case TABLET:
				case TVDPI:
					mKNOXSSOImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.knox_sso_img));
					break;
				}
			}
		}
	}

	/**
	 * Checks the username and password for empty values and enables/disables the login button accordingly
	 */
	private void checkEditTextsForEmptyValues ()
	{
		// Both fields are checked untrimmed, so whitespace alone counts as a value here.
		boolean enableLogin = !mUsernameEditText.getText().toString().isEmpty() && !mPasswordEditText.getText().toString().isEmpty();

		// setEnabled is called only when the state actually changes.
		if (enableLogin && !mLoginButton.isEnabled())
		{
			mLoginButton.setEnabled(true);
		}
		else if (!enableLogin && mLoginButton.isEnabled())
		{
			mLoginButton.setEnabled(false);
		}
	}

	/**
	 * Retrieves the customer brand info like customer name and logo and saves them accordingly
	 */
	private void getCustomerBrandInfo ()
	{
		// When no GenericSSO instance is returned, the stored name and any existing logo file are
		// left as they are.
		GenericSSO genericSSOService = GenericSSO.getInstance(mContext);

		if (genericSSOService != null)
		{
			Utility.writeToLog(CLASS_NAME, "getCustomerBrandInfo", SingleSignOnConstants.INFO, "SSO is configured in generic SSO framework");

			Map<String, byte[]> customerBrandInfo = genericSSOService.getCustomerBrandInfo();

			if ((customerBrandInfo != null) && (!customerBrandInfo.isEmpty()))
			{
				//Get and store customer name
				if (customerBrandInfo.containsKey("customer_brand_name"))
				{
					// The bytes are decoded with the platform default charset.
					String customerName = new String(customerBrandInfo.get("customer_brand_name"));

					EnterpriseSecurityManagerPrefs.getInstance(mContext).setCompanyName(customerName);

					Utility.writeToLog(CLASS_NAME, "getCustomerBrandInfo", SingleSignOnConstants.INFO, "company name set to shared preference [" + customerName + "]");
				}

				//Get and store customer logo
				if (customerBrandInfo.containsKey("customer_brand_logo"))
				{
					byte[] customerLogoStream = customerBrandInfo.get("customer_brand_logo");
					String customerLogoFilePath = SingleSignOnService.getSSOServiceCustomerLogoPath();

					// An empty logo or an empty path skips writing, leaving any earlier logo file
					// in place.
					if ((customerLogoStream.length > 0) && (!customerLogoFilePath.isEmpty()))
					{
						if (createCustomerBrandLogoFile(customerLogoStream, customerLogoFilePath))
						{
							Utility.writeToLog(CLASS_NAME, "getCustomerBrandInfo", SingleSignOnConstants.INFO, "Customer brand logo file created at " + customerLogoFilePath);
						}
					}
				}
			}
			else
			{
				Utility.writeToLog(CLASS_NAME, "getCustomerBrandInfo", SingleSignOnConstants.DEBUG, "Customer brand info is null");
			}
		}
	}

	/**
	 * Stores the customer logo stream at the given path
	 * @param stream Stream containing the customer logo
	 * @param customerLogoPath Path to store the customer logo
	 * <p>
	 * @return boolean True on success
	 */
	private boolean createCustomerBrandLogoFile (byte[] stream, String customerLogoPath)
	{
		boolean status = false;
		FileOutputStream fos = null;

		try
		{
			// FileOutputStream truncates and overwrites any existing file at this path.
			fos = new FileOutputStream(customerLogoPath);
			fos.write(stream);
			// True only after the whole array is written; a later failure to close is logged but
			// leaves the result true.
			status = true;
		}
		catch (IOException e)
		{
			Utility.writeToLog(CLASS_NAME, "createCustomerBrandLogoFile", SingleSignOnConstants.ERROR, "Unable to create customer logo file");
		}
		finally
		{
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException e)
				{
					Utility.writeToLog(CLASS_NAME, "createCustomerBrandLogoFile", SingleSignOnConstants.ERROR, "Unable to close FileOutputStream");
				}
			}
		}

		return status;
	}

	/**
	 * BroadcastReceiver to receive intents for closing the activity
	 * <p>
	 */
	private class CloseLoginActivityBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction();
			if (Krb5Constants.TO_LOGIN_ACTIVITY_FROM_SERVICE.equalsIgnoreCase(action))
			{
				// A missing status extra defaults to SSO_ERR_TGT_FETCH_FAILED, so a reply without
				// a code is treated as a failed login.
				mStatusCode = (int)intent.getLongExtra(SingleSignOnConstants.STATUS_CODE, ErrorConstants.SSO_ERR_TGT_FETCH_FAILED);

				Utility.writeToLog(CLASS_NAME, "CloseLoginActivityBroadcastReceiver:onReceive", SingleSignOnConstants.INFO,
					getApplicationContext().getResources().getString(R.string.status_code, "", mStatusCode));

				if (mStatusCode == 0)
				{
					// Set before finish so the onPause that follows does not send a forced-closure
					// broadcast.
					mSuccessfulLogin = true;
					finish();
				}
				else
				{
					//Show error dialog
					if ((mErrorDialog == null) || (!mErrorDialog.isShowing()))
					{
						mErrorDialog = createErrorDialog().create();
						mErrorDialog.show();
					}
				}
			}

			// Runs for every intent received, matching action or not, and nulls the dialog so the
			// next sendUserDetails builds a fresh one.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run ()
				{
					if ((mGettingTicketsProgressDialog != null) && (mGettingTicketsProgressDialog.isShowing()))
					{
						mGettingTicketsProgressDialog.dismiss();
						mGettingTicketsProgressDialog = null;
					}
				}
			});
		}
	}

	/**
	 * BroadcastReceiver to receive intents when settings activity returns back to login activity
	 * <p>
	 */
	private class SettingsActivityClosedBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("android.intent.action.TO_LOGIN_ACTIVITY_FROM_SETTINGS_ACTIVITY".equalsIgnoreCase(action))
			{
				// A missing extra is treated as a back press, which simply returns to the login
				// screen.
				boolean isBackPressed = intent.getBooleanExtra("ISBACKPRESSED", true);

				if (isBackPressed)
				{
					mIsSettingsActivityLoaded = false;
				}
				else
				{
					// With the screen on, the code is set to SSO_ERR_SERVICE_FORCECLOSED and
					// onPause is called with the settings flag cleared, so it broadcasts a forced
					// closure carrying that code before finishing.
					if (((PowerManager)getSystemService(Context.POWER_SERVICE)).isScreenOn())
					{
						mIsSettingsActivityLoaded = false;
						mStatusCode = (int) ErrorConstants.SSO_ERR_SERVICE_FORCECLOSED;
						onPause();
						finish();
					}
					else
					{
						// With the screen off the flag stays set, so this activity stays open and
						// this receiver stays registered.
						mIsSettingsActivityLoaded = true;
					}
				}

				// The receiver is dropped once settings counts as closed, else at onDestroy.
				// onOptionsItemSelected creates a new one when this field is null.
				if (!mIsSettingsActivityLoaded)
				{
					if (mSettingsActivityClosedBroadcastReceiver != null)
					{
						BroadcastReceiverHandler.getInstance(mContext).unregisterBroadcastReceiver(mSettingsActivityClosedBroadcastReceiver);
						mSettingsActivityClosedBroadcastReceiver = null;
					}
				}
			}
		}
	}
}
