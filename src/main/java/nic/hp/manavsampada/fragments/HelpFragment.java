/*
 * Shows the leave approve/reject records stored locally in the AppRejList table, under a header
 * naming the signed-in employee. onCreateView opens the database helper and both database handles,
 * inflates the layout, fills the list from AppRejList, sets the empty-view and footer texts, then
 * builds the header from the user table. Row data reaches LeaveApproveRejectAdapter as twelve
 * parallel string lists, where each row's values sit at the same index in every list. onDestroy
 * closes both handles and the helper that onCreateView opened.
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
import nic.hp.manavsampada.adapters.LeaveApproveRejectAdapter;
import nic.hp.manavsampada.db.ManavSampadaDbHelper;
import nic.hp.manavsampada.network.ConnectionDetector;

public class HelpFragment extends BaseFragment {
    protected View rootView;
    String employeeName, designation, employeeCode, headerText;
    LeaveApproveRejectAdapter leaveAdapter;
    ListView listView;

    /**
     * Parallel lists: index i in each list belongs to the i-th AppRejList row read, so all twelve
     * are appended together in one loop pass.
     */
    List<String> empLeaveHistIds = new ArrayList<>();
    List<String> fromDates = new ArrayList<>();
    List<String> toDates = new ArrayList<>();
    List<String> leaveStatuses = new ArrayList<>();
    List<String> leaveTypeNames = new ArrayList<>();
    List<String> appliedOnDates = new ArrayList<>();
    List<String> remarks = new ArrayList<>();
    List<String> employeeFullNames = new ArrayList<>();
    List<String> addressesDuringLeave = new ArrayList<>();
    List<String> forwardedFlags = new ArrayList<>();
    List<String> startDayHalves = new ArrayList<>();
    List<String> verifiedOnDates = new ArrayList<>();

    private void loadLeaveHistory() {
        try {
            String[] columns = {"EmpLeaveHistID", "FromDate", "ToDate",
                    "LeaveStatus", "LeaveTypeName", "AppliedOn",
                    "Remarks", "EmployeeFullName", "AddressDuringLeave",
                    "IsForwarded", "StartDayHalf", "VerifiedOn"
            };

            // No selection and no orderBy, so every stored row is read, in the table's own order.
            Cursor c = readableDb.query("AppRejList", columns,
                    null, null,
                    null, null,
                    null);

            // moveToFirst returns false on an empty table, so the loop is skipped and the lists
            // stay empty.
            if (c.moveToFirst()) {
                do {
                    // Columns are found by name, so the order of the columns array does not
                    // matter; getString returns each value as text whatever its stored type.
                    String fDate = c.getString(c.getColumnIndex("FromDate"));
                    String tDate = c.getString(c.getColumnIndex("ToDate"));
                    String lStatus = c.getString(c.getColumnIndex("LeaveStatus"));
                    String ltName = c.getString(c.getColumnIndex("LeaveTypeName"));
                    String appOn = c.getString(c.getColumnIndex("AppliedOn"));
                    String remrk = c.getString(c.getColumnIndex("Remarks"));
                    String eFN = c.getString(c.getColumnIndex("EmployeeFullName"));
                    String addDuringL = c.getString(c.getColumnIndex("AddressDuringLeave"));
                    String isForw = c.getString(c.getColumnIndex("IsForwarded"));
                    String sDHlf = c.getString(c.getColumnIndex("StartDayHalf"));
                    String verOn = c.getString(c.getColumnIndex("VerifiedOn"));
                    String ehId = c.getString(c.getColumnIndex("EmpLeaveHistID"));

                    fromDates.add(fDate);
                    toDates.add(tDate);
                    leaveStatuses.add(lStatus);
                    leaveTypeNames.add(ltName);
                    appliedOnDates.add(appOn);
                    remarks.add(remrk);
                    employeeFullNames.add(eFN);
                    addressesDuringLeave.add(addDuringL);
                    forwardedFlags.add(isForw);
                    startDayHalves.add(sDHlf);
                    verifiedOnDates.add(verOn);
                    empLeaveHistIds.add(ehId);

                } while (c.moveToNext());
            }

            c.close();

            // The adapter takes the lists in a different order from the columns array: the ID list
            // goes last, after the verified-on dates.
            leaveAdapter = new LeaveApproveRejectAdapter(getActivity(), fromDates, toDates,
                    leaveStatuses, leaveTypeNames, appliedOnDates, remarks, employeeFullNames,
                    addressesDuringLeave, forwardedFlags, startDayHalves, verifiedOnDates,
                    empLeaveHistIds);

            listView.setAdapter(leaveAdapter);
            // With zero rows the ListView hides itself and shows emptyElementleave, whose text
            // onCreateView sets after this call returns.
            listView.setEmptyView(rootView.findViewById(R.id.emptyElementleave));
        } catch (Exception ex) {
        }
    }

    /**
     * Only the first user row is used; with an empty user table the header TextView keeps its
     * layout text.
     */
    private void loadUserHeader() {
        String[] columns = {"code", "name", "designation"};

        Cursor c = readableDb.query("user", columns,
                null, null,
                null, null,
                null);

        if (c.moveToFirst()) {
            TextView tv = (TextView) rootView.findViewById(R.id.username);
            employeeName = c.getString(c.getColumnIndex("name"));
            // The designation shown comes from getCurrentDesignation, not from the designation
            // column in the query.
            designation = getCurrentDesignation();
            employeeCode = c.getString(c.getColumnIndex("code"));
            // Example: name "abc", designation D and code 12 give the header "ABC-D-12".
            headerText = employeeName.toUpperCase() + "-" + designation + "-" + employeeCode;
            tv.setText(headerText);
        }

        c.close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The handles and rootView are set before loadLeaveHistory and loadUserHeader run, because
        // both query readableDb and look up views in rootView.
        connectivity = new ConnectionDetector(getActivity());
        dbHelper = new ManavSampadaDbHelper(getActivity());
        readableDb = dbHelper.getReadableDatabase();
        writableDb = dbHelper.getWritableDatabase();
        rootView = inflater.inflate(R.layout.fragment_leavedetail, container, false);
        listView = (ListView) rootView.findViewById(R.id.listView);
        loadLeaveHistory();
        TextView empty = (TextView) rootView.findViewById(R.id.emptyElementleave);
        empty.setText(getResourceValue("NO_RECORDS_FOUND"));
        TextView tv = (TextView) rootView.findViewById(R.id.footer);
        tv.setText(getResourceValue("project_copy_right"));
        loadUserHeader();
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Releases both handles and the helper opened in onCreateView before the base class
        // teardown runs.
        readableDb.close();
        writableDb.close();
        dbHelper.close();
        super.onDestroy();
    }
}
