/*
 * Shows one row per leave-order document from parallel lists of department, state, document id,
 * document name and employee code, counted by docIds. Row labels are looked up in the local
 * languagerqt table in English or the local language, and the database is opened lazily on the
 * first getView call. Tapping the PDF icon builds a viewing URL from the viewpdf string resource
 * and the row's ids and hands it to any app that handles ACTION_VIEW. When no such app exists, a
 * toast is shown instead.
 */
package nic.hp.manavsampada.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import nic.hp.manavsampada.R;
import nic.hp.manavsampada.db.ManavSampadaDbHelper;

/**
 * All five lists are indexed by the same position, so each must be at least as long as docIds.
 */
public class OrderStatusAdapter extends ArrayAdapter<String> {

    private final Activity activity;
    private List<String> docIds;
    private List<String> docNames;
    private List<String> departmentIds;
    private List<String> stateIds;
    private List<String> employeeCodes;
    protected ManavSampadaDbHelper dbHelper;
    protected SQLiteDatabase database;
    protected int language = 0;


    public OrderStatusAdapter(Activity activity, List<String> departmentIds, List<String> stateIds, List<String> docIds, List<String> docNames, List<String> employeeCodes) {
        super(activity, R.layout.orderstatus, docIds);

        this.activity = activity;
        this.departmentIds = departmentIds;
        this.stateIds = stateIds;
        this.docIds = docIds;
        this.docNames = docNames;
        this.employeeCodes = employeeCodes;

    }

    /**
     * Reads the preference on every call; a missing key gives 0, which means the ResourceValue
     * column.
     */
    protected int getLanguage() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(activity);
        language = prefs.getInt("language", 0); //0 is the default value

        return language;
    }

    /**
     * Takes the first matching row ordered numerically by sequence and returns "" when the key has
     * no row. Language 0 selects ResourceValue and any other value selects LocalResourceValue.
     */
    protected String getLocalizedString(String key) {
        String label = "";

        String[] columns = {"ResourceValue",
                "LocalResourceValue"
        };

        String whereClause = "ResourceKey = ?";

        String[] whereArgs = new String[]{key
        };

        String groupBy = null;
        String having = null;
        String order = "CAST(sequence as integer)  asc" ;


        Cursor c = database.query("languagerqt", // The table to query
                columns, // The columns to return
                whereClause, // The columns for the WHERE clause
                whereArgs, // The values for the WHERE clause
                groupBy, // don't group the rows
                having, // don't filter by row groups
                order // The sort order
        );

        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();

                int index = 0;

                if (getLanguage() == 0) {
                    index = c.getColumnIndex("ResourceValue");
                } else {
                    index = c.getColumnIndex("LocalResourceValue");

                }
                label = c.getString(index);

            }
        }

        if (c != null)
            c.close();

        return label;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // Each call inflates a new row instead of reusing convertView.
        @SuppressLint("ViewHolder") View rowView = inflater.inflate(R.layout.orderstatus, null, false);

        // The database must be open before getLocalizedString runs just below.
        if (dbHelper == null) {
            dbHelper = new ManavSampadaDbHelper(activity);
            database = dbHelper
                    .getReadableDatabase();
            dbHelper
                    .getWritableDatabase();
        }

        final ImageView pdf = (ImageView) rowView.findViewById(R.id.pdf);

        TextView OrderTv = (TextView) rowView.findViewById(R.id.OrderTv);
        OrderTv.setText(getLocalizedString("Leave Orders") + " : ");


        TextView docname = (TextView) rowView.findViewById(R.id.docname);
        // A row without a document name hides the name, the PDF icon and the label, so there is
        // nothing to tap.
        if (docNames.get(position).length() > 0) {
            docname.setText(docNames.get(position).toString());
            docname.setVisibility(View.VISIBLE);
        } else {
            docname.setVisibility(View.GONE);
            pdf.setVisibility(View.GONE);
            OrderTv.setVisibility(View.GONE);

        }


        pdf.setTag(docIds.get(position));
        // The row's values are copied into finals so the click handler uses this row's ids, not
        // those of whichever row was drawn last.
        final String docId = docIds.get(position);


        final String stateId = stateIds.get(position);
        final String empCode = employeeCodes.get(position);
        final String deptId = departmentIds.get(position);


        pdf.setOnClickListener(new View.OnClickListener() {


            public void onClick(View childView) {

                // The parameters are appended to the resource string in a fixed order, producing a
                // tail like "StateID=s&deptid=d&empcd=e&DocId=id&docType=1". docType is always 1
                // here.
                String url = activity.getString(R.string.viewpdf) + "StateID="
                        + stateId
                        + "&deptid=" + deptId
                        + "&empcd=" + empCode + "&DocId=" + docId + "&docType=1";

                Intent i = new Intent(Intent.ACTION_VIEW);

                // startActivity throws ActivityNotFoundException when no installed app handles the
                // URL. The exception is caught, so the tap shows a toast instead of crashing.
                try {
                    i.setData(Uri.parse(url));
                    activity.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getContext(), "No application can handle this request."
                            + " Please install a webbrowser", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

            }
        });

        return rowView;
    }


}
