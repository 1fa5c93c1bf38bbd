/*
 * Checks the dashboard reached after login: the fleet on the map, the expired-plan alert, the
 * counters, the started notification service, the buttons that open each screen or dial a number,
 * the account state dialog, the password change, and "my position" with GPS off and on. Most tests
 * start from dashboard(), which has already dismissed the expired-plan alert; the first test logs
 * in itself to keep that alert open.
 */
package melbelio.cm.tractasyougo;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import melbelio.cm.tractasyougo.Models.NotificationService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServiceActivityTest extends TrackHarness {

    @Test
    public void dashboardShowsFleetOnMapAndExpiredPlans() throws Exception {
        ServiceActivity dashboard = (ServiceActivity) next(logIn("690000001", "track2026"));
        // Markers show the register, then the place; LT-202-BB is absent from the map and named in
        // the alert.
        String map = until(() -> map(dashboard), "LT-303-CC\nBassa");
        assertContains("LT-101-AA\nAkwa Nord", map);
        assertFalse(map.contains("LT-202-BB"));
        String alert = until(TrackHarness::dialog, "FORFAIT EXPIRÉ");
        assertContains("LT-202-BB", alert);
        assertFalse(alert.contains("LT-404-DD"));
        assertEquals("Mbarga", text(dashboard, R.id.phone));
        assertEquals(":4", text(dashboard, R.id.nb_vehicule));
        until(() -> text(dashboard, R.id.nb_notif), "2");
        assertEquals(NotificationService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The alert's positive button leads to the payment screen.
        assertTrue(next(dashboard) instanceof PaymentActivity);
    }

    @Test
    public void buttonsOpenTheirScreens() throws Exception {
        ServiceActivity dashboard = dashboard();
        // The two arrays pair by index: each button must open the screen at the same position, so
        // two buttons share MaFlotteActivity and two share StatusActivity.
        int[] buttons = {R.id.positionBtn, R.id.lyt_trajet, R.id.geofenceBtn, R.id.reportBtn, R.id.lyt_histo, R.id.souscriptionBtn};
        Class<?>[] screens = {MaFlotteActivity.class, MaFlotteActivity.class, GeofenceActivity.class, StatusActivity.class,
                StatusActivity.class, PaymentActivity.class};
        for (int i = 0; i < buttons.length; i++)
            assertEquals(screens[i], click(dashboard, buttons[i]).getClass());
        // The contact entry starts a dial intent, not a screen, so it is read from the started
        // activities directly.
        dashboard.findViewById(R.id.lyt_contact).performClick();
        Intent dial = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:600000000", dial.getDataString());
        assertTrue(click(dashboard, R.id.lyt_deconnect) instanceof LoginActivity);
        // Logging out returns to login and stores an empty password; the default "x" shows that
        // the key is still present.
        assertEquals("", prefs().getString("user_password", "x"));
    }

    @Test
    public void accountStateListsEachPlan() throws Exception {
        ServiceActivity dashboard = dashboard();
        dashboard.findViewById(R.id.lyt_statut).performClick();
        // The dialog's rows are laid out on each poll, so its text includes them once they load.
        String account = until(() -> {
            ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_expire);
            shadowOf(list).populateItems();
            return dialog();
        }, "LT-202-BB");
        assertContains("Jean Mbarga\n4\n", account);
        assertContains("Forfait Mensuel\n", account);
        assertContains("Expiré", account);
        // At least one date shows as year-month-day, T, then hours:minutes:seconds, ending its
        // line.
        assertTrue(account.matches("(?s).*\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\n.*"));
        ShadowDialog.getLatestDialog().findViewById(R.id.buy_now).performClick();
        assertTrue(next(dashboard) instanceof PaymentActivity);
    }

    @Test
    public void passwordChangeIsCheckedThenStored() throws Exception {
        ServiceActivity dashboard = dashboard();
        dashboard.findViewById(R.id.lyt_reset_pwd).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.old_pwd)).setText("track2026");
        ((TextView) dialog.findViewById(R.id.new_pwd)).setText("neuf/2027#");
        ((TextView) dialog.findViewById(R.id.new_pwd_confirm)).setText("neuf2028");
        // Only the confirmation differs here, so its message shows.
        dialog.findViewById(R.id.change_pwd).performClick();
        assertEquals("Veuillez bien confirmer votre mot de passe !!", ((TextView) dialog.findViewById(R.id.label_msg)).getText());
        ((TextView) dialog.findViewById(R.id.new_pwd_confirm)).setText("neuf/2027#");
        ((TextView) dialog.findViewById(R.id.old_pwd)).setText("track2025");
        // Now only the old password is wrong.
        dialog.findViewById(R.id.change_pwd).performClick();
        assertEquals("Ancien mot de passe incorrect", ((TextView) dialog.findViewById(R.id.label_msg)).getText());
        ((TextView) dialog.findViewById(R.id.old_pwd)).setText("track2026");
        dialog.findViewById(R.id.change_pwd).performClick();
        until(() -> ((TextView) dialog.findViewById(R.id.label_msg)).getText(), "Mise à jour réussite");
        assertEquals("neuf/2027#", prefs().getString("user_password", ""));
        // The new password goes in a request path, where / and # become %2F and %23, and the
        // server accepts it.
        assertContains("LT-101-AA", get("entities.customer/myVehiclesList/690000001/neuf%2F2027%23"));
    }

    @Test
    public void myPositionNeedsGpsThenAFix() throws Exception {
        ServiceActivity dashboard = dashboard();
        LocationManager gps = (LocationManager) dashboard.getSystemService(Activity.LOCATION_SERVICE);
        // With GPS disabled, the menu entry opens the location settings instead of searching.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(dashboard).clickMenuItem(R.id.action_position);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(dashboard).getNextStartedActivity().getAction());
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(dashboard).clickMenuItem(R.id.action_position);
        assertEquals("Recherche de votre position...", ShadowToast.getTextOfLatestToast());
        locate(dashboard);
        until(() -> map(dashboard), "Ma Position");
    }
}
