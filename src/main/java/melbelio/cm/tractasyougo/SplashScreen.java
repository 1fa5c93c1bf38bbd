/*
 * Decides at startup where the user goes, using the number and password saved in the
 * "TrackAsYouGO" preferences. If either is missing, it waits SPLASH_TIME_OUT and opens
 * LoginActivity. Otherwise it fetches the vehicle list, saves the customer name and the raw list,
 * then fetches geofencing notifications and saves them before opening ServiceActivity. Any failure
 * in either response leads to LoginActivity. The second request is sent only from inside the first
 * callback, and both callbacks share the response fields and the preferences editor.
 */
package melbelio.cm.tractasyougo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import melbelio.cm.tractasyougo.Models.CallBack;
import melbelio.cm.tractasyougo.Models.SendGet;
import melbelio.cm.tractasyougo.Models.UpdateService;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashScreen extends Activity {

    /**
     * Delay in milliseconds before the login screen opens when no credentials are stored, so 2000
     * gives a two-second splash.
     */
    private static int SPLASH_TIME_OUT = 2000;
    Context mContext;
    SharedPreferences sharedpreferences;
    SharedPreferences.Editor editor;
    String response;
    JSONArray responseJSONArr;
    String TAG = "TrackAsYouGO";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        mContext = this;
        sharedpreferences = mContext.getSharedPreferences("TrackAsYouGO", Context.MODE_PRIVATE);
        editor = sharedpreferences.edit();

        // An empty string from either key counts as absent, so the network is contacted only when
        // both the number and the password are stored.
        if (sharedpreferences.getString("user_number",  "").isEmpty() || sharedpreferences.getString("user_password", "").isEmpty()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    /* No stored credentials: go to the login screen. */
                    Intent i = new Intent(SplashScreen.this, LoginActivity.class);
                    startActivity(i);
                    finish();
                }
            }, SPLASH_TIME_OUT);
        } else {

            // The result is cast to a String. Anything that is not a non-empty JSON array ends in
            // the catch below and sends the user to login.
            SendGet request = new SendGet(new CallBack() {
                @Override
                public void run(Object result) {
                    response = (String) result;

                    try {
                        responseJSONArr = new JSONArray(response);
                        // An empty list is treated like a failure, so the user returns to login
                        // rather than going to the service screen.
                        if (responseJSONArr.length() == 0)
                            throw new Exception("Aucun véhicule");
                        JSONObject responseJSON_Itt;
                        JSONObject responseJSON_Itt1;
                        for (int i = 0; i < responseJSONArr.length(); i++) {
                            responseJSON_Itt = responseJSONArr.getJSONObject(i);
                            // The customer field holds JSON as text, so it is parsed a second
                            // time. The username is rewritten for each element, so the last
                            // element's customer wins.
                            responseJSON_Itt1 = new JSONObject( responseJSON_Itt.getString("customer"));
                            editor.putString("username", responseJSON_Itt1.getString("firstname")+ " "+responseJSON_Itt1.getString("lastname" ));
                            editor.commit();
                            // The first element carrying the rejection text throws with that text.
                            // The username and list already committed for earlier elements stay
                            // stored.
                            if (!responseJSONArr.getJSONObject(i).getString("register").equals("Bad authentification parameters")) {
                                editor.putString("ma_flotte", response);
                                editor.commit();
                                // Only the final element triggers the notification request. With
                                // three valid vehicles it is sent once, when i is 2, after
                                // ma_flotte has been written three times.
                                if (i == responseJSONArr.length() - 1) {
                                    //=================================== Get Notification Geofencing
                                    SendGet request = new SendGet(new CallBack() {
                                        @Override
                                        public void run(Object result) {
                                            try {
                                                response = (String) result;
                                                // A plain text match on an errors key clears both
                                                // geofence entries without parsing the body.
                                                if (response.contains("errors\":")) {
                                                    editor.putString("geofence_alrm", "");
                                                    editor.putString("geofence_alrm2", "");
                                                    editor.commit();
                                                } else {
                                                    // Parsing here only checks that the body is a JSON
                                                    // array. A body that is neither an error nor an
                                                    // array throws and leads to LoginActivity.
                                                    responseJSONArr = new JSONArray(response);
                                                    editor.putString("geofence_alrm2", response);
                                                    editor.commit();
                                                }
                                                Intent intent = new Intent(mContext, ServiceActivity.class);
                                                startActivity(intent);
                                                finish();
                                            }catch (Exception e){
                                                Intent intent = new Intent(mContext, LoginActivity.class);
                                                startActivity(intent);
                                                finish();
                                                Log.e(TAG, "Err Splsh "+e.getMessage());
                                            }
                                        }
                                    });
                                    request.execute("entities.customer/notifications/" + Uri.encode(sharedpreferences.getString("user_number", ""))+"/"+Uri.encode(sharedpreferences.getString("user_password", "")));
                                    //============================================
                                }
                            } else
                                throw new Exception(responseJSONArr.getJSONObject(i).getString("register"));
                        }
                    } catch (Exception e) {
                        Intent intent = new Intent(mContext, LoginActivity.class);
                        startActivity(intent);
                        finish();
                        Log.e(TAG, "Err Splsh "+e.getMessage());
                    }
                }
            });
            request.execute("entities.customer/myVehiclesList/" + Uri.encode(sharedpreferences.getString("user_number","")) + "/" + Uri.encode(sharedpreferences.getString("user_password", "")));
        }

        // Runs at once on both paths, before any delayed navigation or response arrives.
        startService(new Intent(this, UpdateService.class));

    }
}
