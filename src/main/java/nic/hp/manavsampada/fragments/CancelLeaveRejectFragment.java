/*
 * Lets the signed-in user reject an approved leave cancellation request. The fragment shows a
 * header built from the local user table and reads a remark. On submit, it records the rejection
 * in the local RejectApprovedLeaveCancellationRqst table and then sends the same values to the
 * server on a background task. The leave history ID comes from the hosting activity's intent extra
 * "LeaveHistID"; state, department and user code come from inherited getters. readableDb and
 * writableDb are opened in onCreateView and closed in onDestroy. After the server call, control
 * always returns to WelcomeActivity with displayPosition 4, and the result is shown as a toast.
 */
package nic.hp.manavsampada.fragments;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import nic.hp.manavsampada.R;
import nic.hp.manavsampada.WelcomeActivity;
import nic.hp.manavsampada.db.ManavSampadaDbHelper;
import nic.hp.manavsampada.network.ConnectionDetector;

import org.json.JSONArray;
import org.json.JSONObject;

public class CancelLeaveRejectFragment extends BaseFragment {

    protected View rootView;
    protected EditText reasonField;
    private Button submitButton;

    /**
     * Header text composed by loadUserHeader as NAME-designation-code.
     */
    String headerString;
    String employeeName;
    String designation;
    String employeeCode;
    String deptCode;
    String reportingOfficerId;
    String stateCode;

    /**
     * Returns true once the local row is committed and the task is started, and false if anything
     * before that throws. The click handler ignores the return value.
     */
    private boolean submitRejection() {

        Intent intent = getActivity().getIntent();
        String StateCode = getStateNameRaw();
        String EmpLeaveHistID = intent.getStringExtra("LeaveHistID");
        String DeptCode = getDepartmentRaw();
        // The current user's own employee code is sent as ReportingOfficerID.
        String ReportingOfficerID = getEmployeeCodeRaw();
        String Remarks = reasonField.getText().toString();

        try {

            writableDb.beginTransaction();

            ContentValues contentValues2 = new ContentValues();

            contentValues2.put("StateCode", StateCode);
            contentValues2.put("EmpLeaveHistID", EmpLeaveHistID);
            contentValues2.put("DeptCode", DeptCode);
            contentValues2.put("ReportingOfficerID", ReportingOfficerID);

            contentValues2.put("Remarks", reasonField.getText().toString());
            // SQLiteDatabase.insert reports a failed insert by returning -1 rather than throwing,
            // so this method still returns true in that case.
            writableDb.insert("RejectApprovedLeaveCancellationRqst", null, contentValues2);

            contentValues2.clear();
            writableDb.setTransactionSuccessful();
            writableDb.endTransaction();

            // The thread-pool executor lets this task run in parallel instead of queuing behind
            // other AsyncTasks on the default serial executor. Remarks was read once above, so the
            // local row and the request carry the same text.
            new RejectLeaveTask(StateCode, EmpLeaveHistID, DeptCode, ReportingOfficerID, Remarks).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

            return true;
        } catch (Exception ex) {
            return false;
        }

    }

    /////////////////////////////////////////////////////////////////////////////
    //This sub-class sends the leave cancellation rejection to the backend server
    public class RejectLeaveTask extends AsyncTask<Void, Void, String> {

        /**
         * Captures the fragment's writable handle when the task is constructed.
         */
        protected SQLiteDatabase database = writableDb;


        protected String message;
        protected String status;

        String stateCode;
        String employeeHistId;
        String deptCode;
        String reportingOfficerId;
        String remarks;


        /**
         * Built from getActivity() at construction, so the task must be created while the fragment
         * is attached.
         */
        private ProgressDialog progressDialog = new ProgressDialog(getActivity());


        /**
         * Each value is Base64-encoded here and URL-encoded later in doInBackground, so any
         * reserved characters in the encoded form are escaped in the query string.
         */
        RejectLeaveTask(String StateCode, String EmpLeaveHistID, String DeptCode, String ReportingOfficerID, String Remarks) {
            stateCode = encodeBase64(StateCode);
            employeeHistId = encodeBase64(EmpLeaveHistID);
            deptCode = encodeBase64(DeptCode);
            reportingOfficerId = encodeBase64(ReportingOfficerID);
            remarks = encodeBase64(Remarks);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing ...");
            progressDialog.show();
        }

        ///////////////////////////////////////////////////////////
        //The method starts executing in another thread in parallel
        @Override
        protected String doInBackground(Void... arg0) {
            try {


                // Every parameter is appended with a leading '&', so the resource URL is expected
                // to carry its own query part already.
                String webURL = getResources().getString(R.string.canleaverejurl);
                webURL += "&StateCode=" + URLEncoder.encode(stateCode, "UTF-8");
                webURL += "&EmpLeaveHistID=" + URLEncoder.encode(employeeHistId, "UTF-8");
                webURL += "&DeptCode=" + URLEncoder.encode(deptCode, "UTF-8");
                webURL += "&ReportingOfficerID=" + URLEncoder.encode(reportingOfficerId, "UTF-8");
                webURL += "&Remarks=" + URLEncoder.encode(remarks, "UTF-8");

                responseBody = httpGet(webURL);

                //=== Begin processing Response
                if (responseCode == HttpsURLConnection.HTTP_OK) {

                    JSONObject jsonResponse = new JSONObject(responseBody);

                    JSONObject jsonObject = jsonResponse.getJSONObject("RejectApprovedLeaveCancellationRqst");

                    message = jsonObject.getString("message");
                    status = jsonObject.getString("status");

                    // A status of "true" hands the server's message straight to onPostExecute,
                    // where it becomes the toast text.
                    if (status.equals("true")) {

                        return message;
                    }

                    // The delete and the inserts share one transaction. A failure partway ends it
                    // in the catch block without marking success, so the old rows are kept.
                    database.beginTransaction();

                    JSONArray jsonLeaveData = jsonResponse.getJSONArray("RejectApprovedLeaveCancellationRqst");

                    database.delete("RejectApprovedLeaveCancellationRqst", null, null);


                    // j numbers the stored rows from 1: an array of three objects is stored with
                    // ids 1, 2 and 3.
                    for (int j = 1, i = 0; i < jsonLeaveData.length(); i++, j++) {

                        JSONObject leaveObject = jsonLeaveData.getJSONObject(i);

                        ContentValues contentValues2 = new ContentValues();
                        contentValues2.put("id", j);
                        contentValues2.put("StateCode", leaveObject.getString("StateCode"));
                        contentValues2.put("EmpLeaveHistID", leaveObject.getString("EmpLeaveHistID"));
                        contentValues2.put("DeptCode", leaveObject.getString("DeptCode"));
                        contentValues2.put("ReportingOfficerID", leaveObject.getString("ReportingOfficerID"));
                        contentValues2.put("Remarks", leaveObject.getString("Remarks"));
                        database.insert("RejectApprovedLeaveCancellationRqst", null, contentValues2);

                        contentValues2.clear();

                    }

                    database.setTransactionSuccessful();
                    database.endTransaction();

                    return "success";

                }

            } catch (Exception e) {
                if (database.inTransaction()) {
                    database.endTransaction();
                }
                // message is non-null only if the failure came after the status object was parsed;
                // otherwise the exception text is returned.
                return message != null ? message : "Error Message " + e.getMessage();
            }

            // Reached on a non-200 response; this task never sets lastResult, so whatever value
            // the base fragment holds is shown.
            return lastResult;
        }

        @Override
        protected void onPostExecute(String result) {
            // Navigation happens for every result, success or error, and the toast then reports
            // it.
            progressDialog.dismiss();

            Intent i = new Intent(getActivity(), WelcomeActivity.class);
            i.putExtra("displayPosition", "4");
            startActivity(i);

            Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();


        }

    }

    /**
     * Fills the header from the first row of the user table ordered by name descending; if the
     * table is empty, the header is left untouched. The designation comes from
     * getCurrentDesignation rather than the selected column. For example, name "abc", designation
     * "Clerk" and code "101" give "ABC-Clerk-101".
     */
    public void loadUserHeader() {

        String[] columns = {"code", "name", "department","designation", "other"};

        Cursor cursor = readableDb.query("user", columns, null, null, null, null, "name DESC");

        if (cursor.moveToFirst()) {
            TextView headerText = rootView.findViewById(R.id.headerTextLA);
            employeeName = cursor.getString(cursor.getColumnIndex("name"));
            designation = getCurrentDesignation();
            employeeCode = cursor.getString(cursor.getColumnIndex("code"));
            headerString = employeeName.toUpperCase() + "-" + designation + "-" + employeeCode;
            headerText.setText(headerString);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The handles must be open before loadUserHeader runs, because it queries readableDb.
        dbHelper = new ManavSampadaDbHelper(getActivity());
        readableDb = dbHelper.getReadableDatabase();
        writableDb = dbHelper.getWritableDatabase();
        /**
         * Inflate the layout for this fragment
         */
        rootView = inflater.inflate(R.layout.fragment_canleavereject, container, false);

        /**
         * Initializing ConnectionDetector class and object
         */
        connectivity = new ConnectionDetector(getActivity());

        loadUserHeader();


        /**
         * Setting up app footer
         */
        TextView textViewform = rootView.findViewById(R.id.footer);
        textViewform.setText(getResourceValue("project_copy_right"));


        // Label texts come from getResourceValue lookups rather than fixed strings.
        TextView clRemarks = rootView.findViewById(R.id.cancelrejRemarks);
        clRemarks.setText(getResourceValue("Remarks"));


        reasonField = rootView.findViewById(R.id.EditTextCanLRReason);
        reasonField.setHint(getResourceValue("Remarks"));

        //Setting Text to Submit Button
        submitButton = rootView.findViewById(R.id.cancelrejectsubmitButton);
        submitButton.setText(getResourceValue("reject_leave"));

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The local insert and the server request happen only when a connection is
                // present; otherwise only the dialog is shown.
                if (connectivity.isConnectingToInternet() == true) {
                    submitRejection();
                } else {
                    showNoInternetDialog();
                }
            }
        });

        return rootView;
    }

    /**
     * Closes the handles opened in onCreateView before the base class teardown.
     */
    @Override
    public void onDestroy() {
        readableDb.close();
        writableDb.close();
        dbHelper.close();
        super.onDestroy();
    }

}
