/*
 * Supplies custom map info windows whose layout and text come from each marker's title and JSON
 * snippet. A title of "-" gives a placeholder window; otherwise the snippet is parsed and its
 * "type" value picks one of three builders that copy string fields into labels. Whenever this
 * returns null, Google Maps calls getInfoContents, which also returns null, so the default info
 * window is shown.
 */
package ru.oblerex.asteriumapp;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONException;
import org.json.JSONObject;

import ru.oblerex.asteriumapp.fresh.R;

public class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    /**
     * Must be an Activity for the "-" path, which casts it to inflate the placeholder; the
     * builders need only a Context.
     */
    private final Context context;

    public MarkerInfoWindowAdapter(Context context) {
        this.context = context;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        View window = null;

        // Checked before the snippet, so "-" markers need no snippet at all.
        if ("-".equals(marker.getTitle())) {
            window = ((Activity)context).getLayoutInflater().inflate(R.layout.no_info_window, null);
        } else {
            // A marker with no snippet gets the default window.
            if (marker.getSnippet() == null) return null;

            // If any key a builder reads is missing, for example an idle snippet with no
            // "driveTime", the JSONException is thrown before window is assigned, and null is
            // returned.
            try {
                JSONObject jsonInfo = new JSONObject(marker.getSnippet());
                // An unrecognised type leaves window null, so the default window is used.
                switch (jsonInfo.getString("type")) {
                    case "idle":
                        window = createIdleView(marker, jsonInfo);
                        break;
                    case "fragmentStart":
                        window = createFragmentStartView(marker, jsonInfo);
                        break;
                    case "fragmentStop":
                        window = createFragmentStopView(marker, jsonInfo);
                        break;
                }
            } catch (JSONException e) {
            }
        }
        return window;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Returning null here too means the map's default contents are used whenever getInfoWindow
        // returns null.
        return null;
    }

    /**
     * Needs all seven keys, from name to driveTime, and shows each value as it is.
     */
    private View createIdleView(Marker marker, JSONObject jsonInfo) throws JSONException {
        View window = LayoutInflater.from(context).inflate(R.layout.action_idle_content, null);

        ((TextView) window.findViewById(R.id.lbName)).setText(jsonInfo.getString("name"));
        ((TextView) window.findViewById(R.id.lbFromDate)).setText(jsonInfo.getString("startTime"));
        ((TextView) window.findViewById(R.id.lbToDate)).setText(jsonInfo.getString("stopTime"));
        ((TextView) window.findViewById(R.id.lbCoords)).setText(jsonInfo.getString("coords"));
        ((TextView) window.findViewById(R.id.lbFromLast)).setText(jsonInfo.getString("distFromLast"));
        ((TextView) window.findViewById(R.id.lbFromStart)).setText(jsonInfo.getString("distFromStart"));
        ((TextView) window.findViewById(R.id.lbDriveTime)).setText(jsonInfo.getString("driveTime"));

        return window;
    }

    /**
     * Shows only the start time, not the stop time, plus the total distance and average speed.
     */
    private View createFragmentStartView(Marker marker, JSONObject jsonInfo) throws JSONException {
        View window = LayoutInflater.from(context).inflate(R.layout.action_fragment_start_content, null);

        ((TextView) window.findViewById(R.id.lbName)).setText(jsonInfo.getString("name"));
        ((TextView) window.findViewById(R.id.lbFromDate)).setText(jsonInfo.getString("startTime"));
        ((TextView) window.findViewById(R.id.lbCoords)).setText(jsonInfo.getString("coords"));
        ((TextView) window.findViewById(R.id.lbDistance)).setText(jsonInfo.getString("distance"));
        ((TextView) window.findViewById(R.id.lbDriveTime)).setText(jsonInfo.getString("driveTime"));
        ((TextView) window.findViewById(R.id.lbAvgSpeed)).setText(jsonInfo.getString("avgSpeed"));

        return window;
    }

    /**
     * Mirrors the start view, but shows the stop time in place of the start time.
     */
    private View createFragmentStopView(Marker marker, JSONObject jsonInfo) throws JSONException {
        View window = LayoutInflater.from(context).inflate(R.layout.action_fragment_stop_content, null);

        ((TextView) window.findViewById(R.id.lbName)).setText(jsonInfo.getString("name"));
        ((TextView) window.findViewById(R.id.lbToDate)).setText(jsonInfo.getString("stopTime"));
        ((TextView) window.findViewById(R.id.lbCoords)).setText(jsonInfo.getString("coords"));
        ((TextView) window.findViewById(R.id.lbDistance)).setText(jsonInfo.getString("distance"));
        ((TextView) window.findViewById(R.id.lbDriveTime)).setText(jsonInfo.getString("driveTime"));
        ((TextView) window.findViewById(R.id.lbAvgSpeed)).setText(jsonInfo.getString("avgSpeed"));

        return window;
    }
}
