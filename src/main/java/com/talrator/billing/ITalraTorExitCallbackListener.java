/*
 * Declares the two outcomes of the exit dialog, which TalraTorExitCallback forwards.
 */
package com.talrator.billing;

/** Told whether the player confirmed or cancelled the exit. */
public interface ITalraTorExitCallbackListener {

	void onCancelExit();

	void onConfirmExit();
}
