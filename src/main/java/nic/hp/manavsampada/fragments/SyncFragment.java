/*
 * Refreshes several local SQLite caches from the server through a chain of four AsyncTasks. When
 * the view is created and the device is connected, ServiceBookSyncTask runs first. Its
 * onPostExecute starts SalarySyncTask, then LanguageSyncTask follows, then EmployeeInfoSyncTask.
 * Each step starts the next whatever the previous one returned, and the last step opens
 * WelcomeActivity. Every task writes through the shared writableDb and the BaseFragment fields
 * responseBody, responseCode, lastStatus and lastResult, so only the chaining keeps them from
 * running at the same time. Each table is refreshed by deleting all rows and inserting the new
 * ones in one transaction. An exception ends that transaction without success, so the previous
 * rows survive.
 */
package nic.hp.manavsampada.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import nic.hp.manavsampada.R;
import nic.hp.manavsampada.WelcomeActivity;
import nic.hp.manavsampada.db.ManavSampadaDbHelper;
import nic.hp.manavsampada.utils.ConnectionDetector;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncFragment extends BaseFragment {
    protected View rootView;

    @SuppressLint("StaticFieldLeak")
    class LanguageSyncTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog progressDialog = new ProgressDialog(getActivity());


        @Override
        protected String doInBackground(Void... voids) {

            try {
                /*
                 *fetching and caching state language
                */

                String resource = getResources().getString(R.string.languageUrl) + "StateId=" + getStateNameRaw();
                // The state id is appended raw, without Base64 or URL encoding, unlike in
                // ServiceBookSyncTask.
                responseBody = httpGet(resource);
                // A non-200 reply leaves "languagerqt" untouched, yet the method still returns
                // "success".
                if (responseCode == 200) {
                    JSONObject json = new JSONObject(responseBody);
                    writableDb.beginTransaction();
                    JSONArray array = json.getJSONArray("languagerqt");

                    // Delete-then-insert inside the open transaction means a bad entry part-way
                    // through rolls back to the old strings instead of leaving a partial set.
                    writableDb.delete("languagerqt", null, null);
                    for (int i = 0; i < array.length(); ++i) {
                        JSONObject j = array.getJSONObject(i);
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("StateId", j.getString("StateId"));
                        contentValues.put("MultipleResourceKey", j.getString("MultipleResourceKey"));
                        contentValues.put("ResourceKey", j.getString("ResourceKey"));
                        contentValues.put("ResourceValue", j.getString("ResourceValue"));
                        contentValues.put("LocalResourceValue", j.getString("LocalResourceValue"));
                        contentValues.put("Sequence", j.getString("Sequence"));
                        writableDb.insert("languagerqt", null, contentValues);
                        contentValues.clear();
                    }
                    writableDb.setTransactionSuccessful();
                    writableDb.endTransaction();
                }
                return "success";
            } catch (Exception e) {
                if (writableDb.inTransaction())
                    writableDb.endTransaction();
                return "Error Message " + e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String responseData) {
            progressDialog.cancel();
            // The result string is ignored. The chain always moves on to the employee-info step.
            new EmployeeInfoSyncTask().execute();

        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing ...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }


    @SuppressLint("StaticFieldLeak")
    protected class EmployeeInfoSyncTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog progressDialog = new ProgressDialog(getActivity());

        @Override
        protected String doInBackground(Void... voids) {
            try {

                String resource = getResources().getString(R.string.EmpBasicInfo) + "StateId=" + getStateNameRaw() +
                        "&Empcd=" + getEmployeeCodeRaw().trim() + "&Deptid=" + getDepartmentRaw();
                String content = httpGet(resource);
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    JSONObject responseData = new JSONObject(content);
                    try {
                        // All four tables share one transaction. A missing array or key in any
                        // section throws a JSONException, which the outer catch handles by ending
                        // the transaction unsuccessfully, so none of the four tables change.
                        writableDb.beginTransaction();
                        JSONArray employeeInfos = responseData.getJSONArray("EmpBasInfo");
                        writableDb.delete("EmpBasInfo", null, null);
                        for (int j = 0; j < employeeInfos.length(); ++j) {
                            JSONObject r = employeeInfos.getJSONObject(j);
                            ContentValues contentValues = new ContentValues();

                            contentValues.put("DOB", r.getString("DOB"));
                            contentValues.put("Designation", r.getString("Designation"));
                            contentValues.put("EmployeeName", r.getString("EmployeeName"));
                            contentValues.put("PostingOffice", r.getString("PostingOffice"));
                            contentValues.put("eHRMSCode", r.getString("eHRMSCode"));
                            contentValues.put("establishmentOffice", r.getString("establishmentOffice"));

                            writableDb.insert("EmpBasInfo", null, contentValues);
                            contentValues.clear();
                        }

                        JSONArray orders = responseData.getJSONArray("EmpOrders");
                        writableDb.delete("tbl_orders", null, null);
                        for (int j = 0; j < orders.length(); ++j) {
                            JSONObject r = orders.getJSONObject(j);
                            ContentValues contentValues = new ContentValues();

                            contentValues.put("DeptId", r.getString("DeptId"));
                            contentValues.put("docid", r.getString("docid"));
                            contentValues.put("docname", r.getString("docname"));
                            contentValues.put("docType", r.getString("docType"));
                            contentValues.put("empcd", r.getString("empcd"));
                            contentValues.put("StateId", r.getString("StateId"));
                            writableDb.insert("tbl_orders", null, contentValues);
                            contentValues.clear();
                        }


                        JSONArray pendingTask = responseData.getJSONArray("PendingTask");
                        writableDb.delete("tbl_pendingtask", null, null);
                        for (int i = 0; i < pendingTask.length(); ++i) {
                            JSONObject r = pendingTask.getJSONObject(i);
                            ContentValues contentValues = new ContentValues();

                            contentValues.put("ServiceName", r.getString("ServiceName"));
                            contentValues.put("CountValue", r.getString("CountValue"));
                            writableDb.insert("tbl_pendingtask", null, contentValues);
                            contentValues.clear();
                        }

                        JSONArray alertArray = responseData.getJSONArray("AlertApproval");
                        writableDb.delete("tbl_alertapprovals", null, null);
                        // Alerts are numbered as they are stored. For example, the second alert
                        // "Leave pending" is saved as "2.  Leave pending", and its local-language
                        // text gets the same prefix.
                        int count = 1;
                        for (int i = 0; i < alertArray.length(); ++i) {
                            JSONObject r = alertArray.getJSONObject(i);
                            ContentValues contentValues = new ContentValues();

                            contentValues.put("StateId", r.getString("StateId"));
                            contentValues.put("DeptId", r.getString("DeptId"));
                            contentValues.put("empcd", r.getString("empcd"));
                            contentValues.put("UniqueId", r.getString("UniqueId"));
                            contentValues.put("AlertsString", String.valueOf(count) + ".  " + r.getString("AlertsString"));
                            contentValues.put("AlertsStringLocal", String.valueOf(count) + ".  " + r.getString("AlertsStringLocal"));
                            contentValues.put("AlertsDate", r.getString("AlertsDate"));
                            writableDb.insert("tbl_alertapprovals", null, contentValues);
                            contentValues.clear();
                            ++count;

                        }
                        writableDb.setTransactionSuccessful();
                        writableDb.endTransaction();
                        return "true";
                    } catch (SQLiteConstraintException e) {
                        writableDb.endTransaction();
                        return "Error: " + e.getMessage();
                    }
                } else {
                    // A non-200 reply returns the localized service-error text without opening a
                    // transaction.
                    return getResourceValue("msg_error_service_connection");
                }
            } catch (Exception e) {
                if (writableDb.inTransaction()) {
                    writableDb.endTransaction();
                }
                return "Error " + e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String responseData) {
            progressDialog.dismiss();
            Intent intent;
            // Both branches build the same intent, so WelcomeActivity opens at displayPosition "0"
            // whatever happened. The result string is not shown.
            if (lastResult.equals("success"))
                intent = new Intent(getActivity(), WelcomeActivity.class);
            else
                intent = new Intent(getActivity(), WelcomeActivity.class);

            intent.putExtra("displayPosition", "0");
            startActivity(intent);

        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing ...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }


    /**
     * First step of the chain. It reloads the service-book rows into "service_data" and records
     * the refresh time in "last_update".
     */
    public class ServiceBookSyncTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog progressDialog = new ProgressDialog(getActivity());

        @Override
        protected String doInBackground(Void... voids) {

            try {

                // State, employee code and password are each Base64-encoded and then URL-encoded,
                // because Base64 can produce '+', '/' and '='.
                String resource = getResources().getString(R.string.webUrlservicebook) + "StateId=" +
                        URLEncoder.encode((encodeBase64(getStateNameRaw())), "UTF-8");
                resource += "&empcd=" + URLEncoder.encode((encodeBase64(getEmployeeCodeRaw())), "UTF-8");
                resource += "&PwdTemp=" + URLEncoder.encode((encodeBase64(getPassword())), "UTF-8");
                // responseCode is not checked here. A body that is not JSON throws in the next
                // line and is returned as an error string.
                responseBody = httpGet(resource);
                JSONObject json = new JSONObject(responseBody);
                JSONArray messages = json.getJSONArray("messages");
                // If "messages" holds several entries, the last one sets lastStatus and
                // lastResult.
                for (int i = 0; i < messages.length(); ++i) {
                    JSONObject j = messages.getJSONObject(i);
                    lastStatus = j.getString("estatus");
                    lastResult = j.getString("messages");
                }
                // An "estatus" of "0" returns the server message before any table is touched.
                if (lastStatus.equals("0")) {
                    return lastResult;
                }
                writableDb.beginTransaction();

                JSONArray array = json.getJSONArray("records");
                writableDb.delete("service_data", null, null);
                // Service-book rows get ids counting up from 1. SalarySyncTask later adds its rows
                // from 10000 upward, so the two sets keep apart as long as fewer than 9999
                // service-book rows arrive.
                int index = 1;
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject j = array.getJSONObject(i);
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("id", index);
                    contentValues.put("gname", j.getString("gname"));
                    contentValues.put("gid", j.getString("gid"));
                    contentValues.put("label", j.getString("label"));
                    contentValues.put("title", j.getString("title"));
                    contentValues.put("other", j.getString("other"));
                    writableDb.insert("service_data", null, contentValues);
                    contentValues.clear();
                    ++index;
                }

                // "last_update" is kept as a single row with id "1". It is rewritten in the same
                // transaction as "service_data", so the timestamp changes only when the rows do.
                writableDb.delete("last_update", null, null);
                ContentValues updateValues = new ContentValues();
                updateValues.put("id", "1");
                updateValues.put("last_update", getLastUpdateText());
                writableDb.insert("last_update", null, updateValues);
                writableDb.setTransactionSuccessful();
                writableDb.endTransaction();
                return "success";
            } catch (Exception e) {
                if (writableDb.inTransaction())
                    writableDb.endTransaction();
                return "Error Message " + e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String responseData) {
            progressDialog.dismiss();

            // The salary step always follows, even after an error, so it runs against whatever
            // "service_data" now holds.
            new SalarySyncTask().execute();

        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Refreshing ...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }


    /**
     * Second step of the chain. It posts a JSON request to the salary service and adds that
     * month's salary lines to "service_data" as rows with gid "100".
     */
    public class SalarySyncTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog progressDialog = new ProgressDialog(getActivity());

        @Override
        protected String doInBackground(Void... voids) {

            String[] cols = {"designation", "name"};
            Cursor cursor = readableDb.query("user", cols, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                // The value sent as salaryCode is read from the "designation" column. The full
                // name is read so that its first three characters can be sent.
                salaryCode = cursor.getString(cursor.getColumnIndex("designation"));
                employeeFullName = cursor.getString(cursor.getColumnIndex("name"));
            }

            try {

                Calendar calendar = Calendar.getInstance();
                // The reference date is shifted 84 days (12 weeks) back and then one more calendar
                // month back. Its year goes into the request, and its full English month name
                // selects which salary rows survive below.
                calendar.add(Calendar.DAY_OF_YEAR, -84);
                calendar.add(Calendar.MONTH, -1);
                int year = calendar.get(Calendar.YEAR);//to get the year
                yearText = String.valueOf(year);
                SimpleDateFormat simpleDateformat = new SimpleDateFormat("MMMM", Locale.ENGLISH); // the full month name, January for example
                monthName = simpleDateformat.format(calendar.getTime());
                URL url = new URL(getResources().getString(R.string.esalaryhp));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.connect();

                JSONObject params = new JSONObject();
                // A name shorter than three characters throws StringIndexOutOfBoundsException
                // here, which the outer catch returns as an error string.
                String namePrefix = employeeFullName.substring(0, 3);

                // The request is one pipe-separated string: two fixed leading fields, then
                // salaryCode, the name prefix and the year. It is passed through encrypt and sent
                // as the single JSON field "Parameter".
                params.put("Parameter", encrypt("CLIENT_ID_PLACEHOLDER" + "|CLIENT_SECRET_PLACEHOLDER|" + salaryCode + "|" +
                        namePrefix + "|" + yearText));

                DataOutputStream output = new DataOutputStream(conn.getOutputStream());

                output.writeBytes(params.toString());

                output.flush();
                output.close();
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                for (String line; (line = reader.readLine()) != null; ) {
                    sb.append(line + "\n");
                }

                JSONObject jsonObject = new JSONObject(sb.toString());
                JSONObject message = jsonObject.getJSONObject("message");

                // The loop reads the same two keys on every pass, so the stored values are simply
                // those of the "message" object.
                for (int i = 0; i < message.length(); ++i) {
                    lastStatus = message.getString("status");
                    lastResult = message.getString("messages");
                }
                // Only the string "false" stops here. Any other status goes on to write rows.
                if (lastStatus.equals("false"))
                    return lastResult;


                try {
                    writableDb.beginTransaction();
                    JSONArray jsonArray = jsonObject.getJSONArray("user");
                    // Ids start at 10000 and rise by two per line. For example, three salary lines
                    // get 10000, 10002 and 10004.
                    int index = 10000;
                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject j = jsonArray.getJSONObject(i);

                        ContentValues contentValues = new ContentValues();
                        contentValues.put("id", index);
                        // Each line's group name embeds the month the server reports, which the
                        // delete below compares against the computed monthName.
                        contentValues.put("gname", "Salary for " + j.getString("current_month"));
                        contentValues.put("gid", "100");
                        contentValues.put("label", j.getString("header_desc"));
                        contentValues.put("title", j.getString("amount"));
                        contentValues.put("other", "");
                        writableDb.insert("service_data", null, contentValues);
                        contentValues.clear();

                        ++index;
                        ++index;
                    }
                    // Salary rows (gid '100') whose group name is not "Salary for <monthName>" are
                    // removed, including rows just inserted for another month. ServiceBookSyncTask
                    // has already cleared "service_data", so this mostly filters the fresh insert.
                    String whereClause = "gname !='Salary for " + monthName + "' and gid = '100'";
                    writableDb.delete("service_data", whereClause, null);

                    writableDb.setTransactionSuccessful();
                    writableDb.endTransaction();
                    return "success";
                } catch (SQLiteConstraintException e) {
                    writableDb.endTransaction();
                    return "Error: " + e.getMessage();
                }
            } catch (Exception e) {
                if (writableDb.inTransaction()) {
                    writableDb.endTransaction();
                }
                return "Error Message " + e.getMessage();
            }

        }

        @Override
        protected void onPostExecute(String responseData) {
            progressDialog.dismiss();
            // The language step follows whatever this task returned.
            new LanguageSyncTask().execute();

        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing ...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        connectivity = new ConnectionDetector(getActivity());
        dbHelper = new ManavSampadaDbHelper(getActivity());
        readableDb = dbHelper.getReadableDatabase();
        writableDb = dbHelper.getWritableDatabase();


        // Offline, no task starts and none of the cached tables change.
        if (connectivity.isConnected())
            new ServiceBookSyncTask().execute();

        else
            showNoInternetDialog();
        return rootView;
    }

}
