/*
 * Closes itself as soon as it is created, without showing any content.
 */
package com.wellelix.android.athena.host;

import android.app.Activity;
import android.os.Bundle;

public class NullActivity extends Activity {
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.finish();
	}
}
