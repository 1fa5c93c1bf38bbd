/*
 * Opens the position screen from the fleet list and checks what it shows: the vehicle's place,
 * date and speed, its position at a picked past time, the map type switch and "my position". A
 * vehicle without a plan, one without messages and a stopped server each get their dialog.
 */
package melbelio.cm.tractasyougo;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;

public class PositionMapTest extends TrackHarness {

    Activity fleet() throws Exception {
        Activity fleet = click(dashboard(), R.id.positionBtn);
        // nbUnits shows the fleet size after a space and a colon: four vehicles for this account.
        assertEquals(" :4", text(fleet, R.id.nbUnits));
        return fleet;
    }

    Activity position(String register) throws Exception {
        Activity fleet = fleet();
        choose((ListView) fleet.findViewById(R.id.listView), register);
        return next(fleet);
    }

    @Test
    public void vehiclePositionShowsPlaceDateAndSpeed() throws Exception {
        Activity position = position("LT-101-AA");
        // The place name shows in the view with id date_end_btn.
        assertEquals("Akwa Nord", text(position, R.id.date_end_btn));
        assertContains(" à ", text(position, R.id.start_date));
        until(() -> map(position), "LT-101-AA :: 0 km/h");
    }

    @Test
    public void vehicleWithoutPlanOrMessageOrServerGetsItsDialog() throws Exception {
        Activity fleet = fleet();
        ListView list = (ListView) fleet.findViewById(R.id.listView);
        choose(list, "LT-202-BB");
        until(TrackHarness::dialog, "Aucun forfait n'a été souscrit pour cette unité");
        choose(list, "LT-404-DD");
        until(TrackHarness::dialog, "Cette unité ne communique pas");
        // Stopping the server makes the request fail, which leads to the unknown-error dialog.
        server.stop();
        choose(list, "LT-101-AA");
        until(TrackHarness::dialog, "une erreur inconnu est survenue");
    }

    @Test
    public void pastDateShowsThePositionAtThatTime() throws Exception {
        Activity position = position("LT-101-AA");
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        // Picking today at 00:00 reloads the position for that time, which changes the place
        // shown.
        pick(position.findViewById(R.id.date_start_btn), midnight);
        until(() -> text(position, R.id.date_end_btn), "Bonapriso");
        until(() -> map(position), "LT-101-AA :: 0 km/h\n");
        assertEquals(2, ((ViewGroup) position.getFragmentManager().findFragmentById(R.id.MapView).getView()).getChildCount());
    }

    @Test
    public void mapTypeSwitchesBetweenHybridAndNormal() throws Exception {
        Activity position = position("LT-101-AA");
        until(() -> map(position), "HYBRID");
        switchMapType(position, R.id.type_map_pos, "No", "NORMAL");
        switchMapType(position, R.id.type_map_pos, "Hy", "HYBRID");
    }

    @Test
    public void myPositionIsMarked() throws Exception {
        Activity position = position("LT-101-AA");
        locate(position);
        until(() -> map(position), "Ma Position");
    }
}
