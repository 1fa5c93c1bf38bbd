package melbelio.cm.tractasyougo;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;
import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.TimePickerDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Calendar;
import java.util.Scanner;
import java.util.concurrent.Callable;

import trackserver.Start;
import trackserver.TrackServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in server from its data file for each test, and drives the app as a user does. */
@RunWith(RobolectricTestRunner.class)
public abstract class TrackHarness {
    /**
     * A new server is made for each test.
     */
    protected TrackServer server;

    @Before
    public void startServer() throws Exception {
        // Each test starts from the data file, so passwords or geofences changed by one test never
        // reach the next.
        server = TrackServer.start("stubs/server/data.json");
        // The URL is set before any screen is built.
        System.setProperty("trackasyougo.server", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** What the server answers on the path now. */
    protected String get(String path) throws Exception {
        // Only spaces are encoded here; other reserved characters must come already encoded.
        try (InputStream in = new URL(server.url() + path.replace(" ", "%20")).openStream()) {
            // "\\A" makes the whole body one token; an empty body makes next() throw
            // NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** Gives the customer, on the server and in the app, a password with characters reserved in a URL path. */
    protected void reservedPassword() throws Exception {
        get("entities.customer/updatePasswordUser/690000001/track2026/mot%2Fde%23passe%3F");
        prefs().edit().putString("user_number", "690000001").putString("user_password", "mot/de#passe?").commit();
    }

    protected static SharedPreferences prefs() {
        // The same preferences file the app stores its login, fleet and alarms in; mode 0 is
        // private.
        return RuntimeEnvironment.getApplication().getSharedPreferences("TrackAsYouGO", 0);
    }

    /** The login screen, filled in and sent. */
    protected static LoginActivity logIn(String number, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.ON_number)).setText(number);
        ((TextView) login.findViewById(R.id.ON_password)).setText(password);
        login.findViewById(R.id.ON_Btn).performClick();
        return login;
    }

    /** The dashboard once the customer has logged in, its expired-plan alert put off with PLUS TARD. */
    protected static ServiceActivity dashboard() throws Exception {
        ServiceActivity dashboard = (ServiceActivity) next(logIn("690000001", "track2026"));
        // The expired-plan alert is put off so it never covers the dialog a test waits for.
        until(TrackHarness::dialog, "FORFAIT EXPIRÉ");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        return dashboard;
    }

    /** The next screen the activity opens. */
    protected static Activity next(Activity from) throws Exception {
        // Waits up to 10 seconds for the next screen.
        Activity next = Start.follow(from, 10000);
        assertNotNull("no screen opened from " + from.getClass().getSimpleName(), next);
        return next;
    }

    protected static Activity click(Activity from, int id) throws Exception {
        from.findViewById(id).performClick();
        return next(from);
    }

    /** Clicks the row of a list that shows the text. */
    protected static void choose(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++)
            if (String.valueOf(list.getItemAtPosition(i)).equals(text)) {
                list.performItemClick(null, i, i);
                return;
            }
        throw new AssertionError(text + " is not in the list");
    }

    /** Runs the main looper until the text shows in what the source gives, and gives it. */
    protected static String until(Callable<?> source, String text) throws Exception {
        // Each round advances the main looper by 50 ms and then sleeps 20 ms of real time, so
        // server answers on other threads can arrive within the 10-second limit.
        long deadline = System.currentTimeMillis() + 10000;
        String seen = "";
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            seen = String.valueOf(source.call());
            if (seen.contains(text))
                return seen;
            Thread.sleep(20);
        }
        // On timeout, the last text seen is shown.
        throw new AssertionError("expected \"" + text + "\" in:\n" + seen);
    }

    protected static String texts(View view) {
        return Start.texts(view, "");
    }

    /** What the latest dialog shows. */
    protected static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as showing nothing.
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
    }

    /** What the map stand-in shows: the map type and line count, then each marker. */
    protected static String map(Activity activity) {
        return texts(((MapFragment) activity.getFragmentManager().findFragmentById(R.id.MapView)).getView());
    }

    /** Switches the map type as a user does: a click on the first item shows the second,
     *  a click on that one sets the map to its type, collapses the selector and puts it first. */
    protected static void switchMapType(Activity activity, int selectorId, String title, String type) throws Exception {
        // Child 0 is the current type; child 1 is the other one, hidden until child 0 is clicked.
        ViewGroup selector = (ViewGroup) activity.findViewById(selectorId);
        selector.getChildAt(0).performClick();
        assertTrue(selector.getChildAt(1).isShown());
        assertEquals(title, ((TextView) selector.getChildAt(1)).getText().toString());
        selector.getChildAt(1).performClick();
        until(() -> map(activity), type);
        assertFalse(selector.getChildAt(1).isShown());
        assertEquals(title, ((TextView) selector.getChildAt(0)).getText().toString());
    }

    /** Picks a date then a time in the pickers that the button opens, with OK in each. */
    protected static void pick(View button, Calendar at) throws Exception {
        button.performClick();
        // The time picker opens only after the date picker's OK, so each is waited for in turn.
        until(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog ? "date" : "", "date");
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.date(at.get(Calendar.DAY_OF_MONTH), at.get(Calendar.MONTH), at.get(Calendar.YEAR));
        date.findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE).performClick();
        until(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog ? "time" : "", "time");
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.hour(at.get(Calendar.HOUR_OF_DAY)).minute(at.get(Calendar.MINUTE));
        time.findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE).performClick();
        // Runs what the last OK posted before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Gives the device a GPS fix, then asks the screen's menu for "my position". */
    protected static void locate(Activity screen) {
        LocationManager gps = (LocationManager) screen.getSystemService(Activity.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // The fix is at latitude 4.05, longitude 9.7.
        fix.setLatitude(4.05);
        fix.setLongitude(9.7);
        shadowOf(gps).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // The fix is set before the menu click, so the screen finds it at once.
        shadowOf(screen).clickMenuItem(R.id.action_position);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void assertContains(String text, String in) {
        assertTrue("expected \"" + text + "\" in:\n" + in, in.contains(text));
    }
}
