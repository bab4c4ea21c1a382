/*
 * Lets an officer approve or reject a tour application and sends that decision to a web service.
 * The tour id comes from the hosting activity's intent, and the state and employee code come from
 * the local user table. A radio group sets approvalStatus, and the submit button runs
 * submitApproval only when a connection is available. submitApproval records the decision in the
 * local TrApp table and then starts TourApproveTask, which sends the request off the main thread,
 * shows a progress dialog and finally returns to WelcomeActivity with the result as a toast.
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

public class TourApproveFragment extends BaseFragment {
    protected View rootView;
    String headerText,userName,userCode,stateName,designation,employeeCode;
    protected EditText reasonEdit;
    public RadioGroup tourRadioGroup;
    private Button submitButton;
    String selectedAction;
    /**
     * The default is "A", so a submit made without touching the radio group sends an approval.
     */
    String approvalStatus="A";

    private void loadUserHeader() {
        String[] columns = {"code", "name","designation"};
        Cursor cursor = readableDb.query("user", columns, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            TextView usernameTextView = (TextView) rootView.findViewById(R.id.headerTexttourApprove);
            userName = cursor.getString(cursor.getColumnIndex("name"));
            designation=getCurrentDesignation();
            userCode = cursor.getString(cursor.getColumnIndex("code"));
            headerText = (userName.toUpperCase())+"-"+designation+"-"+userCode;
            usernameTextView.setText(headerText);
        }
    }
    public class TourApproveTask extends AsyncTask<Void, Void, String> {
        /**
         * These fields shadow the fragment's own approvalStatus and hold the encoded copies that
         * are put into the URL.
         */
        String tourApplicationId,stateId,reportingOfficerId,comments,approvalStatus;
        protected String message,status;
        /**
         * The database handle and the ProgressDialog are captured when the task is built, so it
         * has to be created while the fragment is attached to its activity.
         */
        protected SQLiteDatabase database = writableDb;
        private ProgressDialog progressDialog = new ProgressDialog(getActivity());
        TourApproveTask(String tourApplicationId,String stateId,String reportingOfficerId,String comments,String approvalStatus){
            // Each argument passes through encodeBase64 here, and doInBackground then URL-encodes
            // the result.
            this.tourApplicationId = encodeBase64(tourApplicationId);
            this.stateId = encodeBase64(stateId);
            this.reportingOfficerId = encodeBase64(reportingOfficerId);
            this.comments = encodeBase64(comments);
            this.approvalStatus = encodeBase64(approvalStatus);

        }
        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing ...");
            progressDialog.show();
            // The dialog cannot be dismissed by a touch outside it, so the screen stays blocked
            // until onPostExecute dismisses it.
            progressDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                String url = getResources().getString(R.string.TourApprove);
                // Every encoded value is URL-encoded as UTF-8 so that any reserved characters in
                // it survive inside the query string.
                url += "&TourApplicationID=" + URLEncoder.encode(tourApplicationId, "UTF-8");
                url += "&StateID=" + URLEncoder.encode(stateId, "UTF-8");
                url += "&ReportingOfficerID=" + URLEncoder.encode(reportingOfficerId, "UTF-8");
                url += "&Comments=" + URLEncoder.encode(comments, "UTF-8");
                url += "&TourApprovalStatus=" + URLEncoder.encode(approvalStatus, "UTF-8");
                responseBody = httpGet(url);
                if (responseCode == 200) {
                    JSONObject jsonObject = new JSONObject(responseBody);
                    JSONObject trApp = jsonObject.getJSONObject("TrApp");
                    message = trApp.getString("message");
                    status = trApp.getString("status");
                    // Only the exact string "true" counts as success, and the server's message is
                    // then passed to onPostExecute for the toast.
                    if (status.equals("true")) {
                        return message;
                    } else {
                        // Any other status rebuilds the local TrApp table in one transaction: it
                        // deletes all rows and inserts each array element with ids numbered from 1
                        // in array order.
                        database.beginTransaction();
                        JSONArray jsonArray = jsonObject.getJSONArray("TrApp");
                        database.delete("TrApp", null, null);
                        int id = 1;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObj = jsonArray.getJSONObject(i);
                            ContentValues values = new ContentValues();
                            values.put("id", id);
                            values.put("TourApplicationID", jsonObj.getString("TourApplicationID"));
                            values.put("StateID", jsonObj.getString("StateID"));
                            values.put("ReportingOfficerID", jsonObj.getString("ReportingOfficerID"));
                            values.put("Comments", jsonObj.getString("Comments"));
                            values.put("TourApprovalStatus", jsonObj.getString("TourApprovalStatus"));
                            database.insert("TrApp", null, values);
                            values.clear();
                            id++;
                        }
                        database.setTransactionSuccessful();
                        database.endTransaction();
                        return "success";
                    }
                }
            }catch (Exception e){
                // A transaction left open by the failure is ended without being marked successful,
                // so its changes are rolled back.
                if (database.inTransaction()) {
                    database.endTransaction();
                }
                // If the server message was parsed before the failure, it is shown; otherwise the
                // exception text is shown after "Error Message ".
                return message != null ? message : "Error Message " + e.getMessage();
            }
            // This is reached when the response code is not 200, and it returns lastResult from
            // the base class.
            return lastResult;
        }
        @Override
        protected void onPostExecute(String string) {
            progressDialog.dismiss();
            // Whatever the outcome, the user is sent to WelcomeActivity with displayPosition "8",
            // and the result string is then shown as a toast.
            Intent intent=new Intent(getActivity(),WelcomeActivity.class);
            intent.putExtra("displayPosition", "8");
            startActivity(intent);
            Toast.makeText(getActivity(), string, Toast.LENGTH_LONG).show();
        }
    }
    private boolean submitApproval() {
        String[] cols={"StateName","employeeCode"};
        Cursor cursor=readableDb.query("user",cols,null,null,null,null,null);
        // Only the first user row is read; if there is none, stateName and employeeCode keep their
        // earlier values, which start as null.
        if(cursor.moveToFirst()) {
            stateName=cursor.getString(cursor.getColumnIndex("StateName"));
            employeeCode=cursor.getString(cursor.getColumnIndex("employeeCode"));
        }
        String tourApplicationIdPost=getActivity().getIntent().getStringExtra("TourID");
        String commentsPost=reasonEdit.getText().toString();
        try {
            // The decision is committed locally with the raw, unencoded values, and StateName is
            // stored in the StateID column, before the request starts, so the row remains even if
            // the request fails.
            writableDb.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("TourApplicationID", tourApplicationIdPost);
            values.put("StateID", stateName);
            values.put("ReportingOfficerID", employeeCode);
            values.put("Comments", reasonEdit.getText().toString());
            values.put("TourApprovalStatus", approvalStatus);

            writableDb.insert("TrApp", null, values);
            values.clear();
            writableDb.setTransactionSuccessful();
            writableDb.endTransaction();
            // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks rather
            // than waiting in the default serial queue.
            new TourApproveTask(tourApplicationIdPost, stateName,employeeCode,commentsPost,approvalStatus).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        }catch (Exception e){
            // False is returned only when an exception occurs before the task starts.
            return false;
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        connectivity = new ConnectionDetector(getActivity());
        dbHelper = new ManavSampadaDbHelper(getActivity());
        readableDb = dbHelper.getReadableDatabase();
        writableDb=dbHelper.getWritableDatabase();
        rootView = inflater.inflate(R.layout.fragment_tourapprove, container, false);
        loadUserHeader();
        TextView footerTextView=(TextView)rootView.findViewById(R.id.footer);
        footerTextView.setText(getResourceValue("project_copy_right"));
        TextView remarksTextView=(TextView)rootView.findViewById(R.id.Remarks);
        remarksTextView.setText(getResourceValue("approveremarks"));
        reasonEdit=(EditText)rootView.findViewById(R.id.EditTextTAReason);
        reasonEdit.setHint(getResourceValue("approveremarks"));
        RadioButton radioApprove=(RadioButton)rootView.findViewById(R.id.APPROVEID);
        radioApprove.setText(getResourceValue("Approve"));
        RadioButton radioReject=(RadioButton)rootView.findViewById(R.id.REJECTID);
        radioReject.setText(getResourceValue("Reject"));
        submitButton=(Button)rootView.findViewById(R.id.submitButton);
        submitButton.setText(getResourceValue("Submit"));
        reasonEdit=(EditText)rootView.findViewById(R.id.EditTextTAReason);
        tourRadioGroup=(RadioGroup)rootView.findViewById(R.id.TourRadioGroup);
        tourRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radioButton = (RadioButton) rootView.findViewById(checkedId);
                selectedAction = ((RadioButton) rootView.findViewById(tourRadioGroup.getCheckedRadioButtonId())).getText().toString();
                // The radio labels come from getResourceValue, so the status changes only when the
                // checked label contains "Approve" (giving "A") or "Reject" (giving "C").
                if (radioButton.getText().toString().contains("Approve")) {
                    approvalStatus="A";
                }
                if (radioButton.getText().toString().contains("Reject")) {
                    approvalStatus="C";
                }

            }
        });
        submitButton = (Button) rootView.findViewById(R.id.submitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When there is no connection, nothing is stored and a no-internet dialog is shown
                // instead.
                if(connectivity.isConnected()){
                    submitApproval();
                }else showNoInternetDialog();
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
}
