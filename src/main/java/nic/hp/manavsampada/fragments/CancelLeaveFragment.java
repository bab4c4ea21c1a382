/*
 * Lets the user cancel a leave entry by giving a reason, where the entry is identified by the
 * "LeaveHistID" extra on the hosting activity's intent. onCreateView opens readable and writable
 * database handles, fills the header from the local "user" table, sets labels from
 * getResourceValue and wires the submit button. A click needs a connection and a non-empty reason.
 * cancelLeave then saves the request in the local "lvcancelrqtrpt" table and starts
 * CancelLeaveTask. That task sends the fields to the server by HTTP GET, refills the same table
 * from the reply when the server reports success, then shows the result and opens WelcomeActivity.
 * The task writes through writableDb, which onDestroy closes.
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

import nic.hp.manavsampada.R;
import nic.hp.manavsampada.WelcomeActivity;
import nic.hp.manavsampada.db.ManavSampadaDbHelper;
import nic.hp.manavsampada.utils.ConnectionDetector;

import org.json.JSONArray;
import org.json.JSONObject;

public class CancelLeaveFragment extends BaseFragment {

    protected View rootView;

    EditText reasonEditText;
    Button submitButton;

    /**
     * Only userName, designation, userCode and headerTitle are set in this class, all by
     * loadUserHeader.
     */
    String userName, userCode, stateId, deptId, empCode, headerTitle, designation;

    /**
     * Only an empty field fails the check. A reason of only spaces has a length above zero and
     * passes. On failure the field shows an inline error and a long toast also appears.
     */
    private boolean validateReason() {
        boolean flag = true;

        if (reasonEditText.getText().toString().length() == 0) {

            reasonEditText.setError("Enter Reason");
            Toast.makeText(getActivity(), "Please Enter Reason", Toast.LENGTH_LONG).show();
            flag = false;
        }


        return flag;
    }

    private void loadUserHeader() {

        String[] userCols = {"code",
                "name",
                "designation"
        };
        // Only the first row of "user" is used. If the table is empty the header text keeps its
        // layout value and the name fields stay null.
        Cursor cursor = readableDb.query("user", userCols, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            TextView textView = (TextView) rootView.findViewById(R.id.headerText);
            userName = cursor.getString(cursor.getColumnIndex("name"));
            // The designation shown comes from getCurrentDesignation, not from the queried
            // "designation" column.
            designation = getCurrentDesignation();
            userCode = cursor.getString(cursor.getColumnIndex("code"));
            // For example, name "abc", designation "Clerk" and code "42" give "ABC-Clerk-42". Only
            // the name is upper-cased.
            headerTitle = userName.toUpperCase() + "-" + designation + "-" + userCode;
            textView.setText(headerTitle);
        }
    }


    /*
        Stores the cancel request locally and sends it to the server
    */
    private boolean cancelLeave() {
        Intent intent = getActivity().getIntent();
        boolean status = false;
        String stateID = getStateNameRaw();
        String EmpLeaveHistID = intent.getStringExtra("LeaveHistID");
        String EmpCode = getEmployeeCodeRaw();
        String DeptID = getDepartmentRaw();
        String Remarks = reasonEditText.getText().toString();
        try {
            // The local insert is committed on its own before the network task starts, so the
            // request stays stored whatever the server answers.
            writableDb.beginTransaction();
            ContentValues contentValues = new ContentValues();
            contentValues.put("StateID", stateID);
            contentValues.put("EmpLeaveHistID", EmpLeaveHistID);
            contentValues.put("EmpCode", EmpCode);
            contentValues.put("DeptID", DeptID);
            contentValues.put("Remarks", Remarks);
            // SQLiteDatabase.insert returns -1 on a failed insert rather than throwing, so a
            // failed row does not stop the task from being started.
            writableDb.insert("lvcancelrqtrpt", null, contentValues);
            contentValues.clear();
            writableDb.setTransactionSuccessful();
            writableDb.endTransaction();
            CancelLeaveTask cancelLeaveTask = new CancelLeaveTask(stateID, EmpLeaveHistID, EmpCode, DeptID, Remarks);
            // Using the thread-pool executor lets this task run at once instead of waiting behind
            // other AsyncTasks on the default serial executor.
            cancelLeaveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // True means only that the request was stored and the task started. The click handler
            // ignores this value.
            status = true;
        } catch (Exception e) {
            status = false;
        }
        return status;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        dbHelper = new ManavSampadaDbHelper(getActivity());
        readableDb = dbHelper.getReadableDatabase();
        // These handles stay open for the fragment's lifetime and are shared with CancelLeaveTask.
        // They are released in onDestroy.
        writableDb = dbHelper.getWritableDatabase();
        rootView = inflater.inflate(R.layout.fragment_cancelleaverqsttorpt, container, false);

        connectivity = new ConnectionDetector(getActivity());
        String LeaveHistID;
        Intent i = getActivity().getIntent();
        LeaveHistID = i.getStringExtra("LeaveHistID");
        loadUserHeader();

        reasonEditText = (EditText) rootView.findViewById(R.id.EditTextcancelreason);
        reasonEditText.setHint(getResourceValue("cancelleavereason"));

        TextView footer = (TextView) rootView.findViewById(R.id.footer);
        footer.setText(getResourceValue("project_copy_right"));

        TextView remarks = (TextView) rootView.findViewById(R.id.cancelreason);
        remarks.setText(getResourceValue("cancelleavereason"));

        submitButton = (Button) rootView.findViewById(R.id.submitButtoncancel);
        submitButton.setText(getResourceValue("cancel_leave"));
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Connectivity is checked before validation, so an empty reason raises no error
                // while offline.
                if (connectivity.isConnected()) {
                    if (validateReason()) {
                        cancelLeave();
                    }
                } else {
                    showNoInternetDialog();
                }
            }
        });


        return rootView;
    }


    @Override
    public void onDestroy() {
        readableDb.close();
        writableDb.close();
        dbHelper.close();
        super.onDestroy();
    }

    public class CancelLeaveTask extends AsyncTask<Void, Void, String> {

        protected String message, status;
        /**
         * Captures the fragment's writable handle when the task is constructed, which happens
         * after cancelLeave has committed its own transaction.
         */
        protected SQLiteDatabase db = writableDb;

        /**
         * The dialog is built from the current activity at construction time, so the task must be
         * created while the fragment is attached.
         */
        private ProgressDialog progressDialog = new ProgressDialog(getActivity());

        String stateId;
        String leaveHistId;
        String empCode;
        String deptId;
        String remarks;

        /**
         * Each value is Base64-encoded here on the calling thread. doInBackground then URL-encodes
         * it, because Base64 output can contain '+', '/' and '=', which are not literal in a query
         * string.
         */
        CancelLeaveTask(String StateID, String LeaveHistID, String Empcd, String DeptID, String Remarks) {
            stateId = encodeBase64(StateID);
            leaveHistId = encodeBase64(LeaveHistID);
            empCode = encodeBase64(Empcd);
            deptId = encodeBase64(DeptID);
            remarks = encodeBase64(Remarks);


        }

        @Override
        protected String doInBackground(Void... voids) {

            try {
                String resource = getResources().getString(R.string.cancelleaverqsttorpt) + "&StateID=" + URLEncoder.encode(stateId, "UTF-8");
                resource += "&EmpLeaveHistID=" + URLEncoder.encode(leaveHistId, "UTF-8");
                resource += "&EmpCode=" + URLEncoder.encode(empCode, "UTF-8");
                resource += "&DeptID=" + URLEncoder.encode(deptId, "UTF-8");
                resource += "&Remarks=" + URLEncoder.encode(remarks, "UTF-8");

                responseBody = httpGet(resource);
                // Only an HTTP 200 reply is parsed. Any other code skips to the final return of
                // lastResult.
                if (responseCode == 200) {
                    JSONObject json = new JSONObject(responseBody);

                    JSONObject result = json.getJSONObject("lvcancelrqtrpt");
                    message = result.getString("message");
                    status = result.getString("status");

                    // The status is compared as the string "true". Any other value returns the
                    // server message and leaves the local table as cancelLeave wrote it.
                    if (!status.equals("true")) {
                        progressDialog.dismiss();
                        return message;
                    }

                    // The table is cleared and refilled inside one transaction. If any row read
                    // throws, endTransaction without setTransactionSuccessful rolls back the
                    // delete, so the earlier rows remain.
                    db.beginTransaction();
                    JSONArray array = json.getJSONArray("lvcancelrqtrpt");
                    db.delete("lvcancelrqtrpt", null, null);
                    // Row ids are renumbered from 1 in response order. For example, a three-item
                    // array gets ids 1, 2 and 3.
                    int index = 1;
                    for (int i = 0; i < array.length(); ++i) {
                        JSONObject j = array.getJSONObject(i);
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("id", index);
                        contentValues.put("StateID", j.getString("StateID"));
                        contentValues.put("EmpLeaveHistID", j.getString("EmpLeaveHistID"));
                        contentValues.put("EmpCode", j.getString("EmpCode"));
                        contentValues.put("DeptID", j.getString("DeptID"));
                        contentValues.put("Remarks", j.getString("Remarks"));

                        db.insert("lvcancelrqtrpt", null, contentValues);
                        contentValues.clear();
                        ++index;
                    }

                    db.setTransactionSuccessful();
                    db.endTransaction();
                    return message;
                }
            } catch (Exception e) {
                if (db.inTransaction()) {
                    db.endTransaction();
                }
                // A message parsed before the failure is preferred over the exception text.
                return message != null ? message : "Error Message " + e.getMessage();
            }
            return lastResult;
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.cancel();
            Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
            // WelcomeActivity is opened with displayPosition "2" on every outcome. The result
            // string is shown only in the toast.
            Intent intent = new Intent(getActivity(), WelcomeActivity.class);
            intent.putExtra("displayPosition", "2");
            startActivity(intent);
        }


        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Cancelling Leave...");
            // The dialog cannot be dismissed by touching outside it, so the user waits until
            // onPostExecute cancels it.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

        }
    }
}
