/*
 * Receives Firebase messages and token updates for the driver app. A new token is saved through
 * LandingActivity's static preferences. Each message carries a JSON string under "fcm_data", which
 * Gson parses into FcmData. Code "TRIP_PING" posts a trip-request notification that opens
 * TripRequest with the trip details. "CANCEL_TRIP_EVENT" posts a cancel notification and
 * broadcasts the "cancel" action. Both notifications use id 111, so a newer one replaces the one
 * on screen.
 */
package ninja.mbs.amjaadidriver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import ninja.mbs.amjaadidriver.gson.FcmData;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";
    private Gson gson =new Gson();
    FcmData fcmData;
    NavDraw navDraw = new NavDraw();

    @Override
    public void onNewToken(String token) {
        // The service can run before any activity has started, so the static preferences field is
        // set here before firebase_token uses it.
        LandingActivity.sharedPreferences = getSharedPreferences("amjaadi_driver_data", Context.MODE_PRIVATE);
        LandingActivity.firebase_token(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Throws if the message has no "fcm_data" entry; codes other than the two below are parsed
        // and then ignored.
        fcmData = gson.fromJson(remoteMessage.getData().get("fcm_data").toString(), FcmData.class);
        Log.d(TAG, "fcm_data" + remoteMessage.getData().get("fcm_data").toString());
        if(fcmData.code.equals("TRIP_PING")){
            sendNotification(fcmData);
        }
        else if(fcmData.code.equals("CANCEL_TRIP_EVENT")){
            Log.d(TAG, "fcm_data" + fcmData.code);
            displayNotification("Trip cancel", "the current trip've been cancelled");
            Intent intent = new Intent("cancel");
            intent.putExtra("fcm_code", fcmData.code);
            // Receivers registered for the "cancel" action get the code in the "fcm_code" extra.
            sendBroadcast(intent);
        }

    }

    public String[] noti;
    private void displayNotification(String title, String message) {
        try {
            Intent intent = new Intent(this, LandingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_ONE_SHOT allows the pending intent to be used once; tapping it opens
            // LandingActivity, which checks the session again.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 , intent, PendingIntent.FLAG_ONE_SHOT);

            // The sound is the bundled raw "bell" resource, addressed by package name and resource
            // id.
            Uri defaultSoundUri= Uri.parse("android.resource://ninja.mbs.amjaadidriver/"+R.raw.bell);
            NotificationCompat.Builder notificationBuilder =  new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.amjaadi)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Any failure while building or posting the notification is swallowed.
            notificationManager.notify(111, notificationBuilder.build());
        } catch (Exception g) { }
    }

    private void sendNotification(FcmData fcmData) {
        Intent intent = new Intent(this, TripRequest.class);
        // psn, distance, cost and after_discount are turned into strings by joining with "", so
        // TripRequest gets them as String extras; the other fields are passed as their own types.
        intent.putExtra("psn", "" + fcmData.psn);
        intent.putExtra("trip_sn", fcmData.trip_sn);
        intent.putExtra("pickup", fcmData.pick_up);
        intent.putExtra("dropoff", fcmData.drop_off);
        intent.putExtra("dropoff_address", fcmData.drop_off_address);
        intent.putExtra("pickup_address",fcmData.pick_up_address);
        intent.putExtra("distance",""+fcmData.distance);
        intent.putExtra("cost",""+fcmData.cost);
        intent.putExtra("after_discount",""+fcmData.after_discount);
        intent.putExtra("note",fcmData.note);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with request code
        // 0, so a new trip ping does not open with the previous trip's details.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 , intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =  new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.amjaadi)
                .setContentTitle("طلب رحلة")
                .setContentText("المسافة: "+ fcmData.distance + " كم, "+ "السعر: "+ fcmData.cost + " SDG")
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(111, notificationBuilder.build());
    }
}
