/*
 * Runs OblerexHelper.shareLocation on a background thread and reports whether it succeeded.
 * onPreExecute shows the activity's locationPopup view if the layout has one, or else an optional
 * toast. doInBackground calls the helper, and showResult then hides the popup, shows a toast on
 * failure and passes the result to the optional listener. onCancelled hides the popup as well,
 * because a cancelled task never reaches onPostExecute.
 */
package ru.oblerex.asteriumapp;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.asteriumapp.fresh.R;

public class LocationDetectTask extends AsyncTask<Activity, Void, Boolean> {

    final Activity activity;
    final OnLocationListener callback;
    /**
     * Only read when the activity has no locationPopup view; when the popup exists, it alone shows
     * progress.
     */
    final boolean showToast;

    public LocationDetectTask(Activity activity, boolean showToast, OnLocationListener callback) {
        this.activity = activity;
        this.callback = callback;
        this.showToast = showToast;
    }

    @Override
    protected Boolean doInBackground(Activity... params) {

        // Starts false so an exception from the helper is reported as a failure instead of
        // escaping the background thread.
        Boolean ok = false;
        try {
            ok = OblerexHelper.shareLocation(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ok;
    }

    @Override
    protected void onCancelled() {
        View popup = activity.findViewById(R.id.locationPopup);
        if (popup != null) {
            popup.setVisibility(View.GONE);
        }
        super.onCancelled();
    }

    @Override
    protected void onPreExecute() {
        View popup = activity.findViewById(R.id.locationPopup);
        if (popup != null) {
            popup.setVisibility(View.VISIBLE);
        } else if (showToast) {
            Toast.makeText(MyApp.getAppContext(), R.string.abc_coordinates_detection, Toast.LENGTH_LONG).show();
        }

        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        showResult(result);
    }

    /**
     * The popup is hidden before the failure toast and before the listener runs, so the listener
     * sees the progress view already gone.
     */
    protected void showResult(Boolean result) {
        View popup = activity.findViewById(R.id.locationPopup);
        if (popup != null) {
            popup.setVisibility(View.GONE);
        }
        if (!result) {
            Toast.makeText(MyApp.getAppContext(), R.string.abc_unable_to_determine_location, Toast.LENGTH_LONG).show();
        }
        if (callback != null) {
            callback.onFinish(result);
        }
        super.onPostExecute(result);
    }

    public interface OnLocationListener {
        void onFinish(boolean success);
    }
}
