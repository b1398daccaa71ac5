/*
 * Shows the end-of-trip screen: the fare comes from the "after_discount" preference, and the note
 * field is prefilled from NavDraw's static driver_note. Pressing okay stores "appear" as
 * "positive", posts the note with the accepted trip serial to the server, and closes the screen.
 * The server reply decides whether the stored trip serial is reset to 0. Two back presses within
 * three seconds exit.
 */
package ninja.mbs.amjaadidriver;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class EndOfTrip extends AppCompatActivity {

    /**
     * The first back press sets this, and it is cleared three seconds later; a second press while
     * it is true finishes the activity.
     */
    private Boolean exit = false;
    public String exitMessage = "you wish to exit";
    SharedPreferences sharedPreferences;
    public EditText driver_note;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_end_of_trip);
        // The other screens use the same preferences file, so the trip serial, user id and key
        // written there are read here.
        sharedPreferences = this.getSharedPreferences("amjaadi_driver_data", Context.MODE_PRIVATE);

        driver_note = findViewById(R.id.driver_note);
        driver_note.setText(NavDraw.driver_note);


        TextView cost = findViewById(R.id.cost);
        cost.setText(sharedPreferences.getString("after_discount",""));

        findViewById(R.id.okay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("appear","positive");
                // commit writes synchronously, so the value is stored before the request starts
                // and the activity finishes.
                editor.commit();
                driversNote(EndOfTrip.this);
                // Runs right after the request is queued, without waiting for the reply; the
                // callback still runs later.
                finish();
            }
        });

    }

    @Override
    public void onBackPressed() {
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

    public void driversNote(final Activity activity) {
        try {
            // Sends trip_sn (0 when none is stored), the note text, and auth_access built as
            // user_id, a dash and key, e.g. "12-k9".
            Ion.with(getApplicationContext())
                    .load(getString(R.string.url)+

                            "mobile/send_driver_note")
                    .setBodyParameter("trip_sn", ""+sharedPreferences.getInt("driver_accepted_trip_sn",0))
                    .setBodyParameter("driver_note", ""+driver_note.getText().toString())
                    .setBodyParameter("auth_access",""+sharedPreferences.getString("user_id","")+"-"+sharedPreferences.getString("key",""))
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, final String result) {
                            try {
                                // Both "#s#" and "#f#" reset the trip serial to 0, and only "#f#"
                                // also calls finish. A failed request gives a null result, which
                                // throws here and reaches the toast.
                                if (result.contains("#s#")) {
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putInt("driver_accepted_trip_sn", 0);
                                    editor.commit();
                                } else if (result.contains("#f#")) {
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putInt("driver_accepted_trip_sn", 0);
                                    editor.commit();
                                    finish();
                                }

                            } catch (Exception f) {
                                Toast.makeText(getApplicationContext(), R.string.try_again, Toast.LENGTH_LONG).show();
                            }

                        }
                    });
        } catch (Exception e) {
        }
    }
}
