package nic.hp.manavsampada.fragments;

import android.app.ProgressDialog;
import android.content.ContentValues;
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

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Fetches the status of the employee's own tours and stores it locally; the stored list is
 * shown by StatusFragment.
 */
public class TourDetailFragment extends BaseFragment {
  protected View rootView;

  @Override
  public View onCreateView(final LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    rootView = inflater.inflate(R.layout.fragment_tourdetail, container, false);
    connectivity = new ConnectionDetector(getActivity());
    dbHelper = new ManavSampadaDbHelper(getActivity());
    readableDb = dbHelper.getReadableDatabase();
    writableDb = dbHelper.getWritableDatabase();

    TextView footer = (TextView) rootView.findViewById(R.id.footer);
    footer.setText(getResourceValue("project_copy_right"));

    if (connectivity.isConnected()) {
      new TourStatusTask().execute();
    } else {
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

  public class TourStatusTask extends AsyncTask<Void, Void, String> {

    private ProgressDialog progressDialog =
        new ProgressDialog(TourDetailFragment.this.getActivity());

    @Override
    protected String doInBackground(Void... params) {
      try {
        String serviceUrl = getResources().getString(R.string.tourstatus)
            + "StateId=" + getStateNameRaw() + "&EmpCode=" + getEmployeeCodeRaw();
        responseBody = httpGet(serviceUrl);

        if (responseCode != 200) {
          return lastResult;
        }
        JSONArray jsonArray = new JSONObject(responseBody).getJSONArray("Tourstatus");
        writableDb.beginTransaction();
        writableDb.delete("Tourstatus", null, null);
        for (int i = 0; i < jsonArray.length(); i++) {
          JSONObject c = jsonArray.getJSONObject(i);
          ContentValues cv = new ContentValues();
          cv.put("TourId", c.getString("TourId"));
          cv.put("TourTitle", c.getString("TourTitle"));
          cv.put("Location", c.getString("Location"));
          cv.put("StartDate", c.getString("StartDate"));
          cv.put("EndDate", c.getString("EndDate"));
          cv.put("AppliedDate", c.getString("AppliedDate"));
          cv.put("TourAppStatus", c.getString("TourAppStatus"));
          writableDb.insert("Tourstatus", null, cv);
        }
        writableDb.setTransactionSuccessful();
        writableDb.endTransaction();
        return "success";
      } catch (Exception e) {
        if (writableDb.inTransaction()) {
          writableDb.endTransaction();
        }
        return "Error Message " + e.getMessage();
      }
    }

    @Override
    protected void onPostExecute(String result) {
      progressDialog.dismiss();
      if (result.equals("success")) {
        Intent intent = new Intent(TourDetailFragment.this.getActivity(),
            WelcomeActivity.class);
        intent.putExtra("displayPosition", "42");
        startActivity(intent);
      } else {
        Toast.makeText(TourDetailFragment.this.getActivity(), result, Toast.LENGTH_SHORT).show();
      }
    }

    @Override
    protected void onPreExecute() {
      progressDialog.setMessage("Processing ...");
      progressDialog.show();
    }
  }
}
