/*
 * Groups stateless helpers used across the app: fixed-point coordinate formatting, a device
 * identifier built from telephony and wifi data, dialog builders, clipboard and SMS sending, and
 * lookups of resources by name. Resource helpers and badge updates go through OblerexApp's static
 * context and AppPrefs, so they only work after the application's onCreate. Many helpers branch on
 * Build.VERSION.SDK_INT to call a newer API where it exists and an older equivalent otherwise.
 */
package ru.oblerex.dialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Toast;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;

public class Utils {
	public static enum LocationProvider {
		OFF, NET, GPS
	};

	/**
	 * Upper-cases only the first character, using the default locale. An empty string makes
	 * substring(0, 1) throw StringIndexOutOfBoundsException.
	 */
	public static String capitalize(String input) {
		return input.substring(0, 1).toUpperCase() + input.substring(1);
	}

	public static boolean hasCamera(Context c) {
		return c.getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	/**
	 * The input carries four implied decimal digits, and the fraction is truncated to two digits,
	 * not rounded. Example: -123456 gives remainder 3456, cut to "34", and integer part 12, so
	 * "-12.34". 9999 gives "0.99". -5 gives "-0.00" because the sign comes from the whole input.
	 */
	public static String formatCoordinate(long input, boolean fraction) {
		String fractionalPart = "";
		fractionalPart = String.format(Locale.US, "%04d", Math.abs(input % 10000));

		if (fractionalPart.length() > 2) {
			fractionalPart = fractionalPart.substring(0, 2);
		} else if (fractionalPart.length() < 2) {
			fractionalPart = "0" + fractionalPart;
		}

		return (input < 0 ? "-" : "") + Math.abs(input / 10000) + (fraction ? "." + fractionalPart
				: "");
	}
	
	/**
	 * Integer division truncates toward zero, so -123456 gives -12.
	 */
	public static int getIntegerPart(long coord) {
		return (int)(coord/10000);
	}

	public static String formatCoordinateNoFraction(long input) {
		return formatCoordinate(input, false);
	}

	/**
	 * %f prints six decimals, so 55.75 becomes "55.750000"; latitude and longitude are joined by a
	 * plus sign in the query.
	 */
	public static String buildMapsUrl(double latitude, double longitude) {
		// Locale.US keeps a dot as the decimal separator
		return "http://maps.google.com/?q=" + String.format(Locale.US, "%f", latitude)
				+ "+" + String.format(Locale.US, "%f", longitude);
	}

	/**
	 * Reads a bool resource by name; a name that is not defined makes getBooleanResource throw.
	 */
	public static boolean isAdEnabled() {
		return getBooleanResource("sys_ad_enabled");
	}

	public static boolean isWiretappingEnabled() {
		return getBooleanResource("sys_wiretapping_enabled");
	}

	public static boolean useAlternateIcons() {
		return getBooleanResource("sys_alternate_icons");
	}

	/**
	 * Device identifier built from the device id and the wifi MAC address.
	 * Returns null if cannot determine.
	 */
	public static String getDeviceIdentifier(Context context) {
		// Without READ_PHONE_STATE no identifier is built and null is returned.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
				!= PackageManager.PERMISSION_GRANTED) {
			return null;
		}

		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = telephonyManager.getDeviceId();
		String wifiId = null;
		String deviceName;

		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		wifiId = wifiInfo.getMacAddress();
		// No MAC address reported: briefly enable wifi and read it again
		if (wifiId == null) {
			// The wifi state from before the toggle is restored right after the second read, so
			// the device ends with wifi as it was.
			boolean wifiWasEnabled = wifiManager.isWifiEnabled();
			wifiManager.setWifiEnabled(true);
			wifiId = wifiManager.getConnectionInfo().getMacAddress();
			wifiManager.setWifiEnabled(wifiWasEnabled);
		}

		// A reported address equal to this constant is treated the same as no address.
		if (wifiId != null && "02:00:00:00:00:00".equals(wifiId)) {
			wifiId = null;
		}

		// Parts are prefixed with "AST_" and joined by an underscore only when both exist. Device
		// id "A" and address "B" give "AST_A_B"; the device id alone gives "AST_A"; the address
		// alone gives "AST_B".
		if (deviceId == null && wifiId == null) {
			deviceName = null;
		} else {
			deviceName = "AST_";

			if (deviceId != null) {
				deviceName += deviceId;
			}
			if (wifiId != null) {
				deviceName += (deviceId == null ? "" : "_") + wifiId;
			}
		}

		return deviceName;
	}

	public static String md5Hex(String input)
			throws UnsupportedEncodingException, NoSuchAlgorithmException {
		String md5 = "";
		MessageDigest md;

		md = MessageDigest.getInstance("MD5");
		// The UTF-8 bytes are hashed, so non-ASCII input gives the same digest whatever the
		// device's default charset is.
		byte[] array = md.digest(input.getBytes("UTF-8"));

		StringBuffer sb = new StringBuffer(array.length * 2);
		for (byte b : array) {
			// Masking with 0xff turns a negative byte into 0..255, so -1 becomes 255 and prints
			// "ff". Each byte yields exactly two lowercase hex digits, so the result is always 32
			// characters.
			sb.append(String.format("%02x", b & 0xff));
		}
		md5 = sb.toString();

		return md5;
	}

	/**
	 * Uses the absolute difference, so argument order does not matter. The division truncates, so
	 * 1999 ms gives 1.
	 */
	public static long secondsBetween(Date d1, Date d2) {
		return Math.abs(d1.getTime() - d2.getTime()) / 1000;
	}

	/**
	 * Counts whole 24-hour periods, not calendar days: two dates 47 hours apart give 1.
	 */
	public static long daysBetween(Date d1, Date d2) {
		return Math.abs(d1.getTime() - d2.getTime()) / 1000 / 60 / 60 / 24;
	}

	@SuppressLint("NewApi")
	public static void setViewAlpha(View view, float alpha) {
		// Views have no setAlpha before Honeycomb. A zero-length animation from alpha to the same
		// alpha, with fillAfter set, keeps the value applied after it ends.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			AlphaAnimation alphaAnim = new AlphaAnimation(alpha, alpha);
			alphaAnim.setDuration(0);
			alphaAnim.setFillAfter(true);
			view.startAnimation(alphaAnim);
		} else {
			view.setAlpha(alpha);
		}
	}
	
	public static void updateBadgeCount(Context context) {
		// The stored counter is incremented first and the new value is shown, so n notifications
		// since the last clear show n on the launcher badge.
		final int count = AppPrefs.getInstance().nextNotificationCount();
		me.leolin.shortcutbadger.ShortcutBadger.applyCount(context.getApplicationContext(), count);
	}
	
	public static void clearBadgeCount(Context context) {
		// Resetting to 0 makes the next updateBadgeCount show 1.
		AppPrefs.getInstance().setNotificationCount(0);
		me.leolin.shortcutbadger.ShortcutBadger.removeCount(context.getApplicationContext());
	}

	/**
	 * Returns null for a null URL, for any exception while connecting or reading, and when the
	 * stream cannot be decoded. The read blocks on the network, so the caller chooses the thread.
	 */
	public static Bitmap downloadBitmap(String imageUrl) {
		Bitmap bm = null;
		try {
			if (imageUrl != null) {
				try (InputStream in = new URL(imageUrl).openConnection().getInputStream()) {
					bm = BitmapFactory.decodeStream(in);
				}
			}
		} catch (Exception e) {
		}
		return bm;
	}
	
	public static void copyToClipboard(Context c, String text) {
		// The ClipData-based manager is used above API 10; older releases only have the text
		// ClipboardManager.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			copyToClipboardModern(c, text);
		} else {
			copyToClipboardLegacy(c, text);
		}
	}

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	public static void copyToClipboardLegacy(Context c, String text) {
		android.text.ClipboardManager clipboard = (android.text.ClipboardManager) c
				.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(text);
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void copyToClipboardModern(Context c, String text) {
		android.content.ClipboardManager clipboard = (android.content.ClipboardManager) c
				.getSystemService(Context.CLIPBOARD_SERVICE);
		android.content.ClipData clip = android.content.ClipData.newPlainText(
				"Oblerex", text);
		clipboard.setPrimaryClip(clip);
	}

	public static LocationProvider getLocationProvider(Context c) {
		LocationManager lm = (LocationManager) c
				.getSystemService(Context.LOCATION_SERVICE);

		// GPS is checked first, so when both providers are enabled the result is GPS; NET is
		// returned only when GPS is off.
		if (lm == null) {
			return LocationProvider.OFF;
		} else if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			return LocationProvider.GPS;
		} else if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			return LocationProvider.NET;
		}
		return LocationProvider.OFF;
	}
	
	/**
	 * Reuses the confirm dialog with a null listener, so its single button only dismisses it.
	 */
	public static void showAlert(Context context, String title, String message) {
		showConfirmDialog(context, title, message, null);
	}

	/**
	 * Returns the builder unshown so callers can add buttons before showing it.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static AlertDialog.Builder createAlertBuilder(Context context, String title, String message) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setTitle(title)
			.setMessage(message);
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
			alertDialog.setIconAttribute(android.R.attr.alertDialogIcon);
		return alertDialog;
	}

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void showConfirmDialog(Context context, String title,
			String message, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

		alertDialog.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.yes, listener)
				.setIcon(android.R.drawable.ic_dialog_alert);

		// Applied after setIcon, so on newer releases the theme's alert icon replaces the
		// ic_dialog_alert icon set above.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
			alertDialog.setIconAttribute(android.R.attr.alertDialogIcon);

		alertDialog.show();
	}

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void showConfirmDialogWithNegative(Context context,
			String title, String message,
			final DialogInterface.OnClickListener listener) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

		alertDialog
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// The listener is called without a null check, so callers must
								// pass a non-null one.
								listener.onClick(dialog, which);
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							// The dialog still closes, because AlertDialog buttons dismiss it
							// after their listener runs.
							public void onClick(DialogInterface dialog,
									int which) {
								// nothing
							}
						})

				.setIcon(android.R.drawable.ic_dialog_alert);

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
			alertDialog.setIconAttribute(android.R.attr.alertDialogIcon);

		alertDialog.show();
	}

	public static void showLocationSettingsDialog(final Context context) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

		// Not cancelable, so the back key or an outside tap does not close it. The message and
		// button texts are the resource ids from ResourceIds.StringIds.
		alertDialog
				.setMessage(ResourceIds.StringIds.abc_gps_is_disabled)
				.setCancelable(false)
				.setPositiveButton(ResourceIds.StringIds.abc_btn_open_settings,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								openLocationSettings(context);
							}
						})
				.setNegativeButton(ResourceIds.StringIds.abc_btn_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						})

				.setIcon(android.R.drawable.ic_dialog_alert);

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
			alertDialog.setIconAttribute(android.R.attr.alertDialogIcon);

		alertDialog.show();
	}

	public static void openLocationSettings(Context c) {
		Intent intent = new Intent(
				android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		// NEW_TASK lets this start from a context that is not an activity, such as a service.
		// CLEAR_TASK, which needs NEW_TASK, clears any existing task of the settings activity
		// before it starts.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		c.startActivity(intent);
	}
	
	public static String getVersionName(Context c) {
		String version = "";
		try {
			// An unknown package leaves the empty string as the result.
			version = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	public static String getStringResource(String name) {
		// getIdentifier returns 0 for an unknown name, and getString(0) then throws
		// Resources.NotFoundException; the integer and bool lookups below behave the same way.
		int resId = OblerexApp.getAppContext().getResources().getIdentifier(name, "string", OblerexApp.getAppContext().getPackageName());
		return OblerexApp.getAppContext().getString(resId);
	}

	/** A value of the app's config resources (res/values/config.xml), such as "ws_url". */
	public static String readConfigValue(String name) {
		return getStringResource(name);
	}

	public static Integer getIntegerResource(String name) {
		int resId = OblerexApp.getAppContext().getResources().getIdentifier(name, "integer", OblerexApp.getAppContext().getPackageName());
		return OblerexApp.getAppContext().getResources().getInteger(resId);
	}

	public static Boolean getBooleanResource(String name) {
		int resId = OblerexApp.getAppContext().getResources().getIdentifier(name, "bool", OblerexApp.getAppContext().getPackageName());
		return OblerexApp.getAppContext().getResources().getBoolean(resId);
	}

	public static String getDeviceType() {
		return getStringResource("type");
	}

	public static boolean isWatch() {
		// True only when the "type" string resource is exactly "watch".
		return "watch".equals(getDeviceType());
	}

	public static Bitmap captureView(View view) {
		// UNSPECIFIED specs let the view take its own preferred size, independent of any parent;
		// layout then places it at the origin with that size.
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		final int width = view.getMeasuredWidth();
		final int height = view.getMeasuredHeight();
		view.layout(0, 0, width, height);
		// A view that measures zero in either dimension makes createBitmap throw
		// IllegalArgumentException.
		final Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		// Cleared to fully transparent so areas the view does not paint stay transparent.
		bitmap.eraseColor(0);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
	
	public static boolean isExternalStorageMounted() {
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return true;
		} else {
			return false;
		}
	}

	public static String formatTime(int hours, int minutes) {
		// Uses the default locale; 9 and 5 give "09:05".
		return String.format("%02d:%02d", hours, minutes);
	}

	public static void sendSms(Activity activity, String number, String text, String copiedMessage) {
		// Empty text sends nothing; null text throws NullPointerException here.
		if(text.length() < 1){
			return;
		}
		Intent intent = null;
		// From KitKat on, a text share is aimed at the default SMS app when one is set. The number
		// goes into both the standard phone-number extra and the "address" extra.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			intent.putExtra(Intent.EXTRA_PHONE_NUMBER, number);
			intent.putExtra("address", number);
			String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(activity);
			if (defaultSmsPackageName != null) {
				intent.setPackage(defaultSmsPackageName);
			}
			try {
				activity.startActivity(intent);
			} catch (Exception e) {
				showAlert(activity, "Error", "There is no email apps found.");
			}
			return; // started above: not a second time below
		} else {
			// Older releases open an sms: URI with the body in "sms_body". If no activity handles
			// it, the text is copied to the clipboard and copiedMessage is shown as a toast
			// instead.
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("sms:" + number));

			intent.putExtra("sms_body", text);
			intent.putExtra("address", number);
			intent.putExtra("exit_on_sent", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			activity.startActivity(intent);
		} catch (Exception e) {
			copyToClipboard(activity,text);
			Toast.makeText(activity, copiedMessage, Toast.LENGTH_SHORT).show();
		}
	}
}
