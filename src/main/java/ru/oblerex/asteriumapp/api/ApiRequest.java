/*
 * Bridges ApiClient's worker thread and the caller: the constructor binds a Handler to the
 * context's main looper, and deliver posts the answer there, so the ApiCallback always runs on the
 * main thread.
 */
package ru.oblerex.asteriumapp.api;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import org.json.JSONObject;

/**
 * One pending API call: hands its answer to the callback on the thread of the given context.
 */
public class ApiRequest {
	private final Handler handler;
	private final ApiCallback callback;

	public ApiRequest(Context context, ApiCallback callback) {
		this.handler = new Handler(context.getMainLooper());
		this.callback = callback;
	}

	/**
	 * Package-private so that only ApiClient answers; a null response becomes timeout true, and
	 * any exception from the callback is logged and dropped.
	 */
	void deliver(final JSONObject response) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					callback.onResponse(response == null, response);
				} catch (Exception e) {
					Log.w("ApiRequest", "callback failed", e);
				}
			}
		});
	}
}
