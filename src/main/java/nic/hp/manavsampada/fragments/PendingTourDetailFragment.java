/*
 * Shows the pending tour requests stored in the local "tourrqt" table as a list, with a header for
 * the signed-in user and localized footer and empty-list texts. onCreateView opens the database
 * helper and its handles, inflates the layout, loads the list, builds the header, and then sets
 * the footer and empty text. loadTourList reads each row into seven parallel lists and passes them
 * to PendingTourAdapter. loadUserHeader joins the user's name, current designation and code into
 * one header line. onDestroy closes the handles opened in onCreateView.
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
import nic.hp.manavsampada.adapters.PendingTourAdapter;
import nic.hp.manavsampada.db.ManavSampadaDbHelper;
import nic.hp.manavsampada.utils.ConnectionDetector;

public class PendingTourDetailFragment extends BaseFragment {

    protected View rootView;
    /**
     * The seven lists are parallel: position i in each holds a column of the same row. They are
     * filled once per instance, and calling loadTourList again would append duplicates.
     */
    List<String> tourApplicationIds = new ArrayList<>();
    List<String> employeeNames = new ArrayList<>();
    List<String> startDates = new ArrayList<>();
    List<String> endDates = new ArrayList<>();
    List<String> tourTitles = new ArrayList<>();
    List<String> appliedDates = new ArrayList<>();
    List<String> selfTourFlags = new ArrayList<>();
    ListView listView;
    PendingTourAdapter tourAdapter;
    /**
     * Set only by loadUserHeader when the user table has a row; otherwise these stay null.
     */
    String headerText;
    String designation;
    String userCode;
    String userName;

    private void loadTourList() {
        try {
            String[] columns = new String[]{
                    "AppliedDate", "TourTitle", "EmployeeName",
                    "StartDate", "EndDate", "IsSelfTour", "TourApplicationID"
            };
            // All selection and ordering arguments are null, so every tourrqt row is returned with
            // just the listed columns.
            Cursor cursor = readableDb.query("tourrqt", columns, null, null, null, null, null);
            // An empty table skips the loop, leaving every list at size 0 so the empty view shows.
            if (cursor.moveToFirst()) {
                do {
                    this.appliedDates.add(cursor.getString(cursor.getColumnIndex("AppliedDate")));
                    this.tourTitles.add(cursor.getString(cursor.getColumnIndex("TourTitle")));
                    this.employeeNames.add(cursor.getString(cursor.getColumnIndex("EmployeeName")));
                    this.startDates.add(cursor.getString(cursor.getColumnIndex("StartDate")));
                    this.endDates.add(cursor.getString(cursor.getColumnIndex("EndDate")));
                    this.selfTourFlags.add(cursor.getString(cursor.getColumnIndex("IsSelfTour")));
                    this.tourApplicationIds.add(cursor.getString(cursor.getColumnIndex("TourApplicationID")));

                } while (cursor.moveToNext());
            }
            cursor.close();
            // The argument order differs from the field order, with appliedDates first and
            // tourApplicationIds last. Because every parameter is List<String>, a swapped pair
            // still compiles, so the order must follow the adapter's constructor.
            this.tourAdapter = new PendingTourAdapter(getActivity(),
                    this.appliedDates, this.tourTitles, this.employeeNames,
                    this.startDates, this.endDates, this.selfTourFlags,
                    this.tourApplicationIds);
            this.listView.setAdapter(this.tourAdapter);
            // Links the empty view only; its "no records" text is filled in later by onCreateView.
            listView.setEmptyView(rootView.findViewById(R.id.emptytourreq));

        } catch (Exception ex) {
        }

    }

    /**
     * Reads only the first user row. The designation comes from getCurrentDesignation rather than
     * from the table.
     */
    private void loadUserHeader() {
        String[] columns = new String[]{
                "code", "name"
        };
        Cursor cursor = readableDb.query("user", columns, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            TextView headerView = (TextView) rootView.findViewById(R.id.username);
            this.userName = cursor.getString(cursor.getColumnIndex("name"));
            this.designation = getCurrentDesignation();
            this.userCode = cursor.getString(cursor.getColumnIndex("code"));
            // Only the name is upper-cased, so name "abc", designation "Y" and code "12" give
            // "ABC-Y-12".
            this.headerText = this.userName.toUpperCase() + "-" + this.designation + "-" + this.userCode;
            headerView.setText(this.headerText);
        }
        cursor.close();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        connectivity = new ConnectionDetector(getActivity());
        dbHelper = new ManavSampadaDbHelper(getActivity());
        readableDb = dbHelper.getReadableDatabase();
        writableDb = dbHelper.getWritableDatabase();
        rootView = inflater.inflate(R.layout.fragment_pendingtourdetail, container, false);
        listView = (ListView) rootView.findViewById(R.id.listView);
        // The list is loaded before the header, and both run after the inflate and the listView
        // lookup that they depend on.
        loadTourList();
        loadUserHeader();
        TextView txt1 = (TextView) rootView.findViewById(R.id.footer);
        txt1.setText(getResourceValue("project_copy_right"));
        TextView txt2 = (TextView) rootView.findViewById(R.id.emptytourreq);
        txt2.setText(getResourceValue("NO_RECORDS_FOUND"));
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Closes the readable and writable handles, then the helper, then runs the base teardown.
        readableDb.close();
        writableDb.close();
        dbHelper.close();
        super.onDestroy();
    }

}
