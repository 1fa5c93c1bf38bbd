/*
 * Shows each Geofence as a row of the row_geofence layout with its date, speed and state image,
 * and opens GeofenceMapActivity when a row is tapped. getView inflates a row only when none is
 * recycled and caches its three child views in a ViewHolder stored as the view's tag, then rebinds
 * the item at the given position. The click handler copies the item's fields into intent extras.
 * It sends the state image as PNG bytes because a Drawable cannot be put in an Intent directly.
 */
package melbelio.cm.tractasyougo.Models;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import melbelio.cm.tractasyougo.GeofenceMapActivity;
import melbelio.cm.tractasyougo.R;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class AdapterGeofence extends ArrayAdapter<Geofence> {

    private final Activity context;
    private final List<Geofence> list;

    public AdapterGeofence(Activity context, List<Geofence> list) {
        super(context, R.layout.row_geofence, list);
        this.context = context;
        this.list = list;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null) {
            view = context.getLayoutInflater().inflate(R.layout.row_geofence, null);
            // Child views are looked up once per inflated row and kept in the tag, so recycled
            // rows skip repeated findViewById calls.
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.date_geofence = (TextView) view.findViewById(R.id.date_start);
            viewHolder.speed_geofence = (TextView) view.findViewById(R.id.label);
            viewHolder.state_geofence = (ImageView) view.findViewById(R.id.state);
            view.setTag(viewHolder);
        }

        ViewHolder holder = (ViewHolder) view.getTag();
        holder.date_geofence.setText(list.get(position).getDate_geofence());
        holder.speed_geofence.setText(list.get(position).getSpeed_geofence());
        holder.state_geofence.setImageDrawable(list.get(position).getState_geofence());

        // The listener is replaced on every bind, so a recycled row opens the item at its current
        // position rather than the one it first showed.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, GeofenceMapActivity.class);
                // This cast succeeds only if the state drawable is a BitmapDrawable.
                Bitmap bitmap = ((BitmapDrawable) list.get(position).getState_geofence()).getBitmap();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 100 has no effect on the encoded bytes.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

                intent.putExtra("date_geofence", list.get(position).getDate_geofence());
                intent.putExtra("speed_geofence", list.get(position).getSpeed_geofence());
                intent.putExtra("register", list.get(position).getRegister());
                intent.putExtra("location_name", list.get(position).getLocation_name());
                intent.putExtra("state_geofence", baos.toByteArray());
                intent.putExtra("geofence_name", list.get(position).getGeofence_name());
                intent.putExtra("lat", list.get(position).getLat());
                intent.putExtra("lon", list.get(position).getLon());
                context.startActivity(intent);
            }
        });
        return view;
    }

    static class ViewHolder {
        protected TextView date_geofence, speed_geofence;
        protected ImageView state_geofence;
    }
}
