/*
 * Asks the server to delete one pending leave application, identified by the LeaveHistID extra of
 * the hosting activity's intent. When online, onCreateView calls deletePendingLeave, which first
 * records the request in the local deletependingleave table and then starts DeleteLeaveTask on the
 * thread-pool executor. The task sends state, leave history ID, employee code and department to
 * the delete URL and reads a status and message from the response. Whatever the result, it then
 * opens WelcomeActivity at position 2 and toasts the outcome. When offline, only the no-internet
 * dialog is shown.
 */
package nic.hp.manavsampada.fragments;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import nic.hp.manavsampada.R;
import nic.hp.manavsampada.WelcomeActivity;
import nic.hp.manavsampada.db.ManavSampadaDbHelper;
import nic.hp.manavsampada.network.ConnectionDetector;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeleteLeaveFragment extends BaseFragment {

	protected View rootView;
	/**
	 * Filled from BaseFragment helpers in deletePendingLeave and handed to DeleteLeaveTask's
	 * constructor.
	 */
	String stateId, employeeCode, departmentCode;

	/**
	 * The local insert is committed before the task is created, so the request row exists even if
	 * the network call later fails. Returns false only when some step in the try block throws, in
	 * which case the task is not started.
	 */
	private boolean deletePendingLeave() {
		Intent intent = getActivity().getIntent();
		boolean returnValue = true;
		String leaveHistId = "";
		
		stateId = getStateNameRaw();
		// Null when the intent lacks the extra; the local row then stores a null EmpLeaveHistID.
		leaveHistId = intent.getStringExtra("LeaveHistID");
		employeeCode = getEmployeeCodeRaw();
		departmentCode = getDepartmentRaw();

		try {
			writableDb.beginTransaction();
			ContentValues factors = new ContentValues();
			factors.put("StateID", stateId);
			factors.put("EmpLeaveHistID", leaveHistId);
			factors.put("EmpCode", employeeCode);
			factors.put("DeptCode", departmentCode);
			
			writableDb.insert("deletependingleave", null,
					factors);
			factors.clear();

			writableDb.setTransactionSuccessful();
			writableDb.endTransaction();

			// executeOnExecutor runs the task on the shared thread pool instead of the default
			// serial executor, so it does not queue behind other AsyncTasks.
			new DeleteLeaveTask(stateId, leaveHistId, employeeCode,
					departmentCode)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (Exception exception) {
			returnValue = false;
		}
		return returnValue;
	}

	/**
	 * Keeps its own fields for the four identifiers, plus a handle to writableDb captured when the
	 * task is built.
	 */
	public class DeleteLeaveTask extends AsyncTask<Void, Void, String> {
		protected String status;
		protected String message;
		String stateId, leaveHistId, employeeCode, departmentCode;

		/**
		 * Captured at construction, so it is whatever writableDb held when the task was created.
		 */
		protected SQLiteDatabase database = writableDb;

		DeleteLeaveTask(String stateId, String leaveHistId,
				String employeeCode, String departmentCode) {
			this.stateId = stateId;
			this.leaveHistId = leaveHistId;
			this.employeeCode = employeeCode;
			this.departmentCode = departmentCode;
		}

		private ProgressDialog progressDialog = new ProgressDialog(
				DeleteLeaveFragment.this.getActivity());

		@Override
		protected String doInBackground(Void... params) {
			// With state S, leave H, employee E and department D, the webdeleteleaveurl resource
			// gets &StateID=S&EmpLeaveHistID=H&EmpCode=E&DeptCode=D appended.
			String url = getResources().getString(R.string.webdeleteleaveurl)
					+ "&StateID=" + stateId;
			url = url + "&EmpLeaveHistID=" + leaveHistId;
			url = url + "&EmpCode=" + employeeCode;
			url = url + "&DeptCode=" + departmentCode;

			responseBody = httpGet(url);
			try {
				if (responseCode == 200) {

					JSONObject json = new JSONObject(responseBody);

					// The response's deletependingleave object carries message and status; status
					// "true" returns the server's message directly, and onPostExecute toasts it.
					JSONObject jsonStatus = json
							.getJSONObject("deletependingleave");
					message = jsonStatus.getString("message");
					status = jsonStatus.getString("status");

					if (status.equals("true")) {
						return message;
					}
					// Other statuses continue here. Inside one transaction the table is cleared
					// and refilled from the same key read as an array, with ids 1, 2, ... assigned
					// in array order.
					database.beginTransaction();
					JSONArray array = json.getJSONArray("deletependingleave");

					database.delete("deletependingleave", null, null);

					int i = 1;
					for (i = 0; i < array.length(); i++) {
						JSONObject object = array.getJSONObject(i);
						ContentValues factors = new ContentValues();
						factors.put("id", i+1);
						factors.put("StateID", object.getString("StateID"));
						factors.put("EmpLeaveHistID",
								object.getString("EmpLeaveHistID"));
						factors.put("EmpCode", object.getString("EmpCode"));
						factors.put("DeptCode", object.getString("DeptCode"));

						database.insert("deletependingleave", null,
								factors);
						factors.clear();

					}
					database.setTransactionSuccessful();
					database.endTransaction();
					return "success";
				}
			} catch (Exception e) {
				// Any open transaction is ended uncommitted, so the table is rolled back. The
				// server message is returned if one was already read; otherwise the exception text
				// is returned.
				if (database.inTransaction()) {
					database.endTransaction();
				}
				return message != null ? message : "Error Message " + e.getMessage();
			}
			// Reached only when the status is not 200; lastResult becomes the toast text.
			return lastResult;
		}

		/**
		 * Runs for every outcome: the dialog is dismissed, WelcomeActivity is opened at position
		 * 2, and the result string is toasted over it.
		 */
		@Override
		protected void onPostExecute(String result) {
			progressDialog.cancel();
			Intent i = new Intent(DeleteLeaveFragment.this.getActivity(),
					WelcomeActivity.class);
			i.putExtra("displayPosition", "2");
			startActivity(i);
			Toast.makeText(DeleteLeaveFragment.this.getActivity(), result,
					Toast.LENGTH_LONG).show();
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage("Deleting ...");
			progressDialog.show();
		}

	}

	/**
	 * Database handles and the connectivity check are set up before deletePendingLeave, which
	 * needs writableDb and the BaseFragment getters.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		dbHelper = new ManavSampadaDbHelper(getActivity());
		readableDb = dbHelper.getReadableDatabase();
		writableDb = dbHelper.getWritableDatabase();
		connectivity = new ConnectionDetector(getActivity());

		Intent intent = getActivity().getIntent();
		String leaveHistId = intent.getStringExtra("LeaveHistID");

		if (connectivity.isConnected()) {
			deletePendingLeave();
		} else {
			showNoInternetDialog();
		}
		return rootView;
	}

	/**
	 * Closes both handles and the helper opened in onCreateView.
	 */
	@Override
	public void onDestroy() {
		readableDb.close();
		writableDb.close();
		dbHelper.close();
		super.onDestroy();

	}

}
