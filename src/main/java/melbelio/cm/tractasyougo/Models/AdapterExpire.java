/*
 * Renders a list of Expire entries as rows of the row_expire layout, writing each entry's register
 * value into the date_start view and its date into the date_expire view.
 */
package melbelio.cm.tractasyougo.Models;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import melbelio.cm.tractasyougo.R;

import java.util.List;

public class AdapterExpire extends ArrayAdapter<Expire> {

    private final Activity context;
    private final List<Expire> list;

    public AdapterExpire(Activity context, List<Expire> list) {
        super(context, R.layout.row_expire, list);
        this.context = context;
        this.list = list;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null) {
            // A new row is inflated only when no recycled view is offered. Passing null as the
            // root means the layout's own root layout parameters are not applied.
            view = context.getLayoutInflater().inflate(R.layout.row_expire, null);
        }
        // Bind on every call so recycled rows show the current item
        TextView start = (TextView) view.findViewById(R.id.date_start);
        start.setText(list.get(position).getRegister());
        TextView expire = (TextView) view.findViewById(R.id.date_expire);
        expire.setText(list.get(position).getDate());
        return view;
    }
}
