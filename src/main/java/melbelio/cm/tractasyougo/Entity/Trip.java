/*
 * Holds one trip's summary: start and end times, maximum speed, starting coordinates, distance, a
 * message count and the list of TraceurMsg records. Times are stored as raw epoch seconds but
 * returned as text, either as an "HH:mm" clock time or as a duration built from their difference.
 */
package melbelio.cm.tractasyougo.Entity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Trip {

    /**
     * Epoch seconds, not milliseconds: getDate multiplies by 1000 before building a Date.
     */
    private long trip_start_tm;
    private long trip_end_tm;
    private int trip_max_speed;
    private Double trip_start_lat;
    private Double trip_start_long;
    private float trip_distance;
    /**
     * Set on its own through the constructor or setter, not derived from listMsg's size.
     */
    private int nbMsg;


    private ArrayList<TraceurMsg> listMsg;

    public Trip(int trip_max_speed,int nbMsg, long trip_start_tm, long trip_end_tm, Double trip_start_lat, Double trip_start_long, float trip_distance, ArrayList<TraceurMsg> listMsg){
        this.trip_end_tm = trip_end_tm;
        this.trip_start_tm = trip_start_tm;
        this.trip_max_speed = trip_max_speed;
        this.trip_start_lat = trip_start_lat;
        this.trip_start_long = trip_start_long;
        this.trip_distance  = trip_distance;
        this.listMsg = listMsg;
        this.nbMsg = nbMsg;
    }

    public int getNbMsg() {
        return nbMsg;
    }

    public void setNbMsg(int nbMsg) {
        this.nbMsg = nbMsg;
    }

    public float getTrip_distance() {
        return trip_distance;
    }

    public ArrayList<TraceurMsg> getListMsg() {
        return listMsg;
    }

    public void setListMsg(ArrayList<TraceurMsg> listMsg) {
        this.listMsg = listMsg;
    }

    public void setTrip_distance(float trip_distance) {
        this.trip_distance = trip_distance;
    }

    /**
     * Returns formatted text, not the long value that the setter takes.
     */
    public String getTrip_end_tm() {
        return getDate(trip_end_tm);
    }

    public void setTrip_end_tm(long trip_end_tm) {
        this.trip_end_tm = trip_end_tm;
    }

    public int getTrip_max_speed() {
        return trip_max_speed;
    }

    public void setTrip_max_speed(int trip_max_speed) {
        this.trip_max_speed = trip_max_speed;
    }

    public Double getTrip_start_lat() {
        return trip_start_lat;
    }

    public void setTrip_start_lat(Double trip_start_lat) {
        this.trip_start_lat = trip_start_lat;
    }

    public Double getTrip_start_long() {
        return trip_start_long;
    }

    public void setTrip_start_long(Double trip_start_long) {
        this.trip_start_long = trip_start_long;
    }

    public String getTrip_start_tm() {
        return getDate(trip_start_tm);
    }

    public void setTrip_start_tm(long trip_start_tm) {
        this.trip_start_tm = trip_start_tm;
    }

    public String getTrip_total_tm() {
        return exactDuration();
    }

    /**
     * Gives only the minutes part of the duration, e.g. 3720 s is 62 min, and 62 % 60 gives 2.
     */
    public long getTrip_total_tm_min() {
        return ((trip_end_tm - trip_start_tm) / 60) % 60;
    }

    /**
     * Formats in the JVM's default time zone; if formatting throws, the "--" placeholder is
     * returned instead.
     */
    private String getDate(long timeStamp){
        String s = "--";
        try{
            DateFormat sdf = new SimpleDateFormat("HH:mm");
            Date netDate = (new Date(timeStamp * 1000));
            s = sdf.format(netDate);
        }
        catch(Exception e) {

        }
        return s;
    }

    /**
     * Builds days, hours and minutes from the second difference, skipping zero parts, e.g. 90061 s
     * gives "1jr 1hr 1mn " with a trailing space, and 3600 s gives "1hr ".
     */
    public String exactDuration() {

        String duration = "";
        long diff = trip_end_tm - trip_start_tm;
        try {
            long diffMinutes = diff / 60 % 60;
            long diffHours = diff / (60 * 60) % 24;
            long diffDays = diff / (24 * 60 * 60);

            if (diffDays > 0) {
                duration = diffDays + "jr ";
            }
            if (diffHours > 0) {
                duration = duration + diffHours + "hr ";
            }
            if (diffMinutes > 0) {
                duration = duration + diffMinutes + "mn ";
            }
            // Reached when no part is positive, as when the difference is under a minute (45 gives
            // "45 sec") or negative (it prints the negative seconds).
            if (duration.length() == 0) {
                duration = diff + " sec";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return duration;
    }

}
