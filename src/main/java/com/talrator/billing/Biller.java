/*
 * Concrete biller that installs BillingWrapperEvaluation as the billing backend and leaves
 * applicationHeater empty.
 */
package com.talrator.billing;

import android.app.Activity;
import android.app.Application;

public class Biller extends AbstractBiller {

	public Biller() {
	}

	@Deprecated
	public Biller(final Activity gameMainActivity) {
		super(gameMainActivity);
	}
	
	@Override
	protected void applicationHeater(final Application app) {
		// we do not need to preheat application
	}

	@Override
	protected void setBillingSDK() {
		actualBillingSDK = new BillingWrapperEvaluation();
	}
}
