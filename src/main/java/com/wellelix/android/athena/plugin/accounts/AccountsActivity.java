/*
 * Shows a prompt screen for one required account type. The type and an optional help text come
 * from the launching intent. The screen looks up the matching installed authenticator for its
 * label and icon, fills the layout's views and wires the begin button to a BeginClickListener for
 * that type. Both onCreate and onNewIntent go through showAccountType, so a new intent delivered
 * to a running instance refreshes the screen. An intent without a type just finishes the activity.
 */
package com.wellelix.android.athena.plugin.accounts;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelix.android.athena.DrawableResources;
import com.wellelix.android.athena.IdResources;
import com.wellelix.android.athena.LayoutResources;
import com.wellelix.android.athena.StringResources;

import java.util.Objects;

public class AccountsActivity extends Activity {
	
	/**
	 * Set in onCreate before showAccountType first runs, because showAccountType queries it for
	 * authenticator types.
	 */
	AccountManager accountManager = null;
	
	private void showAccountType() {
		String accountType = getIntent().getStringExtra("com.wellelix.android.athena.plugin.accounts.AccountsActivity.EXTRA_TYPE");
		if (accountType != null) {
			AuthenticatorDescription authenticator = null;
			AuthenticatorDescription[] authenticators = accountManager.getAuthenticatorTypes();
			for (AuthenticatorDescription desc : authenticators) {
				if (accountType.equals(desc.type)) {
					authenticator = desc;
					break;
				}
			}
			// If no authenticator matched, or its label is empty, the raw type string is shown as
			// the label instead.
			String label = authenticator != null
				? Objects.toString(getPackageManager().getText(authenticator.packageName, authenticator.labelId, null), null)
				: null;
			if (label == null || label.length() == 0) {
				label = accountType;
			}
			String help = getIntent().getStringExtra("com.wellelix.android.athena.plugin.accounts.AccountsActivity.EXTRA_HELP");
			if (help == null || help.length() == 0) {
				help = getString(StringResources.accounts_help);
			}
			// The help text is used as a format pattern with the label as its only argument, so
			// "Add a %s account" with label "Mail" becomes "Add a Mail account". If the pattern
			// fails to format, the exception is swallowed and the help text stays as it was.
			try {
				help = String.format(help, label);
			} catch (Exception e) {
			}
			// Without a matching authenticator or a loadable icon, the app's own icon is shown.
			Drawable icon = authenticator != null
				? getPackageManager().getDrawable(authenticator.packageName, authenticator.iconId, null)
				: null;
			if (icon == null) {
				icon = getResources().getDrawable(DrawableResources.icon);
			}
			((TextView) findViewById(IdResources.accounts_type)).setText(label);
			((TextView) findViewById(IdResources.accounts_help)).setText(help);
			((ImageView) findViewById(IdResources.accounts_icon)).setImageDrawable(icon);
			findViewById(IdResources.accounts_begin).setOnClickListener(new BeginClickListener(this, accountType));
		} else {
			finish();
		}
	}
	
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(LayoutResources.accounts);
    	accountManager = AccountManager.get(this);
    	showAccountType();
    }
    
    @Override
    public void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	// setIntent is needed so that getIntent inside showAccountType reads the new extras rather
    	// than those of the first launch.
    	setIntent(intent);
    	showAccountType();
    }
}
