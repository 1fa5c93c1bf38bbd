/*
 * Lists the vehicle registers that the login screen cached as "ma_flotte" and acts on a tapped row
 * according to the stored "typeService" text, which also chooses the action-bar icon. In position
 * mode, a loading dialog is shown and a runnable requests the tapped vehicle's latest position. It
 * then opens PositionMap with the name, coordinates, date and speed, or shows a dialog when there
 * is no subscription, no report or an unreadable reply. Immobilise mode only shows a toast, and
 * every other mode opens JourneyActivity for the register. The vehicle field is the link between
 * the click handler and the runnable, so it must be set before the runnable is posted.
 */
package melbelio.cm.tractasyougo;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import melbelio.cm.tractasyougo.Models.CallBack;
import melbelio.cm.tractasyougo.Models.SendGet;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MaFlotteActivity extends AppCompatActivity {
    Context mContext;
    String response = "";
    JSONArray responseJSONArr;
    JSONObject responseJSON_Itt;
    ListView listView;
    /**
     * namePage is compared to the mode texts by exact string. vehicle holds the register of the
     * last tapped row and is used by the position request.
     */
    String namePage, vehicle;
    SharedPreferences sharedpreferences ;
    SharedPreferences.Editor editor ;
    Runnable runnableGeoLOc;
    Dialog dialog;
    Handler handler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maflotte);
        mContext = this;


        sharedpreferences = mContext.getSharedPreferences("TrackAsYouGO", Context.MODE_PRIVATE);
        editor = sharedpreferences.edit();
        listView = (ListView)findViewById(R.id.listView);
        final ArrayList<String> values = new ArrayList<String>();
        // The default "Mes Véhicules" matches none of the compared modes, so without a stored
        // type, taps open the journey screen.
        namePage= sharedpreferences.getString("typeService", "Mes Véhicules");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(" Liste des véhicules");
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        if(namePage.equals("Selectionnez le véhicule à déterminer la position")){
            getSupportActionBar().setIcon(R.drawable._icon_position);
        }
        else if (namePage.equals("Liste de ma flotte")){
            getSupportActionBar().setIcon(R.drawable._icone_trajet);
        }


        // One dialog is built here and reused for every request, with its title changed before
        // each use.
        dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_display_loading);
        ((TextView)dialog.findViewById(R.id.dialog_title)).setText(":: Chargement véhicule(s)...");


        handler=new Handler();
        runnableGeoLOc = new Runnable() {
            @Override
            public void run() {
                SendGet sendget = new SendGet(new CallBack() {
                    @Override
                    public void run(Object result) {
                        try {
                            response = (String) result;
                            // Parsing happens before the text checks below, so any reply that is
                            // not a JSON object goes straight to the catch and its generic dialog.
                            responseJSON_Itt = new JSONObject(response);

                            if(  response.contains("No valid souscription")){
                                        new AlertDialog.Builder(mContext)
                                                .setTitle("Erreur Souscription")
                                                .setMessage("Aucun forfait n'a été souscrit pour cette unité")
                                                .setPositiveButton("FERMER", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                    }
                                                })
                                                .setIcon(android.R.drawable.ic_delete)
                                                .show();
                            }
                            else if(((String) result).equals("{}")){
                                new AlertDialog.Builder(mContext)
                                        .setTitle("Alerte")
                                        .setMessage("Cette unité ne communique pas veuillez vous rapprocher de NORVELIS")
                                        .setPositiveButton("FERMER", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_delete)
                                        .show();
                            }
                            else {
                                // name_location is "name:latitude:longitude"
                                Intent intent = new Intent(mContext, PositionMap.class);
                                // For example, "Depot:4.05:9.70" gives the name "Depot", latitude
                                // 4.05f and longitude 9.7f. If the value has fewer than three
                                // parts, indexing throws and the generic error dialog is shown.
                                intent.putExtra("name_location", responseJSON_Itt.getString("name_location").split(":")[0]);
                                intent.putExtra("latitude", Float.parseFloat(responseJSON_Itt.getString("name_location").split(":")[1]));
                                intent.putExtra("longitude", Float.parseFloat(responseJSON_Itt.getString("name_location").split(":")[2]));
                                intent.putExtra("vehicle",vehicle);
                                intent.putExtra("date",responseJSON_Itt.getString("date"));
                                intent.putExtra("speed",responseJSON_Itt.getString("speed"));
                                startActivity(intent);
                            }

                        }catch (Exception e){
                            Log.i("TrackAsYouG",e.getMessage());
                            new AlertDialog.Builder(mContext)
                                    .setTitle("ERREUR")
                                    .setMessage("Désolé, une erreur inconnu est survenue veuillez réessayer plus tard si cela persiste veuillez vous rapprocher de NORVELIS.")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_menu_info_details)
                                    .show();
                        }
                        // This runs after the try/catch, so the loading dialog closes on every
                        // outcome, including errors.
                        dialog.dismiss();
                    }
                });
                // The credentials are URI-encoded like the login requests; the register from the
                // tapped row is appended as the last path segment.
                sendget.execute("entities.customer/position/"+Uri.encode(sharedpreferences.getString("user_number", ""))+"/"+Uri.encode(sharedpreferences.getString("user_password", ""))+"/"+vehicle);
            }
        };



        try {
            //read Ma flotte settings
            responseJSONArr = new JSONArray(sharedpreferences.getString("ma_flotte","Mes Véhicules"));
            for (int i = 0; i < responseJSONArr.length();i++){
                responseJSON_Itt = responseJSONArr.getJSONObject(i);
                // Entries whose register equals the bad-credentials text are skipped. The rest are
                // listed in server order, and duplicates are kept.
                if(!responseJSON_Itt.getString("register").equals("Bad authentification parameters"))
                    //Set all Register date in a list
                values.add(responseJSON_Itt.getString("register"));
            }


            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1,android.R.id.text1,values);
            //Display liste of register from listView
            ((TextView) findViewById(R.id.nbUnits)).setText(" :"+adapter.getCount());
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {
                    if(namePage.equals("Selectionnez le véhicule à déterminer la position")){
                        ((TextView)dialog.findViewById(R.id.dialog_title)).setText(":: Chargement position...");
                        // Tapping outside cannot close the dialog while the position request is
                        // running.
                        dialog.setCanceledOnTouchOutside(false);

                        // Set before posting so that the runnable's URL names this row's vehicle.
                        vehicle = values.get(position);
                        dialog.show();
                        handler.postDelayed(runnableGeoLOc,1);

                    }else if(namePage.equals("Selectionnez le véhicule à immobiliser")){
                        Toast.makeText(getApplicationContext(),"La fonction Immobilisation est en cours d'implémentation",Toast.LENGTH_LONG).show();
                    }
                    else{
                        Intent intent = new Intent(mContext, JourneyActivity.class);
                        intent.putExtra("vehicle",values.get(position));
                        startActivity(intent);
                    }

                }

            });


        }catch (Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true ;
        // Up in the action bar behaves like Back; every other item falls through to the
        // superclass.
        switch (item.getItemId()) {
            //HOME QUIT APP ACTION
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;

        }
        return result ;
    }

}
