/*
 * Shows the user's leave balance for each leave type in a list backed by the local
 * tbl_leavebalance table. Online, LeaveBalanceTask requests the balances for the user's state,
 * department and employee code, replaces the table's rows in one transaction, and reloads the list
 * on success. Offline, the stored rows are shown at once along with a no-internet dialog. The four
 * string lists hold one column each and stay index-aligned, so entry i of every list describes the
 * same leave type; all four are passed together to LeaveBalanceAdapter.
 */
package nic.hp.manavsampada.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nic.hp.manavsampada.R;
import nic.hp.manavsampada.adapters.LeaveBalanceAdapter;
import nic.hp.manavsampada.db.ManavSampadaDbHelper;
import nic.hp.manavsampada.utils.ConnectionDetector;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeaveBalanceFragment extends BaseFragment {
    protected View rootView;
    TextView headerView;
    ListView listView;
    TextView leaveTypeLabel;
    TextView currentBalanceLabel;
    TextView remainingBalanceLabel;
    TextView inProcessLabel;
    TextView footerView;
    LeaveBalanceAdapter balanceAdapter;
    TextView emptyView;
    List<String> currentBalances = new ArrayList<>();
    List<String> inProcessList = new ArrayList<>();
    List<String> leaveTypeNames = new ArrayList<>();
    List<String> remainingBalances = new ArrayList<>();

    /**
     * Appends each stored row to the four lists and then sets a new adapter. Because the empty
     * view and its text are set afterwards, a table with no rows shows the NO_RECORDS_FOUND
     * message.
     */
    private void loadBalances() {
        try {
            String query = "select * from tbl_leavebalance";
            Cursor cursor = readableDb.rawQuery(query, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        leaveTypeNames.add(cursor.getString(cursor.getColumnIndex("LeaveTypeName")));
                        currentBalances.add(cursor.getString(cursor.getColumnIndex("CurrentBalance")));
                        remainingBalances.add(cursor.getString(cursor.getColumnIndex("RemainingLeaveBalance")));
                        inProcessList.add(cursor.getString(cursor.getColumnIndex("LeaveInProcess")));
                    } while (cursor.moveToNext());
                }
            }

            cursor.close();
            balanceAdapter = new LeaveBalanceAdapter(getActivity(), leaveTypeNames, currentBalances, remainingBalances, inProcessList);
            listView.setAdapter(balanceAdapter);
            listView.setEmptyView(rootView.findViewById(R.id.emptyleavebalance));
            emptyView.setText(getResourceValue("NO_RECORDS_FOUND"));
        } catch (Exception e) {
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class LeaveBalanceTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog progressDialog = new ProgressDialog(getActivity());

        @Override
        protected String doInBackground(Void... voidArgs) {
            String result = "";
            try {
                // The first parameter has no leading '&', so the LeaveBalance resource must end
                // where a query parameter can begin.
                String url = getResources().getString(R.string.LeaveBalance) + "StateId=" + getStateName() +
                        "&Deptid=" + getDepartment() + "&Empcd=" + getEmployeeCode();
                String response = httpGet(url);

                // Returning early skips the table rewrite, and this message lacks "true", so
                // onPostExecute does not reload the list.
                if (responseCode != 200) {
                    result = getResourceValue("msg_error_service_connection");
                    return result;
                }

                JSONObject responseObj = new JSONObject(response);

                try {
                    writableDb.beginTransaction();
                    // The delete runs inside the transaction, so the old rows come back if any
                    // insert or parse step fails before the commit.
                    writableDb.delete("tbl_leavebalance", null, null);

                    JSONArray dataArray = responseObj.getJSONArray("LeaveBalanceStatus");

                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject item = dataArray.getJSONObject(i);

                        ContentValues cv = new ContentValues();
                        cv.put("CurrentBalance", item.getString("CurrentBalance"));
                        cv.put("LeaveInProcess", item.getString("LeaveInProcess"));
                        cv.put("LeaveTypeId", item.getString("LeaveTypeId"));
                        cv.put("LeaveTypeName", item.getString("LeaveTypeName"));
                        cv.put("RemainingLeaveBalance", item.getString("RemainingLeaveBalance"));

                        long insertedRow = writableDb.insert("tbl_leavebalance", null, cv);
                        result = "" + insertedRow;
                        cv.clear();
                    }

                    writableDb.setTransactionSuccessful();
                    writableDb.endTransaction();
                    // Only this path yields "true", the value onPostExecute checks before
                    // reloading.
                    result = "true";
                } catch (SQLiteConstraintException e) {
                    writableDb.endTransaction();
                    result = "Error: " + e.getMessage();
                }

                return result;
            } catch (Exception e) {
                // Other failures, including JSON errors raised inside the inner try, end up here.
                // The transaction is ended only if it is still open.
                if (writableDb.inTransaction()) {
                    writableDb.endTransaction();
                }
                result = "Error " + e.getMessage();
                return result;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();

            // Only a committed rewrite returns "true"; on any failure the list is not filled.
            if (result.contains("true")) {
                loadBalances();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getResourceValue("please_wait"));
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

        rootView = inflater.inflate(R.layout.fragment_leavebalance, container, false);
        emptyView = (TextView) rootView.findViewById(R.id.emptyleavebalance);

        headerView = (TextView) rootView.findViewById(R.id.headerTextNotification);
        headerView.setText(getResourceValue("LeaveBalance"));

        listView = (ListView) rootView.findViewById(R.id.yearlistview);
        leaveTypeLabel = (TextView) rootView.findViewById(R.id.LeaveTypeNamelb);
        leaveTypeLabel.setText(getResourceValue("LeaveTypeName"));
        currentBalanceLabel = (TextView) rootView.findViewById(R.id.CurrentBalancelb);
        currentBalanceLabel.setText(getResourceValue("CurrentBalance"));
        remainingBalanceLabel = (TextView) rootView.findViewById(R.id.RemainingLeaveBalancelb);
        remainingBalanceLabel.setText(getResourceValue("RemainingLeaveBalance"));
        inProcessLabel = (TextView) rootView.findViewById(R.id.LeaveInProcesslb);
        inProcessLabel.setText(getResourceValue("LeaveInProcess"));
        footerView = (TextView) rootView.findViewById(R.id.footer);
        footerView.setText(getResourceValue("project_copy_right"));

        // Online, the list fills when the task ends; offline, the stored rows are shown
        // immediately.
        if (connectivity.isConnected()) {
            new LeaveBalanceTask().execute();
        } else {
            loadBalances();
            showNoInternetDialog();
        }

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
