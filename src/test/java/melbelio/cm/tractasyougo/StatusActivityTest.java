/*
 * Opens the plan states screen and checks its rows of register, state and plan name.
 */
package melbelio.cm.tractasyougo;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class StatusActivityTest extends TrackHarness {

    @Test
    public void planStatesAreListed() throws Exception {
        Activity states = click(dashboard(), R.id.reportBtn);
        ListView list = (ListView) states.findViewById(R.id.listView);
        until(() -> list.getCount(), "4");
        shadowOf(list).populateItems();
        String rows = texts(list);
        assertContains("LT-101-AA\nActif\nForfait Annuel\n", rows);
        assertContains("LT-202-BB\nExpiré\nForfait Mensuel\n", rows);
        // Splitting on "Actif" gives one more piece than there are occurrences, so minus one
        // counts three active plans.
        assertEquals(3, rows.split("Actif").length - 1);
    }
}
