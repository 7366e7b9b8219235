/*
 * Declares the single call through which a billing result reaches game code.
 */
package com.talrator.billing;

/** Receives each billing result. */
public interface IChinaBillingListener {

	void onChinaBillingResult(BillingResult result);
}
