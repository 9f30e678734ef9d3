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

    private final Context context;

    public MarkerInfoWindowAdapter(Context context) {
        this.context = context;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        View mWindow = null;

        if ("-".equals(marker.getTitle())) {
            mWindow = ((Activity)context).getLayoutInflater().inflate(R.layout.no_info_window, null);
        } else {
            if (marker.getSnippet() == null) return null;

            try {
                JSONObject jsonInfo = new JSONObject(marker.getSnippet());
                switch (jsonInfo.getString("type")) {
                    case "idle":
                        mWindow = createIdleView(marker, jsonInfo);
                        break;
                    case "fragmentStart":
                        mWindow = createFragmentStartView(marker, jsonInfo);
                        break;
                    case "fragmentStop":
                        mWindow = createFragmentStopView(marker, jsonInfo);
                        break;
                }
            } catch (JSONException e) {
            }
        }
        return mWindow;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    private View createIdleView(Marker marker, JSONObject jsonInfo) throws JSONException {
        View mWindow = LayoutInflater.from(context).inflate(R.layout.action_idle_content, null);

        ((TextView) mWindow.findViewById(R.id.lbName)).setText(jsonInfo.getString("name"));
        ((TextView) mWindow.findViewById(R.id.lbFromDate)).setText(jsonInfo.getString("startTime"));
        ((TextView) mWindow.findViewById(R.id.lbToDate)).setText(jsonInfo.getString("stopTime"));
        ((TextView) mWindow.findViewById(R.id.lbCoords)).setText(jsonInfo.getString("coords"));
        ((TextView) mWindow.findViewById(R.id.lbFromLast)).setText(jsonInfo.getString("distFromLast"));
        ((TextView) mWindow.findViewById(R.id.lbFromStart)).setText(jsonInfo.getString("distFromStart"));
        ((TextView) mWindow.findViewById(R.id.lbDriveTime)).setText(jsonInfo.getString("driveTime"));

        return mWindow;
    }

    private View createFragmentStartView(Marker marker, JSONObject jsonInfo) throws JSONException {
        View mWindow = LayoutInflater.from(context).inflate(R.layout.action_fragment_start_content, null);

        ((TextView) mWindow.findViewById(R.id.lbName)).setText(jsonInfo.getString("name"));
        ((TextView) mWindow.findViewById(R.id.lbFromDate)).setText(jsonInfo.getString("startTime"));
        ((TextView) mWindow.findViewById(R.id.lbCoords)).setText(jsonInfo.getString("coords"));
        ((TextView) mWindow.findViewById(R.id.lbDistance)).setText(jsonInfo.getString("distance"));
        ((TextView) mWindow.findViewById(R.id.lbDriveTime)).setText(jsonInfo.getString("driveTime"));
        ((TextView) mWindow.findViewById(R.id.lbAvgSpeed)).setText(jsonInfo.getString("avgSpeed"));

        return mWindow;
    }

    private View createFragmentStopView(Marker marker, JSONObject jsonInfo) throws JSONException {
        View mWindow = LayoutInflater.from(context).inflate(R.layout.action_fragment_stop_content, null);

        ((TextView) mWindow.findViewById(R.id.lbName)).setText(jsonInfo.getString("name"));
        ((TextView) mWindow.findViewById(R.id.lbToDate)).setText(jsonInfo.getString("stopTime"));
        ((TextView) mWindow.findViewById(R.id.lbCoords)).setText(jsonInfo.getString("coords"));
        ((TextView) mWindow.findViewById(R.id.lbDistance)).setText(jsonInfo.getString("distance"));
        ((TextView) mWindow.findViewById(R.id.lbDriveTime)).setText(jsonInfo.getString("driveTime"));
        ((TextView) mWindow.findViewById(R.id.lbAvgSpeed)).setText(jsonInfo.getString("avgSpeed"));

        return mWindow;
    }
}
