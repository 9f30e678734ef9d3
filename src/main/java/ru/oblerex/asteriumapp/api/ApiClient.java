/*
 * Sends the service's HTTP API calls: each public method packs its arguments into a JSONObject and
 * hands it to call, which posts it from a new background thread and parses the reply body as JSON.
 * Every outcome, including a failure to build the request, ends in one ApiRequest.deliver, with
 * null meaning no usable answer. The single instance keeps no state between calls, so calls may
 * overlap.
 */
package ru.oblerex.asteriumapp.api;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.oblerex.asteriumapp.wire.Wire;
import ru.oblerex.dialog.Utils;

/**
 * The service's plain HTTP API (registration, password recovery, adding a watch): each call
 * POSTs a JSON object to the config value "api_url" followed by the call's name and answers
 * through its ApiRequest.
 */
public class ApiClient {
	/**
	 * Used for both connecting and reading, so a silent server ends a call after about 15 s in
	 * either phase, and the call then reports null.
	 */
	private static final int TIMEOUT_MS = 15000;
	private static final ApiClient instance = new ApiClient();

	public static ApiClient getInstance() {
		return instance;
	}

	private ApiClient() {}

	/**
	 * Puts the four fields into one JSON body for the "register" call; a JSONException while
	 * building it is reported as null, the same as a timeout.
	 */
	public void register(String email, String lang, String deviceId, String devicePassword, ApiRequest request) {
		try {
			JSONObject p = new JSONObject();
			p.put("email", email);
			p.put("lang", lang);
			p.put("deviceId", deviceId);
			p.put("devicePassword", devicePassword);
			call("register", p, request);
		} catch (JSONException e) {
			request.deliver(null);
		}
	}

	public void recoverPassword(String email, String lang, ApiRequest request) {
		try {
			JSONObject p = new JSONObject();
			p.put("email", email);
			p.put("lang", lang);
			call("recover_password", p, request);
		} catch (JSONException e) {
			request.deliver(null);
		}
	}

	/** Adds a device to the account of the open session. */
	public void addDevice(String id, String type, String phone, String name, ApiRequest request) {
		// The session id is read from Wire at the moment of the call and travels in the body
		// beside the device fields.
		try {
			JSONObject p = new JSONObject();
			p.put("sessionId", Wire.getInstance().getSessionId());
			p.put("id", id);
			p.put("type", type);
			p.put("phone", phone);
			p.put("name", name);
			call("add_device", p, request);
		} catch (JSONException e) {
			request.deliver(null);
		}
	}

	/**
	 * Each call runs on its own new thread, so the caller never blocks; the answer reaches the
	 * caller only through request.deliver, which switches to the main thread.
	 */
	private void call(final String name, final JSONObject params, final ApiRequest request) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject response = null;
				try {
					// The call name is appended directly to the configured "api_url" with no
					// separator added, so that value must end where a path segment can follow.
					HttpURLConnection connection = (HttpURLConnection) new URL(Utils.readConfigValue("api_url") + name).openConnection();
					connection.setConnectTimeout(TIMEOUT_MS);
					connection.setReadTimeout(TIMEOUT_MS);
					// setDoOutput together with POST lets the body be written; the body is the
					// UTF-8 bytes of params.toString().
					connection.setDoOutput(true);
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
					OutputStream out = connection.getOutputStream();
					out.write(params.toString().getBytes("UTF-8"));
					out.close();
					// getInputStream throws for an HTTP error status, so any non-success answer
					// ends in the catch and is delivered as null rather than as the error body.
					InputStream in = connection.getInputStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					// Reads until read returns -1; the whole body is collected in memory before
					// parsing.
					for (int n; (n = in.read(buffer)) > 0; ) {
						body.write(buffer, 0, n);
					}
					in.close();
					// A body that is not a JSON object throws here and is likewise delivered as
					// null.
					response = new JSONObject(body.toString("UTF-8"));
				} catch (Exception e) {
					Log.w("ApiClient", name + " failed", e);
				}
				// Runs after the try on every path, so the callback is reached once whether the
				// call succeeded or failed.
				request.deliver(response);
			}
		}).start();
	}
}
