/*
 * Robolectric tests for two Utils helpers. One checks that coordinates are turned into text with
 * two fraction digits or none. The other checks that the location-settings dialog shows the
 * expected strings and opens the system location settings when confirmed.
 */
package ru.oblerex.dialog;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.oblerex.asteriumapp.fresh.R;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void coordinatesKeepTheLeadingZerosOfTheirFractionAndTheirSign() {
        // The int is the coordinate times 10,000. So 550012 is 55.0012, and its two fraction
        // digits must come out as "00", not be dropped. The meaning of the true argument is not
        // checked here.
        assertEquals("55.01", Utils.formatCoordinate(550123, true));
        assertEquals("55.00", Utils.formatCoordinate(550012, true));
        assertEquals("55.12", Utils.formatCoordinate(551234, true));
        assertEquals("-55.12", Utils.formatCoordinate(-551234, true));
        // Without a fraction the sign is still kept: -551234 gives "-55".
        assertEquals("-55", Utils.formatCoordinateNoFraction(-551234));
    }

    @Test
    public void locationSettingsDialogShowsPinnedStringsAndOpensSettings() {
        // ResourceIds holds these string ids as fixed values. These checks fail if R is
        // regenerated with different numbers.
        assertEquals(R.string.abc_gps_is_disabled, ResourceIds.StringIds.abc_gps_is_disabled);
        assertEquals(R.string.abc_btn_open_settings, ResourceIds.StringIds.abc_btn_open_settings);
        assertEquals(R.string.abc_btn_cancel, ResourceIds.StringIds.abc_btn_cancel);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Utils.showLocationSettingsDialog(activity);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.abc_gps_is_disabled),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The button labels are compared as literal English text, so this relies on the
        // default-language resources.
        assertEquals("Open settings", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper is idled so that any work queued by the click runs before the started
        // activity is read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.getAction());
    }
}
