/*
 * Lists the registration numbers of the vehicles saved under the "ma_flotte" preference, with
 * their count beside the list. Tapping a vehicle runs Billing.pay for it and shows a dialog saying
 * whether the payment went through; the action bar's up button goes back.
 */
package melbelio.cm.tractasyougo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import billing.Billing;

import java.util.ArrayList;

import org.json.JSONArray;

public class PaymentActivity extends AppCompatActivity {
    Context mContext;
    SharedPreferences sharedpreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maflotte);
        mContext = this;
        sharedpreferences = mContext.getSharedPreferences("TrackAsYouGO", Context.MODE_PRIVATE);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(" Paiement du forfait");
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Final so the click listener can read it; the adapter shares this same list, so a clicked
        // position indexes it directly.
        final ArrayList<String> values = new ArrayList<String>();
        // The stored value is read as a JSON array of objects, each giving its "register" field;
        // when nothing is stored, the default text is not a JSON array, so parsing throws and the
        // list stays empty.
        try {
            //read Ma flotte settings
            JSONArray responseJSONArr = new JSONArray(sharedpreferences.getString("ma_flotte", "Mes Véhicules"));
            for (int i = 0; i < responseJSONArr.length(); i++)
                values.add(responseJSONArr.getJSONObject(i).getString("register"));
        } catch (Exception e) {
            // An object without "register" also lands here, keeping the entries added before it.
            e.printStackTrace();
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, android.R.id.text1, values);
        ((TextView) findViewById(R.id.nbUnits)).setText(" :" + adapter.getCount());
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String vehicle = values.get(position);
                // The payment runs while the dialog is built, before it appears, and its boolean
                // result picks the message.
                new AlertDialog.Builder(mContext)
                        .setTitle("PAIEMENT")
                        .setMessage(Billing.pay(vehicle) ? "Le forfait du véhicule " + vehicle + " a été payé."
                                : "Le paiement du forfait du véhicule " + vehicle + " n'a pas abouti.")
                        .setPositiveButton("FERMER", new DialogInterface.OnClickListener() {
                            // Nothing to do here: the button dismisses the dialog by itself.
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .setIcon(R.drawable.flaterate)
                        .show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
