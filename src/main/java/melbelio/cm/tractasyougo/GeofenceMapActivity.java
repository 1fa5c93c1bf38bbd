/*
 * Shows one geofence notification handed over in the launching Intent and centres a hybrid map on
 * where it happened. onCreate fills the text views from string extras and decodes the state image
 * from a byte array. It then parses the "lat"/"lon" strings into the latitude and longitude fields
 * before calling getMapAsync, because onMapReady reads those fields when the map arrives. The
 * position menu action works on the same map fragment separately: when GPS is enabled and a fix is
 * returned, it moves the camera to the device and adds an orange marker. When GPS is off, it opens
 * the system location settings instead.
 */
package melbelio.cm.tractasyougo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import melbelio.cm.tractasyougo.Models.AppLocationService;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class GeofenceMapActivity extends AppCompatActivity implements OnMapReadyCallback {
    MapFragment mapFragment ;
    Context mContext ;
    /**
     * Both values are set in onCreate and read only in onMapReady. Float.parseFloat throws when an
     * extra is missing or not numeric, so onCreate fails before the map is requested.
     */
    Float latitude,longitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geofence);
        mContext = this;
        getSupportActionBar().setIcon(R.drawable._icon_geofence);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Notification Géofence");


        //find the GUI Elements from the Activity Inflater
        Intent intent = getIntent();
        ((TextView) findViewById(R.id.date)).setText(intent.getStringExtra("date_geofence"));
        ((TextView) findViewById(R.id.speed)).setText(intent.getStringExtra("speed_geofence"));
        ((TextView) findViewById(R.id.register)).setText(intent.getStringExtra("register"));
        ((TextView) findViewById(R.id.localisation)).setText(intent.getStringExtra("location_name"));
        // A TextView must be selected before it will scroll its text in marquee mode, which is how
        // a long location name can be shown in full.
        findViewById(R.id.localisation).setSelected(true);
        ((TextView) findViewById(R.id.geofence)).setText(intent.getStringExtra("geofence_name"));
        // The state icon arrives as encoded bitmap bytes rather than a resource id. If
        // decodeByteArray cannot decode them it returns null, and setImageBitmap(null) leaves the
        // view empty.
        byte[] b=intent.getExtras().getByteArray("state_geofence");
        Bitmap bmp= BitmapFactory.decodeByteArray(b, 0, b.length);
        ImageView image = ((ImageView)findViewById(R.id.state));
        image.setImageBitmap(bmp);


        latitude =  Float.parseFloat(intent.getStringExtra("lat"));
        longitude = Float.parseFloat(intent.getStringExtra("lon"));
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.MapView);
        mapFragment.getMapAsync(this);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_position, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here report true; anything else returns whatever the superclass decides.
        boolean result = true ;
        switch (item.getItemId()) {
            //HOME QUIT APP ACTION
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_position:
                final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                // With the GPS provider disabled, no position is read at all. The user must pick
                // the action again after enabling GPS in the settings screen.
                if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
                    //open the GPS Settings Activity
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
                else {
                    // A new service object is built on every tap. A null location takes the toast
                    // branch below.
                    AppLocationService appLocationService = new AppLocationService(mContext);


                    Location gpsLocation = appLocationService.getLocation(LocationManager.GPS_PROVIDER);
                        if(gpsLocation != null) {
                            final Double lat = gpsLocation.getLatitude();
                            final Double lon = gpsLocation.getLongitude();
                            // This looks up the same fragment again in a local that shadows the
                            // field and registers a second callback. The camera then animates to
                            // the device at zoom 12, and nothing is cleared, so the geofence
                            // marker added in onMapReady stays on the map beside the new one.
                            MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.MapView);
                            mapFragment.getMapAsync(new OnMapReadyCallback() {
                                @Override
                                public void onMapReady(GoogleMap map) {
                                    //Set the Gesture Zoomming
                                    map.getUiSettings().setZoomGesturesEnabled(true);
                                    //Display the Position Button
                                    map.getUiSettings().setMyLocationButtonEnabled(true);
                                    //Set Camera Options
                                    CameraPosition cameraPosition = new CameraPosition.Builder()
                                            .target(new LatLng(lat, lon))                   // Sets the center of the map
                                            .zoom(12.0f)                        // Sets the zoom
                                            .build();                   // Creates a CameraPosition from the builder
                                    map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                                    //Add a marqueur on a specif Position
                                    MarkerOptions markerOptions = new MarkerOptions()
                                            .position(new LatLng(lat, lon))
                                            .title("Ma Position")
                                            .icon(
                                                    BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE));
                                    map.addMarker(markerOptions);
                                }
                            });
                        }
                        //geolocate failed
                        else {
                            // Shown when no GPS location came back; nothing schedules another
                            // attempt, so the user has to tap the action again.
                            Toast.makeText(mContext, "Recherche de votre position...", Toast.LENGTH_LONG).show();
                        }
                }
                break;
            default:

                result = super.onOptionsItemSelected(item);
                break;

        }
        return result ;
    }
    /**
     * Called once the fragment's map is ready. It switches to hybrid imagery, enables zoom
     * gestures and the my-location button, and animates to the event's coordinates at zoom 18,
     * which is close street level. It then adds a marker whose title is built from the raw floats,
     * for example latitude 4.05f and longitude 9.7f give "Lat:4.05, Lon:9.7".
     */
    @Override
    public void onMapReady(GoogleMap map) {
        //Set the Type of Map
        map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        //Set the Gesture Zoomming
        map.getUiSettings().setZoomGesturesEnabled(true);
        //Display the Position Button
        map.getUiSettings().setMyLocationButtonEnabled(true);
        //Set Camera Options
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(latitude,longitude))                   // Sets the center of the map
                .zoom(18f)                        // Sets the zoom
                .build();                   // Creates a CameraPosition from the builder
        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        //Add a marqueur on a specif Position
        MarkerOptions markerOptions = new MarkerOptions()
                .position(new LatLng(latitude,longitude))
                .title("Lat:"+latitude +", Lon:" +longitude);

        map.addMarker(markerOptions);

    }
}
