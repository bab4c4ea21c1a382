/*
 * Lets the user pick a from and a to date, checks them, and fetches the matching leave
 * approve/reject records from a web service into the local AppRejList table that HelpFragment
 * lists. onCreateView wires two date pickers that write dd-MM-yyyy text into the input fields, and
 * a submit button that checks connectivity and then the date format before calling submitReport.
 * submitReport copies the field texts into fromDateValue and toDateValue and starts ReportTask on
 * the thread pool. The task's background step builds the URL from those fields and, on an HTTP
 * 200, replaces the table's contents inside one transaction; its post step either opens
 * WelcomeActivity or shows the returned text as a toast.
 */
package nic.hp.manavsampada.fragments;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nic.hp.manavsampada.R;
import nic.hp.manavsampada.WelcomeActivity;
import nic.hp.manavsampada.db.ManavSampadaDbHelper;
import nic.hp.manavsampada.network.ConnectionDetector;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportFragment extends BaseFragment {

    protected View rootView;
    protected EditText fromDateInput;
    protected EditText toDateInput;
    protected String defaultDate;
    protected String pickedFromDate = "";
    protected String pickedToDate = "";
    protected Button submitButton;
    String employeeName, designation, employeeCode, headerText;
    /**
     * Set on the UI thread by submitReport and read by ReportTask.doInBackground to build the
     * request URL, so they hold the dates of the latest submit.
     */
    String fromDateValue, toDateValue;
    /**
     * Formats the picked from date as dd-MM-yyyy and also copies it into the to field, so picking
     * a new from date resets the range to that single day.
     */
    private DatePickerDialog.OnDateSetListener fromDateListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            String yearString = year + "";
            String monthString = (monthOfYear + 1) + "";

            // monthOfYear is zero-based, so values below 9 are months 1 to 9 and get a leading
            // zero; e.g. day 5 with monthOfYear 2 gives "05-03-" followed by the year.
            if (monthOfYear < 9) {
                monthString = "0" + monthString;
            }

            String dayDigitDateString = dayOfMonth + "";

            if (dayOfMonth < 10) {
                dayDigitDateString = "0" + dayDigitDateString;
            }

            pickedFromDate = dayDigitDateString + "-" + monthString + "-" + yearString;
            fromDateInput.setText(pickedFromDate);
            toDateInput.setText(fromDateInput.getText().toString());
        }
    };
    /**
     * Same formatting as fromDateListener, but it changes only the to field.
     */
    private DatePickerDialog.OnDateSetListener toDateListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            String yearString = year + "";
            String monthString = (monthOfYear + 1) + "";

            if (monthOfYear < 9) {
                monthString = "0" + monthString;
            }

            String dayDigitDateString = dayOfMonth + "";

            if (dayOfMonth < 10) {
                dayDigitDateString = "0" + dayDigitDateString;
            }

            pickedToDate = dayDigitDateString + "-" + monthString + "-" + yearString;
            toDateInput.setText(pickedToDate);
        }
    };

    /**
     * The from field is checked first, so when both texts are invalid only the from field gets the
     * error mark; true is returned only when both match the pattern.
     */
    private boolean validateDates() {
        EditText editText;
        if (!isValidDate(fromDateInput.getText().toString()))
            editText = fromDateInput;
        else if (!isValidDate(toDateInput.getText().toString()))
            editText = toDateInput;
        else
            return true;

        editText.setError("Invalid Date");
        Toast.makeText(getActivity(), "Please Enter Correct Date", Toast.LENGTH_LONG).show();
        return false;
    }

    private boolean isValidDate(String dateToValidate) {
        // Day 1-31 and month 1-12, each with an optional leading zero, then a four-digit year from
        // 1900 to 2099, all joined by hyphens; matches() needs the whole string to fit, so any
        // extra characters fail.
        String DATE_PATTERN = "(0?[1-9]|[12][0-9]|3[01])-(0?[1-9]|1[012])-((19|20)\\d\\d)";
        Pattern pattern = Pattern.compile(DATE_PATTERN);
        Matcher matcher = pattern.matcher(dateToValidate);
        return matcher.matches();
    }

    /**
     * Reads the first user row and the two date fields, then starts ReportTask; the state and
     * employee code parameters of the request come from getStateNameRaw and getEmployeeCodeRaw
     * inside the task.
     */
    private void submitReport() {
        String stateNameCopy;
        String employeeCodeCopy;
        String[] columns = {"StateName", "employeeCode"};
        Cursor c = readableDb.query("user", columns, null, null, null, null, null);
        if (c.moveToFirst()) {
            stateNameCopy = c.getString(c.getColumnIndex("StateName"));
            employeeCodeCopy = c.getString(c.getColumnIndex("employeeCode"));
            fromDateValue = fromDateInput.getText().toString();
            toDateValue = toDateInput.getText().toString();
        }
        c.close();

        try {
            ReportTask reportTask = new ReportTask("", "", "", "",
                    "", "",
                    "", "", "",
                    "", "", "");
            // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks rather
            // than wait in the default serial queue.
            reportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
        }
    }

    /**
     * Builds the same header as the list fragments: first user row, upper-cased name, designation
     * from getCurrentDesignation and code, joined by hyphens.
     */
    private void loadUserHeader() {
        String[] columns = {"code", "name", "designation"};

        Cursor c = readableDb.query("user", columns,
                null, null,
                null, null,
                null);

        if (c.moveToFirst()) {
            TextView tv = (TextView) rootView.findViewById(R.id.headerTextapprejlist);
            employeeName = c.getString(c.getColumnIndex("name"));
            designation = getCurrentDesignation();
            employeeCode = c.getString(c.getColumnIndex("code"));
            headerText = employeeName.toUpperCase() + "-" + designation + "-" + employeeCode;
            tv.setText(headerText);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        connectivity = new ConnectionDetector(getActivity());
        dbHelper = new ManavSampadaDbHelper(getActivity());
        readableDb = dbHelper.getReadableDatabase();
        writableDb = dbHelper.getWritableDatabase();
        rootView = inflater.inflate(R.layout.fragment_approverejectlist, container, false);
        dbHelper = new ManavSampadaDbHelper(getActivity());
        readableDb = dbHelper.getReadableDatabase();
        writableDb = dbHelper.getWritableDatabase();
        connectivity = new ConnectionDetector(getActivity());

        // loadUserHeader needs rootView and readableDb, both set above.
        loadUserHeader();
        TextView fromLabel = (TextView) rootView.findViewById(R.id.leaveFromapprejlist);
        fromLabel.setText(getResourceValue("Leave_From"));

        TextView toLabel = (TextView) rootView.findViewById(R.id.leaveToapprejlist);
        toLabel.setText(getResourceValue("Leave_To"));

        TextView tv = (TextView) rootView.findViewById(R.id.footer);
        tv.setText(getResourceValue("project_copy_right"));

        fromDateInput = (EditText) rootView.findViewById(R.id.EditTextLeavefromapprejlist);
        toDateInput = (EditText) rootView.findViewById(R.id.EditTextLeavetoapprejlist);
        submitButton = (Button) rootView.findViewById(R.id.submitButtonapprejlist);
        submitButton.setText(getResourceValue("Submit"));

        // Both fields start with the text from formatDate(2); the click handlers derive minimum
        // dates from the from field only when that text passes isValidDate.
        defaultDate = formatDate(2);
        fromDateInput.setText(defaultDate);

        fromDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens on today's date in the default time zone; these values are read
                // from cal before cal is reused below to build the minimum date.
                Calendar cal = Calendar.getInstance(TimeZone.getDefault());

                DatePickerDialog dialog = new DatePickerDialog(getActivity(),
                        R.style.AppTheme, fromDateListener,
                        cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH));
                // earliest selectable start date is three years before the current entry
                String minDate = fromDateInput.getText().toString();
                // Only text that passed the pattern is split, so there are always three numeric
                // parts and parseInt does not fail; the month is lowered by one because Calendar
                // months are zero-based.
                if (isValidDate(minDate)) {
                    String[] minDateArray = minDate.split("-");
                    int minDateYearInt = Integer.parseInt(minDateArray[2]);
                    int minDateMonthInt = Integer.parseInt(minDateArray[1]);
                    int minDateDayInt = Integer.parseInt(minDateArray[0]) ;
                    // Example: a from text of "05-03-" plus a year sets day 5, Calendar month 2,
                    // and that year minus three; the time of day stays that of the current moment.
                    cal.set(minDateYearInt - 3, minDateMonthInt - 1, minDateDayInt);
                    Date minimumDate = cal.getTime();
                    dialog.getDatePicker().setMinDate(minimumDate.getTime());
                }
                // Not cancelable, so back presses and touches outside do not close it; only the
                // dialog's own buttons do.
                dialog.setCancelable(false);
                // Hides the calendar view so only the spinner pickers show.
                dialog.getDatePicker().setCalendarViewShown(false);
                dialog.setTitle("Select the date");
                dialog.show();
            }
        });

        toDateInput.setText(defaultDate);
        toDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar cal = Calendar.getInstance(TimeZone.getDefault());

                DatePickerDialog dialog = new DatePickerDialog(getActivity(),
                        R.style.AppTheme, toDateListener,
                        cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH));
                // The to picker's minimum is the from date itself, so while the from field is
                // valid no earlier to date can be picked.
                String minDate = fromDateInput.getText().toString();
                if (isValidDate(minDate)) {
                    String[] minDateArray = minDate.split("-");
                    int minDateYearInt = Integer.parseInt(minDateArray[2]);
                    int minDateMonthInt = Integer.parseInt(minDateArray[1]);
                    int minDateDayInt = Integer.parseInt(minDateArray[0]) ;
                    cal.set(minDateYearInt, minDateMonthInt - 1, minDateDayInt);
                    Date minimumDate = cal.getTime();
                    dialog.getDatePicker().setMinDate(minimumDate.getTime());
                }
                dialog.setCancelable(false);
                dialog.getDatePicker().setCalendarViewShown(false);
                dialog.setTitle("Select the date");
                dialog.show();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Connectivity is checked before the dates, so an offline user sees only the
                // connection toast and no date errors.
                if (connectivity.isConnected()) {
                    if (validateDates()) {
                        submitReport();
                    }
                } else {
                    Toast.makeText(view.getContext(), "No Internet Connection Found !", Toast.LENGTH_LONG).show();
                }
            }
        });
        return rootView;

    }

    /**
     * Runs the fetch off the UI thread; its progress dialog is built when the task is constructed
     * on the UI thread, shown in onPreExecute and dismissed in onPostExecute, and doInBackground
     * returns either "success" or a message that onPostExecute shows.
     */
    public class ReportTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog progressDialog =
                new ProgressDialog(getActivity());

        ReportTask(String reportString, String employeeNameString, String leaveTypeString, String toDateString, String designationString,
                   String reportingOfficerType, String topHeaderString, String startPartTypeString,
                   String endPartTypeString, String numberOfDaysString, String strEmployeeCode, String strPostingCode) {

        }

        protected String doInBackground(Void... params) {
            try {
                // The query string is appended straight onto the ApproveRejectleaverlist resource
                // text, so that text has to end where parameters can start; the dates go in the
                // dd-MM-yyyy form the pickers produce.
                String url = getResources().getString(R.string.ApproveRejectleaverlist) + "StateID=" + getStateNameRaw()
                        + "&EmpCode=" + getEmployeeCodeRaw() + "&FromDate=" + fromDateValue + "&ToDate=" + toDateValue;

                responseBody = httpGet(url);

                // Only a responseCode of 200 leads to parsing and to any change of the table.
                if (responseCode == 200) {
                    JSONObject j = new JSONObject(responseBody);
                    // Begin, delete and inserts form one transaction: if getJSONArray or any
                    // getString throws on a missing key, the catch block ends the transaction
                    // without it being marked successful, which rolls back the delete as well.
                    writableDb.beginTransaction();
                    JSONArray result = j.getJSONArray("approverejectlt");
                    // Deleting all rows first makes the table hold just this response's records;
                    // an empty array leaves it empty once committed.
                    writableDb.delete("AppRejList", null, null);

                    for (int i = 0; i < result.length(); i++) {
                        JSONObject json = result.getJSONObject(i);
                        ContentValues contentValues = new ContentValues();

                        String eHId = json.getString("EmpLeaveHistID");
                        contentValues.put("EmpLeaveHistID", eHId);

                        String fDate = json.getString("FromDate");
                        contentValues.put("FromDate", fDate);

                        String tDate = json.getString("ToDate");
                        contentValues.put("ToDate", tDate);

                        String lStatus = json.getString("LeaveStatus");
                        contentValues.put("LeaveStatus", lStatus);

                        String ltName = json.getString("LeaveTypeName");
                        contentValues.put("LeaveTypeName", ltName);

                        String appOn = json.getString("AppliedOn");
                        contentValues.put("AppliedOn", appOn);

                        String remrk = json.getString("Remarks");
                        contentValues.put("Remarks", remrk);

                        String eFN = json.getString("EmployeeFullName");
                        contentValues.put("EmployeeFullName", eFN);

                        String addDuringL = json.getString("AddressDuringLeave");
                        contentValues.put("AddressDuringLeave", addDuringL);

                        String isForw = json.getString("IsForwarded");
                        contentValues.put("IsForwarded", isForw);

                        String sDHlf = json.getString("StartDayHalf");
                        contentValues.put("StartDayHalf", sDHlf);

                        String vOn = json.getString("VerifiedOn");
                        contentValues.put("VerifiedOn", vOn);

                        writableDb.insert("AppRejList", null, contentValues);
                        contentValues.clear();
                    }
                    // Marking success before endTransaction commits the delete and all inserts
                    // together.
                    writableDb.setTransactionSuccessful();
                    writableDb.endTransaction();
                    return "success";
                } else {
                    // A non-200 response returns lastResult, which onPostExecute shows as a toast
                    // because it is not "success".
                    return lastResult;
                }
            } catch (Exception e) {
                // the failure may come before the transaction was begun
                if (writableDb.inTransaction()) {
                    writableDb.endTransaction();
                }
                // This text starts with "Error Message", so it never equals "success" and is
                // always shown as a toast.
                return "Error Message " + e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            // Only the exact string "success" counts as success; any other text, including an
            // empty one, is shown in a short toast.
            if (result.equals("success")) {
                Intent i = new Intent(getActivity(), WelcomeActivity.class);
                // Opens WelcomeActivity with displayPosition passed as the string extra "55".
                i.putExtra("displayPosition", "55");
                startActivity(i);
            } else {
                Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before doInBackground starts, and stays up until
            // onPostExecute dismisses it.
            progressDialog.setMessage("Processing ...");
            progressDialog.show();
        }
    }
}
