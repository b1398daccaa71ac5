/*
 * Drives the app's activities and messaging service under Robolectric against the local Backend
 * server, whose data setUp reloads before each test so that no test sees another's changes. Tests
 * seed the "amjaadi_driver_data" preferences through signedIn, build activities and click their
 * views. They then poll with await, which pumps the main looper while HTTP answers arrive off it.
 * next() checks which activity a screen started, and push() hands an FCM payload to the service
 * and returns the notification it posted. The assertions cover both the screens and the server's
 * in-memory users, trips and SMS list.
 */
package ninja.mbs.amjaadidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;

import backend.Backend;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DriverAppTest {
    /**
     * Must be a driver's phone in the loaded data. signInByPhoneAndSmsCode expects it to come back
     * as user "7", gui "C", named "Ahmed Ali".
     */
    static final String PHONE = "+249912345678";
    Backend backend;
    Application app;
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // fresh() starts the server once per JVM and on every later call reloads its data,
        // emptying the sms list and restoring users and trips.
        backend = Backend.fresh();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("amjaadi_driver_data", Context.MODE_PRIVATE);
    }

    /** Signed in as driver 7 of the stand-in's data, with trip 103 of that driver accepted when trip is true. */
    void signedIn(boolean trip) {
        // commit() writes synchronously, so every value is in place before the activity under test
        // reads it. Trip 103, its passenger and its coordinates are the ones the later assertions
        // expect.
        prefs.edit().putString("phone", PHONE).putString("user_id", "7").putString("key", "k7a1").putString("gui", "C")
                .putInt("driver_accepted_trip_sn", trip ? 103 : 0).putString("passenger_fullname", "Hamid Osman")
                .putString("passenger_phone", "+249900000022").putString("pickup_lat", "15.6445").putString("pickup_lng", "32.4777")
                .putString("dropoff_lat", "15.5007").putString("dropoff_lng", "32.5599").putString("after_discount", "1350.0").commit();
    }

    /**
     * Polls at most 200 times, idling the main looper and then sleeping 25 ms, which gives about 5
     * s before "timed out". The sleep lets replies from other threads post back before the next
     * idle.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 200);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    static Intent next(Activity from, Class<?> expected) throws InterruptedException {
        // A one-element array because the lambda may only capture effectively final locals, yet
        // must hand the started intent back out.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each start is seen by one call
        // only.
        await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startWithoutStoredKeyOpensRegister() throws Exception {
        // setup() runs create, start and resume; with no stored key the test expects Register to
        // be started.
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        next(landing, Register.class);
    }

    @Test
    public void startWithKnownKeyOpensNavDrawOrTellsWhyNot() throws Exception {
        signedIn(false);
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        next(landing, NavDraw.class);
        assertTrue(landing.isFinishing());

        // The same stored user turned into gui "P" must be refused as a non-driver.
        prefs.edit().putString("gui", "P").commit();
        LandingActivity passenger = Robolectric.buildActivity(LandingActivity.class).setup().get();
        next(passenger, Register.class);
        assertEquals(app.getString(R.string.not_driver), ShadowToast.getTextOfLatestToast());

        // The server's connection call answers "#update#" whenever version_code differs from this
        // value. The test expects the landing screen to finish without starting anything and to
        // show the update toast.
        backend.version = "Android2.0.0";
        LandingActivity old = Robolectric.buildActivity(LandingActivity.class).setup().get();
        await(old::isFinishing);
        assertNull(shadowOf(old).getNextStartedActivity());
        assertEquals("يرجى تحديث التطبيق إلى آخر إصدار", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signInByPhoneAndSmsCode() throws Exception {
        // Registers Firebase's init provider so that Firebase is initialised before Register is
        // built.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "ninja.mbs.amjaadidriver.firebaseinitprovider");
        Register register = Robolectric.buildActivity(Register.class).setup().get();
        ((TextView) register.findViewById(R.id.phone)).setText(PHONE);
        register.findViewById(R.id.send).performClick();
        await(() -> text(register, R.id.display).equals("ادخل الرمز"));
        assertEquals(1, backend.sms.size());
        // The server stores each SMS as "SMS to <phone>: <text>", so the code is whatever follows
        // that prefix for PHONE.
        String code = backend.sms.get(0).substring(("SMS to " + PHONE + ": ").length());
        assertTrue(code.matches("\\d{4}"));

        ((TextView) register.findViewById(R.id.phone)).setText(code.equals("0000") ? "0001" : "0000");
        register.findViewById(R.id.send).performClick();
        // Asserted without await, so the wrong code must be rejected within the click itself.
        assertEquals("الرمز خاطئ", ShadowToast.getTextOfLatestToast());

        ((TextView) register.findViewById(R.id.phone)).setText(code);
        register.findViewById(R.id.send).performClick();
        next(register, NavDraw.class);
        assertEquals(PHONE, prefs.getString("phone", ""));
        assertEquals("7", prefs.getString("user_id", ""));
        // The server hands out a new random key on every registration, so the stored key is
        // compared with the server's current one.
        assertEquals(backend.users.get(PHONE).key, prefs.getString("key", ""));
        assertEquals("C", prefs.getString("gui", ""));
        assertEquals("Ahmed Ali", prefs.getString("fullname", ""));
    }

    @Test
    public void mainScreenShowsTheAcceptedTripUntilCancelled() throws Exception {
        signedIn(true);
        NavDraw nav = Robolectric.buildActivity(NavDraw.class).setup().get();
        // Readable at once because NavDraw's first draw runs inside onCreate; the route texts
        // arrive later over HTTP.
        assertEquals("Hamid Osman", text(nav, R.id.passenger_fullname));
        await(() -> !text(nav, R.id.duration).isEmpty());
        // The server's straight-line distance between the signedIn points: about 16.0 km
        // north-south and 8.8 km east-west, giving sqrt(16.0² + 8.8²) ≈ 18.3 km.
        assertEquals("18.3 km", text(nav, R.id.distance));
        assertEquals("37 min", text(nav, R.id.duration));

        // NavDraw's receiver resets the accepted trip to 0 and redraws, which hides the panel.
        app.sendBroadcast(new Intent("cancel"));
        await(() -> nav.findViewById(R.id.trip).getVisibility() == View.GONE);
        // Default -1 so that a missing key fails the check instead of passing as 0.
        assertEquals(0, prefs.getInt("driver_accepted_trip_sn", -1));
    }

    @Test
    public void availabilityFromMainScreen() throws Exception {
        signedIn(false);
        NavDraw nav = Robolectric.buildActivity(NavDraw.class).setup().get();
        assertEquals(View.GONE, nav.findViewById(R.id.trip).getVisibility());
        nav.findViewById(R.id.status).performClick();
        // Status is built from the very intent NavDraw started.
        Status status = Robolectric.buildActivity(Status.class, next(nav, Status.class)).setup().get();
        await(() -> ((RadioButton) status.findViewById(R.id.available)).isChecked());

        status.findViewById(R.id.unavailable).performClick();
        await(status::isFinishing);
        // The server stores 1 for the value "0" and 2 for "-1", so this checks that "unavailable"
        // sent "0".
        assertEquals(1, backend.users.get(PHONE).availability);
        assertFalse(prefs.getBoolean("driver_status", true));
    }

    @Test
    public void endOfTripFromMainScreenSendsTheNote() throws Exception {
        signedIn(true);
        NavDraw nav = Robolectric.buildActivity(NavDraw.class).setup().get();
        nav.findViewById(R.id.end_trip).performClick();
        EndOfTrip end = Robolectric.buildActivity(EndOfTrip.class, next(nav, EndOfTrip.class)).setup().get();
        // The cost shows the after_discount string that signedIn stored.
        assertEquals("1350.0", text(end, R.id.cost));
        ((TextView) end.findViewById(R.id.driver_note)).setText("polite passenger");
        end.findViewById(R.id.okay).performClick();
        await(() -> prefs.getInt("driver_accepted_trip_sn", -1) == 0);
        // The server keeps the note on trip 103, the trip that signedIn marked as accepted.
        assertEquals("polite passenger", backend.trips.get("103").note);
        // The NavDraw left open behind EndOfTrip must notice the reset and hide its panel.
        await(() -> nav.findViewById(R.id.trip).getVisibility() == View.GONE);
    }

    /** The stand-in's ping 501 (trip 101), or 502 (trip 102, already taken), pushed as Firebase delivers it. */
    static Intent pushedTripRequest(String psn, String tripSn) {
        // after_discount is sent as the JSON number 1350, and pushMessagesNotifyAndBroadcast
        // expects it back as the extra "1350.0".
        return shadowOf(push("{\"code\":\"TRIP_PING\",\"psn\":" + psn + ",\"trip_sn\":" + tripSn
                + ",\"pick_up_address\":\"Souq Arabi\",\"drop_off_address\":\"Bahri\",\"distance\":12.5,\"cost\":1500,\"after_discount\":1350}")
                .contentIntent).getSavedIntent();
    }

    /** The notification that the app's messaging service posts for a push with this fcm_data. */
    static Notification push(String fcmData) {
        Bundle data = new Bundle();
        data.putString("fcm_data", fcmData);
        // Calls onMessageReceived directly on a newly created service with the payload under
        // "fcm_data".
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        // Every push here is read back under notification id 111, so each one replaces the one
        // before.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(111);
    }

    @Test
    public void pushMessagesNotifyAndBroadcast() {
        Intent trip = pushedTripRequest("501", "101");
        assertEquals(TripRequest.class.getName(), trip.getComponent().getClassName());
        assertEquals("501", trip.getStringExtra("psn"));
        assertEquals(101, trip.getIntExtra("trip_sn", 0));
        assertEquals("Souq Arabi", trip.getStringExtra("pickup_address"));
        assertEquals("1350.0", trip.getStringExtra("after_discount"));
        assertEquals("502", pushedTripRequest("502", "102").getStringExtra("psn"));

        assertEquals("Trip cancel", shadowOf(push("{\"code\":\"CANCEL_TRIP_EVENT\"}")).getContentTitle().toString());
        // The first broadcast this test's application has seen; the trip pings before it are
        // expected to send none.
        Intent cancel = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("cancel", cancel.getAction());
        assertEquals("CANCEL_TRIP_EVENT", cancel.getStringExtra("fcm_code"));
    }

    @Test
    public void newPushTokenIsStored() {
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-1");
        assertEquals("token-1", prefs.getString("fb_token", ""));
    }

    @Test
    public void acceptedTripRequestReachesTheMainScreen() throws Exception {
        signedIn(false);
        NavDraw nav = Robolectric.buildActivity(NavDraw.class).setup().get();
        // The request screen is built from the intent saved in the notification, as tapping it
        // would start it.
        TripRequest request = Robolectric.buildActivity(TripRequest.class, pushedTripRequest("501", "101")).setup().get();
        assertEquals("Souq Arabi", text(request, R.id.pickup_address));
        request.findViewById(R.id.accept).performClick();
        await(request::isFinishing);
        // "Sara Musa" reaches the open NavDraw only through the preferences written on accept,
        // which shows the panel followed the change.
        await(() -> text(nav, R.id.passenger_fullname).equals("Sara Musa"));
        assertEquals(101, prefs.getInt("driver_accepted_trip_sn", 0));
        assertEquals("+249900000021", prefs.getString("passenger_phone", ""));
        assertEquals("15.6031", prefs.getString("dropoff_lat", ""));
        // The server's ping_answer with "OK" gives the trip to the answering driver's id, here
        // "7".
        assertEquals("7", backend.trips.get("101").driver);
        await(() -> !text(nav, R.id.distance).isEmpty());
    }

    @Test
    public void takenDeclinedOrUnansweredTripRequestsCloseWithoutATrip() throws Exception {
        signedIn(false);
        TripRequest taken = Robolectric.buildActivity(TripRequest.class, pushedTripRequest("502", "102")).setup().get();
        // Trip 102 already has a driver, so the server answers "#f#"; the screen must still finish
        // and store no trip.
        taken.findViewById(R.id.accept).performClick();
        await(taken::isFinishing);
        assertEquals(0, prefs.getInt("driver_accepted_trip_sn", 0));

        TripRequest declined = Robolectric.buildActivity(TripRequest.class, pushedTripRequest("501", "101")).setup().get();
        declined.findViewById(R.id.decline).performClick();
        assertTrue(declined.isFinishing());
        assertEquals("NO", prefs.getString("answer", ""));
        // Only an "OK" answer sets the driver on the server, so a decline leaves trip 101 at "0".
        assertEquals("0", backend.trips.get("101").driver);

        TripRequest unanswered = Robolectric.buildActivity(TripRequest.class, pushedTripRequest("501", "101")).setup().get();
        // idleFor advances the looper's clock, so these two steps check that an unanswered request
        // closes after more than 14 s and by 15 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertFalse(unanswered.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(unanswered.isFinishing());
    }
}
