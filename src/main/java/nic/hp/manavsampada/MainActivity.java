/*
 * Login screen that fills a state spinner from a local StatesList table, refreshed from a web
 * service, then signs the employee in and caches the server's data in SQLite. onCreate opens the
 * welcome screen when a user row already exists; otherwise it starts StateLoadTask, whose
 * onPostExecute rebuilds the spinner through loadStateNames. Submitting the form starts a chain of
 * AsyncTasks, each launched from the previous one's onPostExecute: LoginTask, then SalaryTask when
 * a salary code came back, then LanguageTask, then EmployeeInfoTask, which opens the welcome
 * screen. The tasks share the activity's database handles and the inherited responseBody,
 * responseCode, status and message fields, so the chain relies on them running one after another.
 * Each table refresh runs inside a transaction that is marked successful only after all its
 * inserts, so an exception part way leaves the earlier rows in place.
 */
package nic.hp.manavsampada;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import nic.hp.manavsampada.db.ManavSampadaDbHelper;
import nic.hp.manavsampada.network.ConnectionDetector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends SplashActivity, from which it takes the database handles, networkChecker, the two input
 * fields and helpers such as fetchUrl, openWelcome and showLoginDialog used below.
 */
public class MainActivity extends SplashActivity {

    /**
     * Names currently bound to the spinner, rebuilt by loadStateNames each time StateLoadTask
     * finishes.
     */
    String[] stateNames;
    protected Spinner stateSpinner;
    ArrayAdapter<String> stateAdapter;
    /**
     * Id of the spinner's selected state, set by the selection listener and appended to the
     * language request; LoginTask reads its id from stateIdList by position instead.
     */
    String stateId;
    /**
     * salaryCode and employeeName are filled from the last user record of a full login and
     * consumed by SalaryTask; salaryCode holds the text "null" when the server sent a JSON null.
     */
    String salaryCode;
    String employeeName;
    /**
     * Both lists are cleared and refilled with the same StateId values when login answers with
     * status "2".
     */
    List<String> stateIds = new ArrayList<>();
    List<String> stateCodes = new ArrayList<>();
    /**
     * Parallel lists: index i of stateNameList is shown in the spinner and index i of stateIdList
     * is its id, so a spinner position maps directly onto an id.
     */
    ArrayList<String> stateNameList = new ArrayList<>();
    ArrayList<String> stateIdList = new ArrayList<>();


    /**
     * Reads every StatesList row into the two parallel lists and returns the names as an array for
     * the spinner adapter; an empty table yields an empty array, leaving the spinner with no
     * selectable position.
     */
    private String[] loadStateNames() {
        // Query the database for state names and ids
        String[] columns = {"StateID", "StateName"};
        // No ORDER BY is given, so names appear in whatever order SQLite returns the rows; both
        // lists are filled from the same pass, which keeps them aligned.
        Cursor cursor = readableDb.query("StatesList", columns, null, null, null, null, null);

        // Clear the lists to avoid duplicates
        stateNameList.clear();
        stateIdList.clear();

        // Iterate through the cursor to populate the lists
        if (cursor.moveToFirst()) {
            // moveToFirst returns false for an empty result, so the do-while body runs only when
            // at least one row exists.
            do {
                @SuppressLint("Range")
                String stateName = cursor.getString(cursor.getColumnIndex("StateName"));
                @SuppressLint("Range")
                String stateId = cursor.getString(cursor.getColumnIndex("StateID"));

                stateNameList.add(stateName);
                stateIdList.add(stateId);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // Convert the state name list to a String array
        String[] stateNames = new String[stateNameList.size()];
        // toArray fills the presized array, whose length equals the number of rows read.
        return stateNameList.toArray(stateNames);
    }


    /**
     * Opens both database handles before the branch because hasUserRecord and every task use them,
     * then picks one of three paths: welcome screen for a stored user, state download when online,
     * or the no-internet dialog. None of them runs when the database file is absent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        networkChecker = new ConnectionDetector(MainActivity.this);
        dbHelper = new ManavSampadaDbHelper(this);
        readableDb = dbHelper.getReadableDatabase();
        writableDb = dbHelper.getWritableDatabase();
        if (hasLocalDatabase()) {
            if (hasUserRecord()) {
                openWelcome();
            } else if (networkChecker.isConnected()) {
                new StateLoadTask().execute();
            } else {
                showNoInternetDialog();
            }
        }

        // Wiring the spinner after starting StateLoadTask is fine: its onPostExecute is posted to
        // the UI thread and cannot run before onCreate returns, so stateSpinner is assigned by
        // then.
        stateSpinner = (Spinner) findViewById(R.id.SpinnerState);
        // Keeps stateId in step with the spinner; a position can index stateIdList because that
        // list was filled in the same order as the adapter's names.
        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Get the selected state's ID directly from the adapters position
                stateId = stateIdList.get(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // validateForm, LoginTask and EmployeeInfoTask read their text from these two fields.
        userIdInput = (EditText) findViewById(R.id.EditTextEmployeeCode);
        passwordInput = (EditText) findViewById(R.id.EditTextPassword);
        // getActionBar returns null for themes without an action bar, hence the check before
        // styling it.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_launcher_asd));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Closes both handles and then the helper before the superclass teardown.
     */
    @Override
    public void onDestroy() {
        readableDb.close();
        writableDb.close();
        dbHelper.close();
        super.onDestroy();
    }

    /**
     * Checks whether the ManavSampada.db file exists in the app's database directory; any
     * exception while resolving the path is reported as not existing.
     */
    public boolean hasLocalDatabase() {
        Context context;
        boolean exists;
        try {
            context = getBaseContext();
            File file = context.getDatabasePath("ManavSampada.db");
            exists = file.exists();
        } catch (Exception ex) {
            exists = false;
        }
        return exists;
    }

    /**
     * View click handler: validates the form, then starts the login chain only when a connection
     * is present; offline it shows both the no-internet dialog and a toast.
     */
    public void sendForm(View v) {
        if (validateForm()) {
            if (networkChecker.isConnected()) {
                new LoginTask().execute();
            } else {
                showNoInternetDialog();
                Toast.makeText(getApplicationContext(), "No Internet conection Found", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Checks the fields in order and reports only the first problem; for example, an empty
     * employee code and an empty password produce just the employee-code toast.
     */
    private boolean validateForm() {
        Context context = getApplicationContext();
        String text;
        // getSelectedItemPosition is -1 (AdapterView.INVALID_POSITION) when the spinner has no
        // selection, such as before any states are loaded.
        if (stateSpinner.getSelectedItemPosition() < 0) {
            text = "Please Select State";
        } else if (userIdInput.getText().toString().length() == 0) {
            text = "Please Enter Employee Code";
        } else if (passwordInput.getText().toString().length() == 0) {
            text = "Please Enter Password";
        } else {
            return true;
        }
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * Reports whether the user table holds any row; the chosen columns and ordering do not change
     * the count. exists starts true, so a null cursor is treated as a record being present.
     */
    public boolean hasUserRecord() {
        boolean exists = true;
        String table = "user";
        String[] columns = {"code", "StateName", "name"};
        String orderBy = "code DESC";
        Cursor cursor = readableDb.query(table, columns, null, null, null, null, orderBy);
        if (cursor != null && cursor.getCount() == 0) {
            exists = false;
        }
        if (cursor != null) {
            cursor.close();
        }
        return exists;
    }

    /**
     * Downloads the state list, replaces the StatesList table with it and then refreshes the
     * spinner from the table.
     */
    @SuppressLint("StaticFieldLeak")
    class StateLoadTask extends AsyncTask<Void, Void, String> {
        /**
         * The dialog is built together with the task object and shown in onPreExecute, before the
         * background work starts.
         */
        private ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Loading State ...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            String url = getResources().getString(R.string.weburlstate);
            responseBody = fetchUrl(url);
            try {
                // Any other response code skips the table refresh yet still returns "success", so
                // onPostExecute rebuilds the spinner from whatever rows were stored before.
                if (responseCode == 200) {
                    JSONObject json = new JSONObject(responseBody);

                    writableDb.beginTransaction();

                    JSONArray recordsArray = json.getJSONArray("StatesList");
                    // The delete runs inside the transaction, so if parsing or a later insert
                    // throws, the rollback restores the old states instead of leaving the table
                    // empty.
                    writableDb.delete("StatesList", null, null);

                    ContentValues contentValues = new ContentValues();
                    // id is a 1-based sequence unrelated to the server data: three records get ids
                    // 1, 2 and 3.
                    for (int counter = 0, id = 1; counter < recordsArray.length(); counter++) {
                        JSONObject record = recordsArray.getJSONObject(counter);
                        contentValues.put("id", id++);
                        contentValues.put("StateID", record.getString("StateID"));
                        contentValues.put("StateName", record.getString("StateName"));
                        writableDb.insert("StatesList", null, contentValues);
                        // One ContentValues is reused for every record, so it is cleared after
                        // each insert to keep one record's fields from carrying into the next.
                        contentValues.clear();
                    }
                    writableDb.setTransactionSuccessful();
                    writableDb.endTransaction();
                }
                return "success";
            } catch (Exception e) {
                // Ending a transaction without setTransactionSuccessful rolls it back; the
                // inTransaction check skips ending when the exception came before
                // beginTransaction, for example from malformed JSON.
                if (writableDb.inTransaction()) {
                    writableDb.endTransaction();
                }
                return "Error Message " + e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs for success and error alike: the result string is not inspected, and the
            // spinner always shows the current table contents.
            progressDialog.dismiss();
            stateNames = loadStateNames();
            stateAdapter = new ArrayAdapter<String>(MainActivity.this, R.layout.spinner_text_layout, stateNames);
            stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            stateAdapter.notifyDataSetChanged();
            stateSpinner.setAdapter(stateAdapter);
        }
    }

    /**
     * Refreshes the languagerqt table for the selected state, then starts EmployeeInfoTask
     * whatever the outcome.
     */
    @SuppressLint("StaticFieldLeak")
    class LanguageTask extends AsyncTask<Void, Void, String> {

        private ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing ...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // stateId from the spinner listener is appended as given, with no URL encoding.
                String url = getResources().getString(R.string.languageUrl) + "StateId=" + stateId;
                responseBody = fetchUrl(url);
                if (responseCode == 200) {
                    JSONObject json = new JSONObject(responseBody);
                    writableDb.beginTransaction();

                    JSONArray recordsArray = json.getJSONArray("languagerqt");
                    writableDb.delete("languagerqt", null, null);

                    ContentValues contentValues = new ContentValues();
                    // Every field, Sequence included, is stored as the string the JSON holds;
                    // getString throws on a missing key, which aborts and rolls back the whole
                    // refresh.
                    for (int counter = 0; counter < recordsArray.length(); counter++) {
                        JSONObject record = recordsArray.getJSONObject(counter);
                        contentValues.put("StateId", record.getString("StateId"));
                        contentValues.put("MultipleResourceKey", record.getString("MultipleResourceKey"));
                        contentValues.put("ResourceKey", record.getString("ResourceKey"));
                        contentValues.put("ResourceValue", record.getString("ResourceValue"));
                        contentValues.put("LocalResourceValue", record.getString("LocalResourceValue"));
                        contentValues.put("Sequence", record.getString("Sequence"));
                        writableDb.insert("languagerqt", null, contentValues);
                        contentValues.clear();
                    }
                    writableDb.setTransactionSuccessful();
                    writableDb.endTransaction();
                }
                return "success";
            } catch (Exception e) {
                if (writableDb.inTransaction()) {
                    writableDb.endTransaction();
                }
                return "Error Message " + e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            // Chained here so EmployeeInfoTask starts only after this task's writes have committed
            // or rolled back.
            new EmployeeInfoTask().execute();
        }
    }

    /**
     * Sends the encoded credentials, interprets the status of the reply and, on a full login,
     * replaces service_data, last_update and user in one transaction.
     */
    @SuppressLint("StaticFieldLeak")
    class LoginTask extends AsyncTask<Void, Void, String> {
        /**
         * Despite the encoded prefix these first hold the raw input; doInBackground copies it into
         * the plain fields and then replaces these with encodeBase64 output.
         */
        String encodedStateId;
        String encodedEmployeeCode;
        String encodedPassword;

        String plainStateId;
        String plainEmployeeCode;
        String plainPassword;

        private ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing ...");
            progressDialog.show();
            progressDialog.setCanceledOnTouchOutside(false);
            // Field values are read here on the UI thread; doInBackground works only with these
            // copies.
            this.encodedEmployeeCode = userIdInput.getText().toString();
            this.encodedPassword = passwordInput.getText().toString();
            // Uses the spinner's current position rather than stateId, so the id sent matches the
            // state displayed; validateForm has already ruled out position -1.
            encodedStateId = stateIdList.get(stateSpinner.getSelectedItemPosition());
        }


        @Override
        protected String doInBackground(Void... params) {
            plainStateId = encodedStateId;
            plainPassword = encodedPassword;
            plainEmployeeCode = encodedEmployeeCode;
            encodedStateId = encodeBase64(encodedStateId);
            encodedPassword = encodeBase64(encodedPassword);
            encodedEmployeeCode = encodeBase64(encodedEmployeeCode);
            try {
                // Each Base64 value is also URL-encoded, since Base64 output can contain +, / and
                // = characters that would otherwise alter the query string.
                String url = getResources().getString(R.string.webUrlservicebook) + "StateId="
                        + URLEncoder.encode(encodedStateId, "UTF-8");
                url += "&empcd=" + URLEncoder.encode(encodedEmployeeCode, "UTF-8");
                url += "&PwdTemp=" + URLEncoder.encode(encodedPassword, "UTF-8");
                responseBody = fetchUrl(url);


                JSONObject json = new JSONObject(responseBody);
                JSONArray messagesArray = json.getJSONArray("messages");
                // When several messages are present, only the last one's estatus and messages
                // remain in the shared status and message fields.
                for (int counter = 0; counter < messagesArray.length(); counter++) {
                    JSONObject messagesObject = messagesArray.getJSONObject(counter);
                    status = messagesObject.getString("estatus");
                    message = messagesObject.getString("messages");
                }

                // Status "0" returns the server message without touching the database; "2" records
                // the StateId values from the user array; any other status is treated as a full
                // login.
                if (status.equals("0")) {
                    return message;
                } else if (status.equals("2")) {
                    JSONArray recordsArray = json.getJSONArray("user");
                    stateCodes.clear();
                    stateIds.clear();

                    for (int counter = 0; counter < recordsArray.length(); counter++) {
                        JSONObject record = recordsArray.getJSONObject(counter);
                        stateCodes.add(record.getString("StateId"));
                        stateIds.add(record.getString("StateId"));
                    }
                    return message;
                } else {
                    // All three tables are cleared and refilled in one transaction, so an
                    // exception in any part rolls them back together.
                    writableDb.beginTransaction();

                    JSONArray recordsArray = json.getJSONArray("records");
                    writableDb.delete("service_data", null, null);

                    ContentValues contentValues = new ContentValues();
                    for (int counter = 0, id = 1; counter < recordsArray.length(); counter++) {
                        JSONObject record = recordsArray.getJSONObject(counter);
                        // ids run 1, 2, 3 and so on; SalaryTask adds its rows from 10000 upward,
                        // above these ids while there are fewer than 10000 records.
                        contentValues.put("id", id++);
                        contentValues.put("gname", record.getString("gname"));
                        contentValues.put("gid", record.getString("gid"));
                        contentValues.put("label", record.getString("label"));
                        contentValues.put("title", record.getString("title"));
                        contentValues.put("other", record.getString("other"));
                        writableDb.insert("service_data", null, contentValues);
                        contentValues.clear();
                    }

                    // last_update always ends with a single row, id 1, holding the text from
                    // getLastUpdatedText.
                    writableDb.delete("last_update", null, null);
                    contentValues = new ContentValues();
                    contentValues.put("id", "1");
                    contentValues.put("last_update", getLastUpdatedText());
                    writableDb.insert("last_update", null, contentValues);
                    JSONArray userdetail = json.getJSONArray("user");
                    writableDb.delete("user", null, null);

                    contentValues = new ContentValues();
                    for (int counter = 0; counter < userdetail.length(); counter++) {
                        JSONObject record = userdetail.getJSONObject(counter);
                        // Every user row gets id 1, and salaryCode and employeeName are
                        // overwritten per record, so with several records the last one's values
                        // reach SalaryTask.
                        contentValues.put("id", 1);
                        salaryCode = record.getString("esalarycd");
                        employeeName = record.getString("empname");
                        contentValues.put("code", record.getString("empcd"));
                        contentValues.put("name", record.getString("empname"));
                        contentValues.put("department", record.getString("deptid"));
                        contentValues.put("designation", record.getString("esalarycd"));
                        contentValues.put("other", record.getString("deptname"));
                        // The StateName column receives the state id sent with the request, and
                        // the raw employee code and password are stored alongside it.
                        contentValues.put("StateName", plainStateId);
                        contentValues.put("employeeCode", plainEmployeeCode);
                        contentValues.put("password", plainPassword);
                        writableDb.insert("user", null, contentValues);
                        contentValues.clear();
                    }
                    writableDb.setTransactionSuccessful();
                    writableDb.endTransaction();
                }
                return "success";
            } catch (Exception e) {
                if (writableDb.inTransaction()) {
                    writableDb.endTransaction();
                }
                return "Error Message " + e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            // Branches on the shared message rather than on result: only the exact text
            // "Successfully fetch data" continues the chain, and otherwise result is shown through
            // showLoginDialog.
            if (message.equals("Successfully fetch data")) {
                // org.json getString turns a JSON null into the text "null", so that string marks
                // an employee without a salary code and SalaryTask is skipped.
                if (!salaryCode.equals("null")) {
                    new SalaryTask().execute();
                } else {
                    new LanguageTask().execute();
                }
            } else {
                showLoginDialog(result);
            }
        }
    }

    /**
     * Fetches the employee's basic info, orders, pending tasks and alert approvals, rewrites the
     * four tables in one transaction and then opens the welcome screen.
     */
    @SuppressLint("StaticFieldLeak")
    private class EmployeeInfoTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
        /**
         * Captured when the task is constructed, on the UI thread in LanguageTask.onPostExecute,
         * so it reflects the field at that moment with surrounding spaces trimmed.
         */
        String employeeCode = userIdInput.getText().toString().trim();

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Please Wait...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // Query values come from getStateName, the trimmed employee code and
                // getDepartment, appended without URL encoding.
                String url = getResources().getString(R.string.EmpBasicInfo)
                        + "StateId=" + getStateName() + "&Empcd=" + employeeCode + "&Deptid=" + getDepartment();
                String result = fetchUrl(url);
                if (responseCode == 200) {

                    JSONObject json = new JSONObject(result);

                    try {
                        writableDb.beginTransaction();

                        JSONArray recordsArray = json.getJSONArray("EmpBasInfo");
                        writableDb.delete("EmpBasInfo", null, null);

                        // One ContentValues serves all four loops; clearing after each insert
                        // keeps columns from one table out of the next table's rows.
                        ContentValues contentValues = new ContentValues();
                        for (int counter = 0; counter < recordsArray.length(); counter++) {
                            JSONObject record = recordsArray.getJSONObject(counter);

                            contentValues.put("DOB", record.getString("DOB"));
                            contentValues.put("Designation", record.getString("Designation"));
                            contentValues.put("EmployeeName", record.getString("EmployeeName"));
                            contentValues.put("PostingOffice", record.getString("PostingOffice"));
                            contentValues.put("eHRMSCode", record.getString("eHRMSCode"));
                            contentValues.put("establishmentOffice", record.getString("establishmentOffice"));
                            writableDb.insert("EmpBasInfo", null, contentValues);
                            contentValues.clear();
                        }

                        JSONArray ordersArray = json.getJSONArray("EmpOrders");
                        writableDb.delete("tbl_orders", null, null);

                        for (int counter = 0; counter < ordersArray.length(); counter++) {
                            JSONObject order = ordersArray.getJSONObject(counter);

                            contentValues.put("DeptId", order.getString("DeptId"));
                            contentValues.put("docid", order.getString("docid"));
                            contentValues.put("docname", order.getString("docname"));
                            contentValues.put("docType", order.getString("docType"));
                            contentValues.put("empcd", order.getString("empcd"));
                            contentValues.put("StateId", order.getString("StateId"));
                            writableDb.insert("tbl_orders", null, contentValues);
                            contentValues.clear();
                        }

                        JSONArray pendingTaskArray = json.getJSONArray("PendingTask");
                        writableDb.delete("tbl_pendingtask", null, null);

                        for (int counter = 0; counter < pendingTaskArray.length(); counter++) {
                            JSONObject pendingTask = pendingTaskArray.getJSONObject(counter);

                            contentValues.put("ServiceName", pendingTask.getString("ServiceName"));
                            contentValues.put("CountValue", pendingTask.getString("CountValue"));
                            writableDb.insert("tbl_pendingtask", null, contentValues);
                            contentValues.clear();
                        }

                        JSONArray alertApprovalArray = json.getJSONArray("AlertApproval");
                        writableDb.delete("tbl_alertapprovals", null, null);

                        // count numbers the alerts from 1 and prefixes both the English and local
                        // text: a second alert "Leave due" becomes "2.  Leave due", with two
                        // spaces after the dot.
                        for (int counter = 0, count = 1; counter < alertApprovalArray.length(); counter++, count++) {
                            JSONObject alertApproval = alertApprovalArray.getJSONObject(counter);

                            contentValues.put("StateId", alertApproval.getString("StateId"));
                            contentValues.put("DeptId", alertApproval.getString("DeptId"));
                            contentValues.put("empcd", alertApproval.getString("empcd"));
                            contentValues.put("UniqueId", alertApproval.getString("UniqueId"));
                            contentValues.put("AlertsString", String.valueOf(count) + ".  " + alertApproval.getString("AlertsString"));
                            contentValues.put("AlertsStringLocal", String.valueOf(count) + ".  " + alertApproval.getString("AlertsStringLocal"));
                            contentValues.put("AlertsDate", alertApproval.getString("AlertsDate"));
                            writableDb.insert("tbl_alertapprovals", null, contentValues);
                            contentValues.clear();
                        }

                        writableDb.setTransactionSuccessful();
                        writableDb.endTransaction();

                        return "true";

                    } catch (SQLiteConstraintException sce) {
                        writableDb.endTransaction();
                        return "Error: " + sce.getMessage();
                    }
                } else {
                    // A non-200 response returns the localized connection-error text and touches
                    // no table.
                    return MainActivity.this.getLocalizedString("msg_error_service_connection");
                }

            } catch (Exception e) {
                if (writableDb.inTransaction()) {
                    writableDb.endTransaction();
                }
                return "Error " + e.getMessage();
            }
        }

        /**
         * The result is not examined: the welcome screen opens after success, a database error or
         * a connection failure alike.
         */
        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();

            openWelcome();
        }
    }

    /**
     * Posts an encrypted parameter to the salary service, stores each salary line as a
     * service_data row in group 100 and then starts LanguageTask regardless of the outcome.
     */
    @SuppressLint("StaticFieldLeak")
    class SalaryTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing ...");
            progressDialog.show();
            progressDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                URL url = new URL(getResources().getString(R.string.esalaryhp));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // setDoOutput allows a request body, which is written after connect; the response
                // is read only once the body has been flushed and closed.
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");

                conn.connect();

                JSONObject jsonParam = new JSONObject();

                // locationCode is the first three characters of employeeName, so "ABCDEF" gives
                // "ABC"; a name shorter than three characters throws, and the outer catch turns
                // that into an error result.
                String locationCode = employeeName.substring(0, 3);
                // The pipe-separated string ends with salaryCode, locationCode and yearText and is
                // passed through encrypt before being placed under the Parameter key.
                String keyvalue = "CLIENT_KEY_PLACEHOLDER|CLIENT_SECRET_PLACEHOLDER|" + salaryCode + "|" + locationCode + "|" + yearText;
                jsonParam.put("Parameter", encrypt(keyvalue));
                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                os.writeBytes(jsonParam.toString());
                os.flush();
                os.close();

                // Lines are rejoined with newlines; JSON parsing ignores the added whitespace.
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                    sb.append("\n");
                }

                JSONObject json = new JSONObject(sb.toString());
                JSONObject messages = json.getJSONObject("message");
                for (int counter = 0; counter < messages.length(); counter++) {
                    status = messages.getString("status");
                    message = messages.getString("messages");
                }

                // Status "false" returns the server message and leaves service_data as it is; any
                // other value stores the salary lines.
                if (status.equals("false")) {
                    return message;
                } else {
                    try {
                        writableDb.beginTransaction();
                        // Salary rows start at id 10000 and advance by two, so three lines get ids
                        // 10000, 10002 and 10004.
                        int count = 10000;
                        JSONArray recordsArray = json.getJSONArray("user");


                        ContentValues contentValues = new ContentValues();
                        for (int counter = 0; counter < recordsArray.length(); counter++) {
                            JSONObject record = recordsArray.getJSONObject(counter);

                            contentValues.put("id", count);
                            // Every row in the group shares gid 100 and a gname built from
                            // current_month, with header_desc as label and amount as title.
                            contentValues.put("gname", "Salary for " + record.getString("current_month"));
                            contentValues.put("gid", "100");
                            contentValues.put("label", record.getString("header_desc"));
                            contentValues.put("title", record.getString("amount"));
                            contentValues.put("other", "");
                            writableDb.insert("service_data", null, contentValues);
                            contentValues.clear();
                            // salary row ids advance in steps of two
                            count += 2;
                        }
                        // Runs after the inserts and removes group-100 rows whose gname is not
                        // "Salary for " + monthName, so only that month's rows remain, including
                        // new ones whose current_month matches monthName.
                        String whereClause = "gname != ? and gid = '100'";
                        writableDb.delete("service_data", whereClause, new String[]{"Salary for " + monthName});

                        writableDb.setTransactionSuccessful();
                        writableDb.endTransaction();
                        return "success";
                    } catch (SQLiteConstraintException sce) {
                        writableDb.endTransaction();
                        return "Error: " + sce.getMessage();
                    }
                }
            } catch (Exception e) {
                if (writableDb.inTransaction()) {
                    writableDb.endTransaction();
                }
                return "Error Message " + e.getMessage();
            }
        }

        /**
         * The result is not checked; the chain moves on to LanguageTask after success or failure.
         */
        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            new LanguageTask().execute();
        }
    }
}
