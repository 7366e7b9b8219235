/*
 * Declares the three ways the cross-promotion dialog can end, with one error code for a link no
 * app could open.
 */
package com.talrator.common.cp;

/** Told how the cross-promotion dialog ended. */
public interface ICrossPromotionDialogCallback {

	/** The code given to onError when no app can open the cross-promotion's link. */
	int ERROR_LINK_NOT_OPENED = 1;

	void onCancel();

	/**
	 * @param resourceCode ERROR_LINK_NOT_OPENED when the link could not be opened
	 */
	void onError(int resourceCode);

	void onOK();
}
