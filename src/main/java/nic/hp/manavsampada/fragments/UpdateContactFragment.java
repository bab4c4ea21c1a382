/*
 * Edits the signed-in employee's contact details. The form is prefilled with the stored email and
 * mobile, validated on submit, and sent to the server by UpdateContactTask as Base64- then
 * URL-encoded query parameters. When the server reports status "true" and its message contains
 * "SuccessFully Updated", a nested ServiceDataSyncTask downloads the service book again. That task
 * replaces the local service_data and last_update tables in one transaction and opens
 * WelcomeActivity with displayPosition 13. Both tasks share the inherited fields responseBody,
 * responseCode, lastResult and lastStatus.
 */
package nic.hp.manavsampada.fragments;

import android.annotation.SuppressLint;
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import nic.hp.manavsampada.R;
import nic.hp.manavsampada.WelcomeActivity;
import nic.hp.manavsampada.db.ManavSampadaDbHelper;
import nic.hp.manavsampada.network.ConnectionDetector;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateContactFragment extends BaseFragment {

    protected View rootView;
    protected Button submitButton;
    protected EditText emailField,prePhoneField,mobileField,permPhoneField;
    TextView headerText,emailText,prePhoneText,mobileText,permPhoneText;

    String stateName;


    private boolean validateForm() {

        Pattern pattern = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);

        Matcher matcher = pattern.matcher(emailField.getText().toString().trim());

        // An email error is shown both as a toast and on the field; a mobile error is shown only
        // on the field.
        if (emailField.getText().toString().length() > 0 && !matcher.find()) {
            Toast.makeText(getActivity(), "Enter Correct" + getResourceValue("email"),
                    Toast.LENGTH_LONG).show();
            emailField.setError("Enter Correct" + getResourceValue("email"));
            return false;
        }

        else if (mobileField.getText().toString().length() < 10) {
            mobileField.setError("Enter " +getResourceValue("premobile"));

            return false;
        }
        return true;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        connectivity = new ConnectionDetector(getActivity());
        dbHelper = new ManavSampadaDbHelper(getActivity());
        readableDb = dbHelper.getReadableDatabase();
        writableDb = dbHelper.getWritableDatabase();
        rootView = inflater.inflate(R.layout.fragment_updateempcontact, container, false);
        dbHelper = new ManavSampadaDbHelper(getActivity());
        readableDb = dbHelper.getReadableDatabase();
        writableDb = dbHelper.getWritableDatabase();
        connectivity = new ConnectionDetector(getActivity());
        headerText = rootView.findViewById(R.id.headerText);
        headerText.setText(getResourceValue("Update Contact Info."));
        TextView nameTV = rootView.findViewById(R.id.username);
        // Header line in the same NAME-designation-code form used elsewhere, for example
        // "ABC-Clerk-101".
        String nameString = getUserName().toUpperCase() + "-" + getCurrentDesignation() + "-" + getEmployeeCode();
        nameTV.setText(nameString);
        emailText = rootView.findViewById(R.id.EmaiId);
        emailText.setText(getResourceValue("email"));
        prePhoneText = rootView.findViewById(R.id.prephone);
        prePhoneText.setText(getResourceValue("prephone"));
        mobileText = rootView.findViewById(R.id.premobile);
        mobileText.setText(getResourceValue("premobile"));
        permPhoneText = rootView.findViewById(R.id.permphone);
        permPhoneText.setText(getResourceValue("permphone"));
        TextView footer = rootView.findViewById(R.id.footer);
        footer.setText(getResourceValue("project_copy_right"));
        emailField = rootView.findViewById(R.id.EditTextEmaiId);
        prePhoneField = rootView.findViewById(R.id.EditTextprephone);
        mobileField = rootView.findViewById(R.id.EditTextpremobile);
        permPhoneField = rootView.findViewById(R.id.EditTextpermphone);

        // Only email and mobile are prefilled; the two phone fields start empty.
        emailField.setText(getEmail());
        mobileField.setText(getMobile());

        submitButton = rootView.findViewById(R.id.submitButton);
        submitButton.setText(getResourceValue("update"));

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validation runs before the connectivity check, so an invalid form never reaches
                // the network.
                if
                (validateForm()) {

                    if (connectivity.isConnectingToInternet() == true) {
                        // Field values are read here on the UI thread and passed to the task,
                        // since doInBackground must not touch views.
                        String EmailId = emailField.getText().toString();
                        String Prephone = prePhoneField.getText().toString();
                        String Premobile = mobileField.getText().toString();
                        String Permphone = permPhoneField.getText().toString();
                        new UpdateContactTask(EmailId,Prephone, Premobile, Permphone).execute();
                    } else {
                        showNoInternetDialog();
                        Toast.makeText(view.getContext(), "No Internet Connection Found !", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        return rootView;
    }

    @SuppressLint("StaticFieldLeak")
    public class UpdateContactTask  extends AsyncTask<Void, Void, String> {

        String department;
        String employeeCode;
        String email;
        String prePhone;
        String mobile;
        String permPhone;

        /**
         * Created from getActivity() when the task is constructed, so the fragment must be
         * attached at that point.
         */
        private ProgressDialog progressDialog = new ProgressDialog(getActivity());

        UpdateContactTask(String EmailId,String Prephone, String Premobile, String Permphone) {
            email = EmailId;
            prePhone = Prephone;
            mobile = Premobile;
            permPhone = Permphone;

        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing ...");
            progressDialog.show();
            progressDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected String doInBackground(Void... arg0) {
            // Reads the first user row. StateName goes into the fragment's stateName field, and
            // employeeCode and department go into the task fields; with no row, both task fields
            // stay null.
            Cursor cursor = readableDb.rawQuery("Select * from user", null);
            if (cursor.moveToFirst()) {
                stateName = cursor.getString(cursor.getColumnIndex("StateName"));

                employeeCode = cursor.getString(cursor.getColumnIndex("employeeCode"));

                department = cursor.getString(cursor.getColumnIndex("department"));



            }
            cursor.close();
            try {

                // The first parameter is appended without '&', so the resource URL is expected to
                // end where the query's first parameter begins.
                String webURL = getResources().getString(R.string.UpdateEmpContact);

                // The state sent comes from getStateName(), not from the cursor value read above.
                webURL += "StateID=" + URLEncoder.encode(encodeBase64(getStateName()), "UTF-8");
                webURL += "&deptid=" + URLEncoder.encode(encodeBase64(department), "UTF-8");
                webURL += "&empcd=" + URLEncoder.encode(encodeBase64(employeeCode), "UTF-8");
                webURL += "&EmaiId=" + URLEncoder.encode(encodeBase64(email), "UTF-8");
                webURL += "&prephone=" + URLEncoder.encode(encodeBase64(prePhone), "UTF-8");
                webURL += "&premobile=" + URLEncoder.encode(encodeBase64(mobile), "UTF-8");
                webURL += "&permphone=" + URLEncoder.encode(encodeBase64(permPhone), "UTF-8");





                // responseCode is read after httpGet returns; a non-200 response falls through to
                // the final return.
                responseBody = httpGet(webURL);
                if (responseCode == HttpsURLConnection.HTTP_OK) {


                    JSONObject jsonResponse = new JSONObject(responseBody);
                    // The response is expected as an object whose "message" member holds both
                    // "message" and "status" strings.
                    JSONObject jsonMessage = jsonResponse.getJSONObject("message");
                    lastResult = jsonMessage.getString("message");
                    lastStatus = jsonMessage.getString("status");
                    // Any status other than "true" returns the server text for a toast. On "true",
                    // "success" is returned while lastResult keeps the text for onPostExecute.
                    if (!lastStatus.equals("true")) {

                        return lastResult;

                    } else {
                        return "success";

                    }
                }
            } catch (Exception e) {

                return "Error Message " + e.getMessage();

            }
            // Reached on a non-200 response; lastResult still holds whatever value it had before
            // this task.
            return lastResult;
        }


        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();


            // The resync and toast run only when the success message contains "SuccessFully
            // Updated" exactly as cased. Any other success text shows nothing.
            if (result.equals("success")) {

                if (lastResult.contains("SuccessFully Updated")) {
                    new ServiceDataSyncTask().execute();

                    Toast.makeText(getActivity(), lastResult, Toast.LENGTH_LONG).show();

                }
            } else {
                Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
            }
        }

        // Reloads the service book data into the local database after an update
        public class ServiceDataSyncTask extends AsyncTask<Void, Void, String> {

            /**
             * A separate dialog from the outer task's, which is already dismissed when this task
             * starts.
             */
            private ProgressDialog progressDialog = new ProgressDialog(getActivity());

            @Override
            protected void onPreExecute() {
                progressDialog.setMessage("Processing ...");
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }

            @Override
            protected String doInBackground(Void... arg0) {

                try {


                    String webURL = getResources().getString(R.string.webUrlservicebook);
                    // Uses the raw state and employee code plus the stored password, each Base64-
                    // then URL-encoded.
                    webURL += "StateId=" + URLEncoder.encode(encodeBase64(getStateNameRaw()), "UTF-8");
                    webURL += "&empcd=" + URLEncoder.encode(encodeBase64(getEmployeeCodeRaw()), "UTF-8");
                    webURL += "&PwdTemp=" + URLEncoder.encode(encodeBase64(getPassword()), "UTF-8");

                    responseBody = httpGet(webURL);

                    // responseCode is not checked here; a body that is not JSON throws and is
                    // reported by the catch block.
                    JSONObject jsonResponse = new JSONObject(responseBody);
                    JSONArray jsonMessages = jsonResponse.getJSONArray("messages");

                    // Each pass overwrites lastStatus and lastResult, so only the last element of
                    // "messages" counts. If the array is empty, both keep the values set by the
                    // update task, so lastStatus is still "true".
                    for (int i = 0; i < jsonMessages.length(); i++) {
                        JSONObject messageObject = jsonMessages.getJSONObject(i);
                        lastStatus = messageObject.getString("estatus");
                        lastResult = messageObject.getString("messages");
                    }

                    // "0" is treated as failure; any other value makes the records below replace
                    // the local copy.
                    if (!lastStatus.equals("0")) {

                        writableDb.beginTransaction();

                        JSONArray jsonRecords = jsonResponse.getJSONArray("records");

                        // The old rows are deleted inside the transaction, so if a later insert
                        // throws, the catch block ends the transaction unmarked and the previous
                        // data survives.
                        writableDb.delete("service_data", null, null);

                        // Rows are stored with ids from 1 upward in response order, which the home
                        // screen later sorts by.
                        for (int i = 0, j = 1; i < jsonRecords.length(); i++, j++) {
                            JSONObject recordObject = jsonRecords.getJSONObject(i);

                            ContentValues contentValues = new ContentValues();
                            contentValues.put("id", j);
                            contentValues.put("gname", recordObject.getString("gname"));
                            contentValues.put("gid", recordObject.getString("gid"));
                            contentValues.put("label", recordObject.getString("label"));
                            contentValues.put("title", recordObject.getString("title"));
                            contentValues.put("other", recordObject.getString("other"));
                            writableDb.insert("service_data", null, contentValues);

                            contentValues.clear();
                        }

                        // last_update is kept as a single row with id "1", replaced on every
                        // successful sync.
                        writableDb.delete("last_update", null, null);
                        ContentValues contentValues2 = new ContentValues();
                        contentValues2.put("id", "1");
                        contentValues2.put("last_update", getLastUpdateText());
                        writableDb.insert("last_update", null, contentValues2);

                        writableDb.setTransactionSuccessful();
                        writableDb.endTransaction();

                        return "success";

                    }

                    return lastResult;

                } catch (Exception e) {
                    if (writableDb.inTransaction()) {
                        writableDb.endTransaction();
                    }
                    return "Error Message " + e.getMessage();
                }
            }

            @Override
            protected void onPostExecute(String result) {
                // The result string is not shown; the app always moves to WelcomeActivity at
                // position 13.
                progressDialog.dismiss();

                Intent i = new Intent(getActivity(), WelcomeActivity.class);
                i.putExtra("displayPosition", "13");
                startActivity(i);

            }

        }

    }

}
