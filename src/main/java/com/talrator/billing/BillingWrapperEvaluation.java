/*
 * Implements IBillingWrapper without taking payment. doBilling builds a FAILED BillingResult for
 * the requested index and hands it to the pay callback before returning, so the result arrives on
 * the caller's thread. The billing-point map is replaced whole by setBillingPoints and only read
 * by getBillingPoint. exit turns the dialog's two buttons into the TalraTorExitCallback's two
 * calls. viewMoreGames builds a store page from Settings.Instance's publisher, so Settings must be
 * constructed first. The lifecycle hooks only log.
 */
package com.talrator.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.talrator.common.Consts;
import com.talrator.common.Log;
import com.talrator.common.Settings;

import java.util.HashMap;

/**
 * Stand-in for the carriers' billing, which is not rebuilt here: it takes no payment and answers
 * every purchase unpaid (FAILED).
 */
public class BillingWrapperEvaluation implements IBillingWrapper {

	/**
	 * Starts empty, so getBillingPoint answers null rather than failing if setBillingPoints was
	 * never called.
	 */
	private HashMap<String,BillingPoint> billingPoints = new HashMap<String,BillingPoint>();

	@Override
	public void setBillingPoints(final HashMap<String,BillingPoint> billingPoints) {
		// Keeps the caller's own map, so later changes the caller makes to it show in
		// getBillingPoint.
		this.billingPoints = billingPoints;
	}

	@Override
	public void initializeApp(final Activity activity) {
		Log.i("MySDK Billing Java", "Evaluation billing initialised for " + activity.getPackageName());
	}

	@Override
	public BillingPoint getBillingPoint(final String billingIndex) {
		return billingPoints.get(billingIndex);
	}

	@Override
	public void doBilling(final Context context, final String billingIndex, final AbstractChinaBillingPayCallback payCallback) {
		final BillingResult billingResult = new BillingResult();
		billingResult.setBillingIndex(billingIndex);
		// billingIndex is only copied into the result and never checked against billingPoints, so
		// known and unknown indexes end the same way.
		billingResult.setResultCode(BillingResult.BILLING_RESULT_FAILED);
		billingResult.setDesc("Evaluation billing takes no payment.");
		// Runs synchronously, so the callback must be ready to receive before doBilling is called.
		payCallback.launchResultReceived(billingResult);
	}

	/** Not cancellable: Yes confirms the exit, No cancels it. */
	@Override
	public void exit(final Context context, final TalraTorExitCallback callback) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("Do you want to exit the game?")
		.setCancelable(false)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				callback.onConfirmExit();
			}})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				callback.onCancelExit();
			}});
		builder.create().show();
	}

	/** No carrier setting turns the music off here. */
	@Override
	public int isMusicEnabled() {
		return 1;
	}

	@Override
	public void onPause(final Context context) {
		Log.i("MySDK Billing Java", "Evaluation billing paused");
	}

	@Override
	public void onResume(final Context context) {
		Log.i("MySDK Billing Java", "Evaluation billing resumed");
	}

	@Override
	public void viewMoreGames(final Context context) {
		// GOOGLE_PLAY is the default store; with the publisher "Test Games" the page ends in
		// Test%20Games.
		viewMoreGames(context, Consts.GameStore.GOOGLE_PLAY);
	}

	/** Opens the store's page of the publisher named in the settings. */
	@Override
	public void viewMoreGames(final Context context, final Consts.GameStore store) {
		// Settings.Instance must be set before this call, since the publisher is read from it each
		// time.
		context.startActivity(new Intent(Intent.ACTION_VIEW, store.getPublisherPage(Settings.Instance.getPublisher())));
	}
}
