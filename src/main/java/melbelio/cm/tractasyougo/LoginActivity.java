/*
 * Logs a customer in to the remote service with the number and password typed into the form, then
 * opens ServiceActivity. The login button saves both values to the "TrackAsYouGO" shared
 * preferences and posts a runnable that chains two SendGet requests. The first fetches the vehicle
 * list. The second, started only after the last vehicle entry is read, fetches the inside/outside
 * notifications. Along the way the replies are cached in preferences under "username", "lastname",
 * "ma_flotte" and "geofence_alrm2" for later screens. An empty list, a bad-credentials reply or
 * any parse failure stops the loading animation and shows a dialog instead. The response and JSON
 * fields are shared by both callbacks, which overwrite them in turn.
 */
package melbelio.cm.tractasyougo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import melbelio.cm.tractasyougo.Models.CallBack;
import melbelio.cm.tractasyougo.Models.SendGet;

import com.roger.psdloadingview.library.PsdLoadingView;
import com.roger.psdloadingview.library.animate.EatAnimate;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    Context mContext;
    /**
     * Text of whichever request answered last. The outer catch reads it to tell a credentials
     * error from other failures.
     */
    String response = "";
    JSONArray responseJSONArr;
    JSONObject responseJSON_Itt;


    SharedPreferences sharedpreferences;
    SharedPreferences.Editor editor;
    String TAG = "TrackAsYouGO";

    /**
     * The request chain is kept in this runnable so the button handler only has to post it to the
     * Handler.
     */
    Runnable runnable;
    Handler handler;
    PsdLoadingView ON_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mContext = this;
        // Window.setStatusBarColor exists only from API 21, and the translucent flag must be
        // cleared and the bar-background flag set for the colour to take effect.
        if (Build.VERSION.SDK_INT > 20) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.color_2));
        }
        ON_password = (PsdLoadingView) findViewById(R.id.ON_password);

        // This preferences file is shared with other screens; MaFlotteActivity reads "ma_flotte",
        // "user_number", "user_password" and "typeService" back from it.
        sharedpreferences = mContext.getSharedPreferences("TrackAsYouGO", Context.MODE_PRIVATE);
        editor = sharedpreferences.edit();

        handler=new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {

                //RECUPERATION DES VÉHICULES DE L'UTILISATEUR
                SendGet sendGet = new SendGet(new CallBack() {
                    @Override
                    public void run(Object result) {
                        response = (String) result;
                        try {
                            //Read Customers Vehicle list
                            responseJSONArr = new JSONArray(response);

                           // An empty array means the server returned no vehicles for these
                           // credentials. The user is shown the deactivation dialog and login
                           // stops here.
                           if(responseJSONArr.length()==0)
                            {
                                ON_password.stopLoading();
                                new AlertDialog.Builder(mContext)
                                        .setTitle("DÉSACTIVATION")
                                        .setMessage("Votre compte a été désactivé, après une longue période d'inactivité veuillez vous rapprocher de NORVELIS pour plus d'informations")
                                        .setPositiveButton("FERMER", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        })
                                        .setIcon(android.R.drawable.presence_offline)
                                        .show();

                            }

                            else {
                                // Each element's "customer" value is itself a JSON string and is
                                // parsed a second time. The name keys are rewritten on every pass,
                                // so the last element's names are the ones kept. The whole raw
                                // reply is saved as "ma_flotte" on each pass; for three vehicles
                                // that is three commits before the second request starts at i ==
                                // 2.
                                for (int i = 0; i < responseJSONArr.length(); i++) {
                                    // Read First Node
                                    responseJSON_Itt = responseJSONArr.getJSONObject(i);
                                    // Read User Name
                                    responseJSON_Itt = new JSONObject(responseJSON_Itt.getString("customer"));
                                    //Set Username
                                    editor.putString("username", responseJSON_Itt.getString("firstname") + " " + responseJSON_Itt.getString("lastname"));
                                    editor.putString("lastname", responseJSON_Itt.getString("lastname"));
                                    editor.commit();
                                    // Read  First vehicle Register
                                    responseJSON_Itt = responseJSONArr.getJSONObject(i);
                                    //Save Ma Flotte Data in SharedPreferences
                                    editor.putString("ma_flotte", response);
                                    editor.commit();

                                    // The notifications request starts only on the final element.
                                    // Any earlier element that fails to parse jumps to the outer
                                    // catch, and the request is never sent.
                                    if (i == responseJSONArr.length()-1)
                                    {
                                        Log.i(TAG,"Start ");
                                        //RECUPERATION DES Alertes D'INSIDE / OUTSIDE;
                                        SendGet sendGet = new SendGet(new CallBack() {
                                            @Override
                                            public void run(Object result) {
                                                try {
                                                    //Read JSONArray of user
                                                    response = (String) result;
                                                    Log.i(TAG,"Test 2 "+response);
                                                    // A reply containing an "errors" key is treated as
                                                    // having no notifications. Both alarm keys are
                                                    // blanked and login still completes.
                                                    if(response.contains("errors\":"))
                                                    {
                                                        editor.putString("geofence_alrm","");
                                                        editor.putString("geofence_alrm2","");
                                                        editor.commit();
                                                    }
                                                    else {
                                                        // This parse only checks that the reply is a JSON
                                                        // array before the raw text is cached. Text that is
                                                        // not an array goes to the catch below and keeps the
                                                        // user on this screen.
                                                        responseJSONArr = new JSONArray(response);
                                                        editor.putString("geofence_alrm2",response);
                                                        editor.commit();
                                                    }
                                                    ON_password.stopLoading();
                                                    startActivity(new Intent(mContext,ServiceActivity.class));
                                                    // Finishing removes the login screen from the back
                                                    // stack, so Back from ServiceActivity does not
                                                    // return here.
                                                    LoginActivity.super.finish();
                                                } catch (Exception ex) {
                                                    Log.i(TAG,"Test ex "+ex.getMessage());
                                                    // Wrapped on its own so that an exception from
                                                    // stopLoading cannot stop the error dialog from
                                                    // appearing.
                                                    try {ON_password.stopLoading(); }catch (Exception e){}
                                                    new AlertDialog.Builder(mContext)
                                                            .setTitle("Erreur Inconnue")
                                                            .setMessage("Veuillez réessayez plus tard.")
                                                            .setPositiveButton("FERMER", new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                                }
                                                            })
                                                            .setIcon(android.R.drawable.presence_offline)
                                                            .show();
                                                }
                                            }
                                        });
                                        //Send Login / Password
                                        sendGet.execute("entities.customer/notifications/" + Uri.encode(sharedpreferences.getString("user_number", "")) + "/" + Uri.encode(sharedpreferences.getString("user_password", "")));
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            Log.i(TAG,"Test ex "+ex.getMessage());
                            ON_password.stopLoading();
                                // A bad-credentials reply is not a JSON array, so it fails the
                                // parse above and is recognised here by a substring check. Any
                                // other failure, including a malformed vehicle entry, gets the
                                // generic dialog.
                                if(response.contains("Bad authentification parameters")) {
                                ON_password.stopLoading();
                                new AlertDialog.Builder(mContext)
                                        .setTitle("Authentification")
                                        .setMessage("Vos paramètres de connexion sont incorrects!!")
                                        .setPositiveButton("FERMER", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        })
                                        .setIcon(android.R.drawable.presence_offline)
                                        .show();
                            }
                            else {
                                new AlertDialog.Builder(mContext)
                                        .setTitle("ERREUR INCONNUE")
                                        .setMessage("S'il vous plait veuillez réessayer plus tard")
                                        .setPositiveButton("FERMER", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        })
                                        .setIcon(android.R.drawable.presence_offline)
                                        .show();
                            }
                        }
                    }
                });
                //Send Login / Password
                sendGet.execute("entities.customer/myVehiclesList/"+ Uri.encode(sharedpreferences.getString("user_number","")) +"/"+Uri.encode(sharedpreferences.getString("user_password","")));

            }
        };


        findViewById(R.id.ON_Btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Set Login ON A Local
                editor.putString("user_number", ((TextView) findViewById(R.id.ON_number)).getText().toString());
                editor.putString("user_password", ON_password.getText().toString());
                editor.commit();

                // Both fields must be non-empty; whitespace-only input still passes this check.
                if (!ON_password.getText().toString().isEmpty() && !((TextView) findViewById(R.id.ON_number)).getText().toString().isEmpty()) {
                    // The animation is set up again on every attempt before it starts.
                    ON_password.init(new EatAnimate());
                    ON_password.startLoading();
                    // Posting with a 1 ms delay lets this click handler return and the loading
                    // animation begin before the requests are started.
                    handler.postDelayed(runnable, 1);
                } else {
                    new AlertDialog.Builder(mContext)
                            .setTitle("CHAMPS VIDE(s)")
                            .setMessage("Veuillez définir vos paramètres de connexion")
                            .setPositiveButton("FERMER", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_secure)
                            .show();
                }
            }
        });


        //GESTION DE COMPTE
        findViewById(R.id.account_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Static help dialog; no request is made.
                new AlertDialog.Builder(mContext)
                        .setTitle("Comment avoir un compte ?")
                        .setMessage("Veuillez vous rapprocher de NORVELIS par l'une des adresses suivantes pour plus d'informations:\n Site Web   : norvelis.example\n Email         : sales@norvelis.example\n Téléphone: 000.000.000")
                        .setPositiveButton("FERMER", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
            }
        });
    }
    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


}
