/*
 * Builds and shows the dialog inside the constructor, with the text from Settings.Instance. OK
 * reports onOK after the link opens, or onError with ERROR_LINK_NOT_OPENED when no app handles it;
 * Cancel reports onCancel. With a callback, each click reports exactly one outcome.
 */
package com.talrator.common.cp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.talrator.common.ExceptionHandler;
import com.talrator.common.Settings;

/** Shows the settings' cross-promotion in a dialog; OK opens its link. */
public class CrossPromotion {

	public CrossPromotion(final Activity activity) {
		this(activity, null);
	}

	/** The dialog's outcome goes to callback, when there is one. */
	public CrossPromotion(final Activity activity, final ICrossPromotionDialogCallback callback) {
		// Settings.Instance must hold a cross-promotion here, since its text is used at once.
		final Settings.Crosspromo crosspromo = Settings.Instance.getCrosspromo();
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(crosspromo.getText())
		.setCancelable(false)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				try {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(crosspromo.getLink())));
				} catch (final ActivityNotFoundException e) {
					ExceptionHandler.HandleException(CrossPromotion.class.getName(), "onClick", e, true);
					if (callback != null) {
						callback.onError(ICrossPromotionDialogCallback.ERROR_LINK_NOT_OPENED);
					}
					// Returns so onOK is not sent after onError.
					return;
				}
				if (callback != null) {
					callback.onOK();
				}
			}})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				if (callback != null) {
					callback.onCancel();
				}
			}});
		builder.create().show();
	}
}
