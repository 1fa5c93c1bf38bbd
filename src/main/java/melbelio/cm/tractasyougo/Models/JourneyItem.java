/*
 * An immutable holder for one journey: an array of trip strings, a distance as text, and the start
 * and end locations.
 */
package melbelio.cm.tractasyougo.Models;

public class JourneyItem {

    private String[] tripList;
    private String distance;
    private String start_loc;
    private String end_loc;

    public JourneyItem(String[] tripList, String distance, String start_loc, String end_loc) {
        // The array reference is stored as given, so later changes the caller makes to it show
        // through getTripList.
        this.tripList = tripList;
        this.distance = distance;
        this.start_loc = start_loc;
        this.end_loc = end_loc;
    }

    public String[] getTripList() {
        return tripList;
    }

    public String getDistance() {
        return distance;
    }

    public String getStart_loc() {
        return start_loc;
    }

    public String getEnd_loc() {
        return end_loc;
    }
}
