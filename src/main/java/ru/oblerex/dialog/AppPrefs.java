/*
 * Keeps the app's persistent settings in one private SharedPreferences file named "OblerexPrefs",
 * reached through a single instance that is built on first use. Each setter writes one key with
 * apply(), which updates the in-memory values at once and writes to disk in the background, so a
 * getter called right afterwards already sees the new value. Getters supply a default for keys
 * that were never written. A few keys are scoped per tracked object by appending its oid. The
 * instance takes its context from OblerexApp, so it must not be requested before the application's
 * onCreate has run.
 */
package ru.oblerex.dialog;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPrefs {
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static AppPrefs instance = null;
	private SharedPreferences prefs = null;
	
	/**
	 * Private, so getInstance is the only way to get an instance. OblerexApp.getAppContext()
	 * returns null until the application's onCreate runs, so building the instance earlier fails
	 * here with a NullPointerException.
	 */
	private AppPrefs() {
		prefs = OblerexApp.getAppContext().getSharedPreferences(
				"OblerexPrefs", Context.MODE_PRIVATE);
	}
	
	public static AppPrefs getInstance() {
		if(instance == null)
			instance = new AppPrefs();
		return instance;
	}
	
	/**
	 * Returns 0 when no active object has been stored yet.
	 */
	public long getActiveOid() {
		return prefs.getLong("activeOid", 0);
	}
	
	public void setActiveOid(long oid) {
		prefs.edit().putLong("activeOid", oid).apply();
	}
	
	/**
	 * Defaults to 16 when nothing is saved; getMapPosition reads the same key with a default of 0.
	 */
	public float getMapZoom() {
		return prefs.getFloat("mapZoom", 16);
	}
	
	/**
	 * Each value goes through its own edit and apply. Latitude and longitude are narrowed to float
	 * here, so getMapPosition returns them with float precision: a double with fifteen significant
	 * digits comes back with about seven.
	 */
	public void setMapPosition(double lat, double lon, float zoom) {
		prefs.edit().putFloat("mapZoom", zoom).apply();
		prefs.edit().putFloat("mapLat", (float)lat).apply();
		prefs.edit().putFloat("mapLon", (float)lon).apply();
	}
	
	/**
	 * All three fields default to 0 when never saved, so a missing position reads as zoom 0 at
	 * latitude 0, longitude 0.
	 */
	public MapPosition getMapPosition() {
		MapPosition position = new MapPosition();
		position.zoom = prefs.getFloat("mapZoom", 0);
		position.latitude = prefs.getFloat("mapLat", 0);
		position.longitude = prefs.getFloat("mapLon", 0);
		
		return position;
	}

	public String getUsername() {
		return prefs.getString("username", null);
	}

	public void setUsername(String username) {
		prefs.edit().putString("username", username).apply();
	}

	public String getPassword() {
		return prefs.getString("password", null);
	}

	public void setPassword(String password) {
		prefs.edit().putString("password", password).apply();
	}

	/**
	 * Defaults to true, so remember-me stays on until it is turned off.
	 */
	public boolean isRememberMe() {
		return prefs.getBoolean("rememberMe", true);
	}

	public void setRememberMe(boolean rememberMe) {
		prefs.edit().putBoolean("rememberMe", rememberMe).apply();
	}

	public String getTrackerUniqueId() {
		return prefs.getString("trackerUniqueId", null);
	}

	public void setTrackerUniqueId(String trackerUniqueId) {
		prefs.edit().putString("trackerUniqueId", trackerUniqueId).apply();
	}
	
	public String getTrackerPassword() {
		return prefs.getString("trackerPassword", null);
	}

	public void setTrackerPassword(String trackerPassword) {
		prefs.edit().putString("trackerPassword", trackerPassword).apply();
	}

	public void setPushTokenSent(boolean pushTokenSent) {
		prefs.edit().putBoolean("pushTokenSent", pushTokenSent).apply();
	}

	public boolean isPushTokenSent() {
		return prefs.getBoolean("pushTokenSent", false);
	}

	public void setLoginSocialDomain(String loginSocialDomain) {
		prefs.edit().putString("loginSocialDomain", loginSocialDomain).apply();
	}

	public String getLoginSocialDomain() {
		return prefs.getString("loginSocialDomain", null);
	}

	public void setRecommendedSocialDomain(String recommendedSocialDomain) {
		prefs.edit().putString("recommendedSocialDomain", recommendedSocialDomain).apply();
	}

	public String getRecommendedSocialDomain() {
		return prefs.getString("recommendedSocialDomain", null);
	}

	public long getAuthUserId() {
		return prefs.getLong("authUserId", 0);
	}

	public void setAuthUserId(long authUserId) {
		prefs.edit().putLong("authUserId", authUserId).apply();
	}

	/** Auth token of the social session now open; null after a login to an own account. */
	public void setSessionToken(String sessionToken) {
		prefs.edit().putString("sessionToken", sessionToken).apply();
	}

	/** Auth token of the last social session, kept after a later login to an own account. */
	public void setStoredToken(String storedToken) {
		prefs.edit().putString("storedToken", storedToken).apply();
	}

	public boolean isShowTraffic() {
		return prefs.getBoolean("showTraffic", false);
	}

	public void setShowTraffic(boolean showTraffic) {
		prefs.edit().putBoolean("showTraffic", showTraffic).apply();
	}

	public int getNotificationCount() {
		return prefs.getInt("notificationCount", 0);
	}

	public void setNotificationCount(int notificationCount) {
		prefs.edit().putInt("notificationCount", notificationCount).apply();
	}

	/**
	 * The read, increment and write happen under this instance's lock, so two threads calling this
	 * method never get the same number. Because apply() has already updated the in-memory value
	 * when the lock is released, the next caller reads the new count. Example: a stored 4 becomes
	 * 5, which is both saved and returned. Callers of setNotificationCount do not take this lock.
	 */
	public int nextNotificationCount() {
		synchronized (this) {
			final int count = getNotificationCount() + 1;
			setNotificationCount(count);
			return count;
		}
	}

	public boolean isHintShown() {
		return prefs.getBoolean("hintShown", false);
	}

	public void setHintShown(boolean hintShown) {
		prefs.edit().putBoolean("hintShown", hintShown).apply();
	}

	public boolean isDisplayAlwaysOn() {
		return prefs.getBoolean("displayAlwaysOn", false);
	}

	public void setDisplayAlwaysOn(boolean displayAlwaysOn) {
		prefs.edit().putBoolean("displayAlwaysOn", displayAlwaysOn).apply();
	}

	/**
	 * Stores an index into TrackIntervals, not an interval value. The default,
	 * TrackIntervals.defaultIndex of 12, maps through TrackIntervals.getInterval to 60.
	 */
	public int getTrackInterval() {
		return prefs.getInt("trackInterval", TrackIntervals.defaultIndex);
	}

	public void setTrackInterval(int trackInterval) {
		prefs.edit().putInt("trackInterval", trackInterval).apply();
	}

	public boolean isHideAutoTrackerIcon() {
		return prefs.getBoolean("hideAutoTrackerIcon", false);
	}

	public void setHideAutoTrackerIcon(boolean hideAutoTrackerIcon) {
		prefs.edit().putBoolean("hideAutoTrackerIcon", hideAutoTrackerIcon).apply();
	}

	public boolean isEnableTrackingAtStartup() {
		return prefs.getBoolean("enableTrackingAtStartup", false);
	}

	public void setEnableTrackingAtStartup(boolean enableTrackingAtStartup) {
		prefs.edit().putBoolean("enableTrackingAtStartup", enableTrackingAtStartup).apply();
	}

	/**
	 * Defaults to true, so the pane starts open until the user closes it.
	 */
	public boolean isObjectPropsPaneOpened() {
		return prefs.getBoolean("objectPropsPaneOpened", true);
	}

	public void setObjectPropsPaneOpened(boolean objectPropsPaneOpened) {
		prefs.edit().putBoolean("objectPropsPaneOpened", objectPropsPaneOpened).apply();
	}

	/**
	 * Keyed per object: oid 42 uses the key "callbackPhone_42". Returns an empty string, not null,
	 * when nothing is stored for that object.
	 */
	public String getCallbackPhone(long oid){
		return prefs.getString("callbackPhone_" + oid, "");
	}
	public void setCallbackPhone(long oid, String value){
		prefs.edit().putString("callbackPhone_" + oid, value).apply();
	}

	/**
	 * Stored under "trackduration_" plus the oid, one value per object.
	 */
	public void setTrackDuration(long oid, long seconds) {
		prefs.edit().putLong("trackduration_" + oid, seconds).apply();
	}

	public boolean isAlwaysShowGeozones() {
		return prefs.getBoolean("alwaysShowGeozones", false);
	}

	public void setAlwaysShowGeozones(boolean alwaysShowGeozones) {
		prefs.edit().putBoolean("alwaysShowGeozones", alwaysShowGeozones).apply();
	}

	/**
	 * Empty string when no view has been chosen.
	 */
	public String getLbsView() {
		return prefs.getString("lbsView", "");
	}
	public void setLbsView(String view) {
		prefs.edit().putString("lbsView", view).apply();
	}
	public int getMapLayer() {
		return prefs.getInt("mapLayer", 0);
	}
	public void setMapLayer(int layer) {
		prefs.edit().putInt("mapLayer", layer).apply();
	}

	public void setHideFriendTellBonus(boolean hideFriendTellBonus) {
		prefs.edit().putBoolean("hideFriendTellBonus", hideFriendTellBonus).apply();
	}

	public boolean isHideFriendTellBonus() {
		return prefs.getBoolean("hideFriendTellBonus", false);
	}

	/**
	 * Defaults to true, as does isTrailesEnabled below.
	 */
	public boolean isMapLocation() {return prefs.getBoolean("mapLocation", true); }
	public void setMapLocation(boolean mapLocation) {
		prefs.edit().putBoolean("mapLocation", mapLocation).apply();
	}

	public boolean isTrailesEnabled() {
		return prefs.getBoolean("trailesEnabled", true);
	}

	public void setTrailesEnabled(boolean trailesEnabled) {
		prefs.edit().putBoolean("trailesEnabled", trailesEnabled).apply();
	}
}
