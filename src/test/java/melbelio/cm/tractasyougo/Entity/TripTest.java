/*
 * Checks the texts Trip derives from its start and end epoch seconds: times as hours and minutes
 * in the default time zone, and the duration between the two.
 */
package melbelio.cm.tractasyougo.Entity;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;

public class TripTest {

    static Trip trip(long start, long end) {
        return new Trip(60, 10, start, end, 4.05, 9.7, 12.5f, null);
    }

    @Test
    public void startAndEndTimesAreHoursAndMinutes() {
        Trip trip = trip(1765375200L, 1765379100L);
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date(1765375200000L)), trip.getTrip_start_tm());
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date(1765379100000L)), trip.getTrip_end_tm());
    }

    @Test
    public void durationTextNamesEachUnitOrTheSeconds() {
        // 3900 s is 1 h plus 300 s, so "1hr 5mn "; 86520 s is 1 day plus 120 s, so "1jr 2mn ";
        // under a minute only seconds show; getTrip_total_tm_min gives just the minute part, 5 for
        // 3900.
        assertEquals("1hr 5mn ", trip(0, 3900).getTrip_total_tm());
        assertEquals("1jr 2mn ", trip(0, 86520).getTrip_total_tm());
        assertEquals("45 sec", trip(0, 45).getTrip_total_tm());
        assertEquals(5, trip(0, 3900).getTrip_total_tm_min());
    }
}
