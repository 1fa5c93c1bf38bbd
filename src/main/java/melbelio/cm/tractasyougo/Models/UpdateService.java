/*
 * Checks every two days whether the server reports a version name that differs from the installed
 * one, and if so posts a notification that opens the app's store page. A single timer task posts
 * to mHandler, which starts a SendGet request; its CallBack compares the server value with the
 * package's versionName. The service asks to be started again whenever it is destroyed, so the
 * check keeps running.
 */
package melbelio.cm.tractasyougo.Models;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import melbelio.cm.tractasyougo.R;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class UpdateService extends Service {

    private Handler mHandler = new Handler();
    /**
     * 1000 × 60 × 60 × 24 × 2 = 172,800,000 ms, which is two days.
     */
    public static final long NOTIFY_INTERVAL = 1000 * 60*60*24*2;
    private Timer mTimer = null;
    private Context mContext;
    private String TAG = "TrackAsYouGO";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        mContext = this;
        if (mTimer != null) {
            mTimer.cancel();
        } else {
            mTimer = new Timer();
        }
        // The first delay equals the period, so the first check happens two days after the service
        // is created, not at start-up.
        mTimer.scheduleAtFixedRate(new UpdateTimerTask(), NOTIFY_INTERVAL, NOTIFY_INTERVAL);

    }

    @Override
    public void onDestroy() {
        mTimer.cancel();
        // Asks for a new instance after cancelling the timer, so the schedule restarts with a
        // fresh two-day delay.
        startService(new Intent(this, UpdateService.class));
        super.onDestroy();
    }


    class UpdateTimerTask extends TimerTask {

        @Override
        public void run() {

            mHandler.post(new Runnable() {

                @Override
                public void run() {


                    SendGet request = new SendGet(new CallBack() {
                        @Override
                        public void run(Object result) {
                        try {
                            PackageManager manager = mContext.getPackageManager();
                            PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);

                            JSONObject responseJSON   = new JSONObject((String) result);
                            // The server sends the version name in its errors field.
                            String newVersion = responseJSON.getString("errors");

                            // Any difference triggers the notice, whether the server's name is
                            // higher or lower than the installed one; a missing errors field
                            // throws and is logged.
                            if(!responseJSON.getString("errors").equals(info.versionName)){
                                NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                                        .setSmallIcon(R.mipmap.ic_launcher)
                                        .setContentTitle(getString(R.string.update))
                                        .setContentText(getString(R.string.update_text, info.versionName, newVersion));

                                // update_text is formatted with the installed version first and
                                // the server version second.
                                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.update_text, info.versionName, newVersion)));

                                Intent notificationIntent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=melbelio.cm.tractasyougo"));
                                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent
                                // and refreshes its extras each time.
                                PendingIntent contentIntent = PendingIntent
                                        .getActivity(mContext, 0, notificationIntent,
                                                PendingIntent.FLAG_UPDATE_CURRENT);

                                builder.setContentIntent(contentIntent);

                                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                // Id 0 keeps a single update notice, which every later check that
                                // still finds a difference replaces.
                                notificationManager.notify(0, builder.build());
                            }
                        }catch (Exception e){
                            Log.e(TAG, "Update Err "+e.getMessage());
                        }
                        }
                    });
                    // Unlike the requests in NotificationService, this path carries no user
                    // credentials.
                    request.execute("entities.customer/Version/CurrentVersion");

                }

            });

        }

    }

}
