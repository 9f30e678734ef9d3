package ru.oblerex.asteriumapp.device_control;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.asteriumapp.fresh.R;

/**
 * Shows only the object button, bound for one object.
 */
public class MapUnavailableFragment extends Fragment {
    private long objectId;
    private boolean allowSetup;

    /**
     * The keys "oid" and "allowSetup" must match the ones read in onCreate.
     */
    public static MapUnavailableFragment newInstance(long oid, boolean allowSetup) {
        MapUnavailableFragment frag = new MapUnavailableFragment();
        Bundle args = new Bundle();
        args.putLong("oid", oid);
        args.putBoolean("allowSetup", allowSetup);
        frag.setArguments(args);
        return frag;
    }

    public MapUnavailableFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        objectId = args.getLong("oid");
        allowSetup = args.getBoolean("allowSetup");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_control_from_map_unavailable, container, false);
        // Receives allowSetup exactly as it was passed to newInstance.
        OblerexHelper.bindObjectButton(view, objectId, allowSetup);
        return view;
    }
}
