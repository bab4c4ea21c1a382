/*
 * When a connection is available on opening, a background task fetches the tour statuses for the
 * saved state and employee code. It replaces the local Tourstatus table with them through
 * storeRows, and on success it restarts WelcomeActivity with a display position; otherwise a toast
 * shows the error. The fragment opens its own database handles. They are closed in onDestroy, or
 * in the task's onCancelled when a fetch is still running.
 */
package nic.hp.manavsampada.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import nic.hp.manavsampada.R;
import nic.hp.manavsampada.WelcomeActivity;
import nic.hp.manavsampada.db.ManavSampadaDbHelper;
import nic.hp.manavsampada.utils.ConnectionDetector;

/*
 * Fetches the status of the employee's own tours and stores it locally; the stored list is
 * shown by StatusFragment.
 */
public class TourDetailFragment extends BaseFragment {
  protected View rootView;
  TourStatusTask tourStatusTask;

  @Override
  public View onCreateView(final LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    rootView = inflater.inflate(R.layout.fragment_tourdetail, container, false);
    connectivity = new ConnectionDetector(getActivity());
    dbHelper = new ManavSampadaDbHelper(getActivity());
    readableDb = dbHelper.getReadableDatabase();
    // Both handles must be open before getResourceValue and storeRows, which read and write
    // through them.
    writableDb = dbHelper.getWritableDatabase();

    TextView footer = (TextView) rootView.findViewById(R.id.footer);
    footer.setText(getResourceValue("project_copy_right"));

    if (connectivity.isConnected()) {
      tourStatusTask = new TourStatusTask();
      tourStatusTask.execute();
    } else {
      // No task is started here, so onDestroy closes the handles itself.
      showNoInternetDialog();
    }
    return rootView;
  }

  @Override
  public void onDestroy() {
    if (tourStatusTask != null) {
      // The dialog is dismissed whether or not the task has ended; dismissing a dialog that is no
      // longer showing does nothing.
      tourStatusTask.progressDialog.dismiss();
    }
    // a fetch still running is dropped, and closes the database when it ends
    if (tourStatusTask == null || !tourStatusTask.cancel(false)) {
      readableDb.close();
      writableDb.close();
      dbHelper.close();
    }
    super.onDestroy();
  }

  public class TourStatusTask extends AsyncTask<Void, Void, String> {

    /**
     * Built when the task object is created, so the fragment must be attached to an activity at
     * that point.
     */
    private ProgressDialog progressDialog =
        new ProgressDialog(TourDetailFragment.this.getActivity());

    @Override
    protected String doInBackground(Void... params) {
      // The URL is the tourstatus string resource followed directly by the query, so that resource
      // must end where a query string starts. The array and the table are both named Tourstatus,
      // and each listed name is both a JSON field and a column.
      return storeRows(getResources().getString(R.string.tourstatus) + "StateId=" + getStateNameRaw()
              + "&EmpCode=" + getEmployeeCodeRaw(), "Tourstatus", "Tourstatus", "TourId", "TourTitle",
          "Location", "StartDate", "EndDate", "AppliedDate", "TourAppStatus");
    }

    @Override
    protected void onPostExecute(String result) {
      progressDialog.dismiss();
      if (result.equals("success")) {
        Intent intent = new Intent(TourDetailFragment.this.getActivity(),
            WelcomeActivity.class);
        // The position is passed as a String extra, not an int.
        intent.putExtra("displayPosition", "42");
        startActivity(intent);
      } else {
        // result is either the localized service error or "Error Message " followed by the
        // exception text, both from storeRows.
        Toast.makeText(TourDetailFragment.this.getActivity(), result, Toast.LENGTH_SHORT).show();
      }
    }

    @Override
    protected void onCancelled() {
      // Runs on the main thread only after a cancelled doInBackground has returned, so the handles
      // are closed once the task no longer uses them.
      readableDb.close();
      writableDb.close();
      dbHelper.close();
    }

    @Override
    protected void onPreExecute() {
      progressDialog.setMessage("Processing ...");
      progressDialog.show();
    }
  }
}
