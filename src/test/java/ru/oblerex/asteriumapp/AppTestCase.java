/*
 * Gives Robolectric tests a running server and the means to drive app screens. Before each test,
 * startServer starts the server on the ports taken from the app's configured URLs, so the app
 * reaches it. Tests open screens with open, follow the intents they start with nextStarted, and
 * wait for results from other threads with await, which pumps the main looper while it polls. The
 * login helpers chain these steps from the login screen to the map. After each test, stopServer
 * destroys the screens still alive, disconnects the shared Wire, drains the looper and only then
 * stops the server.
 */
package ru.oblerex.asteriumapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.asteriumapp.wire.Wire;
import ru.oblerex.backend.BackendServer;
import ru.oblerex.dialog.Utils;

/**
 * Runs the app under Robolectric against the backend stand-in on the ports the app's config
 * names, and closes the screens a test opened so their receivers do not outlive it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * A new server is set for each test by startServer and stopped in stopServer; subclasses use
     * it to query or act on accounts directly.
     */
    protected BackendServer server;
    /**
     * Every controller that open creates, kept so teardown can destroy the screens a test left
     * running.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Only the port of each URL is used. URI.getPort gives -1 when the URL names no explicit
        // port.
        server = BackendServer.start(URI.create(Utils.readConfigValue("ws_url")).getPort(),
                URI.create(Utils.readConfigValue("api_url")).getPort());
    }

    @After
    public void stopServer() {
        for (ActivityController<?> controller : opened) {
            // Screens the test already finished are skipped, since they cannot be driven through
            // pause, stop and destroy again.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        // Wire is reached through getInstance and outlives the test, so its connection is closed
        // here before the server goes away.
        Wire.getInstance().disconnect();
        // Runs the main-thread work that the teardown and disconnect posted, while the server can
        // still answer it.
        idle();
        server.stop();
    }

    /** Runs the main looper until the condition holds, for at most 10 seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // Deadline set once: the condition is checked before each looper run, so a condition that
        // already holds returns at once without idling.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            // The pause gives background threads, such as network replies, time to post their
            // results before the next check.
            Thread.sleep(10);
        }
    }

    public static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts a screen as the system would for the intent, through onResume. */
    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() drives the screen through create, start, postCreate and resume; idle then runs
        // whatever those steps posted.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        idle();
        return controller.get();
    }

    /** The intent the screen started last, waiting for it. */
    protected Intent nextStarted(final Activity activity) throws Exception {
        // Peeks so the wait leaves the intent queued; the following get then removes it, so the
        // next call sees the intent started after it.
        await(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    /** Logs in to the demo account from the login screen and opens the screen it leads to. */
    protected MapsActivity loginDemo() throws Exception {
        LoginActivityNew login = open(LoginActivityNew.class, new Intent());
        login.findViewById(R.id.btnDemo).performClick();
        Intent next = nextStarted(login);
        return open(MapsActivity.class, next);
    }

    /** Logs in from the login screen as a seeded user whose password is the user name, not kept for the next start. */
    protected MapsActivity login(String user) throws Exception {
        LoginActivityNew login = open(LoginActivityNew.class, new Intent());
        ((EditText) login.findViewById(R.id.teUsername)).setText(user);
        ((EditText) login.findViewById(R.id.tePassword)).setText(user);
        // The click toggles the box, so it is made only when the box is checked; either way it
        // ends unchecked.
        if (((CheckBox) login.findViewById(R.id.cbRememberMe)).isChecked()) {
            login.findViewById(R.id.cbRememberMe).performClick();
        }
        login.findViewById(R.id.btnEnter).performClick();
        return open(MapsActivity.class, nextStarted(login));
    }
}
