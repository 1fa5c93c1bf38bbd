/*
 * Sends the login form through logIn. A good login opens the dashboard and stores the name, the
 * fleet as a JSON array and the geofence alarms in the preferences. An empty password, a wrong
 * one, a disabled account and a stopped server each get their own dialog.
 */
package melbelio.cm.tractasyougo;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LoginActivityTest extends TrackHarness {

    @Test
    public void loginStoresFleetAndNotificationsThenOpensDashboard() throws Exception {
        assertTrue(next(logIn("690000001", "track2026")) instanceof ServiceActivity);
        assertEquals("Jean Mbarga", prefs().getString("username", ""));
        assertEquals("Mbarga", prefs().getString("lastname", ""));
        // ma_flotte holds the fleet as JSON text, four vehicles for this account.
        assertEquals(4, new org.json.JSONArray(prefs().getString("ma_flotte", "")).length());
        assertContains("Port de Douala@OUT", prefs().getString("geofence_alrm2", ""));
    }

    @Test
    public void refusalsEachGetTheirDialog() throws Exception {
        logIn("690000001", "");
        until(TrackHarness::dialog, "Veuillez définir vos paramètres de connexion");
        logIn("690000001", "wrong");
        until(TrackHarness::dialog, "Vos paramètres de connexion sont incorrects!!");
        logIn("690000002", "track2026");
        until(TrackHarness::dialog, "Votre compte a été désactivé");
        // With no server, the refusal is an unknown error, not a connection message.
        server.stop();
        logIn("690000001", "track2026");
        until(TrackHarness::dialog, "ERREUR INCONNUE");
    }

    @Test
    public void accountButtonTellsHowToGetAnAccount() throws Exception {
        Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(R.id.account_btn).performClick();
        until(TrackHarness::dialog, "Comment avoir un compte ?");
    }
}
