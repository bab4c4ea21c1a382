/*
 * Draws a row for each leave application from eleven parallel string lists, each read at the same
 * position, with fromDates as the backing list that sets the row count. Every row gets a heading
 * and field labels looked up in languagerqt in the language chosen in shared preferences; getView
 * opens the database on first use, which getLocalizedValue needs. Fields with an empty value are
 * hidden along with their label, and the status text gets a color chosen by the words it contains.
 * No click handling is attached to the rows here.
 */
package nic.hp.manavsampada.adapters;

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

public class LeaveApproveRejectAdapter extends ArrayAdapter<String>
{
    private final Activity activity;
    /**
     * Each list holds one value per row and must be at least as long as fromDates.
     */
    private List<String> fromDates;
    private List<String> toDates;
    private List<String> leaveStatuses;
    private List<String> leaveTypes;
    private List<String> appliedOnDates;
    private List<String> reasons;
    private List<String> employeeNames;
    private List<String> addresses;
    private List<String> forwardedFlags;
    private List<String> startDayHalves;
    private List<String> verifiedOnDates;
    protected ManavSampadaDbHelper dbHelper;
    protected SQLiteDatabase database;
    /**
     * Last language preference read; refreshed by every loadLanguage call.
     */
    protected int language = 0;

    public LeaveApproveRejectAdapter(Activity context, List<String> fromDates,
                                    List<String> toDates,List<String> leaveStatuses, List<String> leaveTypes,
                                    List<String> appliedOnDates, List<String> reasons, List<String> employeeNames,
                                    List<String> addresses, List<String> forwardedFlags,List<String> startDayHalves,
                                    List<String> verifiedOnDates, List<String> entries)
    {
        // fromDates is the backing list, so getCount returns its size.
        super(context, R.layout.approverejectleavestatus, fromDates);
        this.activity = context;
        this.fromDates =fromDates;
        this.toDates =toDates;
        this.leaveStatuses=leaveStatuses;
        this.leaveTypes=leaveTypes;
        this.appliedOnDates=appliedOnDates;
        this.reasons=reasons;
        this.employeeNames=employeeNames;
        this.addresses=addresses;
        this.forwardedFlags=forwardedFlags;
        this.startDayHalves=startDayHalves;
        this.verifiedOnDates=verifiedOnDates;
    }

    /**
     * Reads the "language" integer on every call with 0 as default, so label lookups follow the
     * current setting.
     */
    protected int loadLanguage()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        language = prefs.getInt("language", 0);
        return language;
    }

    // Fetches Locale Resource String for Key
    protected String getLocalizedValue(String Key) {
        // Stays empty when the key is not found, leaving the label blank.
        String localText = "";
        String[] columns = {"ResourceValue","LocalResourceValue"};
        // Bound key argument; sequence cast to integer so order is numeric, and only the first row
        // is read.
        Cursor cursor = database.query("languagerqt",columns,"ResourceKey = ?", new String[]{Key}, null, null,"CAST(sequence as integer)  asc");

        if(cursor!=null && cursor.getCount() > 0) {
            if(cursor.moveToFirst()) {
                // 0 selects ResourceValue; any other preference selects LocalResourceValue.
                if(loadLanguage()==0)
                    localText = cursor.getString(cursor.getColumnIndex("ResourceValue"));
                else
                    localText = cursor.getString(cursor.getColumnIndex("LocalResourceValue"));
            }
        }
        cursor.close();
        return localText;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        LayoutInflater inflater = activity.getLayoutInflater();
        // A new row is inflated for every position without attaching to the parent.
        View rowView = inflater.inflate(R.layout.approverejectleavestatus, null, false);
        // First call opens the database so the label lookups that follow have a handle.
        if (dbHelper == null) {
            dbHelper = new ManavSampadaDbHelper(activity);
            database = dbHelper.getReadableDatabase();
            dbHelper.getWritableDatabase();
        }

        TextView leaveDetail = (TextView) rowView.findViewById(R.id.LeaveDetailN);
        // The heading is always set; the fields below are hidden when their value is empty.
        leaveDetail.setText(getLocalizedValue("Approve_Reject_Leave_Detail"));

        TextView fromDate = (TextView) rowView.findViewById(R.id.FromDate);
        TextView fromDateLabel = (TextView) rowView.findViewById(R.id.FromDateLabel);
        // Non-empty value shows label and value; an empty string hides both with GONE; entries
        // must be non-null.
        if (fromDates.get(position).length() > 0 )
        {
            fromDateLabel.setText(getLocalizedValue("from_date"));
            fromDate.setText(fromDates.get(position));
            fromDate.setVisibility(View.VISIBLE);
            fromDateLabel.setVisibility(View.VISIBLE);
        }
        else
        {
            fromDate.setVisibility(View.GONE);
            fromDateLabel.setVisibility(View.GONE);
        }

        TextView todate = (TextView) rowView.findViewById(R.id.todate);
        TextView todatelabel = (TextView) rowView.findViewById(R.id.todatelabel);
        if (toDates.get(position).length() > 0 )
        {
            todatelabel.setText(getLocalizedValue("to_date"));
            todate.setText(toDates.get(position));
            todate.setVisibility(View.VISIBLE);
            todatelabel.setVisibility(View.VISIBLE);
        }
        else
        {
            todate.setVisibility(View.GONE);
            todatelabel.setVisibility(View.GONE);
        }

        TextView leavestatus = (TextView) rowView.findViewById(R.id.LeaveStatus);
        TextView leavestatuslabel = (TextView) rowView.findViewById(R.id.LeaveStatusLabel);
        if (leaveStatuses.get(position).length() > 0 )
        {
            leavestatuslabel.setText(getLocalizedValue("Leave_Status"));
            // Cancelled is tested first, so a status containing both words takes the Cancelled
            // color; e.g. "Approved, Cancelled" goes down this branch.
            if(leaveStatuses.get(position).contains("Cancelled")) {
                leavestatus.setText(Html.fromHtml("<font color='#900C3F'>" + leaveStatuses.get(position) + "</font>"));
            }

            else
                if(leaveStatuses.get(position).contains("Approved")){
                    leavestatus.setText(Html.fromHtml("<font color='#18682B'>" + leaveStatuses.get(position) + "</font>"));
                }
                else
                    leavestatus.setText(leaveStatuses.get(position));
            leavestatus.setVisibility(View.VISIBLE);
            leavestatuslabel.setVisibility(View.VISIBLE);
        }
        else
        {
            leavestatus.setVisibility(View.GONE);
            leavestatuslabel.setVisibility(View.GONE);
        }

        TextView leavetypeID = (TextView) rowView.findViewById(R.id.LeaveType);
        TextView leavetypeIDlabel = (TextView) rowView.findViewById(R.id.LeaveTypeIDLabel);
        if (leaveTypes.get(position).length() > 0 )
        {
            leavetypeIDlabel.setText(getLocalizedValue("Leave_Type"));
            leavetypeID.setText(leaveTypes.get(position));
            leavetypeID.setVisibility(View.VISIBLE);
            leavetypeIDlabel.setVisibility(View.VISIBLE);
        }
        else
        {
            leavetypeID.setVisibility(View.GONE);
            leavetypeIDlabel.setVisibility(View.GONE);
        }


        TextView appliedOn = (TextView) rowView.findViewById(R.id.AppliedOn);
        TextView appliedOnlabel = (TextView) rowView.findViewById(R.id.AppliedOnLabel);
        // Applied-on date under the Applied_On label.
        if (appliedOnDates.get(position).length() > 0 )
        {
            appliedOnlabel.setText(getLocalizedValue("Applied_On"));
            appliedOn.setText(appliedOnDates.get(position));
            appliedOn.setVisibility(View.VISIBLE);
            appliedOnlabel.setVisibility(View.VISIBLE);
        }
        else
        {
            appliedOn.setVisibility(View.GONE);
            appliedOnlabel.setVisibility(View.GONE);
        }


        TextView reason = (TextView) rowView.findViewById(R.id.Remarks);
        TextView reasonlabel = (TextView) rowView.findViewById(R.id.RemarksLabel);
        if (reasons.get(position).length() > 0 )
        {
            reasonlabel.setText(getLocalizedValue("Reason"));
            reason.setText(reasons.get(position));
            reason.setVisibility(View.VISIBLE);
            reasonlabel.setVisibility(View.VISIBLE);
        }
        else
        {
            reason.setVisibility(View.GONE);
            reasonlabel.setVisibility(View.GONE);
        }

        TextView empName = (TextView) rowView.findViewById(R.id.EmployeeFullName);
        TextView empNamelabel = (TextView) rowView.findViewById(R.id.EmployeeFullNameLabel);
        if (employeeNames.get(position).length() > 0 )
        {
            empNamelabel.setText(getLocalizedValue("Employee_Name"));
            empName.setText(employeeNames.get(position));
            empName.setVisibility(View.VISIBLE);
            empNamelabel.setVisibility(View.VISIBLE);
        }
        else
        {
            empName.setVisibility(View.GONE);
            empNamelabel.setVisibility(View.GONE);
        }

        TextView address = (TextView) rowView.findViewById(R.id.AddressDuringLeave);
        TextView addresslabel = (TextView) rowView.findViewById(R.id.AddressDuringLeaveLabel);
        if (addresses.get(position).length() > 0 )
        {
            // The address label comes from the Address1 key.
            addresslabel.setText(getLocalizedValue("Address1"));
            address.setText(addresses.get(position));
            address.setVisibility(View.VISIBLE);
            addresslabel.setVisibility(View.VISIBLE);
        }
        else
        {
            address.setVisibility(View.GONE);
            addresslabel.setVisibility(View.GONE);
        }

        // The forwarded flag is filled in but always kept hidden
        TextView forward = (TextView) rowView.findViewById(R.id.IsForwarded);
        TextView forwardsLabel = (TextView) rowView.findViewById(R.id.IsForwardedLabel);
        // Text is set only for a non-empty flag; the visibility lines after this block apply in
        // both cases.
        if (forwardedFlags.get(position).length() > 0 )
        {
            forwardsLabel.setText(getLocalizedValue("Is_Forwarded"));
            forward.setText(forwardedFlags.get(position));
        }

        forward.setVisibility(View.GONE);
        forwardsLabel.setVisibility(View.GONE);

        TextView sdh = (TextView) rowView.findViewById(R.id.StartDayHalf);
        TextView sdhsLabel = (TextView) rowView.findViewById(R.id.StartDayHalfLabel);
        // Start-day half value, hidden with its label when empty.
        if (startDayHalves.get(position).length() > 0 )
        {
            sdhsLabel.setText(getLocalizedValue("Start_Day_Half"));
            sdh.setText(startDayHalves.get(position));
            sdh.setVisibility(View.VISIBLE);
            sdhsLabel.setVisibility(View.VISIBLE);
        }
        else
        {
            sdh.setVisibility(View.GONE);
            sdhsLabel.setVisibility(View.GONE);
        }

        TextView vDate = (TextView) rowView.findViewById(R.id.VerifiedOn);
        TextView vDatelabel = (TextView) rowView.findViewById(R.id.VerifiedOnLabel);
        if (verifiedOnDates.get(position).length() > 0 )
        {
            // The verified-on value is labelled with the Last_Approval_Date key.
            vDatelabel.setText(getLocalizedValue("Last_Approval_Date"));
            vDate.setText(verifiedOnDates.get(position));
            vDate.setVisibility(View.VISIBLE);
            vDatelabel.setVisibility(View.VISIBLE);
        }
        else
        {
            vDate.setVisibility(View.GONE);
            vDatelabel.setVisibility(View.GONE);
        }

        // The row is returned fully built; nothing is cached between calls.
        return rowView;
    }
}
