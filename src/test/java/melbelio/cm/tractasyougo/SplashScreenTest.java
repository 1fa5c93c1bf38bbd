package melbelio.cm.tractasyougo;

import android.app.Activity;

import melbelio.cm.tractasyougo.Models.UpdateService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
    public void refusedStoredLoginOpensLogin() throws Exception {
        prefs().edit().putString("user_number", "690000001").putString("user_password", "old").commit();
        assertTrue(next(Robolectric.buildActivity(SplashScreen.class).setup().get()) instanceof LoginActivity);
    }
}
