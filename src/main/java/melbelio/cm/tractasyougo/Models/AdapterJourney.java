/*
 * Renders each JourneyItem as a list row showing start and end place names, clock times, distance
 * in km and elapsed duration, all parsed from the item's trip entries. Tapping a row passes that
 * item's trip entries to the PointDrawJorney callback given at construction.
 */
package melbelio.cm.tractasyougo.Models;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import melbelio.cm.tractasyougo.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AdapterJourney extends ArrayAdapter<JourneyItem> {
    String TAG = "TrackAsYouGO";
    private final Activity context;
    TextView startLocation;
    TextView endLocation;
    TextView distanceView;
    String[] list ;
    ArrayList<JourneyItem> mJourneyItemList;
    PointDrawJorney mPointDrawJorney;

    public AdapterJourney(Activity context, ArrayList<JourneyItem> mJourneyItemList, PointDrawJorney mPointDrawJorney) {
        // The superclass receives row_geofence as its layout id, but getView inflates row_journey
        // itself.
        super(context, R.layout.row_geofence, mJourneyItemList);
        this.context = context;
        this.mJourneyItemList = mJourneyItemList;
        this.mPointDrawJorney = mPointDrawJorney;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        try {
            // A recycled row is reused without inflating, and the text views below are overwritten
            // for the current position.
            if (view == null) {
                view = context.getLayoutInflater().inflate(R.layout.row_journey, null);
            }
            // Trip entries are "epochSeconds:...:...:...:locationName"
            startLocation = (TextView) view.findViewById(R.id.startLocation);
            startLocation.setSelected(true);
            endLocation = (TextView) view.findViewById(R.id.endLocation);
            endLocation.setSelected(true);
            distanceView = (TextView) view.findViewById(R.id.distance);
            // The first entry supplies the start and the last entry the end, so a trip with one
            // entry shows the same place and time for both. An empty array throws, and the catch
            // logs it.
            list = mJourneyItemList.get(position).getTripList();


            distanceView.setText(mJourneyItemList.get(position).getDistance() + " Km");
            startLocation.setText(list[0].split(":")[4]);
            // Appending "000" turns epoch seconds into milliseconds, so "1700" becomes 1700000.
            Long   startMilli = Long.parseLong(list[0].split(":")[0] + "000");
            // Times are formatted in the device's default time zone.
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
            TextView timeTextView = (TextView) view.findViewById(R.id.startTime);
            timeTextView.setText("" + formatter.format(new Date(startMilli)));

            endLocation.setText(list[list.length - 1].split(":")[4]);

            Long endMilli = Long.parseLong(list[list.length - 1].split(":")[0] + "000");
            TextView endtimeTextView = (TextView) view.findViewById(R.id.endTime);
            endtimeTextView.setText("" + formatter.format(new Date(endMilli)));
            String timePacrs;
            // For example, 5,400,000 ms gives hour 1 and min 30, shown as "1h30", while 1,800,000
            // ms gives hour 0 and is shown as "30 min ".
            long min = (endMilli - startMilli) / 60000L % 60L;
            long hour = (endMilli - startMilli) / 3600000L;
            if (hour < 1){
                timePacrs = min+" min ";
            }else{
                timePacrs = hour+"h"+min ;
            }

            TextView timePeriod = (TextView) view.findViewById(R.id.duration);
            timePeriod.setText(timePacrs);

        } catch (Exception e) {
            // Any parse or index failure is only logged, and the row is still returned.
            Log.e(TAG, "Exception Adapter " + e.getMessage());

        }
        // The listener is attached even when parsing failed. It captures the position this view
        // was bound for, and binding the view again replaces it.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPointDrawJorney.pointDrawJorney(mJourneyItemList.get(position).getTripList());
            }
        });
        return view;
    }

    /**
     * Receives the raw trip entries of the tapped row.
     */
    public interface PointDrawJorney {
        void pointDrawJorney(String[] pointJorney);
    }


}
