/*
 * Lists the tour applications stored locally in the Tourstatus table, newest application first,
 * under a header naming the signed-in employee. onCreateView opens the helper and both database
 * handles, inflates the layout, fills the list, sets the footer and empty-view texts, then builds
 * the header from the user table. Each row reaches TourStatusAdapter as six parallel string lists
 * sharing one index per row, and onDestroy closes what onCreateView opened.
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
import nic.hp.manavsampada.adapters.TourStatusAdapter;
import nic.hp.manavsampada.db.ManavSampadaDbHelper;
import nic.hp.manavsampada.network.ConnectionDetector;

public class StatusFragment extends BaseFragment {
    protected View rootView;
    String employeeName, designation, employeeCode, headerText;
    TourStatusAdapter statusAdapter;
    ListView listView;
    /**
     * Parallel lists: index i in each list belongs to the i-th row of the sorted query, so all six
     * are appended together in one loop pass.
     */
    List<String> tourTitles = new ArrayList<>();
    List<String> locations = new ArrayList<>();
    List<String> startDates = new ArrayList<>();
    List<String> endDates = new ArrayList<>();
    List<String> appliedDates = new ArrayList<>();
    List<String> tourStatuses = new ArrayList<>();

    private void loadTourStatus() {
        try {
            // substr in the ORDER BY is 1-based: characters 7-10 give the year, 4-5 the month and
            // 1-2 the day, so an AppliedDate of "05-03-" plus a year sorts as that year, then
            // "-03-05".
            String[] columns = {"TourTitle", "Location", "StartDate",
                    "EndDate", "AppliedDate", "TourAppStatus"
            };

            // AppliedDate is stored as dd-MM-yyyy; reorder it so the sort is by date, newest first
            Cursor c = readableDb.query("Tourstatus", columns,
                    null, null,
                    null, null,
                    " substr(AppliedDate, 7, 4) || '-' || substr(AppliedDate, 4, 2) || '-' || substr(AppliedDate, 1, 2) DESC");

            // moveToFirst returns false on an empty table, so the loop is skipped and the lists
            // stay empty.
            if (c.moveToFirst()) {
                do {
                    String tTitle = c.getString(c.getColumnIndex("TourTitle"));
                    String location = c.getString(c.getColumnIndex("Location"));
                    String fDate = c.getString(c.getColumnIndex("StartDate"));
                    String tDate = c.getString(c.getColumnIndex("EndDate"));
                    String appDate = c.getString(c.getColumnIndex("AppliedDate"));
                    String tStatus = c.getString(c.getColumnIndex("TourAppStatus"));

                    tourTitles.add(tTitle);
                    locations.add(location);
                    startDates.add(fDate);
                    endDates.add(tDate);
                    appliedDates.add(appDate);
                    tourStatuses.add(tStatus);

                } while (c.moveToNext());
            }

            c.close();

            // Arguments follow the lists' declared order: title, location, start, end, applied
            // date, status.
            statusAdapter = new TourStatusAdapter(getActivity(), tourTitles, locations,
                    startDates, endDates, appliedDates, tourStatuses);

            listView.setAdapter(statusAdapter);
            // With zero rows the ListView shows emptytour instead, whose text onCreateView sets
            // after this call returns.
            listView.setEmptyView(rootView.findViewById(R.id.emptytour));
        } catch (Exception ex) {
        }
    }

    /**
     * Uses only the first user row; with an empty user table the header TextView keeps its layout
     * text.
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
            // The designation shown comes from getCurrentDesignation, not from the queried
            // designation column.
            designation = getCurrentDesignation();
            employeeCode = c.getString(c.getColumnIndex("code"));
            headerText = employeeName.toUpperCase() + "-" + designation + "-" + employeeCode;
            tv.setText(headerText);
        }

        c.close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Handles and rootView are set before loadTourStatus and loadUserHeader, which both query
        // readableDb and look up views in rootView.
        connectivity = new ConnectionDetector(getActivity());
        dbHelper = new ManavSampadaDbHelper(getActivity());
        readableDb = dbHelper.getReadableDatabase();
        writableDb = dbHelper.getWritableDatabase();
        rootView = inflater.inflate(R.layout.fragment_tourdetail, container, false);
        listView = (ListView) rootView.findViewById(R.id.listView);
        loadTourStatus();

        TextView textView = (TextView) rootView.findViewById(R.id.footer);
        textView.setText(getResourceValue("project_copy_right"));

        TextView et = (TextView) rootView.findViewById(R.id.emptytour);
        et.setText(getResourceValue("NO_RECORDS_FOUND"));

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
