/*
 * Shows the pending alert approvals stored in the local tbl_alertapprovals table as a list, under
 * a header built from the stored user record. onCreateView opens the database, inflates the layout
 * and finds its views before it calls loadUserHeader and loadAlerts, because both read through
 * readableDb and rootView. loadAlerts copies each table row into seven parallel lists and hands
 * them to AlertApprovalAdapter. onDestroy closes the database handles that onCreateView opened.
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
import nic.hp.manavsampada.adapters.AlertApprovalAdapter;
import nic.hp.manavsampada.db.ManavSampadaDbHelper;
import nic.hp.manavsampada.utils.ConnectionDetector;

public class AlertApprovalFragment extends BaseFragment {
    ListView listView;
    AlertApprovalAdapter alertAdapter;
    protected View rootView;
    /**
     * These parallel lists share one index per table row, so entry i of every list belongs to the
     * same alert.
     */
    List<String>stateIds=new ArrayList<String>();
    List<String>deptIds=new ArrayList<String>();
    List<String>empCodes=new ArrayList<String>();
    List<String>uniqueIds=new ArrayList<String>();
    List<String>alertStrings=new ArrayList<String>();
    List<String>localAlertStrings=new ArrayList<String>();
    List<String>alertDates=new ArrayList<String>();
    String headerText,userName,designation,userCode;
    TextView emptyView;
    private void loadAlerts() {
        // The lists are cleared first so that calling loadAlerts again rebuilds the rows instead
        // of adding duplicates.
        stateIds.clear();
        deptIds.clear();
        empCodes.clear();
        uniqueIds.clear();
        alertStrings.clear();
        localAlertStrings.clear();
        alertDates.clear();
        try{
            String[] cols={"DeptId","AlertsString","AlertsStringLocal","StateId","UniqueId","AlertsDate","empcd"};
            // The query has no selection and no ordering, so every row comes back in the table's
            // own order.
            Cursor cursor=readableDb.query("tbl_alertapprovals",cols,null,null,null,null,null);
            if(cursor.moveToFirst()){
                do{
                    stateIds.add(cursor.getString(cursor.getColumnIndex("StateId")));
                    deptIds.add(cursor.getString(cursor.getColumnIndex("DeptId")));
                    empCodes.add(cursor.getString(cursor.getColumnIndex("empcd")));
                    uniqueIds.add(cursor.getString(cursor.getColumnIndex("UniqueId")));
                    alertStrings.add(cursor.getString(cursor.getColumnIndex("AlertsString")));
                    localAlertStrings.add(cursor.getString(cursor.getColumnIndex("AlertsStringLocal")));
                    alertDates.add(cursor.getString(cursor.getColumnIndex("AlertsDate")));
                }while (cursor.moveToNext());
            }
            cursor.close();
            alertAdapter=new AlertApprovalAdapter(getActivity(),stateIds,deptIds,empCodes,uniqueIds,alertStrings,localAlertStrings,alertDates);
            listView.setAdapter(alertAdapter);
            // When the adapter has zero rows, the ListView hides itself and shows the
            // emptyalertapprovals view, whose text is set on the next line.
            listView.setEmptyView(rootView.findViewById(R.id.emptyalertapprovals));
            emptyView.setText(getResourceValue("NO_RECORDS_FOUND"));
        }catch (Exception e){
            // Any exception from the query or from binding the views is printed and not rethrown.
            e.printStackTrace();
        }
    }

    public void loadUserHeader() {
        String[] columns = {"code", "name", "department","designation","StateName","password","employeeCode"};
        // The rows are sorted by name descending and only the first is used, so with several users
        // the header shows the name that sorts last.
        Cursor cursor = readableDb.query("user", columns, null, null, null, null, "name DESC");
        if (cursor.moveToFirst()) {
            TextView usernameTextView = (TextView) rootView.findViewById(R.id.username);
            userName = cursor.getString(cursor.getColumnIndex("name"));
            userCode = cursor.getString(cursor.getColumnIndex("code"));
            designation = getCurrentDesignation();
            // For example, name "asha", designation "Clerk" and code "12" give "ASHA-Clerk-12".
            headerText = (userName.toUpperCase())+"-"+designation+"-"+userCode;
            usernameTextView.setText(headerText);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        connectivity = new ConnectionDetector(getActivity());
        dbHelper = new ManavSampadaDbHelper(getActivity());
        readableDb = dbHelper.getReadableDatabase();
        writableDb=dbHelper.getWritableDatabase();
        rootView=inflater.inflate(R.layout.fragment_alertapproval, container, false);
        TextView footerTextView=(TextView)rootView.findViewById(R.id.footer);
        footerTextView.setText(getResourceValue("project_copy_right"));
        loadUserHeader();
        listView=(ListView)rootView.findViewById(R.id.listView);
        // listView and emptyView must be assigned before loadAlerts runs, because it calls methods
        // on both.
        emptyView=(TextView)rootView.findViewById(R.id.emptyalertapprovals);
        loadAlerts();
        return rootView;
    }
    @Override
    public void onDestroy() {
        readableDb.close();
        writableDb.close();
        dbHelper.close();
        super.onDestroy();
    }
}
