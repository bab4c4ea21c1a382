/*
 * Renders one list row per alert or approval message, taking the English or local-language text
 * for each position from two parallel lists according to the saved language preference. The
 * entries list is handed to the super class, so its size sets the row count and both value lists
 * must hold at least that many items. Each getView call inflates a fresh row, opens the database
 * helper on first use and fills the row label from the languagerqt table through
 * getLocalizedValue, which relies on getView having opened the database first.
 */
package nic.hp.manavsampada.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import nic.hp.manavsampada.R;
import nic.hp.manavsampada.db.ManavSampadaDbHelper;

public class AlertApprovalAdapter extends ArrayAdapter<String>
{
    /**
     * Supplies the layout inflater, the default shared preferences and the context for the
     * database helper.
     */
    private final Activity activity;
    /**
     * Created on the first getView call; until then database is null and getLocalizedValue cannot
     * run.
     */
    protected ManavSampadaDbHelper dbHelper;
    protected SQLiteDatabase database;
    protected int language = 0;
    /**
     * Read by position when the language preference is 0.
     */
    private List<String> englishValues;
    /**
     * Read by position for any language preference other than 0.
     */
    private List<String> localValues;


    public AlertApprovalAdapter(Activity context, List<String> entriesPrn,
                                List<String> entriesBseHifId, List<String> entDsgid, List<String> entries,
                                List<String> englishValues, List<String> localValues, List<String> LOS)
    {
        super(context, R.layout.alertapprovalstatus, entries);
        this.activity = context;
        this.englishValues=englishValues;
        this.localValues=localValues;
    }
    /**
     * Reads the "language" integer on every call, defaulting to 0 when unset, and caches it in
     * language so a changed setting shows on the next row drawn.
     */
    protected int loadLanguage()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        language = prefs.getInt("language", 0);
        return language;

    }
    // Fetches Locale Resource String for Key
    protected String getLocalizedValue(String Key) {
        // Returned unchanged when no row matches the key, so the label is blank rather than
        // failing.
        String localText = "";
        String[] columns = {"ResourceValue","LocalResourceValue"};
        // The key is bound as a query argument, and sequence is cast to integer so ordering is
        // numeric, e.g. 2 sorts before 10; only the first row is read.
        Cursor cursor = database.query("languagerqt",columns,"ResourceKey = ?", new String[]{Key}, null, null,"CAST(sequence as integer)  asc");

        if(cursor!=null && cursor.getCount() > 0) {
            if(cursor.moveToFirst()) {
                // Preference 0 selects the ResourceValue column; any other value selects
                // LocalResourceValue.
                if(loadLanguage()==0)
                    localText = cursor.getString(cursor.getColumnIndex("ResourceValue"));
                else
                    localText = cursor.getString(cursor.getColumnIndex("LocalResourceValue"));
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return localText;
    }
    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        LayoutInflater inflater = activity.getLayoutInflater();
        // A new row is inflated on every call instead of reusing the view passed in.
        View rowView = inflater.inflate(R.layout.alertapprovalstatus, null, false);
        // The first call opens the database so label lookups have a handle; later calls keep the
        // same helper.
        if (dbHelper == null) {
            dbHelper = new ManavSampadaDbHelper(activity);
            database = dbHelper.getReadableDatabase();
            dbHelper.getWritableDatabase();
        }

        TextView alertText = (TextView) rowView.findViewById(R.id.docnameID);
        TextView alertTextLabel = (TextView) rowView.findViewById(R.id.docnameLabel);
        if(loadLanguage()==0){
            // An empty string hides both the label and the text with GONE, so the row takes no
            // space for them; entries must be non-null for the length check.
            if (englishValues.get(position).length() > 0) {
                alertTextLabel.setText(getLocalizedValue("Alert/Approval"));
                alertText.setText(englishValues.get(position));
                alertText.setVisibility(View.VISIBLE);
                alertTextLabel.setVisibility(View.VISIBLE);

            } else {
                alertText.setVisibility(View.GONE);
                alertTextLabel.setVisibility(View.GONE);
            }
        }else {
            if (localValues.get(position).length() > 0) {
                alertTextLabel.setText(getLocalizedValue("Alert/Approval"));
                alertText.setText(localValues.get(position));
                alertText.setVisibility(View.VISIBLE);
                alertTextLabel.setVisibility(View.VISIBLE);
            } else {
                alertText.setVisibility(View.GONE);
                alertTextLabel.setVisibility(View.GONE);            }
        }

        return rowView;
    }
}
