/*
 * Sends one blocking HTTP POST with a JSON body and returns the raw response, leaving the status
 * check and reading of the body to the caller, such as StartUp's background task.
 */
package com.talrator.common;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/** Posts JSON to the game's server. */
public final class HttpCaller {

	/**
	 * Posts json as a UTF-8 application/json body to url and returns the server's answer, whatever
	 * its status.
	 */
	@SuppressWarnings("deprecation")
	public static HttpResponse makeRequest(final String url, final String json) throws IOException {
		final HttpPost post = new HttpPost(url);
		post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
		// Blocks until the server answers, so it must run off Android's main thread; an
		// IOException reaches the caller.
		return new DefaultHttpClient().execute(post);
	}
}
