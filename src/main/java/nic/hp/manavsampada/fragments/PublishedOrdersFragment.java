/*
 * Shows published leave orders, refreshing the local tbl_publishleaveorders table from the server
 * when online and reading that table otherwise. FetchPublishedOrdersTask replaces the table inside
 * one transaction. When its result contains "true", it calls loadOrders to fill the lists and bind
 * them to OrderStatusAdapter. Offline, loadOrders runs at once from the cache. The user header is
 * drawn first, and the database connections opened in onCreateView are closed in onDestroy.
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
import nic.hp.manavsampada.adapters.OrderStatusAdapter;
import nic.hp.manavsampada.db.ManavSampadaDbHelper;
import nic.hp.manavsampada.network.ConnectionDetector;

import org.json.JSONArray;
import org.json.JSONObject;

public class PublishedOrdersFragment extends BaseFragment {
    protected View rootView;
    ListView listView;
    String headerText, middleText, userName, userCode;
    OrderStatusAdapter ordersAdapter;
    List<String> departmentIds = new ArrayList<>();
    List<String> stateIds = new ArrayList<>();
    List<String> documentTypes = new ArrayList<>();
    List<String> documentIds = new ArrayList<String>();
    List<String> documentNames = new ArrayList<String>();
    List<String> employeeCodes = new ArrayList<String>();
    TextView emptyMessageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Getting reference of ConnectivityManager
        connectivity = new ConnectionDetector(getActivity());

        //Getting reference to Database.
        dbHelper = new ManavSampadaDbHelper(getActivity());
        readableDb = dbHelper.getReadableDatabase();
        writableDb = dbHelper.getWritableDatabase();

        rootView = inflater.inflate(R.layout.fragment_orders, container, false);
        final TextView footer = (TextView) rootView.findViewById(R.id.footer);
        footer.setText(getResourceValue("project_copy_right"));
        loadUserHeader();

        listView = (ListView) rootView.findViewById(R.id.listView);
        // Must be found before loadOrders can run, since loadOrders writes the no-records message
        // into this view.
        emptyMessageView = (TextView) rootView.findViewById(R.id.emptyleaveorders);
        //Published leave orders fetching from server.
        if (connectivity.isConnected()) {
            new FetchPublishedOrdersTask().execute();
        } else {
            // Offline: show the cached orders, with no dialog on this screen.
            loadOrders();
        }
        return rootView;
    }

    /**
     * Reads every column of the cached table and appends to the lists without clearing them, so
     * rows from an earlier call remain. The column names read here must match those the fetch task
     * inserts. Any exception is ignored.
     */
    private void loadOrders() {
        try {
            final Cursor c = readableDb.rawQuery("Select * from tbl_publishleaveorders", null);
            // Example: two cached orders give two entries in each list filled here. With none, the
            // empty view appears.
            if (c.moveToFirst()) {
                do {
                    departmentIds.add(c.getString(c.getColumnIndex("DeptId")));
                    stateIds.add(c.getString(c.getColumnIndex("StateId")));
                    documentIds.add(c.getString(c.getColumnIndex("DocId")));
                    documentNames.add(c.getString(c.getColumnIndex("DocName")));
                    employeeCodes.add(c.getString(c.getColumnIndex("empcd")));
                }
                while (c.moveToNext());
            }
            c.close();
            ordersAdapter = new OrderStatusAdapter(getActivity(), departmentIds, stateIds, documentIds, documentNames, employeeCodes);
            listView.setAdapter(ordersAdapter);
            listView.setEmptyView(rootView.findViewById(R.id.emptyleaveorders));
            emptyMessageView.setText(getResourceValue("NO_RECORDS_FOUND"));
        } catch (Exception e) {
        }
    }

    public void loadUserHeader() {
        String[] projection = {
                "code",
                "name",
                "department",
                "designation",
                "StateName",
                "password",
                "employeeCode"
        };

        // Ordering by name descending decides which user row is used when more than one exists.
        // The header becomes NAME-designation-code, with the name upper-cased.
        final Cursor c = readableDb.query(
                "user",
                projection,
                null,
                null,
                null,
                null,
                "name DESC"
        );

        if (c.moveToFirst()) {
            //Username
            TextView mTextView = (TextView) rootView.findViewById(R.id.username);
            userName = c.getString(c.getColumnIndex("name"));
            userCode = c.getString(c.getColumnIndex("code"));
            middleText = getCurrentDesignation();
            headerText = userName.toUpperCase() + "-" + middleText + "-" + userCode;
            mTextView.setText(headerText);
        }
        c.close();
    }

    @SuppressLint("StaticFieldLeak")
    private class FetchPublishedOrdersTask extends AsyncTask<Void, Void, String> {
        /**
         * Created together with the task, so the task must be constructed while the fragment is
         * attached to an activity.
         */
        private ProgressDialog progressDialog = new ProgressDialog(getActivity());

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Please Wait...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... arg0) {
            try {
                // This screen builds its query from getStateName and getEmployeeCode with an Empcd
                // parameter, not from the raw getters the leave screens use.
                String url = getResources().getString(R.string.PublishLeaveOrders) +
                        "StateId=" + getStateName() +
                        "&Empcd=" + getEmployeeCode();

                // This local responseBody hides the inherited field of the same name. The success
                // check below still reads the inherited responseCode.
                String responseBody = httpGet(url);

                if (responseCode == 200) {
                    JSONObject object = new JSONObject(responseBody);
                    try {
                        // The delete and the inserts share one transaction, so a failure partway
                        // through leaves the earlier rows in place.
                        writableDb.beginTransaction();
                        JSONArray array = object.getJSONArray("PublishLeaveOrdersStatus");
                        writableDb.delete("tbl_publishleaveorders", null, null);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jsonObject = array.getJSONObject(i);
                            ContentValues values = new ContentValues();
                            values.put("DeptId", jsonObject.getString("DeptId"));
                            values.put("DocId", jsonObject.getString("DocId"));
                            values.put("DocName", jsonObject.getString("DocName"));
                            values.put("empcd", jsonObject.getString("empcd"));
                            values.put("StateId", jsonObject.getString("StateId"));
                            writableDb.insert("tbl_publishleaveorders", null, values);
                            values.clear();
                        }
                        writableDb.setTransactionSuccessful();
                        writableDb.endTransaction();
                        //Message is returned to check if run successfully.
                        return "true";
                    } catch (SQLiteConstraintException e) {
                        // Ends the transaction without the success mark, which rolls back the
                        // delete and any inserts already made.
                        writableDb.endTransaction();
                        return "Error: " + e.getMessage();

                    }
                } else {
                    //Error connecting to the server.
                    return getResourceValue("msg_error_service_connection");
                }
            } catch (Exception e) {
                // Reached by JSON errors both before the transaction begins and inside it, since
                // the inner catch handles only constraint errors. Ending the transaction only when
                // one is open rolls back any partial work.
                if (writableDb.inTransaction()) {
                    writableDb.endTransaction();
                }
                return "Error " + e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            // Only a result containing "true" reloads the list. Error and service messages are
            // dropped without being shown, and the dialog is dismissed in every case.
            if (result.contains("true")) {
                loadOrders();
            }
        }
    }

    @Override
    public void onDestroy() {
        // This pairs with the opening of the handles and helper in onCreateView. Any later query
        // on readableDb would throw, because the database is closed.
        readableDb.close();
        writableDb.close();
        dbHelper.close();
        super.onDestroy();
    }
}
