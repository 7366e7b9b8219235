/*
 * Keeps one process-wide configuration in the static Instance. The package name and installed
 * version code come from the device; every configurable value sits in one Values object that is
 * replaced whole. StartUp later swaps in the server's answer with replaceValues and stores it with
 * saveToPhone for the next launch. The constructor must run before anything reads Instance. The
 * JSON getters build the bodies posted to the settings, billing-result and gift URLs.
 */
package com.talrator.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.talrator.billing.BillingResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * The SDK's settings. They are read from settings.json in the app's files when it was saved there
 * before, else from the assets, and the server's application settings replace them.
 */
public class Settings {

	private static final String FILE_NAME = "settings.json";

	/**
	 * Set at the end of the constructor even when reading failed, so it always holds the newest
	 * Settings; tests clear it before each run.
	 */
	public static Settings Instance;

	private final String packageName;
	/**
	 * Stays 0 when the package lookup fails, which makes isUpdateAvailable true for any positive
	 * latestVersionCode.
	 */
	private int versionCode;
	/**
	 * Volatile because StartUp's background thread replaces it while the main thread reads it;
	 * each getter reads it once, so it sees one whole Values object. Until a file is read, getters
	 * answer null or 0.
	 */
	private volatile Values values = new Values();
	/**
	 * True only when the file or asset was parsed without an exception.
	 */
	private boolean jsonRead = false;
	private Activity gameMainActivity;

	/** Reads the settings and makes them the Instance. */
	public Settings(final Context context) {
		packageName = context.getPackageName();
		try {
			versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (final PackageManager.NameNotFoundException e) {
			ExceptionHandler.HandleException(Settings.class.getName(), "Settings", e, true);
		}
		final File saved = new File(context.getFilesDir(), FILE_NAME);
		try {
			// A saved copy wins over the asset, so after the server's answer has been saved, the
			// asset is no longer read.
			final InputStream inputStream = saved.exists() ? context.openFileInput(FILE_NAME) : context.getAssets().open(FILE_NAME);
			final Reader reader = new InputStreamReader(inputStream, "UTF-8");
			// Gson fills Values by field name; members missing from the JSON keep null or 0.
			values = new Gson().fromJson(reader, Values.class);
			reader.close();
			jsonRead = true;
		} catch (final Exception e) {
			Log.e("MySDK Billing Java", "Error while reading file '" + FILE_NAME + "'");
			ExceptionHandler.HandleException(Settings.class.getName(), "Settings", e, true);
		}
		// Also reached after a read failure, with the default empty Values left in place.
		Instance = this;
	}

	/** Replaces the values with those of a settings JSON, such as the server's answer. */
	public void replaceValues(final String json) {
		// Replaces every value at once: a member missing from json becomes null or 0 instead of
		// keeping its old value.
		values = new Gson().fromJson(json, Values.class);
	}

	/** Writes the current values to the app's files, where the next start reads them. */
	public void saveToPhone(final Context context) {
		try {
			// MODE_PRIVATE overwrites any earlier file, and this is the file the constructor
			// prefers on the next start.
			final Writer writer = new OutputStreamWriter(context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE), "UTF-8");
			writer.write(new Gson().toJson(values));
			writer.close();
		} catch (final IOException e) {
			ExceptionHandler.HandleException(Settings.class.getName(), "saveToPhone", e, true);
		}
	}

	public boolean isJsonRead() {
		return jsonRead;
	}

	/** True when the settings name a version code above the installed app's. */
	public boolean isUpdateAvailable() {
		// Example: installed code 1 with latestVersionCode 2 gives true; equal codes, or a missing
		// latestVersionCode read as 0, give false.
		return values.latestVersionCode > versionCode;
	}

	/** The cross-promotion, or null when the settings have none. */
	public Crosspromo getCrosspromo() {
		return values.crosspromo;
	}

	public void setGameMainActivity(final Activity gameMainActivity) {
		this.gameMainActivity = gameMainActivity;
	}

	public String getSettingsURL() {
		return values.settingsURL;
	}

	/** What StartUp posts to the settings URL: the package name and the installed version code. */
	public String getSettingsJSON() {
		// Built by hand, so its spacing is exactly what the tests match in the server log.
		return "{\"packageName\": \"" + packageName + "\", \"versionCode\": " + versionCode + "}";
	}

	public String getBillingResultURL() {
		return values.billingResultURL;
	}

	public String getBillingResultJSON(final BillingResult br) {
		// br.toJSON() is embedded as a nested value beside the package name.
		return "{\"packageName\": \"" + packageName + "\", \"billingResult\": " + br.toJSON() + "}";
	}

	public String getIAPGiftURL() {
		return values.iapGiftURL;
	}

	public String getIAPGiftJSON() {
		return "{\"packageName\": \"" + packageName + "\"}";
	}

	/** The publisher whose games the store pages list. */
	public String getPublisher() {
		return values.publisher;
	}

	/** The values of settings.json, filled by Gson by field name. */
	private static class Values {
		/**
		 * Field names must match the JSON keys exactly, since Gson maps them by name; a renamed
		 * field is left unset.
		 */
		private String settingsURL;
		private String billingResultURL;
		private String iapGiftURL;
		private int latestVersionCode;
		private String publisher;
		private Crosspromo crosspromo;
	}

	/** A cross-promotion: the text that the dialog shows and the link that OK opens. */
	public static class Crosspromo {
		/**
		 * Gson sets both from the crosspromo object; a missing key leaves null.
		 */
		private String text;
		private String link;

		public String getText() {
			return text;
		}

		public String getLink() {
			return link;
		}
	}
}
