/*
 * Callback for one pushed event, run on the main thread; exceptions it throws are logged and
 * dropped.
 */
package ru.oblerex.asteriumapp.wire;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles one server-pushed event, registered by its name with Wire.addHandler. Gets the whole
 * event: {"event": name, "data": {...}}.
 */
public interface WireHandler {
	void handle(JSONObject wireObject) throws JSONException;
}
