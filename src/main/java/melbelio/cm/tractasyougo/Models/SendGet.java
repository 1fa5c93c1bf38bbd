/*
 * Runs an HTTP GET off the main thread and passes the reply to a callback on the UI thread. The
 * first execute argument is a relative path, appended to a base URL taken from a system property
 * or its default. The whole body is read into one string, then prefixed with "@@"-separated
 * register and color, or with a geofence name, when the task was built with them. If an
 * IOException occurs, the callback gets a fixed message instead.
 */
package melbelio.cm.tractasyougo.Models;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class SendGet extends AsyncTask<String, Void, String> {

    CallBack callback;
    /**
     * Both default to "" so that emptiness, not null, selects the reply format in downloadContent.
     */
    String nameGeofence,register;
    int color;

    public SendGet(CallBack callback) {
        this.callback = callback;
        register = "";
        nameGeofence="";

    }
    public SendGet(String nameGeofence, CallBack callback) {
        this.callback = callback;
        register = "";
        this.nameGeofence=nameGeofence;
    }

    public SendGet(String register,int color, CallBack callback) {
        this.callback = callback;
        this.color  = color;
        this.nameGeofence="";
        this.register = register;
    }

    @Override
    protected String doInBackground(String... params) {
        String s = "Unable to retrieve data. URL may be invalid.";

        try {
            String BASE_URL = System.getProperty("trackasyougo.server", "http://api.fleettracker.example:8080/track/webresources/");

            // Only spaces are encoded, e.g. "my zone" becomes "my%20zone"; other reserved
            // characters pass unchanged.
            params[0] = params[0].replaceAll(" ","%20");
            // the request path carries the user's credentials, so only the base URL is logged
            Log.i("TrackAsYouGO","TrackAsYouGO Url "+BASE_URL);
            s = downloadContent(BASE_URL + params[0]);


        } catch (IOException e) {
        }

        return s;
    }

    @Override
    protected void  onPostExecute(String result) {
        // Runs on the UI thread and receives either the formatted body or the default message from
        // doInBackground.
        callback.run(result);
    }


    private String downloadContent(String myurl) throws IOException {
        InputStream is = null;


        try {
            URL url = new URL(myurl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Both limits are in milliseconds, so 120000 allows two minutes each.
            conn.setReadTimeout(120000 );
            conn.setConnectTimeout(120000 );
            conn.setRequestMethod("GET");
            conn.setDoInput(true);

            conn.connect();
            is = conn.getInputStream();
            int len = 500;
            String contentAsString = convertInputStreamToString(is, len);

            // Register takes precedence over the geofence name, e.g. register "A1", color 3, body
            // "ok" gives "A1@@3@@ok".
            if(!register.isEmpty() || !nameGeofence.isEmpty()){
                if(!register.isEmpty()){
                    return register+"@@"+color+"@@"+contentAsString;
                }else{
                    if(nameGeofence.isEmpty())
                        return null;
                    else
                        return nameGeofence+"@@"+contentAsString;
                }

            }else
                return contentAsString;

        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    public String convertInputStreamToString(InputStream stream, int length) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(stream,"UTF-8"));
        StringBuilder result = new StringBuilder();
        // readLine strips line terminators, so lines are joined with no separator.
        for(String line = r.readLine(); line != null; line =r.readLine()){
            result.append(line);
        }
        stream.close();
        Log.i("TrackAsYouGO", ":The response is: " + result.toString());
        return result.toString();
    }



}
