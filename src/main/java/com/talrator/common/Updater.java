/*
 * Shows a non-cancellable update dialog as soon as a constructor runs: Update opens the game's own
 * store page by package name, and Later only tells an optional callback. The two-argument
 * constructor skips the version check, so its caller must decide whether an update is due.
 * Settings.Instance must be set first.
 */
package com.talrator.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/** The update dialog: Update opens the game's store page, Later closes it. */
public class Updater {

	/** At start: shows the update dialog only when the settings name a newer version. */
	public Updater(final Activity activity) {
		if (Settings.Instance.isUpdateAvailable()) {
			showDialog(activity, null);
		}
	}

	/** On exit: shows the update dialog, and Later calls callback.onCancel(). */
	public Updater(final Activity activity, final IUpdaterDialogCallback callback) {
		showDialog(activity, callback);
	}

	private void showDialog(final Activity activity, final IUpdaterDialogCallback callback) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("A new version of the game is available.")
		.setCancelable(false)
		.setPositiveButton("Update", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
			}})
		.setNegativeButton("Later", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// The start-up dialog passes null, so there Later only closes it.
				if (callback != null) {
					callback.onCancel();
				}
			}});
		builder.create().show();
	}
}
