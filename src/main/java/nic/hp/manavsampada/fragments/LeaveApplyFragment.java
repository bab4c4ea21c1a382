/*
 * Builds a leave application form that reads cached data from a local SQLite database and talks to
 * web services for leave types, holiday counts, leave balances and the submission itself.
 * onCreateView opens the databases, loads the user header, starts the leave type and leave balance
 * background tasks, and wires up the date pickers, half-day checkbox and submit button. Each
 * network task runs off the main thread, replaces one local table inside a transaction, and then
 * refreshes views from that table in onPostExecute. The day count in daysInput is recalculated
 * whenever a date or leave type changes. For multi-day casual leave, that count drops Sundays and
 * the holidays that HolidayLoadTask stored. Submitting stores a local copy of the form, then sends
 * each value through encodeBase64 in a query string and records the server's echoed row.
 */
package nic.hp.manavsampada.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nic.hp.manavsampada.R;
import nic.hp.manavsampada.WelcomeActivity;
import nic.hp.manavsampada.network.ConnectionDetector;
import nic.hp.manavsampada.db.ManavSampadaDbHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SimpleDateFormat is built without a locale throughout, and "Range" covers getColumnIndex results
 * going straight into cursor getters, where lint would flag a possible -1.
 */
@SuppressLint({"SimpleDateFormat", "Range"})


public class LeaveApplyFragment extends BaseFragment {

    protected View rootView;
    protected EditText fromDateInput, toDateInput, addressInput, reasonInput;
    String startDate, endDate, selectedFromDate, selectedToDate;
    protected String defaultDate;
    protected EditText daysInput;
    // This is added to baseDays when the half-day box is ticked, so a single half day shows as
    // 0.5.
    float halfDayValue = 0.5F;
    // This is the base for the half-day checkbox arithmetic. While it holds its initial 0, ticking
    // shows 0.5 and unticking shows 1.0.
    double baseDays = 0;
    // startDayHalf holds "Y" or "N" and is sent as the StartDayHalf parameter. holidayCount and
    // holidayText hold the first TotalHolidays value read from EmpHolidays.
    String stateName, employeeCode, designation, userCode, holidayText, holidayCount, employeeName, startDayHalf = "N", displayText;
    String[] leaveTypes;                     // leave type text array
    // These two lists are appended in the same order by loadLeaveTypes. Spinner position i
    // therefore maps to leaveTypeIds.get(i).
    ArrayList<String> leaveTypeNames = new ArrayList<>();     // leave type text arraylist
    ArrayList<String> leaveTypeIds = new ArrayList<>();       // leave type id arraylist
    protected Spinner leaveTypeSpinner;
    ArrayAdapter<String> leaveTypeAdapter;
    protected String leaveTypeId;
    protected Button submitButton;
    protected CheckBox halfDayCheckBox;
    TextView summaryView;
    // These hold the last date chosen in each picker as dd-MM-yyyy. They start empty until a
    // picker is used.
    protected String pickedFromDate = "";
    protected String pickedToDate = "";

    @SuppressLint("SetTextI18n")
    private void updateSummary() {
        summaryView.setText(getLeaveBalanceType1() + System.getProperty("line.separator") + getLeaveBalanceType2() + System.getProperty("line.separator") + getLeaveBalanceType3() + System.getProperty("line.separator") + getLeaveBalanceType5());
    }

    // date selection from date picker
    private DatePickerDialog.OnDateSetListener fromDateListener = new DatePickerDialog.OnDateSetListener() {
        // on date set
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            String fYear = String.valueOf(year);
            String fMonth = String.valueOf(monthOfYear + 1);
            // monthOfYear is zero-based, so values below 9 are months 1 to 9 and need a leading
            // zero. For example, 8 becomes "09", while 9 becomes "10" unchanged.
            fMonth = (monthOfYear < 9) ? "0" + fMonth : fMonth;
            String fDay = String.valueOf(dayOfMonth);
            // The day is padded the same way, so 5 becomes "05" and the string always matches the
            // dd-MM-yyyy parser below.
            fDay = (dayOfMonth < 10) ? "0" + fDay : fDay;
            pickedFromDate = fDay + "-" + fMonth + "-" + fYear;
            fromDateInput.setText(pickedFromDate);
            // A new start date also resets the end date to the same day, so the range becomes a
            // single day and the count below shows 1.
            toDateInput.setText(pickedFromDate);


            String start_dt = fromDateInput.getText().toString();
            String end_dt = toDateInput.getText().toString();
            SimpleDateFormat dates = new SimpleDateFormat("dd-MM-yyyy");

            // These default to now, so if parsing fails both dates are equal and the count falls
            // back to 1.
            Date startDate = new Date();
            Date endDate = new Date();
            try {
                startDate = dates.parse(start_dt);
                endDate = dates.parse(end_dt);

            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The difference in milliseconds is divided by 86,400,000 (ms per day) with integer
            // truncation. An end one day after the start gives -86,400,000, so days is -1.
            long different = startDate.getTime() - endDate.getTime();
            long days = different / (24 * 60 * 60 * 1000);

            // The sign is flipped because the subtraction is start minus end. Continuing the
            // example, -1 becomes 1.
            if (days <= 0) {
                days = -1 * days;
            }

            // One is added so both ends count: a one-day gap shows 2, and the same day shows 1.
            daysInput.setText(String.valueOf(days + 1));


        }
    };
    // Handles a picked end date: it stores the date, refreshes the holiday table for the new
    // range, and recalculates the plain day count with the same arithmetic as the start-date
    // listener.
    private DatePickerDialog.OnDateSetListener toDateListener = new DatePickerDialog.OnDateSetListener() {
        // on date set
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            String tYear = String.valueOf(year);
            String tMonth = String.valueOf(monthOfYear + 1);
            // This is the same zero-padding as the start-date listener, so monthOfYear 0 becomes
            // "01".
            tMonth = (monthOfYear < 9) ? "0" + tMonth : tMonth;
            String tDay = String.valueOf(dayOfMonth);
            tDay = (dayOfMonth < 10) ? "0" + tDay : tDay;
            pickedToDate = tDay + "-" + tMonth + "-" + tYear;
            toDateInput.setText(pickedToDate);
            // HolidayLoadTask reads both date fields in its onPreExecute, so the end date must
            // already be in toDateInput before the task starts. The holiday rows arrive later, and
            // they are only read when a leave type is next selected.
            if (connectivity.isConnected()) {
                new HolidayLoadTask().execute();
            } else {
                showNoInternetDialog();
            }


            String start_dt = fromDateInput.getText().toString();
            String end_dt = toDateInput.getText().toString();
            SimpleDateFormat dates = new SimpleDateFormat("dd-MM-yyyy");

            Date startDate = new Date();
            Date endDate1 = new Date();
            try {
                startDate = dates.parse(start_dt);
                endDate1 = dates.parse(end_dt);

            } catch (ParseException e) {
                e.printStackTrace();
            }
            long different = startDate.getTime() - endDate1.getTime();
            long days = different / (24 * 60 * 60 * 1000);

            if (days <= 0) {
                days = -1 * days;
            }

            // This simple count ignores Sundays and holidays; the leave type listener replaces it
            // for multi-day casual leave.
            daysInput.setText(String.valueOf(days + 1));
        }
    };

    // check if the form inputs are valid
    private boolean validateForm() {

        // if from date is not valid then show toast notification to enter from date
        if (!isValidDate(fromDateInput.getText().toString())) {
            fromDateInput.setError("Invalid Date");
            Toast.makeText(getActivity(), "Please Enter Correct Date", Toast.LENGTH_LONG).show();
            return false;

        }

        // if to date is not valid then show toast notification to enter to date
        else if (!isValidDate(toDateInput.getText().toString())) {
            toDateInput.setError("Invalid Date");
            Toast.makeText(getActivity(), "Please Enter Correct Date", Toast.LENGTH_LONG).show();
            return false;
        }

        // if leave type is not selected then show toast notification to select leave type
        else if (leaveTypeSpinner.getSelectedItemPosition() < 0) {
            // getSelectedItemPosition returns a negative value when nothing is selected, for
            // example while the adapter is still empty before the leave type task finishes.
            Toast.makeText(getActivity(), "Please Select Leave Type", Toast.LENGTH_LONG).show();
            return false;
        }

        // if reason is empty then show toast notification to enter reason
        else if (reasonInput.getText().toString().length() == 0) {
            reasonInput.setError("Enter Reason");
            Toast.makeText(getActivity(), "Please Enter Reason", Toast.LENGTH_LONG).show();
            return false;
        }

        // if address is empty then show toast notification to enter address

        else if (addressInput.getText().toString().length() == 0) {
            addressInput.setError("Enter Address");
            Toast.makeText(getActivity(), "Please Enter Address", Toast.LENGTH_LONG).show();
            return false;
        }

        // else return true which indicates the form is ok
        else
            return true;
    }

    // Reads every row of the local leavelist table and appends names and ids in matching order to
    // the two lists. It then returns the names as an array for the spinner adapter, which is empty
    // if the table has no rows.
    private String[] loadLeaveTypes() {
        String[] projections = {"LeaveTypeID", "LeaveTypeName"};
        Cursor cursor = readableDb.query("leavelist", projections, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                String leavetitle = cursor.getString(cursor.getColumnIndex("LeaveTypeName"));
                String leaveid = cursor.getString(cursor.getColumnIndex("LeaveTypeID"));
                leaveTypeNames.add(leavetitle);
                leaveTypeIds.add(leaveid);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        // toArray fills the presized array with the names in list order, which keeps them aligned
        // with leaveTypeIds.
        String[] stockArr = new String[leaveTypeNames.size()];
        stockArr = leaveTypeNames.toArray(stockArr);
        return stockArr;
    }

    // Accepts dd-MM-yyyy text with optional leading zeros: day 1 to 31, month 1 to 12, year 1900
    // to 2099. For example, "5-3-2019" and "05-03-2019" both match, while a slash-separated date
    // or a year starting 21 does not.
    private boolean isValidDate(final String date) {

        String DATE_PATTERN = "(0?[1-9]|[12][0-9]|3[01])-(0?[1-9]|1[012])-((19|20)\\d\\d)";

        Pattern pattern;
        Matcher matcher;

        // matches() requires the whole string to fit the pattern, so trailing text after the year
        // fails.
        pattern = Pattern.compile(DATE_PATTERN);
        matcher = pattern.matcher(date);
        return matcher.matches();
    }

    // Sends one leave application to the server and records the row the server echoes back. All
    // nine values are encoded once in the constructor, and doInBackground only builds the URL and
    // parses the reply.
    @SuppressLint("StaticFieldLeak")
    public class SubmitLeaveTask extends AsyncTask<Void, Void, String> {
        protected SQLiteDatabase sqLiteDatabase = writableDb;
        protected String status, message;
        /**
         * The dialog is created when the task object is constructed, so the fragment must be
         * attached to an activity at that point.
         */
        private ProgressDialog progressDialog = new ProgressDialog(getActivity());
        String stateId, empCode, fromDate, startDayHalf, toDate, leaveTypeId, remarks, addressDuringLeave, totalDays;

        /**
         * Each argument is passed through encodeBase64 before being stored, so the fields hold the
         * encoded forms sent as query parameters.
         */
        SubmitLeaveTask(String stateId, String empCode, String fromDate, String startDayHalf, String toDate, String leaveTypeId, String remarks, String addressDuringLeave, String totalDays) {
            this.stateId = encodeBase64(stateId);
            this.empCode = encodeBase64(empCode);
            this.fromDate = encodeBase64(fromDate);
            this.startDayHalf = encodeBase64(startDayHalf);
            this.toDate = encodeBase64(toDate);
            this.leaveTypeId = encodeBase64(leaveTypeId);
            this.remarks = encodeBase64(remarks);
            this.addressDuringLeave = encodeBase64(addressDuringLeave);
            this.totalDays = encodeBase64(totalDays);
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // The encoded values are also URL-encoded as UTF-8, so any reserved characters in
                // them cannot break the query string.
                String urllink = getResources().getString(R.string.addleaveurl) + "&StateID=" + URLEncoder.encode(stateId, "UTF-8");
                urllink += "&EmpCode=" + URLEncoder.encode(empCode, "UTF-8");
                urllink += "&FromDate=" + URLEncoder.encode(fromDate, "UTF-8");
                urllink += "&StartDayHalf=" + URLEncoder.encode(startDayHalf, "UTF-8");
                urllink += "&ToDate=" + URLEncoder.encode(toDate, "UTF-8");
                urllink += "&LeaveTypeID=" + URLEncoder.encode(leaveTypeId, "UTF-8");
                urllink += "&Remarks=" + URLEncoder.encode(remarks, "UTF-8");
                urllink += "&AddressDuringLeave=" + URLEncoder.encode(addressDuringLeave, "UTF-8");
                urllink += "&TotalDays=" + URLEncoder.encode(totalDays, "UTF-8");
                // responseCode is read after httpGet returns and decides whether responseBody is
                // parsed as JSON.
                responseBody = httpGet(urllink);

                if (responseCode == 200) {
                    JSONObject object = new JSONObject(responseBody);
                    // The reply must contain a "message" object carrying both the message text and
                    // a "true"/"false" status string.
                    JSONObject messageObject = object.getJSONObject("message");
                    message = messageObject.getString("message");
                    status = messageObject.getString("status");
                    // The transaction only starts on a positive status, so the other paths that
                    // return a message never hold a database lock.
                    if (status.equals("true")) {
                        sqLiteDatabase.beginTransaction();
                        JSONArray jsonArray = object.getJSONArray("EmpLeaveHist");
                        // A row is saved only when the message text matches exactly and
                        // EmpLeaveHist has at least one entry. Otherwise the transaction is ended
                        // without marking it successful, so nothing is committed.
                        if (message.equals("Leave Sucessfully Applied.") && jsonArray.length() > 0) {
                            JSONObject appliedLeave = jsonArray.getJSONObject(0);
                            ContentValues values = new ContentValues();
                            // Only the first echoed entry is stored, under the fixed id 1.
                            values.put("id", 1);
                            values.put("StateID", appliedLeave.getString("StateID"));
                            values.put("EmpCode", appliedLeave.getString("EmpCode"));
                            values.put("FromDate", appliedLeave.getString("FromDate"));
                            values.put("StartDayHalf", appliedLeave.getString("StartDayHalf"));
                            values.put("ToDate", appliedLeave.getString("ToDate"));
                            values.put("LeaveTypeID", appliedLeave.getString("LeaveTypeID"));
                            values.put("Remarks", appliedLeave.getString("Remarks"));
                            values.put("AddressDuringLeave", appliedLeave.getString("AddressDuringLeave"));
                            values.put("TotalDays", appliedLeave.getString("TotalDays"));
                            sqLiteDatabase.insert("EmpLeaveHist", null, values);
                            values.clear();
                            // setTransactionSuccessful must come before endTransaction, or the
                            // insert would be rolled back.
                            sqLiteDatabase.setTransactionSuccessful();
                            sqLiteDatabase.endTransaction();
                            return "success";
                        } else {
                            sqLiteDatabase.endTransaction();
                            return message;
                        }
                    } else {
                        return message;
                    }
                } else {
                    // For a non-200 response, lastResult is returned and shown to the user as the
                    // toast text.
                    return lastResult;
                }
            } catch (Exception e) {
                // An exception can occur after beginTransaction, so any open transaction is ended
                // here without being marked successful, which rolls it back.
                if (sqLiteDatabase.inTransaction()) {
                    sqLiteDatabase.endTransaction();
                }
                return "Error Message " + e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Every outcome, success or error, returns the user to WelcomeActivity with
            // displayPosition "1" and shows the result string as a toast.
            Intent intent = new Intent(getActivity(), WelcomeActivity.class);
            intent.putExtra("displayPosition", "1");
            startActivity(intent);
            Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing ...");
            progressDialog.show();
        }
    }

    // Validates the form, saves the entered values locally and starts the upload. It returns true
    // once SubmitLeaveTask is queued, and false when validation fails or the local write throws.
    private boolean submitLeave() {

        String[] projections = {"StateName", "employeeCode"};
        // Only the first user row is read, for StateName and employeeCode. If the table is empty,
        // the fields keep their earlier values.
        Cursor cursor = readableDb.query("user", projections, null, null, null, null, null);
        if (validateForm()) {
            if (cursor.moveToFirst()) {
                stateName = cursor.getString(cursor.getColumnIndex("StateName"));
                employeeCode = cursor.getString(cursor.getColumnIndex("employeeCode"));
            }
            cursor.close();
            String fromDate = fromDateInput.getText().toString();
            String startDayHalf;
            startDayHalf = this.startDayHalf;
            String toDate = toDateInput.getText().toString();
            String leaveTypeId = this.leaveTypeId;
            String remarks = reasonInput.getText().toString();
            String addressDuringLeave = addressInput.getText().toString();
            String totalDays = daysInput.getText().toString();

            try {
                writableDb.beginTransaction();
                // EmpLeaveHist is emptied first, so it holds only the leave currently being
                // submitted.
                writableDb.delete("EmpLeaveHist", null, null);
                ContentValues values = new ContentValues();
                values.put("StateID", stateName);
                values.put("EmpCode", employeeCode);
                values.put("FromDate", fromDateInput.getText().toString());
                values.put("StartDayHalf", startDayHalf);
                values.put("ToDate", toDateInput.getText().toString());
                values.put("LeaveTypeID", leaveTypeId);
                values.put("Remarks", reasonInput.getText().toString());
                values.put("AddressDuringLeave", addressInput.getText().toString());
                values.put("TotalDays", daysInput.getText().toString());
                writableDb.insert("EmpLeaveHist", null, values);
                values.clear();
                writableDb.setTransactionSuccessful();
                writableDb.endTransaction();
                // stateName goes out as the StateID parameter, together with the same text values
                // just written locally.
                SubmitLeaveTask submitLeaveTask = new SubmitLeaveTask(stateName, employeeCode, fromDate, startDayHalf, toDate, leaveTypeId, remarks, addressDuringLeave, totalDays);
                // THREAD_POOL_EXECUTOR lets the submission run alongside other tasks instead of
                // waiting in the default serial queue.
                submitLeaveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Exception ex) {
                return false;
            }
            return true;
        }
        return false;
    }

    // Fetches the leave types for this state and employee, replaces the local leavelist table, and
    // then rebuilds the spinner from that table. The spinner therefore shows the cached types even
    // when the request does not return 200.
    @SuppressLint("StaticFieldLeak")
    class LeaveTypeLoadTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog progressDialog = new ProgressDialog(getActivity());

        // leave type load task
        @Override
        protected String doInBackground(Void... arg0) {
            // getStateNameRaw and getEmployeeCodeRaw are appended directly to the query string.
            String urllink = getResources().getString(R.string.leavetypelist) + "StateId=" + getStateNameRaw() + "&EmpCode=" + getEmployeeCodeRaw();
            responseBody = httpGet(urllink);
            try {
                if (responseCode == 200) {
                    JSONObject jObject = new JSONObject(responseBody);
                    // The delete and all inserts share one transaction, so a parse failure partway
                    // through keeps the previous leave type list.
                    writableDb.beginTransaction();
                    JSONArray jArray = jObject.getJSONArray("leavelist");
                    writableDb.delete("leavelist", null, null);
                    int id = 1;
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject object = jArray.getJSONObject(i);
                        ContentValues values = new ContentValues();
                        // Rows get sequential ids from 1 in the server's order, which
                        // loadLeaveTypes then follows.
                        values.put("id", id);
                        values.put("LeaveTypeID", object.getString("LeaveTypeID"));
                        values.put("LeaveTypeName", object.getString("LeaveTypeName"));
                        writableDb.insert("leavelist", null, values);
                        values.clear();
                        id = id + 1;
                    }
                    writableDb.setTransactionSuccessful();
                    writableDb.endTransaction();
                }
                // "success" is returned for non-200 responses too; the table is simply left as it
                // was.
                return "success";
            } catch (Exception e) {
                if (writableDb.inTransaction()) {
                    writableDb.endTransaction();
                }
                return "Error Message " + e.getMessage();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing ...");
            progressDialog.show();
        }

        // post task for leave type load task
        @Override
        protected void onPostExecute(String result) {
        // onPostExecute runs on the main thread after onCreateView has returned, so fromDateInput,
        // toDateInput and daysInput are assigned by the time the listener below uses them.
        progressDialog.cancel();
        leaveTypeSpinner = (Spinner) rootView.findViewById(R.id.Leave);
        leaveTypes = loadLeaveTypes();
        leaveTypeAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_text_layout, leaveTypes);
        leaveTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        leaveTypeSpinner.setAdapter(leaveTypeAdapter);

        // add onItemSelectedListener to leave type spinner
        leaveTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
            // The position indexes leaveTypeIds, which loadLeaveTypes kept aligned with the
            // adapter's names.
            leaveTypeId = leaveTypeIds.get(position);
            selectedFromDate = fromDateInput.getText().toString();
            selectedToDate = toDateInput.getText().toString();
            // Both count labels are hidden first and only reappear below for multi-day casual
            // leave.
            TextView holiday = (TextView) rootView.findViewById(R.id.holiday);
            TextView sunday = (TextView) rootView.findViewById(R.id.sunday);
            sunday.setVisibility(View.GONE);
            holiday.setVisibility(View.GONE);
            Date startDate = new Date();
            Date endDate1 = new Date();
            SimpleDateFormat dates = new SimpleDateFormat("dd-MM-yyyy");
            try {
            startDate = dates.parse(selectedFromDate);
            endDate1 = dates.parse(selectedToDate);
            } catch (ParseException e) {
            e.printStackTrace();
            }
            long different = startDate.getTime() - endDate1.getTime();
            long days = different / (24 * 60 * 60 * 1000);
            if (days <= 0) {
            days = -1 * days;
            }
            // The plain inclusive day count comes first, with the same arithmetic as the date
            // listeners, before the casual-leave adjustment.
            daysInput.setText(String.valueOf(days + 1));

            Object item = arg0.getItemAtPosition(position);
            // The half-day option is shown only for a type whose name contains "Casual Leave" and
            // a single-day range.
            if (item.toString().contains("Casual Leave") && selectedFromDate.equals(selectedToDate)) {
            rootView.findViewById(R.id.checkBox1).setVisibility(View.VISIBLE);
            } else {
            rootView.findViewById(R.id.checkBox1).setVisibility(View.GONE);
            }
            // checking for casual leave between date aprovel
            if (item.toString().contains("Casual Leave")) {
            if (!selectedToDate.equals(selectedFromDate)) {
            sunday.setVisibility(View.VISIBLE);
            holiday.setVisibility(View.VISIBLE);
            // The holiday label and total come from EmpHolidays, which HolidayLoadTask refreshed
            // when the end date was picked. If that task has not finished, earlier rows are used.
            loadHolidayCount();
            // Example: from a Saturday to the following Monday, countSundays returns 2 - 1 = 1.
            // With 0 holidays, leave is 1 and the field shows 2, for the Saturday and the Monday.
            long leave = countSundays(selectedFromDate, selectedToDate) - getHolidayTotal();
            if (leave <= 0) {
            leave = -1 * leave;
            }
            daysInput.setText(String.valueOf(leave + 1));
            }
            }
            }

                @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
            });
        }
    }

    // Fetches the holiday total for the current date range and department, and replaces the local
    // EmpHolidays table. Its dialog cannot be dismissed, so the user waits until the rows are
    // stored.
    @SuppressLint("StaticFieldLeak")
    class HolidayLoadTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog progressDialog = new ProgressDialog(getActivity());

        // holiday load task
        @Override
        protected String doInBackground(Void... arg0) {
            // startDate and endDate here are the fragment's string fields set in onPreExecute, not
            // the Date locals used elsewhere.
            String urllink = getResources().getString(R.string.Holidaycount) + "stateCode=" + getStateNameRaw() + "&deptcode=" + getDepartmentRaw() + "&startDate=" + startDate + "&endDate=" + endDate;
            responseBody = httpGet(urllink);
            try {
                if (responseCode == 200) {
                    JSONObject jObject = new JSONObject(responseBody); //The parsed JSON
                    writableDb.beginTransaction();
                    JSONArray jArray = jObject.getJSONArray("EmpHolidays");
                    // The old rows are cleared inside the same transaction as the inserts, so the
                    // table never mixes counts from two ranges.
                    writableDb.delete("EmpHolidays", null, null);
                    int id = 1;
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject object = jArray.getJSONObject(i);
                        ContentValues values = new ContentValues();
                        values.put("id", id);
                        values.put("TotalHolidays", object.getString("TotalHolidays"));
                        writableDb.insert("EmpHolidays", null, values);
                        values.clear();
                        id = id + 1;
                    }
                    writableDb.setTransactionSuccessful();
                    writableDb.endTransaction();
                }
                // As with the leave type task, a non-200 response still returns "success" and
                // leaves the table unchanged.
                return "success";
            } catch (Exception e) {
                if (writableDb.inTransaction()) {
                    writableDb.endTransaction();
                }
                return "Error Message " + e.getMessage();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing ...");
            progressDialog.show();
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            // The view text is copied on the main thread so doInBackground can build its URL
            // without touching views.
            startDate = fromDateInput.getText().toString();
            endDate = toDateInput.getText().toString();
        }

        // post task for holiday load task
        @Override
        protected void onPostExecute(String result) {
            // The dialog is dismissed whatever the result. Callers read the stored rows later
            // rather than the returned string.
            progressDialog.dismiss();
        }
    }

    // load total holidays from database and show them
    private void loadHolidayCount() {

        // Only the first EmpHolidays row is shown. If the table is empty, the label keeps its
        // earlier text.
        String[] projections = {"TotalHolidays"};
        Cursor cursor = readableDb.query("EmpHolidays", projections, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            final TextView holiday = (TextView) rootView.findViewById(R.id.holiday);
            holidayCount = cursor.getString(cursor.getColumnIndex("TotalHolidays"));
            holidayText = holidayCount;
            displayText = getResourceValue("No._Of_Holidays") + "  " + holidayText;
            holiday.setText(displayText);
        }
        cursor.close();
    }

    // load userdata from database
    private void loadUserHeader() {
        // Reads the first user row to build the header as the upper-cased name, the current
        // designation and the user code, joined by hyphens.
        String[] projections = {"code", "name"};
        String selection = null;
        String[] selectionArgs = null;
        Cursor cursor = readableDb.query("user", projections, selection, selectionArgs, null, null, null);
        if (cursor.moveToFirst()) {
            TextView textView = (TextView) rootView.findViewById(R.id.headerText);
            employeeName = cursor.getString(cursor.getColumnIndex("name"));
            designation = getCurrentDesignation();
            userCode = cursor.getString(cursor.getColumnIndex("code"));
            displayText = employeeName.toUpperCase() + "-" + designation + "-" + userCode;
            textView.setText(displayText);
        }
        cursor.close();
    }


    // total holidays for the time interval
    public long getHolidayTotal() {
        // Returns the first row's TotalHolidays parsed as an int, or 0 when the table has no rows.
        // A non-numeric value makes Integer.parseInt throw.
        long holidays = 0;
        String[] projection = {"TotalHolidays"};
        Cursor cursor = readableDb.query("EmpHolidays", projection, null, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String holidaysCount = cursor.getString(cursor.getColumnIndex("TotalHolidays"));
                holidays = holidays + Integer.parseInt(holidaysCount);
            }
        }
        cursor.close();
        return holidays;
    }

    // count sundays in the interval, show them and return the remaining days
    @SuppressLint("SetTextI18n")
    public long countSundays(String fromDate, String endDate) {

        long diff;

        long remainingDays = 0;

        Calendar calendar = Calendar.getInstance();

        long sundays = 0;

        SimpleDateFormat dates = new SimpleDateFormat("dd-MM-yyyy");

        Date startdate = new Date();

        Date enddate = new Date();
        try {
            startdate = dates.parse(fromDate);
            enddate = dates.parse(endDate);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        // This subtraction is end minus start, so diff is the number of days after the start; the
        // same day gives 0.
        long different = enddate.getTime() - startdate.getTime();
        diff = different / (24 * 60 * 60 * 1000);

        // The loop starts at 1, so the start day itself is never checked. Setting the calendar
        // back to startdate each pass and adding i reaches day start+i directly.
        for (int i = 1; i <= diff; i++) {
            calendar.setTime(startdate);
            calendar.add(Calendar.DAY_OF_MONTH, i);
            if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                sundays++;
            }
            // remainingDays is only assigned inside the loop, so when diff is 0 the method returns
            // 0.
            remainingDays = diff - sundays;

        }
        // The Sunday label is updated as a side effect, before the caller subtracts holidays.
        TextView sundayView = (TextView) rootView.findViewById(R.id.sunday);
        sundayView.setText(getResourceValue("No._Of_Sundays") + "  " + sundays);
        return remainingDays;
    }

    // service list load for the texts

    public String getServiceTitles() {
        // Joins the title column of every service_data row with gid 3, separated by single spaces.
        // The result prefills the address field.
        String[] projections = {"label", "title", "other"};
        String selection = "gid" + " = " + 3;
        Cursor cursor = readableDb.query("service_data", projections, selection, null, null, null, null);
        StringBuilder titles = new StringBuilder();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    // Each step trims the joined text, which removes the leading space from the
                    // first title. For example, titles "A" and "B" give "A B".
                    String newTitle = titles + " " + title;
                    titles = new StringBuilder(newTitle.trim());
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        return String.valueOf(titles);
    }

    // text of the last applied leave from leave history

    public String getLastLeaveText() {
        // Returns the LastLeave value of the first EmpLeaveHist row with a label in front, or an
        // empty string when the table has no rows; onCreateView uses that to hide the line.
        String[] projections = {"LastLeave"};
        Cursor cursor = readableDb.query("EmpLeaveHist", projections, null, null, null, null, null);
        String text = "";
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                text = getResourceValue("Last_Leave_Applied_on") + ":-" + cursor.getString(cursor.getColumnIndex("LastLeave"));
            }
        }
        cursor.close();
        return text;
    }

    // Sets up the databases, connectivity and all views, and starts the leave type and leave
    // balance tasks. Both tasks use the default serial execute, so they run one after the other.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        connectivity = new ConnectionDetector(getActivity());
        dbHelper = new ManavSampadaDbHelper(getActivity());
        readableDb = dbHelper.getReadableDatabase();                        // get readable database object
        writableDb = dbHelper.getWritableDatabase();
        rootView = inflater.inflate(R.layout.fragment_leave, container, false);

        dbHelper = new ManavSampadaDbHelper(getActivity());
        readableDb = dbHelper.getReadableDatabase();                        // get readable database object
        writableDb = dbHelper.getWritableDatabase();
        connectivity = new ConnectionDetector(getActivity());
        // The header reads from the database, so it has to come after readableDb is opened.
        loadUserHeader();
        // calling for leave type list task
        if (connectivity.isConnected()) {
            // Offline, the spinner is never filled from the cache here, so leave type selection
            // stays empty until a later load.
            new LeaveTypeLoadTask().execute();
        } else {
            showNoInternetDialog();
        }
        // checkbox for half days
        fromDateInput = (EditText) rootView.findViewById(R.id.EditTextLeavefrom);
        toDateInput = (EditText) rootView.findViewById(R.id.EditTextLeaveto);
        halfDayCheckBox = (CheckBox) rootView.findViewById(R.id.checkBox1);
        halfDayCheckBox.setText(getResourceValue("HalfDay"));
        // Ticking the box switches the StartDayHalf flag and overwrites the day count with the
        // half-day value. Unticking restores a full-day count based on baseDays.
        halfDayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @SuppressLint("SetTextI18n")
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // when check calculation is based True position
                if (halfDayCheckBox.isChecked()) {
                    startDayHalf = "Y";       // for half days
                    daysInput.setText("" + (baseDays + halfDayValue));
                }
                // else False position
                else {
                    startDayHalf = "N";       // for full days
                    daysInput.setText(String.valueOf(baseDays + 1));
                }


            }
        });
        // Each label text is looked up through getResourceValue by key rather than set from layout
        // strings.
        TextView fromText = (TextView) rootView.findViewById(R.id.leaveFrom);
        fromText.setText(getResourceValue("Leave_From"));
        TextView toText = (TextView) rootView.findViewById(R.id.leaveTo);
        toText.setText(getResourceValue("Leave_To"));
        TextView typeText = (TextView) rootView.findViewById(R.id.type_of_leave);
        typeText.setText(getResourceValue("Leave_Type"));
        TextView reason = (TextView) rootView.findViewById(R.id.Remarks);
        reason.setText(getResourceValue("Reason"));
        TextView address = (TextView) rootView.findViewById(R.id.Address);
        address.setText(getResourceValue("Address"));
        TextView totalDays = (TextView) rootView.findViewById(R.id.totaldays);
        totalDays.setText(getResourceValue("days"));
        TextView footer = (TextView) rootView.findViewById(R.id.footer);
        footer.setText(getResourceValue("project_copy_right"));

        summaryView = (TextView) rootView.findViewById(R.id.headerTextleave);
        TextView headerleavedate = (TextView) rootView.findViewById(R.id.headerTextleavedate);

        // getLastLeaveText is called again for the visible text, so the table is queried twice
        // when a last leave exists.
        if (getLastLeaveText().isEmpty()) {
            headerleavedate.setVisibility(View.GONE);
            headerleavedate.setText("");
        } else {
            headerleavedate.setVisibility(View.VISIBLE);
            headerleavedate.setText(getLastLeaveText());
        }

        fromDateInput = (EditText) rootView.findViewById(R.id.EditTextLeavefrom);
        toDateInput = (EditText) rootView.findViewById(R.id.EditTextLeaveto);
        leaveTypeSpinner = (Spinner) rootView.findViewById(R.id.Leave);
        addressInput = (EditText) rootView.findViewById(R.id.EditTextAddress);
        addressInput.setText(getServiceTitles());

        reasonInput = (EditText) rootView.findViewById(R.id.EditTextReason);
        reasonInput.setHint(getResourceValue("Reason"));
        daysInput = (EditText) rootView.findViewById(R.id.EditTextDays);
        submitButton = (Button) rootView.findViewById(R.id.submitButton);
        submitButton.setText(getResourceValue("Submit"));
        // Both date fields start from formatDate(2), so the initial range is a single day.
        defaultDate = formatDate(2);

        fromDateInput.setText(defaultDate);
        fromDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar fcalendar = Calendar.getInstance(TimeZone.getDefault());
                // The picker opens on today, and setMinDate below prevents choosing a past start
                // date.
                DatePickerDialog fromDateDialog = new DatePickerDialog(getActivity(), R.style.AppTheme, fromDateListener, fcalendar.get(Calendar.YEAR), fcalendar.get(Calendar.MONTH), fcalendar.get(Calendar.DAY_OF_MONTH));
                Date newDate = fcalendar.getTime();
                fromDateDialog.getDatePicker().setMinDate(newDate.getTime());
                fromDateDialog.setCancelable(false);
                fromDateDialog.getDatePicker().setCalendarViewShown(false);
                fromDateDialog.setTitle("Select the date");
                fromDateDialog.show();
                // Changing the start date resets the leave type to the first entry and clears the
                // half-day box, so both must be chosen again for the new range.
                leaveTypeSpinner.setSelection(0);
                halfDayCheckBox.setChecked(false);
            }
        });
        toDateInput.setText(defaultDate);
        toDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar fcalendar = Calendar.getInstance(TimeZone.getDefault());
                // The end date picker opens on today, but its minimum is moved to the current
                // start date below.
                DatePickerDialog toDateDialog = new DatePickerDialog(getActivity(), R.style.AppTheme, toDateListener, fcalendar.get(Calendar.YEAR), fcalendar.get(Calendar.MONTH), fcalendar.get(Calendar.DAY_OF_MONTH));

                // This expects the start text in dd-MM-yyyy form: split on "-" gives day, month
                // and year at indexes 0, 1 and 2, and the month is shifted back to zero-based.
                String startDate = fromDateInput.getText().toString();
                String[] datesplit1 = startDate.split("-");
                fcalendar.set(Calendar.YEAR, Integer.parseInt(datesplit1[2]));
                fcalendar.set(Calendar.MONTH, Integer.parseInt(datesplit1[1]) - 1);
                fcalendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(datesplit1[0]));
                Date newDate = fcalendar.getTime();
                toDateDialog.getDatePicker().setMinDate(newDate.getTime());
                toDateDialog.setCancelable(false);
                toDateDialog.getDatePicker().setCalendarViewShown(false);
                toDateDialog.setTitle("Select the date");
                toDateDialog.show();
                // The leave type is reset so a fresh selection reruns the day and holiday
                // calculation for the new range.
                leaveTypeSpinner.setSelection(0);
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The form is checked here and again inside submitLeave; the connectivity check
                // decides between submitting and the offline dialog.
                if (validateForm()) {
                    if (connectivity.isConnected()) {
                        submitLeave();
                    } else {
                        showNoInternetDialog();
                    }
                }
            }
        });
        // Online, the balances are refreshed first and the summary is drawn in the task's
        // onPostExecute. Offline, the summary is drawn straight from the cached balance table.
        if (connectivity.isConnected()) {
            new LeaveBalanceTask().execute();
        } else {
            updateSummary();
            showNoInternetDialog();
        }
        return rootView;
    }
    @Override
    public void onDestroy() {
        // The database objects and the helper are closed here, and any task still running
        // afterwards would be using closed handles.
        readableDb.close();
        writableDb.close();
        dbHelper.close();
        super.onDestroy();
    }

// Fetches the leave balance rows for the user, replaces tbl_leavebalance, and redraws the summary
// when the refresh succeeds.
private class LeaveBalanceTask extends AsyncTask<Void, Void, String> {
    private ProgressDialog progressDialog = new ProgressDialog(getActivity());

    @Override
    protected String doInBackground(Void... params) {
        String urllink;
        try {
            urllink = getResources().getString(R.string.LeaveBalance) + "StateId=" + getStateName() + "&Deptid=" + getDepartment() + "&Empcd=" + getEmployeeCode();
            String reply = httpGet(urllink);
            // httpGet's return value is parsed here, while responseCode decides whether the call
            // counts as successful.
            if (responseCode == 200) {
                JSONObject object = new JSONObject(reply); //The parsed JSON
                try {
                    writableDb.beginTransaction();
                    // The delete and inserts share one transaction, so a failure midway keeps the
                    // previous balances.
                    writableDb.delete("tbl_leavebalance", null, null);
                    JSONArray leaveBalances = object.getJSONArray("LeaveBalanceStatus");
                    for (int i = 0; i < leaveBalances.length(); i++) {
                        JSONObject jsonobject = leaveBalances.getJSONObject(i);
                        ContentValues values = new ContentValues();
                        values.put("CurrentBalance", jsonobject.getString("CurrentBalance"));
                        values.put("LeaveInProcess", jsonobject.getString("LeaveInProcess"));
                        values.put("LeaveTypeId", jsonobject.getString("LeaveTypeId"));
                        values.put("LeaveTypeName", jsonobject.getString("LeaveTypeName"));
                        values.put("RemainingLeaveBalance", jsonobject.getString("RemainingLeaveBalance"));
                        writableDb.insert("tbl_leavebalance", null, values);
                        values.clear();
                    }
                    writableDb.setTransactionSuccessful();
                    writableDb.endTransaction();
                    // "true" is the success marker that onPostExecute looks for.
                    return "true";
                } catch (SQLiteConstraintException ie) {
                    // A constraint failure ends the transaction without marking it successful,
                    // which discards all rows from this refresh.
                    writableDb.endTransaction();
                    return "Error: " + ie.getMessage();
                }
            } else {
                // A non-200 response leaves the table untouched and returns a localized error
                // text.
                return getResourceValue("msg_error_service_connection");
            }
        } catch (Exception e) {
            // Errors outside the inner catch, such as JSON parsing, also close any open
            // transaction before returning.
            if (writableDb.inTransaction()) {
                writableDb.endTransaction();
            }
            return "Error " + e.getMessage();
        }
    }

    @Override
    protected void onPreExecute() {
        progressDialog.setMessage(getResourceValue("please_wait"));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    @Override
    protected void onPostExecute(String result) {
        progressDialog.dismiss();
        // Only a result containing "true" redraws the summary; on error the previous text stays in
        // place.
        if (result.contains("true")) {
            updateSummary();
        }
    }
}
}
