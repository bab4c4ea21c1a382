/*
 * Renders each pending leave application as a row of labelled fields, with a button that opens the
 * approve or reject screen for that leave. Nine parallel lists are indexed by row position.
 * fromDates is the backing list, so its size sets the row count and the other lists must be at
 * least as long. Each field and its label are shown only when the value is non-empty. Label text
 * comes from localize, which reads the languagerqt table through the database that getView opens
 * on the first row drawn. The to date, checked against today, decides whether the row shows an
 * expiry notice in place of the approve button.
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import nic.hp.manavsampada.R;
import nic.hp.manavsampada.WelcomeActivity;
import nic.hp.manavsampada.db.ManavSampadaDbHelper;

public class PendingLeaveAdapter extends ArrayAdapter<String> {
    protected ManavSampadaDbHelper dbHelper;
    protected SQLiteDatabase database;
    private final Activity activity;
    /**
     * Parallel lists, one entry per row; the constructor stores them in the order its parameters
     * give, so callers must pass them in that order.
     */
    List<String> leaveIds;
    List<String> employeeNames;
    List<String> fromDates;
    List<String> toDates;
    List<String> leaveTypes;
    List<String> appliedDates;
    List<String> startDayHalves;
    List<String> reasons;
    List<String> addresses;
    /**
     * Last language number read by loadLanguage; 0 selects ResourceValue in localize, any other
     * number selects LocalResourceValue.
     */
    protected int language = 0;

    public PendingLeaveAdapter(Activity activity, List<String> leaveids, List<String> employeeNames, List<String> fromdates, List<String> todates, List<String> leavetypes, List<String> createddate, List<String> startdayhalf, List<String> remarks, List<String> address) {

        super(activity, R.layout.pendingleavestatus, fromdates);
        this.activity = activity;
        this.leaveIds = leaveids;
        this.employeeNames = employeeNames;
        this.fromDates = fromdates;
        this.toDates = todates;
        this.leaveTypes = leavetypes;
        this.appliedDates = createddate;
        this.startDayHalves = startdayhalf;
        this.reasons = remarks;
        this.addresses = address;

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
        // Only the first row by numeric sequence is used, so among duplicate keys the lowest
        // sequence wins; for example "9" sorts before "10".
        cursor = database.query("languagerqt", columns, "ResourceKey = ?", new String[]{key}, null, null, "CAST(sequence as integer)  asc");
        if (cursor != null && cursor.getCount() > 0)
            if (cursor.moveToFirst()) {
                // The preference is read on every lookup, so each label reflects the language
                // setting at the moment the row is drawn.
                int lang = loadLanguage();
                if (lang == 0) {
                    returnValue = cursor.getString(cursor.getColumnIndex("ResourceValue"));
                } else {
                    returnValue = cursor.getString(cursor.getColumnIndex("LocalResourceValue"));
                }
            }
        // The cursor is closed before returning, so each of the many label lookups per row
        // releases its cursor.
        cursor.close();
        return returnValue;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        LayoutInflater inflater = activity.getLayoutInflater();
        // A fresh row is inflated on every call and the recycled view is ignored, so visibility
        // changes from one row never leak into another.
        View rowview = inflater.inflate(R.layout.pendingleavestatus, null, false);
        // Opened once per adapter on the first row; every localize call below reads through the
        // database field set here.
        if (dbHelper == null) {
            dbHelper = new ManavSampadaDbHelper(activity);
            database = dbHelper.getReadableDatabase();
            dbHelper.getWritableDatabase();
        }

        TextView tvPendingLeaveDetailN = (rowview.findViewById(R.id.PendingLeaveDetailN));
        // The heading comes straight from localize, so a key missing from languagerqt leaves it
        // blank.
        tvPendingLeaveDetailN.setText(localize("Pending_Leave_Detail"));

        TextView tvEmployeeFullName = (rowview.findViewById(R.id.EmployeeFullName));
        TextView tvEmployeeFullNameLabel = (rowview.findViewById(R.id.EmployeeFullNameLabel));

        // Each field below follows the same rule: a non-empty value sets the label and the value
        // and shows both, while an empty one hides both.
        if (employeeNames.get(position).length() > 0) {
            tvEmployeeFullNameLabel.setText(localize("name"));
            tvEmployeeFullName.setText(employeeNames.get(position));
            tvEmployeeFullName.setVisibility(View.VISIBLE);
            tvEmployeeFullNameLabel.setVisibility(View.VISIBLE);
        } else {
            tvEmployeeFullName.setVisibility(View.GONE);
            tvEmployeeFullNameLabel.setVisibility(View.GONE);
        }

        TextView tvAppliedOn = (rowview.findViewById(R.id.AppliedOn));
        TextView tvAppliedOnLabel = (rowview.findViewById(R.id.AppliedOnLabel));

        if (appliedDates.get(position).length() > 0) {
            tvAppliedOnLabel.setText(localize("Applied_On"));
            tvAppliedOn.setText(appliedDates.get(position));
            tvAppliedOn.setVisibility(View.VISIBLE);
            tvAppliedOnLabel.setVisibility(View.VISIBLE);
        } else {
            tvAppliedOn.setVisibility(View.GONE);
            tvAppliedOnLabel.setVisibility(View.GONE);
        }

        TextView tvLeaveType = (rowview.findViewById(R.id.LeaveType));
        TextView tvLeaveTypeIDLabel = (rowview.findViewById(R.id.LeaveTypeIDLabel));

        if (leaveTypes.get(position).length() > 0) {
            tvLeaveTypeIDLabel.setText(localize("Leave_Type"));
            tvLeaveType.setText(leaveTypes.get(position));
            tvLeaveType.setVisibility(View.VISIBLE);
            tvLeaveTypeIDLabel.setVisibility(View.VISIBLE);
        } else {
            tvLeaveType.setVisibility(View.GONE);
            tvLeaveTypeIDLabel.setVisibility(View.GONE);
        }

        TextView tvFromDate = (rowview.findViewById(R.id.FromDate));
        TextView tvFromDateLabel = (rowview.findViewById(R.id.FromDateLabel));

        if (fromDates.get(position).length() > 0) {
            tvFromDateLabel.setText(localize("from_date"));
            tvFromDate.setText(fromDates.get(position));
            tvFromDate.setVisibility(View.VISIBLE);
            tvFromDateLabel.setVisibility(View.VISIBLE);
        } else {
            tvFromDate.setVisibility(View.GONE);
            tvFromDateLabel.setVisibility(View.GONE);
        }

        // The to date must be in dd/MM/yyyy form to be parsed by dfdate below.
        String todate =toDates.get(position);

        // A leave whose to date has passed is shown as expired and cannot be approved
        SimpleDateFormat dfdate =  new SimpleDateFormat("dd/MM/yyyy");
        try {
            // A to date that cannot be parsed, an empty one included, throws ParseException, which
            // skips this whole block and leaves the to-date views, the expiry text and the approve
            // button as the layout defines them.
            Date strDate =  dfdate.parse(todate);
            // Today is formatted and parsed back through the same pattern, which drops the time of
            // day, so a to date equal to today compares as 0 rather than as earlier.
            Date curDate =  dfdate.parse(new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date()));
            // Only a to date strictly before today counts as expired: yesterday gives a negative
            // result, which hides the approve button and shows the expiry text, while today gives
            // 0 and keeps the button.
            if (strDate.compareTo(curDate) < 0) {
                TextView tvTodate = (rowview.findViewById(R.id.todate));
                TextView tvTodateLabel = (rowview.findViewById(R.id.todatelabel));
                tvTodateLabel.setText(localize("to_date"));
                tvTodate.setText(toDates.get(position));
                tvTodate.setVisibility(View.VISIBLE);
                tvTodateLabel.setVisibility(View.VISIBLE);

                Button btnapprovel =(Button)rowview.findViewById(R.id.btnleaveapprove);
                TextView tvtodateexpiry = (rowview.findViewById(R.id.todateexpired));
                tvtodateexpiry.setText(localize("leaveexp"));
                btnapprovel.setVisibility(View.GONE);
                tvtodateexpiry.setVisibility(View.VISIBLE);
            }
            else{
                // A to date of today or later shows the date with its label and makes the approve
                // button visible.
                if (toDates.get(position).length() > 0) {
                    TextView tvTodate = (rowview.findViewById(R.id.todate));
                    TextView tvTodateLabel = (rowview.findViewById(R.id.todatelabel));
                    tvTodateLabel.setText(localize("to_date"));
                    tvTodate.setText(toDates.get(position));
                    tvTodate.setVisibility(View.VISIBLE);
                    tvTodateLabel.setVisibility(View.VISIBLE);
                    Button btnapprovel =(Button)rowview.findViewById(R.id.btnleaveapprove);
                    btnapprovel.setVisibility(View.VISIBLE);
                } else {
                    TextView tvTodate = (rowview.findViewById(R.id.todate));
                    TextView tvTodateLabel = (rowview.findViewById(R.id.todatelabel));

                    tvTodateLabel.setVisibility(View.GONE);
                    tvTodateLabel.setVisibility(View.GONE);
                }
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

        TextView tvstartdayhalf = (rowview.findViewById(R.id.StartDayHalf));
        TextView tvstartdayhalfLabel = (rowview.findViewById(R.id.StartDayHalfLabel));

        if (startDayHalves.get(position).length() > 0) {
            tvstartdayhalfLabel.setText(localize("Start_Day_Half"));
            tvstartdayhalf.setText(startDayHalves.get(position));
            tvstartdayhalf.setVisibility(View.VISIBLE);
            tvstartdayhalfLabel.setVisibility(View.VISIBLE);
        } else {
            tvstartdayhalf.setVisibility(View.GONE);
            tvstartdayhalfLabel.setVisibility(View.GONE);
        }

        TextView tvremarks = (rowview.findViewById(R.id.Remarks));
        TextView tvremarksLabel = (rowview.findViewById(R.id.RemarksLabel));

        if (reasons.get(position).length() > 0) {
            tvremarksLabel.setText(localize("Reason"));
            tvremarks.setText(reasons.get(position));
            tvremarks.setVisibility(View.VISIBLE);
            tvremarksLabel.setVisibility(View.VISIBLE);
        } else {
            tvremarks.setVisibility(View.GONE);
            tvremarksLabel.setVisibility(View.GONE);
        }

        TextView tvAddreessDuringLeave = (rowview.findViewById(R.id.AddressDuringLeave));
        TextView tvAddreessDuringLeaveLabel = (rowview.findViewById(R.id.AddressDuringLeaveLabel));

        if (addresses.get(position).length() > 0) {
            tvAddreessDuringLeaveLabel.setText(localize("Address1"));
            tvAddreessDuringLeave.setText(addresses.get(position));
            tvAddreessDuringLeave.setVisibility(View.VISIBLE);
            tvAddreessDuringLeaveLabel.setVisibility(View.VISIBLE);
        } else {
            tvAddreessDuringLeave.setVisibility(View.GONE);
            tvAddreessDuringLeaveLabel.setVisibility(View.GONE);
        }

        // The leave id is stored on the button as its tag, and the click handler reads it back
        // from the clicked view.
        Button btnapprovel =(Button)rowview.findViewById(R.id.btnleaveapprove);
        btnapprovel.setText(localize("Approve_Reject_Leave"));
        btnapprovel.setTag(leaveIds.get(position));

        btnapprovel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Button button = (Button) v;

                Intent leaveapprove = new Intent(v.getContext(), WelcomeActivity.class);
                // The tag is passed on as a String extra named LeaveID, together with a fixed
                // displayPosition value for WelcomeActivity.
                leaveapprove.putExtra("LeaveID", button.getTag().toString());
                leaveapprove.putExtra("displayPosition", "43");
                // The clicked view's own context starts the activity, so the handler needs nothing
                // from this row beyond the tag.
                v.getContext().startActivity(leaveapprove);
            }
        });
        return rowview;
    }


}
