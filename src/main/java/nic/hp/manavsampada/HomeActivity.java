/*
 * Keeps a local SQLite copy of an employee's service record, salary lines, localized interface
 * text and summary data, refreshed from web services by a chain of background tasks.
 * ServiceRefreshTask starts the chain. Its onPostExecute starts SalaryFetchTask, which starts
 * LanguageSyncTask, which starts EmployeeSyncTask, which opens the welcome screen, and each link
 * starts the next whatever its own result string was. Each task writes through writableDb2 in one
 * transaction, deleting a table's rows before inserting the fresh ones, so an exception before the
 * commit restores the previous rows. Localized text is read back from languagerqt, with the column
 * chosen by the saved language preference. The tasks share the inherited fields responseCode,
 * responseBody, status and message with the activity, and use the databases opened in onCreate.
 */
package nic.hp.manavsampada;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import nic.hp.manavsampada.adapters.DrawerListAdapter;
import nic.hp.manavsampada.db.ListItem;
import nic.hp.manavsampada.db.ManavSampadaDbHelper;
import nic.hp.manavsampada.utils.ConnectionDetector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adds to SplashActivity database-backed localized strings, a formatted last-update text and the
 * four chained sync tasks.
 */
public class HomeActivity extends SplashActivity{

    /**
     * Both handles come from dbHelper2 in onCreate, so every method and task here may run only
     * after onCreate; writes go through writableDb2 and lookups through readableDb2.
     */
    protected SQLiteDatabase writableDb2;
    protected SQLiteDatabase readableDb2;
    protected String[] navMenuTitles;
    /**
     * Set by SalaryFetchTask from the first row of the user table and joined into the encrypted
     * salary request.
     */
    String designation;
    protected ActionBarDrawerToggle drawerToggle;
    protected ListView listView ;
    protected DrawerLayout drawer;
    protected ArrayList<ListItem> items;
    protected TypedArray navMenuIcons;
    /**
     * Last value read by loadLanguage; 0 selects the ResourceValue column and any other value
     * selects LocalResourceValue.
     */
    protected int language = 0;
    /**
     * Also set by SalaryFetchTask; its first three characters become the location code in the
     * salary request.
     */
    String userName;
    protected DrawerListAdapter drawerAdapter;
    protected ManavSampadaDbHelper dbHelper2;

    /**
     * Builds the text stored in last_update: the localized last_update label, the date as
     * two-digit day, full month name and four-digit year joined by hyphens, the localized time
     * label, and a 12-hour time with AM/PM marker, as "label : dd-Month-yyyy label : hh:mm AM".
     */
    @Override
    protected String getLastUpdatedText() {
        Date now = Calendar.getInstance().getTime();

        String dateFormat = "dd-MMMM-yyyy";
        String timeFormat = "hh:mm a";
        // Locale.ENGLISH fixes the month names and the AM/PM marker whatever the device locale, so
        // the stored text does not follow the phone's language settings.
        SimpleDateFormat df = new SimpleDateFormat(dateFormat,Locale.ENGLISH);
        SimpleDateFormat tf = new SimpleDateFormat(timeFormat,Locale.ENGLISH);
        String date_now = df.format(now);
        String time_now = tf.format(now);

        // If either key has no row in languagerqt, getLocalizedString yields an empty string and
        // only the separators and values remain.
        String msg_last_update = getLocalizedString("last_update");
        String msg_time = getLocalizedString("time");

        return msg_last_update + " : " + date_now + " "+msg_time+ " : " + time_now;

    }
    /**
     * Re-reads the saved preference on every call and caches it in language; a missing key yields
     * 0.
     */
    @Override
    protected int loadLanguage() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        language = prefs.getInt("language", 0);
        return language;
    }

    /**
     * Returns the text for one ResourceKey from languagerqt in the current language, or an empty
     * string when no row matches; when several rows share the key, the row with the lowest numeric
     * sequence wins.
     */
    @Override
    protected String getLocalizedString(final String key) {
        String res = "";
        String[] projection = {"ResourceValue","LocalResourceValue"};
        String selection = "ResourceKey = ?";
        // LanguageSyncTask inserts Sequence as a JSON string, so the cast makes the order numeric;
        // without it "10" would sort before "2".
        String order = "CAST(sequence as integer)  asc";

        Cursor cursor = readableDb2.query("languagerqt", projection, selection,new String[]{key}, null, null, order);
        if(cursor != null && cursor.getCount() > 0)
        {
            if (cursor.moveToFirst()) {
                // The preference is read only after a row is found, so a missing key never touches
                // the preferences.
                int lang = loadLanguage();
                res = cursor.getString((lang == 0 ? cursor.getColumnIndex("ResourceValue") : cursor.getColumnIndex("LocalResourceValue")));
            }
        }
        cursor.close();
        return res;

    }
    /**
     * Opens both database handles before any task can run; the helper is built on the base context
     * rather than on the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);

        networkChecker = new ConnectionDetector(this);

        dbHelper2 = new ManavSampadaDbHelper (getBaseContext ());
        readableDb2 = dbHelper2.getReadableDatabase();
        writableDb2 = dbHelper2.getWritableDatabase();

    }

    /**
     * Returns every value stored under one MultipleResourceKey in the current language, ordered by
     * numeric sequence, so rows with sequences 1, 2 and 10 come back in that order; with no
     * matching row it returns an empty array.
     */
    protected String[] getMultipleResourceValues(final String multipleKey) {
        String[] projection = {"ResourceValue","LocalResourceValue"};
        String selection = "MultipleResourceKey = ?";
        String order = "CAST(sequence as integer)  asc";
        String res = "";
        List<String> values = new ArrayList<String>();

        Cursor cursor = readableDb2.query("languagerqt", projection, selection,new String[]{multipleKey}, null, null, order);
        if(cursor != null && cursor.getCount() > 0)
        {
            if (cursor.moveToFirst()) {
                do {
                    // The preference is re-read for each row, so the language is decided per value
                    // rather than once per list.
                    int lang = loadLanguage();
                    res = cursor.getString((lang == 0 ? cursor.getColumnIndex("ResourceValue") : cursor.getColumnIndex("LocalResourceValue")));
                    values.add(res);
                }while (cursor.moveToNext());
            }
        }
        cursor.close();
        return values.toArray(new String[0]);
    }

    /**
     * Last link of the chain: downloads basic info, orders, pending tasks and alert approvals,
     * replaces the four local tables in one transaction, then opens the welcome screen.
     */
    @SuppressLint("StaticFieldLeak")
    protected class EmployeeSyncTask extends AsyncTask<Void, Void, String> {

        /**
         * Created with the task, shown in onPreExecute and dismissed in onPostExecute on the UI
         * thread.
         */
        private ProgressDialog progressDialog = new ProgressDialog(HomeActivity.this);

        @Override
        protected String doInBackground(Void... voids) {
            try {
                String url;
                // Query values are appended as they are, without URL encoding; only the employee
                // code is trimmed of surrounding spaces.
                url =getResources().getString(R.string.EmpBasicInfo) + "StateId=" + getStateName() + "&Empcd=" + getEmployeeCode().trim() + "&Deptid=" + getDepartment();

                String response = fetchUrl(url);
                // responseCode is the activity's shared field, read right after fetchUrl; any
                // other status returns the localized connection error without touching the
                // database.
                if (responseCode == 200)
                {
                    // A malformed body or a missing array or field throws JSONException, which
                    // passes the inner catch and reaches the outer one, where the open transaction
                    // ends without the success mark, so all four tables roll back to their earlier
                    // rows.
                    JSONObject jsonObject = new JSONObject(response);
                    try {
                        // Set the start tag for SQLite
                        writableDb2.beginTransaction();

                        // Employee Basic Info
                        JSONArray jsonArray = jsonObject.getJSONArray("EmpBasInfo");
                        // Deleting inside the same transaction means the old rows disappear only
                        // if the whole download commits.
                        writableDb2.delete("EmpBasInfo", null, null);

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);

                            ContentValues values = new ContentValues();

                            values.put("DOB", object.getString("DOB"));
                            values.put("Designation", object.getString("Designation"));
                            values.put("EmployeeName", object.getString("EmployeeName"));
                            values.put("PostingOffice", object.getString("PostingOffice"));
                            values.put("eHRMSCode", object.getString("eHRMSCode"));
                            values.put("establishmentOffice", object.getString("establishmentOffice"));

                            writableDb2.insert("EmpBasInfo", null, values);
                            values.clear();
                        }

                        //Employee Orders
                        JSONArray jsonArray2 = jsonObject.getJSONArray("EmpOrders");
                        // Deleting Orders
                        writableDb2.delete("tbl_orders",null,null);
                        for (int i = 0; i < jsonArray2.length(); i++) {

                            JSONObject object = jsonArray2.getJSONObject(i);
                            ContentValues values = new ContentValues();
                            values.put("DeptId", object.getString("DeptId"));
                            values.put("docid", object.getString("docid"));
                            values.put("docname", object.getString("docname"));
                            values.put("docType", object.getString("docType"));
                            values.put("empcd", object.getString("empcd"));
                            values.put("StateId", object.getString("StateId"));

                            writableDb2.insert("tbl_orders", null, values);
                            values.clear();
                        }

                        //Employee Pending Tasks
                        JSONArray jsonArray3= jsonObject.getJSONArray("PendingTask");
                        // Deleting PendingTask
                        writableDb2.delete("tbl_pendingtask",null,null);
                        for (int i = 0; i < jsonArray3.length(); i++) {

                            JSONObject object = jsonArray3.getJSONObject(i);
                            ContentValues values = new ContentValues();
                            values.put("ServiceName", object.getString("ServiceName"));
                            values.put("CountValue", object.getString("CountValue"));
                            writableDb2.insert("tbl_pendingtask", null, values);
                            values.clear();
                        }

                        //Employee Alert Approvals
                        JSONArray jsonArray4= jsonObject.getJSONArray("AlertApproval");
                        // Deleting AlertApproval
                        writableDb2.delete("tbl_alertapprovals",null,null);
                        // k runs one ahead of i, so the first alert is stored as "1.  text" and
                        // the second as "2.  text", with the number written into both language
                        // columns.
                        for (int i = 0,k=1; i < jsonArray4.length(); i++,k++) {

                            JSONObject object = jsonArray4.getJSONObject(i);
                            ContentValues values = new ContentValues();
                            values.put("StateId", object.getString("StateId"));
                            values.put("DeptId", object.getString("DeptId"));
                            values.put("empcd", object.getString("empcd"));
                            values.put("UniqueId", object.getString("UniqueId"));
                            values.put("AlertsString", k + ".  " + object.getString("AlertsString"));
                            values.put("AlertsStringLocal", k + ".  " + object.getString("AlertsStringLocal"));
                            values.put("AlertsDate", object.getString("AlertsDate"));

                            writableDb2.insert("tbl_alertapprovals", null, values);
                            values.clear();
                        }
                        // set the transaction as successful.
                        writableDb2.setTransactionSuccessful();

                        // Ending after setTransactionSuccessful commits every delete and insert of
                        // the four tables together.
                        writableDb2.endTransaction();
                        return "true";
                    } catch (SQLiteConstraintException sce) {
                        writableDb2.endTransaction();
                        return "Error: " + sce.getMessage();
                    }


                }else {
                    return getLocalizedString("msg_error_service_connection");
                }

            }
            catch (Exception e) {
                if (writableDb2.inTransaction()) {
                    writableDb2.endTransaction();
                }
                return "Error " + e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            // Both branches open the welcome screen, so the chain ends there whether or not the
            // shared message equals "success"; the result string from doInBackground is not
            // consulted.
            if ("success".equals(HomeActivity.this.message)) {
                openWelcome();
            }else
            {
                openWelcome();
            }



        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing ...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

    }
    /**
     * Second link of the chain: reads designation and name from the local user table, posts an
     * encrypted request for the salary breakdown, stores each salary line in service_data under
     * group id 100, then starts LanguageSyncTask.
     */
    public  class SalaryFetchTask extends AsyncTask<Void, Void, String> {

        private ProgressDialog progressDialog = new ProgressDialog(HomeActivity.this);

        @Override
        protected String doInBackground(Void... params) {
            String [] projection = {"designation", "name"};
            String order = null;
            Cursor c = readableDb2.query("user", projection, null, null, null, null, order);

            // Only the first user row is used; with no row the two fields keep their earlier
            // values.
            if(c.moveToFirst())
            {
                designation = c.getString(c.getColumnIndex("designation"));
                userName = c.getString(c.getColumnIndex("name"));
            }
            try{

                URL url = new URL(getResources().getString(R.string.esalaryhp));
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setDoOutput(true);
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/json");
                // connect is called before the body is written, and the output stream is then
                // opened on the already connected request.
                con.connect();


                JSONObject obj = new JSONObject();

                // The location code is the first three characters of the stored name, so "ABC0123"
                // gives "ABC"; a null or shorter name throws, and the outer catch turns that into
                // an error string.
                String locationCode = userName.substring(0,3);
                // Five fields are joined by "|" in a fixed order (two fixed texts, designation,
                // location code, yearText) and passed through the inherited encrypt before going
                // into the JSON body as Parameter.
                obj.put("Parameter",encrypt("YOUR_API_KEY" + "|" + "YOUR_API_SECRET" + "|" + designation + "|" + locationCode + "|" + yearText));

                DataOutputStream printout = new DataOutputStream(con.getOutputStream());
                printout.writeBytes(obj.toString());
                printout.flush();
                printout.close();

                // Each line is rejoined with a newline; the JSON parser ignores the extra
                // whitespace.
                BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null)
                {
                    sb.append(line).append("\n");
                }
                String output = sb.toString();
                JSONObject jsonObject = new JSONObject(output);
                JSONObject message = jsonObject.getJSONObject("message");

                // Each pass reads the same two keys, so afterwards status and the shared message
                // hold the values of "status" and "messages"; an empty object skips the loop and
                // leaves both as they were.
                for (int k = 0; k < message.length(); k++)
                {
                    status = message.getString("status");
                    HomeActivity.this.message = message.getString("messages");
                }
                // A status of "false" returns the server's message and leaves the database
                // untouched.
                if(status.equals("false")) {
                    return HomeActivity.this.message;

                }else

                {
                    try {
                        // Set the start tag for SQLite
                        writableDb2.beginTransaction();

                        JSONArray jsonArray = jsonObject.getJSONArray("user");

                        // Salary rows take ids 10000, 10002, 10004 and so on, above the ids 1, 2,
                        // 3 that ServiceRefreshTask assigns to service records.
                        int key = 10000;
                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject object = jsonArray.getJSONObject(i);
                            ContentValues values = new ContentValues();
                            values.put("id", key);
                            // The group name embeds the month text from the response, which the
                            // delete below compares with monthName.
                            values.put("gname", "Salary for " + object.getString("current_month"));
                            values.put("gid", "100");
                            values.put("label", object.getString("header_desc"));
                            values.put("title", object.getString("amount"));
                            values.put("other", "");

                            writableDb2.insert("service_data", null, values);
                            values.clear();
                            // ids advance by two per salary row
                            key += 2;
                        }
                        // After inserting, every group-100 row whose name is not "Salary for "
                        // plus monthName is removed, including fresh rows for another month: with
                        // monthName "X", rows named "Salary for X" stay and "Salary for Y" go.
                        String selection = "gname != ? and gid = '100'";
                        writableDb2.delete("service_data",selection,new String[]{"Salary for " + monthName});
                        // set the transaction as successful.
                        writableDb2.setTransactionSuccessful();

                        writableDb2.endTransaction();
                        return "success";
                    } catch (SQLiteConstraintException sce) {
                        writableDb2.endTransaction();
                        return "Error: " + sce.getMessage();
                    }
                }
            }catch (Exception e){
                if (writableDb2.inTransaction()) {
                    writableDb2.endTransaction();
                }
                return "Error Message "+ e.getMessage();
            }
        }

        /**
         * The next link starts whatever doInBackground returned.
         */
        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            new LanguageSyncTask().execute();
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing ...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        /**
         * Third link: replaces the languagerqt table read by getLocalizedString and
         * getMultipleResourceValues, then starts EmployeeSyncTask; it is nested in SalaryFetchTask
         * but uses the activity's fields and databases.
         */
        @SuppressLint("StaticFieldLeak")
        class LanguageSyncTask extends AsyncTask<Void, Void, String> {

            private ProgressDialog progressDialog = new ProgressDialog(HomeActivity.this);

            @Override
            protected String doInBackground(Void... voids) {
                try {
                    String url;
                    // Only the state id is sent, so every localized string for the state arrives
                    // in one response.
                    url =getResources().getString(R.string.languageUrl) + "StateId=" + getStateName();

                    responseBody = fetchUrl(url);
                    if (responseCode == 200)
                    {


                        JSONObject jsonObject = new JSONObject(responseBody);

                        // Set the start tag for SQLite
                        writableDb2.beginTransaction();
                        JSONArray jsonArray = jsonObject.getJSONArray("languagerqt");
                        // A missing field in any entry throws, and the outer catch ends the
                        // transaction uncommitted, which restores the deleted strings.
                        writableDb2.delete("languagerqt", null, null);
                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject object = jsonArray.getJSONObject(i);
                            ContentValues values = new ContentValues();

                            values.put("StateId", object.getString("StateId"));
                            values.put("MultipleResourceKey", object.getString("MultipleResourceKey"));
                            values.put("ResourceKey", object.getString("ResourceKey"));
                            values.put("ResourceValue", object.getString("ResourceValue"));
                            values.put("LocalResourceValue", object.getString("LocalResourceValue"));
                            // Sequence is stored as the JSON string; lookups cast it to integer to
                            // order rows.
                            values.put("Sequence", object.getString("Sequence"));
                            writableDb2.insert("languagerqt", null, values);
                            values.clear();
                        }
                        // set the transaction as successful.
                        writableDb2.setTransactionSuccessful();
                        writableDb2.endTransaction();
                        return "success";

                    }
                    else {
                        // On a non-200 status the error text is itself looked up in the existing
                        // languagerqt rows, which this task has not changed.
                        return getLocalizedString("msg_error_service_connection");
                    }

                }
                catch (Exception e) {
                    if (writableDb2.inTransaction()) {
                        writableDb2.endTransaction();
                    }
                    return "Error Message "+e.getMessage();

                }
            }

            @Override
            protected void onPostExecute(String result) {

                // cancel also dismisses the dialog before the last link starts.
                progressDialog.cancel();
                new EmployeeSyncTask().execute();
            }

            @Override
            protected void onPreExecute() {
                progressDialog.setMessage("Processing ...");
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }
        }

    }
    /**
     * First link of the chain: downloads the employee's service book, replaces service_data and
     * the last_update stamp in one transaction, then starts SalaryFetchTask.
     */
    public class ServiceRefreshTask extends AsyncTask<Void, Void, String> {

        private ProgressDialog progressDialog = new ProgressDialog(HomeActivity.this);

        @Override
        protected String doInBackground(Void... voids) {
            try {

                //Setting up Parameters
                String url =getResources().getString(R.string.webUrlservicebook) + "StateId=" + URLEncoder.encode(encodeBase64(getStateName()), "UTF-8") + "&empcd=" + URLEncoder.encode(encodeBase64(getEmployeeCode()), "UTF-8") + "&PwdTemp=" + URLEncoder.encode(encodeBase64(getPassword()), "UTF-8");
                // The URL built above Base64-encodes the state id, employee code and password and
                // then URL-encodes each result, because Base64 output can hold "+", "/" and "=",
                // which have meaning in a query string; responseCode is not checked here, so a
                // body that is not JSON throws into the catch.
                responseBody = fetchUrl(url);
                JSONObject jsonObject = new JSONObject(responseBody);

                JSONArray jsonArray = jsonObject.getJSONArray("messages");
                // Each entry overwrites status and message, so the last entry in the array decides
                // the outcome.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    status = object.getString("estatus");
                    message = object.getString("messages");
                }
                // Status "0" returns the server message before any transaction opens, so
                // service_data keeps its earlier rows.
                if(status.equals("0")) {
                    return message;

                }else {
                    // Set the start tag for SQLite
                    writableDb2.beginTransaction();
                    JSONArray jsonArray2 = jsonObject.getJSONArray("records");

                    //Clear data from table for refreshing values
                    writableDb2.delete("service_data", null, null);
                    // Ids restart at 1 and rise by one per record, so n records take ids 1 to n.
                    int key = 1;
                    for (int i = 0; i < jsonArray2.length(); i++, key++) {

                        JSONObject object = jsonArray2.getJSONObject(i);
                        ContentValues values = new ContentValues();
                        values.put("id", key);
                        values.put("gname", object.getString("gname"));
                        values.put("gid", object.getString("gid"));
                        values.put("label", object.getString("label"));
                        values.put("title", object.getString("title"));
                        values.put("other", object.getString("other"));

                        writableDb2.insert("service_data", null, values);
                        values.clear();
                    }
                    //update last modified
                    writableDb2.delete("last_update", null, null);
                    // last_update holds a single row with id 1, rewritten in the same transaction
                    // so the stamp commits only together with the records.
                    ContentValues values = new ContentValues();
                    values.put("id", "1");
                    values.put("last_update", getLastUpdatedText());
                    writableDb2.insert("last_update", null, values);
                    // set the transaction as successful.
                    writableDb2.setTransactionSuccessful();
                    writableDb2.endTransaction();
                    return "success";
                }
            }
            catch (Exception e) {
                // Any exception after beginTransaction ends it without the success mark, rolling
                // back both the clearing of service_data and the new rows.
                if (writableDb2.inTransaction()) {
                    writableDb2.endTransaction();
                }
                return "Error Message "+e.getMessage();

            }
        }

        @Override
        protected void onPostExecute(String s) {
            progressDialog.dismiss();
            // The salary fetch starts whether the refresh succeeded, failed or returned a server
            // message.
            new SalaryFetchTask().execute();
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Refreshing ...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

    }

}
