/*
 * Binds a list of Report objects to rows inflated from row_subscription. getView fills the
 * register, the start and end dates, the title and a state label for each row. The Activity
 * supplies the inflater, and rows are read by position from the same list given to ArrayAdapter.
 */
package melbelio.cm.tractasyougo.Models;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import melbelio.cm.tractasyougo.R;

import java.util.List;

public class AdapterSubcription extends ArrayAdapter<Report> {

    private final Activity context;
    private final List<Report> list;

    public AdapterSubcription(Activity context, List<Report> list) {
        super(context, R.layout.row_subscription, list);
        this.context = context;
        this.list = list;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // Only a null view is inflated; a recycled row is reused, and its five texts are all
        // overwritten, so no text from an earlier position stays.
        if (view == null) {
            view = context.getLayoutInflater().inflate(R.layout.row_subscription, null);
        }
        Report report = list.get(position);
        ((TextView) view.findViewById(R.id.register)).setText(report.getRegister());
        ((TextView) view.findViewById(R.id.date_start)).setText(report.getDate_start());
        ((TextView) view.findViewById(R.id.date_end)).setText(report.getDate_end());
        ((TextView) view.findViewById(R.id.title)).setText(report.getTitle());
        ((TextView) view.findViewById(R.id.state)).setText(report.isActive() ? "Actif" : "Expiré");
        return view;
    }
}
