/*
 * Shows an incoming trip offer from the launching intent's extras and gives the driver fifteen
 * seconds to accept or decline it. onCreate fills the views, saves the fare values to the
 * "amjaadi_driver_data" preferences, starts a visible countdown with a matching auto-dismiss, and
 * wires the two buttons. Accepting records "OK" and calls ping_answer, which posts the answer to
 * the server. On a "#s#" reply it stores the accepted trip state, broadcasts a "passenger" intent
 * and calls getPassengerData, which saves the passenger's name, phone, logo and coordinates into
 * the same preferences. Declining only records "NO" locally and closes the screen.
 */
package ninja.mbs.amjaadidriver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import ninja.mbs.amjaadidriver.gson.PassengerInfo;

public class TripRequest extends AppCompatActivity {
    /**
     * Text of the toast shown when the server reply is "#f#" or not recognised.
     */
    public String other = "";
    SharedPreferences sharedPreferences;
    public String processing = "";
    /**
     * Set once Accept is pressed. It freezes the countdown display and stops the 15-second handler
     * from closing the screen while the answer is being sent.
     */
    boolean flag_has_pressed_accept = false;

    /**
     * Double-press state for Back: true for three seconds after a first press, and a second press
     * during that time closes the screen.
     */
    private Boolean exit = false;
    public String exitMessage = "you wish to exit";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_request);

        ((TextView) findViewById(R.id.pickup_address)).setText(getIntent().getStringExtra("pickup_address"));
        ((TextView) findViewById(R.id.dropoff_address)).setText(getIntent().getStringExtra("dropoff_address"));
        ((TextView) findViewById(R.id.dropoff_distance)).setText(getIntent().getStringExtra("distance") + " KM");
        ((TextView) findViewById(R.id.price)).setText(getIntent().getStringExtra("cost"));
        ((TextView) findViewById(R.id.note)).setText(getIntent().getStringExtra("note"));

        // Copies the offer's cost and after_discount extras into the preferences file that the
        // rest of this class also reads and writes. commit writes them synchronously.
        sharedPreferences = getSharedPreferences("amjaadi_driver_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("cost", getIntent().getStringExtra("cost"));
        editor.putString("after_discount", getIntent().getStringExtra("after_discount"));
        editor.commit();

        // Counts down 15 seconds in one-second ticks, and each tick shows the whole seconds left
        // by integer division, so 14999 ms shows "14". Once Accept is pressed the number stops
        // changing. onFinish does nothing, because closing is left to the handler below.
        new CountDownTimer(15000, 1000) {
            @Override
            public void onTick(long l) {
                if (!flag_has_pressed_accept)
                    ((TextView) findViewById(R.id.counter)).setText("" + l / 1000);
            }

            @Override
            public void onFinish() {

            }
        }.start();

        // Dismiss the request automatically if it isn't accepted in time
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Uses the same 15-second span as the countdown. After Accept the screen stays
                // open until ping_answer's callback finishes it.
                if (!flag_has_pressed_accept)
                    finish();
            }
        }, 15000);

        // Decline only records "NO" in preferences and closes. It does not call ping_answer, so
        // this button sends nothing to the server.
        findViewById(R.id.decline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("answer", "NO");
                editor.commit();
                finish();
            }
        });

        findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before the request so the timer and the auto-dismiss leave the screen alone
                // while the server answers.
                flag_has_pressed_accept = true;
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("answer", "OK");
                editor.commit();
                ping_answer("OK");
            }
        });
    }


    /**
     * Posts the answer with the psn extra and an auth_access value built as user_id + "-" + key
     * from preferences; both default to empty, giving "-" when unset. Every path ends in finish():
     * a network error, a thrown exception (including a null result reaching contains), a "#f#"
     * reply or any other reply. Only a "#s#" reply to "OK" first saves the trip state and fetches
     * the passenger data.
     */
    public void ping_answer(final String answer)
    {
        Ion.with(getApplicationContext())
                .load(getString(R.string.url) + "mobile/ping_answer")
                .setBodyParameter("psn", getIntent().getStringExtra("psn"))
                .setBodyParameter("answer", answer)
                .setBodyParameter("auth_access", sharedPreferences.getString("user_id",  "") + "-" + sharedPreferences.getString("key",  ""))
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.d("trip_answer", String.valueOf(result));
                        try {
                            if (e != null) {
                                Log.d("null", "this is a null response\n" + result);
                                finish();
                            }
                            else {
                                // Markers are matched as substrings anywhere in the body, so "#s#"
                                // is checked first and wins if both appear.
                                if (result.contains("#s#"))
                                {
                                    if(answer.equals("OK")) {
                                        // Saves the accepted trip_sn (0 if the extra is absent),
                                        // stage 1 and the status "waiting". The commit must come
                                        // before getPassengerData, which reads
                                        // driver_accepted_trip_sn back from preferences.
                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        editor.putInt("driver_accepted_trip_sn", getIntent().getIntExtra("trip_sn", 0));
                                        editor.putInt("stage_count", 1);
                                        editor.putString("staging", "waiting");
                                        editor.commit();
                                        // The broadcast carries no extras, so the only trip
                                        // details it goes with are the preference values committed
                                        // just above.
                                        Intent intent = new Intent("passenger");
                                        sendBroadcast(intent);
                                        getPassengerData();
                                    }
                                    else
                                        finish();

                                    // Closes the screen right after starting the passenger
                                    // request. That request's callback uses only the application
                                    // context and the preferences field, not the views.
                                    finish();
                                }
                                else if (result.contains("#f#")) {
                                    Toast.makeText(getApplicationContext(), other, Toast.LENGTH_LONG).show();
                                    finish();
                                } else {
                                    Toast.makeText(getApplicationContext(), other, Toast.LENGTH_LONG).show();
                                    finish();
                                }
                            }
                        } catch (Exception e1) {
                            finish();
                        }
                    }
                });
    }

    /**
     * Fetches the passenger for the trip_sn saved by ping_answer and copies the parsed fields into
     * preferences, resetting whilest_trip to false. A network error is only logged, and nothing is
     * stored.
     */
    public void getPassengerData() {
        Ion.with(getApplicationContext())
                .load(getString(R.string.url) + "mobile/trip_passenger_data")
                .setBodyParameter("trip_sn", sharedPreferences.getInt("driver_accepted_trip_sn",  0) + "")
                .setBodyParameter("auth_access", sharedPreferences.getString("user_id",  "") + "-" + sharedPreferences.getString("key",  ""))
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        try {
                            // Logging a null result throws, so the catch logs "null" instead.
                            Log.d("trip_passenger", result);
                        } catch (Exception e1) {
                            Log.d("trip_passenger", "null");
                        }

                        if (e != null)
                            Log.d("null", "this is a null response\n" + result);
                        else {
                            Log.d("atta!!!", "this is a Non-null response!!!\n" + result);
                            Gson gson = new Gson();
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            try {

                                if (sharedPreferences.getString("answer", "").equals("OK")) {

                                }
                                editor = sharedPreferences.edit();
                                // pick_up and drop_off are split as "lat,lng", so "33.51,36.29"
                                // gives "33.51" and "36.29". A value without a comma, a null field
                                // or an unparsable body throws here, and the empty catch swallows
                                // it. Because commit comes last, none of the keys are saved in
                                // that case.
                                PassengerInfo passengerInfo = gson.fromJson(result, PassengerInfo.class);
                                editor.putString("passenger_logo", passengerInfo.logo);
                                editor.putString("passenger_fullname", passengerInfo.fullname);
                                editor.putString("passenger_phone", passengerInfo.phone);
                                editor.putString("pickup_lat", passengerInfo.pick_up.split(",")[0]);
                                editor.putString("pickup_lng", passengerInfo.pick_up.split(",")[1]);
                                editor.putString("dropoff_lat", passengerInfo.drop_off.split(",")[0]);
                                editor.putString("dropoff_lng", passengerInfo.drop_off.split(",")[1]);
                                editor.putBoolean("whilest_trip", false);
                                editor.commit();
                                if (sharedPreferences.getString("answer", "").equals("OK")) {

                                }
                            } catch (Exception e1) {

                            }
                        }
                    }
                });
    }

    @Override
    public void onBackPressed() {
            // The first press shows exitMessage and arms exit. A second press within 3 seconds
            // finishes, and any later press starts the cycle over.
            if (exit) {
                finish();
            } else {
                Toast.makeText(this, exitMessage,
                        Toast.LENGTH_SHORT).show();
                exit = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exit = false;
                    }
                }, 3 * 1000);

            }

    }
}
