/*
 * Shows the leave cancellation requests fetched with the signed-in user's employee code as
 * ReportingOfficerID, cached in the local cancelleaverqt table. When the device is online,
 * onCreateView starts SyncCancelLeaveTask. That task downloads the requests for the user's state
 * and department, replaces the table's rows in one transaction, and on success restarts
 * WelcomeActivity at position 51; on failure it toasts the error text. When offline,
 * loadLeaveListFromDb reads the cached rows into parallel lists for CancelPendingLeaveAdapter, and
 * a no-internet dialog is shown. On both paths the header shows name, designation and code.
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
import nic.hp.manavsampada.adapters.CancelPendingLeaveAdapter;
import nic.hp.manavsampada.db.ManavSampadaDbHelper;
import nic.hp.manavsampada.network.ConnectionDetector;

import org.json.JSONArray;
import org.json.JSONObject;

public class CancelLeaveListFragment extends BaseFragment {
	/**
	 * Thirteen parallel lists, one for each selected column of cancelleaverqt; entry i of every
	 * list comes from the same row, so they must always be cleared and filled together or the
	 * adapter would pair values from different requests.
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
	List<String> remarks = new ArrayList<>();

	List<String> addressesDuringLeave = new ArrayList<>();
	List<String> isForwardedFlags = new ArrayList<>();
	List<String> empLeaveHistIds = new ArrayList<>();

	CancelPendingLeaveAdapter adapter;
	ListView listView;
	/**
	 * Set by showUserHeader; displayText joins name, designation and code with hyphens.
	 */
	String userName, designation, employeeCode, displayText;

	protected View rootView;

	/**
	 * Rebuilds the list from the local cache. Every list is cleared first so a second call does
	 * not append duplicates, then each cursor row adds one value to each list in the same order,
	 * keeping the lists aligned. Exceptions end the method without any message.
	 */
	private void loadLeaveListFromDb() {
		try {
			employeeFullNames.clear();
			appliedOnDates.clear();
			leaveTypeNames.clear();
			fromDates.clear();
			toDates.clear();
			startDayHalves.clear();
			leaveStatusNames.clear();

			cancellationRequestDates.clear();
			verifiedOnDates.clear();
			remarks.clear();
			addressesDuringLeave.clear();
			isForwardedFlags.clear();
			empLeaveHistIds.clear();

			String[] fieldNames = new String[] { "EmployeeFullName", "AppliedOn", "LeaveTypeName", "FromDate",
					"ToDate", "StartDayHalf", "LeaveStatusName", "CancellationRequestDate", "VerifiedOn", "Remarks",
					"AddressDuringLeave", "IsForwarded", "EmpLeaveHistID" };
			// No selection, grouping or ordering, so every cached row is read in whatever order
			// SQLite returns them.
			Cursor cursor = readableDb.query("cancelleaverqt", fieldNames,
					null, null, null, null, null);
			// moveToFirst is false on an empty table, so the loop is skipped, the adapter gets
			// empty lists and the empty view set below is displayed.
			if (cursor.moveToFirst()) {
				do {
					employeeFullNames.add(cursor.getString(cursor
							.getColumnIndex("EmployeeFullName")));
					appliedOnDates.add(cursor.getString(cursor
							.getColumnIndex("AppliedOn")));
					leaveTypeNames.add(cursor.getString(cursor
							.getColumnIndex("LeaveTypeName")));
					fromDates.add(cursor.getString(cursor
							.getColumnIndex("FromDate")));
					toDates.add(cursor.getString(cursor
							.getColumnIndex("ToDate")));
					startDayHalves.add(cursor.getString(cursor
							.getColumnIndex("StartDayHalf")));
					leaveStatusNames.add(cursor.getString(cursor
							.getColumnIndex("LeaveStatusName")));

					cancellationRequestDates.add(cursor.getString(cursor
							.getColumnIndex("CancellationRequestDate")));
					verifiedOnDates.add(cursor.getString(cursor
							.getColumnIndex("VerifiedOn")));
					remarks.add(cursor.getString(cursor
							.getColumnIndex("Remarks")));
					addressesDuringLeave.add(cursor.getString(cursor
							.getColumnIndex("AddressDuringLeave")));
					isForwardedFlags.add(cursor.getString(cursor
							.getColumnIndex("IsForwarded")));
					empLeaveHistIds.add(cursor.getString(cursor
							.getColumnIndex("EmpLeaveHistID")));

				} while (cursor.moveToNext());
			}
			cursor.close();
			// Argument order must match the adapter constructor's parameter order; all are
			// List<String>, so a swapped pair would still compile but show the wrong column.
			adapter = new CancelPendingLeaveAdapter(this.getActivity(), employeeFullNames,
					appliedOnDates, leaveTypeNames, fromDates, toDates,
					startDayHalves, leaveStatusNames,
					cancellationRequestDates, verifiedOnDates,remarks,
					addressesDuringLeave,isForwardedFlags,empLeaveHistIds);

			listView.setAdapter(adapter);
			// Setting the empty view makes ListView show R.id.emptycanappleavereq in place of the
			// list whenever the adapter reports no items.
			View emptyView = rootView.findViewById(R.id.emptycanappleavereq);
			listView.setEmptyView(emptyView);

		} catch (Exception ex) {
		}
	}

	/**
	 * Reads only the first row of the user table, and designation comes from getCurrentDesignation
	 * rather than the table's designation column. With name X, designation Clerk and code 101 the
	 * header reads X-Clerk-101. If the table is empty the header text is left unchanged.
	 */
	private void showUserHeader() {
		String[] fieldNames = new String[] { "code", "name", "designation" };
		String query = null;
		Cursor cursor = readableDb.query("user", fieldNames, query,
				null, null, null, null);
		if (cursor.moveToFirst()) {
			TextView userNameTextView = (TextView) rootView
					.findViewById(R.id.username);
			userName = cursor.getString(cursor.getColumnIndex("name"));
			designation = getCurrentDesignation();
			employeeCode = cursor.getString(cursor.getColumnIndex("code"));

			displayText = userName + "-" + designation + "-"
					+ employeeCode;

			userNameTextView.setText(displayText);
		}
	}
	
	

	/**
	 * Set-up order matters: the database handles must exist before either path reads or writes,
	 * and rootView must be inflated before loadLeaveListFromDb or showUserHeader look up views in
	 * it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		connectivity = new ConnectionDetector(getActivity());
		dbHelper = new ManavSampadaDbHelper(getActivity());
		readableDb = dbHelper.getReadableDatabase();
		writableDb = dbHelper.getWritableDatabase();

		rootView = inflater.inflate(R.layout.fragment_approvedcancelleavelist,
				container, false);
		listView = (ListView) rootView.findViewById(R.id.listView);
		TextView footerTextView = (TextView) rootView
				.findViewById(R.id.footer);
		footerTextView.setText(getResourceValue("project_copy_right"));

		// When online the list is not filled here; the table is refreshed from the server instead.
		// When offline the cached rows are shown.
		if (connectivity.isConnected()) {
			new SyncCancelLeaveTask().execute();
		} else {
			loadLeaveListFromDb();
			showNoInternetDialog();
		}
		// Runs on both paths, while the sync task may still be working in the background.
		showUserHeader();
		return rootView;
	}

	/**
	 * onPreExecute shows the dialog on the main thread, doInBackground does the download and
	 * database writes off it, and onPostExecute reacts to the returned string back on the main
	 * thread.
	 */
	public class SyncCancelLeaveTask extends AsyncTask<Void, Void, String> {
		/**
		 * Built when the task object is created, so the fragment must already be attached to an
		 * activity at that point.
		 */
		private ProgressDialog progressDialog = new ProgressDialog(
				CancelLeaveListFragment.this.getActivity());

		@Override
		protected String doInBackground(Void... arg0) {
			try {
				// The three query values come from BaseFragment helpers; with state S, department
				// D and code E, the resource URL gets &StateID=S&DeptID=D&ReportingOfficerID=E
				// appended.
				String url = getResources().getString(
						R.string.CancelLeavelistToApprove)
						+ "&StateID="
						+ getStateNameRaw() 
						+ "&DeptID="
						+ getDepartmentRaw() 
						+ "&ReportingOfficerID="
						+ getEmployeeCodeRaw(); 

				responseBody = httpGet(url);

				// Any status other than 200 skips parsing and returns lastResult, which
				// onPostExecute shows as a toast.
				if (responseCode == 200) {
					JSONObject json = new JSONObject(responseBody);
					// The delete and all inserts share one transaction. If getJSONArray or any
					// getString throws partway, the catch ends the transaction without
					// setTransactionSuccessful, SQLite rolls it back, and the old cached rows
					// survive.
					writableDb.beginTransaction();

					JSONArray array = json.getJSONArray("cancelleaverqt");

					writableDb.delete("cancelleaverqt", null, null);

					// Every field is read with getString, which throws when a key is absent, so
					// one incomplete element aborts the whole refresh.
					for (int i = 0; i < array.length(); i++) {
						JSONObject object = array.getJSONObject(i);
						ContentValues factors = new ContentValues();

						factors.put("EmployeeFullName",
								object.getString("EmployeeFullName"));
						factors.put("AppliedOn", object.getString("AppliedOn"));
						factors.put("LeaveTypeName",
								object.getString("LeaveTypeName"));
						factors.put("FromDate", object.getString("FromDate"));
						factors.put("ToDate", object.getString("ToDate"));
						factors.put("StartDayHalf",
								object.getString("StartDayHalf"));
						factors.put("LeaveStatusName",
								object.getString("LeaveStatusName"));

						factors.put("CancellationRequestDate",
								object.getString("CancellationRequestDate"));
						factors.put("VerifiedOn",
								object.getString("VerifiedOn"));
						factors.put("Remarks", object.getString("Remarks"));
						factors.put("AddressDuringLeave",object.getString("AddressDuringLeave"));
						factors.put("IsForwarded",object.getString("IsForwarded"));
						factors.put("EmpLeaveHistID",object.getString("EmpLeaveHistID"));

						writableDb.insert("cancelleaverqt",
								null, factors);

						factors.clear();
					}
					// Commits only after every row is inserted; the literal "success" is the value
					// onPostExecute compares against.
					writableDb.setTransactionSuccessful();
					writableDb.endTransaction();
					return "success";
				}
				return lastResult;

			} catch (Exception e) {
				// the failure may come before the transaction was begun
				if (writableDb.inTransaction()) {
					writableDb.endTransaction();
				}
				// The prefix ensures an error text can never equal "success".
				return "Error Message " + e.getMessage();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			this.progressDialog.hide();
			// On "success", WelcomeActivity is restarted with displayPosition 51; any other
			// string, whether lastResult or an error text, is shown as a short toast.
			if (result.equals("success")) {
				Intent i = new Intent(CancelLeaveListFragment.this.getActivity(),
						WelcomeActivity.class);
				i.putExtra("displayPosition", "51");
				startActivity(i);
			} else {
				Toast.makeText(CancelLeaveListFragment.this.getActivity(), result,
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before doInBackground, so the dialog is visible for the
			// whole download.
			progressDialog.setMessage("Processing ...");
			progressDialog.show();
		}
	}

}
