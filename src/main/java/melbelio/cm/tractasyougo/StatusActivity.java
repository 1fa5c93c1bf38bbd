/*
 * Lists the user's subscriptions with their validity period, plan title and active flag. onCreate
 * shows a loading dialog, hides the date controls of the report layout, and requests the
 * subscription states with the stored credentials. The callback turns each JSON element into a
 * Report and gives the list to AdapterSubcription on the ListView. The dialog is dismissed whether
 * or not parsing succeeds.
 */
package melbelio.cm.tractasyougo;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import melbelio.cm.tractasyougo.Models.AdapterSubcription;
import melbelio.cm.tractasyougo.Models.CallBack;
import melbelio.cm.tractasyougo.Models.Report;
import melbelio.cm.tractasyougo.Models.SendGet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatusActivity extends AppCompatActivity {

    Context mContext;
    SharedPreferences sharedpreferences;
    SharedPreferences.Editor editor;
    /**
     * start_dateTime and dateTime are reused for each element to hold the trimmed start and end of
     * the current subscription.
     */
    String start_dateTime, end_dateTime, statut, dateTime;
    SimpleDateFormat formatter, formatter2;
    Dialog dialogPos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        mContext = this;
        sharedpreferences = mContext.getSharedPreferences("TrackAsYouGO", Context.MODE_PRIVATE);
        editor = sharedpreferences.edit();
        formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        formatter2 = new SimpleDateFormat("dd.MMMyyyy HH:mm");

        dialogPos = new Dialog(mContext);
        dialogPos.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogPos.setContentView(R.layout.dialog_display_loading);
        TextView tv = (TextView) dialogPos.findViewById(R.id.dialog_title);
        tv.setText(":: Chargement des états...");
        // With touch-outside cancelling turned off, the dialog stays up until the callback
        // dismisses it.
        dialogPos.setCanceledOnTouchOutside(false);
        dialogPos.show();

        // This request takes no date range, so the layout's date labels, fields and buttons are
        // hidden.
        findViewById(R.id.textView4).setVisibility(View.GONE);
        findViewById(R.id.date_end_btn).setVisibility(View.GONE);
        findViewById(R.id.textView6).setVisibility(View.GONE);
        findViewById(R.id.start_date).setVisibility(View.GONE);
        findViewById(R.id.date_end).setVisibility(View.GONE);
        findViewById(R.id.date_start_btn).setVisibility(View.GONE);

        //=================================== Get subscription states
        SendGet request = new SendGet(new CallBack() {
            @Override
            public void run(Object result) {
                try {
                    // The result must be a JSON array. Any other body throws and jumps to the
                    // catch.
                    JSONArray responseJSON_Arr = new JSONArray((String) result);
                    ArrayList<Report> values = new ArrayList<>();

                    // With no subscriptions, only a toast is shown and the list gets no adapter.
                    if(responseJSON_Arr.length() == 0){
                        Toast.makeText(mContext , "Aucune souscription trouvée", Toast.LENGTH_SHORT).show();
                    }else {
                        ListView listView = (ListView) findViewById(R.id.listView);
                        listView.setEmptyView(findViewById(R.id.empty));

                        for(int i = 0; i< responseJSON_Arr.length(); i++){
                            JSONObject responseJSON_Itt = responseJSON_Arr.getJSONObject(i);
                            start_dateTime = responseJSON_Itt.getString("startDate");
                            dateTime = responseJSON_Itt.getString("endDate");
                            // Cuts at the first '+' to drop the time zone offset, so
                            // "12:30:00+01:00" becomes "12:30:00". A value without '+' makes
                            // indexOf return -1, so substring throws and no rows are shown.
                            start_dateTime = start_dateTime.substring(0, start_dateTime.indexOf('+'));
                            dateTime = dateTime.substring(0, dateTime.indexOf('+'));
                            values.add(new Report(
                                    responseJSON_Itt.getString("register"),
                                    start_dateTime,
                                    dateTime,
                                    responseJSON_Itt.getString("titleFlaterate"),
                                    responseJSON_Itt.getBoolean("isActive")
                            ));                      }

                        AdapterSubcription report_adapter = new AdapterSubcription(StatusActivity.this, values);
                        listView.setAdapter(report_adapter);
                    }
                } catch (Exception e) {
                    Log.i("TrackAsYouGO Report Err", e.getMessage());
                    dialogPos.dismiss();
                }
                // Reached after both branches, so the dialog also closes for an empty list.
                dialogPos.dismiss();

            }
        });

        request.execute("entities.customer/allstatesouscription/" + Uri.encode(sharedpreferences.getString("user_number","")) + "/" + Uri.encode(sharedpreferences.getString("user_password", "")));
    }
}
