/*
 * Drives the trips screen: choosing a vehicle in the fleet list opens a map of today's trips,
 * drawn as lines with start markers and also listed in a dialog, and a search dialog picks another
 * period. Too long a period, a period without a plan, a vehicle refused for its plan and a stopped
 * server each lead to a dialog. A day on which the vehicle did not move yields no trip.
 */
package melbelio.cm.tractasyougo;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class JourneyActivityTest extends TrackHarness {

    Activity fleet() throws Exception {
        return click(dashboard(), R.id.trajetBtn);
    }

    /**
     * choose clicks the row whose item text is the register, and next returns the activity that
     * the click starts.
     */
    Activity journeys(Activity fleet, String register) throws Exception {
        choose((ListView) fleet.findViewById(R.id.listView), register);
        return next(fleet);
    }

    /** Searches the trips between two times, picked in the search dialog. */
    void search(Activity journey, Calendar from, Calendar to) throws Exception {
        journey.findViewById(R.id.search_button).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        pick(dialog.findViewById(R.id.date_start_btn), from);
        pick(dialog.findViewById(R.id.date_end_btn), to);
        dialog.findViewById(R.id.launch_search).performClick();
    }

    /**
     * Goes back the given number of calendar days from now and sets the hour and minute, keeping
     * the seconds of now; daysAgo(2, 8, 0) and daysAgo(0, 8, 0) are 48 hours apart.
     */
    static Calendar daysAgo(int days, int hour, int minute) {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_MONTH, -days);
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        return at;
    }

    @Test
    public void todaysTripsAreDrawnAndListed() throws Exception {
        Activity journey = journeys(fleet(), "LT-101-AA");
        // Waits for the whole day's drawing, seven lines on a hybrid map, before checking its
        // start markers.
        String map = until(() -> map(journey), "HYBRID 7 line(s)");
        assertContains("Début: Akwa", map);
        assertContains("Début: Port de Douala", map);
        journey.findViewById(R.id.list_button).performClick();
        ListView trips = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.journey_listView);
        shadowOf(trips).populateItems();
        assertEquals(2, trips.getChildCount());
        String first = texts(trips.getChildAt(0));
        assertContains("Akwa\n", first);
        assertContains("Port de Douala\n", first);
        assertContains(" Km\n", first);
        assertContains("3 min", first);
        // Choosing the second trip redraws that trip alone: four lines, and the first trip's start
        // marker is gone.
        trips.getChildAt(1).performClick();
        map = until(() -> map(journey), "HYBRID 4 line(s)");
        assertFalse(map.contains("Début: Akwa"));
        locate(journey);
        until(() -> map(journey), "Ma Position");
        switchMapType(journey, R.id.type_map, "No", "NORMAL");
        switchMapType(journey, R.id.type_map, "Hy", "HYBRID");
    }

    @Test
    public void refusalsAndAnUnreachedServerShowTheirDialogs() throws Exception {
        Activity fleet = fleet();
        Activity journey = journeys(fleet, "LT-101-AA");
        // Two days apart exceeds the allowed span of at most 24 hours.
        search(journey, daysAgo(2, 8, 0), daysAgo(0, 8, 0));
        until(TrackHarness::dialog, "Veuillez spécifier un intervalle d'au plus 24h.");
        // Twelve hours, 120 days back, is within 24 hours but falls in a period with no plan.
        search(journey, daysAgo(120, 8, 0), daysAgo(120, 20, 0));
        until(TrackHarness::dialog, "Aucun forfait n'a été souscrit pour cette unité, durant cette période");
        journeys(fleet, "LT-202-BB");
        until(TrackHarness::dialog, "Erreur Souscription");
        // After the server stops, the screen still opens, shows the unreachable dialog, and its
        // list button still opens the trip list dialog.
        server.stop();
        Activity unreached = journeys(fleet, "LT-101-AA");
        until(TrackHarness::dialog, "Impossible de joindre le serveur");
        unreached.findViewById(R.id.list_button).performClick();
        until(TrackHarness::dialog, "Liste des trajets");
    }

    @Test
    public void tripThatStartsAndEndsAtTheSamePointIsNoTrip() throws Exception {
        Activity journey = journeys(fleet(), "LT-303-CC");
        Calendar parked = Calendar.getInstance(), dayEnd = Calendar.getInstance();
        // 2940 minutes is 49 hours back; that date is then searched from 00:00 to 23:59.
        parked.add(Calendar.MINUTE, -2940);
        parked.set(Calendar.HOUR_OF_DAY, 0);
        parked.set(Calendar.MINUTE, 0);
        dayEnd.setTime(parked.getTime());
        dayEnd.set(Calendar.HOUR_OF_DAY, 23);
        dayEnd.set(Calendar.MINUTE, 59);
        search(journey, parked, dayEnd);
        until(TrackHarness::dialog, "Aucun trajet trouvé pour cette période");
        assertEquals(1, ((android.view.ViewGroup) journey.getFragmentManager().findFragmentById(R.id.MapView).getView()).getChildCount());
    }
}
