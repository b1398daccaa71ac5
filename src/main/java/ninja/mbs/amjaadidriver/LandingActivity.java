/*
 * Splash screen that decides where the app starts. It asks for location and network-state
 * permissions, then a background thread waits 1.5 seconds and checks for a stored key. Without a
 * key it opens Register; with one it runs a connection check on the UI thread. The check sends
 * phone, key, Firebase token and a version string. On "#s#" a "C" account opens NavDraw,
 * "#update#" shows an update message and closes, and a network error shows a retry toast and
 * closes. The static preferences and firebase_token let the messaging service store a new token
 * through this class.
 */
package ninja.mbs.amjaadidriver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

public class LandingActivity extends AppCompatActivity {
    Thread LandingActivityThread;

    /**
     * Static so that firebase_token can be called without an instance; sharedPreferences must be
     * assigned before that call, and both onCreate and the messaging service assign it.
     */
    static SharedPreferences.Editor edit;
    static SharedPreferences sharedPreferences;
    ProgressBar progressBar;
    String update = "يرجى تحديث التطبيق إلى آخر إصدار";

    /**
     * Stores the token under "fb_token". apply writes in the background, and the call throws if
     * sharedPreferences has not been set yet.
     */
    public static void firebase_token(String fb) {
        Log.d("enter_fb","45j23bk6kh346vh53j345hk63l5436hkl");
        edit = sharedPreferences.edit();
        edit.putString("fb_token", fb);
        Log.d("Firebase_Token", fb);
        edit.apply();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Assigned before the thread starts, because StartAnimations and firebase_token both read
        // this static field.
        sharedPreferences = this.getSharedPreferences("amjaadi_driver_data", Context.MODE_PRIVATE);
        setContentView(R.layout.activity_landing);



        progressBar = findViewById(R.id.progressBar3);




        // Both callbacks are empty, so startup goes on whether the permissions are granted or
        // denied.
        PermissionListener permissionlistener = new PermissionListener() {

            @Override
            public void onPermissionGranted() {

            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {

            }

        };

        new TedPermission(this)
                .setPermissionListener(permissionlistener)
                .setDeniedMessage("If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
                .setPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,android.Manifest.permission.ACCESS_COARSE_LOCATION,android.Manifest.permission.ACCESS_NETWORK_STATE)
                .check();


        // Starts right after the permission check begins, without waiting for its result.
        StartAnimations();

    }

    private void StartAnimations() {

        LandingActivityThread = new Thread() {
            public void run() {
                try {
                    int waited = 0;
                    // Sleeps in 100 ms steps; 15 steps give the 1500 ms delay.
                    while (waited < 1500) {
                        sleep(100);
                        waited += 100;
                    }
                        // An empty or missing key means the device has not completed registration.
                        if (!sharedPreferences.getString("key","").equals("")){
                            // check_connection changes the progress bar, so it is posted to the UI
                            // thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    check_connection();
                                }
                            });}
                        else {
                            // In this branch startActivity and finish are called straight from the
                            // worker thread.
                            Intent mainIntent = new Intent(getApplicationContext(), Register.class);
                            startActivity(mainIntent);
                            finish();
                        }
                } catch (InterruptedException e) {
                }

            }
        };
        LandingActivityThread.start();
    }


    /**
     * The same double-press exit as the other screens: one press arms it, and it is cleared after
     * 3000 ms.
     */
    public boolean exit = false;

    @Override
    public void onBackPressed() {
        if (exit) {
            finish();
        } else {
            Toast.makeText(this, "you wish to exit",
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




    public void check_connection() {
        progressBar.setVisibility(View.VISIBLE);
        // Ion runs the request in the background and then calls the callback. version_code is a
        // fixed string, and the "#update#" reply is handled below.
        Ion.with(getApplicationContext())
                .load(getString(R.string.url) +
                "mobile/connection")

                .setBodyParameter("phone", sharedPreferences.getString("phone", ""))
                .setBodyParameter("key", sharedPreferences.getString("key", ""))
                .setBodyParameter("fcm", sharedPreferences.getString("fb_token", ""))
                .setBodyParameter("version_code","Android1.1.4")
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, final String result) {
                        // result is null when the request fails, so this logs "null_".
                        Log.d("connetion",result+"_");
                        progressBar.setVisibility(View.GONE);
                        if (e == null) {
                            try {
                                // A "PHPSESSID" reply sends the same request again, with no limit
                                // on repeats. A reply that matches none of these cases leaves the
                                // screen open with the progress bar hidden.
                                if (result.equals("PHPSESSID")) {
                                    check_connection();
                                } else if (result.equals("#s#")) {
                                    // This condition amounts to gui equal to "C". Any other value,
                                    // including empty, shows not_driver and sends the user to
                                    // Register.
                                    if (!sharedPreferences.getString("gui", "").equals("P")
                                            && sharedPreferences.getString("gui", "").equals("C")) {
                                        startActivity(new Intent(LandingActivity.this,NavDraw.class));
                                        finish();
                                    } else {
                                        Toast.makeText(LandingActivity.this, R.string.not_driver, Toast.LENGTH_LONG).show();
                                        startActivity(new Intent(LandingActivity.this, Register.class));
                                        finish();
                                    }

                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                        }
                                    }, 2 * 1000);
                                } else if (result.equals("#update#")) {
                                    Toast.makeText(LandingActivity.this, update, Toast.LENGTH_LONG).show();
                                    finish();
                                }
                            } catch (Exception f) {
                            }
                        } else {
                            Toast.makeText(LandingActivity.this, R.string.try_again, Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }
                });
    }

}
