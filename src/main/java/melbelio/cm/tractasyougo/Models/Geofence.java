/*
 * An immutable record of one geofence event, holding strings for date, speed, register, location,
 * geofence name and coordinates, plus a Drawable for its state. AdapterGeofence shows the date,
 * speed and state in a row and passes every field to GeofenceMapActivity when the row is tapped.
 */
package melbelio.cm.tractasyougo.Models;

import android.graphics.drawable.Drawable;

public class Geofence {
    private String date_geofence;
    private String speed_geofence;
    /**
     * AdapterGeofence casts this to BitmapDrawable and encodes it as PNG bytes on click, so it
     * must be bitmap-backed.
     */
    private Drawable state_geofence;
    private String register;
    private String location_name;
    private String geofence_name;
    /**
     * The coordinates are kept as text, and the adapter forwards them unchanged as string extras.
     */
    private String lat;
    private String lon;
    public Geofence(String date_geofence, String speed_geofence, Drawable state_geofence, String register, String location_name, String geofence_name, String lat, String lon) {
        this.date_geofence = date_geofence;
        this.speed_geofence = speed_geofence;
        this.state_geofence = state_geofence;
        this.register = register ;
        this.location_name = location_name ;
        this.geofence_name = geofence_name ;
        this.lat = lat ;
        this.lon = lon ;
    }
    public String getDate_geofence() {
        return date_geofence;
    }
    public Drawable getState_geofence() {
        return state_geofence;
    }
    public String getSpeed_geofence() {
        return speed_geofence;
    }
    public String getRegister() {
        return register;
    }
    public String getLocation_name() {
        return location_name;
    }
    public String getGeofence_name() {
        return geofence_name;
    }
    public String getLat() {
        return lat;
    }

    public String getLon() {
        return lon;
    }
}
