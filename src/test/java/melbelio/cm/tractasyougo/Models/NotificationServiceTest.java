/*
 * Runs the notification and update services' timer tasks by hand and reads what they post through
 * the notification manager. started() sets a service up and cancels its mTimer, read by
 * reflection, so a task runs only when a test calls run(). Tests then poll until the posted titles
 * and texts contain the expected sentence. dashboard() runs first where needed, so the login has
 * stored the fleet and credentials.
 */
package melbelio.cm.tractasyougo.Models;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;

import melbelio.cm.tractasyougo.R;
import melbelio.cm.tractasyougo.TrackHarness;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

import trackserver.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

public class NotificationServiceTest extends TrackHarness {

    /** The service as the dashboard starts it, its timer stopped so that the test runs its tasks itself. */
    static <T extends Service> T started(Class<T> type) throws Exception {
        T service = Robolectric.setupService(type);
        // Cancelling drops every scheduled run, so the periodic tasks cannot post between a test's
        // own calls.
        timer(service).cancel();
        return service;
    }

    /** The timer that the service schedules its tasks on. */
    static Timer timer(Service service) throws Exception {
        // getDeclaredField looks only in the service's own class, so every service passed here
        // must declare mTimer itself.
        Field timer = service.getClass().getDeclaredField("mTimer");
        timer.setAccessible(true);
        return (Timer) timer.get(service);
    }

    /** The texts of the notifications posted now. */
    static String notifications() {
        // Each notification adds three lines: title, text and big text. A missing extra shows as
        // "null", and no notification at all gives the empty string.
        String texts = "";
        for (Notification n : notificationManager().getAllNotifications())
            texts += n.extras.get(Notification.EXTRA_TITLE) + "\n" + n.extras.get(Notification.EXTRA_TEXT) + "\n"
                    + n.extras.get(Notification.EXTRA_BIG_TEXT) + "\n";
        return texts;
    }

    static org.robolectric.shadows.ShadowNotificationManager notificationManager() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void geofenceEventIsNotifiedAndOpensItsMap() throws Exception {
        dashboard();
        // The account's password now holds URL-reserved characters, so notifications come only if
        // the task's request still reaches the account with it.
        reservedPassword();
        started(NotificationService.class).new GeofenceTimerTask().run();
        String posted = until(NotificationServiceTest::notifications, "LT-101-AA est sortie de Port de Douala le ");
        assertContains("LT-101-AA est entrée dans Port de Douala le ", posted);
        // The exit notification is picked by its big text; its content intent is replayed to start
        // the map screen it opens.
        Notification out = null;
        for (Notification n : notificationManager().getAllNotifications())
            if (String.valueOf(n.extras.get(Notification.EXTRA_BIG_TEXT)).contains("sortie"))
                out = n;
        Activity map = Robolectric.buildActivity(melbelio.cm.tractasyougo.GeofenceMapActivity.class,
                shadowOf(out.contentIntent).getSavedIntent()).setup().get();
        assertEquals("LT-101-AA", text(map, R.id.register));
        until(() -> map(map), "Lat:4.05, Lon:9.695");
    }

    @Test
    public void destroyedServiceStopsItsTimer() throws Exception {
        // Timer.schedule throws IllegalStateException on a cancelled Timer, so the assertion shows
        // that destroying the service cancelled its timer.
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create();
        Timer timer = timer(service.get());
        service.destroy();
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            public void run() {}
        }, NotificationService.NOTIFY_INTERVAL));
    }

    @Test
    public void planConsumptionAndComingSuspensionAreNotified() throws Exception {
        dashboard();
        NotificationService service = started(NotificationService.class);
        service.new FlaterateTimerTask().run();
        until(NotificationServiceTest::notifications, "Le véhicule immatriculé LT-404-DD est à 83% de consomation de son forfait.");
        service.new SuspendTimerTask().run();
        until(NotificationServiceTest::notifications, "Le véhicule immatriculé LT-404-DD sera suspendu dans 5 jours.");
    }

    @Test
    public void vehicleSilentForDaysIsNotifiedButNotOneHeardToday() throws Exception {
        dashboard();
        NotificationService service = started(NotificationService.class);
        service.new ReportingTimerTask().run();
        until(NotificationServiceTest::notifications, "Votre véhicule LT-303-CC ne communique pas depuis 2 jour(s)");
        ((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        String fleet = prefs().getString("ma_flotte", "");
        // Cuts the stored fleet JSON after its first object, keeping one vehicle: indexOf finds
        // the boundary before the next register key, and +1 keeps the closing brace.
        prefs().edit().putString("ma_flotte", fleet.substring(0, fleet.indexOf("},{\"register\"") + 1) + "]").commit();
        service.new ReportingTimerTask().run();
        // Nothing is expected this time, so instead of polling the test waits a fixed time for the
        // task's request before checking for no notification.
        Start.settle(1500);
        assertEquals("", notifications());
    }
}
