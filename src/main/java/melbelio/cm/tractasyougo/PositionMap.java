/*
 * Shows one vehicle's position on a Google map and lets the user ask the server where that vehicle
 * was at a chosen date and time. onCreate reads the first position, label, date, vehicle and speed
 * from the launching Intent and stores them in fields. The activity's own onMapReady and the
 * server-response callback both read those fields, so a successful lookup overwrites latitude,
 * longitude and speed before it redraws the map. The options menu can add the phone's GPS position
 * as a second marker, and a two-item selector switches the map between hybrid and normal display.
 */
package melbelio.cm.tractasyougo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import melbelio.cm.tractasyougo.Models.AppLocationService;
import melbelio.cm.tractasyougo.Models.CallBack;
import melbelio.cm.tractasyougo.Models.SendGet;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.karumi.expandableselector.ExpandableItem;
import com.karumi.expandableselector.ExpandableSelector;
import com.karumi.expandableselector.OnExpandableItemClickListener;
import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.ThemeManager;
import com.rey.material.app.TimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Registered with the map fragment in onCreate, so the onMapReady below draws the position that
 * came in the Intent.
 */
public class PositionMap extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Holds two items whose order changes as they are clicked; slot 0 always shows the current
     * choice.
     */
    private ExpandableSelector mapsExpandableSelector;
    MapFragment mapFragment;
    Context mContext;
    SharedPreferences sharedpreferences;
    SharedPreferences.Editor editor;
    String vehicle;
    /**
     * Written in onCreate from the Intent and rewritten by a successful server lookup; map
     * callbacks read whatever value is current when they run.
     */
    Float latitude, longitude;

    String speed;

    /**
     * Built in two steps: the date picker assigns the "dd MM yy" date, then the time picker
     * appends a space and "HH:mm", giving a string of the form "dd MM yy HH:mm".
     */
    String dateTime;

    /**
     * Reused for both pickers: it holds the date builder first, and that builder's OK handler
     * replaces it with the time builder.
     */
    Dialog.Builder builder = null;
    boolean isLightTheme = false;
    /**
     * Loading dialog shown while the history request runs and dismissed when its callback
     * finishes.
     */
    android.app.Dialog dialogPos;
    String TAG = "TrackAsYouGO";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.position_map);

        this.mContext = this;
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable._icon_position);
        getSupportActionBar().setTitle(" Position");
        // Same preferences file holds the user_number and user_password that go into the request
        // path.
        sharedpreferences = mContext.getSharedPreferences("TrackAsYouGO", Context.MODE_PRIVATE);
        editor = sharedpreferences.edit();
        final Intent intent = getIntent();

        findViewById(R.id.date_end_btn).setSelected(true);
        ((TextView) findViewById(R.id.date_end_btn)).setText(intent.getStringExtra("name_location"));

        findViewById(R.id.start_date).setSelected(true);
        ((TextView) findViewById(R.id.start_date)).setText(intent.getStringExtra("date"));

        // With no extra, both values fall back to 0, so the first camera move and marker go to
        // latitude 0, longitude 0.
        latitude = intent.getFloatExtra("latitude", 0);
        longitude = intent.getFloatExtra("longitude", 0);
        vehicle = intent.getStringExtra("vehicle");
        speed = intent.getStringExtra("speed");
        // The activity itself is the callback, so the Intent values must already be in the fields,
        // as they are on the lines above.
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.MapView);
        mapFragment.getMapAsync(this);
        initializeMapsExpandableSelector();

        // Theme 0 is treated as the light theme; it picks the light or dark style for both
        // pickers.
        isLightTheme = ThemeManager.getInstance().getCurrentTheme() == 0;

        builder = null;
        // Built once here and reused for every lookup. It has no title bar, and only its title
        // text is set.
        dialogPos = new android.app.Dialog(mContext);
        dialogPos.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogPos.setContentView(R.layout.dialog_display_loading);
        ((TextView) dialogPos.findViewById(R.id.dialog_title)).setText(":: Chargement Position...");

        // Starts the chain: date picker, then time picker, then server request, then map update.
        // Cancelling either picker shows a toast and stops the chain.
        findViewById(R.id.date_start_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                builder = new DatePickerDialog.Builder(isLightTheme ? R.style.Material_App_Dialog_DatePicker_Light : R.style.Material_App_Dialog_DatePicker) {
                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        DatePickerDialog datePickerDialog = (DatePickerDialog) fragment.getDialog();
                        // The date step assigns dateTime rather than appending to it, so each new
                        // lookup starts from a fresh string.
                        SimpleDateFormat formatter = new SimpleDateFormat("dd MM yy");
                        dateTime = datePickerDialog.getFormattedDate(formatter);
                        super.onPositiveActionClicked(fragment);

                        // Opened only after a date is confirmed; cancelling here leaves dateTime
                        // holding just the date, and no request is sent.
                        builder = new TimePickerDialog.Builder(isLightTheme ? R.style.Material_App_Dialog_TimePicker_Light : R.style.Material_App_Dialog_TimePicker, 24, 0) {
                            @Override
                            public void onPositiveActionClicked(DialogFragment fragment) {
                                TimePickerDialog timePickerDialog = (TimePickerDialog) fragment.getDialog();

                                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
                                dateTime += " " + timePickerDialog.getFormattedTime(formatter);
                                // Touches outside the dialog cannot close it, so the loading
                                // dialog stays up until the callback dismisses it.
                                dialogPos.setCanceledOnTouchOutside(false);
                                dialogPos.show();
                                SendGet request = new SendGet(new CallBack() {
                                    @Override
                                    public void run(Object result) {
                                        try {
                                            // The callback's result is cast to String and parsed
                                            // as JSON. Any parse failure, missing key or bad
                                            // number below lands in the catch block and shows the
                                            // connection-error alert.
                                            JSONObject responseJSON_Itt = new JSONObject((String) result);
                                            Log.e(TAG, "Rsponse " + responseJSON_Itt.toString());
                                            // The whole response text is searched for the
                                            // no-subscription message; on a match only the
                                            // "errors" field is shown, and the map and fields stay
                                            // unchanged.
                                            if (responseJSON_Itt.toString().contains("Aucune souscription n'a été")) {
                                                new AlertDialog.Builder(mContext)
                                                        .setTitle("Alerte Souscription")
                                                        .setMessage(responseJSON_Itt.getString("errors"))
                                                        .setPositiveButton("FERMER", new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int whichButton) { // do nothing

                                                            }
                                                        })
                                                        .setIcon(android.R.drawable.ic_delete)
                                                        .show();
                                            } else {
                                                ((TextView) findViewById(R.id.date_end_btn)).setText(responseJSON_Itt.getString("name_location").split(":")[0]);
                                                ((TextView) findViewById(R.id.start_date)).setText(responseJSON_Itt.getString("date"));

                                                // name_location holds label, latitude and longitude
                                                // separated by colons. For example,
                                                // "Depot:3.86:11.52" shows "Depot" above and sets
                                                // latitude 3.86 and longitude 11.52.
                                                latitude = Float.parseFloat(responseJSON_Itt.getString("name_location").split(":")[1]);
                                                longitude = Float.parseFloat(responseJSON_Itt.getString("name_location").split(":")[2]);

                                                speed = responseJSON_Itt.getString("speed");

                                                // A separate callback is used here because the
                                                // activity's onMapReady does not clear old markers.
                                                MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.MapView);
                                                mapFragment.getMapAsync(new OnMapReadyCallback() {

                                                    @Override
                                                    public void onMapReady(GoogleMap googleMap) {
                                                        googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                                                        googleMap.getUiSettings().setZoomGesturesEnabled(true);
                                                        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                                                        CameraPosition cameraPosition = new CameraPosition.Builder().target(
                                                                new LatLng(latitude, longitude)).zoom(18).build();
                                                        googleMap.animateCamera(CameraUpdateFactory
                                                                .newCameraPosition(cameraPosition));
                                                        MarkerOptions marker = new MarkerOptions().position(
                                                                new LatLng(latitude, longitude)).title(vehicle + " :: " + speed);
                                                        // Clearing before adding leaves one vehicle marker,
                                                        // so the earlier position's marker does not stay on
                                                        // the map.
                                                        googleMap.clear();
                                                        googleMap.addMarker(marker);
                                                    }
                                                });
                                            }
                                        } catch (Exception e) {
                                            // Dismissed before the error alert is built, so the
                                            // alert appears without the loading dialog in front of
                                            // it.
                                            dialogPos.dismiss();
                                            Log.e(TAG, "Err Position " + e.getMessage());
                                            new AlertDialog.Builder(mContext)
                                                    .setTitle("Erreur de connexion")
                                                    .setMessage("Impossible de joindre le serveur veuillez réessayer plus tard")
                                                    .setPositiveButton("FERMER", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) { // do nothing

                                                        }
                                                    })
                                                    .setIcon(android.R.drawable.ic_delete)
                                                    .show();
                                        }
                                        // Runs after both branches, so the loading dialog closes
                                        // whether the lookup succeeded, found no subscription or
                                        // failed.
                                        dialogPos.dismiss();
                                    }
                                });
                                // The request path is built from the stored user number and
                                // password, each URI-encoded, then the vehicle and dateTime are
                                // appended as they are. Missing preferences become empty path
                                // segments.
                                request.execute("entities.customer/oldPosition/" + Uri.encode(sharedpreferences.getString("user_number", "")) + "/" + Uri.encode(sharedpreferences.getString("user_password", "")) + "/" + vehicle +"/"+ dateTime);
                                super.onPositiveActionClicked(fragment);
                            }

                            @Override
                            public void onNegativeActionClicked(DialogFragment fragment) {
                                // Cancelling the time picker sends no request.
                                Toast.makeText(mContext, "Annulé", Toast.LENGTH_SHORT).show();
                                super.onNegativeActionClicked(fragment);
                            }
                        };
                        builder.positiveAction("OK").negativeAction("ANNULER");
                        DialogFragment.newInstance(builder).show(getSupportFragmentManager(), null);
                    }

                    @Override
                    public void onNegativeActionClicked(DialogFragment fragment) {
                        Toast.makeText(mContext, "Annulé", Toast.LENGTH_SHORT).show();
                        super.onNegativeActionClicked(fragment);
                    }
                };
                // The date builder gets its button labels and is shown first; the time builder
                // gets its own labels at its own step above.
                builder.positiveAction("OK").negativeAction("ANNULER");
                DialogFragment.newInstance(builder).show(getSupportFragmentManager(), null);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_position, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Becomes the return value: true for the two items handled here, otherwise whatever the
        // superclass reports.
        boolean isAction = true;
        switch (item.getItemId()) {
            case R.id.action_position:
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                // If GPS is off, the location-settings screen opens and nothing is drawn; the user
                // has to choose the item again after turning GPS on.
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(callGPSSettingIntent);
                } else {
                    AppLocationService appLocationService = new AppLocationService(mContext);
                    // A null result takes the toast branch, and no marker is added.
                    Location gpsLocation = appLocationService.getLocation(LocationManager.GPS_PROVIDER);

                    if (gpsLocation != null) {
                        final Double lat = gpsLocation.getLatitude();
                        final Double lon = gpsLocation.getLongitude();
                        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.MapView);
                        mapFragment.getMapAsync(new OnMapReadyCallback() {

                            @Override
                            public void onMapReady(GoogleMap googleMap) {
                                googleMap.getUiSettings().setZoomGesturesEnabled(true);
                                googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                                // Zoom 12 shows a wider area than the zoom 18 used for the
                                // vehicle.
                                CameraPosition cameraPosition = new CameraPosition.Builder().target(
                                        new LatLng(lat, lon)).zoom(12).build();
                                googleMap.animateCamera(CameraUpdateFactory
                                        .newCameraPosition(cameraPosition));
                                MarkerOptions marker = new MarkerOptions().position(
                                        new LatLng(lat, lon)).title("Ma Position").icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE));
                                // Added without clearing, so the orange own-position marker sits
                                // beside the vehicle marker. Choosing the item again adds another
                                // marker.
                                googleMap.addMarker(marker);
                            }
                        });
                    } else {

                        Toast.makeText(this, "Recherche de votre position...", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case android.R.id.home:
                // Treats the action-bar home arrow like the Back key.
                this.onBackPressed();
                break;
            default:
                isAction = super.onOptionsItemSelected(item);
        }
        return isAction;
    }


    /**
     * The titles "Hy" and "No" are compared when a click picks the map type, so changing either
     * title means changing the matching equals checks below.
     */
    private void initializeMapsExpandableSelector() {
        mapsExpandableSelector = (ExpandableSelector) findViewById(R.id.type_map_pos);
        List<ExpandableItem> expandableItems = new ArrayList<>();
        expandableItems.add(new ExpandableItem("Hy"));
        expandableItems.add(new ExpandableItem("No"));
        mapsExpandableSelector.showExpandableItems(expandableItems);
        mapsExpandableSelector.setOnExpandableItemClickListener(new OnExpandableItemClickListener() {
            @Override
            public void onExpandableItemClickListener(int position, View view) {
                // Clicking slot 0 matches no case and only collapses the selector.
                switch (position) {
                    case 1: {
                        final ExpandableItem firstItem = mapsExpandableSelector.getExpandableItem(1);
                        // Swaps the clicked item into slot 0. For example, [Hy, No] becomes [No,
                        // Hy] after a click on position 1, and the map turns normal.
                        swipeFirstItem(1, firstItem);
                        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.MapView);
                        mapFragment.getMapAsync(new OnMapReadyCallback() {

                            @Override
                            public void onMapReady(GoogleMap googleMap) {
                                // The swapped item's title decides the type: "No" gives the normal
                                // map and anything else gives hybrid.
                                if (firstItem.getTitle().equals("No")) {
                                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                                } else {
                                    googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                                }
                            }
                        });
                        break;
                    }

                    case 2: {
                        final ExpandableItem secondItem = mapsExpandableSelector.getExpandableItem(2);
                        swipeFirstItem(2, secondItem);
                        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.MapView);
                        mapFragment.getMapAsync(new OnMapReadyCallback() {

                            @Override
                            public void onMapReady(GoogleMap googleMap) {
                                if (secondItem.getTitle().equals("Hy")) {
                                    googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                                } else {
                                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                                }
                            }
                        });
                        break;
                    }

                }
                // Collapses after every click, including a click on slot 0.
                mapsExpandableSelector.collapse();
            }

            // Swaps slot 0 with the given slot, so the clicked item's title shows as the collapsed
            // selection.
            private void swipeFirstItem(int positionToSwipe, ExpandableItem clickedItem) {
                ExpandableItem firstItem = mapsExpandableSelector.getExpandableItem(0);
                mapsExpandableSelector.updateExpandableItem(0, clickedItem);
                mapsExpandableSelector.updateExpandableItem(positionToSwipe, firstItem);
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Hybrid here matches the "Hy" item that initializeMapsExpandableSelector puts first.
        googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        googleMap.getUiSettings().setZoomGesturesEnabled(true);
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        // Centres on the position read in onCreate at zoom 18, the same zoom the history lookup
        // uses.
        CameraPosition cameraPosition = new CameraPosition.Builder().target(
                new LatLng(latitude, longitude)).zoom(18).build();
        googleMap.animateCamera(CameraUpdateFactory
                .newCameraPosition(cameraPosition));
        MarkerOptions marker = new MarkerOptions().position(
                new LatLng(latitude, longitude)).title(vehicle+" :: "+speed);
        // The marker title joins the vehicle and speed with " :: "; a missing extra appears as
        // "null" in the title.
        googleMap.addMarker(marker);
    }


}
