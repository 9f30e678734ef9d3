/*
 * Drives the start and account screens under Robolectric against the test server, asserting on the
 * intents each screen starts, the dialogs and toasts it shows, and the state left in AppPrefs,
 * Wire and Core. Most tests open a screen, type into its fields and click a button by its label.
 * They then follow nextScreen to the activity that was started and open it in turn. Waits go
 * through await and idle, because replies from the service arrive asynchronously. forgetLogin runs
 * before and after every test, so each test starts with no saved credentials.
 */
package ru.oblerex.asteriumapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.oblerex.asteriumapp.DrawerTest.clickDrawerItem;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.iid.InstanceID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.asteriumapp.friends.FriendsActivity;
import ru.oblerex.asteriumapp.push.RegistrationIntentService;
import ru.oblerex.asteriumapp.registration.PasswordRecoveryActivity;
import ru.oblerex.asteriumapp.registration.RegistrationActivity;
import ru.oblerex.asteriumapp.ui.SocialButtonSmallView;
import ru.oblerex.asteriumapp.ui.SocialButtonTinyView;
import ru.oblerex.asteriumapp.wire.Wire;
import ru.oblerex.dialog.AppPrefs;
import ru.oblerex.dialog.Utils;

/**
 * Start and account: login with remember-me, a refused password, sharing coordinates without
 * login, registration, password recovery, skytags, logout and the social logins. The launcher's
 * splash and the demo login are in StartTest.
 */
public class AccountTest extends AppTestCase {
    /**
     * Multiplier from a count of coins to the balance value Core holds: a balance of 50 coins is
     * compared as 50 * COIN, and 100 coins as 100 * COIN.
     */
    private static final long COIN = 10_000;

    /** AppPrefs outlives a test: what login keeps for the next start is put back as on a new install. */
    @Before
    @After
    public void forgetLogin() {
        // Remember-me is reset to true, so a fresh login screen shows it checked. Every saved
        // credential, social domain and session token is cleared, and so is the Google test
        // account. Without this, a later test's login screen could log itself in from an earlier
        // test's data.
        AppPrefs prefs = AppPrefs.getInstance();
        prefs.setRememberMe(true);
        prefs.setUsername(null);
        prefs.setPassword(null);
        prefs.setLoginSocialDomain(null);
        prefs.setRecommendedSocialDomain(null);
        prefs.setSessionToken(null);
        GoogleSignInApi.setSignedInAccountForTest(null);
    }

    // ------------------------------------------------------------------ helpers

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Reads the text currently shown, whether the user typed it or the screen filled it in.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search of the view tree for a Button whose text equals the label exactly.
     * Children are searched in order and the first match wins; null comes back when nothing
     * matches.
     */
    private static Button button(View root, String label) {
        if (root instanceof Button && label.contentEquals(((Button) root).getText())) {
            return (Button) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button found = button(((ViewGroup) root).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the screen's button with this label. */
    private static void click(Activity a, String label) {
        // Searches only the activity's own window, so buttons inside a dialog are not found this
        // way. A label that matches nothing fails with a NullPointerException at this point.
        // idle() then runs the work the click posted.
        button(a.getWindow().getDecorView(), label).performClick();
        idle();
    }

    private static AlertDialog awaitAlert(final String message) throws Exception {
        // String.valueOf turns a null message into "null", so a dialog without a message never
        // matches and the wait continues. The latest dialog is checked on every poll, so an older
        // alert does not satisfy the wait.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String string(int id, Object... args) {
        // Formats the resource with the given arguments the same way the app does, so the
        // assertions compare against the real localized text.
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    private LoginActivityNew login(String user, String password) {
        // Each call opens a new login screen with an empty intent. The click is not followed by
        // idle, so the caller has to wait for the outcome itself.
        LoginActivityNew login = open(LoginActivityNew.class, new Intent());
        type(login, R.id.teUsername, user);
        type(login, R.id.tePassword, password);
        login.findViewById(R.id.btnEnter).performClick();
        return login;
    }

    /** The next screen started, past the permission requests the map makes when it opens. */
    private Intent nextScreen(Activity a) throws Exception {
        // Opening the map can first start permission-request intents, one or more. These are
        // skipped so that the caller sees the screen it expects.
        Intent next = nextStarted(a);
        while ("android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
            next = nextStarted(a);
        }
        return next;
    }

    private MapsActivity openMap(Intent next) {
        // Fails fast with a clear message if login led somewhere other than the map, before trying
        // to open it.
        assertEquals(MapsActivity.class.getName(), next.getComponent().getClassName());
        return open(MapsActivity.class, next);
    }

    /** The skytag screen as the drawer header's change button opens it from the map. */
    private ChangeSkytagActivity openSkytagEditor(MapsActivity map) throws Exception {
        View change = map.findViewById(R.id.btnChangeSkytag);
        // The change button must be visible before clicking it, so a missing button fails here and
        // not in a later step.
        assertEquals(View.VISIBLE, change.getVisibility());
        change.performClick();
        Intent intent = nextScreen(map);
        // The drawer opens the editor in edit mode; the VK test shows the other way in, where the
        // editor is opened directly.
        assertTrue(intent.getBooleanExtra("edit", false));
        ChangeSkytagActivity editor = open(ChangeSkytagActivity.class, intent);
        // Returns only after loading has finished and the price bar is shown. The free-change
        // count and the price are both read from that state.
        await(() -> editor.findViewById(R.id.progressbar).getVisibility() == View.GONE
                && editor.findViewById(R.id.priceBar).getVisibility() == View.VISIBLE);
        return editor;
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void rememberedLoginLogsInByItselfOnTheNextStart() throws Exception {
        // The checkbox is checked only because forgetLogin reset remember-me to true. The login
        // then has to store both the username and the password for the next start.
        LoginActivityNew login = login("alice", "alice");
        assertTrue(((CheckBox) login.findViewById(R.id.cbRememberMe)).isChecked());
        openMap(nextScreen(login));
        assertEquals("alice", AppPrefs.getInstance().getUsername());
        assertEquals("alice", AppPrefs.getInstance().getPassword());

        // the app is closed, then started again from the launcher
        Wire.getInstance().disconnect();
        // The disconnect is waited out, so the later isConnected check proves that a new login
        // connected again.
        await(() -> !Wire.getInstance().isConnected());
        Activity splash = open(SplashActivity.class, new Intent());
        // The splash leads to the login screen, which fills in the remembered name and goes on to
        // the map with no click.
        LoginActivityNew again = open(LoginActivityNew.class, nextScreen(splash));
        assertEquals("alice", text(again, R.id.teUsername));
        openMap(nextScreen(again));
        assertTrue(Wire.getInstance().isConnected());
        // The skytag comes from the service after the automatic login, so a value here shows that
        // the session really logged in.
        assertEquals("Alice#2002", Core.getInstance().getMySkytag());
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStaysOnLogin() throws Exception {
        LoginActivityNew login = login("demo", "wrong");
        // A refused password surfaces as an alert. The Enter button is enabled again, no next
        // screen is started, and the password is not saved.
        AlertDialog alert = awaitAlert(string(R.string.abc_auth_dialog_message));
        assertEquals(string(R.string.abc_auth_dialog_title), shadowOf(alert).getTitle());
        assertTrue(login.findViewById(R.id.btnEnter).isEnabled());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(AppPrefs.getInstance().getPassword());
    }

    @Test
    public void sosSharesMyCoordinatesWithoutLogin() throws Exception {
        // The permission and a last known GPS fix are set up in advance, so SOS can read a
        // position at once without logging in.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.7539);
        fix.setLongitude(37.6208);
        fix.setAccuracy(12);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        LoginActivityNew login = open(LoginActivityNew.class, new Intent());
        click(login, "SOS");
        Intent chooser = nextScreen(login);

        // SOS offers a chooser that wraps an ACTION_SEND intent; the message text is inside
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String message = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(message, message.startsWith(string(R.string.abc_i_am_here) + " (12m): "));
        assertTrue(message, message.contains("55.7539") && message.contains("37.6208"));
        // Sharing the position must not start any connection to the service, either finished or in
        // progress.
        assertFalse(Wire.getInstance().isConnected() || Wire.getInstance().isConnecting());
    }

    @Test
    public void registrationByEmailAndTheG36SmsButton() throws Exception {
        LoginActivityNew login = open(LoginActivityNew.class, new Intent());
        click(login, "Register");
        RegistrationActivity reg = open(RegistrationActivity.class, nextScreen(login));

        type(reg, R.id.tePhone, "+70000000777");
        // This button sends the g36_sms text as an ACTION_SEND intent, addressed through the
        // "address" extra to the phone number typed above.
        click(reg, "Send setup SMS to the watch");
        Intent sms = nextScreen(reg);
        assertEquals(Intent.ACTION_SEND, sms.getAction());
        assertEquals(Utils.getStringResource("g36_sms"), sms.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("+70000000777", sms.getStringExtra("address"));

        type(reg, R.id.teEmail, "carol@example.com");
        click(reg, "Register");
        // Registration succeeds for an email the service does not know yet. Confirming the thanks
        // dialog closes the screen.
        AlertDialog thanks = awaitAlert(string(R.string.abc_reg_successfull));
        assertEquals(string(R.string.abc_thanks_for_reg), shadowOf(thanks).getTitle());
        thanks.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(reg.isFinishing());
    }

    @Test
    public void passwordRecoveryByEmail() throws Exception {
        LoginActivityNew login = open(LoginActivityNew.class, new Intent());
        click(login, "Forgot password?");
        PasswordRecoveryActivity recovery = open(PasswordRecoveryActivity.class, nextScreen(login));

        type(recovery, R.id.teEmail, "alice@example.com");
        click(recovery, "Recover password");
        AlertDialog done = awaitAlert(string(R.string.abc_password_recovered));
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After a successful recovery and its confirmation dialog, the recovery screen finishes.
        assertTrue(recovery.isFinishing());

        // the old password no longer opens the account
        login("alice", "alice");
        awaitAlert(string(R.string.abc_auth_dialog_message));
    }

    @Test
    public void registrationAndRecoveryRefuseBadOrUnknownEmails() throws Exception {
        RegistrationActivity reg = open(RegistrationActivity.class, new Intent());
        // An email the screen's own check rejects is reported inline in lbError, with no alert;
        // the next step uses an address the service already has.
        type(reg, R.id.teEmail, "a@b");
        click(reg, "Register");
        assertEquals(View.VISIBLE, reg.findViewById(R.id.lbError).getVisibility());
        assertEquals(string(R.string.abc_err_please_enter_correct_email), text(reg, R.id.lbError));

        type(reg, R.id.teEmail, "demo@example.com");
        click(reg, "Register");
        awaitAlert(string(R.string.abc_err_user_already_exists));
        // Server-side refusals come as alerts, and the screen stays open so the user can correct
        // the address.
        assertFalse(reg.isFinishing());

        PasswordRecoveryActivity recovery = open(PasswordRecoveryActivity.class, new Intent());
        type(recovery, R.id.teEmail, "nobody@example.com");
        click(recovery, "Recover password");
        awaitAlert(string(R.string.abc_err_user_not_found_by_email));
        assertFalse(recovery.isFinishing());
    }

    @Test
    public void registrationAndRecoveryAnswerAScreenPausedWhileTheyRan() throws Exception {
        // setup() brings the screen to resumed. Pausing it right after the click checks that the
        // reply still reaches a paused screen as an alert.
        ActivityController<RegistrationActivity> reg = Robolectric.buildActivity(RegistrationActivity.class, new Intent()).setup();
        type(reg.get(), R.id.teEmail, "demo@example.com");
        button(reg.get().getWindow().getDecorView(), "Register").performClick();
        reg.pause(); // the screen turns off while the request runs
        awaitAlert(string(R.string.abc_err_user_already_exists));
        // Each controller is taken through the rest of its lifecycle, so the screen does not stay
        // alive into later tests.
        reg.resume().pause().stop().destroy();

        ActivityController<PasswordRecoveryActivity> recovery = Robolectric.buildActivity(PasswordRecoveryActivity.class, new Intent()).setup();
        type(recovery.get(), R.id.teEmail, "nobody@example.com");
        button(recovery.get().getWindow().getDecorView(), "Recover password").performClick();
        recovery.pause();
        awaitAlert(string(R.string.abc_err_user_not_found_by_email));
        recovery.resume().pause().stop().destroy();
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void socialButtonsShowTheTextSizeTheirLayoutGives() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.astFontSize, "20sp").addAttribute(R.attr.astLogoText, "G").build();
        // At the xhdpi qualifier, 20sp multiplied by the scaled density is the expected pixel
        // size. The 0.5 tolerance absorbs rounding, and both button variants must read
        // astFontSize.
        float px = 20 * activity.getResources().getDisplayMetrics().scaledDensity;
        assertEquals(px, ((TextView) new SocialButtonSmallView(activity, attrs).findViewById(R.id.btnLogo)).getTextSize(), 0.5f);
        assertEquals(px, ((TextView) new SocialButtonTinyView(activity, attrs).findViewById(R.id.btnLogo)).getTextSize(), 0.5f);
    }

    @Test
    public void googleLoginWithoutSkytagChoosesOneThenOpensTheMap() throws Exception {
        URI api = URI.create(Utils.readConfigValue("api_url"));
        // The photo URL is built on the same server as the API, so the upload can be checked later
        // over plain HTTP.
        String base = api.getScheme() + "://" + api.getHost() + ":" + api.getPort();
        GoogleSignInApi.setSignedInAccountForTest(new GoogleSignInAccount("google-id-token-carol",
                "carol@example.com", Uri.parse(base + "/models/g36.png")));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);

        LoginActivityNew login = open(LoginActivityNew.class, new Intent());
        login.findViewById(R.id.btnLoginGoogle).performClick();
        Intent signIn = shadowOf(login).getNextStartedActivity();
        // The sign-in screen's answer is fed straight back as RESULT_OK. The signed-in test
        // account set above stands for what Google returned.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, new Intent());

        Intent next = nextScreen(login);
        // An account without a skytag goes to the skytag chooser first, not to the map, and the
        // social domain is saved for the next start.
        assertEquals(ChangeSkytagActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Google", Wire.getInstance().getSocialNetwork());
        assertEquals("Google", AppPrefs.getInstance().getLoginSocialDomain());
        // the Google photo goes up to the service as the profile photo
        final URL photo = new URL(base + "/photo/" + Wire.getInstance().getUserId() + ".png");
        // Polls until the service serves the photo under the user's id, which shows that the
        // Google photo was uploaded.
        await(() -> ((HttpURLConnection) photo.openConnection()).getResponseCode() == 200);

        ChangeSkytagActivity choose = open(ChangeSkytagActivity.class, next);
        // The chooser fills in the part of the account email before the @. Applying it yields that
        // name with a # suffix.
        assertEquals("carol", text(choose, R.id.teNewSkytag));
        choose.findViewById(R.id.btnApply).performClick();
        openMap(nextScreen(choose));
        assertTrue(Core.getInstance().getMySkytag(), Core.getInstance().getMySkytag().startsWith("carol#"));
    }

    @Test
    public void vkAndFacebookLoginsGoFromTheirSdkResultsToTheService() throws Exception {
        LoginActivityNew login = open(LoginActivityNew.class, new Intent());
        login.findViewById(R.id.btnLoginVk).performClick();
        Intent vk = shadowOf(login).getNextStartedActivity();
        assertEquals(com.vk.sdk.VKServiceActivity.class.getName(), vk.getComponent().getClassName());
        // Password login stays disabled while the SDK's login screen is open.
        assertFalse(login.findViewById(R.id.btnEnter).isEnabled());
        // the SDK's login screen keeps the token it got and answers OK; the photo request fails offline
        com.vk.sdk.VKAccessToken.tokenFromUrlString("access_token=vk-token-dave&user_id=77&email=dave@example.com").save();
        shadowOf(login).receiveResult(vk, Activity.RESULT_OK, new Intent());
        assertEquals(ChangeSkytagActivity.class.getName(), nextScreen(login).getComponent().getClassName());
        assertEquals("VK", Wire.getInstance().getSocialNetwork());
        // The API host is asserted to equal the VK user's name, just as the shown code expects.
        assertEquals("dave", Core.getInstance().getApiHost());
        // the skytag editor opened before any skytag is chosen takes the first one
        ChangeSkytagActivity editor = open(ChangeSkytagActivity.class, new Intent().putExtra("edit", true));
        await(() -> editor.findViewById(R.id.progressbar).getVisibility() == View.GONE);
        type(editor, R.id.teNewSkytag, "dave");
        editor.findViewById(R.id.btnApply).performClick();
        assertEquals(MapsActivity.class.getName(), nextScreen(editor).getComponent().getClassName());
        assertTrue(Core.getInstance().getMySkytag().startsWith("dave#"));
        // a social logout signs out of the SDK too; Facebook from the login screen it returns to
        OblerexHelper.logout(login, true);
        LoginActivityNew another = open(LoginActivityNew.class, nextScreen(login));
        assertFalse(com.vk.sdk.VKSdk.isLoggedIn());
        another.findViewById(R.id.btnLoginFacebook).performClick();
        Intent facebook = shadowOf(another).getNextStartedActivity();
        assertEquals(com.facebook.FacebookActivity.class.getName(), facebook.getComponent().getClassName());
        // the SDK's answer: its login request with a token; the profile request fails offline
        Object request = facebook.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // Builds the Facebook SDK's result object by reflection, from the request it started with
        // and a token. The answer is then delivered the way its login screen would deliver it.
        java.lang.reflect.Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), com.facebook.AccessToken.class);
        tokenResult.setAccessible(true);
        com.facebook.AccessToken token = new com.facebook.AccessToken("fb-token-erin", com.facebook.FacebookSdk.getApplicationId(),
                "88", java.util.Arrays.asList("email", "public_profile"), null, null, null, null, null);
        Intent answer = new Intent().putExtra("com.facebook.LoginFragment:Result",
                (android.os.Parcelable) tokenResult.invoke(null, request, token));
        shadowOf(another).receiveResult(facebook, Activity.RESULT_OK, answer);
        assertEquals(ChangeSkytagActivity.class.getName(), nextScreen(another).getComponent().getClassName());
        assertEquals("Facebook", Wire.getInstance().getSocialNetwork());
        assertEquals("Facebook", AppPrefs.getInstance().getLoginSocialDomain());
    }

    @Test
    public void skytagChangesFreeThenPaidAfterConfirmation() throws Exception {
        MapsActivity map = openMap(nextScreen(login("alice", "alice")));
        // A new editor shows one free change and fills in the skytag without its # suffix.
        ChangeSkytagActivity free = openSkytagEditor(map);
        assertEquals(string(R.string.abc_free_skytag_changes, "1"), text(free, R.id.lbFreeSlots));
        assertEquals("Alice", text(free, R.id.teNewSkytag));
        type(free, R.id.teNewSkytag, "Alicia");
        free.findViewById(R.id.btnApply).performClick();
        openMap(nextScreen(free));
        assertTrue(Core.getInstance().getMySkytag().startsWith("Alicia#"));

        ChangeSkytagActivity paid = openSkytagEditor(map);
        // After the free change is used, the count shows 0, and applying a new name asks for
        // confirmation with a price that includes 100.
        assertEquals(string(R.string.abc_free_skytag_changes, "0"), text(paid, R.id.lbFreeSlots));
        type(paid, R.id.teNewSkytag, "Ally");
        paid.findViewById(R.id.btnApply).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.abc_purchase_skytag_change), shadowOf(confirm).getTitle());
        assertTrue(String.valueOf(shadowOf(confirm).getMessage()).contains("100"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        openMap(nextScreen(paid));
        assertTrue(Core.getInstance().getMySkytag().startsWith("Ally#"));
        // The paid change leaves a balance of 100 coins; it is awaited because the balance update
        // arrives after the map opens.
        await(() -> Core.getInstance().getFirstHub().balance == 100 * COIN);
    }

    @Test
    public void skytagChangeRefusesBadNamesAndAPriceAboveTheBalance() throws Exception {
        // The server is primed with a change_skytag answer that names Bobby and is unpaid.
        // Applying Bobby later must then be refused as the same name.
        server.ask(3, "change_skytag", new JSONObject().put("skytag", "Bobby").put("paid", false));
        LoginActivityNew login = login("bob", "bob");
        MapsActivity map = openMap(nextScreen(login));
        ChangeSkytagActivity editor = openSkytagEditor(map);
        String skytag = Core.getInstance().getMySkytag();

        type(editor, R.id.teNewSkytag, "Bob#1");
        editor.findViewById(R.id.btnApply).performClick();
        // A name containing # is refused with a toast and goes nowhere near the service.
        assertEquals(string(R.string.abc_toast_exclude_sharp_from_skytag), ShadowToast.getTextOfLatestToast());
        type(editor, R.id.teNewSkytag, "Bobby");
        editor.findViewById(R.id.btnApply).performClick();
        awaitAlert(string(R.string.abc_type_different_name));

        // no free change left and 50 coins against a price of 100
        type(editor, R.id.teNewSkytag, "Robert");
        editor.findViewById(R.id.btnApply).performClick();
        AlertDialog funds = ShadowAlertDialog.getLatestAlertDialog();
        // With no free change and a balance of 50 against a price of 100, the refusal names the
        // formatted price in its message and the balance in its title.
        String price = OblerexHelper.formatCoins(editor, 100 * COIN);
        assertEquals(string(R.string.abc_not_enough_funds_for_purchase, price), shadowOf(funds).getMessage());
        assertTrue(String.valueOf(shadowOf(funds).getTitle()).contains("50"));
        // Pending work runs first, so the unchanged skytag and balance prove that nothing was
        // bought.
        idle();
        assertEquals(skytag, Core.getInstance().getMySkytag());
        assertEquals(50 * COIN, Core.getInstance().getFirstHub().balance);
    }

    @Test
    public void inviteDeepLinkOpensLoginAndThenTheInvitersProfile() throws Exception {
        // the app opens with the invitation's deep link, as the manifest resolves it
        Intent invitation = new AppInviteInvitation.IntentBuilder("Join me").setDeepLink(Uri.parse("/invite_by/Alice#2002")).build();
        // The invitation's extras ride on a browsable VIEW intent; the manifest has to resolve it
        // to ParseDeepLinkActivity.
        Intent opening = new Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE).putExtras(invitation);
        assertEquals(ParseDeepLinkActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(opening, 0).activityInfo.name);
        Activity link = open(ParseDeepLinkActivity.class, opening);
        Intent next = nextScreen(link);
        // The link screen only forwards to login and finishes. The invitation is carried through
        // the demo login to the map.
        assertTrue(link.isFinishing());
        LoginActivityNew login = open(LoginActivityNew.class, next);
        login.findViewById(R.id.btnDemo).performClick();
        MapsActivity map = openMap(nextScreen(login));

        // Once open, the map goes on to the friends screen with the inviter's skytag already
        // filled in.
        Intent friends = nextScreen(map);
        assertEquals(FriendsActivity.class.getName(), friends.getComponent().getClassName());
        FriendsActivity screen = open(FriendsActivity.class, friends);
        assertEquals("Alice#2002", ((EditText) screen.findViewById(R.id.teSkytag)).getText().toString());
    }

    @Test
    public void pushRegistrationTokenIsSentOnLogin() throws Exception {
        LoginActivityNew login = open(LoginActivityNew.class, new Intent());
        // The login screen starts the registration service; the test runs that service itself, as
        // the system would.
        Intent started = shadowOf(login).getAllStartedServices().stream()
                .filter(i -> RegistrationIntentService.class.getName().equals(i.getComponent().getClassName())).findFirst().get();
        // the system runs the service
        Robolectric.buildIntentService(RegistrationIntentService.class, started)
                .create().startCommand(0, 1);
        // The service stores the token in a static field, and the test waits for it.
        await(() -> RegistrationIntentService.token != null);
        // the token that Google's token service keeps for this install
        String token = InstanceID.getInstance(login).getToken(login.getString(R.string.gcm_defaultSenderId), "GCM");
        // The stored token must be the one InstanceID keeps for this install under the app's
        // sender id.
        assertEquals(token, RegistrationIntentService.token);

        final Intent[] enabled = new Intent[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                enabled[0] = intent;
            }
        };
        // A local receiver catches PUSH_ENABLED when the token is sent after login. It is removed
        // in finally, so a failed wait does not leave it registered.
        MyApp.registerLocal(receiver, new IntentFilter("Oblerex.Core.PUSH_ENABLED"));
        try {
            login.findViewById(R.id.btnDemo).performClick();
            await(() -> enabled[0] != null);
        } finally {
            MyApp.unregisterLocal(receiver);
        }
        assertEquals(token, enabled[0].getStringExtra("token"));
        assertTrue(AppPrefs.getInstance().isPushTokenSent());
        // After sending, the token is marked as sent in prefs and the static field is cleared.
        assertNull(RegistrationIntentService.token);
    }

    @Test
    public void logoutFromTheDrawerReturnsToLoginAndForgetsTheSession() throws Exception {
        MapsActivity map = loginDemo();
        // Objects are loaded first, so the emptiness checked after logout shows they were cleared
        // and not just never loaded.
        await(() -> !Core.getInstance().getObjects().isEmpty());
        // Drawer item 5 is the logout entry this test relies on.
        clickDrawerItem(map, 5);

        Intent next = nextScreen(map);
        assertEquals(LoginActivityNew.class.getName(), next.getComponent().getClassName());
        assertTrue(map.isFinishing());
        await(() -> !Wire.getInstance().isConnected());
        assertTrue(Core.getInstance().getObjects().isEmpty());
        // Logout clears remember-me, so the login screen it returns to does not log in again by
        // itself.
        assertFalse(AppPrefs.getInstance().isRememberMe());

        LoginActivityNew login = open(LoginActivityNew.class, next);
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginLayout).getVisibility());
        assertTrue(login.findViewById(R.id.btnEnter).isEnabled());
        // The login form is shown and usable, with no connection attempt in progress.
        assertFalse(Wire.getInstance().isConnecting());
    }
}
