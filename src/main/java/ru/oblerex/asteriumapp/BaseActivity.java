/*
 * Common base for the app's screens. On every resume it may restart the app through AppRestarter
 * when the Wire link is down. It also turns numeric error codes into localized messages and
 * handles permission results for tracking and location requests. Subclasses read restarted to
 * learn whether the resume triggered a restart, and may override needsRestartCheck to skip the
 * check.
 */
package ru.oblerex.asteriumapp;

import android.content.pm.PackageManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.mikepenz.materialdrawer.Drawer;

import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.asteriumapp.fresh.R;

public class BaseActivity extends AppCompatActivity {
    /**
     * Set by subclasses that own a drawer; after a granted permission, tracking is enabled on it
     * only when it is non-null.
     */
    protected Drawer navigationDrawer = null;
    protected boolean restarted = false;

    @Override
    protected void onResume() {
        // The check runs before super.onResume, so restarted is already set when a subclass's own
        // onResume continues after calling super.
        if (needsRestartCheck()) {
            restarted = AppRestarter.restartIfNeeded(this);
        }
        super.onResume();
    }

    /**
     * Returns true here, so every subclass that does not override it is checked on resume.
     */
    public boolean needsRestartCheck() {
        return true;
    }

    /**
     * Uses the screen's toolbar as its action bar.
     */
    public void setToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    public String errorMessage(int error) {
        String errorText;
        switch (error) {
            case 1:
                errorText = getString(R.string.abc_cannot_send_command_repeat);
                break;
            case 4000:
                errorText = getString(R.string.abc_no_connection_with_device);
                break;
            case 4001:
                errorText = getString(R.string.abc_cannot_send_command);
                break;
            case 4002:
                errorText = getString(R.string.abc_time_limit_exceed);
                break;
            case 8007:
                errorText = getString(R.string.abc_cannot_exec_command);
                break;
            case 9000:
                errorText = getString(R.string.abc_internal_error_repeat);
                break;
            case 9002:
                errorText = getString(R.string.abc_access_denied);
                break;
            case 9003:
                errorText = getString(R.string.abc_no_permission);
                break;
            // Unlisted codes are passed into the generic message as a format argument; for
            // example, error 1234 yields that string formatted with 1234.
            default:
                errorText = getString(R.string.abc_error_exec_command, error);
                break;
        }
        return errorText;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 103:
            // Both request codes take the same path. On a granted first result, tracking is
            // enabled on the drawer only if DrawerHelper.ensureTrackingPermissions returns true.
            case 105: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (DrawerHelper.ensureTrackingPermissions(this)) {
                        if (navigationDrawer != null) {
                            DrawerHelper.enableTracking(navigationDrawer);
                        }
                    }
                }
                return;
            }
            case 104: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A grant for this code starts the location task through OblerexHelper with
                    // true and no callback.
                    OblerexHelper.startLocationTask(this, true, null);
                }
                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

}
