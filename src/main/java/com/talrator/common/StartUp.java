/*
 * Refreshes settings after launch: getSettings posts Settings.getSettingsJSON to the settings URL
 * on an AsyncTask, and the background step replaces Settings.Instance's values with the reply and
 * saves them. Settings.Instance must exist before getSettings runs. Nothing is reported back;
 * success shows only in the changed settings.
 */
package com.talrator.common;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;

/** Downloads the application settings from the game's server at start. */
public class StartUp {

	public void getSettings(final Activity activity) {
		// The application context outlives the activity for the saving step; the body goes first
		// and the URL second.
		new SettingsGetter(activity.getApplicationContext()).execute(Settings.Instance.getSettingsJSON(), Settings.Instance.getSettingsURL());
	}

	/**
	 * params[0] is the request body and params[1] the URL. The answer replaces the settings and is
	 * saved on the phone; on a failure the values read before stay.
	 */
	class SettingsGetter extends AsyncTask<String, Void, Void> {

		private final Context context;

		SettingsGetter(final Context context) {
			this.context = context;
		}

		@Override
		protected Void doInBackground(final String... params) {
			try {
				final HttpResponse httpResponse = HttpCaller.makeRequest(params[1], params[0]);
				// Any status other than 200 becomes an exception, so it takes the same path as a
				// network failure and the old values stay.
				if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					throw new IOException("Settings not received: " + httpResponse.getStatusLine());
				}
				final String json = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
				Log.i("MySDK Billing Java", "Application settings received from server: " + json);
				Settings.Instance.replaceValues(json);
				Settings.Instance.saveToPhone(context);
			} catch (final Exception e) {
				Log.e("MySDK Billing Java", "FAILURE receiving application settings!");
				ExceptionHandler.HandleException(SettingsGetter.class.getName(), "doInBackground", e, true);
			}
			return null;
		}
	}
}
