/*
 * Sets up the game's billing layer and hands purchases to a billing backend that a subclass picks
 * in setBillingSDK. Setup runs once, through initialiseFromActivity or the deprecated constructor.
 * It loads settings, checks for updates and cross-promotion, and reads billing points from the
 * asset com_talrator_billing_ids.txt into a map keyed by billing index. It then starts a
 * background fetch of IAP gift data that writes into those same BillingPoint objects, and passes
 * the map to the backend. Purchase, exit, lifecycle and more-games calls go to the backend, with
 * gift, update and cross-promotion dialogs shown in front of purchase and exit.
 */
package com.talrator.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrator.common.Consts;
import com.talrator.common.ExceptionHandler;
import com.talrator.common.HttpCaller;
import com.talrator.common.IUpdaterDialogCallback;
import com.talrator.common.Log;
import com.talrator.common.MyPhoneInfo;
import com.talrator.common.Settings;
import com.talrator.common.StartUp;
import com.talrator.common.Updater;
import com.talrator.common.cp.CrossPromotion;
import com.talrator.common.cp.ICrossPromotionDialogCallback;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

public abstract class AbstractBiller {

	/**
	 * Backend that receives purchase, exit and lifecycle calls; it stays null until setBillingSDK
	 * runs during setup, so any delegating method called before setup throws NullPointerException.
	 */
	protected IBillingWrapper actualBillingSDK;
	/**
	 * Billing points keyed by billing index. The same objects are handed to the backend through
	 * setBillingPoints and changed in place by IAPGiftGetter on its background thread.
	 */
	protected HashMap<String,BillingPoint> billingPoints;
	/**
	 * Guards initialiseFromActivity so the setup sequence runs at most once per instance.
	 */
	private boolean isInitialized = false;

	public AbstractBiller(){}
	
	@Deprecated
	public AbstractBiller(final Activity gameMainActivity) {
		initializeMySDK(gameMainActivity);
		// Must come before the next line, because setBillingSDK is what assigns actualBillingSDK.
		setBillingSDK();
		actualBillingSDK.setBillingPoints(billingPoints);
		actualBillingSDK.initializeApp(gameMainActivity);
		isInitialized = true;
	}

	private void initializeMySDK(final Activity gameMainActivity){
		// Without loaded settings, they are built from the activity and, when online, fetched
		// through StartUp; with settings already present, only the update check runs.
		if (Settings.Instance == null){
			Log.w("MySDK Billing Java", "Please upgrade your AndroidManifest.xml to meet newest TalraTor guidelines. "
					+ "Contact TalraTor support for more details.");
			// get settings.json file values
			new Settings(gameMainActivity);
			// get application settings internet file -- might download it
			if (MyPhoneInfo.hasInternetConnection(gameMainActivity)) {
				final StartUp startUp = new StartUp();
				startUp.getSettings(gameMainActivity);
			}
		} else {
			// check for updates
			new Updater(gameMainActivity);
		}
		// Check for Cross-Promotions
		if (Settings.Instance.getCrosspromo() != null) {
			new CrossPromotion(gameMainActivity);
		} else {
			Log.i("MySDK Billing Java", "No CrossPromotion found.");
		}
		// fill up the map with billing points
		// - this must be done before anything happens in billing
		billingPoints = new HashMap<String,BillingPoint>();
		try {
    		AssetManager assetManager  = gameMainActivity.getAssets();
    		InputStream inputStream    = assetManager.open("com_talrator_billing_ids.txt");
    		BufferedReader reader   = new BufferedReader(new InputStreamReader(inputStream));
    		// The TypeToken keeps the generic map type, so Gson builds BillingPoint values rather
    		// than plain maps.
    		final Type billingPointsType = new TypeToken<HashMap<String,BillingPoint>>() {}.getType();
    		final Gson gson            = new Gson();
    		billingPoints       = gson.fromJson(reader, billingPointsType);
    		reader.close();
    		Log.i("MySDK Billing Java", "Billing Points: " + billingPoints.toString());
		} catch (final Exception e) {
			Log.e("MySDK Billing Java", "Error while reading file 'com_talrator_billing_ids.txt'");
			e.printStackTrace();
		}
		// Runs only after the map is filled, because the task writes gift data into the
		// BillingPoint objects it finds there; the JSON body goes first and the URL second,
		// matching the order doInBackground reads its params.
		new IAPGiftGetter().execute(Settings.Instance.getIAPGiftJSON(), Settings.Instance.getIAPGiftURL());
		//save the settings file in case it was updated
		if (Settings.Instance.isJsonRead()) {
			Settings.Instance.saveToPhone(gameMainActivity);
		}
	}

	protected abstract void applicationHeater(Application app);

	/**
	 * Looks the point up through the backend rather than the local map. An unknown index is
	 * answered at once with a FAILED result to payCallback. launchResultReceived sends a server
	 * log only on success, so nothing is logged remotely.
	 */
	protected void doBilling(final Context context,
			final String billingIndex,
			final AbstractChinaBillingPayCallback payCallback) {
		final BillingPoint billingPoint = actualBillingSDK.getBillingPoint(billingIndex);
		if (billingPoint == null) {
			final String message = "Billing Point '" + billingIndex + "' is null. Please check Billing Point definitions.";
			Log.e("MySDK Billing Java", message);
			final BillingResult billingResult = new BillingResult();
			billingResult.setBillingIndex(billingIndex);
			billingResult.setResultCode(BillingResult.BILLING_RESULT_FAILED);
			billingResult.setDesc(message);
			payCallback.launchResultReceived(billingResult);
		} else {
			Log.i("MySDK Billing Java", billingPoint.toString());

			// Show our own IAP Gift dialog, if IAP Gift available, not nagging user, not shown yet
			billingPoint.setRemainingTime("100000");
			// With a gift, the purchase starts only from the dialog's OK button; the cast requires
			// context to be an Activity.
			if (billingPoint.isGiftEnabled() && !billingPoint.isGiftDialogShown()) {
				showMySDKGiftDialog((Activity)context, billingIndex, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						actualBillingSDK.doBilling(context, billingIndex, payCallback);
					}});
			} else {
				actualBillingSDK.doBilling(context, billingIndex, payCallback);
			}
		}
	}

	/**
	 * Steps run in order with early returns. Settings are saved first. Then an available update
	 * dialog, or else a cross-promotion dialog, is shown, and the backend exit runs from that
	 * dialog's callback. With neither dialog, the backend exit runs directly.
	 */
	public void exit(final Context context, final TalraTorExitCallback callback) {
		// save settings.json if it was updated with new values
		if (Settings.Instance.isJsonRead()) {
			Settings.Instance.saveToPhone(context);
		}
		// Check for Updates
		try {
			// A context that is not an Activity makes this cast throw; the catch then skips the
			// update check and carries on to cross-promotion.
			final Activity currentActivity = (Activity) context;
			if (Settings.Instance.isUpdateAvailable()) {
				new Updater(currentActivity, new IUpdaterDialogCallback() {
					@Override
					public void onCancel() {
						actualBillingSDK.exit(context, callback);
					}
				});
				return;
			}
		} catch (final Exception e) {
			// if cast from Context to Activity does not work - we skip this part
			Log.w("MySDK Billing Java", "Could not convert Context to Activity. Skipped update check on exit.");
		}
		// Check for Cross-Promotions
		try {
			final Activity currentActivity = (Activity) context;
			if (Settings.Instance.getCrosspromo() != null) {
				// Cancel, error and OK all lead to the same backend exit, so the dialog's outcome
				// does not change how the exit proceeds.
				new CrossPromotion(currentActivity, new ICrossPromotionDialogCallback() {
					@Override
					public void onCancel() {
						Log.i("MySDK Billing Java", "Cross-Promotion exit with onConcel.");
						actualBillingSDK.exit(context, callback);
					}

					@Override
					public void onError(final int resourceCode) {
						Log.i("MySDK Billing Java", "Cross-Promotion exit with onError.");
						actualBillingSDK.exit(context, callback);
					}

					@Override
					public void onOK() {
						Log.i("MySDK Billing Java", "Cross-Promotion exit with onOK.");
						actualBillingSDK.exit(context, callback);
					}
				});
				return;
			}
		} catch (final Exception e) {
			Log.w("MySDK Billing Java", "Could not show Cross-Promotion.");
			ExceptionHandler.HandleException(AbstractBiller.class.getName(), "exit", e, true);
		}
		// Just exit application
		actualBillingSDK.exit(context, callback);
	}

	/**
	 * Same cross-promotion-then-exit flow as exit, without the settings save or update check. The
	 * outcome goes back to Unity: '0' for a cancelled exit and '1' for a confirmed one, sent to
	 * the given game object and method.
	 */
	public void exitUnity(final Context context, final String gameObject, final String callback) {
		final ITalraTorExitCallbackListener listener = new ITalraTorExitCallbackListener(){
			@Override
			public void onCancelExit() {
				final Activity mainActivity = (Activity)context;
				// Null only when context itself is null, since the cast lets null through;
				// otherwise the message is sent on the UI thread.
				if (mainActivity != null) {
					mainActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							UnityPlayer.UnitySendMessage(gameObject, callback, "0");
						}
					});
				} else {
					UnityPlayer.UnitySendMessage(gameObject, callback, "0");
				}
			}
			@Override
			public void onConfirmExit() {
				final Activity mainActivity = (Activity)context;
				if (mainActivity != null) {
					mainActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							UnityPlayer.UnitySendMessage(gameObject, callback, "1");
						}
					});
				} else {
					UnityPlayer.UnitySendMessage(gameObject, callback, "1");
				}
			}};
		final TalraTorExitCallback exitCallback = new TalraTorExitCallback(listener);

		// Check for Cross-Promotions
		try {
			final Activity currentActivity = (Activity) context;
			if (Settings.Instance.getCrosspromo() != null) {
				new CrossPromotion(currentActivity, new ICrossPromotionDialogCallback() {
					@Override
					public void onCancel() {
						Log.i("MySDK Billing Java", "Cross-Promotion exit with onCancel.");
						actualBillingSDK.exit(context, exitCallback);
					}

					@Override
					public void onError(final int resourceCode) {
						Log.i("MySDK Billing Java", "Cross-Promotion exit with onError.");
						actualBillingSDK.exit(context, exitCallback);
					}

					@Override
					public void onOK() {
						Log.i("MySDK Billing Java", "Cross-Promotion exit with onOK.");
						actualBillingSDK.exit(context, exitCallback);
					}
				});
				return;
			}
		} catch (final Exception e) {
			Log.w("MySDK Billing Java", "Could not show Cross-Promotion.");
			ExceptionHandler.HandleException(AbstractBiller.class.getName(), "exit", e, true);
		}
		actualBillingSDK.exit(context, exitCallback);
	}

	/**
	 * Returns 0 when the index or its amount is missing; a non-numeric amount makes
	 * Integer.parseInt throw NumberFormatException to the caller.
	 */
	public int getAmountForBillingIndex(final String billingIndex) {
		int amount = 0;
		final BillingPoint billingPoint = billingPoints.get(billingIndex);
		if (billingPoint == null) {
			Log.e("MySDK Billing Java", "Error getting amount for billing index " + billingIndex + ", does not exist!");
		} else {
			if (billingPoint.getAmount() == null) {
				Log.e("MySDK Billing Java", "Error getting amount for billing index " + billingIndex + ", amount is null!");
			} else {
				amount = Integer.parseInt(billingPoint.getAmount());
			}
		}
		return amount;
	}

	/**
	 * The null check is on the numeric amount, so a point that has amount_string but no amount
	 * still yields null.
	 */
	public String getAmountStringForBillingIndex(final String billingIndex) {
		String amount = null;
		final BillingPoint billingPoint = billingPoints.get(billingIndex);
		if (billingPoint == null) {
			Log.e("MySDK Billing Java", "Error getting amount for billing index " + billingIndex + ", does not exist!");
		} else {
			if (billingPoint.getAmount() == null) {
				Log.e("MySDK Billing Java", "Error getting amount for billing index " + billingIndex + ", amount is null!");
			} else {
				amount = billingPoint.getAmount_string();
			}
		}
		return amount;
	}

	/**
	 * Returns 0 when the gift is off or its time has run out, since isGiftEnabled also requires
	 * positive remaining time; for example, a gift flag of true with endTime already passed gives
	 * 0.
	 */
	public int getIAPGiftAmountForBillingIndex(final String billingIndex) {
		int amount = 0;
		final BillingPoint billingPoint = billingPoints.get(billingIndex);
		if (billingPoint == null) {
			Log.e("MySDK Billing Java", "Error getting IAP gift amount for billing index " + billingIndex + ", does not exist!");
		} else {
			if (billingPoint.getGiftAmount() == null) {
				Log.e("MySDK Billing Java", "Error getting IAP gift amount for billing index " + billingIndex + ", gift amount is null!");
			} else {
				if (billingPoint.isGiftEnabled()) {
					amount = Integer.parseInt(billingPoint.getGiftAmount());
				}
			}
		}
		return amount;
	}

	/**
	 * A missing or disabled gift produces the text 'a bonus 0'.
	 */
	public String getIAPGiftText(final String billingIndex) {
		return "You will receive a bonus " + getIAPGiftAmountForBillingIndex(billingIndex) + " for your purchase, if it is successful.";
	}

	public String getPriceForBillingIndex(final String billingIndex) {
		String price = null;
		final BillingPoint billingPoint = billingPoints.get(billingIndex);
		if (billingPoint == null) {
			Log.e("MySDK Billing Java", "Error getting price for billing index " + billingIndex + ", does not exist!");
		} else {
			price = billingPoint.getPrice();
		}
		return price;
	}

	/**
	 * The setup runs only once, but the activity is handed to Settings on every call, so a later
	 * call updates that reference without reinitialising.
	 */
	protected void initialiseFromActivity(final Activity gameMainActivity) {
		if (!isInitialized) {
			initializeMySDK(gameMainActivity);
			setBillingSDK();
			actualBillingSDK.setBillingPoints(billingPoints);
			actualBillingSDK.initializeApp(gameMainActivity);
		}
		isInitialized = true;
		Settings.Instance.setGameMainActivity(gameMainActivity);
	}

	public boolean isIAPGiftDialogShownForBillingIndex(final String billingIndex) {
		boolean isIAPGiftDialogShown = false;
		final BillingPoint billingPoint = billingPoints.get(billingIndex);
		if (billingPoint == null) {
			Log.e("MySDK Billing Java", "Error getting IAP gift dialog status for billing index " + billingIndex + ", does not exist!");
		} else {
			isIAPGiftDialogShown = billingPoint.isGiftDialogShown();
		}
		return isIAPGiftDialogShown;
	}

	public Boolean isIAPGiftEnabledForBillingIndex(final String billingIndex) {
		Boolean isIAPGiftEnabled = false;
		final BillingPoint billingPoint = billingPoints.get(billingIndex);
		if (billingPoint == null) {
			Log.e("MySDK Billing Java", "Error getting IAP gift status for billing index " + billingIndex + ", does not exist!");
		} else {
			isIAPGiftEnabled = billingPoint.isGiftEnabled();
		}
		return isIAPGiftEnabled;
	}

	protected int isMusicEnabled() {
		return actualBillingSDK.isMusicEnabled();
	}

	public void onPause(final Context context) {
		actualBillingSDK.onPause(context);
	}

	public void onResume(final Context context) {
		actualBillingSDK.onResume(context);
	}

	protected abstract void setBillingSDK();

	public void setIAPGiftDialogShownForBillingIndex(final String billingIndex, final boolean isIAPGiftDialogShown) {
		final BillingPoint billingPoint = billingPoints.get(billingIndex);
		if (billingPoint == null) {
			Log.e("MySDK Billing Java", "Error getting IAP gift dialog status for billing index " + billingIndex + ", does not exist!");
		} else {
			billingPoint.setGiftDialogShown(isIAPGiftDialogShown);
		}
	}

	protected void showMySDKGiftDialog(final Activity activity,  final String billingIndex, final DialogInterface.OnClickListener onClickListener) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(getIAPGiftText(billingIndex))
		.setCancelable(false)
		.setPositiveButton("OK", onClickListener);
		final AlertDialog alert = builder.create();
		alert.show();
	}

	public void viewMoreGames(final Context context) {
		actualBillingSDK.viewMoreGames(context);
	}

	public void viewMoreGames(final Context context, final Consts.GameStore store) {
		actualBillingSDK.viewMoreGames(context, store);
	}

	/**
	 * Fetches gift data off the main thread. It posts params[0] to the URL in params[1], reads the
	 * body as UTF-8, parses it into IAPGiftData by billing index, and copies the enabled flag,
	 * amount and remaining time onto the matching BillingPoint. Each failure is logged and passed
	 * to ExceptionHandler, and the task returns null either way.
	 */
	class IAPGiftGetter extends AsyncTask<String, Void, Void> {

		private Exception exception = null;

		@Override
		protected Void doInBackground(final String... params) {
			try {
				final String requestData = params[0];
				final String requestURI = params[1];
				Log.i("MySDK Billing Java", "Ask for IAP gift json: " + requestData);
				Log.i("MySDK Billing Java", "Ask for IAP gift uri: " + requestURI);
				final HttpResponse httpResponse = HttpCaller.makeRequest(requestURI, requestData);
				final BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"));

				String line = null;
				final StringBuilder jsonBuilder = new StringBuilder();
				// Lines are rejoined with newlines because readLine strips them; Gson ignores the
				// extra whitespace.
				while ((line = reader.readLine()) != null) {
					jsonBuilder.append(line).append("\n");
				}
				Log.i("MySDK Billing Java", "IAP gift JSON received from server: " + jsonBuilder.toString());

				final Type iapGiftDataType = new TypeToken<HashMap<String,IAPGiftData>>() {}.getType();
				final Gson gson = new Gson();
				final HashMap<String,IAPGiftData> iapGiftData = gson.fromJson(jsonBuilder.toString(), iapGiftDataType);

				// An index absent from billingPoints yields a null point, so the first setter
				// throws; the last catch takes it, and entries not yet visited are left unapplied.
				for (final Map.Entry<String, IAPGiftData> entry : iapGiftData.entrySet()) {
					final String billingIndex = entry.getKey();
					final IAPGiftData iapGiftDataValue = entry.getValue();
					final BillingPoint billingPoint = billingPoints.get(billingIndex);
					billingPoint.setGiftEnabled(iapGiftDataValue.isGiftEnabled());
					billingPoint.setGiftAmount(iapGiftDataValue.getGiftAmount());
					// A missing remainingTime arrives as '0', which sets the end time to now and
					// so ends the gift at once.
					billingPoint.setRemainingTime(iapGiftDataValue.getRemainingTime());
				}
				return null;
			} catch (final UnsupportedEncodingException e) {
				exception = e;
				Log.e("MySDK Billing Java", "FAILURE receiving IAP gift JSON!");
				ExceptionHandler.HandleException(IAPGiftGetter.class.getName(), "doInBackground", e, true);
			} catch (final IllegalStateException e) {
				exception = e;
				Log.e("MySDK Billing Java", "FAILURE receiving IAP gift JSON!");
				ExceptionHandler.HandleException(IAPGiftGetter.class.getName(), "doInBackground", e, true);
			} catch (final IOException e) {
				exception = e;
				Log.e("MySDK Billing Java", "FAILURE receiving IAP gift JSON!");
				ExceptionHandler.HandleException(IAPGiftGetter.class.getName(), "doInBackground", e, true);
			} catch (final Exception e) {
				exception = e;
				Log.e("MySDK Billing Java", "FAILURE receiving IAP gift JSON!");
				ExceptionHandler.HandleException(IAPGiftGetter.class.getName(), "doInBackground", e, true);
			}
			return null;
		}

	    /**
	     * Gson target for one server gift entry; every field is kept as a string and converted by
	     * the getters.
	     */
	    class IAPGiftData {

			private String giftEnabled;
			private String giftAmount;
			private String remainingTime;

			public String getGiftAmount() {
				return giftAmount;
			}

			public String getRemainingTime() {
				return remainingTime == null ? "0" : remainingTime;
			}

			/**
			 * True only for 'true' in any letter case; null or any other text gives false.
			 */
			public boolean isGiftEnabled() {
				return Boolean.parseBoolean(giftEnabled);
			}

			public void setGiftAmount(final String giftAmount) {
				this.giftAmount = giftAmount;
			}

			public void setGiftEnabled(final boolean giftEnabled) {
				this.giftEnabled = giftEnabled + "";
			}

			public void setRemainingTime(final String remainingTime) {
				this.remainingTime = remainingTime;
			}
	    }
	}
}
