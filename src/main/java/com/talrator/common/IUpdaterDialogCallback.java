/*
 * Declares the call Updater makes when the update dialog is left with Later.
 */
package com.talrator.common;

/** Told when the update dialog is dismissed with Later. */
public interface IUpdaterDialogCallback {

	void onCancel();
}
