/*
 * The activity is the home screen. It shows a hybrid Google map with one marker per fleet vehicle,
 * a side drawer, and buttons that open the other screens. onCreate reads the saved fleet JSON from
 * shared preferences and sends one SendGet position request per vehicle using the stored user
 * number and password. Each answer adds a marker, and vehicles reported without an active
 * subscription are listed in one dialog once the answer count reaches the fleet length. onResume
 * fetches notifications, caches the raw reply under "geofence_alrm2" and shows how many times
 * "notificationName" occurs as a badge. The preferences hold the state shared by every handler
 * here, and the single editor writes to them.
 */
package melbelio.cm.tractasyougo;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import melbelio.cm.tractasyougo.Models.AdapterSubcription;
import melbelio.cm.tractasyougo.Models.AppLocationService;
import melbelio.cm.tractasyougo.Models.CallBack;
import melbelio.cm.tractasyougo.Models.NotificationService;
import melbelio.cm.tractasyougo.Models.Report;
import melbelio.cm.tractasyougo.Models.SendGet;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity passes itself to getMapAsync in onCreate, so its onMapReady only sets the base map
 * style; markers are added by separate getMapAsync callbacks.
 */
public class ServiceActivity extends ActionBarActivity implements OnMapReadyCallback{

    /*START: ATTRIBUTS FOR ACTIVITY EXECUTION*/
    Context mContext;
    /**
     * The home button in onOptionsItemSelected opens and closes this drawer on its start side.
     */
    DrawerLayout mDrawerLayout;
    /**
     * All cached data lives in this preferences file: credentials, the fleet JSON under
     * "ma_flotte", the notification caches and "typeService".
     */
    SharedPreferences sharedpreferences;
    /**
     * The editor is created once in onCreate and reused by every handler; each put is followed by
     * commit, so the value is written to disk before the next step runs.
     */
    SharedPreferences.Editor editor;
    boolean doubleBackToExitPressedOnce = false;
    String TAG = "TrackAsYouGO";
    /**
     * The position callbacks read this field when they run, not when the request was sent, and
     * account_detail reassigns it from the same "ma_flotte" key.
     */
    JSONArray responseJSONArr;
    /**
     * This list is rebuilt in each onCreate and filled from the position callbacks with the
     * register of every vehicle whose answer contains "no active subscription".
     */
    ArrayList<String> no_buy_vehicle;
    /**
     * The counter is incremented only after an answer parses as a JSON object, so a reply that is
     * not JSON never counts toward the fleet length.
     */
    int countVehicle = 0;
    /**
     * These fields hold the last GPS fix taken by the action_position menu item; the starting
     * values stay until a fix is obtained.
     */
    Double lat = 4., lon = 9.;

    /*END: ATTRIBUTS FOR ACTIVITY EXECUTION*/

    /*START: ATTRIBUTS FOR MAP*/
    MapFragment mapFragment;
    /*END: ATTRIBUTS FOR MAP*/


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service);

        /**START: SETUP THE ACTIONBAR**/
        mContext = this;
        // TAG doubles as the preferences file name, so changing the log tag also changes which
        // stored file is read and written.
        sharedpreferences = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);

        /*INITIALIZE THE EDITOR*/
        editor = sharedpreferences.edit();

        getSupportActionBar().setTitle(" Track As You GO");
        getSupportActionBar().setIcon(R.drawable.icone_compte_clinet);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The menu icon replaces the up arrow, so the up button acts as the drawer toggle handled
        // under android.R.id.home.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp);
        getSupportActionBar().setHomeActionContentDescription("Menu");
        mDrawerLayout = (DrawerLayout)   findViewById(R.id.my_drawer_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        /*INITIALIZE  THE MAP*/
        mapFragment = (MapFragment)  getFragmentManager().findFragmentById(R.id.MapView);
        // onMapReady only sets the map type and gestures; vehicle markers are added later by
        // separate getMapAsync calls that receive the same map.
        mapFragment.getMapAsync(ServiceActivity.this);

        // setStatusBarColor exists from API 21 onward, hence the check above 20. The translucent
        // flag must be cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS added for the color to show.
        if(Build.VERSION.SDK_INT > 20) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.color_2));
        }

        // The service is started on every creation of the activity; calling startService on a
        // running service delivers a new start command instead of creating a second instance.
        startService(new Intent(ServiceActivity.this, NotificationService.class));

        // Reads the cached notification JSON; a missing key yields "", which is not a valid JSON
        // array, so the constructor throws and the catch logs "Service Err 2".
        try{
            Pattern p = Pattern.compile("notificationName");
            JSONArray responseJSONArr =  new JSONArray(sharedpreferences.getString("geofence_alrm2", ""));
            Matcher m = p.matcher(sharedpreferences.getString("geofence_alrm2", ""));

            // If the second cache holds an empty array, the code falls back to the older
            // "geofence_alrm" key.
            if(responseJSONArr.length()==0){
                responseJSONArr =  new JSONArray(sharedpreferences.getString("geofence_alrm", ""));
                m = p.matcher(sharedpreferences.getString("geofence_alrm", ""));
            }

        }catch(Exception Err){
            Log.i(TAG, "Service Err 2 " + Err.getMessage());
        }


        /*GET THE POSITION OF EVERY VEHICLE OF THE FLEET*/
        try{
            // If no fleet is saved, the default text is not a JSON array, so the constructor
            // throws and the loop below is skipped; this is logged as "Service Err 3".
            responseJSONArr =  new JSONArray(sharedpreferences.getString("ma_flotte", "Mes Véhicules"));
            no_buy_vehicle = new ArrayList<String>();

            // One request is sent per fleet entry. The requests are independent, so answers may
            // arrive in any order, and the counter and list are updated as each one lands.
            for(int i=0; i<responseJSONArr.length(); i++){
                JSONObject responseJSON_Itt = responseJSONArr.getJSONObject(i);
                // The variable is final so the callback can use it as the marker title and as the
                // entry added to no_buy_vehicle.
                final String register = responseJSON_Itt.getString("register");

                // Entries whose register equals the server's authentication error text send no
                // request, but they still count in responseJSONArr.length().
                if(!responseJSON_Itt.getString("register").equals("Bad authentification parameters")) {
                    Log.i("TrackAsYouGo", " Service Reg " + register);
                    SendGet request = new SendGet(new CallBack() {
                        @Override
                        public void run(Object result) {
                            try {
                                // The answer is parsed first, so non-JSON text throws into the
                                // catch before countVehicle is incremented.
                                JSONObject responseJSON_Itt = new JSONObject((String) result);
                                countVehicle += 1;

                                // A missing subscription is detected by a substring search on the
                                // raw reply text, not by reading a JSON field.
                                if(((String) result).contains("no active subscription")){
                                    no_buy_vehicle.add(register);
                                }else{
                                    // "name_location" holds name, latitude and longitude separated
                                    // by colons; for example "Depot:4.05:9.7" gives location
                                    // "Depot", lat 4.05 and lon 9.7. A name that contains a colon
                                    // shifts the fields and makes parseFloat throw.
                                    final String location = responseJSON_Itt.getString("name_location").split(":")[0];
                                    // These Float locals shadow the lat/lon fields, so the marker
                                    // uses the vehicle position and the GPS fields stay unchanged.
                                    final Float lat =  Float.parseFloat(responseJSON_Itt.getString("name_location").split(":")[1]);
                                    final Float lon =  Float.parseFloat(responseJSON_Itt.getString("name_location").split(":")[2]);
                                    // The value is discarded, but getString throws if "date" is
                                    // absent, so such an answer reaches the catch and adds no
                                    // marker.
                                    responseJSON_Itt.getString("date");
                                    // Each answer fetches the map again. Markers accumulate, and
                                    // the camera ends on whichever vehicle answered last.
                                    MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.MapView);
                                    mapFragment.getMapAsync(new OnMapReadyCallback() {
                                        @Override
                                        public void onMapReady(GoogleMap googleMap) {
                                            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                                            googleMap.getUiSettings().setZoomGesturesEnabled(true);
                                            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                                            CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(lat, lon)).zoom(12).build();
                                            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                                            MarkerOptions marker = new MarkerOptions().position(new LatLng(lat, lon)).title(register).snippet(location);
                                            googleMap.addMarker(marker);
                                        }
                                    });
                                }
                                Log.i(TAG, " no_buy_vehicle " + no_buy_vehicle.isEmpty());
                                // The dialog appears only when at least one vehicle lacks a
                                // subscription and the answer count equals the fleet length. With
                                // three vehicles, only the third counted answer, whatever its
                                // order, can show it.
                                if(!no_buy_vehicle.isEmpty() && countVehicle == responseJSONArr.length()){
                                    // Builds the message with each register on its own line,
                                    // preceded by a blank line and a tab.
                                    String no_vehicule_list = "";
                                    for(int i=0; i<no_buy_vehicle.size(); i++) {
                                        no_vehicule_list +=  "\n\n\t"+no_buy_vehicle.get(i) ;
                                    }
                                    // RENOUVELLER opens PaymentActivity; PLUS TARD does nothing
                                    // beyond the automatic dismissal that AlertDialog buttons
                                    // perform.
                                    new AlertDialog.Builder(mContext)
                                            .setTitle("FORFAIT EXPIRÉ")
                                            .setMessage("Les véhicules suivants n'ont pas de forfait en cours de validité:" + no_vehicule_list)
                                            .setPositiveButton("RENOUVELLER", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    startActivity(new Intent(mContext, PaymentActivity.class));
                                                }
                                            })
                                            .setNegativeButton("PLUS TARD", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) { }
                                            })
                                            .setIcon(R.drawable.flaterate)
                                            .show();
                                }

                            }catch(Exception e){
                                // Errors in one answer are logged and affect only that vehicle's
                                // marker and its count.
                                Log.i("TrackAsYouGo", " Service Err 1 " + e.getMessage());
                            }

                        }
                    });

                    // The request path is
                    // entities.customer/position/{number}/{password}/{register}. Number and
                    // password are URL-encoded with Uri.encode; the register is appended as is.
                    request.execute("entities.customer/position/"+Uri.encode(sharedpreferences.getString("user_number", ""))
                            +"/"+Uri.encode(sharedpreferences.getString("user_password", ""))+ "/"+register);
                }
            }

        }catch(Exception Err){
            Log.i(TAG, "Service Err 3 " + Err.getMessage());
        }


        // Stores the prompt text under "typeService" and then opens MaFlotteActivity. Because
        // commit runs first, the value is on disk before the next screen starts.
        findViewById(R.id.positionBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.putString("typeService", "Selectionnez le véhicule à déterminer la position");
                editor.commit();
                startActivity(new Intent(mContext, MaFlotteActivity.class));
            }
        });
        // The drawer row repeats the position button's action, so both must be kept in step.
        findViewById(R.id.lyt_position).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.putString("typeService", "Selectionnez le véhicule à déterminer la position");
                editor.commit();
                startActivity(new Intent(mContext, MaFlotteActivity.class));
            }
        });

        // ACTION ON BTN GEOFENCE //
        findViewById(R.id.geofenceBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, GeofenceActivity.class));
            }
        });
        findViewById(R.id.lyt_geofence).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, GeofenceActivity.class));
            }
        });

        // This button opens the same MaFlotteActivity as the position button; only the
        // "typeService" text it stores differs.
        findViewById(R.id.trajetBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.putString("typeService", "Liste de ma flotte");
                editor.commit();
                startActivity(new Intent(mContext, MaFlotteActivity.class));
            }
        });
        findViewById(R.id.lyt_trajet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.putString("typeService", "Liste de ma flotte");
                editor.commit();
                startActivity(new Intent(mContext, MaFlotteActivity.class));
            }
        });

        // The report button and the history row both open StatusActivity.
        findViewById(R.id.reportBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, StatusActivity.class));
            }
        });
        findViewById(R.id.lyt_histo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, StatusActivity.class));
            }
        });

        // The subscription button and its drawer row both open PaymentActivity.
        findViewById(R.id.souscriptionBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, PaymentActivity.class));
            }
        });
        findViewById(R.id.lyt_subcripbe).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, PaymentActivity.class));
            }
        });

        // This row shows the same account dialog as the action_account menu item.
        findViewById(R.id.lyt_statut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                account_detail();
            }
        });

        // ACTION_DIAL only opens the dialer with the number filled in and does not place the call,
        // so no call permission is needed.
        findViewById(R.id.lyt_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:"+"600000000"));
                startActivity(intent);
            }
        });
        // Logging out overwrites the stored number and password with empty strings before
        // LoginActivity starts, so later requests from this screen send empty credentials.
        findViewById(R.id.lyt_deconnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.putString("user_number", "");
                editor.putString("user_password", "");
                editor.commit();
                startActivity(new Intent(mContext, LoginActivity.class));
            }
        });
        findViewById(R.id.lyt_reset_pwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the password change dialog each time the row is tapped; its views are
                // looked up inside the dialog, not the activity.
                final Dialog dialog = new Dialog(mContext);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_reset_password);

                dialog.findViewById(R.id.username).setSelected(true);
                ((TextView) dialog.findViewById(R.id.username)).setText(sharedpreferences.getString("username", ""));


                dialog.findViewById(R.id.close_dialog).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.findViewById(R.id.change_pwd).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Checks run in a fixed order: new and confirmation must be non-empty and
                        // equal, then the old password must match the stored one. A request is
                        // sent only if both pass.
                        if(checkPassWordAndConfirmPassword(((TextView) dialog.findViewById(R.id.new_pwd)).getText().toString(),
                                ((TextView) dialog.findViewById(R.id.new_pwd_confirm)).getText().toString())){
                            // The old password is checked locally against the stored copy, with no
                            // server call.
                            if(sharedpreferences.getString("user_password", "").equals(((TextView) dialog.findViewById(R.id.old_pwd)).getText().toString())){
                                ((TextView) dialog.findViewById(R.id.label_msg)).setText("En cours de mise à jour...");
                                // The callback first sets the failure text and overwrites it only
                                // when the reply contains the success phrase, so any other reply
                                // leaves the failure message showing.
                                SendGet request = new SendGet(new CallBack() {
                                    @Override
                                    public void run(Object result) {
                                        try{
                                            ((TextView) dialog.findViewById(R.id.label_msg)).setText("Echec de mise à jour");
                                            if(((String) result).contains("User Password successifully update")){
                                                // The stored password is replaced only after the
                                                // server confirms, so requests sent before then
                                                // still carry the old one.
                                                editor.putString("user_password", ((TextView) dialog.findViewById(R.id.new_pwd)).getText().toString());
                                                editor.commit();
                                                ((TextView) dialog.findViewById(R.id.label_msg)).setText("Mise à jour réussite");
                                            }
                                        }catch(Exception e){
                                            ((TextView) dialog.findViewById(R.id.label_msg)).setText("Erreur inconue, réessayez plus tard");
                                            Log.i(TAG, " State Subscribe Err " + e.getMessage());
                                        }
                                    }
                                });

                                // The path is
                                // entities.customer/updatePasswordUser/{number}/{old}/{new}. The
                                // stored password is still the old one here, because it changes
                                // only in the callback.
                                request.execute("entities.customer/updatePasswordUser/"+Uri.encode(sharedpreferences.getString("user_number", ""))+ "/"
                                        +Uri.encode(sharedpreferences.getString("user_password", ""))+"/"+Uri.encode(((TextView) dialog.findViewById(R.id.new_pwd)).getText().toString()));

                            }else{
                                ((TextView) dialog.findViewById(R.id.label_msg)).setText("Ancien mot de passe incorrect");
                            }
                        }else{
                            ((TextView) dialog.findViewById(R.id.label_msg)).setText("Veuillez bien confirmer votre mot de passe !!");
                        }
                    }
                });

                // The dialog is shown right away; the label is updated later as the request
                // returns.
                dialog.show();
            }
        });
        /**END: SETUP THE ACTIONBAR**/

        /* Serve a afficher lorsque le drawer est ouvrert*/
        try{
            ((TextView) findViewById(R.id.phone)).setText(sharedpreferences.getString("lastname", ""));
            ((TextView) findViewById(R.id.nb_vehicule)).setText(":"+(new JSONArray(sharedpreferences.getString("ma_flotte", "Mes Véhicules"))).length());
        }catch(Exception Err){
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) { getMenuInflater().inflate(R.menu.menu_layout, menu); return true; }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true for handled items stops further processing; any other item goes to the
        // superclass.
        switch (item.getItemId()) {
            // The home button toggles the start drawer depending on whether it is currently
            // visible.
            case android.R.id.home:
                if(mDrawerLayout.isDrawerVisible(Gravity.START))
                    mDrawerLayout.closeDrawer(Gravity.START);
                else
                    mDrawerLayout.openDrawer(Gravity.START);

                return true;
            case R.id.action_position:

                LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
                // When GPS is off, only the location settings screen opens; no position is read on
                // this tap.
                if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }else{
                    // A null location leads to the toast below and no marker, so the user must tap
                    // again once a fix exists.
                    AppLocationService appLocationService = new AppLocationService(mContext);
                    Location gpsLocation = appLocationService
                            .getLocation(LocationManager.GPS_PROVIDER);

                    if (gpsLocation != null) {
                        // The fix is stored in the fields that the map callback reads when it
                        // runs.
                        lat = gpsLocation.getLatitude();
                        lon = gpsLocation.getLongitude();

                        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.MapView);
                        mapFragment.getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap googleMap) {
                                googleMap.getUiSettings().setZoomGesturesEnabled(true);
                                googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                                CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(lat, lon)).zoom(12).build();
                                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                                MarkerOptions marker = new MarkerOptions().position(new LatLng(lat, lon)).title("Ma Position");
                                // An orange hue sets the user's own marker apart from the fleet
                                // markers, which use the default color.
                                marker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE));
                                googleMap.addMarker(marker);
                            }
                        });

                    }else{
                        Toast.makeText(mContext, "Recherche de votre position...", Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            // The account item opens the same dialog as the drawer's status row.
            case R.id.action_account:
                account_detail();
                return true;
            default:

                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shows the username and fleet size from preferences, then fills a list of subscriptions from
     * a server request. The dialog is shown before the reply arrives.
     */
    void account_detail(){
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_statut_account);


        dialog.findViewById(R.id.username).setSelected(true);
        ((TextView) dialog.findViewById(R.id.username)).setText(sharedpreferences.getString("username", ""));

        // Counts the saved fleet. The parse reassigns the shared responseJSONArr field, and a
        // failed parse leaves the count view unchanged.
        try{
            responseJSONArr =  new JSONArray(sharedpreferences.getString("ma_flotte", "Mes Véhicules"));
            ((TextView) dialog.findViewById(R.id.nb_vehicule)).setText(responseJSONArr.length()+"");
        }catch(Exception e){
        }

        SendGet request = new SendGet(new CallBack() {
            @Override
            public void run(Object result) {
                try{
                    // The reply must be a JSON array of subscriptions; any other text throws, and
                    // the catch writes an error into the empty view.
                    JSONArray responseJSON_Arr = new JSONArray((String) result);
                    final ArrayList<Report> values = new ArrayList<Report>();

                    // An empty array only shows a toast, and the list keeps no adapter.
                    if(responseJSON_Arr.length()==0){
                        Toast.makeText(mContext, "Aucun véhicule trouvé", Toast.LENGTH_SHORT).show();

                    }else {
                        ListView report_listView = (ListView) dialog.findViewById(R.id.list_expire);
                        // The empty view takes the list's place while its adapter has no rows.
                        report_listView.setEmptyView(dialog.findViewById(R.id.empty));

                        for (int i = 0; i < responseJSON_Arr.length(); i++) {
                            JSONObject responseJSON_Itt = responseJSON_Arr.getJSONObject(i);

                            String start_dateTime = responseJSON_Itt.getString("startDate");
                            String dateTime = responseJSON_Itt.getString("endDate");

                            // Each date keeps only the text before the first '+', so "X+Y" becomes
                            // "X". A date with no '+' gives indexOf -1, substring throws, and the
                            // error text is shown.
                            start_dateTime = start_dateTime.substring(0, start_dateTime.indexOf('+'));
                            dateTime = dateTime.substring(0, dateTime.indexOf('+'));

                            // Each subscription becomes a Report built from register, trimmed
                            // start and end dates, plan title and active flag.
                            values.add(new Report(responseJSON_Itt.getString("register"), start_dateTime,
                                    dateTime, responseJSON_Itt.getString("titleFlaterate"), responseJSON_Itt.getBoolean("isActive")));
                        }
                        AdapterSubcription report_adapter = new AdapterSubcription(ServiceActivity.this, values);
                        report_listView.setAdapter(report_adapter);
                    }
                }catch(Exception e){
                    ((TextView) dialog.findViewById(R.id.empty)).setText("Erreur inconue, réessayez plus tard");
                    Log.i(TAG, " State Subscribe Err " + e.getMessage());
                }

            }
        });

        // The path is entities.customer/allstatesouscription/{number}/{password}, with both values
        // URL-encoded.
        request.execute("entities.customer/allstatesouscription/"+Uri.encode(sharedpreferences.getString("user_number", ""))+ "/"
                +Uri.encode(sharedpreferences.getString("user_password", "")));


        dialog.findViewById(R.id.close_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Buying closes the dialog after starting PaymentActivity.
        dialog.findViewById(R.id.buy_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, PaymentActivity.class));
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Returns true only when both strings are non-empty and equal: ("abc","abc") is true, ("","")
     * is false and ("abc","abd") is false. Whitespace is not trimmed, and the callers pass
     * getText().toString(), which is never null.
     */
    public boolean checkPassWordAndConfirmPassword(String str_pass, String str_pass_confirm){
        boolean pstatus = false;

        if (!str_pass_confirm.isEmpty() && !str_pass.isEmpty())  {
            if (str_pass.equals(str_pass_confirm)) {
                pstatus = true;
            }
        }
        return pstatus;
    }

    /**
     * Back finishes this activity directly instead of the default handling.
     */
    @Override
    public void onBackPressed(){ ServiceActivity.this.finish(); }

    @Override
    protected void onPause() { super.onPause();  }
    /**
     * Hides the badge, requests fresh notifications, then fills the badge at once from the cache
     * so it does not wait for the network.
     */
    @Override
    protected void onResume() { super.onResume();
        try{
            findViewById(R.id.nb_notif).setVisibility(View.INVISIBLE);

            SendGet request = new SendGet(new CallBack() {
                @Override
                public void run(Object result) {
                    try{
                        Pattern p = Pattern.compile("notificationName");
                        JSONArray responseJSONArr =  null;
                        Matcher m = null;

                        // A reply containing the text "errors": clears both notification caches.
                        if(((String) result).contains("errors\":")){
                            editor.putString("geofence_alrm", "");
                            editor.putString("geofence_alrm2", "");
                            editor.commit();
                        }else{
                            // The reply must parse as a JSON array before it is cached raw under
                            // "geofence_alrm2".
                            responseJSONArr =  new JSONArray((String) result);
                            editor.putString("geofence_alrm2", (String) result);
                            editor.commit();
                            if(responseJSONArr!=null && responseJSONArr.length()!=0){
                                // The badge counts occurrences of the substring "notificationName"
                                // in the raw text, not array entries. Two notification objects
                                // with that key give 2.
                                m = p.matcher((String) result);

                                findViewById(R.id.nb_notif).setVisibility(View.VISIBLE);
                                int count=0;
                                while (m.find()) {
                                    count += 1;
                                }
                                ((TextView) findViewById(R.id.nb_notif)).setText(""+count);
                            }

                        }
                    }catch(Exception Err){
                    }
                }
            });

            request.execute("entities.customer/notifications/"+Uri.encode(sharedpreferences.getString("user_number", ""))+ "/"
                    +Uri.encode(sharedpreferences.getString("user_password", "")));

            // This cached pass runs right after the request is sent, so the previous count shows
            // first and the callback replaces it when the reply arrives.
            Pattern p = Pattern.compile("notificationName");
            JSONArray responseJSONArr =  new JSONArray(sharedpreferences.getString("geofence_alrm2", ""));
            Matcher m = p.matcher(sharedpreferences.getString("geofence_alrm2", ""));

            // As in onCreate, an empty "geofence_alrm2" array falls back to "geofence_alrm".
            if(responseJSONArr!=null && responseJSONArr.length()==0){
                responseJSONArr =  new JSONArray(sharedpreferences.getString("geofence_alrm", ""));
                m = p.matcher(sharedpreferences.getString("geofence_alrm", ""));
            }

            // The badge stays hidden when both caches are empty or missing, since the parse then
            // throws into the silent catch.
            if(responseJSONArr!=null && responseJSONArr.length()!=0){
                findViewById(R.id.nb_notif).setVisibility(View.VISIBLE);
                int count=0;

                while (m.find()) {
                    count += 1;
                }

                ((TextView) findViewById(R.id.nb_notif)).setText(count+"");
            }

        }catch(Exception ee){

        }
    }

    /**
     * Runs for the map requested in onCreate. It sets the hybrid type and enables zoom gestures
     * and the location button; no markers are added here.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

        googleMap.getUiSettings().setZoomGesturesEnabled(true);
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
    }

}
