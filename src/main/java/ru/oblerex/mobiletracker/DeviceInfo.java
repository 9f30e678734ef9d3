/*
 * Attaches device make, model, SDK level, release and app version name to a caller's JSON object
 * under "info", printing and swallowing any exception.
 */
package ru.oblerex.mobiletracker;

import android.os.Build;

import org.json.JSONObject;

import ru.oblerex.dialog.OblerexApp;
import ru.oblerex.dialog.Utils;

public class DeviceInfo {
	public static void addDeviceInfo(JSONObject pkg) {
		try {
			JSONObject info = new JSONObject();
			// The object is attached before it is filled, so a later failure leaves a partly
			// filled object in pkg.
			pkg.put("info", info);
			info.put("manufacturer", Build.MANUFACTURER);
			info.put("model", Build.MODEL);
			info.put("version ", Build.VERSION.SDK_INT);
			info.put("release", Build.VERSION.RELEASE);
			info.put("appVersion", Utils.getVersionName(OblerexApp.getAppContext()));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
