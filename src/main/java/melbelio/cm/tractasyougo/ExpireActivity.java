/*
 * Shows the expiry list screen: it reads the stored user number and password, sends a SendGet
 * request to the remove_geofence path built from them, and when the callback runs it attaches an
 * AdapterExpire over a new, empty list of Expire items to the list_expire view.
 */
package melbelio.cm.tractasyougo;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import melbelio.cm.tractasyougo.Models.AdapterExpire;
import melbelio.cm.tractasyougo.Models.CallBack;
import melbelio.cm.tractasyougo.Models.Expire;
import melbelio.cm.tractasyougo.Models.SendGet;

import java.util.ArrayList;
import java.util.List;

public class ExpireActivity extends AppCompatActivity {
    SharedPreferences sharedpreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expire);
        // Uses the same preference file as GeofenceActivity; a missing user_number or
        // user_password becomes an empty path segment after Uri.encode.
        sharedpreferences = getSharedPreferences("TrackAsYouGO",
                Context.MODE_PRIVATE);
        new SendGet(new CallBack() {
            @Override
            public void run(Object result) {
                ListView lv = (ListView) findViewById(R.id.list_expire);
                List<Expire> myListOfItems = new ArrayList<Expire>();
                AdapterExpire expire_adapter = new AdapterExpire(
                        ExpireActivity.this, myListOfItems);
                lv.setAdapter(expire_adapter);
            }
        }).execute(
                "entities.customer/remove_geofence/"
                        + Uri.encode(sharedpreferences.getString("user_number", ""))
                        + "/" + Uri.encode(sharedpreferences.getString("user_password", "")) + "/");
    }
}
