/*
 * Walks through a game's use of the billing SDK as one test that prints instead of asserting. It
 * starts a Biller from an activity and prints price, amount and gift text for indexes 0 to 2. It
 * then buys index 1 and the undefined index 9, opens the exit dialog and presses Yes. Protected
 * entry points go through jni by reflection, public ones are called directly, and ShadowLog copies
 * Android log lines to standard out.
 */
package com.pelnetix.opus01;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import com.talrator.billing.AbstractBiller;
import com.talrator.billing.AbstractChinaBillingPayCallback;
import com.talrator.billing.Biller;
import com.talrator.billing.BillingResult;
import com.talrator.billing.IChinaBillingListener;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The game's part, with Robolectric as the host: run with mvn test -Dtest=ExampleGame. The game's
 * scripts reach the protected members through JNI; reflection stands in for that here.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

	/** The game's pay callback, whose listener prints each result. */
	static class GamePayCallback extends AbstractChinaBillingPayCallback {

		GamePayCallback() {
			super(new IChinaBillingListener() {
				@Override
				public void onChinaBillingResult(final BillingResult result) {
					System.out.println("Purchase of " + result.getBillingIndex() + ": result code " + result.getResultCode() + ", " + result.getDesc());
				}
			});
		}

		@Override
		public Object getCallBack(final String billingPoint) {
			// Answers with this same object for any billing point name.
			return this;
		}
	}

	@Test
	public void play() throws Exception {
		ShadowLog.stream = System.out;
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final Biller biller = new Biller();
		jni(biller, "initialiseFromActivity", new Class<?>[] {Activity.class}, activity);
		for (final String index : new String[] {"0", "1", "2"}) {
			System.out.println("Billing point " + index + ": price " + biller.getPriceForBillingIndex(index)
					+ ", amount " + biller.getAmountForBillingIndex(index) + ", " + biller.getIAPGiftText(index));
		}
		final Class<?>[] doBilling = {Context.class, String.class, AbstractChinaBillingPayCallback.class};
		jni(biller, "doBilling", doBilling, activity, "1", new GamePayCallback());
		// Index 9 has no billing point, so the listener prints a FAILED code with a description
		// naming the index.
		jni(biller, "doBilling", doBilling, activity, "9", new GamePayCallback());
		biller.exitUnity(activity, "GameManager", "OnExit");
		final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		System.out.println("Exit dialog: " + shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs queued main-looper work so whatever the Yes click posted finishes before the test
		// ends.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void jni(final AbstractBiller biller, final String name, final Class<?>[] types, final Object... args) throws Exception {
		// Looked up on AbstractBiller, where the method is declared; getDeclaredMethod ignores
		// inherited methods and needs the exact parameter types.
		final Method method = AbstractBiller.class.getDeclaredMethod(name, types);
		method.setAccessible(true);
		method.invoke(biller, args);
	}
}
