/*
 * Uses the preference's text dialog as an e-mail entry box whose positive button is enabled only
 * while the trimmed text matches an address pattern. On a positive close it hands the trimmed
 * address to SettingsActivity.emailLogs. showDialog caches the dialog and its EditText, clears the
 * field and attaches the watcher, and each edit then re-runs the check. onDialogClosed detaches
 * the watcher and drops both references, so the check may only run while the dialog is showing.
 */
package com.sec.android.service.singlesignon.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import com.sec.android.service.singlesignon.R;
import com.sec.android.service.singlesignon.activity.SettingsActivity;

import java.util.regex.Pattern;

/* 
 * This class represents a preference that allows the user to enter a string for exporting the logs.
 */

public class ExportLogsEditTextPreference extends EditTextPreference {

	private AlertDialog mExportLogAlertDialog = null;
	private EditText mEmailEditText = null;

	public ExportLogsEditTextPreference(Context aContext, AttributeSet aAttrs) {
		super(aContext, aAttrs);
	}

	private void checkEditTextForEmptyValue() {
		String enteredEmailId = mEmailEditText.getText().toString().trim();

		Button positiveButton = mExportLogAlertDialog
				.getButton(DialogInterface.BUTTON_POSITIVE);

		// TO DO: Show some indicative icons - "close" and "tick" beside the
		// Edittext - based on the input
		boolean isEnableSendLogButton = false;

		if (!enteredEmailId.isEmpty()) {
			// Pattern : "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$"
			if (Pattern
					.matches(
							"^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$",
							enteredEmailId)) {
				isEnableSendLogButton = true;
			}
		}

		// setEnabled is called only when the button's state actually changes.
		if (isEnableSendLogButton && !positiveButton.isEnabled()) {
			positiveButton.setEnabled(true);
		} else if (!isEnableSendLogButton && positiveButton.isEnabled()) {
			positiveButton.setEnabled(false);
		}
	}

	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);

		if (mExportLogAlertDialog == null) {
			mExportLogAlertDialog = (AlertDialog) getDialog();
		}

		if (mEmailEditText == null) {
			/* to get hold of the edit text */
			mEmailEditText = getEditText();
		}

		// The field is cleared before the watcher is attached, so this reset triggers no callback.
		// The explicit check below then disables the button for the empty field.
		mEmailEditText.setText("");
		mEmailEditText.setHint(getContext().getResources().getString(R.string.example_username));
		mEmailEditText.addTextChangedListener(mEditTextWatcher);

		/* to change the keyboard input type to e-mail address */
		mEmailEditText
				.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

		checkEditTextForEmptyValue();
	}

	TextWatcher mEditTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}

		@Override
		public void afterTextChanged(Editable s) {
			// Runs after every edit, so the button follows the text keystroke by keystroke.
			checkEditTextForEmptyValue();
		}
	};

	@Override
	protected void onDialogClosed(boolean positiveResult) {

		if (positiveResult) {
			SettingsActivity.emailLogs(mEmailEditText.getText().toString()
					.trim());
		}

		// Detaching here stops a later showDialog, which attaches the watcher again, from leaving
		// two copies on the same EditText.
		mEmailEditText.removeTextChangedListener(mEditTextWatcher);
		mEmailEditText = null;
		mExportLogAlertDialog = null;
	}
}
