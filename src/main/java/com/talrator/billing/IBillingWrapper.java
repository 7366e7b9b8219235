/*
 * Lists what a billing backend must offer to AbstractBiller: billing points to set and look up,
 * billing with a result callback, the exit dialog, a music flag, lifecycle hooks and store pages
 * of more games. BillingWrapperEvaluation is the implementation shown here.
 */
package com.talrator.billing;

import android.app.Activity;
import android.content.Context;

import com.talrator.common.Consts;

import java.util.HashMap;

/** A carrier billing SDK as AbstractBiller drives it. */
public interface IBillingWrapper {

	/**
	 * Supplies the map that getBillingPoint answers from.
	 */
	void setBillingPoints(HashMap<String,BillingPoint> billingPoints);

	void initializeApp(Activity activity);

	/** The billing point for billingIndex, or null when there is none. */
	BillingPoint getBillingPoint(String billingIndex);

	/** Bills billingIndex and hands the result to payCallback.launchResultReceived. */
	void doBilling(Context context, String billingIndex, AbstractChinaBillingPayCallback payCallback);

	/** Asks whether to exit and tells callback the choice. */
	void exit(Context context, TalraTorExitCallback callback);

	/** 1 when the game's music is on. */
	int isMusicEnabled();

	void onPause(Context context);

	void onResume(Context context);

	void viewMoreGames(Context context);

	void viewMoreGames(Context context, Consts.GameStore store);
}
