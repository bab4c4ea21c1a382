/*
 * Shows the pending leave requests stored in the local "leaverqt" table as a list, with a header
 * for the signed-in user and localized footer and empty-list texts. onCreateView opens the
 * database helper and its two handles, inflates the layout, fills the list, sets the footer and
 * empty text, and then builds the header. onDestroy closes what onCreateView opened. loadLeaveList
 * copies each row into nine parallel lists that share one index per row and hands them to
 * PendingLeaveAdapter. Both loaders read rootView, so they may only run after the inflate.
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
import nic.hp.manavsampada.adapters.PendingLeaveAdapter;
import nic.hp.manavsampada.db.ManavSampadaDbHelper;
import nic.hp.manavsampada.utils.ConnectionDetector;

public class PendingLeaveDetailFragment extends BaseFragment {

    protected View rootView;
    /**
     * The nine lists are parallel: position i in each holds a column of the same cursor row, so
     * they must grow together and never be reordered one by one. They are created once per
     * instance, so a second call of loadLeaveList would append to them rather than replace them.
     */
    List<String> leaveIds = new ArrayList<>();
    List<String> employeeNames = new ArrayList<>();
    List<String> fromDates = new ArrayList<>();
    List<String> toDates = new ArrayList<>();
    List<String> leaveTypes = new ArrayList<>();
    List<String> appliedDates = new ArrayList<>();
    List<String> startDayHalves = new ArrayList<>();
    List<String> remarksList = new ArrayList<>();
    List<String> addressesDuringLeave = new ArrayList<>();
    ListView listView;
    PendingLeaveAdapter leaveAdapter;
    /**
     * These four strings are set only by loadUserHeader, and only when the user table has a row;
     * otherwise they stay null.
     */
    String headerText;
    String designation;
    String employeeCode;
    String userName;

    private void loadLeaveList() {
        try {
            String[] columns = new String[]{
                    "EmpLeaveHistID", "EmployeeFullName", "FromDate", "ToDate",
                    "LeaveTypeName", "AppliedOn", "StartDayHalf", "Remarks",
                    "AddressDuringLeave"
            };
            // With every selection and ordering argument null, the query returns all rows of
            // leaverqt, limited to the listed columns, in the order SQLite yields them; two stored
            // requests give lists of size 2.
            Cursor cursor = readableDb.query("leaverqt", columns, null, null, null, null, null);
            // On an empty table moveToFirst is false, so the lists stay empty and the adapter gets
            // zero rows, which lets the empty view show.
            if (cursor.moveToFirst()) {
                do {
                    this.leaveIds.add(cursor.getString(cursor.getColumnIndex("EmpLeaveHistID")));
                    this.employeeNames.add(cursor.getString(cursor.getColumnIndex("EmployeeFullName")));
                    this.fromDates.add(cursor.getString(cursor.getColumnIndex("FromDate")));
                    this.toDates.add(cursor.getString(cursor.getColumnIndex("ToDate")));
                    this.leaveTypes.add(cursor.getString(cursor.getColumnIndex("LeaveTypeName")));
                    this.appliedDates.add(cursor.getString(cursor.getColumnIndex("AppliedOn")));
                    this.startDayHalves.add(cursor.getString(cursor.getColumnIndex("StartDayHalf")));
                    this.remarksList.add(cursor.getString(cursor.getColumnIndex("Remarks")));
                    this.addressesDuringLeave.add(cursor.getString(cursor.getColumnIndex("AddressDuringLeave")));

                } while (cursor.moveToNext());
            }
            // getString copies each value out, so the cursor can be closed before the adapter is
            // built.
            cursor.close();

            // All nine parameters are List<String>, so swapping two arguments still compiles but
            // shows values in the wrong fields; the order must match the adapter's constructor.
            this.leaveAdapter = new PendingLeaveAdapter(getActivity(),
                    this.leaveIds, this.employeeNames, this.fromDates, this.toDates, this.leaveTypes, this.appliedDates, this.startDayHalves, this.remarksList, this.addressesDuringLeave);
            this.listView.setAdapter(this.leaveAdapter);
            listView.setEmptyView(rootView.findViewById(R.id.emptyleavereq));  // when adapter is empty

        } catch (Exception ex) {
        }

    }

    /**
     * Only the first row of the user table is read. The designation comes from
     * getCurrentDesignation, not from the cursor.
     */
    private void loadUserHeader() {
        String[] columns = new String[]{
                "code", "name"
        };
        Cursor cursor = readableDb.query("user", columns, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            // This local TextView shadows the String field headerText, so the assignment below
            // uses "this." to reach the field.
            TextView headerText = (TextView) rootView.findViewById(R.id.username);
            this.userName = cursor.getString(cursor.getColumnIndex("name"));
            this.designation = getCurrentDesignation();
            this.employeeCode = cursor.getString(cursor.getColumnIndex("code"));
            // Name, designation and code are joined with "-", so "X", "Y" and "12" give "X-Y-12";
            // unlike the tour screen, the name is not upper-cased.
            this.headerText = this.userName + "-" + this.designation + "-" + this.employeeCode;
            headerText.setText(this.headerText);
        }
        cursor.close();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The helper and both handles are created before any loader runs, because the loaders
        // query readableDb.
        connectivity = new ConnectionDetector(getActivity());
        dbHelper = new ManavSampadaDbHelper(getActivity());
        readableDb = dbHelper.getReadableDatabase();
        writableDb = dbHelper.getWritableDatabase();
        rootView = inflater.inflate(R.layout.fragment_pendingleavedetail, container, false);
        listView = (ListView) rootView.findViewById(R.id.listView);
        // setEmptyView only links the view, so the "no records" text set a few lines later still
        // appears when the list is empty.
        loadLeaveList();


        TextView footerText = (TextView) rootView.findViewById(R.id.footer);
        footerText.setText(getResourceValue("project_copy_right"));

        TextView txt = (TextView) rootView.findViewById(R.id.emptyleavereq);
        txt.setText(getResourceValue("NO_RECORDS_FOUND"));
        loadUserHeader();
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Closes the two handles before the helper that produced them, then lets the base class
        // finish.
        readableDb.close();
        writableDb.close();
        dbHelper.close();
        super.onDestroy();
    }

}
