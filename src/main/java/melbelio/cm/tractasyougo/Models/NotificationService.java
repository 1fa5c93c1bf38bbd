/*
 * Polls the server on four timers and turns its answers into system notifications: geofence
 * entries and exits every 90 seconds, subscription-consumption alerts daily, per-vehicle
 * communication checks every 25 hours, and suspension warnings every 26 hours. All tasks share one
 * Timer, but each only posts a Runnable to mHandler. That Runnable starts a SendGet request whose
 * CallBack parses the String result and posts the notification. Every request path carries
 * user_number and user_password from the private preferences file named by TAG. The vehicle check
 * also reads the fleet list in ma_flotte, and the geofence task writes its raw answer to
 * geofence_alrm.
 */
package melbelio.cm.tractasyougo.Models;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import melbelio.cm.tractasyougo.GeofenceMapActivity;
import melbelio.cm.tractasyougo.R;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationService extends Service {

    /**
     * Created together with the service, so it is bound to the main thread's looper; the timer
     * tasks post here, so requests and notification builders run on that thread rather than on the
     * Timer thread.
     */
    private Handler mHandler = new Handler();
    /**
     * 90,000 ms is the geofence polling period; multiplied by 1000 it also gives the 25-hour
     * vehicle-check period.
     */
    public static final long NOTIFY_INTERVAL = 1000 * 90;
    /**
     * 24 hours in milliseconds (86,400,000); adding two hours gives the 26-hour suspension-check
     * period.
     */
    public static final long FLATERATE_INTERVAL = 1000 * 60 * 60 *24;
    private Timer mTimer = null;
    private Context mContext;
    private String TAG = "TrackAsYouGO";
    /**
     * Holds the vehicle the reporting loop is currently handling, and is overwritten on every
     * iteration.
     */
    JSONObject responseJSON_Itt;

    /**
     * Preferences file and its editor are opened in onCreate before any timer starts; every task
     * reads credentials from the file, and the geofence task writes through the editor.
     */
    SharedPreferences.Editor editor;
    SharedPreferences sharedpreferences;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

        // This must come before scheduling, because the tasks read sharedpreferences on their
        // first run, 5 to 20 seconds later.
        sharedpreferences = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        editor = sharedpreferences.edit();
        mContext = this;
        Log.i(TAG,"Start Service");
        // On a new instance mTimer is still null, so a fresh Timer is created, and all four tasks
        // then run on its single thread.
        if (mTimer != null) {
            mTimer.cancel();
        } else {
            mTimer = new Timer();
        }
        // Start delays of 5, 10, 15 and 20 seconds stagger the first requests; scheduleAtFixedRate
        // keeps each period measured from the first start, so runs missed while the process was
        // stalled can fire back to back.
        mTimer.scheduleAtFixedRate(new GeofenceTimerTask(), 5000, NOTIFY_INTERVAL);
        mTimer.scheduleAtFixedRate(new FlaterateTimerTask(), 10000, FLATERATE_INTERVAL);
        // 90,000 × 1000 = 90,000,000 ms, so the vehicle check repeats every 25 hours.
        mTimer.scheduleAtFixedRate(new ReportingTimerTask(), 15000, NOTIFY_INTERVAL*1000);
        // 86,400,000 + 7,200,000 = 93,600,000 ms, one run every 26 hours.
        mTimer.scheduleAtFixedRate(new SuspendTimerTask(), 20000, FLATERATE_INTERVAL+1000*60*60*2);

    }

    @Override
    public void onDestroy() {
        // Stops all four tasks, then asks the system to start a new instance, whose onCreate
        // builds a fresh Timer.
        mTimer.cancel();
        startService(new Intent(this, NotificationService.class));
        super.onDestroy();
    }

    /**
     * Returns whole days from d1 to d2, with the millisecond gap truncated toward zero: 47 hours
     * gives 1, 23 hours gives 0, and a d2 earlier than d1 gives a negative count.
     */
    public long getDifferenceDays(Date d1, Date d2) {
        long diff = d2.getTime() - d1.getTime();
        return TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
    }
    class SuspendTimerTask extends TimerTask {
        @Override
        public void run() {
            // Posting moves the work from the Timer thread to mHandler's thread, and the Timer
            // thread returns at once.
            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    try{
                        SendGet request = new SendGet(new CallBack() {
                            @Override
                            public void run(Object result) {
                                try{
                                    // The literal "All vehicle is OK" marks a run with nothing to
                                    // report; any other answer is parsed as an object whose result
                                    // array holds strings of the form register$days.
                                    if(!((String) result).contains("All vehicle is OK")){
                                        JSONArray jsonArr = new JSONObject((String) result).getJSONArray("result");
                                        String msg = "";
                                        for(int i = 0; i< jsonArr.length();i++){
                                            // split takes a regex, so the dollar sign is escaped;
                                            // for an element "AB123$7", part 0 is AB123 and part 1
                                            // is 7, giving a line that says AB123 will be
                                            // suspended in 7 days. An element without $ throws
                                            // here, the catch logs it and nothing is posted for
                                            // that run.
                                            msg += "Le véhicule immatriculé " + ((String) jsonArr.get(i)).split("\\$")[0] + " sera suspendu dans " +((String) jsonArr.get(i)).split("\\$")[1] +" jours.\n";
                                        }
                                        msg+="Pensez à renouveller vos forfaits.";

                                        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                        Notification.Builder n  = new Notification.Builder(mContext);
                                        n.setStyle(new Notification.BigTextStyle(n).bigText(msg)
                                                .setBigContentTitle(TAG)
                                                .setSummaryText(TAG))
                                                .setContentTitle(TAG)
                                                .setContentText("Alerte Suspension en cours")
                                                .setAutoCancel(true)
                                                .setSmallIcon(R.drawable.marker);

                                        // Fixed id 1, so each new suspension alert replaces the
                                        // previous one instead of stacking.
                                        notificationManager.notify(1, n.build());
                                    }
                                }catch(Exception e){
                                    Log.e(TAG, "Notif SuspendTimerTask Err "+e.getMessage());
                                }
                            }

                        });
                        // Uri.encode escapes characters such as / in the stored number and
                        // password so each stays a single path segment; missing values become
                        // empty segments.
                        request.execute("entities.customer/NotificationsExpiration/" + Uri.encode(sharedpreferences.getString("user_number",""))+"/"+Uri.encode(sharedpreferences.getString("user_password", "")));
                    }catch (Exception e){
                        Log.e(TAG, "Notif SuspendTimerTask Err 0 "+e.getMessage());
                    }


                }

            });

        }

    }
    class ReportingTimerTask extends TimerTask {

        @Override
        public void run() {

            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    try {
                        // The fallback "Mes Véhicules" is not a JSON array, so with no stored
                        // fleet the constructor throws and the run ends in the outer catch without
                        // any request.
                        final JSONArray responseJSONArr = new JSONArray(sharedpreferences.getString("ma_flotte","Mes Véhicules"));
                        // Shared by every callback of this run; it expects an English month
                        // abbreviation in the pattern dd MMM yyyy HH:mm.
                        SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.ENGLISH);
                        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        // One builder serves every vehicle of this run, and each notification
                        // overwrites the style and texts before build().
                        Notification.Builder n  = new Notification.Builder(mContext);
                        for (int i = 0; i < responseJSONArr.length(); i++) {
                            // The request path below reads this field again before the loop moves
                            // on to the next vehicle.
                            responseJSON_Itt = responseJSONArr.getJSONObject(i);
                            // each asynchronous callback keeps its own vehicle
                            final JSONObject vehicle = responseJSON_Itt;
                            SendGet request = new SendGet(new CallBack() {
                                @Override
                                public void run(Object result) {
                                    try{
                                        JSONObject responseJSON =new JSONObject((String) result);

                                            // A location name of "Unkwon Error" is taken as a sign
                                            // of lost communication and triggers a generic alert;
                                            // the date check below still runs afterwards.
                                            if(responseJSON.getString("name_location").equals("Unkwon Error")){
                                                n.setStyle(new Notification.BigTextStyle(n).bigText("Votre véhicule "+vehicle.getString("register")+" ne communique pas depuis un certains temps \n Vous rapprocher de FLOTTEXPERT")
                                                        .setBigContentTitle(TAG)
                                                        .setSummaryText(vehicle.getString("register")))
                                                        .setContentTitle(vehicle.getString("register"))
                                                        .setContentText("Problème de communication détecté")
                                                        .setAutoCancel(true)
                                                        .setSmallIcon(R.drawable.marker);

                                                // Tagged by registration with id 0, so each vehicle
                                                // has one slot, and a later alert for the same
                                                // vehicle replaces this one.
                                                notificationManager.notify(vehicle.getString("register"), 0, n.build());

                                            }
                                            // Removes "à " so that a date in the form dd MMM yyyy
                                            // à HH:mm matches the formatter; an unparsable date
                                            // throws to the catch below.
                                            Date dateEnd  = formatter.parse(responseJSON.getString("date").replace("à ",""));
                                            // Counts days since the last reported date: a date 30
                                            // hours old gives 1 and an alert is posted, while one
                                            // 20 hours old gives 0 and nothing is shown.
                                            long dateLeft = getDifferenceDays(dateEnd, new Date());
                                            if(dateLeft>0){
                                                String msgAbnmnt = "Votre véhicule "+vehicle.getString("register")+" ne communique pas depuis "+dateLeft+" jour(s) \n Vous rapprocher de FLOTTEXPERT";

                                                n.setStyle(new Notification.BigTextStyle(n).bigText(msgAbnmnt)
                                                        .setBigContentTitle(TAG)
                                                        .setSummaryText(vehicle.getString("register")))
                                                        .setContentTitle(vehicle.getString("register"))
                                                        .setContentText("Problème de communication détecté")
                                                        .setAutoCancel(true)
                                                        .setSmallIcon(R.drawable.marker);

                                                // Uses the same tag and id as the error alert above,
                                                // so when both apply this message replaces the
                                                // earlier one.
                                                notificationManager.notify(vehicle.getString("register"), 0, n.build());
                                            }

                                    }catch(Exception e){
                                        Log.e(TAG, "Notif Service Err 1 "+e.getMessage());
                                    }
                                }
                            });
                            // The vehicle's registration is appended as the last path segment,
                            // giving one request per fleet entry.
                            request.execute("entities.customer/position/" + Uri.encode(sharedpreferences.getString("user_number",""))+"/"+Uri.encode(sharedpreferences.getString("user_password",""))+"/" + responseJSON_Itt.getString("register"));

                        }

                    }catch(Exception e){
                        Log.e(TAG, "Notif Service Err 0 "+e.getMessage());
                    }


                }

            });

        }

    }
    class FlaterateTimerTask extends TimerTask {

        @Override
        public void run() {

            mHandler.post(new Runnable() {

                @Override
                public void run() {


                        SendGet request = new SendGet(new CallBack() {
                            @Override
                            public void run(Object result) {
                                try{
                                    // Follows the same protocol as the suspension check, but each
                                    // result element reads register$percent.
                                    if(!((String) result).contains("All vehicle is OK")){
                                        JSONArray jsonArr = new JSONObject((String) result).getJSONArray("result");
                                        String msg = "";
                                        for(int i = 0; i< jsonArr.length();i++){
                                            // For "AB123$80" the line says AB123 has used 80% of
                                            // its subscription; an element without $ throws and
                                            // the catch logs it.
                                            msg += "Le véhicule immatriculé " + ((String) jsonArr.get(i)).split("\\$")[0] + " est à " +((String) jsonArr.get(i)).split("\\$")[1] +"% de consomation de son forfait.\n";
                                        }
                                        msg+="Pensez à renouveller vos forfaits.";

                                        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                        Notification.Builder n  = new Notification.Builder(mContext);
                                        n.setStyle(new Notification.BigTextStyle(n).bigText(msg)
                                                .setBigContentTitle(TAG)
                                                .setSummaryText(TAG))
                                                .setContentTitle(TAG)
                                                .setContentText("Alerte forfait en cours d'expiration")
                                                .setAutoCancel(true)
                                                .setSmallIcon(R.drawable.marker);

                                        // Id 2 keeps this alert in its own slot, apart from the
                                        // suspension alert with id 1.
                                        notificationManager.notify(2, n.build());
                                    }
                                }catch(Exception e){
                                    Log.e(TAG, "FlaterateTimerTask "+e.getMessage());
                                }
                            }

                        });
                        request.execute("entities.customer/NotificationsSouscription/" + Uri.encode(sharedpreferences.getString("user_number",""))+"/"+Uri.encode(sharedpreferences.getString("user_password", "")));

                }

            });

        }

        /**
         * Computes the same whole-day difference as the service's method; for example, 50 hours
         * gives 2.
         */
        public long getDifferenceDays(Date d1, Date d2) {
            long diff = d2.getTime() - d1.getTime();
            return TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
        }

    }
    class GeofenceTimerTask extends TimerTask {

        @Override
        public void run() {

            mHandler.post(new Runnable() {

                @Override
                public void run() {

                    Log.i(TAG, "Run");

                    SendGet request  = new SendGet(new CallBack() {
                        @Override
                        public void run(Object result) {
                            String response = (String) result;
                            // A reply containing "no notifications" clears the stored alarm list
                            // to an empty string; otherwise the raw reply replaces it.
                            if(response.contains("no notifications")) {
                                editor.putString("geofence_alrm","");
                                editor.commit();

                            }else{
                                try{
                                    final JSONArray responseJSONArr = new JSONArray(response);
                                    // Stored only after the reply has parsed as a JSON array, so
                                    // an unparsable reply leaves the previous value in place.
                                    editor.putString("geofence_alrm",response);
                                    editor.commit();
                                    String msg="";
                                    for (int i = 0; i < responseJSONArr.length(); i++) {
                                        // Each event has its own try, so a malformed event is
                                        // logged and skipped while the rest are still shown.
                                        try{
                                            JSONObject responseJSON_Itt = responseJSONArr.getJSONObject(i);
                                            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                            SimpleDateFormat outputFormat = new SimpleDateFormat("dd.MMM HH:mm");
                                            // Reformats timestamps from yyyy-MM-dd HH:mm:ss into
                                            // dd.MMM HH:mm; both formatters use the device's
                                            // default locale.
                                            String date_gf = outputFormat.format(inputFormat.parse(responseJSON_Itt.getString("timestamps")));

                                            // notificationName holds zone@state, where part 0 is
                                            // the zone name and part 1 the state; IN means the
                                            // vehicle entered, and any other state is reported as
                                            // leaving.
                                            if(responseJSON_Itt.getString("notificationName").split("@")[1].equals("IN"))
                                                msg=responseJSON_Itt.getString("immatriculation")+" est entrée dans " + responseJSON_Itt.getString("notificationName").split("@")[0]
                                                        + " le "+date_gf+" avec une vitesse de "+responseJSON_Itt.getString("speed");
                                            else
                                                msg=responseJSON_Itt.getString("immatriculation")+" est sortie de " + responseJSON_Itt.getString("notificationName").split("@")[0]
                                                        +" le "+date_gf+" avec une vitesse de "+responseJSON_Itt.getString("speed");
                                            Bitmap bitmap;

                                            // Carries the event details to GeofenceMapActivity
                                            // when the notification is tapped.
                                            Intent intent  = new Intent(mContext, GeofenceMapActivity.class);
                                            intent.putExtra("speed_geofence", responseJSON_Itt.getString("speed"));
                                            intent.putExtra("register", responseJSON_Itt.getString("immatriculation"));
                                            intent.putExtra("location_name", responseJSON_Itt.getString("location"));
                                            intent.putExtra("state_geofence",responseJSON_Itt.getString("notificationName").split("@")[1]);
                                            intent.putExtra("geofence_name",responseJSON_Itt.getString("notificationName").split("@")[0]);
                                            intent.putExtra("lat", responseJSON_Itt.getString("lat"));
                                            intent.putExtra("lon", responseJSON_Itt.getString("lon"));
                                            intent.putExtra("date_geofence", date_gf);
                                            // Picks the presence_online icon for entries and
                                            // presence_busy for any other state.
                                            if(responseJSON_Itt.getString("notificationName").split("@")[1].equals("IN"))
                                                bitmap = ((BitmapDrawable) getResources().getDrawable(android.R.drawable.presence_online)).getBitmap();
                                            else
                                                bitmap = ((BitmapDrawable) getResources().getDrawable(android.R.drawable.presence_busy)).getBitmap();

                                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                            // PNG is lossless, so the quality value 100 has no
                                            // effect on the bytes.
                                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                            // Reuses the key state_geofence, so this PNG byte
                                            // array replaces the state string stored under that
                                            // key earlier.
                                            intent.putExtra("state_geofence", baos.toByteArray());

                                            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                            Notification.Builder n  = new Notification.Builder(mContext);
                                            // The current time truncated to int serves as the
                                            // request code, so each event gets its own
                                            // PendingIntent carrying its own extras instead of
                                            // matching an earlier one.
                                            PendingIntent pIntent = PendingIntent.getActivity(mContext, (int) System.currentTimeMillis(), intent, 0);
                                            n.setStyle(new Notification.BigTextStyle(n).bigText(msg)
                                                    .setBigContentTitle(TAG)
                                                    .setSummaryText(responseJSON_Itt.getString("immatriculation")))
                                                    .setContentTitle(responseJSON_Itt.getString("immatriculation"))
                                                    .setContentText(responseJSON_Itt.getString("notificationName").split("@")[0])
                                                    .setContentIntent(pIntent)
                                                    .setAutoCancel(true)
                                                    .setSmallIcon(R.drawable.marker);

                                            // Tag geofence with the event's index as id: events at
                                            // different positions stay separate, and on the next
                                            // poll the event at the same index replaces the old
                                            // one.
                                            notificationManager.notify("geofence", i, n.build());
                                        }catch (Exception e){
                                            Log.i(TAG, "err "+e.getMessage());
                                        }
                                    }
                                }catch(Exception ex){
                                    Log.i(TAG, "err2 "+ex.getMessage());
                                }
                            }
                        }


                    });
                    // The reply is either a JSON array of events or a text containing "no
                    // notifications", as the callback above distinguishes.
                    request.execute("entities.customer/notifications/" + Uri.encode(sharedpreferences.getString("user_number",""))+"/"+Uri.encode(sharedpreferences.getString("user_password", "")));

                }

            });

        }

    }

}
