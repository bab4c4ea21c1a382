/*
 * Fills a list view from the locally stored leave cancellation requests and makes no network call.
 * onCreateView opens the database and finds the list before loadCancelRequests runs.
 * loadCancelRequests copies every row into thirteen parallel string lists and hands them to
 * CancelPendingLeaveAdapter. onCreateView then sets the footer and empty-view texts and fills the
 * header. The database handles live from onCreateView until onDestroy.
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
import nic.hp.manavsampada.adapters.CancelPendingLeaveAdapter;
import nic.hp.manavsampada.db.ManavSampadaDbHelper;
import nic.hp.manavsampada.utils.ConnectionDetector;

/**
 * Lists the leave cancellation requests stored in the local database, with a header showing the
 * current user.
 */
public class CancelLeaveRequestsFragment extends BaseFragment {

  protected View rootView;
  CancelPendingLeaveAdapter cancelLeaveAdapter;
  ListView listView;
  String designation, name, employeeCode, headerText;
  /**
   * Parallel lists: index i in every list describes the same request row, in cursor order, and the
   * adapter relies on that alignment.
   */
  List<String> employeeFullNames = new ArrayList<>();
  List<String> appliedOnDates = new ArrayList<>();
  List<String> leaveTypeNames = new ArrayList<>();
  List<String> fromDates = new ArrayList<>();
  List<String> toDates = new ArrayList<>();
  List<String> startDayHalves = new ArrayList<>();
  List<String> leaveStatusNames = new ArrayList<>();
  List<String> cancellationRequestDates = new ArrayList<>();
  List<String> verifiedOnDates = new ArrayList<>();
  List<String> remarksList = new ArrayList<>();
  List<String> addressesDuringLeave = new ArrayList<>();
  List<String> isForwardedList = new ArrayList<>();
  List<String> empLeaveHistIds = new ArrayList<>();

  /**
   * Reads the cancellation requests from the local table and shows them in the list.
   */
  private void loadCancelRequests() {
    // Any exception is swallowed, which leaves the list without an adapter.
    try {


      String[] projection =
          {
              "EmployeeFullName",
              "AppliedOn",
              "LeaveTypeName",
              "FromDate",
              "ToDate", "StartDayHalf",
              "LeaveStatusName", "CancellationRequestDate",
              "VerifiedOn",
              "Remarks",
              "AddressDuringLeave", "IsForwarded", "EmpLeaveHistID"};
      // All rows of cancelleaverqt are read with no filter or ordering, so the list follows
      // whatever order the query returns.
      Cursor c = readableDb.query("cancelleaverqt", projection, null,
          null, null, null,

          null);


      // moveToFirst returns false for an empty table, so the lists stay empty and the ListView
      // shows the empty view set below.
      if (c.moveToFirst()) {
        do {
          employeeFullNames.add(c.getString(c.getColumnIndex("EmployeeFullName")));
          appliedOnDates.add(c.getString(c.getColumnIndex("AppliedOn")));
          leaveTypeNames.add(c.getString(c.getColumnIndex("LeaveTypeName")));
          fromDates.add(c.getString(c.getColumnIndex("FromDate")));
          toDates.add(c.getString(c.getColumnIndex("ToDate")));
          startDayHalves.add(c.getString(c.getColumnIndex("StartDayHalf")));
          leaveStatusNames.add(c.getString(c.getColumnIndex("LeaveStatusName")));
          cancellationRequestDates
              .add(c.getString(c.getColumnIndex("CancellationRequestDate")));
          verifiedOnDates.add(c.getString(c.getColumnIndex("VerifiedOn")));
          remarksList.add(c.getString(c.getColumnIndex("Remarks")));
          addressesDuringLeave.add(c.getString(c.getColumnIndex("AddressDuringLeave")));
          isForwardedList.add(c.getString(c.getColumnIndex("IsForwarded")));
          empLeaveHistIds.add(c.getString(c.getColumnIndex("EmpLeaveHistID")));
        } while (c.moveToNext());
      }
      c.close();


      cancelLeaveAdapter =
          new CancelPendingLeaveAdapter(this.getActivity(), employeeFullNames, appliedOnDates,
              leaveTypeNames, fromDates, toDates, startDayHalves, leaveStatusNames,
              cancellationRequestDates, verifiedOnDates, remarksList, addressesDuringLeave,
              isForwardedList, empLeaveHistIds);
      listView.setAdapter(cancelLeaveAdapter);
      // The ListView shows this view whenever the adapter has no rows; its text is set afterwards
      // in onCreateView.
      listView.setEmptyView(rootView.findViewById(
          R.id.emptycanappleavereq));

    } catch (Exception e) {
    }
  }

  private void loadHeader() {

    String[] projection =
        {"code", "name",
            "designation"};
    // Only the first user row is used, and the header reads 'name-designation-code', for example
    // 'abc-Clerk-7'; the designation comes from getCurrentDesignation, not from the cursor.
    Cursor cur = readableDb.query("user", projection, null, null, null, null,
        null);
    if (cur.moveToFirst()) {
      TextView headerLabel = (TextView) rootView.findViewById(R.id.username);
      name = cur.getString(cur.getColumnIndex("name"));
      designation = getCurrentDesignation();
      employeeCode = cur.getString(cur.getColumnIndex("code"));
      headerText = name + "-" + designation + "-" + employeeCode;
      headerLabel.setText(headerText);
    }
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    connectivity = new ConnectionDetector(getActivity());
    dbHelper = new ManavSampadaDbHelper(getActivity());
    readableDb = dbHelper.getReadableDatabase();
    writableDb = dbHelper.getWritableDatabase();

    rootView = inflater.inflate(R.layout.fragment_cancelleaverequests, container, false);

    // The list must be found before loadCancelRequests, which sets its adapter and empty view.
    listView = (ListView) rootView.findViewById(R.id.listView);
    loadCancelRequests();
    TextView cancelleaverqueststxt = (TextView) rootView.findViewById(R.id.footer);
    cancelleaverqueststxt.setText(getResourceValue("project_copy_right"));
    TextView emcancelleaverqueststxt = (TextView) rootView.findViewById(R.id.emptycanappleavereq);
    emcancelleaverqueststxt.setText(getResourceValue("NO_RECORDS_FOUND"));

    loadHeader();
    return rootView;
  }

  @Override
  public void onDestroy() {
    // Closes the handles opened in onCreateView, closing the helper last.
    readableDb.close();
    writableDb.close();
    dbHelper.close();
    super.onDestroy();
  }
}
