/*
 * Called on the main thread, at most once per request. A JSONException thrown from it is logged by
 * Wire and goes no further.
 */
package ru.oblerex.asteriumapp.wire;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets the answer to one request: body is {"data": {"result": 0, ...}}. When the connection is
 * lost before the answer, env.ready is false and body holds result 1 with error
 * WireConstants.ERROR_NOT_DELIVERED.
 */
public interface ResponseCallback {
	void onResponse(PacketEnvelope env, JSONObject body) throws JSONException;
}
