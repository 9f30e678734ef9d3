/*
 * Launch screen that preloads a Google map before moving on to LoginActivityNew. When Google Play
 * services does not report SUCCESS, it skips the map and goes straight to login. Otherwise it adds
 * a map fragment to the preload container and switches to login only from the map-ready callback.
 */
package ru.oblerex.asteriumapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import ru.oblerex.asteriumapp.fresh.R;

public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        initMap();
    }

    private void initMap() {

        int playServicesStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        // Any status other than SUCCESS skips the preload, so the login screen still opens without
        // a working map.
        if (playServicesStatus != ConnectionResult.SUCCESS) {
            System.out.println("HACK: init map skipped due to GMS out of date");
            Intent intent = new Intent(SplashActivity.this, LoginActivityNew.class);
            startActivity(intent);
            finish();
            return;
        }

        System.out.println("HACK: init map");
        SupportMapFragment mapFragment = new SupportMapFragment();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.preloadMap, mapFragment);
        ft.commit();

        // Navigation waits for this callback, so the splash screen stays up until the map is
        // ready.
        mapFragment.getMapAsync(
                new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        System.out.println("HACK: onMapReady");
                        // A failure to hide the container is swallowed so that the switch to login
                        // still happens.
                        try {
                            findViewById(R.id.preloadMap).setVisibility(View.GONE);
                        } catch (Exception e) {
                        }

                        Intent intent = new Intent(SplashActivity.this, LoginActivityNew.class);
                        startActivity(intent);
                        finish();
                    }
                });
        System.out.println("HACK: init map: done");


    }
}
