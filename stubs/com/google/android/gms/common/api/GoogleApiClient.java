// Stand-in for Google Play services' GoogleApiClient: a client that always connects (there is no
// Play services host to fail) and tells its ConnectionCallbacks; with enableAutoManage it connects
// and follows the activity's start and stop, as the real one does.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<Api<?>> apis = new ArrayList<>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
        private FragmentActivity autoManageActivity;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api<? extends Api.ApiOptions.NotRequiredOptions> api) {
            apis.add(api);
            return this;
        }

        public <O extends Api.ApiOptions.HasOptions> Builder addApi(Api<O> api, O options) {
            // The options are dropped; the real client hands them to the API, so the
            // GoogleSignInOptions given with Auth.GOOGLE_SIGN_IN_API reach nothing here.
            apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            // A second client auto-managed by the same activity is accepted here, whereas the real
            // builder throws IllegalStateException for a second client with the same id.
            autoManageActivity = activity;
            if (listener != null) {
                failedListeners.add(listener);
            }
            return this;
        }

        public GoogleApiClient build() {
            final GoogleApiClient client = new GoogleApiClient(context, callbacks);
            if (autoManageActivity != null) {
                // Auto-managed: connects now (the activity is being set up or running) and then
                // follows the activity, disconnecting on stop, reconnecting on start, ending on destroy.
                final Activity activity = autoManageActivity;
                activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityStarted(Activity a) {
                        if (a == activity) {
                            client.connect();
                        }
                    }

                    @Override
                    public void onActivityStopped(Activity a) {
                        if (a == activity) {
                            client.disconnect();
                        }
                    }

                    @Override
                    public void onActivityDestroyed(Activity a) {
                        if (a == activity) {
                            client.disconnect();
                            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                        }
                    }

                    @Override
                    public void onActivityCreated(Activity a, Bundle savedInstanceState) {
                    }

                    @Override
                    public void onActivityResumed(Activity a) {
                    }

                    @Override
                    public void onActivityPaused(Activity a) {
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity a, Bundle outState) {
                    }
                });
                client.connect();
            }
            return client;
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    /** 0 disconnected, 1 connecting (onConnected not yet called), 2 connected. */
    private volatile int state;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.callbacks = new ArrayList<>(callbacks);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Connects and calls onConnected. As with the real client the call comes later on the main
     * looper; a caller on a thread without a looper (a worker that then waits for the connection)
     * gets it at once on its own thread, so it is not left waiting on a main looper it can't run.
     */
    public void connect() {
        if (state != 0) {
            return;
        }
        state = 1;
        Runnable deliver = new Runnable() {
            @Override
            public void run() {
                if (state != 1) {
                    return; // disconnected meanwhile
                }
                state = 2;
                for (ConnectionCallbacks callback : new ArrayList<>(callbacks)) {
                    callback.onConnected(null);
                }
            }
        };
        if (Looper.myLooper() == null) {
            deliver.run();
        } else {
            new Handler(Looper.getMainLooper()).post(deliver);
        }
    }

    public void disconnect() {
        state = 0;
    }

    public boolean isConnected() {
        return state == 2;
    }
}
