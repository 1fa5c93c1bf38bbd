/*
 * Runs the update task once, its timer cancelled, and waits for the notification saying the
 * installed version is behind the one the server offers.
 */
package melbelio.cm.tractasyougo.Models;

import melbelio.cm.tractasyougo.TrackHarness;

import org.junit.Test;

import static melbelio.cm.tractasyougo.Models.NotificationServiceTest.notifications;
import static melbelio.cm.tractasyougo.Models.NotificationServiceTest.started;

public class UpdateServiceTest extends TrackHarness {

    @Test
    public void newerVersionOnTheServerIsNotified() throws Exception {
        started(UpdateService.class).new UpdateTimerTask().run();
        String update = until(() -> notifications(), "Mise à jour disponible");
        assertContains("Votre version 1.0 n'est plus à jour, la version 1.1 est disponible.", update);
    }
}
