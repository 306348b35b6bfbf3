/*
 * Shows an alert with a title resource and a free-text message. Both values travel in the
 * fragment's argument bundle, so they survive the fragment being recreated.
 */
package org.garnetra.updater.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ErrorDialogFragment extends DialogFragment {

	/**
	 * Use this factory rather than the constructor, since onCreateDialog reads both keys back from
	 * getArguments.
	 */
	public static ErrorDialogFragment newInstance(int titleResId, String message) {
		ErrorDialogFragment fragment = new ErrorDialogFragment();
		Bundle args = new Bundle();
		args.putInt("title", titleResId);
		args.putString("message", message);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The OK button has no listener, so tapping it only dismisses the dialog.
		return new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getInt("title"))
				.setMessage(getArguments().getString("message"))
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
