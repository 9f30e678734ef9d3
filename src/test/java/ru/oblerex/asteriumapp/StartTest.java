/*
 * Launches the app through the package's launch intent, checks that the splash screen hands on to
 * the login screen, then logs in to the demo account and waits until Core holds objects. Finally
 * it prints every visible text on the map screen, so the output shows what a user would see there.
 */
package ru.oblerex.asteriumapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ru.oblerex.asteriumapp.core.Core;

/** Starts the app as a user opens it (the manifest's launcher) and prints the screen it reaches. */
public class StartTest extends AppTestCase {

    @Test
    public void splashOpensLoginAndDemoLoginOpensMapWithObjects() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launch intent must name SplashActivity, so the test starts where a tap on the app
        // icon would.
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        Activity splash = open(SplashActivity.class, launcher);
        // The splash screen's next intent is read rather than run, and it must lead to the new
        // login screen.
        Intent next = nextStarted(splash);
        assertEquals(LoginActivityNew.class.getName(), next.getComponent().getClassName());

        MapsActivity map = loginDemo();
        // Objects arrive asynchronously after login, so the test polls until Core has some before
        // asserting.
        await(() -> !Core.getInstance().getObjects().isEmpty());
        assertFalse(Core.getInstance().getObjects().isEmpty());

        List<String> texts = new ArrayList<>();
        visibleTexts(map.getWindow().getDecorView(), texts);
        System.out.println("Screen reached: " + map.getClass().getSimpleName() + " " + texts);
    }

    /**
     * Walks the view tree depth first and collects non-empty TextView texts in layout order. A
     * view that is not VISIBLE is skipped together with all its children, even visible ones.
     */
    private static void visibleTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
