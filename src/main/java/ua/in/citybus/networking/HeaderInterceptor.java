/*
 * Signs each outgoing request by adding App, Timestamp and Hash headers, then passes the rebuilt
 * request on. UiUtils derives the timestamp from the encoded path and computes the hash over the
 * path, an ampersand and that timestamp.
 */
package ua.in.citybus.networking;

import okhttp3.Interceptor;
import okhttp3.Request;

import android.util.Log;

import java.io.IOException;

import ads.UiUtils;

public class HeaderInterceptor implements Interceptor {
	@Override
	public okhttp3.Response intercept(Chain chain) throws IOException {

		Request original = chain.request();
		Log.i("mylogs", String.format("BaseInterceptor intercept: %s", original.url()));
		final String timestamp = String.valueOf(UiUtils.getTimestamp(original.url().encodedPath()));
		// Example: path /a/db with timestamp 100 is hashed as "/a/db&100".
		final Request request = original.newBuilder()
				.header("App", "lutsk")
				.header("Timestamp", timestamp)
				.header("Hash", UiUtils.hash(original.url().encodedPath() + "&"+timestamp))
				.method(original.method(), original.body())
				.build();

		return chain.proceed(request);
	}
}
