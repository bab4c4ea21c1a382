/*
 * Keeps a local tourrqt table in step with the server and lists its rows. When a connection is
 * present, TourSyncTask requests tours for the stored state and employee code and replaces tourrqt
 * with the returned array in one transaction. On success the task starts WelcomeActivity with
 * displayPosition '44'; otherwise it toasts the error text. Without a connection, loadTourList
 * reads tourrqt into seven parallel lists for PendingTourAdapter and a no-internet dialog follows.
 */
package nic.hp.manavsampada.fragments;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import nic.hp.manavsampada.R;
import nic.hp.manavsampada.WelcomeActivity;
import nic.hp.manavsampada.adapters.PendingTourAdapter;
import nic.hp.manavsampada.db.ManavSampadaDbHelper;
import nic.hp.manavsampada.utils.ConnectionDetector;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Shows the tour requests. When online they are fetched from the server and stored locally,
 * otherwise the locally stored list is shown.
 */
public class TourDetailFragment2 extends BaseFragment {
  /**
   * Parallel lists: index i across all seven describes one tourrqt row, in cursor order, as
   * PendingTourAdapter expects.
   */
  List<String> startDates = new ArrayList<>();
  List<String> tourTitles = new ArrayList<>();
  List<String> employeeNames = new ArrayList<>();
  List<String> endDates = new ArrayList<>();
  List<String> isSelfTour = new ArrayList<>();
  List<String> applicationIds = new ArrayList<>();
  protected View rootView;
  List<String> appliedDates = new ArrayList<>();
  PendingTourAdapter tourAdapter;
  ListView tourListView;

  private void loadTourList() {
    // Any exception is swallowed, which leaves the list without an adapter.
    try {


      // Clearing first means a repeated call rebuilds the lists instead of appending duplicate
      // rows.
      appliedDates.clear();
      tourTitles.clear();
      employeeNames.clear();
      startDates.clear();
      endDates.clear();
      isSelfTour.clear();
      applicationIds.clear();
      String[] projection = {"AppliedDate", "TourTitle", "EmployeeName",
          "StartDate", "EndDate", "IsSelfTour", "TourApplicationID"};
      Cursor c = readableDb.query("tourrqt", projection, null, null, null, null,
          null);
      if (c.moveToFirst()) {
        do {
          appliedDates.add(c.getString(c.getColumnIndex("AppliedDate")));
          tourTitles.add(c.getString(c.getColumnIndex("TourTitle")));
          employeeNames.add(c.getString(c.getColumnIndex("EmployeeName")));
          startDates.add(c.getString(c.getColumnIndex("StartDate")));
          endDates.add(c.getString(c.getColumnIndex("EndDate")));
          isSelfTour.add(c.getString(c.getColumnIndex("IsSelfTour")));
          applicationIds.add(c.getString(c.getColumnIndex("TourApplicationID")));

        } while (c.moveToNext());

      }
      c.close();


      tourAdapter =
          new PendingTourAdapter(this.getActivity(), appliedDates, tourTitles, employeeNames,
              startDates, endDates, isSelfTour, applicationIds);
      tourListView.setAdapter(tourAdapter);
      tourListView.setEmptyView(rootView.findViewById(
          R.id.emptyElementleave));
      tourListView.setEmptyView(rootView.findViewById(
          R.id.username));

    } catch (Exception e) {
    }
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    rootView = inflater.inflate(R.layout.fragment_tourdetail, container, false);
    connectivity = new ConnectionDetector(getActivity());
    dbHelper = new ManavSampadaDbHelper(getActivity());
    readableDb = dbHelper.getReadableDatabase();
    writableDb = dbHelper.getWritableDatabase();
    tourListView = (ListView) rootView.findViewById(R.id.listView);

    TextView footer = (TextView) rootView.findViewById(R.id.footer);
    footer.setText(getResourceValue("project_copy_right"));


    // Only one path runs: online, the list is not filled here and the task's result decides what
    // follows; offline, the stored rows are loaded before the dialog appears.
    if (connectivity.isConnected()) {
      TourSyncTask task = new TourSyncTask();
      task.execute();

    } else {
      loadTourList();
      showNoInternetDialog();
    }
    return rootView;
  }

  @Override
  public void onDestroy() {
    readableDb.close();
    writableDb.close();
    dbHelper.close();
    super.onDestroy();
  }


  public class TourSyncTask extends AsyncTask<Void, Void, String> {

    private ProgressDialog progressDialog =
        new ProgressDialog(TourDetailFragment2.this.getActivity());

    @Override
    protected String doInBackground(Void... params) {
      try {

        String stateCode = getStateNameRaw();
        String empCode = getEmployeeCodeRaw();
        String serviceUrl = getResources().getString(R.string.tourrequest);
        // The parameters are appended straight after the base string with no '?' or leading '&',
        // so the tourrequest resource must end with one. Example: state '02' and employee '1234'
        // give the base string followed by 'StateId=02&ReportingOfficerID=1234'.
        String urlParameters = "StateId=" + stateCode
            + "&"
            + "ReportingOfficerID=" + empCode;

        serviceUrl = serviceUrl + urlParameters;

        responseBody = httpGet(serviceUrl);

        // Any response code other than 200 returns lastResult, which onPostExecute shows as a
        // toast.
        if (responseCode == 200) {
          JSONObject json = new JSONObject(responseBody);
          // The delete and every insert share one transaction; if a row fails to parse, the catch
          // ends the transaction without setTransactionSuccessful, which rolls it back and keeps
          // the old rows.
          writableDb.beginTransaction();


          JSONArray jsonArray = json.getJSONArray("tourrqt");
          writableDb.delete("tourrqt", null, null);
          for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject c = jsonArray.getJSONObject(i);
            ContentValues cv = new ContentValues();
            // Each column takes the JSON key of the same name; a missing key makes getString
            // throw, which aborts the whole sync.
            cv.put("TourApplicationID", c.getString("TourApplicationID"));
            cv.put("EmployeeName", c.getString("EmployeeName"));
            cv.put("StartDate", c.getString("StartDate"));
            cv.put("EndDate", c.getString("EndDate"));
            cv.put("TourTitle", c.getString("TourTitle"));
            cv.put("AppliedDate", c.getString("AppliedDate"));
            cv.put("IsSelfTour", c.getString("IsSelfTour"));

            writableDb.insert("tourrqt", null, cv);
            cv.clear();

          }
          writableDb.setTransactionSuccessful();
          writableDb.endTransaction();

        } else {
          return lastResult;
        }

        return "success";
      } catch (Exception e) {
        // the failure may have happened before the transaction was started
        if (writableDb.inTransaction()) {
          writableDb.endTransaction();
        }
        // This text starts with 'Error Message', so it never equals 'success', and onPostExecute
        // toasts it.
        return "Error Message " + e.getMessage();
      }
    }

    @Override
    protected void onPostExecute(String result) {
      progressDialog.hide();
      // Only the exact string 'success' leads to WelcomeActivity; any other text is shown as a
      // short toast instead.
      if (result.equals("success")) {
        Intent intent = new Intent(TourDetailFragment2.this.getActivity(),
            WelcomeActivity.class);
        intent.putExtra("displayPosition", "44");
        startActivity(intent);
      } else {
        Toast.makeText(TourDetailFragment2.this.getActivity(), result, Toast.LENGTH_SHORT).show();
      }
    }

    @Override
    protected void onPreExecute() {
      progressDialog.setMessage("Processing ...");
      // The dialog is shown on the UI thread before the background work starts and is hidden in
      // onPostExecute.
      progressDialog.show();
    }
  }
}
