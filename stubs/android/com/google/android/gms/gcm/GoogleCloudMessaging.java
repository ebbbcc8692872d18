/*
 * Stand-in for Google Cloud Messaging, written for running Locum here: register() hands out a
 * fresh random token, unregister() forgets it. No message is ever pushed.
 */
package com.google.android.gms.gcm;

import java.io.IOException;
import java.util.UUID;

import android.content.Context;

public class GoogleCloudMessaging
{
	private static GoogleCloudMessaging sInstance;
	private String mToken;

	public static synchronized GoogleCloudMessaging getInstance(Context context)
	{
		if (sInstance == null) {
			sInstance = new GoogleCloudMessaging();
		}
		return sInstance;
	}

	public synchronized String register(String... senderIds) throws IOException
	{
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No sender id");
		}
		// A random UUID made locally; the library gets the token from Google's servers.
		mToken = UUID.randomUUID().toString();
		return mToken;
	}

	public synchronized void unregister() throws IOException
	{
		if (mToken == null) {
			throw new IOException("Not registered");
		}
		mToken = null;
	}
}
