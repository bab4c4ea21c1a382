/*
 * Records a leave cancellation approval and sends it to the server. The view shows a header for
 * the stored user, a remarks box and a submit button. When the button is clicked with a
 * connection, cancelLeave reads the state, department and employee code from the local user table
 * and inserts the approval into a local table inside a transaction. It then starts
 * CancelApproveTask, which sends the same values as query parameters to the approve-leave URL on a
 * pool thread and parses the JSON reply. When the task finishes it returns to WelcomeActivity and
 * shows the result in a toast; the database handles opened in onCreateView are shared with the
 * task and closed in onDestroy.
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

public class CancelLeaveApproveFragment extends BaseFragment {

  private Button submitButton;
  protected EditText reasonInput;
  protected View rootView;
  /**
   * Header parts, filled by loadHeader from the first user row.
   */
  String headerText, employeeName, designation, employeeCode;
  /**
   * Filled by cancelLeave from the first user row; if that table is empty they keep their previous
   * values, which are null on first use.
   */
  String stateCode, department, reportingOfficerId;

  @Override
  public View onCreateView(final LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Both handles must be open before loadHeader runs below, and they stay open after this method
    // returns because CancelApproveTask writes through writableDb.
    dbHelper = new ManavSampadaDbHelper(getActivity());
    readableDb = dbHelper.getReadableDatabase();
    writableDb = dbHelper.getWritableDatabase();
    rootView = inflater.inflate(R.layout.fragment_canleaveapprove, container, false);
    connectivity = new ConnectionDetector(getActivity());
    loadHeader();

    TextView footer = (TextView) rootView.findViewById(R.id.footer);
    footer.setText(getResourceValue("project_copy_right"));

    TextView textView = (TextView) rootView.findViewById(R.id.cancelappRemarks);
    textView.setText(getResourceValue("Remarks"));

    reasonInput = (EditText) rootView.findViewById(R.id.EditTextCanLAAReason);
    reasonInput.setHint(getResourceValue("Remarks"));
    submitButton = (Button) rootView.findViewById(R.id.cancelapprovesubmitButton);
    submitButton.setText(getResourceValue("approve_leave"));
    submitButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Without a connection nothing is stored locally either, because cancelLeave is only
        // reached on this branch.
        if (connectivity.isConnected()) {
          cancelLeave();
        } else {
          showNoInternetDialog();
        }
      }
    });

    return rootView;
  }

  @Override
  public void onDestroy() {
    // Releases the handles opened in onCreateView, closing the helper last.
    readableDb.close();
    writableDb.close();
    dbHelper.close();
    super.onDestroy();
  }

  /*
   * Stores the cancel approval in the local database and then sends it to the server.
   */
  private boolean cancelLeave() {
    String[] projection =
        {
            "StateName",
            "employeeCode",
            "department"};
    // Only the first row of user is read, and its employeeCode column is the value sent as
    // ReportingOfficerID.
    Cursor c = readableDb.query("user",
        projection, null, null, null, null,

        null);

    if (c.moveToFirst()) {
      stateCode = c.getString(c.getColumnIndex("StateName"));
      department = c.getString(c.getColumnIndex("department"));
      reportingOfficerId = c.getString(c.getColumnIndex("employeeCode"));
    }

    Intent intent = getActivity().getIntent();
    // The leave history id comes from the hosting activity's intent extra LeaveHistID, not from
    // fragment arguments; a missing extra gives null, which ContentValues stores as NULL.
    String strLeaveHistID = intent.getStringExtra("LeaveHistID");
    String strRemarks = reasonInput.getText().toString();
    boolean success = false;
    // Any exception, whether from the insert or from creating the task, is swallowed and leaves
    // success false; true only means the request was handed to the task, not that the server
    // accepted it.
    try {
      writableDb.beginTransaction(); //By calling this method, we take out a lock that prevents other threads from writing to the database. No other thread can start another transaction until this thread is done.

      ContentValues contentvalues = new ContentValues();

      contentvalues.put("StateCode", stateCode);
      contentvalues.put("EmpLeaveHistID", intent.getStringExtra("LeaveHistID"));
      contentvalues.put("DeptCode", department);
      contentvalues.put("ReportingOfficerID", reportingOfficerId);
      contentvalues.put("Remarks", reasonInput.getText().toString());
      writableDb.insert("AcceptApprocedLeaveCancelRqst", null,
          contentvalues);
      contentvalues.clear();

      // Committing before the task starts keeps the local record even if the network call fails
      // later.
      writableDb.setTransactionSuccessful();
      writableDb.endTransaction();

      CancelApproveTask task = new CancelApproveTask(stateCode, strLeaveHistID, department,
          reportingOfficerId, strRemarks);
      // THREAD_POOL_EXECUTOR lets this request run alongside other AsyncTasks instead of queuing
      // behind them on the default serial executor.
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

      success = true;
    } catch (Exception e) {

    }
    return success;
  }

  public void loadHeader() {

    String[] projection =
        {
            "code",
            "name",
            "department",
            "designation", "other"};
    // Rows are ordered by name descending and only the first is used; the designation shown comes
    // from getCurrentDesignation, not from the cursor. Example: name 'abc', designation 'Clerk'
    // and code '7' give 'ABC-Clerk-7'.
    Cursor cur = readableDb.query("user",
        projection, null, null, null, null,
        "name DESC");
    if (cur.moveToFirst()) {
      TextView headerLabel = (TextView) rootView.findViewById(R.id.headerTextcancelLA);
      employeeName = cur.getString(cur.getColumnIndex("name"));
      designation = getCurrentDesignation();
      employeeCode = cur.getString(cur.getColumnIndex("code"));
      headerText = employeeName.toUpperCase() + "-" + designation + "-" + employeeCode;
      headerLabel.setText(headerText);
    }
  }

  /**
   * Sends the approval on a background thread and reports the outcome as the text returned from
   * doInBackground.
   */
  public class CancelApproveTask extends AsyncTask<Void, Void, String> {

    protected String status;
    protected String message;

    /**
     * Captured when the task is constructed, so it refers to whatever handle writableDb held at
     * that moment.
     */
    protected SQLiteDatabase database = writableDb;

    String stateCode, leaveHistId, departmentCode, reportingOfficerId, remarks;
    /**
     * Built at construction with the fragment's activity, so the task has to be created while the
     * fragment is attached.
     */
    private ProgressDialog progressDialog =
        new ProgressDialog(CancelLeaveApproveFragment.this.getActivity());

    CancelApproveTask(String stateCodeData, String leaveHistIdData, String departmentData,
        String ReportingOfficerIdData, String RemarksData) {
      // Each of the five values is passed through encodeBase64 here, and URL-encoded later when
      // the request is built.
      stateCode = encodeBase64(stateCodeData);
      leaveHistId = encodeBase64(leaveHistIdData);
      departmentCode = encodeBase64(departmentData);
      reportingOfficerId = encodeBase64(ReportingOfficerIdData);
      remarks = encodeBase64(RemarksData);
    }

    @Override
    protected String doInBackground(Void... params) {
      try {


        String cancelRequestUrl =
            getResources().getString(R.string.approveleaveurl);
        // URLEncoder escapes characters such as '=' (%3D), '+' (%2B) and '/' (%2F) so the values
        // survive as query parameters; each parameter starts with '&', so the base URL must
        // already contain a '?'.
        cancelRequestUrl = cancelRequestUrl + "&StateCode=" + URLEncoder.encode(stateCode, "UTF-8");
        cancelRequestUrl = cancelRequestUrl + "&EmpLeaveHistID=" + URLEncoder.encode(leaveHistId,
            "UTF-8");
        cancelRequestUrl =
            cancelRequestUrl + "&DeptCode=" + URLEncoder.encode(departmentCode, "UTF-8");
        cancelRequestUrl =
            cancelRequestUrl + "&ReportingOfficerID=" + URLEncoder.encode(reportingOfficerId,
                "UTF-8");
        cancelRequestUrl =
            cancelRequestUrl + "&Remarks=" + URLEncoder.encode(remarks, "UTF-8");


        responseBody = httpGet(cancelRequestUrl);
        // Only a 200 responseCode is parsed; any other code returns lastResult unchanged as the
        // text shown to the user.
        if (responseCode == 200) {
          JSONObject json = new JSONObject(responseBody);

          JSONObject leavemessage = json.getJSONObject("AcceptApprocedLeaveCancelRqst");
          // message is set before status is checked, so a failure later in this branch still
          // reports the server's message from the catch below.
          message = leavemessage.getString("message");
          status = leavemessage.getString("status");
          // The status is compared as the string 'true', and in that case the server's message is
          // returned as is.
          if (status.equals("true")) {
            return message;
          } else {
            database.beginTransaction();
            JSONArray requestArray = json.getJSONArray("AcceptApprocedLeaveCancelRqst");
            database.delete("AcceptApprocedLeaveCancelRqst", null, null);
            int id = 1;
            for (int i = 0; i < requestArray.length(); i++) {
              JSONObject c = requestArray.getJSONObject(i);
              ContentValues cv = new ContentValues();
              cv.put("id", id);
              cv.put("StateCode", c.getString("StateCode"));
              cv.put("EmpLeaveHistID", c.getString("EmpLeaveHistID"));
              cv.put("DeptCode", c.getString("DeptCode"));
              cv.put("ReportingOfficerID", c.getString("ReportingOfficerID"));
              cv.put("Remarks", c.getString("Remarks"));
              database.insert("AcceptApprocedLeaveCancelRqst", null, cv);
              cv.clear();
              id++;

            }
            database.setTransactionSuccessful();
            database.endTransaction();
            return "success";
          }
        } else {
          return lastResult;
        }
      } catch (Exception e) {
        // Ending a transaction that was never marked successful rolls it back; the inTransaction
        // check covers failures thrown before beginTransaction.
        if (database.inTransaction()) {
          database.endTransaction();
        }
        return message != null ? message : "Error Message " + e.getMessage();
      }
    }

    @Override
    protected void onPostExecute(String result) {
      // Whatever the result, the dialog closes, WelcomeActivity starts with displayPosition '4',
      // and the returned text is shown in a long toast.
      progressDialog.dismiss();
      Intent intent = new Intent(CancelLeaveApproveFragment.this.getActivity(),
          WelcomeActivity.class);
      intent.putExtra("displayPosition", "4");
      startActivity(intent);
      Toast.makeText(CancelLeaveApproveFragment.this.getActivity(), result, Toast.LENGTH_LONG)
          .show();

    }

    @Override
    protected void onPreExecute() {

      progressDialog.setMessage("Processing ...");
      // Touches outside the dialog do not close it, so it stays up until onPostExecute dismisses
      // it.
      progressDialog.setCanceledOnTouchOutside(false);
      progressDialog.show();
    }
  }

}
