/*
 * Renders each order document as a list row with a localised heading, the document name and a PDF
 * icon that opens the document in a browser. The adapter holds six parallel lists indexed by row
 * position. The document id list is the backing list, so its size sets the row count and every
 * other list must be at least as long. getView opens the database on the first row it draws, and
 * only after that can localize read label text from the languagerqt table, using the language
 * number that loadLanguage reads from the default shared preferences.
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

public class OrderStatusAdapter2 extends ArrayAdapter<String> {
    protected ManavSampadaDbHelper dbHelper;
    protected SQLiteDatabase database;
    private final Activity activity;
    private List<String> docNames;
    private List<String> docIds;
    private List<String> docTypes;
    private List<String> deptIds;
    private List<String> stateIds;
    private List<String> employeeCodes;
    /**
     * Last language number read by loadLanguage; 0 makes localize pick the ResourceValue column,
     * any other number picks LocalResourceValue.
     */
    protected int language = 0;

    public OrderStatusAdapter2(Activity activity, List<String> deptIds, List<String> stateIds, List<String> docTypes, List<String> docIds, List<String> docNames, List<String> employeeCodes) {
        super(activity, R.layout.orderstatus, docIds);
        this.activity = activity;
        this.deptIds=deptIds;
        this.stateIds = stateIds;
        this.docTypes = docTypes;
        this.docIds = docIds;
        this.docNames = docNames;
        this.employeeCodes = employeeCodes;
    }

    protected int loadLanguage() {
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // A missing "language" preference yields 0, so an unset preference falls back to the
        // ResourceValue column.
        language = sharedpreferences.getInt("language", 0);
        return language;
    }

    // Looks up a UI string in the selected language, or "" when the key is missing
    protected String localize(String key) {
        String returnValue = "";
        Cursor cursor;
        String[] columns = {"ResourceValue", "LocalResourceValue"};
        // Rows are sorted by sequence as a number and only the first is read, so among duplicate
        // keys the lowest sequence wins: sequences "9" and "10" put "9" first, where plain text
        // order would put "10" first.
        cursor = database.query("languagerqt", columns, "ResourceKey = ?", new String[] {key}, null, null, "CAST(sequence as integer)  asc");
        if (cursor != null && cursor.getCount() > 0)
            if (cursor.moveToFirst()) {
                // The preference is read again on each lookup, so a language change applies to
                // every row drawn after it.
                int lang = loadLanguage();
                if (lang == 0) {
                    returnValue = cursor.getString(cursor.getColumnIndex("ResourceValue"));
                } else {
                    returnValue = cursor.getString(cursor.getColumnIndex("LocalResourceValue"));
                }
            }
        if (cursor != null) {
            cursor.close();
        }
        return returnValue;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // A new row is inflated on every call and the recycled view argument is ignored, so
        // nothing carries over from a previously drawn row.
        View rowView = inflater.inflate(R.layout.orderstatus, null,false);
        // The database is opened once per adapter, on the first row drawn, and localize below
        // reads through the database field set here.
        if (dbHelper == null) {
            dbHelper = new ManavSampadaDbHelper(activity);
            database = dbHelper.getReadableDatabase();
            dbHelper.getWritableDatabase();
        }
        ImageView imgpdfview = (rowView.findViewById(R.id.pdf));
        TextView tvOrderTV = (rowView.findViewById(R.id.OrderTv));
        tvOrderTV.setText(localize("Orders Detail") + " : ");

        TextView tvOrderNameN = (rowView.findViewById(R.id.docname));
        // An empty name hides the name, the heading and the PDF icon, so such a row offers nothing
        // to tap.
        if (docNames.get(position).length()>0) {
            tvOrderNameN.setText(docNames.get(position));
            tvOrderNameN.setVisibility(View.VISIBLE);
        }
        else {
            tvOrderNameN.setVisibility(View.GONE);
            imgpdfview.setVisibility(View.GONE);
            tvOrderTV.setVisibility(View.GONE);
        }
        imgpdfview.setTag(docIds.get(position) + docTypes.get(position));

        // The row's values are captured in final locals so the listener built for this row keeps
        // this row's ids after later rows are drawn.
        final String docId=docIds.get(position);
        final String docType = docTypes.get(position);
        final String stateId = stateIds.get(position);
        final String employeeCode = employeeCodes.get(position);
        final String deptId = deptIds.get(position);
        imgpdfview.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {

                String urlviewpdf = activity.getString(R.string.viewpdf);
                // The string resource is used as the URL prefix, and the five values are appended
                // after it as query parameters, in this order and exactly as stored.
                String fullurl = urlviewpdf + "StateID="+stateId +"&deptid="+deptId+"&empcd="+employeeCode+"&docid=" +docId+ "&docType="+docType;

                try {
                    Intent webbrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(fullurl));
                    activity.startActivity(webbrowser);
                }
                catch (ActivityNotFoundException e) {
                    // When no installed app handles ACTION_VIEW for this URL, startActivity
                    // throws, and the user sees this toast instead of the app crashing.
                    Toast.makeText(getContext(), "No application can handle this request."
                            + " Please install a webbrowser",  Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });
        return rowView;
    }
}
