/*
 * Shows a count for each service from the local table tbl_pendingtask, under a localized header
 * and column labels, with a footer and a message for an empty list. onCreateView opens the
 * database helper, inflates the layout, labels each view, and calls loadTaskList last. That order
 * matters, because loadTaskList sets the text of emptyMessageView, which is looked up just before
 * the call. onDestroy closes the handles opened in onCreateView.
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
import nic.hp.manavsampada.adapters.PendingTaskAdapter;
import nic.hp.manavsampada.db.ManavSampadaDbHelper;
import nic.hp.manavsampada.utils.ConnectionDetector;

public class PendingTaskFragment extends BaseFragment {

    protected View rootView;
    /**
     * Parallel lists: index i of serviceNames and counts come from the same row. Counts are kept
     * as strings exactly as stored.
     */
    List<String> serviceNames = new ArrayList<>();
    List<String> counts = new ArrayList<>();
    ListView listView;
    PendingTaskAdapter taskAdapter;
    TextView serviceNameLabel;
    TextView countLabel;
    TextView headerText;
    TextView footerText;
    TextView emptyMessageView;

    private void loadTaskList() {
        try {
            // "select *" returns every column, and getColumnIndex then picks ServiceName and
            // CountValue by name, so column order in the table does not matter.
            Cursor cursor = readableDb.rawQuery("select * from tbl_pendingtask", null);
            // A null cursor or an empty table leaves both lists empty, so the adapter shows zero
            // rows and the empty view appears.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    this.serviceNames.add(cursor.getString(cursor.getColumnIndex("ServiceName")));
                    this.counts.add(cursor.getString(cursor.getColumnIndex("CountValue")));
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
            this.taskAdapter = new PendingTaskAdapter(getActivity(), this.serviceNames, this.counts);
            this.listView.setAdapter(this.taskAdapter);
            // The empty view is the same TextView held in emptyMessageView, so the text set on the
            // next line is what shows when there are no rows.
            this.listView.setEmptyView(this.rootView.findViewById(R.id.emptypendingtask));
            this.emptyMessageView.setText(getResourceValue("NO_RECORDS_FOUND"));
        } catch (Exception ex) {
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        connectivity = new ConnectionDetector(getActivity());
        dbHelper = new ManavSampadaDbHelper(getActivity());
        readableDb = dbHelper.getReadableDatabase();
        writableDb = dbHelper.getWritableDatabase();
        rootView = inflater.inflate(R.layout.fragment_pendingtask, container, false);

        headerText = (TextView) rootView.findViewById(R.id.headerTextNotification);
        // The header and the two column labels pass their key strings straight to
        // getResourceValue; "ServiceName" and "CountValue" are also the table's column names.
        headerText.setText(getResourceValue("Pending Task"));

        listView = (ListView) rootView.findViewById(R.id.pendinglistview);

        serviceNameLabel = (TextView) rootView.findViewById(R.id.ServiceNamelb);
        serviceNameLabel.setText(getResourceValue("ServiceName"));

        countLabel = (TextView) rootView.findViewById(R.id.Countlb);
        countLabel.setText(getResourceValue("CountValue"));

        footerText = (TextView) rootView.findViewById(R.id.footer);
        footerText.setText(getResourceValue("project_copy_right"));

        // Must be assigned before loadTaskList, because the loader writes the "no records" text
        // into this view.
        emptyMessageView = (TextView) rootView.findViewById(R.id.emptypendingtask);
        loadTaskList();
        return rootView;
    }



    @Override
    public void onDestroy() {
        // Closes both handles and then the helper that opened them, before the base class's own
        // teardown.
        readableDb.close();
        writableDb.close();
        dbHelper.close();
        super.onDestroy();
    }

}
