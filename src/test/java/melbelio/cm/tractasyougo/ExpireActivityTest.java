/*
 * Opens ExpireActivity with stored login details and waits until its list has an adapter and no
 * rows.
 */
package melbelio.cm.tractasyougo;

import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ExpireActivityTest extends TrackHarness {

    @Test
    public void opensWithTheListItBuilds() throws Exception {
        prefs().edit().putString("user_number", "690000001").putString("user_password", "track2026").commit();
        ExpireActivity expire = Robolectric.buildActivity(ExpireActivity.class).setup().get();
        ListView list = (ListView) expire.findViewById(R.id.list_expire);
        until(() -> list.getAdapter() != null && list.getCount() == 0, "true");
    }
}
