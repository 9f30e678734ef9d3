/*
 * ApiRequest calls this on the main thread; a JSONException thrown here is caught and logged
 * there, not passed on.
 */
package ru.oblerex.asteriumapp.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets the answer of one plain HTTP API call: {"result": 0, ...} or {"result": n, "code": error}.
 * response is null and timeout true when no answer came.
 */
public interface ApiCallback {
	void onResponse(boolean timeout, JSONObject response) throws JSONException;
}
