/*
 * Renders a list of services, each shown with its pending count, and hides either text when its
 * value is empty. Rows come from two parallel lists indexed by position. Count is the backing
 * list, so its size sets the row count and ServiceName must be at least as long.
 */
package nic.hp.manavsampada.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import nic.hp.manavsampada.R;
import nic.hp.manavsampada.db.ManavSampadaDbHelper;

public class PendingTaskAdapter extends ArrayAdapter<String> {
    protected ManavSampadaDbHelper dbHelper;
    private final Activity activity;
    private List<String> counts;
    private List<String> serviceNames;

    public PendingTaskAdapter(Activity activity, List<String> ServiceName, List<String> Count) {
        super(activity, R.layout.pendingtask, Count);
        this.activity = activity;
        this.serviceNames = ServiceName;
        this.counts=Count;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        LayoutInflater inflater = activity.getLayoutInflater();
        // Each call inflates a fresh row and ignores the recycled view.
        View rowview = inflater.inflate(R.layout.pendingtask, null,false);
        // The helper is created once, on the first row drawn, and kept in dbHelper for every later
        // row.
        if (dbHelper == null) {
            dbHelper = new ManavSampadaDbHelper(activity);
            dbHelper.getReadableDatabase();
            dbHelper.getWritableDatabase();
        }

        //Service Name
        TextView tvServicename = (rowview.findViewById(R.id.ServiceNamevalue));
        if (serviceNames.get(position).length()>0) {
            tvServicename.setText(serviceNames.get(position));
            tvServicename.setVisibility(View.VISIBLE);
        }
        else {
            tvServicename.setVisibility((View.GONE));
        }

        //Count
        TextView tvCount = (rowview.findViewById(R.id.CountValue));
        // The count is shown as stored text, so "0" is non-empty and still appears, while "" hides
        // the view.
        if (counts.get(position).length()>0) {
            tvCount.setText(counts.get(position));
            tvCount.setVisibility(View.VISIBLE);
        }
        else {
            tvCount.setVisibility((View.GONE));
        }

        return rowview;
    }

}
