/*
 * Presents a numeric, masked passcode field and a submit button. The editor action and the click
 * are both handed to listener objects built with this activity. onDestroy hides the soft keyboard
 * when the field was created.
 */
package com.wellelix.android.athena.host;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.wellelix.android.athena.IdResources;
import com.wellelix.android.athena.LayoutResources;

public class PasscodeActivity extends Activity {
	EditText passcodeInput = null;
	Button submitButton = null;
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (StubActivity.launched == false) {
			this.finish();
			return;
		}
        this.setContentView(LayoutResources.passcode);
		
		// init passcode input
		passcodeInput = (EditText)findViewById(IdResources.passcode_input);
		// The password variation is looked up through reflection. If the lookup fails, input stays
		// plain numeric, and the digits are still masked by the transformation method set below.
		int flags = InputType.TYPE_CLASS_NUMBER;
		try {
			flags |= EditorInfo.class.getField("TYPE_NUMBER_VARIATION_PASSWORD").getInt(null);
		} catch (Exception e) {
			// do nothing
		}
		passcodeInput.setInputType(flags);
		passcodeInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
		passcodeInput.setOnEditorActionListener(new PasscodeEditorListener(this));

		// init submit button
		submitButton = (Button)findViewById(IdResources.passcode_submit);
		submitButton.setOnClickListener(new PasscodeSubmitListener(this));
	}
	
	@Override
	public void onDestroy() {
		// hide keypad
		if (passcodeInput != null) {
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(passcodeInput.getWindowToken(), 0);
		}
		// finish up
		super.onDestroy();
	}
	
}
