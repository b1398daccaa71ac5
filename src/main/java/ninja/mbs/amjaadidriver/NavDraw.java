/*
 * Shows the driver's main screen and keeps its trip panel in step with the "amjaadi_driver_data"
 * preferences. A preference change listener and a receiver for the "passenger" and "cancel"
 * broadcasts both go through redraw(), which queues showTrip() on the main-thread handler.
 * showTrip() hides the panel while driver_accepted_trip_sn is 0. Otherwise it fills in the
 * passenger and asks the directions service, through Retrofit, for the pickup-to-dropoff distance
 * and duration, which its callback writes into the panel. onCreate registers both listeners and
 * draws once, and onDestroy unregisters them and drops any queued draw.
 */
package ninja.mbs.amjaadidriver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import ninja.mbs.amjaadidriver.POJO.Example;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

/**
 * Main screen after sign-in: the drawer holds the way to Status; while a trip is accepted the
 * content shows its passenger, the route's distance and duration, and the way to EndOfTrip.
 */
public class NavDraw extends AppCompatActivity {
    public static String driver_note = "";
    SharedPreferences sharedPreferences;
    /**
     * Built while the activity is constructed on the main thread, so the showTrip posts run on
     * that thread, where the views may be touched.
     */
    final Handler handler = new Handler();

    /**
     * Held in one field so that redraw() and onDestroy() remove exactly this pending callback.
     */
    final Runnable showTrip = new Runnable() {
        @Override
        public void run() {
            showTrip();
        }
    };

    /**
     * Kept in a field because SharedPreferences holds its change listeners only weakly, and a
     * listener referenced nowhere else could be collected and stop firing. Every changed key
     * triggers a redraw, whether the panel shows it or not.
     */
    final SharedPreferences.OnSharedPreferenceChangeListener follow = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
            redraw();
        }
    };

    /** "passenger": TripRequest got a trip; "cancel": the passenger dropped the accepted trip. */
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("cancel".equals(intent.getAction())) {
                // commit() notifies follow at once, which queues a redraw; the redraw below then
                // replaces that pending one, so a cancel is drawn once.
                sharedPreferences.edit().putInt("driver_accepted_trip_sn", 0).commit();
            }
            redraw();
        }
    };

    /** One redraw for what lands at once: a commit of several keys, and the broadcast that follows it. */
    void redraw() {
        // Removing before posting keeps at most one showTrip pending. A commit of six keys fires
        // the listener six times but yields one draw and one directions request.
        handler.removeCallbacks(showTrip);
        handler.post(showTrip);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nav_draw);
        sharedPreferences = getSharedPreferences("amjaadi_driver_data", Context.MODE_PRIVATE);

        findViewById(R.id.status).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(NavDraw.this, Status.class));
            }
        });
        findViewById(R.id.end_trip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(NavDraw.this, EndOfTrip.class));
            }
        });

        IntentFilter filter = new IntentFilter("passenger");
        filter.addAction("cancel");
        // Registered from onCreate to onDestroy, not only while visible, so the panel is already
        // current when the driver comes back from Status or EndOfTrip.
        registerReceiver(receiver, filter);
        sharedPreferences.registerOnSharedPreferenceChangeListener(follow);
        // This first draw runs synchronously, so the passenger texts are set before onCreate
        // returns.
        showTrip();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(follow);
        handler.removeCallbacks(showTrip);
        super.onDestroy();
    }

    public void showTrip() {
        // Any nonzero serial counts as an accepted trip. 0, which is also the result when the key
        // is absent, means none and hides the panel.
        boolean accepted = sharedPreferences.getInt("driver_accepted_trip_sn", 0) != 0;
        findViewById(R.id.trip).setVisibility(accepted ? View.VISIBLE : View.GONE);
        if (!accepted) {
            return;
        }
        ((TextView) findViewById(R.id.passenger_fullname)).setText(sharedPreferences.getString("passenger_fullname", ""));
        ((TextView) findViewById(R.id.passenger_phone)).setText(sharedPreferences.getString("passenger_phone", ""));

        // A fresh Retrofit client is built for each draw. Origin and destination are "lat,lng"
        // strings built from the stored coordinates, such as "15.6445,32.4777". The answer comes
        // later, so distance and duration lag behind the passenger texts.
        new Retrofit.Builder()
                .baseUrl(getString(R.string.maps_url))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(RetrofitMaps.class)
                .getDistanceDuration("metric",
                        sharedPreferences.getString("pickup_lat", "") + "," + sharedPreferences.getString("pickup_lng", ""),
                        sharedPreferences.getString("dropoff_lat", "") + "," + sharedPreferences.getString("dropoff_lng", ""),
                        "driving")
                .enqueue(new Callback<Example>() {
                    @Override
                    public void onResponse(Response<Example> response, Retrofit retrofit) {
                        try {
                            // Only the first leg of the first route is shown. An empty route list,
                            // a null body on an error status or a missing field throws here and
                            // leaves the earlier texts in place.
                            Example.Leg leg = response.body().routes.get(0).legs.get(0);
                            ((TextView) findViewById(R.id.distance)).setText(leg.distance.text);
                            ((TextView) findViewById(R.id.duration)).setText(leg.duration.text);
                        } catch (Exception e) {
                            Log.d("directions", "no route");
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // A failed request only logs, so distance and duration keep whatever they
                        // showed before.
                        Log.d("directions", String.valueOf(t));
                    }
                });
    }
}
