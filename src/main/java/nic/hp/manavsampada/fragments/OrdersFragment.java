/*
 * Shows orders from the locally cached tbl_orders table under a header naming the signed-in user.
 * Unlike the published-orders screen, it makes no network request. onCreateView draws the user
 * header, and then loadOrders fills six lists in parallel and binds them to OrderStatusAdapter2.
 * The database connections opened in onCreateView are closed in onDestroy.
 */
package nic.hp.manavsampada.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nic.hp.manavsampada.R;
import nic.hp.manavsampada.adapters.OrderStatusAdapter2;
import nic.hp.manavsampada.db.ManavSampadaDbHelper;
import nic.hp.manavsampada.network.ConnectionDetector;

public class OrdersFragment extends BaseFragment {
    protected View rootView;
    ListView listView;
    String headerText, middleText, userName, userCode;
    OrderStatusAdapter2 ordersAdapter;

    List<String> departmentIds = new ArrayList<>();
    List<String> stateIds = new ArrayList<>();
    List<String> documentTypes = new ArrayList<>();
    List<String> documentIds = new ArrayList<>();
    List<String> documentNames = new ArrayList<>();
    List<String> employeeCodes = new ArrayList<>();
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

        // Looked up before loadOrders runs, because loadOrders writes the no-records text into
        // this view.
        emptyMessageView = (TextView) rootView.findViewById(R.id.emptyleaveorders);
        loadUserHeader();

        listView = (ListView) rootView.findViewById(R.id.listView);

        loadOrders();

        return rootView;
    }

    /**
     * Appends to the lists without clearing them, so each call adds the table's rows again. Index
     * i in each list comes from the same row. A failure anywhere is swallowed.
     */
    private void loadOrders() {
        try {

            String[] projection = {"docname",
                    "docid",
                    "docType",
                    "DeptId",
                    "empcd",
                    "StateId"};
            Cursor c = readableDb.query("tbl_orders", projection, null, null, null, null, null);

            // With an empty table the loop is skipped and the adapter is empty, so the empty view
            // with its no-records text is shown.
            if (c.moveToFirst()) {
                do {
                    departmentIds.add(c.getString(c.getColumnIndex("DeptId")));
                    stateIds.add(c.getString(c.getColumnIndex("StateId")));
                    documentTypes.add(c.getString(c.getColumnIndex("docType")));
                    documentIds.add(c.getString(c.getColumnIndex("docid")));
                    documentNames.add(c.getString(c.getColumnIndex("docname")));
                    employeeCodes.add(c.getString(c.getColumnIndex("empcd")));
                } while (c.moveToNext());
            }
            c.close();
            ordersAdapter = new OrderStatusAdapter2(getActivity(), departmentIds, stateIds, documentTypes, documentIds, documentNames, employeeCodes);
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

        // Ordered by name descending, so when several user rows exist the header uses the one
        // whose name sorts last.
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
            // Example: name ab, designation Clerk and code 12 give AB-Clerk-12.
            headerText = userName.toUpperCase() + "-" + middleText + "-" + userCode;
            mTextView.setText(headerText);
        }
        c.close();
    }
    @Override
    public void onDestroy() {
        // This pairs with the opening of the handles and helper in onCreateView. Any use of
        // readableDb after this point would throw, because the database is closed.
        readableDb.close();
        writableDb.close();
        dbHelper.close();
        super.onDestroy();
    }
}
