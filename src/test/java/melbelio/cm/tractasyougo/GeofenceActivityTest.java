/*
 * Drives the geofence screen opened from the dashboard, where each vehicle is an expanding item
 * whose sub-items are its geofences. Clicking a sub-item opens a dialog of that geofence's
 * notifications, and a row of that dialog opens a map. The add and remove controls change what the
 * server stores for the vehicle. Each test calls geofences() first; item and subItem then find
 * views by the text they show.
 */
package melbelio.cm.tractasyougo;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.diegodobelo.expandingview.ExpandingItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class GeofenceActivityTest extends TrackHarness {

    Activity geofences() throws Exception {
        Activity geofences = click(dashboard(), R.id.geofenceBtn);
        // A listed register is the sign that the list has been filled; the next wait lets any
        // dialog raised by the load close.
        until(() -> texts(geofences.findViewById(R.id.expanding_list_main)), "LT-202-BB");
        until(() -> dialog().isEmpty(), "true");
        return geofences;
    }

    /**
     * Matches the exact title text of each child; a register that is not shown fails the test
     * instead of returning null.
     */
    static ExpandingItem item(Activity geofences, String register) {
        ViewGroup list = (ViewGroup) geofences.findViewById(R.id.expanding_list_main);
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString().equals(register))
                return (ExpandingItem) list.getChildAt(i);
        throw new AssertionError(register + " is not listed");
    }

    /**
     * Unlike item, returns null when no sub-item matches, so a test can check that a geofence is
     * gone.
     */
    static View subItem(ExpandingItem item, String geofence) {
        for (int i = 0; i < item.getSubItemsCount(); i++)
            if (((TextView) item.getSubItemView(i).findViewById(R.id.sub_title)).getText().toString().equals(geofence))
                return item.getSubItemView(i);
        return null;
    }

    @Test
    public void geofenceNotificationsOpenOnTheMap() throws Exception {
        Activity geofences = geofences();
        assertEquals(0, item(geofences, "LT-303-CC").getSubItemsCount());
        subItem(item(geofences, "LT-101-AA"), "Port de Douala").performClick();
        until(TrackHarness::dialog, "Notification(s) GéoFence");
        ListView rows = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.geofence_listView);
        // populateItems lays out the dialog's rows, so getChildCount and getChildAt can see them.
        shadowOf(rows).populateItems();
        assertEquals(2, rows.getChildCount());
        assertContains("25 km/h", texts(rows.getChildAt(0)));
        rows.getChildAt(0).performClick();
        // The notification's position appears among the map's marker texts.
        Activity map = next(geofences);
        assertEquals("LT-101-AA", text(map, R.id.register));
        assertEquals("Port de Douala", text(map, R.id.geofence));
        until(() -> map(map), "Lat:4.047, Lon:9.69");
        // Gives the device a GPS position and asks for "my position", which adds a marker titled
        // Ma Position.
        locate(map);
        until(() -> map(map), "Ma Position");
        // A geofence with no notifications shows a toast instead of the dialog.
        subItem(item(geofences, "LT-202-BB"), "Aeroport").performClick();
        assertEquals("Aucune Notification GéoFence trouvée", ShadowToast.getTextOfLatestToast());
    }

    /** Checks the geofence in the add dialog of the vehicle, then OK. */
    static void add(Activity geofences, String register, String geofence) throws Exception {
        // Rows are matched by equality with the list item, so a name that is not offered leaves
        // every row unchecked, and OK is pressed anyway.
        item(geofences, register).findViewById(R.id.add_more_sub_items).performClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView names = choice.getListView();
        for (int i = 0; i < names.getCount(); i++)
            if (names.getItemAtPosition(i).equals(geofence))
                names.performItemClick(null, i, i);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void geofencesAreAddedRefusedWithoutPlanAndRemoved() throws Exception {
        Activity geofences = geofences();
        add(geofences, "LT-101-AA", "Bonaberi");
        until(() -> texts(item(geofences, "LT-101-AA")), "Bonaberi");
        // Reads the vehicle's geofences back from the server, to check that the addition reached
        // it and not only the screen.
        assertContains("Bonaberi", get("entities.customer/vehiclegeofence/690000001/track2026/LT-101-AA"));
        add(geofences, "LT-202-BB", "Bonaberi");
        // The second vehicle is refused, and the dialog names the geofence that could not be
        // applied.
        until(TrackHarness::dialog, "Impossible d'appliquer Bonaberi");
        subItem(item(geofences, "LT-101-AA"), "Port de Douala").findViewById(R.id.remove_sub_item).performClick();
        until(() -> subItem(item(geofences, "LT-101-AA"), "Port de Douala") == null, "true");
        assertFalse(get("entities.customer/vehiclegeofence/690000001/track2026/LT-101-AA").contains("Port de Douala"));
        // With the server stopped, an addition must leave no dialog showing.
        server.stop();
        add(geofences, "LT-101-AA", "Aeroport");
        until(() -> dialog().isEmpty(), "true");
    }
}
