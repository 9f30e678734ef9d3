/*
 * Lets the user change one circle geozone while the map shows a live preview. newInstance puts a
 * copy of the geozone into the arguments, and onCreate wraps that copy in a GeozoneEditorHandler,
 * which the views and the map screen then change together. Radius, centre and object checks reach
 * the copy at once through the handler, but the name and checkboxes are read into it only when
 * Save is pressed. Every button hands the copy to the Listener. Failure broadcasts received while
 * resumed hide the progress state and show an error toast.
 */
package ru.oblerex.asteriumapp.geozone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import ru.oblerex.asteriumapp.BaseActivity;
import ru.oblerex.asteriumapp.MapsActivity;
import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.GeoPoint;
import ru.oblerex.asteriumapp.fresh.R;

/**
 * Editor of one circle geozone: name, radius, enter and leave alerts and the objects it covers.
 * The centre follows the map camera (the map screen passes it to the handler). Save, delete,
 * cancel, show and the object list go to the host activity, which must implement Listener.
 */
public class GeozoneEditFragment extends Fragment implements GeozoneEditorHost, GeozoneEditorHandler.EditorView {

    /**
     * Radius range of the slider, in metres.
     */
    private static final int MIN_RADIUS = 50;
    /**
     * Together with MIN_RADIUS this gives the slider a range of 0 to 4950, which maps back to 50
     * to 5000 metres.
     */
    private static final int MAX_RADIUS = 5000;
    /**
     * A new geozone, which comes with no radius, starts with this one.
     */
    private static final int DEFAULT_RADIUS = 200;

    /**
     * Created in onCreate, before any view exists, and kept when the view is re-created, so the
     * edited copy is not lost.
     */
    private GeozoneEditorHandler editorHandler;
    /**
     * Null while detached or when the activity does not implement Listener; every button checks
     * for this and then does nothing.
     */
    private Listener listener;
    private BroadcastReceiver receiver;

    public interface Listener {
        void onGeozoneSave(GeozoneItem geozone);

        void onGeozoneEditCancel(GeozoneItem geozone);

        void onGeozoneShow(GeozoneItem geozone);

        void onGeozoneDelete(GeozoneItem geozone);

        void onGeozoneObjectsClick(GeozoneItem geozone);
    }

    /**
     * The editor works on a copy, so the geozone Core holds stays as it is until the server
     * confirms a save.
     */
    public static GeozoneEditFragment newInstance(CircleGeozone geozone) {
        // The centre becomes a new GeoPoint and the object ids go into the copy's own set, so
        // edits to the copy don't touch the original's point or set.
        CircleGeozone copy = new CircleGeozone(geozone.getId(), geozone.getName());
        if (geozone.getCenter() != null) {
            copy.setCenter(new GeoPoint(geozone.getCenter().lat, geozone.getCenter().lng));
        }
        // A radius of 0 or less becomes 200, as for a fresh zone; a radius of 350 stays 350.
        copy.setRadius(geozone.getRadius() > 0 ? geozone.getRadius() : DEFAULT_RADIUS);
        copy.setAffectAll(geozone.isAffectAllUserObjects());
        copy.setEnterAlert(geozone.isEnableEnterAlert());
        copy.setLeaveAlert(geozone.isEnableLeaveAlert());
        copy.getObjectIds().addAll(geozone.getObjectIds());

        GeozoneEditFragment fragment = new GeozoneEditFragment();
        Bundle args = new Bundle();
        args.putSerializable("geozone", copy);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public GeozoneEditorHandler getEditorHandler() {
        return editorHandler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read back from the arguments; from here on the handler owns this object and changes it
        // in place.
        CircleGeozone geozone = (CircleGeozone) getArguments().getSerializable("geozone");
        editorHandler = new GeozoneEditorHandler(geozone, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_geozone_edit, container, false);
        final CircleGeozone geozone = editorHandler.getGeozone();

        final EditText edName = (EditText) view.findViewById(R.id.edGeozoneName);
        edName.setText(geozone.getName());

        SeekBar sbRadius = (SeekBar) view.findViewById(R.id.sbGeozoneRadius);
        sbRadius.setMax(MAX_RADIUS - MIN_RADIUS);
        // Progress is the radius minus the minimum, e.g. 200 metres gives progress 150.
        sbRadius.setProgress((int) Math.round(geozone.getRadius()) - MIN_RADIUS);
        sbRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags reach the handler, so setting the progress in code doesn't write
                // the radius back.
                if (fromUser) {
                    // Progress 150 gives a radius of 200 metres; the handler then redraws the
                    // circle and updates the label.
                    editorHandler.setRadius(MIN_RADIUS + progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        ((CheckBox) view.findViewById(R.id.cbEnterAlert)).setChecked(geozone.isEnableEnterAlert());
        ((CheckBox) view.findViewById(R.id.cbLeaveAlert)).setChecked(geozone.isEnableLeaveAlert());
        ((CheckBox) view.findViewById(R.id.cbAffectAllObjects)).setChecked(geozone.isAffectAllUserObjects());

        // Deleting only makes sense for a geozone the server already has.
        view.findViewById(R.id.btnDeleteGeozone).setVisibility(geozone.getId() == 0 ? View.GONE : View.VISIBLE);

        view.findViewById(R.id.btnSaveGeozone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leading and trailing spaces are dropped, so a name made only of spaces counts as
                // empty.
                String name = edName.getText().toString().trim();
                // A geozone needs a name: an empty one is refused and nothing is sent.
                if (name.length() < 1) {
                    edName.setError(getString(R.string.abc_geozone_name_required));
                    return;
                }
                // The name and the three checkboxes are written into the copy only here, so
                // toggles the user makes before Cancel never reach it.
                geozone.name = name;
                geozone.setEnterAlert(((CheckBox) getView().findViewById(R.id.cbEnterAlert)).isChecked());
                geozone.setLeaveAlert(((CheckBox) getView().findViewById(R.id.cbLeaveAlert)).isChecked());
                geozone.setAffectAll(((CheckBox) getView().findViewById(R.id.cbAffectAllObjects)).isChecked());
                if (listener != null) {
                    listener.onGeozoneSave(geozone);
                }
            }
        });
        view.findViewById(R.id.btnCancelGeozone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Passes the copy as it now stands, including any radius, centre or object
                    // changes already made through the handler.
                    listener.onGeozoneEditCancel(geozone);
                }
            }
        });
        view.findViewById(R.id.btnDeleteGeozone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onGeozoneDelete(geozone);
                }
            }
        });
        view.findViewById(R.id.btnShowGeozone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onGeozoneShow(geozone);
                }
            }
        });
        view.findViewById(R.id.btnGeozoneObjects).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onGeozoneObjectsClick(geozone);
                }
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fills the radius label and the objects button and shows the idle state; both calls need
        // getView, which is set only once onCreateView has returned.
        onGeozoneChanged(editorHandler.getGeozone());
        onProgressChanged(false);
        // If the map is null, the handler keeps no map and draws nothing until it is attached
        // again.
        editorHandler.attachMap(MapsActivity.getMap());
        // The camera goes to the geozone, and from then on its centre follows the camera.
        GeoPoint center = editorHandler.getGeozone().getCenter();
        // Skipped for a geozone with no centre, or when the host is not the map screen.
        if (center != null && getActivity() instanceof MapsActivity && MapsActivity.getMap() != null) {
            ((MapsActivity) getActivity()).moveToRegion(center.lat, center.lng, editorHandler.getGeozone().getRadius());
        }
    }

    @Override
    public void onDestroyView() {
        // Removes the preview circle before the views go, so it doesn't stay on the map after the
        // editor closes.
        editorHandler.attachMap(null);
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Listener) {
            listener = (Listener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A failed save or delete leaves the editor open; the GEOZONE_EDITED, GEOZONE_DELETED and
        // CIRCLE_GEOZONE_CREATED broadcasts make the map screen close it.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each of the three failures ends the waiting state and turns the Save and Delete
                // buttons back on.
                editorHandler.hideProgress();
                int error = intent.getIntExtra("error", 0);
                if (getActivity() instanceof BaseActivity) {
                    // errorMessage turns the "error" code (0 when absent) into text; when the host
                    // is not a BaseActivity, only the progress is hidden.
                    Toast.makeText(getActivity(), ((BaseActivity) getActivity()).errorMessage(error), Toast.LENGTH_SHORT).show();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("Oblerex.Core.GEOZONE_EDIT_FAILED");
        filter.addAction("Oblerex.Core.CIRCLE_GEOZONE_CREATE_FAILED");
        filter.addAction("Oblerex.Core.GEOZONE_DELETE_FAILED");
        MyApp.registerLocal(receiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        MyApp.unregisterLocal(receiver);
        // Cleared so that each resume registers a fresh receiver.
        receiver = null;
    }

    @Override
    public void onGeozoneChanged(CircleGeozone geozone) {
        // The handler may report changes while no view exists, and then nothing is shown;
        // otherwise the radius label is rounded to whole metres, e.g. 199.6 shows as 200.
        View view = getView();
        if (view == null) {
            return;
        }
        ((TextView) view.findViewById(R.id.lbGeozoneRadius)).setText(getString(R.string.abc_geozone_radius, (int) Math.round(geozone.getRadius())));
        ((Button) view.findViewById(R.id.btnGeozoneObjects)).setText(getString(R.string.abc_geozone_objects, geozone.getObjectIds().size()));
    }

    @Override
    public void onProgressChanged(boolean inProgress) {
        View view = getView();
        if (view == null) {
            return;
        }
        view.findViewById(R.id.geozoneProgress).setVisibility(inProgress ? View.VISIBLE : View.GONE);
        // Save and Delete stay disabled while waiting, so these buttons can't send the same
        // request twice.
        view.findViewById(R.id.btnSaveGeozone).setEnabled(!inProgress);
        view.findViewById(R.id.btnDeleteGeozone).setEnabled(!inProgress);
    }
}
