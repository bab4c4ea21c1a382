/*
 * Renders each tour application as a row of labelled fields, ending in a status whose colour
 * follows its state. Six parallel lists are indexed by row position. TourTitle is the backing
 * list, so its size sets the row count and the others must be at least as long. A field and its
 * label are shown only when the value is non-empty. Label text comes from localize, which reads
 * the languagerqt table through the database that getView opens on the first row drawn.
 */
package nic.hp.manavsampada.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import nic.hp.manavsampada.R;
import nic.hp.manavsampada.db.ManavSampadaDbHelper;

public class TourStatusAdapter extends ArrayAdapter<String> {
    protected ManavSampadaDbHelper dbHelper;
    protected SQLiteDatabase database;
    private final Activity activity;
    private List<String> appliedDates;
    private List<String> locations;
    private List<String> endDates;
    private List<String> startDates;
    private List<String> tourStatuses;
    private List<String> tourTitles;
    /**
     * Last language number read by loadLanguage; 0 selects ResourceValue in localize, any other
     * number selects LocalResourceValue.
     */
    protected int language = 0;

    /**
     * Callers must pass the lists in this order; the lists passed as ApplicationDate and Status
     * back the applied date and the status fields.
     */
    public TourStatusAdapter(Activity activity, List<String> TourTitle, List<String> Location, List<String> StartDate, List<String> EndDate, List<String> ApplicationDate, List<String> Status) {

        super(activity, R.layout.tourstatus, TourTitle);
        this.activity = activity;
        this.tourTitles = TourTitle;
        this.locations = Location;
        this.startDates = StartDate;
        this.endDates = EndDate;
        this.appliedDates = ApplicationDate;
        this.tourStatuses = Status;
    }

    protected int loadLanguage() {
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // A missing "language" preference yields 0, the ResourceValue column.
        language = sharedpreferences.getInt("language", 0);
        return language;
    }

    // Looks up a UI string in the selected language, or "" when the key is missing
    protected String localize(String key) {
        String returnValue = "";
        Cursor cursor;
        String[] columns = {"ResourceValue", "LocalResourceValue"};
        // Rows are sorted by sequence cast to an integer and only the first is used, so with
        // duplicate keys the lowest sequence wins: "9" sorts before "10", the reverse of text
        // order.
        cursor = database.query("languagerqt", columns, "ResourceKey = ?", new String[]{key}, null, null, "CAST(sequence as integer)  asc");
        if (cursor != null && cursor.getCount() > 0)
            if (cursor.moveToFirst()) {
                // The preference is read again on every lookup, so labels follow the setting in
                // force when each row is drawn.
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

    /**
     * The lint warnings are silenced because each call inflates a fresh row with no parent and
     * ignores the recycled view.
     */
    @SuppressLint({"ViewHolder", "InflateParams"})
    @Override
    public View getView(int position, View view, ViewGroup parent) {

        LayoutInflater inflater = activity.getLayoutInflater();
        View rowview = inflater.inflate(R.layout.tourstatus, null, false);
        // Opened once per adapter, on the first row; every localize call in this method reads
        // through the database field set here.
        if (dbHelper == null) {
            dbHelper = new ManavSampadaDbHelper(activity);
            database = dbHelper.getReadableDatabase();
            dbHelper.getWritableDatabase();
        }

        TextView tvTourDetailN = (rowview.findViewById(R.id.TourDetailN));
        // A key missing from languagerqt leaves this heading blank.
        tvTourDetailN.setText(localize("Tour_Detail"));


        TextView tvTourTitle = (rowview.findViewById(R.id.TourTitle));
        TextView tvTourTitleLabel = (rowview.findViewById(R.id.TourTitleLabel));
        // Each field below shows both its label and its value when the value is non-empty, and
        // hides both when it is empty.
        if (tourTitles.get(position).length() > 0) {
            tvTourTitleLabel.setText(localize("tour_title"));
            tvTourTitle.setText(tourTitles.get(position));
            tvTourTitle.setVisibility(View.VISIBLE);
            tvTourTitleLabel.setVisibility(View.VISIBLE);
        } else {
            tvTourTitle.setVisibility(View.GONE);
            tvTourTitleLabel.setVisibility(View.GONE);
        }

        TextView tvLocation = (rowview.findViewById(R.id.Location));
        TextView tvLocationlabel = (rowview.findViewById(R.id.Locationlabel));
        if (locations.get(position).length() > 0) {
            tvLocationlabel.setText(localize("Location"));
            tvLocation.setText(locations.get(position));
            tvLocation.setVisibility(View.VISIBLE);
            tvLocationlabel.setVisibility(View.VISIBLE);
        } else {
            tvLocation.setVisibility(View.GONE);
            tvLocationlabel.setVisibility(View.GONE);
        }

        TextView tvStartDate = (rowview.findViewById(R.id.StartDate));
        TextView tvStartDateLabel = (rowview.findViewById(R.id.StartDateLabel));
        if (startDates.get(position).length() > 0) {
            tvStartDateLabel.setText(localize("Start_Date"));
            tvStartDate.setText(startDates.get(position));
            tvStartDate.setVisibility(View.VISIBLE);
            tvStartDateLabel.setVisibility(View.VISIBLE);
        } else {
            tvStartDate.setVisibility(View.GONE);
            tvStartDateLabel.setVisibility(View.GONE);
        }

        TextView tvEndDate = (rowview.findViewById(R.id.EndDate));
        TextView tvEndDateLabel = (rowview.findViewById(R.id.EndDateLabel));
        if (endDates.get(position).length() > 0) {
            tvEndDateLabel.setText(localize("end_date"));
            tvEndDate.setText(endDates.get(position));
            tvEndDate.setVisibility(View.VISIBLE);
            tvEndDateLabel.setVisibility(View.VISIBLE);
        } else {
            tvEndDate.setVisibility(View.GONE);
            tvEndDateLabel.setVisibility(View.GONE);
        }

        TextView tvAppliedDate = (rowview.findViewById(R.id.AppliedDate));
        TextView tvAppliedDateLabel = (rowview.findViewById(R.id.AppliedDateLabel));
        if (appliedDates.get(position).length() > 0) {
            tvAppliedDateLabel.setText(localize("Applied_On"));
            tvAppliedDate.setText(appliedDates.get(position));
            tvAppliedDate.setVisibility(View.VISIBLE);
            tvAppliedDateLabel.setVisibility(View.VISIBLE);
        } else {
            tvAppliedDate.setVisibility(View.GONE);
            tvAppliedDateLabel.setVisibility(View.GONE);
        }

        TextView tvtourstatus = (rowview.findViewById(R.id.TourAppStatus));
        TextView tvTourAppStatusLabel = (rowview.findViewById(R.id.TourAppStatusLabel));


        // Status text is coloured by state: pending red, cancelled orange, approved green, any other plain
        if (tourStatuses.get(position).length() > 0) {
            // The label is set only when a status exists; an empty status hides both views.
            tvTourAppStatusLabel.setText(localize("Tour_Status"));
            // The checks run in this order and are case-sensitive, so a status holding both
            // "Pending" and "Approved" turns red, and a lowercase "pending" falls through to plain
            // text.
            if (tourStatuses.get(position).contains("Pending")) {
                // The status text is placed inside a font tag, and Html.fromHtml turns that markup
                // into styled text in the tag's colour.
                tvtourstatus.setText(Html.fromHtml("<font color='#FF0000'>" + tourStatuses.get(position) + "</font>"));
            } else if (tourStatuses.get(position).contains("Cancelled")) {
                tvtourstatus.setText(Html.fromHtml("<font color='#FF4000'>" + tourStatuses.get(position) + "</font>"));
            }else if (tourStatuses.get(position).contains("Approved")) {
                tvtourstatus.setText(Html.fromHtml("<font color='#18682B'>" + tourStatuses.get(position) + "</font>"));
            } else {
                // A status matching none of the three words is shown unstyled, exactly as stored.
                tvtourstatus.setText(tourStatuses.get(position));
            }
            tvtourstatus.setVisibility(View.VISIBLE);
            tvTourAppStatusLabel.setVisibility(View.VISIBLE);
        } else {
            tvtourstatus.setVisibility(View.GONE);
            tvTourAppStatusLabel.setVisibility(View.GONE);
        }
        return rowview;
    }
}
