/*
 * Lists leave requests awaiting action and keeps a local copy in the leaverqt table. With a
 * connection, FetchLeaveRequestsTask fetches the requests in the background and replaces the table
 * inside one transaction. On success it reopens WelcomeActivity at display position 41. Without a
 * connection, loadLeaveRequests shows the cached rows and a no-internet dialog follows. Nine lists
 * hold the columns in parallel, and index i in each belongs to the same request.
 */
package nic.hp.manavsampada.fragments;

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
import nic.hp.manavsampada.adapters.PendingLeaveAdapter;
import nic.hp.manavsampada.db.ManavSampadaDbHelper;
import nic.hp.manavsampada.network.ConnectionDetector;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeaveRequestFragment extends BaseFragment {

    protected View rootView;
    ListView listView;
    PendingLeaveAdapter leaveAdapter;

    List<String> leaveIds = new ArrayList<>();
    List<String> employeeNames = new ArrayList<>();
    List<String> fromDates = new ArrayList<>();
    List<String> toDates = new ArrayList<>();
    List<String> leaveTypes = new ArrayList<>();
    List<String> appliedOnDates = new ArrayList<>();
    List<String> startDayHalves = new ArrayList<>();
    List<String> remarks = new ArrayList<>();
    List<String> addressesDuringLeave = new ArrayList<>();

    /**
     * Clears all nine lists first, because they are fields and would otherwise collect rows across
     * calls, then reads every cached row into them. An exception at any step is swallowed and
     * leaves the list view without a new adapter.
     */
    private void loadLeaveRequests() {
        try {
            leaveIds.clear();
            employeeNames.clear();
            fromDates.clear();
            toDates.clear();
            leaveTypes.clear();
            appliedOnDates.clear();
            startDayHalves.clear();
            remarks.clear();
            addressesDuringLeave.clear();

            String[] projection = {"EmpLeaveHistID",
                    "EmployeeFullName",
                    "FromDate",
                    "ToDate",
                    "LeaveTypeName",
                    "AppliedOn",
                    "StartDayHalf",
                    "Remarks",
                    "AddressDuringLeave"};
            // The table name and the JSON array key are both leaverqt, and the columns match the
            // keys the fetch task copies, so the cache mirrors the server payload field for field.
            Cursor c = readableDb.query("leaverqt", projection, null, null, null, null, null);

            // An empty table skips the loop. The adapter then has no items, and the empty view set
            // below is shown instead. Example: two cached requests give two entries in each list.
            if (c.moveToFirst()) {
                do {
                    leaveIds.add(c.getString(c.getColumnIndex("EmpLeaveHistID")));
                    employeeNames.add(c.getString(c.getColumnIndex("EmployeeFullName")));
                    fromDates.add(c.getString(c.getColumnIndex("FromDate")));
                    toDates.add(c.getString(c.getColumnIndex("ToDate")));
                    leaveTypes.add(c.getString(c.getColumnIndex("LeaveTypeName")));
                    appliedOnDates.add(c.getString(c.getColumnIndex("AppliedOn")));
                    startDayHalves.add(c.getString(c.getColumnIndex("StartDayHalf")));
                    remarks.add(c.getString(c.getColumnIndex("Remarks")));
                    addressesDuringLeave.add(c.getString(c.getColumnIndex("AddressDuringLeave")));
                } while (c.moveToNext());
            }
            c.close();

            // All parameters are List<String>, so the order must match PendingLeaveAdapter's
            // constructor; two swapped arguments would still compile.
            leaveAdapter = new PendingLeaveAdapter(getActivity(), leaveIds, employeeNames, fromDates, toDates,
                    leaveTypes, appliedOnDates, startDayHalves, remarks, addressesDuringLeave);
            listView.setAdapter(leaveAdapter);
            listView.setEmptyView(rootView.findViewById(R.id.emptyElementleave));
        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_tourdetail, container, false);
        connectivity = new ConnectionDetector(getActivity());
        //Getting reference to Database.
        dbHelper = new ManavSampadaDbHelper(getActivity());
        readableDb = dbHelper.getReadableDatabase();
        writableDb = dbHelper.getWritableDatabase();
        listView = (ListView) rootView.findViewById(R.id.listView);

        if (connectivity.isConnected()) {
            new FetchLeaveRequestsTask().execute();
        } else {
            // The cached list is loaded before the no-internet dialog is shown, so data from the
            // last fetch is already in place when the user dismisses it.
            loadLeaveRequests();
            showNoInternetDialog();
        }
        final TextView footer = (TextView) rootView.findViewById(R.id.footer);
        footer.setText(getResourceValue("project_copy_right"));

        // This sets the text of the emptytour view, while the list's empty view is the separate
        // emptyElementleave view.
        final TextView emptyMessage = (TextView) rootView.findViewById(R.id.emptytour);
        emptyMessage.setText(getResourceValue("NO_RECORDS_FOUND"));
        return rootView;
    }

    /**
     * Background fetch of pending requests. It returns "success", the inherited lastResult for a
     * non-200 response, or error text, all for onPostExecute to handle.
     */
    public class FetchLeaveRequestsTask extends AsyncTask<Void, Void, String> {

        /**
         * Created together with the task, so the task must be constructed while the fragment is
         * attached to an activity.
         */
        private ProgressDialog progressDialog = new ProgressDialog(getActivity());

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing ...");
            progressDialog.show();
            progressDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected String doInBackground(Void... arg0) {
            {
                try {

                    // Produces base + StateId=<state>&EmpCode=<code> from the leaverequest
                    // resource, with the same raw state and code getters used by the applied-leave
                    // screen.
                    String url = getResources().getString(R.string.leaverequest) +
                            "StateId=" + getStateNameRaw() +
                            "&EmpCode=" + getEmployeeCodeRaw();
                    responseBody = httpGet(url);

                    if (responseCode == 200) {
                        JSONObject jsonObject = new JSONObject(responseBody);
                        // The transaction begins before the array is read, so a missing leaverqt
                        // key or a bad record rolls back and the previous cache survives.
                        writableDb.beginTransaction();
                        JSONArray jArray = jsonObject.getJSONArray("leaverqt");
                        //Delete Any Previous data
                        writableDb.delete("leaverqt", null, null);
                        // Every field is read with getString, which throws on a missing key and
                        // aborts the whole batch.
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject json_data = jArray.getJSONObject(i);
                            ContentValues values = new ContentValues();
                            values.put("EmpLeaveHistID", json_data.getString("EmpLeaveHistID"));
                            values.put("EmployeeFullName", json_data.getString("EmployeeFullName"));
                            values.put("FromDate", json_data.getString("FromDate"));
                            values.put("ToDate", json_data.getString("ToDate"));
                            values.put("LeaveTypeName", json_data.getString("LeaveTypeName"));
                            values.put("AppliedOn", json_data.getString("AppliedOn"));
                            values.put("StartDayHalf", json_data.getString("StartDayHalf"));
                            values.put("Remarks", json_data.getString("Remarks"));
                            values.put("AddressDuringLeave", json_data.getString("AddressDuringLeave"));
                            writableDb.insert("leaverqt", null, values);
                            values.clear();
                        }
                        // Committing here makes the delete and all the inserts take effect
                        // together.
                        writableDb.setTransactionSuccessful();
                        writableDb.endTransaction();
                        return "success";
                    } else {
                        return lastResult;
                    }

                } catch (Exception e) {
                    // The guard is needed because parsing the body can fail before the transaction
                    // begins.
                    if (writableDb.inTransaction()) {
                        writableDb.endTransaction();
                    }
                    return "Error Message " + e.getMessage();
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.hide();
            // Success navigates to WelcomeActivity with displayPosition 41 instead of refreshing
            // this list; anything else is toasted.
            if (result.equals("success")) {
                Intent intent = new Intent(getActivity(), WelcomeActivity.class);
                intent.putExtra("displayPosition", "41");
                startActivity(intent);
            } else {
                Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
