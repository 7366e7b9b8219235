/*
 * Wraps one ITalraTorExitCallbackListener and forwards each exit choice to it unchanged.
 */
package com.talrator.billing;

/** Hands the exit dialog's choice on to its listener. */
public class TalraTorExitCallback {

	/**
	 * Must not be null, since both forwards call it unchecked.
	 */
	private final ITalraTorExitCallbackListener listener;

	public TalraTorExitCallback(final ITalraTorExitCallbackListener listener) {
		this.listener = listener;
	}

	public void onConfirmExit() {
		listener.onConfirmExit();
	}

	public void onCancelExit() {
		listener.onCancelExit();
	}
}
