/*
 * Lists the user's leave applications, newest first, from the local appliedleavelist table, under
 * a header naming the user. It only reads the table, with no network request, once in
 * onCreateView. Fourteen parallel lists each hold one column, so entry i of every list describes
 * the same application. They are handed together to LeaveStatusAdapter in a fixed argument order.
 * Database handles are opened in onCreateView and closed in onDestroy.
 */
package nic.hp.manavsampada.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nic.hp.manavsampada.R;
import nic.hp.manavsampada.adapters.LeaveStatusAdapter;
import nic.hp.manavsampada.db.ManavSampadaDbHelper;
import nic.hp.manavsampada.utils.ConnectionDetector;

public class LeaveDetailFragment extends BaseFragment {
    protected View rootView;
    String userName;
    String userCode;
    String userDesignation;
    String headerText;
    ListView listView;
    LeaveStatusAdapter leaveAdapter;

    List<String> empLeaveHistIds = new ArrayList<>();
    List<String> appliedDates = new ArrayList<>();
    List<String> officerNames = new ArrayList<>();
    List<String> leaveStatusNames = new ArrayList<>();
    List<String> leaveTypeNames = new ArrayList<>();
    List<String> fromDates = new ArrayList<>();
    List<String> toDates = new ArrayList<>();
    List<String> remarksList = new ArrayList<>();
    List<String> commentsList = new ArrayList<>();
    List<String> addresses = new ArrayList<>();
    List<String> cancelReasons = new ArrayList<>();
    List<String> cancelRemarks = new ArrayList<>();
    List<String> cancelFlags = new ArrayList<>();
    List<String> cancelRequestDates = new ArrayList<>();

    /**
     * Appends one entry per row to every list in the same pass, so the lists always stay the same
     * length and aligned by row.
     */
    private void loadLeaveList() {
        try {
            String[] projection = {"AppliedDate", "RptOfficerName", "LeaveStatusName", "LeaveTypeName",
                    "FromDate", "ToDate", "Remarks", "CommentsByReportingOfficer", "AddressDuringLeave",
                    "CancelReason_AfterApproval", "RptOffficerRemarks_CancelAfterApproval", "empLeaveHistID",
                    "CancelAfterApproval", "CancellationRequestDate"};
            // AppliedDate is stored day first; rebuild it as year-month-day so newest applications sort first.
            String sortOrder = " datetime(substr(AppliedDate, 7, 4) || '-' || substr(AppliedDate, 4, 2) || '-' || substr(AppliedDate, 1, 2)) DESC";

            // substr takes characters 7–10 as the year, 4–5 as the month and 1–2 as the day. The
            // stored text must therefore follow a dd?mm?yyyy layout with one-character separators,
            // and datetime yields NULL for text it cannot parse.
            Cursor cursor = readableDb.query("appliedleavelist", projection, null, null, null, null, sortOrder);

            if (cursor.moveToFirst()) {
                do {
                    appliedDates.add(cursor.getString(cursor.getColumnIndex("AppliedDate")));
                    officerNames.add(cursor.getString(cursor.getColumnIndex("RptOfficerName")));
                    leaveStatusNames.add(cursor.getString(cursor.getColumnIndex("LeaveStatusName")));
                    leaveTypeNames.add(cursor.getString(cursor.getColumnIndex("LeaveTypeName")));
                    fromDates.add(cursor.getString(cursor.getColumnIndex("FromDate")));
                    toDates.add(cursor.getString(cursor.getColumnIndex("ToDate")));
                    remarksList.add(cursor.getString(cursor.getColumnIndex("Remarks")));
                    commentsList.add(cursor.getString(cursor.getColumnIndex("CommentsByReportingOfficer")));
                    addresses.add(cursor.getString(cursor.getColumnIndex("AddressDuringLeave")));
                    cancelReasons.add(cursor.getString(cursor.getColumnIndex("CancelReason_AfterApproval")));
                    cancelRemarks.add(cursor.getString(cursor.getColumnIndex("RptOffficerRemarks_CancelAfterApproval")));
                    empLeaveHistIds.add(cursor.getString(cursor.getColumnIndex("empLeaveHistID")));
                    cancelFlags.add(cursor.getString(cursor.getColumnIndex("CancelAfterApproval")));
                    cancelRequestDates.add(cursor.getString(cursor.getColumnIndex("CancellationRequestDate")));
                } while (cursor.moveToNext());
            }

            cursor.close();
            // The argument order differs from the field declaration order; each list must go to
            // the position LeaveStatusAdapter expects.
            leaveAdapter = new LeaveStatusAdapter(getActivity(), appliedDates, officerNames, leaveStatusNames,
                    leaveTypeNames, fromDates, toDates, remarksList, commentsList, addresses, cancelReasons,
                    cancelRemarks, empLeaveHistIds, cancelFlags, cancelRequestDates);
            listView.setAdapter(leaveAdapter);
            // Set after the adapter; onCreateView fills in the empty view's text later.
            listView.setEmptyView(rootView.findViewById(R.id.emptyElementleave));
        } catch (Exception e) {
        }
    }

    /**
     * Takes the first user row in the table's own order, while the other screens order users by
     * name descending.
     */
    private void loadUserHeader() {
        String[] colUser = {"code", "name"};
        Cursor cursorHead = readableDb.query("user", colUser, null, null, null, null, null);

        if (cursorHead.moveToFirst()) {
            TextView headerTextView = (TextView) rootView.findViewById(R.id.username);
            userName = cursorHead.getString(cursorHead.getColumnIndex("name"));
            userDesignation = getCurrentDesignation();
            userCode = cursorHead.getString(cursorHead.getColumnIndex("code"));
            headerText = userName.toUpperCase() + "-" + userDesignation + "-" + userCode;
            headerTextView.setText(headerText);
        }
        cursorHead.close();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        connectivity = new ConnectionDetector(getActivity());
        dbHelper = new ManavSampadaDbHelper(getActivity());
        readableDb = dbHelper.getReadableDatabase();
        writableDb = dbHelper.getWritableDatabase();

        rootView = inflater.inflate(R.layout.fragment_leavedetail, container, false);
        listView = (ListView) rootView.findViewById(R.id.listView);
        // The list is filled before the header; neither step depends on the other.
        loadLeaveList();
        loadUserHeader();

        TextView emptyView = (TextView) rootView.findViewById(R.id.emptyElementleave);
        emptyView.setText(getResourceValue("NO_RECORDS_FOUND"));

        TextView footerView = (TextView) rootView.findViewById(R.id.footer);
        footerView.setText(getResourceValue("project_copy_right"));

        return rootView;
    }

    /**
     * Closes the handles opened in onCreateView before the fragment is torn down.
     */
    public void onDestroy() {
        readableDb.close();
        writableDb.close();
        dbHelper.close();
        super.onDestroy();
    }
}
