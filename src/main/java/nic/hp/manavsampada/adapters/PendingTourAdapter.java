/*
 * Renders each pending tour application as a row of labelled fields, with a button that opens the
 * approve or reject screen for that tour. Seven parallel lists are indexed by row position.
 * startDates is the backing list, so its size sets the row count and the others must be at least
 * as long. Each field and its label appear only when the value is non-empty. Label text comes from
 * localize, which reads the database that getView opens on the first row drawn. The button carries
 * the tour id as its tag and hands it to WelcomeActivity when tapped.
 */
package nic.hp.manavsampada.adapters;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import nic.hp.manavsampada.R;
import nic.hp.manavsampada.WelcomeActivity;
import nic.hp.manavsampada.db.ManavSampadaDbHelper;

public class PendingTourAdapter extends ArrayAdapter<String> {
    protected ManavSampadaDbHelper dbHelper;
    protected SQLiteDatabase database;
    private final Activity activity;
    private List<String> appliedDates;
    private List<String> employeeNames;
    private List<String> endDates;
    private List<String> startDates;
    private List<String> tourIds;
    private List<String> tourTitles;
    /**
     * Holds the list passed as jointour, whose raw text is shown under the Is_Self_Tour label.
     */
    private List<String> selfTourFlags;
    /**
     * Last language number read by loadLanguage; 0 selects ResourceValue in localize, any other
     * number selects LocalResourceValue.
     */
    protected int language = 0;

    /**
     * Callers must pass the lists in this parameter order, which differs from the order in which
     * the fields are declared.
     */
    public PendingTourAdapter(Activity activity, List<String> Appliedon, List<String> TourTitle, List<String> employeename, List<String> startdate, List<String> enddate, List<String> jointour, List<String> TourID) {

        super(activity, R.layout.pendingtourstatus, startdate);

        this.activity = activity;
        this.appliedDates = Appliedon;
        this.tourTitles = TourTitle;
        this.employeeNames = employeename;
        this.startDates = startdate;
        this.endDates = enddate;
        this.selfTourFlags = jointour;
        this.tourIds = TourID;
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
        // Rows are ordered by sequence as a number and only the first is read, so the lowest
        // sequence wins among duplicate keys: "9" comes before "10".
        cursor = database.query("languagerqt", columns, "ResourceKey = ?", new String[]{key}, null, null, "CAST(sequence as integer)  asc");
        if (cursor != null && cursor.getCount() > 0)
            if (cursor.moveToFirst()) {
                // The preference is read on every lookup, so labels follow the current setting for
                // each row drawn.
                int lang = loadLanguage();
                if (lang == 0) {
                    returnValue = cursor.getString(cursor.getColumnIndex("ResourceValue"));
                } else {
                    returnValue = cursor.getString(cursor.getColumnIndex("LocalResourceValue"));
                }
            }
        cursor.close();
        return returnValue;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        LayoutInflater inflater = activity.getLayoutInflater();

        // A fresh row is inflated on every call and the recycled view is ignored, so a field
        // hidden in one row stays visible in the next when its value is present.
        View rowview = inflater.inflate(R.layout.pendingtourstatus, null, false);
        // Opened once, on the first row drawn; localize reads through the database field set here,
        // so this block must run before any label lookup.
        if (dbHelper == null) {
            dbHelper = new ManavSampadaDbHelper(activity);
            database = dbHelper.getReadableDatabase();
            dbHelper.getWritableDatabase();
        }

        TextView tvPendingTourDetailN = (rowview.findViewById(R.id.PendingTourDetailN));
        // A key missing from languagerqt leaves this heading blank.
        tvPendingTourDetailN.setText(localize("Pending_Tour_Detail"));

        TextView tvAppliedOn = (rowview.findViewById(R.id.AppliedDate));
        TextView tvAppliedOnLabel = (rowview.findViewById(R.id.AppliedDateLabel));
        // Each field below shows both its label and its value when the value is non-empty, and
        // hides both when it is empty.
        if (appliedDates.get(position).length() > 0) {
            tvAppliedOnLabel.setText(localize("Applied_On"));
            tvAppliedOn.setText(appliedDates.get(position));
            tvAppliedOn.setVisibility(View.VISIBLE);
            tvAppliedOnLabel.setVisibility(View.VISIBLE);
        } else {
            tvAppliedOn.setVisibility(View.GONE);
            tvAppliedOnLabel.setVisibility(View.GONE);
        }

        TextView tvTourTitle = (rowview.findViewById(R.id.TourTitle));
        TextView tvTourTitleLabel = (rowview.findViewById(R.id.TourTitleLabel));
        if (tourTitles.get(position).length() > 0) {
            tvTourTitleLabel.setText(localize("tour_title"));
            tvTourTitle.setText(tourTitles.get(position));
            tvTourTitle.setVisibility(View.VISIBLE);
            tvTourTitleLabel.setVisibility(View.VISIBLE);
        } else {
            tvTourTitle.setVisibility(View.GONE);
            tvTourTitleLabel.setVisibility(View.GONE);
        }

        TextView tvEmployeeName = (rowview.findViewById(R.id.EmployeeName));
        TextView tvEmployeeNameLabel = (rowview.findViewById(R.id.EmployeeNameLabel));
        if (employeeNames.get(position).length() > 0) {
            tvEmployeeNameLabel.setText(localize("name"));
            tvEmployeeName.setText(employeeNames.get(position));
            tvEmployeeName.setVisibility(View.VISIBLE);
            tvEmployeeNameLabel.setVisibility(View.VISIBLE);
        } else {
            tvEmployeeName.setVisibility(View.GONE);
            tvEmployeeNameLabel.setVisibility(View.GONE);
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
        TextView tvEndDateLabel = (rowview.findViewById(R.id.EndDatelabel));
        if (endDates.get(position).length() > 0) {
            tvEndDateLabel.setText(localize("end_date"));
            tvEndDate.setText(endDates.get(position));
            tvEndDate.setVisibility(View.VISIBLE);
            tvEndDateLabel.setVisibility(View.VISIBLE);
        } else {
            tvEndDateLabel.setVisibility(View.GONE);
            tvEndDate.setVisibility(View.GONE);
        }

        TextView tvIsSelfTour = (rowview.findViewById(R.id.IsSelfTour));
        TextView tvIsSelfTourLabel = (rowview.findViewById(R.id.IsSelfTourLabel));
        // The flag is displayed exactly as stored, with no mapping to a yes or no text.
        if (selfTourFlags.get(position).length() > 0) {
            tvIsSelfTourLabel.setText(localize("Is_Self_Tour"));
            tvIsSelfTour.setText(selfTourFlags.get(position));
            tvIsSelfTour.setVisibility(View.VISIBLE);
            tvIsSelfTourLabel.setVisibility(View.VISIBLE);
        } else {
            tvIsSelfTour.setVisibility(View.GONE);
            tvIsSelfTourLabel.setVisibility(View.GONE);
        }

        Button btntourapprovelN = (rowview.findViewById(R.id.btntourapprove));
        btntourapprovelN.setText(localize("Approve_Reject_Tour"));
        // The tour id is stored on the button as its tag, so the one click handler can read it
        // back from the view it receives.
        btntourapprovelN.setTag(tourIds.get(position));

        btntourapprovelN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Button button = (Button) view;

                Intent tourapprove = new Intent(view.getContext(), WelcomeActivity.class);
                // The id is passed on as a String extra named TourID, together with a fixed
                // displayPosition value for WelcomeActivity.
                tourapprove.putExtra("TourID", button.getTag().toString());
                tourapprove.putExtra("displayPosition", "45");
                view.getContext().startActivity(tourapprove);
            }
        });
        return rowview;
    }
}
