/*
 * Runs the login screen. Typed credentials, the demo account, and Google, VK or Facebook sign-in
 * all end in performLogin, which configures the shared Wire instance and connects it on a new
 * thread. The outcome comes back as local broadcasts to WireStateReceiver, which is registered in
 * onResume and unregistered in onPause. The receiver stores tokens or credentials in AppPrefs,
 * then either opens the next screen or shows an alert. onResume also handles logout requests
 * passed in the intent and replays the last login method automatically. The per-provider
 * in-progress flags and autoLoginPending stop duplicate or repeated automatic attempts.
 */
package ru.oblerex.asteriumapp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKUsersArray;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.asteriumapp.core.AsyncTaskHandle;
import ru.oblerex.asteriumapp.core.BooleanCallback;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.TaskHandle;
import ru.oblerex.asteriumapp.core.TypedValue;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.asteriumapp.push.RegistrationIntentService;
import ru.oblerex.asteriumapp.registration.PasswordRecoveryActivity;
import ru.oblerex.asteriumapp.registration.RegistrationActivity;
import ru.oblerex.asteriumapp.wire.Wire;
import ru.oblerex.asteriumapp.wire.WireConstants;
import ru.oblerex.dialog.AppPrefs;
import ru.oblerex.dialog.Utils;
import ru.oblerex.mobiletracker.TrackerWrapper;

/**
 * Implements the GoogleApiClient callbacks because onClickGoogle passes this activity as both the
 * connection listener and the auto-manage failure listener.
 */
public class LoginActivityNew extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	
	/**
	 * A new receiver is created on every resume and removed on pause, so Wire broadcasts are
	 * handled only while the screen is in the foreground.
	 */
	private WireStateReceiver wireReceiver;
	/**
	 * Set on AUTH_FAILED so the DISCONNECTED broadcast that follows does not add a network-failure
	 * alert on top of the authentication alert; cleared on resume and at the start of every
	 * connect.
	 */
	private boolean authFailed = false;
	/**
	 * Credentials of the last typed or remembered login. They are written to prefs only when
	 * CONNECTED arrives without an auth token and remember-me is checked. A null username, as set
	 * by the demo login, blocks that write.
	 */
	private String username;
	private String password;
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	private boolean vkLoginInProgress = false;
	private List<String> facebookPermissions;
	private CallbackManager facebookCallbackManager;
	private boolean facebookLoginInProgress = false;
	private boolean googleLoginInProgress = false;
	/**
	 * Taken from the launching intent in onResume, passed once to MapsActivity, then cleared so a
	 * later open does not repeat it.
	 */
	private TypedValue deepLink = null;
	/**
	 * Static so it survives recreation of the activity. It is set when a Google sign-out is
	 * requested while the client is not connected, and onConnected then finishes the sign-out.
	 */
	private static boolean pendingGoogleLogout = false;
	/**
	 * True only from onCreate onward. Failure or cancel paths of the social logins clear it, so a
	 * later onResume does not retry automatically.
	 */
	private boolean autoLoginPending;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_new);
		
		TrackerWrapper.isBound(this);
		
		// display current app version
		String appVersion = Utils.getVersionName(this);
		((TextView) findViewById(R.id.lbVersion)).setText("v" + appVersion);
		
		autoLoginPending = true;
		EditText teUsername = (EditText) findViewById(R.id.teUsername);
		// Restoring the saved username and password into the fields lets the automatic
		// onClickEnter in onResume read them from the views.
		boolean rememberMe = AppPrefs.getInstance().isRememberMe();
		((CheckBox) findViewById(R.id.cbRememberMe)).setChecked(rememberMe);
		if (rememberMe) {
			EditText tePassword = (EditText) findViewById(R.id.tePassword);
			teUsername.setText(AppPrefs.getInstance().getUsername());
			tePassword.setText(AppPrefs.getInstance().getPassword());
		}
		
		// The Facebook callback must be registered here because onResume may call onClickFacebook
		// for automatic login before any button is pressed.
		initFacebookLogin();
		
		vkLoginInProgress = false;
		facebookLoginInProgress = false;
		googleLoginInProgress = false;
		
		startService(new Intent(this, RegistrationIntentService.class));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Wire.getInstance().reset();
		authFailed = false;
		// prepare BroadcastReceiver to handle connection state changes
		IntentFilter filter = new IntentFilter();
		filter.addAction("Oblerex.Wire.CONNECTED");
		filter.addAction("Oblerex.Wire.DISCONNECTED");
		filter.addAction("Oblerex.Wire.AUTH_FAILED");
		filter.addAction("Oblerex.Wire.RECONNECTION_CANCELLED");
		wireReceiver = new WireStateReceiver();
		MyApp.registerLocal(wireReceiver, filter);
		
		// Restores the disabled-controls state when the activity comes back while a connection or
		// a social sign-in is still underway.
		setLoginInProgress(Wire.getInstance().isReconnecting() || Wire.getInstance().isConnecting() || googleLoginInProgress || vkLoginInProgress || facebookLoginInProgress);
		
		int googleResult = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
		// Without Play services the login layout is replaced, and everything below, including
		// logout handling and automatic login, is skipped.
		if (googleResult != ConnectionResult.SUCCESS) {
			findViewById(R.id.loginLayout).setVisibility(View.GONE);
			findViewById(R.id.noGappsLayout).setVisibility(View.VISIBLE);
		} else {
			
			if (getIntent().getBooleanExtra("socialLogout", false)) {
				String socialDomain = getIntent().getStringExtra("socialDomain");
				Log.i("LoginActivity", "perform social logout from " + socialDomain);
				// Clearing the extra on the intent makes the logout run once, not again on every
				// later resume of the same intent.
				getIntent().putExtra("socialLogout", false);
				// Returning here also skips updateSocialButtons and automatic login for this
				// resume.
				if (socialDomain == null || WireConstants.DEFAULT_DOMAIN.equals(socialDomain)) {
					// native account, or no domain known
					OblerexHelper.clearSession();
					return;
				} else {
					setLoginInProgress(true);
					switch (socialDomain) {
						case "Google":
							// signOutGoogle clears the session itself only if the client is
							// already connected; otherwise the sign-out finishes later in
							// onConnected.
							signOutGoogle();
							setLoginInProgress(false);
							break;
						case "VK":
							VKSdk.logout();
							OblerexHelper.clearSession();
							setLoginInProgress(false);
							break;
						case "Facebook":
							LoginManager.getInstance().logOut();
							OblerexHelper.clearSession();
							setLoginInProgress(false);
							break;
					}
				}
			}
			
			updateSocialButtons();
			
			deepLink = (TypedValue) getIntent().getSerializableExtra("deepLink");
			// Automatic login. If Wire is already connected, the next screen opens at once with
			// the new-task flag. If it is neither connected nor connecting, the stored social
			// domain wins, and only when none is stored are the remembered credentials sent
			// through onClickEnter.
			if (autoLoginPending) {
				if (Wire.getInstance().isConnected()) {
					openNextScreen(true);
				} else if (!Wire.getInstance().isConnecting()) {
					String socialDomain = AppPrefs.getInstance().getLoginSocialDomain();
					if (socialDomain == null) {
						if (AppPrefs.getInstance().isRememberMe()) onClickEnter(null);
					} else {
						switch (socialDomain) {
							case "Google":
								onClickGoogle(null);
								break;
							case "VK":
								onClickVk(null);
								break;
							case "Facebook":
								onClickFacebook(null);
								break;
						}
					}
				}
			}
		}
	}
	
	@Override
	public void onConnected(Bundle bundle) {
		if (pendingGoogleLogout) {
			pendingGoogleLogout = false;
			signOutGoogle();
		}
	}
	
	@Override
	public void onConnectionSuspended(int cause) {
	
	}
	
	/**
	 * Runs on the plain Thread started by performLogin, so the connect call stays off the main
	 * thread; its results arrive only as Wire broadcasts.
	 */
	public class WireConnectTask implements Runnable {
		
		@Override
		public void run() {
			// perform connection
			authFailed = false;
			Wire.getInstance().setAutoReconnect(false);
			Wire.getInstance().connect();
			
		}
	}
	
	
	/**
	 * Three outcomes. With no shared client, nothing happens except a log line. With a connected
	 * client, it signs out and clears the session. Otherwise it connects the client once, guarded
	 * by pendingGoogleLogout so repeated calls do not issue repeated connects, and onConnected
	 * calls back here.
	 */
	private void signOutGoogle() {
		GoogleApiClient googleApiClient = MyApp.getGoogleApiClient();
		// logout from Google Plus
		if (googleApiClient == null) {
			Log.w("LoginActivity", "unable to logout from Google Plus, no gapi");
		} else if (googleApiClient.isConnected()) {
			Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new ResultCallback<Status>() {
				@Override
				public void onResult(Status status) {
					Log.w("LoginActivity", "Google sign out completed");
				}
			});
			OblerexHelper.clearSession();
			pendingGoogleLogout = false;
		} else {
			Log.w("LoginActivity", "unable to logout from Google Plus, null ? " + (googleApiClient == null) + ", conn: " + (googleApiClient == null ? false : googleApiClient.isConnected()));
			System.out.println(">>>>FAG" + pendingGoogleLogout);
			if (!pendingGoogleLogout) {
				pendingGoogleLogout = true;
				MyApp.getGoogleApiClient().connect();
			}
		}
	}
	
	/**
	 * Highlights the social button for the recommended domain. For example, "VK" leaves VK at 1.0
	 * and dims Google and Facebook to 0.4. A domain string matching no case leaves all three
	 * dimmed, and null restores all of them.
	 */
	private void updateSocialButtons() {
		// if current social domain == null => enable all
		// if current social domain != null => enable current button, dim all others with transparency 0.4
		View vkLogin = findViewById(R.id.btnLoginVk);
		View fbLogin = findViewById(R.id.btnLoginFacebook);
		View ggLogin = findViewById(R.id.btnLoginGoogle);
		
		String currentDomain = AppPrefs.getInstance().getRecommendedSocialDomain();
		if (currentDomain != null) {
			// dim all, then highlight the current one
			Utils.setViewAlpha(ggLogin, 0.4f);
			Utils.setViewAlpha(vkLogin, 0.4f);
			Utils.setViewAlpha(fbLogin, 0.4f);
			switch (currentDomain) {
				case "Google":
					Utils.setViewAlpha(ggLogin, 1.0f);
					break;
				case "VK":
					Utils.setViewAlpha(vkLogin, 1.0f);
					break;
				case "Facebook":
					Utils.setViewAlpha(fbLogin, 1.0f);
					break;
			}
		} else {
			Utils.setViewAlpha(ggLogin, 1.0f);
			Utils.setViewAlpha(vkLogin, 1.0f);
			Utils.setViewAlpha(fbLogin, 1.0f);
		}
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume; a broadcast sent while paused is not seen by
		// this screen.
		MyApp.unregisterLocal(wireReceiver);
	}
	
	/**
	 * Unchecking clears only the stored password right away; the stored username stays.
	 */
	public void rememberMeClick(View v) {
		CheckBox cbRememberMe = (CheckBox) v;
		if (!cbRememberMe.isChecked()) AppPrefs.getInstance().setPassword(null);
		AppPrefs.getInstance().setRememberMe(cbRememberMe.isChecked());
	}
	
	/**
	 * Also called with a null view by automatic login. The attempt starts when either field is
	 * non-empty. The values are kept in fields because the CONNECTED handler saves them.
	 */
	public void onClickEnter(View v) {
		String username = ((EditText) findViewById(R.id.teUsername)).getText().toString();
		String password = ((EditText) findViewById(R.id.tePassword)).getText().toString();
		if (username.length() != 0 || password.length() != 0) {
			this.username = username;
			this.password = password;
			performLogin(username, password, WireConstants.DEFAULT_DOMAIN, null, null);
		}
	}
	
	/**
	 * A null username makes the CONNECTED handler skip saving, so demo/demo never replaces
	 * remembered credentials.
	 */
	public void onClickDemo(View v) {
		// the demo login keeps the stored login as it is
		this.username = null;
		performLogin("demo", "demo", WireConstants.DEFAULT_DOMAIN, null, null);
	}
	
	/**
	 * The single switch for the busy state; every success, failure and cancel path calls it with
	 * false.
	 */
	private void setLoginInProgress(boolean inProgress) {
		// show progress and hide controls
		findViewById(R.id.pbConnecting).setVisibility(inProgress ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.teUsername).setEnabled(!inProgress);
		findViewById(R.id.tePassword).setEnabled(!inProgress);
		findViewById(R.id.btnEnter).setEnabled(!inProgress);
		findViewById(R.id.btnDemo).setEnabled(!inProgress);
		findViewById(R.id.btnLoginGoogle).setEnabled(!inProgress);
		findViewById(R.id.btnLoginVk).setEnabled(!inProgress);
		findViewById(R.id.btnLoginFacebook).setEnabled(!inProgress);
		findViewById(R.id.cbRememberMe).setEnabled(!inProgress);
		findViewById(R.id.lbSignInSocial).setEnabled(!inProgress);
	}
	
	/**
	 * The endpoint is read from config on each attempt. configure runs before the thread starts,
	 * so connect always uses these values. Social logins pass null username and password and
	 * supply the token and email instead.
	 */
	private void performLogin(String username, String password, String domain, String socialToken, String email) {
		setLoginInProgress(true);
		String wsUrl = Utils.readConfigValue("ws_url");
		Wire.getInstance().configure(wsUrl, username, password, domain, socialToken, email);
		new Thread(new WireConnectTask()).start();
	}
	
	private class WireStateReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			switch (intent.getAction()) {
				// All social flags are reset so the next button press is accepted. A Google login
				// rejected by the server is also signed out of Google.
				case "Oblerex.Wire.AUTH_FAILED":
					authFailed = true;
					vkLoginInProgress = false;
					facebookLoginInProgress = false;
					googleLoginInProgress = false;
					
					if (intent.hasExtra("socialDomain") && "Google".equals(intent.getStringExtra("socialDomain"))) {
						signOutGoogle();
					}
					
					setLoginInProgress(false);
					Utils.showAlert(LoginActivityNew.this, getString(R.string.abc_auth_dialog_title), getString(R.string.abc_auth_dialog_message));
					break;
				case "Oblerex.Wire.DISCONNECTED": {
					setLoginInProgress(false);
					// The network alert is suppressed for forced disconnects and after an
					// authentication failure, so a rejected login shows one alert only.
					if (!intent.getBooleanExtra("forced", false) && !authFailed) {
						Utils.showAlert(LoginActivityNew.this, getString(R.string.abc_net_fail_dialog_title), getString(R.string.abc_net_fail_dialog_message));
					}
					break;
				}
				case "Oblerex.Wire.CONNECTED":
					// A null token means a credential login: the session token and login social
					// domain are cleared, so the next automatic login uses remembered credentials.
					// A token means a social login: the token and domain are stored, and the
					// domain drives the next automatic login and the button highlight.
					String token = Wire.getInstance().getAuthToken();
					if (token == null) {
						AppPrefs.getInstance().setSessionToken(null);
						AppPrefs.getInstance().setLoginSocialDomain(null);
						if (username != null && ((CheckBox) findViewById(R.id.cbRememberMe)).isChecked()) {
							AppPrefs.getInstance().setUsername(username);
							AppPrefs.getInstance().setPassword(password);
						}
					} else {
						AppPrefs.getInstance().setSessionToken(token);
						AppPrefs.getInstance().setStoredToken(token);
						// the social network logged in with, for the next start's login and its button
						AppPrefs.getInstance().setLoginSocialDomain(Wire.getInstance().getSocialDomain());
						AppPrefs.getInstance().setRecommendedSocialDomain(Wire.getInstance().getSocialDomain());
					}
					// An auth user id of 0 is taken as no known user, so accounts are loaded
					// before leaving the screen.
					if (AppPrefs.getInstance().getAuthUserId() == 0) {
						Core.getInstance().loadAccounts();
					}
					openNextScreen(false);
					break;
				case "Oblerex.Wire.RECONNECTION_CANCELLED":
					setLoginInProgress(false);
					break;
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	/**
	 * The in-progress flag is set only after GET_ACCOUNTS is granted, so a denial leaves the UI
	 * unchanged. A grant re-enters here through onRequestPermissionsResult.
	 */
	public void onClickGoogle(View view) {
		if (googleLoginInProgress) return;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.GET_ACCOUNTS)) {
				OblerexHelper.showConfirmDialog(this, getString(R.string.abc_perm_accounts_needed), new BooleanCallback() {
					@Override
					public void onResult(boolean result) {
						if (result) {
							ActivityCompat.requestPermissions(LoginActivityNew.this, new String[]{Manifest.permission.GET_ACCOUNTS}, PERMISSIONS_REQUEST_GET_ACCOUNTS);
						}
					}
				});
			} else ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS}, PERMISSIONS_REQUEST_GET_ACCOUNTS);
			return;
		}
		Log.i("LoginActivity", "sign in with Google Plus...");
		googleLoginInProgress = true;
		setLoginInProgress(true);
		Core.getInstance().setSocialPhotoUrl(null);
		
		// The client is built once and shared through MyApp. The requested ID token becomes the
		// social token sent to the server in handleGoogleSignIn.
		if (MyApp.getGoogleApiClient() == null) {
			// set-up google sign-in params and perform
			GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestIdToken(Utils.readConfigValue("server_client_id"))
					.requestServerAuthCode(Utils.readConfigValue("server_client_id"))
					.requestEmail()
					.requestScopes(new Scope("https://www.googleapis.com/auth/contacts.readonly"))
					.build();
			MyApp.setGoogleApiClient(new GoogleApiClient.Builder(this)
					.addConnectionCallbacks(this)
					.enableAutoManage(this, this)
					.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
					.build());
		}
		Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(MyApp.getGoogleApiClient());
		// Request code 0 is the value onActivityResult routes to the Google handler.
		startActivityForResult(signInIntent, 0);
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i("LoginActivity", ">>>>>>>>>>>>>>>>> onActivityResult: " + requestCode + " " + resultCode + " " + data);
		// Every result goes first to the Facebook callback manager and to the VK SDK callback,
		// while code 0 goes to Google. A VK or Facebook flow that returned request code 0 would
		// also be parsed as a Google result.
		if (facebookCallbackManager != null) facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 0:
				GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
				handleGoogleSignIn(result);
				break;
		}
		if (!VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
			@Override
			public void onResult(VKAccessToken token) {
				fetchVkUserPhoto(token);
			}
			
			@Override
			public void onError(VKError error) {
				// VK failure ends the attempt and disables automatic retry; a user cancel closes
				// quietly without an alert.
				vkLoginInProgress = false;
				autoLoginPending = false;
				setLoginInProgress(false);
				if (error != null && VKError.VK_CANCELED != error.errorCode) {
					Utils.showAlert(LoginActivityNew.this,
							getString(R.string.abc_auth_dialog_title),
							getString(R.string.abc_vk_login_failed_with_code, error.errorCode));
				}
			}
		})) {
		}
	}
	
	/**
	 * @param result result of the Google sign-in request
	 */
	private void handleGoogleSignIn(GoogleSignInResult result) {
		// Success needs a non-null ID token. The email, when present, sets the API host to its
		// text before the first '@', or to the whole string if it has none.
		Log.d("LoginActivity", "handleSignInResult:" + (result == null ? "null result" : result.isSuccess()));
		if (result != null && result.isSuccess()) {
			GoogleSignInAccount account = result.getSignInAccount();
			Core.getInstance().setSocialPhotoUrl(account.getPhotoUrl() == null ? null : account.getPhotoUrl().toString());
			String email = account.getEmail();
			if (email != null) Core.getInstance().setApiHost(email.split("@")[0]);
			
			String socialId = account.getIdToken();
			if (socialId == null) {
				googleLoginInProgress = false;
				autoLoginPending = false;
				setLoginInProgress(false);
				Utils.showAlert(LoginActivityNew.this,
						getString(R.string.abc_auth_dialog_title),
						getString(R.string.abc_gplus_login_failed));
			} else {
				// invoke server auth session with extracted additional private user information
				performLogin(null, null, "Google", socialId, email);
			}
		} else {
			googleLoginInProgress = false;
			autoLoginPending = false;
			setLoginInProgress(false);
			// -1234 stands in for a missing result so the alert still shows a code. Only
			// SIGN_IN_CANCELLED suppresses the alert.
			int errorCode = (result == null ? -1234 : result.getStatus().getStatusCode());
			if (GoogleSignInStatusCodes.SIGN_IN_CANCELLED != errorCode) {
				Utils.showAlert(LoginActivityNew.this,
						getString(R.string.abc_auth_dialog_title),
						getString(R.string.abc_gplus_login_failed_with_code, errorCode));
			}
		}
	}
	
	/**
	 * Opens the Play Store app for Google Play services, falling back to a browser page when no
	 * activity handles market links.
	 */
	public void onClickInstallGapps(View view) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")));
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms")));
		}
	}
	
	/**
	 * There is no in-progress guard here. When a VK session exists, a silent wake-up is tried
	 * first, and its callbacks continue the flow. Only when wakeUpSession returns false does the
	 * full VKSdk.login run, with its result coming back through onActivityResult.
	 */
	public void onClickVk(View view) {
		vkLoginInProgress = true;
		setLoginInProgress(true);
		Core.getInstance().setSocialPhotoUrl(null);
		
		// start silent login activity if possible
		if (VKSdk.isLoggedIn()) {
			Log.i("LoginActivity", "wakeup old VK auth...");
			boolean vkLoginSuccess = VKSdk.wakeUpSession(getApplicationContext(), new VKCallback<VKSdk.LoginState>() {
				
				@Override
				public void onResult(VKSdk.LoginState loginState) {
					if (VKSdk.LoginState.LoggedIn == loginState) {
						VKAccessToken token = VKAccessToken.currentToken();
						fetchVkUserPhoto(token);
					}
				}
				
				@Override
				public void onError(VKError error) {
					vkLoginInProgress = false;
					setLoginInProgress(false);
					if (VKError.VK_CANCELED != error.errorCode) {
						Utils.showAlert(LoginActivityNew.this,
								getString(R.string.abc_auth_dialog_title),
								getString(R.string.abc_vk_login_failed_with_code, error.errorCode));
					}
				}
			});
			if (vkLoginSuccess) return;
			// else wakeup login has been failed
			Log.i("LoginActivity", "wakeup VK auth has been failed");
		}
		
		Log.i("LoginActivity", "exec new VK auth...");
		VKSdk.login(this, "email", "friends", "wall", "messages");
	}
	
	/**
	 * Clears the VK flag once the token is handed to Wire. The busy UI stays until a Wire
	 * broadcast arrives.
	 */
	private void handleVkLogin(VKAccessToken token) {
		// retrieve suggested username from access token for this login
		String email = token.email;
		if (email != null) Core.getInstance().setApiHost(email.split("@")[0]);
		// invoke server auth session with extracted additional private user information
		performLogin(null, null, "VK", token.accessToken, token.email);
		vkLoginInProgress = false;
	}
	
	/**
	 * Only the first returned user's photo_50 is used. Login proceeds on both success and error,
	 * so a missing photo never blocks sign-in.
	 */
	private void fetchVkUserPhoto(final VKAccessToken token) {
		Log.i("LoginActivity", "requesting auth user photo url...");
		VKRequest request = VKApi.users().get(VKParameters.from("fields", "photo_50"));
		request.executeWithListener(new VKRequest.VKRequestListener() {
			@Override
			public void onComplete(VKResponse response) {
				super.onComplete(response);
				VKUsersArray users = (VKUsersArray) response.parsedModel;
				for (VKApiUserFull user : users) {
					Core.getInstance().setSocialPhotoUrl(user.photo_50);
					Log.i("LoginActivity", "user profile photo url: " + user.photo_50);
					break;
				}
				handleVkLogin(token);
			}
			
			@Override
			public void onError(VKError error) {
				super.onError(error);
				Log.i("LoginActivity", "unable to get user profile photo url, error: " + error.toString());
				handleVkLogin(token);
			}
		});
	}
	
	/**
	 * The result comes back through onActivityResult, then facebookCallbackManager, then the
	 * callback registered in initFacebookLogin.
	 */
	public void onClickFacebook(View view) {
		facebookLoginInProgress = true;
		setLoginInProgress(true);
		Core.getInstance().setSocialPhotoUrl(null);
		
		LoginManager.getInstance().logInWithReadPermissions(this, facebookPermissions);
	}
	
	/**
	 * The SDK is initialised before LoginManager is used. These read permissions apply to every
	 * Facebook login from this screen.
	 */
	private void initFacebookLogin() {
		FacebookSdk.sdkInitialize(getApplicationContext());
		facebookPermissions = new ArrayList<>();
		facebookPermissions.add("email");
		facebookPermissions.add("public_profile");
		facebookPermissions.add("user_friends");
		facebookCallbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				Log.i("LoginActivity", "logged in with Facebook, user id: " + loginResult.getAccessToken().getUserId());
				final AccessToken accessToken = loginResult.getAccessToken();
				Bundle parameters = new Bundle();
				parameters.putString("fields", "email,picture");
				// Graph /me supplies the email for the API host and the picture. The photo is kept
				// only when is_silhouette is false. JSON errors are logged, and login still
				// proceeds with the token and a null email.
				GraphRequest request = new GraphRequest(accessToken, "/me", parameters, HttpMethod.GET, new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse response) {
						JSONObject object = response.getJSONObject();
						if (object != null) {
							try {
								String email = object.has("email") ? object.getString("email") : null;
								if (email != null) Core.getInstance().setApiHost(email.split("@")[0]);
								if (object.has("picture")) {
									JSONObject pictureNode = object.getJSONObject("picture");
									if (pictureNode.has("data")) {
										JSONObject pictureDataNode = pictureNode.getJSONObject("data");
										if (!pictureDataNode.getBoolean("is_silhouette")) {
											Core.getInstance().setSocialPhotoUrl(pictureDataNode.getString("url"));
										}
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
						performLogin(null, null, "Facebook", accessToken.getToken(), null);
						facebookLoginInProgress = false;
					}
				});
				request.executeAsync();
			}
			
			@Override
			public void onCancel() {
				facebookLoginInProgress = false;
				autoLoginPending = false;
				setLoginInProgress(false);
				Utils.showAlert(LoginActivityNew.this,
						getString(R.string.abc_auth_dialog_title),
						getString(R.string.abc_fb_login_cancelled));
			}
			
			@Override
			public void onError(FacebookException exception) {
				// An authorization error while a token exists triggers a logout and one retry.
				// After logOut the current token is null, so a second such error takes the alert
				// branch instead of looping.
				if (exception instanceof com.facebook.FacebookAuthorizationException && AccessToken.getCurrentAccessToken() != null) {
					LoginManager.getInstance().logOut();
					onClickFacebook(null);
				} else {
					facebookLoginInProgress = false;
					autoLoginPending = false;
					setLoginInProgress(false);
					Utils.showAlert(LoginActivityNew.this,
							getString(R.string.abc_auth_dialog_title),
							getString(R.string.abc_fb_login_failed_with_code, exception.toString()));
				}
			}
		});
		
	}
	
	/**
	 * Without a skytag the user goes to ChangeSkytagActivity; otherwise to MapsActivity, carrying
	 * the deep link once. The new-task flag is added only on the path from onResume where Wire was
	 * already connected.
	 */
	private void openNextScreen(boolean fromSplash) {
		if (Core.getInstance().getMySkytag() == null) {
			// open change skytag screen
			Intent i = new Intent(getApplicationContext(), ChangeSkytagActivity.class);
			if (fromSplash) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		} else {
			// open map screen
			Intent intent = new Intent(getApplicationContext(), MapsActivity.class);
			if (deepLink != null) {
				intent.putExtra("deepLink", deepLink);
				deepLink = null;
			}
			if (fromSplash) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}
	
	/**
	 * Location detection needs no login; it only asks for the fine-location permission when
	 * needed.
	 */
	public void onClickSos(View view) {
		detectLocation();
	}
	
	/**
	 * Runtime-permission request codes matched in onRequestPermissionsResult; they are separate
	 * from the activity-result code 0 used for Google sign-in.
	 */
	private final static int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 100;
	private final static int PERMISSIONS_REQUEST_GET_ACCOUNTS = 101;
	
	/**
	 * Without permission, this only requests it, and a grant re-enters this method. With
	 * permission, a progress dialog bound to the task handle is shown and then dismissed in
	 * onFinish whatever the result.
	 */
	private void detectLocation() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
				OblerexHelper.showConfirmDialog(this, getString(R.string.abc_perm_location_required), new BooleanCallback() {
					@Override
					public void onResult(boolean result) {
						if (result) {
							ActivityCompat.requestPermissions(LoginActivityNew.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
						}
					}
				});
			} else ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
			return;
		}
		
		TaskHandle taskHandle = new AsyncTaskHandle();
		final AlertDialog progressDialog = OblerexHelper.createProgressDialog(LoginActivityNew.this, getString(R.string.abc_coordinates_detection), taskHandle, true, true);
		
		LocationDetectTask locationDetectTask = new LocationDetectTask(this, false,
				new LocationDetectTask.OnLocationListener() {
					@Override
					public void onFinish(boolean result) {
						progressDialog.dismiss();
					}
				});
		
		taskHandle.setTask(locationDetectTask);
		progressDialog.show();
		locationDetectTask.execute(LoginActivityNew.this);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// A grant repeats the action that needed the permission; a denial or an empty result does
		// nothing. Any other code goes to the superclass.
		switch (requestCode) {
			case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					detectLocation();
				}
				break;
			case PERMISSIONS_REQUEST_GET_ACCOUNTS:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					onClickGoogle(null);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	public void onClickRegister(View view) {
		Intent i = new Intent(this, RegistrationActivity.class);
		startActivity(i);
	}
	
	public void onClickRecover(View view) {
		Intent i = new Intent(this, PasswordRecoveryActivity.class);
		startActivity(i);
	}
}
