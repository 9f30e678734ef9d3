/*
 * Shows the recent events of one monitored object, limited to a fixed set of event codes. On each
 * resume it registers a local broadcast receiver and asks Core for event history; history replies
 * and live events come back through that receiver, which builds or extends the list adapter. The
 * fields lastEventId and adapter are shared between the request code and the receiver. A null
 * lastEventId means no list has been built since the last history request, so the next arrival
 * creates a fresh adapter instead of adding to the old one. The receiver is unregistered in
 * onPause, so anything broadcast while paused is not seen.
 */
package ru.oblerex.asteriumapp.objectevents;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import ru.oblerex.asteriumapp.BaseActivity;
import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.Device;
import ru.oblerex.asteriumapp.core.ObjectEvent;
import ru.oblerex.asteriumapp.core.ObjectEventList;
import ru.oblerex.asteriumapp.fresh.R;

public class EventsActivity extends BaseActivity {
    // event codes shown in this list
    private static final long[] eventCodes = new long[] {
        120L,
        302L,
        1601L,
        1701L,
        1901L,
        1110L
    };

    private long objectId;
    /**
     * Largest event id seen since the last history request, or null when nothing has been shown
     * yet; it decides whether the receiver replaces the adapter or adds to it.
     */
    private Long lastEventId;
    private Long pageCursor;

    private EventReceiver eventReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events);

        // object id from the intent
        objectId = getIntent().getLongExtra("oid", 0);

        // set toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        // When Core knows no object with this id, the toolbar keeps its default title.
        Device device = Core.getInstance().getObject(objectId);
        if (device != null) {
            getSupportActionBar().setTitle(device.name);
        }

        // set adapter
        ListView lv = (ListView) findViewById(R.id.listView);
        lv.setAdapter(adapter);
    }

    @Override
    public void onResume () {
        // set receiver
        eventReceiver = new EventReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("Oblerex.Core.NEW_OBJECT_EVENT");
        filter.addAction("Oblerex.Core.GET_OBJECT_EVENTS_RANGE_OK");
        filter.addAction("Oblerex.Core.GET_OBJECT_EVENTS_RANGE_FAILED");
        // Registered before the requests below, so their reply broadcasts have a receiver to
        // reach.
        MyApp.registerLocal(eventReceiver, filter);

        // Page size is 30 when Core reports large pages and 10 otherwise; only the paged request
        // uses it, because the range request takes no size.
        int pageSize = Core.getInstance().useLargePages() ? 30 : 10;

        // request events
        if (pageCursor != null) {
            // if pageCursor exists, request next page
            Core.getInstance().getObjectEvents(objectId, pageSize, pageCursor, true, eventCodes);
        } else {
            // else, request events for the last 31 days
            Date dTo = new Date();

            Calendar calendar = Calendar.getInstance();
            // Moves back 31 calendar days from now while keeping the time of day, so the range
            // runs from that moment up to the current one.
            calendar.add(Calendar.DATE, -31);
            Date dFrom = calendar.getTime();
            // the history replaces what is shown instead of being appended to it again
            lastEventId = null;
            Core.getInstance().getObjectEventsRange(objectId, dFrom, dTo, eventCodes);
        }

        super.onResume();
    }

    @Override
    public void onPause () {
        // This pairs with the registerLocal call in onResume.
        MyApp.unregisterLocal(eventReceiver);
        super.onPause();
    }

    private ObjectEventAdapter adapter;

    // show or hide the loader
    private void setLoaderVisible (boolean isVisible) {
        if (isVisible) {
            findViewById(R.id.loaderFrag).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.loaderFrag).setVisibility(View.GONE);
        }
    }

    private class EventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the three actions registered in onResume reach this switch.
            switch (intent.getAction()) {
                case "Oblerex.Core.NEW_OBJECT_EVENT":
                    ObjectEvent oevent = (ObjectEvent) intent.getSerializableExtra("data");
                    if (null != oevent) {
                        // Events for other objects are ignored; the oid extra reads as 0 when it
                        // is missing.
                        if (intent.getLongExtra("oid", 0) == objectId) {
                            // keep only the watched event codes
                            boolean filterResult = false;
                            // Linear scan of the same code array that is sent with every history
                            // request; for example code 302 sets filterResult, while code 303
                            // leaves it false and the event is dropped.
                            for (long code : eventCodes) {
                                if (code == oevent.code) {
                                    filterResult = true;
                                    break;
                                }
                            }

                            System.out.println(" >>> filter passed: " + filterResult);

                            if (filterResult) {
                                // A live event that arrives before the history reply starts a new
                                // list holding only itself. When the history then arrives,
                                // lastEventId is already set, so the history is appended after
                                // that event instead of replacing it.
                                if (lastEventId == null) {
                                    // first event: remember its id and create a new adapter
                                    lastEventId = oevent.id;
                                    ArrayList<ObjectEvent> items = new ArrayList<>();
                                    adapter = new ObjectEventAdapter(EventsActivity.this, items);
                                    ((ListView) findViewById(R.id.listView)).setAdapter(adapter);
                                } else {
                                    // update lastEventId if newer
                                    if (oevent.id > lastEventId) {
                                        lastEventId = oevent.id;
                                    }
                                }

                                // addItem inserts at the top, so the newest live event is shown
                                // first.
                                adapter.addItem(oevent);
                            }
                        }
                    }
                    break;
                case "Oblerex.Core.GET_OBJECT_EVENTS_RANGE_OK":
                    // history of events received
                    ObjectEventList objectEventList = (ObjectEventList) intent.getSerializableExtra("list");
                    // In this branch the adapter wraps the list object returned by getEvents()
                    // directly, so later addItem calls insert into that same list.
                    if (lastEventId == null) {
                        // if lastEventId not set (no new messages received yet):
                        //      create new adapter and set it to ListView
                        adapter = new ObjectEventAdapter(EventsActivity.this, objectEventList.getEvents());
                        ((ListView) findViewById(R.id.listView)).setAdapter(adapter);
                    } else {
                        // if lastEventId exists:
                        //      add all events to the list
                        adapter.addItems(objectEventList.getEvents());
                    }

                    // Worked case: ids 50, 49, 48 with lastEventId 45 set it to 50, because only
                    // the first element's id is compared; an empty list leaves it as it was.
                    if (objectEventList.getEvents().size() > 0) {
                        // if there is at least 1 element:
                        //      update lastEventId with the first event's id if it is newer
                        long newCursor = objectEventList.getEvents().get(0).id;
                        if (lastEventId == null || newCursor > lastEventId) {
                            lastEventId = newCursor;
                        }
                    }
                    setLoaderVisible(false);
                    break;
                // A failed request only hides the loader; the list keeps whatever it already
                // showed.
                case "Oblerex.Core.GET_OBJECT_EVENTS_RANGE_FAILED":
                    // unset loader
                    setLoaderVisible(false);
                    break;
                default:
                    break;
            }
        }
    }
}
