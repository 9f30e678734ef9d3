/*
 * Runs a list screen whose state is the chosen period, the object id and a generation counter.
 * Every period request bumps loaderGen and clears the list. TrackReceiver is registered only
 * between onStart and onStop, and it accepts a periods reply only when both its loaderGen and its
 * oid match. A matching success shows Core's current SyncTask and hands it to Core.startTask,
 * while a matching failure shows an error text. TrackAdapter builds the rows from that task, and
 * clicks on rows, period buttons, show-all and close are passed to the host through Listener.
 */
package ru.oblerex.asteriumapp.track;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import ru.oblerex.asteriumapp.BaseActivity;
import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.fresh.R;

/**
 * Track history of one object: pick a period (today, yesterday, the last 7 days), see its days
 * with their trips and stops, and pick one to show on the map. The periods come from
 * get_object_track_periods; once they arrive, Core loads the route of every trip in the
 * background and the map screen draws each one as it comes (OBJECT_TRACK_POINTS_PROGRESS).
 * The host activity must implement Listener.
 */
public class TrackHistoryFragment extends Fragment {

    /**
     * Period codes stored in period. requestPeriod turns each one into a from/to range using the
     * device clock and time zone.
     */
    private static final int PERIOD_TODAY = 0;
    private static final int PERIOD_YESTERDAY = 1;
    private static final int PERIOD_WEEK = 2;

    /**
     * The object whose history is listed. It is read from the "oid" argument and changed by
     * setSelectedOid.
     */
    private long objectId;
    /**
     * Remembered so that setSelectedOid and a retry ask for the same range again.
     */
    private int period = PERIOD_TODAY;
    /**
     * Numbers the period requests, so a reply to an earlier one is not shown.
     */
    private long loaderGen = 0;
    /**
     * Set when Core refused a request because another one was still running; the request is sent
     * again when that one's reply arrives.
     */
    private boolean retryPending = false;
    /**
     * The row last clicked, which is handed back to onCancelClick. A new period request and the
     * show-all button both clear it.
     */
    private TrackAction selectedAction = null;
    private final TrackAdapter adapter = new TrackAdapter();
    /**
     * Exists only while the fragment is started, so replies that arrive while it is stopped are
     * never seen.
     */
    private TrackReceiver receiver;
    /**
     * Set only when the attached context implements Listener, and every use checks it for null.
     */
    private Listener listener;

    public interface Listener {
        /**
         * @return false when the trip has no route yet
         */
        boolean onMoveActionClick(MoveAction moveAction, boolean fromHistoryList);

        /**
         * This fragment ignores the returned value.
         */
        boolean onParkActionClick(ParkAction parkAction, boolean fromHistoryList);

        /**
         * Back to the whole period; trackAction is the one that was picked, or null.
         */
        void onCancelClick(TrackAction trackAction);

        void onTrackHistoryClose();
    }

    /**
     * The id goes into the arguments so that onCreate can read it back, including when the system
     * recreates the fragment.
     */
    public static TrackHistoryFragment newInstance(long objectId) {
        TrackHistoryFragment fragment = new TrackHistoryFragment();
        Bundle args = new Bundle();
        args.putLong("oid", objectId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Another object picked on the map: its history of the same period is loaded.
     */
    public void setSelectedOid(long objectId) {
        // Zero and the current object are both ignored, so picking the same object again does not
        // reload. The argument is updated as well, so a recreated fragment keeps the new object.
        // With no view yet, onViewCreated loads it later.
        if (objectId != 0 && objectId != this.objectId) {
            this.objectId = objectId;
            if (getArguments() != null) {
                getArguments().putLong("oid", objectId);
            }
            if (getView() != null) {
                requestPeriod(period);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments, which newInstance always sets.
        objectId = getArguments().getLong("oid");
    }

    /**
     * Click handlers are wired once per view. The list data arrives later, through onViewCreated
     * or the receiver.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_track_history, container, false);

        ListView listView = (ListView) view.findViewById(R.id.trackActionsView);
        // Rows are days and actions. The adapter disables day rows, so only actions reach this
        // click listener.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
                // Without a host the click is dropped, and the row is not remembered either.
                Object item = adapter.getItem(position);
                if (listener == null) {
                    return;
                }
                if (item instanceof MoveAction) {
                    selectedAction = (MoveAction) item;
                    // False means the trip's route has not yet come from the background load, so a
                    // short notice is shown. The row still stays selected.
                    if (!listener.onMoveActionClick((MoveAction) item, true)) {
                        Toast.makeText(getActivity(), R.string.abc_track_route_loading, Toast.LENGTH_SHORT).show();
                    }
                } else if (item instanceof ParkAction) {
                    selectedAction = (ParkAction) item;
                    listener.onParkActionClick((ParkAction) item, true);
                }
            }
        });

        view.findViewById(R.id.btnTrackToday).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPeriod(PERIOD_TODAY);
            }
        });
        view.findViewById(R.id.btnTrackYesterday).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPeriod(PERIOD_YESTERDAY);
            }
        });
        view.findViewById(R.id.btnTrackWeek).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPeriod(PERIOD_WEEK);
            }
        });
        view.findViewById(R.id.btnTrackShowAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The pick is passed on before it is cleared, so the host learns which one is
                    // being left.
                    listener.onCancelClick(selectedAction);
                }
                selectedAction = null;
            }
        });
        view.findViewById(R.id.btnCloseTrackHistory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTrackHistoryClose();
                }
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A report of this object that is still loaded is shown again; otherwise today's is asked.
        SyncTask task = Core.getInstance().getCurrentTask();
        if (task != null && task.data.oid == objectId) {
            showTask(task);
            // showTask never touches the loader, so the loader is hidden here explicitly.
            setLoading(false);
        } else {
            requestPeriod(PERIOD_TODAY);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement Listener leaves listener null, and clicks then do
        // nothing.
        if (context instanceof Listener) {
            listener = (Listener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that no callback reaches an activity after detaching.
        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new receiver is made on each start and listens for only the two period reply actions.
        receiver = new TrackReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("Oblerex.Core.OBJECT_TRACK_PERIODS_RECEIVED");
        filter.addAction("Oblerex.Core.OBJECT_TRACK_PERIODS_FAILED");
        MyApp.registerLocal(receiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        MyApp.unregisterLocal(receiver);
        receiver = null;
    }

    /**
     * With from at local midnight today, the ranges work out as follows. Today runs from midnight
     * to now. Yesterday runs from the midnight before to one millisecond before today's midnight.
     * The week runs from midnight six days ago to now, which is seven calendar days counting
     * today.
     */
    private void requestPeriod(int period) {
        this.period = period;
        selectedAction = null;
        Calendar from = Calendar.getInstance();
        // Zeroing the hour, minute, second and millisecond moves from to local midnight today.
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);
        from.set(Calendar.MILLISECOND, 0);
        Date to = new Date();
        if (PERIOD_YESTERDAY == period) {
            // Computed before from moves back, so the range ends at 23:59:59.999 of yesterday.
            to = new Date(from.getTimeInMillis() - 1);
            // Calendar rolls across month and year boundaries, so the first of a month correctly
            // goes back into the previous month.
            from.add(Calendar.DAY_OF_MONTH, -1);
        } else if (PERIOD_WEEK == period) {
            from.add(Calendar.DAY_OF_MONTH, -6);
        }
        // Bumped before the request, so the reply carries the new number and TrackReceiver rejects
        // any earlier reply.
        loaderGen++;
        // The list empties at once, so rows of the old period or object can never be clicked while
        // loading.
        adapter.setTask(null);
        setLoading(true);
        // The device's time zone id is sent along with the range. A false return means Core
        // refused because another request is still running. In that case retryPending makes the
        // next reply, which cannot match this request, send it again.
        retryPending = !Core.getInstance().requestTrackPeriods(objectId, from.getTime(), to, TimeZone.getDefault().getID(), loaderGen);
    }

    /**
     * Without a view, nothing changes. Turning loading on also hides the no-trips text and blanks
     * the summary. Turning it off leaves both for showTask or showError.
     */
    private void setLoading(boolean loading) {
        View view = getView();
        if (view != null) {
            view.findViewById(R.id.trackLoader).setVisibility(loading ? View.VISIBLE : View.GONE);
            if (loading) {
                view.findViewById(R.id.lbNoTrack).setVisibility(View.GONE);
                ((TextView) view.findViewById(R.id.lbTrackSummary)).setText("");
            }
        }
    }

    /**
     * The adapter is filled even without a view, so the rows are ready when the view appears.
     */
    private void showTask(SyncTask task) {
        adapter.setTask(task);
        View view = getView();
        if (view == null) {
            return;
        }
        // The summary line takes the moving distance in metres, the moving time in seconds and the
        // park count.
        TrackReportData data = task.data;
        ((TextView) view.findViewById(R.id.lbTrackSummary)).setText(getString(R.string.abc_track_summary,
                TrackAction.formatDistance(data.moveDistance), TrackAction.formatDuration(data.moveDuration), data.parkCount));
        TextView lbNoTrack = (TextView) view.findViewById(R.id.lbNoTrack);
        lbNoTrack.setText(R.string.abc_track_no_trips);
        // The count includes day headers, so the no-trips text appears only when the report has no
        // days at all.
        lbNoTrack.setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * The error code goes to BaseActivity.errorMessage, and any other host gets the generic
     * no-trips text. The summary stays blank from the earlier setLoading(true).
     */
    private void showError(int error) {
        adapter.setTask(null);
        View view = getView();
        if (view == null) {
            return;
        }
        TextView lbNoTrack = (TextView) view.findViewById(R.id.lbNoTrack);
        if (getActivity() instanceof BaseActivity) {
            lbNoTrack.setText(((BaseActivity) getActivity()).errorMessage(error));
        } else {
            lbNoTrack.setText(R.string.abc_track_no_trips);
        }
        lbNoTrack.setVisibility(View.VISIBLE);
    }

    private class TrackReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // After any request loaderGen is at least 1, so a reply missing the extra reads as 0
            // and counts as stale.
            long gen = intent.getLongExtra("loaderGen", 0);
            long oid = intent.getLongExtra("oid", 0);
            if (gen != loaderGen || oid != objectId) {
                // The reply to a request this list no longer waits for; Core is free again now.
                if (retryPending) {
                    // requestPeriod bumps loaderGen again and sets retryPending from Core's new
                    // answer, so this retry's reply is the one now awaited.
                    requestPeriod(period);
                }
                return;
            }
            setLoading(false);
            if ("Oblerex.Core.OBJECT_TRACK_PERIODS_RECEIVED".equals(intent.getAction())) {
                // The report is read from Core's current task, not from the intent. A null task
                // leaves the list empty.
                SyncTask task = Core.getInstance().getCurrentTask();
                if (task != null) {
                    showTask(task);
                    // The routes of the trips load one after the other, off the main thread.
                    Core.getInstance().startTask(task);
                }
            } else {
                showError(intent.getIntExtra("error", 0));
            }
        }
    }

    /**
     * The days of the report with their actions under each, in server order.
     */
    private class TrackAdapter extends BaseAdapter {
        /**
         * A flat list in which each TrackDay header is followed by its non-null actions, for
         * example day, move, park, day, park.
         */
        private final List<Object> items = new ArrayList<>();

        void setTask(SyncTask task) {
            items.clear();
            if (task != null) {
                for (TrackDay day : task.days) {
                    items.add(day);
                    for (TrackAction action : day.actions) {
                        if (action != null) {
                            items.add(action);
                        }
                    }
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Uses the position as the id, so ids change whenever setTask rebuilds the list.
            return i;
        }

        @Override
        public int getViewTypeCount() {
            // Two layouts, one for day headers and one for actions. getItemViewType keeps a
            // recycled view of one kind from being handed to the other.
            return 2;
        }

        @Override
        public int getItemViewType(int i) {
            return items.get(i) instanceof TrackDay ? 0 : 1;
        }

        @Override
        public boolean isEnabled(int i) {
            // Headers cannot be clicked or selected; only action rows can.
            return !(items.get(i) instanceof TrackDay);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Object item = items.get(i);
            // Formatters are made on each call, in the device's locale and time zone.
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            if (item instanceof TrackDay) {
                if (view == null) {
                    // A recycled view is only offered for the same view type, so it already has
                    // this layout.
                    view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.track_day_list_item, viewGroup, false);
                }
                TrackDay day = (TrackDay) item;
                ((TextView) view.findViewById(R.id.lbTrackDay)).setText(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(day.startTime));
                return view;
            }
            if (view == null) {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.track_action_list_item, viewGroup, false);
            }
            TrackAction action = (TrackAction) item;
            // Only hours and minutes are shown, so a span crossing midnight reads like "23:40 -
            // 00:15".
            String times = timeFormat.format(action.startTime) + " - " + timeFormat.format(action.stopTime);
            String title;
            String details;
            if (action instanceof MoveAction) {
                MoveAction move = (MoveAction) action;
                title = getString(R.string.abc_track_move);
                details = TrackAction.formatDistance(move.distance) + ", " + TrackAction.formatDuration(move.duration);
            } else {
                // Park rows show only the length of the stay, without any distances.
                ParkAction park = (ParkAction) action;
                title = getString(R.string.abc_track_parking);
                details = TrackAction.formatDuration(park.duration);
            }
            ((TextView) view.findViewById(R.id.lbActionTitle)).setText(title);
            ((TextView) view.findViewById(R.id.lbActionTime)).setText(times);
            ((TextView) view.findViewById(R.id.lbActionDetails)).setText(details);
            return view;
        }
    }
}
