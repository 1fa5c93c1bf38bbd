/*
 * Starts the splash screen with and without stored credentials. With none, it opens login and
 * starts the update service. With stored ones, it stores the fleet and geofence alarms and opens
 * the dashboard. A wrong password, the second test account, or a server that stops between two
 * requests each send the user back to login. A password with URL-reserved characters must reach
 * the dashboard, the states, the journey and the geofence screens.
 */
package melbelio.cm.tractasyougo;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;

import melbelio.cm.tractasyougo.Models.UpdateService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashScreenTest extends TrackHarness {

    @Test
    public void withoutStoredLoginOpensLoginAndStartsUpdateCheck() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertTrue(next(splash) instanceof LoginActivity);
        assertEquals(UpdateService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void storedLoginFetchesFleetThenOpensDashboard() throws Exception {
        dashboard();
        assertContains("LT-303-CC", prefs().getString("ma_flotte", ""));
        assertContains("Port de Douala@IN", prefs().getString("geofence_alrm2", ""));
    }

    @Test
    public void storedLoginRefusedWithoutVehicleOrWithoutNotificationsOpensLogin() throws Exception {
        prefs().edit().putString("user_number", "690000001").putString("user_password", "old").commit();
        assertTrue(next(Robolectric.buildActivity(SplashScreen.class).setup().get()) instanceof LoginActivity);
        prefs().edit().putString("user_number", "690000002").putString("user_password", "track2026").commit();
        assertTrue(next(Robolectric.buildActivity(SplashScreen.class).setup().get()) instanceof LoginActivity);
        prefs().edit().putString("user_number", "690000001").commit();
        // the requests wait here, so that the server stops once the vehicles are answered
        List<Runnable> requests = new ArrayList<>();
        // AsyncTask work is queued instead of run, so the test decides when each request runs.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Idling the main looper delivers the first result, after which a second request is
        // queued.
        requests.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
        // The second request meets the stopped server and fails, which must still lead to login.
        requests.remove(0).run();
        assertTrue(next(splash) instanceof LoginActivity);
    }

    @Test
    public void storedPasswordWithReservedCharactersReachesEachScreen() throws Exception {
        reservedPassword();
        Activity dashboard = next(Robolectric.buildActivity(SplashScreen.class).setup().get());
        until(() -> map(dashboard), "LT-303-CC\nBassa");
        ListView states = (ListView) click(dashboard, R.id.reportBtn).findViewById(R.id.listView);
        // The list reaches four rows only if the request made with the reserved-character password
        // was accepted.
        until(() -> states.getCount(), "4");
        Activity fleet = click(dashboard, R.id.trajetBtn);
        choose((ListView) fleet.findViewById(R.id.listView), "LT-101-AA");
        Activity journey = next(fleet);
        until(() -> map(journey), "HYBRID 7 line(s)");
        Activity geofences = click(dashboard, R.id.geofenceBtn);
        until(() -> texts(geofences.findViewById(R.id.expanding_list_main)), "Port de Douala");
    }
}
