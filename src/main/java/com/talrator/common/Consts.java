/*
 * Holds the store enum; each constant keeps a URI prefix and appends a publisher name to build
 * that store's page of the publisher's games.
 */
package com.talrator.common;

import android.net.Uri;

/** Constants shared by the SDK. */
public final class Consts {

	/** The stores whose page lists a publisher's games. */
	public enum GameStore {
		GOOGLE_PLAY("market://search?q=pub:"),
		AMAZON("amzn://apps/android?s=");

		private final String publisherPagePrefix;

		GameStore(final String publisherPagePrefix) {
			this.publisherPagePrefix = publisherPagePrefix;
		}

		/** The store's page for the games of publisher. */
		public Uri getPublisherPage(final String publisher) {
			// Uri.encode escapes the name first, so "Test Games" is appended as Test%20Games.
			return Uri.parse(publisherPagePrefix + Uri.encode(publisher));
		}
	}
}
