package org.garnetra.updater.utils;

import android.app.ProgressDialog;
import android.content.Context;

// The spinner shown while the app waits for the server
public class WaitDialog extends ProgressDialog {

	public WaitDialog(Context context) {
		super(context);
		setMessage("Please wait...");
		// Back can't dismiss it, so the code must always call dismiss.
		setCancelable(false);
	}
}
