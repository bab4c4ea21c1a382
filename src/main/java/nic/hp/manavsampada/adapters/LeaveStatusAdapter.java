/*
 * Builds one card per leave application in a list, using a set of parallel lists that share the
 * same row index. Labels come from the local SQLite table languagerqt through getLocalizedString,
 * which picks English or local text from the "language" preference. The database is opened lazily
 * on the first getView call, so label lookups only work after that. Each row's status and
 * cancel-after-approval flag decide the status text, its colour and which of the delete or cancel
 * buttons shows. The from date is then compared with today, and a leave that has already started
 * loses its cancel button. Both buttons reopen WelcomeActivity with the row's leave history id and
 * a display position, either "48" or "49".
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import nic.hp.manavsampada.R;
import nic.hp.manavsampada.WelcomeActivity;
import nic.hp.manavsampada.db.ManavSampadaDbHelper;

/**
 * Row count comes from fromDates, the list handed to the superclass. Every other list is read with
 * the same position, so each must hold at least as many entries as fromDates, or getView throws
 * IndexOutOfBoundsException.
 */
public class LeaveStatusAdapter extends ArrayAdapter<String> {

    private final Activity activity;
    List<String> appliedDates;
    List<String> reportingOfficerNames;
    List<String> leaveStatuses;
    List<String> leaveTypes;
    List<String> remarks;
    List<String> commentsByReportingOfficer;
    List<String> addresses;
    List<String> cancelReasons;
    List<String> reportingOfficerCancelRemarks;
    List<String> leaveHistIds;
    List<String> cancelAfterApprovalFlags;
    List<String> toDates;
    List<String> fromDates;
    List<String> cancellationRequestDates;

    /**
     * Both stay null until the first getView call creates them, and getLocalizedString depends on
     * database already being set.
     */
    protected ManavSampadaDbHelper dbHelper;
    protected SQLiteDatabase database;
    /**
     * Cached copy of the "language" preference; it is refreshed on every getLanguage call.
     */
    protected int language = 0;


    public LeaveStatusAdapter(Activity activity,
                              List<String> appliedDates,
                              List<String> reportingOfficerNames, List<String> leaveStatuses,
                              List<String> leaveTypes, List<String> fromDates, List<String> toDates, List<String> remarks, List<String> commentsByReportingOfficer,
                              List<String> addresses, List<String> cancelReasons, List<String> reportingOfficerCancelRemarks,
                              List<String> leaveHistIds, List<String> cancelAfterApprovalFlags, List<String> cancellationRequestDates) {
        super(activity, R.layout.leavestatus, fromDates);

        this.activity = activity;
        this.appliedDates = appliedDates;
        this.reportingOfficerNames = reportingOfficerNames;
        this.leaveStatuses = leaveStatuses;
        this.leaveTypes = leaveTypes;
        this.fromDates = fromDates;
        this.toDates = toDates;
        this.remarks = remarks;
        this.commentsByReportingOfficer = commentsByReportingOfficer;
        this.addresses = addresses;
        this.cancelReasons = cancelReasons;
        this.reportingOfficerCancelRemarks = reportingOfficerCancelRemarks;
        this.leaveHistIds = leaveHistIds;
        this.cancelAfterApprovalFlags = cancelAfterApprovalFlags;
        this.cancellationRequestDates = cancellationRequestDates;
    }

    /**
     * Reads the preference again on each call, so a language change takes effect on the next
     * rendered row without rebuilding the adapter. When the key is missing the value is 0, which
     * selects the ResourceValue column.
     */
    protected int getLanguage() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(activity);
        language = prefs.getInt("language", 0); //0 is the default value

        return language;
    }

    /**
     * Returns the first languagerqt row for the key, ordered by sequence compared as an integer.
     * For two matching rows with sequence "10" and "2", the cast puts "2" first, whereas plain
     * text ordering would pick "10". Language 0 reads ResourceValue and any other value reads
     * LocalResourceValue. When no row matches, the result is the empty string, so the label shows
     * blank.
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
        c.close();


        return label;
    }

    /**
     * A new row is inflated on every call and convertView is never reused, so no state carries
     * over from an earlier row. Every label lookup runs its own query and preference read.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.leavestatus, null, false);
        Button deleteBtn = (Button) rowView.findViewById(R.id.btn_delete);
        Button btn_cancel = (Button) rowView.findViewById(R.id.btn_cancel);


        // The first row opens the database, and later rows and label lookups reuse the same
        // handle.
        if (dbHelper == null) {
            dbHelper = new ManavSampadaDbHelper(activity);
            database = dbHelper
                    .getReadableDatabase();
            dbHelper
                    .getWritableDatabase();
        }


        TextView LeaveDetailN = (TextView) rowView.findViewById(R.id.LeaveDetailN);
        LeaveDetailN.setText(getLocalizedString("Leave_Detail"));

        TextView AppliedDateTv = (TextView) rowView.findViewById(R.id.AppliedDate);
        TextView AppliedDateTxt = (TextView) rowView.findViewById(R.id.AppliedDateLabel);

        // This pattern repeats for each optional field: an empty value hides both the label and
        // the value, and a non-empty one fills and shows them.
        if (appliedDates.get(position).length() > 0) {
            AppliedDateTxt.setText(getLocalizedString("Applied_On"));
            AppliedDateTv.setText(appliedDates.get(position));
            AppliedDateTv.setVisibility(View.VISIBLE);
            AppliedDateTxt.setVisibility(View.VISIBLE);
        } else {
            AppliedDateTv.setVisibility(View.GONE);
            AppliedDateTxt.setVisibility(View.GONE);
        }

        TextView RptOfficerNameTv = (TextView) rowView.findViewById(R.id.RptOfficerName);
        TextView RptOfficerNameTxt = (TextView) rowView.findViewById(R.id.RptOfficerNameLabel);


        if (reportingOfficerNames.get(position).length() > 0) {
            RptOfficerNameTxt.setText(getLocalizedString("Reporting_Officer"));
            RptOfficerNameTv.setText(reportingOfficerNames.get(position));
            RptOfficerNameTv.setVisibility(View.VISIBLE);
            RptOfficerNameTxt.setVisibility(View.VISIBLE);
        } else {
            RptOfficerNameTv.setVisibility(View.GONE);
            RptOfficerNameTxt.setVisibility(View.GONE);
        }
        TextView CancelAfterApprovalTv = (TextView) rowView.findViewById(R.id.CancelAfterApproval);
        TextView CancelAfterApprovalTxt = (TextView) rowView.findViewById(R.id.CancelAfterApprovalLabel);

        // The text is filled in when present, but both views are set to GONE right after, so this
        // pair never shows.
        if (cancelAfterApprovalFlags.get(position).length() > 0) {
            CancelAfterApprovalTxt.setText(getLocalizedString("Cancel_After_Approval:"));
            CancelAfterApprovalTv.setText(cancelAfterApprovalFlags.get(position));
        }
        CancelAfterApprovalTv.setVisibility(View.GONE);
        CancelAfterApprovalTxt.setVisibility(View.GONE);

        TextView CancellationRequestDatetTv = (TextView) rowView.findViewById(R.id.CancellationRequestDate);
        TextView CancellationRequestDateTxt = (TextView) rowView.findViewById(R.id.CancellationRequestDateLabel);
        // cancelfromdateexpiredTv and cancelfromdateexpired, further down, look up the same view
        // id, so both names act on one view.
        TextView cancelfromdateexpiredTv = (TextView) rowView.findViewById(R.id.cancelfromdateexpiredId);
        cancelfromdateexpiredTv.setText(getLocalizedString("leave_cannot_cancel"));


        // As with cancel-after-approval, the text is set but the pair is hidden unconditionally
        // below.
        if (cancellationRequestDates.get(position).length() > 0) {
            CancellationRequestDateTxt.setText(getLocalizedString("Cancellation_Request_Date"));
            CancellationRequestDatetTv.setText(cancellationRequestDates.get(position));
        }

        CancellationRequestDatetTv.setVisibility(View.GONE);
        CancellationRequestDateTxt.setVisibility(View.GONE);


        TextView LeaveStatusTv = (TextView) rowView.findViewById(R.id.LeaveStatusName);
        TextView LeaveStatusTxt = (TextView) rowView.findViewById(R.id.LeaveStatusNameLabel);
        TextView cancelfromdateexpired = (TextView) rowView.findViewById(R.id.cancelfromdateexpiredId);

        // Branches are tried in order, and the first match wins. A status containing "Pending" or
        // "Cancelled" is handled by its own text. Otherwise the cancel-after-approval flag picks
        // the branch: "Y" shows "Sent For Approval", while "R" and "N" both show "Approved", and
        // only "N" offers the cancel button. When none match, the status view and buttons keep
        // whatever the layout gives them.
        if (leaveStatuses.get(position).length() > 0) {
            LeaveStatusTxt.setText(getLocalizedString("Leave_Status"));

            // contains() is used rather than equals(), so any status that includes the word
            // matches.
            if (leaveStatuses.get(position).contains("Pending")) {
                StringBuilder strBuilder = new StringBuilder();
                strBuilder.append("<font color='#FF0000'>").append(leaveStatuses.get(position)).append("</font>");
                LeaveStatusTv.setText(Html.fromHtml(strBuilder.toString()));
                // Only pending applications can be deleted.
                deleteBtn.setVisibility(View.VISIBLE);
                btn_cancel.setVisibility(View.GONE);
            } else if (leaveStatuses.get(position).contains("Cancelled")) {
                StringBuilder strBuilder = new StringBuilder();
                strBuilder.append("<font color='#900C3F'>").append(leaveStatuses.get(position)).append("</font>");
                LeaveStatusTv.setText(Html.fromHtml(strBuilder.toString()));
                deleteBtn.setVisibility(View.GONE);
                btn_cancel.setVisibility(View.GONE);
                cancelfromdateexpired.setVisibility(View.GONE);
            }

            else if (  cancelAfterApprovalFlags.get(position).contains("Y"))
            {


                StringBuilder strBuilder = new StringBuilder();
                strBuilder.append("<font color='#900C3F'>").append("Sent For Approval").append("</font>");
                LeaveStatusTv.setText(Html.fromHtml(strBuilder.toString()));
                deleteBtn.setVisibility(View.GONE);
                btn_cancel.setVisibility(View.GONE);
                cancelfromdateexpired.setVisibility(View.GONE);

            }


            else if (  cancelAfterApprovalFlags.get(position).contains("R"))
            {
           StringBuilder strBuilder = new StringBuilder();
           strBuilder.append("<font color='#18682B'>").append("Approved").append("</font>");
           LeaveStatusTv.setText(Html.fromHtml(strBuilder.toString()));
           deleteBtn.setVisibility(View.GONE);
           btn_cancel.setVisibility(View.GONE);
           cancelfromdateexpired.setVisibility(View.GONE);

          }

          else if (  cancelAfterApprovalFlags.get(position).contains("N"))
          {
                StringBuilder strBuilder = new StringBuilder();
                strBuilder.append("<font color='#18682B'>").append("Approved").append("</font>");
                LeaveStatusTv.setText(Html.fromHtml(strBuilder.toString()));
                deleteBtn.setVisibility(View.GONE);
                // The button may still be hidden by the from-date check below, which runs after
                // this.
                btn_cancel.setVisibility(View.VISIBLE);
                cancelfromdateexpired.setVisibility(View.GONE);

            }
            LeaveStatusTv.setVisibility(View.VISIBLE);
            LeaveStatusTxt.setVisibility(View.VISIBLE);
        } else {


            LeaveStatusTv.setVisibility(View.GONE);
            LeaveStatusTxt.setVisibility(View.GONE);
        }
        TextView LeaveTypeTv = (TextView) rowView.findViewById(R.id.LeaveType);
        TextView LeaveTypeTxt = (TextView) rowView.findViewById(R.id.LeaveTypeIDLabel);

        if (leaveTypes.get(position).length() > 0) {
            LeaveTypeTxt.setText(getLocalizedString("Leave_Type"));
            LeaveTypeTv.setText(leaveTypes.get(position));
            LeaveTypeTv.setVisibility(View.VISIBLE);
            LeaveTypeTxt.setVisibility(View.VISIBLE);
        } else {
            LeaveTypeTv.setVisibility(View.GONE);
            LeaveTypeTxt.setVisibility(View.GONE);
        }

        TextView FromDateTv = (TextView) rowView.findViewById(R.id.FromDate);
        TextView FromDateTvtxt = (TextView) rowView.findViewById(R.id.FromDateLabel);

        // The from date is expected as dd/MM/yyyy. A value that fails to parse skips the whole
        // block through the catch, which leaves the from-date views as the layout defines them and
        // keeps the status branch's button choices.
        String strfromdate = fromDates.get(position);

        SimpleDateFormat inputFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        try {
            Date strtoday = null;
            Date date = inputFormat.parse(strfromdate);

            // Formatting today as dd/MM/yyyy and parsing it back drops the time of day. As a
            // result, a leave starting today compares as 0 with strtoday and counts as already
            // started.
            SimpleDateFormat s = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            String format = s.format(new Date());

            strtoday = inputFormat.parse(format);

            if (date != null) {
                // Once the leave has started, it cannot be cancelled from here: the cancel button
                // is hidden and the "leave_cannot_cancel" note is shown. Cancelled leaves suppress
                // that note again.
                if (date.compareTo(strtoday) <= 0) {
                    FromDateTvtxt.setText(getLocalizedString("from_date"));
                    FromDateTv.setText(fromDates.get(position));
                    FromDateTv.setVisibility(View.VISIBLE);
                    FromDateTvtxt.setVisibility(View.VISIBLE);
                    btn_cancel.setVisibility(View.GONE);
                    cancelfromdateexpired.setVisibility(View.VISIBLE);

                    if (leaveStatuses.get(position).contains("Cancelled")) {

                        cancelfromdateexpired.setVisibility(View.GONE);

                    }

                } else {
                    // For a future leave, the from date is shown only when a to date also exists,
                    // and the cannot-cancel note is hidden.
                    if (toDates.get(position).length() > 0) {
                        FromDateTvtxt.setText(getLocalizedString("from_date"));
                        FromDateTv.setText(fromDates.get(position));
                        FromDateTv.setVisibility(View.VISIBLE);
                        FromDateTvtxt.setVisibility(View.VISIBLE);
                        cancelfromdateexpired.setVisibility(View.GONE);
                    } else {
                        FromDateTv.setVisibility(View.GONE);
                        FromDateTvtxt.setVisibility(View.GONE);
                    }

                }
            }
        } catch (ParseException e) {
            e.printStackTrace();

        }


        TextView ToDateTv = (TextView) rowView.findViewById(R.id.todate);
        TextView ToDateTxt = (TextView) rowView.findViewById(R.id.todatelabel);

        if (toDates.get(position).length() > 0) {
            ToDateTxt.setText(getLocalizedString("to_date"));
            ToDateTv.setText(toDates.get(position));
            ToDateTv.setVisibility(View.VISIBLE);
            ToDateTxt.setVisibility(View.VISIBLE);

        } else {
            ToDateTv.setVisibility(View.GONE);
            ToDateTxt.setVisibility(View.GONE);

        }


        TextView RemarksTv = (TextView) rowView.findViewById(R.id.Remarks);
        TextView RemarksTxt = (TextView) rowView.findViewById(R.id.RemarksLabel);

        if (remarks.get(position).length() > 0) {
            RemarksTxt.setText(getLocalizedString("Reason"));
            RemarksTv.setText(remarks.get(position));
            RemarksTv.setVisibility(View.VISIBLE);
            RemarksTxt.setVisibility(View.VISIBLE);
        } else {
            RemarksTv.setVisibility(View.GONE);
            RemarksTxt.setVisibility(View.GONE);
        }

        TextView CommentsByReportingOfficerTv = (TextView) rowView.findViewById(R.id.CommentsByReportingOfficer);
        TextView CommentsByReportingOfficerTxt = (TextView) rowView.findViewById(R.id.CommentsByReportingOfficerLabel);

        if (commentsByReportingOfficer.get(position).length() > 0) {
            CommentsByReportingOfficerTxt.setText(getLocalizedString("Comments_By_Reporting_Officer"));
            CommentsByReportingOfficerTv.setText(commentsByReportingOfficer.get(position));
            CommentsByReportingOfficerTv.setVisibility(View.VISIBLE);
            CommentsByReportingOfficerTxt.setVisibility(View.VISIBLE);
        } else {
            CommentsByReportingOfficerTv.setVisibility(View.GONE);
            CommentsByReportingOfficerTxt.setVisibility(View.GONE);
        }
        TextView AddressDuringLeaveTv = (TextView) rowView.findViewById(R.id.AddressDuringLeave);
        TextView AddressDuringLeaveTxt = (TextView) rowView.findViewById(R.id.AddressDuringLeaveLabel);


        if (addresses.get(position).length() > 0) {
            AddressDuringLeaveTxt.setText(getLocalizedString("Address1"));
            AddressDuringLeaveTv.setText(addresses.get(position));
            AddressDuringLeaveTv.setVisibility(View.VISIBLE);
            AddressDuringLeaveTxt.setVisibility(View.VISIBLE);
        } else {
            AddressDuringLeaveTv.setVisibility(View.GONE);
            AddressDuringLeaveTxt.setVisibility(View.GONE);
        }
        TextView CancelReasonAfterApprovalTv = (TextView) rowView.findViewById(R.id.CancelReasonAfterApproval);
        TextView CancelReasonAfterApprovalTxt = (TextView) rowView.findViewById(R.id.CancelReasonAfterApprovalLabel);

        if (cancelReasons.get(position).length() > 0) {
            CancelReasonAfterApprovalTxt.setText(getLocalizedString("Cancel_Reason_After_Approval"));
            CancelReasonAfterApprovalTv.setText(cancelReasons.get(position));
            CancelReasonAfterApprovalTv.setVisibility(View.VISIBLE);
            CancelReasonAfterApprovalTxt.setVisibility(View.VISIBLE);
        } else {
            CancelReasonAfterApprovalTv.setVisibility(View.GONE);
            CancelReasonAfterApprovalTxt.setVisibility(View.GONE);
        }
        TextView RptOffficerRemarksCancelAfterApprovalTv = (TextView) rowView.findViewById(R.id.RptOffficerRemarksCancelAfterApproval);
        TextView RptOffficerRemarksCancelAfterApprovalTxt = (TextView) rowView.findViewById(R.id.RptOffficerRemarksCancelAfterApprovalLabel);

        if (reportingOfficerCancelRemarks.get(position).length() > 0) {
            RptOffficerRemarksCancelAfterApprovalTxt.setText(getLocalizedString("RptOffficerRemarks_CancelAfterApproval"));
            RptOffficerRemarksCancelAfterApprovalTv.setText(reportingOfficerCancelRemarks.get(position));
            RptOffficerRemarksCancelAfterApprovalTv.setVisibility(View.VISIBLE);
            RptOffficerRemarksCancelAfterApprovalTxt.setVisibility(View.VISIBLE);
        } else {
            RptOffficerRemarksCancelAfterApprovalTv.setVisibility(View.GONE);
            RptOffficerRemarksCancelAfterApprovalTxt.setVisibility(View.GONE);
        }


        // The leave history id travels in the button's tag and is read back from the tag in the
        // click handler.
        deleteBtn.setTag(leaveHistIds.get(position));
        deleteBtn.setText(getLocalizedString("delete_leave"));

        deleteBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent = new Intent(v.getContext(), WelcomeActivity.class);
                Button btn = (Button) v;
                intent.putExtra("LeaveHistID", btn.getTag().toString());
                // The receiving activity reads "LeaveHistID" and "displayPosition". Here "48"
                // selects the delete flow, and the cancel button below sends "49".
                intent.putExtra("displayPosition", "48"); //pass the display position for which fragment is to be shown
                v.getContext().startActivity(intent);

            }
        });

        // This is the same view as btn_cancel above, looked up again by its id.
        Button btnCancel = (Button) rowView.findViewById(R.id.btn_cancel);
        btnCancel.setText(getLocalizedString("cancel_leave"));
        btnCancel.setTag(leaveHistIds.get(position));

        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent = new Intent(v.getContext(), WelcomeActivity.class);
                Button btn = (Button) v;
                intent.putExtra("LeaveHistID", btn.getTag().toString());
                intent.putExtra("displayPosition", "49"); //pass the display position for which fragment is to be shown
                v.getContext().startActivity(intent);
            }
        });
        return rowView;
    }
}
