/*
 * Shows the employee's applied-leave history in a list and keeps a local SQLite copy of it in the
 * appliedleavelist table. When a connection exists, FetchLeaveDetailsTask downloads the records on
 * a background thread and replaces the table's contents in one transaction. On success it opens
 * WelcomeActivity at a display position rather than filling the list here. When offline,
 * loadLeaveList reads the cached table, and a no-internet dialog follows. The database handles and
 * connectivity helper are inherited fields that onCreateView assigns before either path runs.
 */
package nic.hp.manavsampada.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import nic.hp.manavsampada.R;
import nic.hp.manavsampada.WelcomeActivity;
import nic.hp.manavsampada.adapters.LeaveStatusAdapter;
import nic.hp.manavsampada.db.ManavSampadaDbHelper;
import nic.hp.manavsampada.network.ConnectionDetector;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeaveDetailFragment2 extends BaseFragment {
    protected View rootView;
    ListView listView;
    LeaveStatusAdapter leaveAdapter;
    String userName, upperName;

    //Fetching Data of Leave Status after Applying Leave.
    List<String> appliedDates = new ArrayList<>();
    /**
     * Together with appliedDates, these lists run in parallel: loadLeaveList appends one entry to
     * each per row, so after a completed load index i in every list describes the same leave
     * record and all fourteen have the same length.
     */
    List<String> reportingOfficerNames = new ArrayList<>();
    List<String> leaveStatuses = new ArrayList<>();
    List<String> leaveTypes = new ArrayList<>();
    List<String> fromDates = new ArrayList<>();
    List<String> toDates = new ArrayList<>();
    List<String> remarks = new ArrayList<>();
    List<String> reportingOfficerComments = new ArrayList<>();
    List<String> addressesDuringLeave = new ArrayList<>();
    List<String> cancelReasons = new ArrayList<>();
    List<String> reportingOfficerCancelRemarks = new ArrayList<>();
    List<String> leaveHistoryIds = new ArrayList<>();
    List<String> cancelAfterApproval = new ArrayList<>();
    List<String> cancellationRequestDates = new ArrayList<>();

    /**
     * Rebuilds the list only from the cached appliedleavelist table and never touches the network.
     * The lists are cleared first because they are fields that outlive a call, so a second call
     * would otherwise append the rows again. Any exception is swallowed, which leaves the list
     * view with whatever adapter it had before.
     */
    private void loadLeaveList() {
        try {
            appliedDates.clear();
            reportingOfficerNames.clear();
            leaveStatuses.clear();
            leaveTypes.clear();
            fromDates.clear();
            toDates.clear();
            remarks.clear();
            reportingOfficerComments.clear();
            addressesDuringLeave.clear();
            cancelReasons.clear();
            reportingOfficerCancelRemarks.clear();
            leaveHistoryIds.clear();
            cancelAfterApproval.clear();
            cancellationRequestDates.clear();

            // One column per list. A column named here but absent from the table makes the query
            // throw, and the method then exits silently.
            String[] projection = {"AppliedDate",
                    "RptOfficerName",
                    "LeaveStatusName",
                    "LeaveTypeName",
                    "FromDate",
                    "ToDate",
                    "Remarks",
                    "CommentsByReportingOfficer",
                    "AddressDuringLeave",
                    "CancelReason_AfterApproval",
                    "RptOffficerRemarks_CancelAfterApproval",
                    "empLeaveHistID",
                    "CancelAfterApproval",
                    "CancellationRequestDate"};
            // No selection, grouping or ordering is given, so every cached row comes back in the
            // order SQLite returns it.
            Cursor c = readableDb.query("appliedleavelist", projection, null, null, null, null, null);

            // moveToFirst is false for an empty table, which skips the loop and yields an adapter
            // over fourteen empty lists. Example: with three cached rows the do-while runs three
            // times, and each list ends with three entries.
            if (c.moveToFirst()) {
                do {
                    appliedDates.add(c.getString(c.getColumnIndex("AppliedDate")));
                    reportingOfficerNames.add(c.getString(c.getColumnIndex("RptOfficerName")));
                    leaveStatuses.add(c.getString(c.getColumnIndex("LeaveStatusName")));
                    leaveTypes.add(c.getString(c.getColumnIndex("LeaveTypeName")));
                    fromDates.add(c.getString(c.getColumnIndex("FromDate")));
                    toDates.add(c.getString(c.getColumnIndex("ToDate")));
                    remarks.add(c.getString(c.getColumnIndex("Remarks")));
                    reportingOfficerComments.add(c.getString(c.getColumnIndex("CommentsByReportingOfficer")));
                    addressesDuringLeave.add(c.getString(c.getColumnIndex("AddressDuringLeave")));
                    cancelReasons.add(c.getString(c.getColumnIndex("CancelReason_AfterApproval")));
                    reportingOfficerCancelRemarks.add(c.getString(c.getColumnIndex("RptOffficerRemarks_CancelAfterApproval")));
                    leaveHistoryIds.add(c.getString(c.getColumnIndex("empLeaveHistID")));
                    cancelAfterApproval.add(c.getString(c.getColumnIndex("CancelAfterApproval")));
                    cancellationRequestDates.add(c.getString(c.getColumnIndex("CancellationRequestDate")));
                } while (c.moveToNext());
            }
            c.close();

            // Every parameter is a List<String>, so the order here must match LeaveStatusAdapter's
            // constructor; two swapped arguments would still compile but show the wrong field in
            // the row.
            leaveAdapter = new LeaveStatusAdapter(getActivity(), appliedDates, reportingOfficerNames, leaveStatuses, leaveTypes,
                    fromDates, toDates, remarks, reportingOfficerComments, addressesDuringLeave, cancelReasons, reportingOfficerCancelRemarks, leaveHistoryIds, cancelAfterApproval, cancellationRequestDates);
            listView.setAdapter(leaveAdapter);
        } catch (Exception ignore) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Getting reference of Database and ConnectivityManager
        dbHelper = new ManavSampadaDbHelper(getActivity());
        readableDb = dbHelper.getReadableDatabase();
        writableDb = dbHelper.getWritableDatabase();
        connectivity = new ConnectionDetector(getActivity());

        rootView = inflater.inflate(R.layout.fragment_leavedetail, container, false);
        listView = (ListView) rootView.findViewById(R.id.listView);

        final TextView footer = (TextView) rootView.findViewById(R.id.footer);
        footer.setText(getResourceValue("project_copy_right"));

        //fetch leave status from ESERVICEBOOK server
        if (connectivity.isConnected()) {
            new FetchLeaveDetailsTask().execute();
        } else {
            // Offline path: show whatever the last successful fetch cached, then tell the user
            // there is no connection.
            loadLeaveList();
            showNoInternetDialog();
        }

        // The header is filled on both paths and does not wait for the background fetch.
        loadUserHeader();

        return rootView;
    }

    @SuppressLint("StaticFieldLeak")
    public class FetchLeaveDetailsTask extends AsyncTask<Void, Void, String> {
        /**
         * Built when the task object is constructed, so the task must be created while the
         * fragment is attached to an activity.
         */
        private final ProgressDialog progressDialog = new ProgressDialog(getActivity());

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Fetching Leave Details ...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... arg0) {
            try {
                // The parameters are appended directly to the base address from resources, giving
                // base + StateId=<state>&EmpCode=<code>. The base string must therefore already
                // end with the separator the server expects.
                String url = getResources().getString(R.string.leavedetail) +
                        "StateId=" + getStateNameRaw() +
                        "&EmpCode=" + getEmployeeCodeRaw();
                responseBody = httpGet(url);

                // Only HTTP 200 continues. Any other code returns the inherited lastResult as the
                // message to toast.
                if (responseCode == 200) {
                    JSONObject jsonObject = new JSONObject(responseBody);
                    // The transaction begins before the array is read, so a missing leavedt key or
                    // a bad record ends in the catch with nothing committed and the old rows kept.
                    writableDb.beginTransaction();
                    JSONArray jArray = jsonObject.getJSONArray("leavedt");
                    //Delete Any Previous data
                    writableDb.delete("appliedleavelist", null, null);
                    // Each server record becomes one row. getString throws on a missing key, which
                    // aborts the whole batch instead of inserting a partial row.
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject json_data = jArray.getJSONObject(i);
                        ContentValues values = new ContentValues();
                        values.put("empLeaveHistID", json_data.getString("empLeaveHistID"));
                        values.put("FromDate", json_data.getString("FromDate"));
                        values.put("ToDate", json_data.getString("ToDate"));
                        values.put("LeaveStatusName", json_data.getString("LeaveStatusName"));
                        values.put("LeaveTypeName", json_data.getString("LeaveTypeName"));
                        values.put("AppliedDate", json_data.getString("AppliedDate"));
                        values.put("Remarks", json_data.getString("Remarks"));
                        values.put("RptOfficerName", json_data.getString("RptOfficerName"));
                        values.put("CommentsByReportingOfficer", json_data.getString("CommentsByReportingOfficer"));
                        values.put("AddressDuringLeave", json_data.getString("AddressDuringLeave"));
                        values.put("CancelReason_AfterApproval", json_data.getString("CancelReason_AfterApproval"));
                        values.put("RptOffficerRemarks_CancelAfterApproval", json_data.getString("RptOffficerRemarks_CancelAfterApproval"));
                        values.put("CancelAfterApproval", json_data.getString("CancelAfterApproval"));
                        values.put("CancellationRequestDate", json_data.getString("CancellationRequestDate"));

                        writableDb.insert("appliedleavelist", null, values);
                        values.clear();
                    }
                    // Marking the transaction successful before endTransaction is what commits the
                    // delete and all inserts together; without it they would all be rolled back.
                    writableDb.setTransactionSuccessful();
                    writableDb.endTransaction();
                    return "success";
                } else {
                    return lastResult;
                }

            } catch (Exception e) {
                // The transaction is ended only if one was begun. The body is parsed before
                // beginTransaction, so a bad response reaches here with none open. Ending it
                // without the success mark rolls back the delete and inserts.
                if (writableDb.inTransaction()) {
                    writableDb.endTransaction();
                }
                return "Error Message " + e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.hide();
            // On success the list is not refreshed in place; WelcomeActivity is started with
            // displayPosition 46. Any other result, including error text, is shown as a short
            // toast.
            if (result.equals("success")) {
                Intent intent = new Intent(getActivity(), WelcomeActivity.class);
                intent.putExtra("displayPosition", "46");
                startActivity(intent);
            } else {
                Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reads the first row of the user table and writes the eservbokdtl label, " : " and the
     * upper-cased name into the username view. With no user row, the header keeps its inflated
     * text.
     */
    private void loadUserHeader() {
        String[] projection = {
                "code",
                "name",
                "designation"
        };

        final Cursor cursor = readableDb.query(
                "user",
                projection,
                null,
                null,
                null,
                null,
                null
        );

        if (cursor.moveToFirst()) {
            //Username
            TextView mTextView = (TextView) rootView.findViewById(R.id.username);
            userName = cursor.getString(cursor.getColumnIndex("name"));
            String middleText = getCurrentDesignation();
            String employeeCode = cursor.getString(cursor.getColumnIndex("code"));
            upperName = userName.toUpperCase();
            mTextView.setText(getResourceValue("eservbokdtl") + " : " + upperName);
        }
    }
}
