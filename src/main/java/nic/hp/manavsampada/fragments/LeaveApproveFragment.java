/*
 * Lets a reporting officer approve or reject a leave application. A radio group sets the status
 * id, and the submit button records the decision locally in LvApp and then sends it to the server.
 * The leave id comes from the hosting activity's LeaveID intent extra, and the state and employee
 * code come from the first row of the local user table. LeaveApproveTask Base64-encodes each
 * value, URL-encodes it into a GET request, and then always returns to WelcomeActivity with a
 * toast of the result. The database handles opened in onCreateView are closed in onDestroy.
 */
package nic.hp.manavsampada.fragments;

import android.annotation.SuppressLint;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;

import nic.hp.manavsampada.R;
import nic.hp.manavsampada.WelcomeActivity;
import nic.hp.manavsampada.db.ManavSampadaDbHelper;
import nic.hp.manavsampada.utils.ConnectionDetector;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeaveApproveFragment extends BaseFragment {
    protected View rootView;
    String userName;
    String userCode;
    String userDesignation;
    String stateName;
    String employeeCode;
    String headerText;
    protected EditText reasonInput;
    private Button submitButton;
    /**
     * Status id sent with the decision: "2" for approve and "3" for reject. Because it starts as
     * "2", submitting without touching the radio group approves.
     */
    String selectedStatusId = "2";
    public RadioGroup decisionGroup;
    String selectedDecision;

    /**
     * Builds the header as NAME-designation-code from the first user row in name-descending order;
     * an empty user table leaves the header unset.
     */
    private void loadUserHeader() {
        String[] userColumns = {"code", "name", "department", "designation", "StateName", "password", "employeeCode"};
        Cursor cursorHead = readableDb.query("user", userColumns, null, null, null, null, "name DESC");

        if (cursorHead.moveToFirst()) {
            TextView headerLabel = (TextView) rootView.findViewById(R.id.headerTextleaveApprove);
            userName = cursorHead.getString(cursorHead.getColumnIndex("name"));
            userDesignation = getCurrentDesignation();
            userCode = cursorHead.getString(cursorHead.getColumnIndex("code"));
            headerText = userName.toUpperCase() + "-" + userDesignation + "-" + userCode;
            headerLabel.setText(headerText);
        }
        cursorHead.close();
    }

    /**
     * Returns true once the local LvApp row is committed and the upload task has started. Returns
     * false if the local insert step throws, in which case no request is sent.
     */
    private boolean submitApproval() {
        String[] userColumns = {"StateName", "employeeCode"};
        Cursor cursor = readableDb.query("user", userColumns, null, null, null, null, null);

        // With an empty user table both fields keep their previous values, which are null on first
        // use.
        if (cursor.moveToFirst()) {
            stateName = cursor.getString(cursor.getColumnIndex("StateName"));
            employeeCode = cursor.getString(cursor.getColumnIndex("employeeCode"));
        }
        cursor.close();

        // Read from the activity's intent, so the launching screen must have put the LeaveID extra
        // there.
        String empLeaveHistId = getActivity().getIntent().getStringExtra("LeaveID");
        String comments = reasonInput.getText().toString();

        try {
            writableDb.beginTransaction();

            ContentValues values = new ContentValues();
            values.put("EmpLeaveHistID", empLeaveHistId);
            // The StateID column receives the user's StateName value, and the task sends the same
            // value as StateID.
            values.put("StateID", stateName);
            values.put("VerifiedBy", employeeCode);
            values.put("CommentsByReportingOfficer", reasonInput.getText().toString());
            values.put("LeavestatusID", selectedStatusId);

            writableDb.insert("LvApp", null, values);

            values.clear();
            writableDb.setTransactionSuccessful();
            writableDb.endTransaction();

            // Started only after the local transaction commits. The thread-pool executor lets it
            // run alongside other AsyncTasks instead of queuing behind them.
            new LeaveApproveTask(empLeaveHistId, stateName, employeeCode, comments, selectedStatusId)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class LeaveApproveTask extends AsyncTask<Void, Void, String> {
        String empLeaveHistId;
        String stateId;
        String verifiedBy;
        String comments;
        String leaveStatusId;

        protected String message;
        protected String status;
        /**
         * Captures the fragment's writable handle at the moment the task is constructed.
         */
        protected SQLiteDatabase database = writableDb;
        private ProgressDialog progressDialog = new ProgressDialog(getActivity());

        LeaveApproveTask(String empLeaveHistId, String stateId, String verifiedBy, String comments, String leaveStatusId) {
            // Each value is Base64-encoded here and URL-encoded later in doInBackground. Base64
            // output can contain '+', '/' and '=', which would otherwise be misread in a query
            // string.
            this.empLeaveHistId = encodeBase64(empLeaveHistId);
            this.stateId = encodeBase64(stateId);
            this.verifiedBy = encodeBase64(verifiedBy);
            this.comments = encodeBase64(comments);
            this.leaveStatusId = encodeBase64(leaveStatusId);
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = null;
            try {
                // Parameters are appended with '&', so the LeaveApprove resource must already end
                // inside a query string.
                String strUrl = getResources().getString(R.string.LeaveApprove) + "&EmpLeaveHistID=" +
                        URLEncoder.encode(empLeaveHistId, "UTF-8");
                strUrl += "&StateID=" + URLEncoder.encode(stateId, "UTF-8");
                strUrl += "&VerifiedBy=" + URLEncoder.encode(verifiedBy, "UTF-8");
                strUrl += "&CommentsByReportingOfficer=" + URLEncoder.encode(comments, "UTF-8");
                strUrl += "&LeavestatusID=" + URLEncoder.encode(leaveStatusId, "UTF-8");

                responseBody = httpGet(strUrl);

                // A non-200 reply makes the task return lastResult from BaseFragment as the toast
                // text.
                if (responseCode == 200) {
                    JSONObject jObject = new JSONObject(responseBody);
                    JSONObject statusObject = jObject.getJSONObject("LvApp");

                    message = statusObject.getString("message");
                    status = statusObject.getString("status");

                    // A status of "true" uses the server's message as the toast text. Any other
                    // status goes to the branch that rewrites the local LvApp table from the
                    // reply.
                    if (status.equals("true")) {
                        result = message;
                    } else {
                        database.beginTransaction();

                        JSONArray jsonArray = jObject.getJSONArray("LvApp");

                        // Cleared and refilled in one transaction, with ids renumbered 1, 2, 3…,
                        // so a failure mid-loop rolls back to the old rows.
                        database.delete("LvApp", null, null);
                        int recordCount = 1;

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject dataObject = jsonArray.getJSONObject(i);

                            ContentValues values = new ContentValues();
                            values.put("id", recordCount);
                            values.put("EmpLeaveHistID", dataObject.getString("EmpLeaveHistID"));
                            values.put("StateID", dataObject.getString("StateID"));
                            values.put("VerifiedBy", dataObject.getString("VerifiedBy"));
                            values.put("CommentsByReportingOfficer", dataObject.getString("CommentsByReportingOfficer"));
                            values.put("LeavestatusID", dataObject.getString("LeavestatusID"));

                            database.insert("LvApp", null, values);
                            values.clear();
                            recordCount++;
                        }

                        database.setTransactionSuccessful();
                        database.endTransaction();
                        result = "success";
                    }
                } else {
                    result = lastResult;
                }
                return result;
            } catch (Exception e) {
                // Ends an unfinished transaction, which rolls it back.
                if (database.inTransaction()) {
                    database.endTransaction();
                }
                // Prefers the server's message when the failure happened after it was parsed;
                // otherwise it reports the exception text.
                return message != null ? message : "Error Message " + e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            // Always returns to WelcomeActivity with displayPosition "3", whether the request
            // succeeded or failed.
            Intent intent = new Intent(getActivity(), WelcomeActivity.class);
            intent.putExtra("displayPosition", "3");
            startActivity(intent);
            Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing ...");
            // Keeps a stray touch from dismissing the dialog while the request runs.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        dbHelper = new ManavSampadaDbHelper(getActivity());
        readableDb = dbHelper.getReadableDatabase();
        writableDb = dbHelper.getWritableDatabase();

        rootView = inflater.inflate(R.layout.fragment_leaveapprove, container, false);
        readableDb = dbHelper.getReadableDatabase();
        writableDb = dbHelper.getWritableDatabase();
        connectivity = new ConnectionDetector(getActivity());

        loadUserHeader();

        reasonInput = (EditText) rootView.findViewById(R.id.EditTextLAReason);
        reasonInput.setHint(getResourceValue("approveremarks"));

        TextView footerText = (TextView) rootView.findViewById(R.id.footer);
        footerText.setText(getResourceValue("project_copy_right"));

        TextView leaveRemarksText = (TextView) rootView.findViewById(R.id.Remarks);
        leaveRemarksText.setText(getResourceValue("approveremarks"));

        RadioButton approveRadioButton = (RadioButton) rootView.findViewById(R.id.APPROVEID);
        approveRadioButton.setText(getResourceValue("Approve"));

        RadioButton rejectRadioButton = (RadioButton) rootView.findViewById(R.id.REJECTID);
        rejectRadioButton.setText(getResourceValue("Reject"));

        submitButton = (Button) rootView.findViewById(R.id.submitButton);
        submitButton.setText(getResourceValue("Submit"));

        decisionGroup = (RadioGroup) rootView.findViewById(R.id.LeaveRadioGroup);
        decisionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton selectedRadioButton = (RadioButton) rootView.findViewById(checkedId);
                selectedDecision = ((RadioButton) rootView.findViewById(decisionGroup.getCheckedRadioButtonId())).getText().toString();
                // The status is chosen by matching the button's text, which comes from
                // getResourceValue. A label containing neither "Approve" nor "Reject" leaves the
                // previous status in place.
                if (selectedRadioButton.getText().toString().contains("Approve")) {
                    selectedStatusId = "2";
                }
                if (selectedRadioButton.getText().toString().contains("Reject")) {
                    selectedStatusId = "3";
                }
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // A decision is submitted only when online; offline, nothing is written locally
                // either.
                if (connectivity.isConnected()) {
                    submitApproval();
                } else {
                    showNoInternetDialog();
                }
            }
        });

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
