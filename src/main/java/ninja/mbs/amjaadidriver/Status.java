/*
 * Reads and changes the driver's availability on the server. On create it fetches the current
 * status, checks the matching radio button and caches the status as the boolean "driver_status".
 * Tapping either button posts the new value; on "#s#" the value is stored and the screen closes.
 * Both requests authenticate with auth_access built as user_id, a dash and key.
 */
package ninja.mbs.amjaadidriver;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class Status extends AppCompatActivity {
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);
        sharedPreferences = this.getSharedPreferences("amjaadi_driver_data", Context.MODE_PRIVATE);
        // Called before the listeners are set, and its reply can arrive after the user has already
        // tapped, checking a button then.
        readAvailability();

        findViewById(R.id.available).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Available is sent as -1 and unavailable as 0. The boolean is cached only after
                // the server accepts the change.
                setAvailability(true,-1);
            }
        });

        findViewById(R.id.unavailable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAvailability(false,0);
            }
        });
    }


    public void readAvailability() {
        try {
            Ion.with(getApplicationContext())
                    .load(getString(R.string.url)+

                            "mobile/read_availability")
                    .setBodyParameter("auth_access",""+sharedPreferences.getString("user_id","")+"-"+sharedPreferences.getString("key",""))
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, final String result) {
                            try {
                                // "1" means unavailable, and "2" and "3" both mean available. An
                                // error, "#f#" or any other reply leaves the buttons and the cache
                                // unchanged.
                                if(e==null&&!result.equals("#f#")){
                                if (result.equals("1")) {
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putBoolean("driver_status", false);
                                    editor.commit();
                                    ((RadioButton) findViewById(R.id.unavailable)).setChecked(true);
                                } else if (result.equals("2")) {
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putBoolean("driver_status", true);
                                    editor.commit();
                                    ((RadioButton) findViewById(R.id.available)).setChecked(true);
                                }else if (result.equals("3")) {
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putBoolean("driver_status", true);
                                    editor.commit();
                                    ((RadioButton) findViewById(R.id.available)).setChecked(true);
                                }
                            }} catch (Exception f) {

                            }

                        }
                    });
        } catch (Exception e) {
        }
    }

    public void setAvailability(final boolean value, final int serverValue) {
        try {
            Ion.with(getApplicationContext())
                    .load(getString(R.string.url)+

                            "mobile/set_availability")
                    .setBodyParameter("auth_access",""+sharedPreferences.getString("user_id","")+"-"+sharedPreferences.getString("key",""))
                    .setBodyParameter("value",""+serverValue)
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, final String result) {
                            // Logs "null_" when the request failed.
                            Log.d("availability",result+"_");
                            try {
                                // A null result throws and shows the retry toast. A reply other
                                // than "#s#" keeps the screen open with no message.
                                if (result.equals("#s#")) {
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putBoolean("driver_status", value);
                                    editor.commit();
                                    // finish is reached only on success, so after a failed change
                                    // the screen stays open for another try.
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
