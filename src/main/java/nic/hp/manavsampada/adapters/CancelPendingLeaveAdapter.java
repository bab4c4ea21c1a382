/*
 * Builds a row for each pending leave-cancellation request from thirteen parallel string lists,
 * all read at the same position. fromDates is the backing list given to the super class, so its
 * size fixes the row count and every other list must hold at least that many entries. Each row
 * shows labels looked up in languagerqt in the preferred language, hides any field whose value is
 * empty, and carries Approve and Reject buttons tagged with the leave history ID. Clicking either
 * button starts WelcomeActivity with that ID and a displayPosition extra whose value differs
 * between the two buttons.
 */
package nic.hp.manavsampada.adapters;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.text.Html;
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

public class CancelPendingLeaveAdapter extends ArrayAdapter<String>
{
    private final Activity activity;
    /**
     * Each list from here on holds one value per row; getView reads index position from all of
     * them.
     */
    List<String> employeeNames;
    List<String> appliedOnDates;
    List<String> leaveTypes;
    List<String> fromDates;
    List<String> toDates;
    List<String> startDayHalves;
    List<String> leaveStatuses;
    List<String> cancellationRequestDates;
    List<String> verifiedOnDates;
    List<String> reasons;
    List<String> addresses;
    List<String> forwardedFlags;
    /**
     * Provides the tag on both buttons and the LeaveHistID extra sent when either is clicked.
     */
    List<String> leaveHistIds;
    /**
     * Opened on the first getView call; getLocalizedValue uses database and so must not run before
     * that.
     */
    protected ManavSampadaDbHelper dbHelper;
    protected SQLiteDatabase database;
    protected int language = 0;

    public CancelPendingLeaveAdapter(Activity context, List<String> employeeNames, List<String> appliedOnDates,
                                    List<String> leaveTypes, List<String> fromDates,List<String> toDates,
                                    List<String> startDayHalves, List<String> leaveStatuses,
                                    List<String> cancellationRequestDates, List<String> verifiedOnDates,
                                    List<String> reasons, List<String> addresses, List<String> forwardedFlags, List<String> leaveHistIds)
    {
        // Passing fromDates makes getCount return its size.
        super(context, R.layout.cancelpendingleavestatus, fromDates);
        this.activity = context;
        this.employeeNames=employeeNames;
        this.appliedOnDates=appliedOnDates;
        this.leaveTypes=leaveTypes;
        this.fromDates=fromDates;
        this.toDates=toDates;
        this.startDayHalves=startDayHalves;
        this.leaveStatuses=leaveStatuses;
        this.cancellationRequestDates=cancellationRequestDates;
        this.verifiedOnDates=verifiedOnDates;
        this.reasons=reasons;
        this.addresses=addresses;
        this.forwardedFlags=forwardedFlags;
        this.leaveHistIds=leaveHistIds;
    }

    /**
     * Reads the "language" integer on each call, defaulting to 0; getLocalizedValue calls it for
     * every lookup, so the preference is re-read once per label.
     */
    protected int loadLanguage()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        language = prefs.getInt("language", 0);
        return language;
    }

    // Fetches Locale Resource String for Key
    protected String getLocalizedValue(String Key) {
        // Returned as is when the key has no matching row.
        String localText = "";
        String[] columns = {"ResourceValue","LocalResourceValue"};
        // The key is a bound argument; ordering by sequence cast to integer keeps the order
        // numeric, and only the first row is used.
        Cursor cursor = database.query("languagerqt",columns,"ResourceKey = ?", new String[]{Key}, null, null,"CAST(sequence as integer)  asc");

        if(cursor!=null && cursor.getCount() > 0) {
            if(cursor.moveToFirst()) {
                // Preference 0 picks ResourceValue; any other value picks LocalResourceValue.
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
        // Inflated fresh for each position without attaching to the parent.
        View rowView = inflater.inflate(R.layout.cancelpendingleavestatus, null, false);
        // Opens the database once, before the first label lookup below needs it.
        if (dbHelper == null) {
            dbHelper = new ManavSampadaDbHelper(activity);
            database = dbHelper.getReadableDatabase();
            dbHelper.getWritableDatabase();
        }

        // Both action buttons receive the same leave history ID as their tag further down.
        final Button btnLeaveApprove = (Button) rowView.findViewById(R.id.btncanleaveapprove);
        final Button btnLeaveReject = (Button) rowView.findViewById(R.id.btncanleavereject);

        TextView leaveDetail = (TextView) rowView.findViewById(R.id.CancelPendingLeaveDetailN);
        // The heading is always set, unlike the field pairs below, which collapse when empty.
        leaveDetail.setText(getLocalizedValue("Cancellation_Leave_Detail"));

        TextView txttUserName = (TextView) rowView.findViewById(R.id.EmployeeFullName);
        TextView txttUserNamelabel = (TextView) rowView.findViewById(R.id.EmployeeFullNameLabel);
        // Each field follows the same rule: a non-empty value shows the label and value, an empty
        // string hides both with GONE; list entries must be non-null for the length check.
        if (employeeNames.get(position).length() > 0 )
        {
            txttUserNamelabel.setText(getLocalizedValue("Employee_Name"));
            txttUserName.setText(employeeNames.get(position));
            txttUserName.setVisibility(View.VISIBLE);
            txttUserNamelabel.setVisibility(View.VISIBLE);
        }
        else
        {
            txttUserName.setVisibility(View.GONE);
            txttUserNamelabel.setVisibility(View.GONE);
        }

        TextView appliedOnDate = (TextView) rowView.findViewById(R.id.AppliedOn);
        TextView appliedOnDateLabel = (TextView) rowView.findViewById(R.id.AppliedOnLabel);
        // Applied-on date, shown with the Applied_On label.
        if (appliedOnDates.get(position).length() > 0 )
        {
            appliedOnDateLabel.setText(getLocalizedValue("Applied_On"));
            appliedOnDate.setText(appliedOnDates.get(position));
            appliedOnDate.setVisibility(View.VISIBLE);
            appliedOnDateLabel.setVisibility(View.VISIBLE);
        }
        else
        {
            appliedOnDate.setVisibility(View.GONE);
            appliedOnDateLabel.setVisibility(View.GONE);
        }

        TextView leaveType = (TextView) rowView.findViewById(R.id.LeaveType);
        TextView leaveTypeLabel = (TextView) rowView.findViewById(R.id.LeaveTypeIDLabel);
        if (leaveTypes.get(position).length() > 0 )
        {
            leaveTypeLabel.setText(getLocalizedValue("Leave_Type"));
            leaveType.setText(leaveTypes.get(position));
            leaveType.setVisibility(View.VISIBLE);
            leaveTypeLabel.setVisibility(View.VISIBLE);
        }
        else
        {
            leaveType.setVisibility(View.GONE);
            leaveTypeLabel.setVisibility(View.GONE);
        }

        TextView fromLeaveDate = (TextView) rowView.findViewById(R.id.FromDate);
        TextView fromLeaveDateLabel = (TextView) rowView.findViewById(R.id.FromDateLabel);
        // From and to dates use the lowercase keys from_date and to_date for their labels.
        if (fromDates.get(position).length() > 0 )
        {
            fromLeaveDateLabel.setText(getLocalizedValue("from_date"));
            fromLeaveDate.setText(fromDates.get(position));
            fromLeaveDate.setVisibility(View.VISIBLE);
            fromLeaveDateLabel.setVisibility(View.VISIBLE);
        }
        else
        {
            fromLeaveDate.setVisibility(View.GONE);
            fromLeaveDateLabel.setVisibility(View.GONE);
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

        TextView startDayHalf = (TextView) rowView.findViewById(R.id.StartDayHalf);
        TextView startDayHalfLabel = (TextView) rowView.findViewById(R.id.StartDayHalfLabel);
        // Start-day half value, hidden with its label when empty.
        if (startDayHalves.get(position).length() > 0 )
        {
            startDayHalfLabel.setText(getLocalizedValue("Start_Day_Half"));
            startDayHalf.setText(startDayHalves.get(position));
            startDayHalf.setVisibility(View.VISIBLE);
            startDayHalfLabel.setVisibility(View.VISIBLE);
        }
        else
        {
            startDayHalf.setVisibility(View.GONE);
            startDayHalfLabel.setVisibility(View.GONE);
        }

        TextView pendingLeaveStatus = (TextView) rowView.findViewById(R.id.LeaveStatusName);
        TextView pendingLeaveStatusLabel = (TextView) rowView.findViewById(R.id.LeaveStatusNameLabel);
        // Status is shown whenever non-empty, with no check on its wording.
        if (leaveStatuses.get(position).length() > 0 )
        {
            pendingLeaveStatusLabel.setText(getLocalizedValue("Leave_Status"));
            {
                // The status is always wrapped in a font tag with one fixed color and parsed by
                // Html.fromHtml, so any markup inside the status string is interpreted as well.
                pendingLeaveStatus.setText(Html.fromHtml("<font color='#18682B'>" +  leaveStatuses.get(position) + "</font>"));
            }
            pendingLeaveStatus.setVisibility(View.VISIBLE);
            pendingLeaveStatusLabel.setVisibility(View.VISIBLE);
        }
        else
        {
            pendingLeaveStatus.setVisibility(View.GONE);
            pendingLeaveStatusLabel.setVisibility(View.GONE);
        }

        TextView canreqDATE = (TextView) rowView.findViewById(R.id.CancellationRequestDate);
        TextView canreqDATELabel = (TextView) rowView.findViewById(R.id.CancellationRequestDateLabel);
        // Date the cancellation was requested, labelled with the Cancellation_Request_Date key.
        if (cancellationRequestDates.get(position).length() > 0 )
        {
            canreqDATELabel.setText(getLocalizedValue("Cancellation_Request_Date"));
            canreqDATE.setText(cancellationRequestDates.get(position));
            canreqDATE.setVisibility(View.VISIBLE);
            canreqDATELabel.setVisibility(View.VISIBLE);
        }
        else
        {
            canreqDATE.setVisibility(View.GONE);
            canreqDATELabel.setVisibility(View.GONE);
        }

        TextView vrDATE = (TextView) rowView.findViewById(R.id.VerifiedOn);
        TextView vrDATELabel = (TextView) rowView.findViewById(R.id.VerifiedOnLabel);
        if (verifiedOnDates.get(position).length() > 0 )
        {
            // The verified-on value is labelled with the Last_Approval_Date resource key.
            vrDATELabel.setText(getLocalizedValue("Last_Approval_Date"));
            vrDATE.setText(verifiedOnDates.get(position));
            vrDATE.setVisibility(View.VISIBLE);
            vrDATELabel.setVisibility(View.VISIBLE);
        }
        else
        {
            vrDATE.setVisibility(View.GONE);
            vrDATELabel.setVisibility(View.GONE);
        }

        TextView reason = (TextView) rowView.findViewById(R.id.Remarks);
        TextView reasonLbl = (TextView) rowView.findViewById(R.id.RemarksLabel);
        if (reasons.get(position).length() > 0 )
        {
            reasonLbl.setText(getLocalizedValue("Reason"));
            reason.setText(reasons.get(position));
            reason.setVisibility(View.VISIBLE);
            reasonLbl.setVisibility(View.VISIBLE);
        }
        else
        {
            reason.setVisibility(View.GONE);
            reasonLbl.setVisibility(View.GONE);
        }

        TextView address = (TextView) rowView.findViewById(R.id.AddressDuringLeave);
        TextView addressLbl = (TextView) rowView.findViewById(R.id.AddressDuringLeaveLabel);
        if (addresses.get(position).length() > 0 )
        {
            // The address label comes from the Address1 key.
            addressLbl.setText(getLocalizedValue("Address1"));
            address.setText(addresses.get(position));
            address.setVisibility(View.VISIBLE);
            addressLbl.setVisibility(View.VISIBLE);
        }
        else
        {
            address.setVisibility(View.GONE);
            addressLbl.setVisibility(View.GONE);
        }

        TextView forward = (TextView) rowView.findViewById(R.id.IsForwarded);
        TextView forwardsLabel = (TextView) rowView.findViewById(R.id.IsForwardedLabel);
        // The forwarded flag is shown as raw text, and unlike the approve/reject adapter it is
        // visible when non-empty.
        if (forwardedFlags.get(position).length() > 0 )
        {
            forwardsLabel.setText(getLocalizedValue("Is_Forwarded"));
            forward.setText(forwardedFlags.get(position));
            forward.setVisibility(View.VISIBLE);
            forwardsLabel.setVisibility(View.VISIBLE);
        }
        else
        {
            forward.setVisibility(View.GONE);
            forwardsLabel.setVisibility(View.GONE);
        }

        // Storing the ID in the tag lets the click handler read it back from the clicked view
        // instead of capturing position.
        btnLeaveApprove.setTag(leaveHistIds.get(position));
        btnLeaveApprove.setText(getLocalizedValue("Approve"));
        btnLeaveApprove.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Button button  = (Button) view;
                // Opens WelcomeActivity with the ID and displayPosition "53"; what that value
                // selects is decided by the receiving screen.
                Intent intent = new Intent(view.getContext(), WelcomeActivity.class);
                intent.putExtra("LeaveHistID",button.getTag().toString());
                intent.putExtra("displayPosition","53");
                view.getContext().startActivity(intent);
            }
        });

        btnLeaveReject.setTag(leaveHistIds.get(position));
        btnLeaveReject.setText(getLocalizedValue("Reject"));
        btnLeaveReject.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Button button  = (Button) view;
                // Identical to Approve except for displayPosition "54", which lets WelcomeActivity
                // tell the two actions apart.
                Intent intent = new Intent(view.getContext(), WelcomeActivity.class);
                intent.putExtra("LeaveHistID",button.getTag().toString());
                intent.putExtra("displayPosition","54");
                view.getContext().startActivity(intent);
            }
        });
        // The row is returned fully built; no view state is kept between calls.
        return rowView;
    }
}
