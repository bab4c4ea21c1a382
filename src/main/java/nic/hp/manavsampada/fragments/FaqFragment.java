/*
 * Shows frequently asked questions in an expandable list, with one group per question and its
 * answers as children, backed by the local FAQrqt table. When the device is online, onCreateView
 * starts FaqLoadTask. The task fetches the FAQ JSON, replaces the table's rows inside one
 * transaction, and then rebuilds the adapter on the UI thread. Offline, the list is built straight
 * from whatever the table already holds. questionItems is shared state: loadFaqs clears and
 * refills it, and loadFaqAdapter hands it to a new adapter. The database handles opened in
 * onCreateView are closed either in onDestroy or, when a running task was cancelled, in the task's
 * onCancelled.
 */
package nic.hp.manavsampada.fragments;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import nic.hp.manavsampada.R;
import nic.hp.manavsampada.adapters.NotificationGroupAdapter;
import nic.hp.manavsampada.adapters.StatusSection;
import nic.hp.manavsampada.db.ManavSampadaDbHelper;
import nic.hp.manavsampada.utils.ConnectionDetector;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaqFragment extends BaseFragment {
    protected View rootView;
    String userName;
    String userCode;
    String userDesignation;
    String displayTitle;
    ExpandableListView faqList;

    NotificationGroupAdapter faqAdapter;
    FaqLoadTask loadTask;
    /**
     * Keyed by group position 0, 1, 2… in the order loadFaqs appends questions.
     */
    SparseArray<StatusSection> questionItems = new SparseArray<>();

    /**
     * Refills questionItems from the table and builds a fresh adapter over it, so it must run on
     * the UI thread.
     */
    private void loadFaqAdapter() {
        loadFaqs();
        faqAdapter = new NotificationGroupAdapter(getActivity(), questionItems, faqList);
        faqList.setAdapter(faqAdapter);
        // Guarded because an empty adapter has no group 0 to expand.
        if (faqAdapter.getGroupCount() > 0) {
            faqList.expandGroup(0);
        }
    }

    public void loadFaqs() {
        String[] colsFaq = {"Question", "Answer"};
        // Grouping by id gives one outer row per stored id; that row's question text then drives a
        // second query that collects every answer stored under the same text. If one question text
        // is stored under two ids, it appears as two groups, each listing both answers.
        Cursor curFaq = readableDb.query("FAQrqt", colsFaq, null, null, "id", null, "id ASC");
        // Cleared first so a repeated call replaces the groups rather than extending them.
        questionItems.clear();
        int i = 0;
        if (curFaq != null) {
            if (curFaq.moveToFirst()) {
                do {
                    StatusSection question = new StatusSection(curFaq.getString(curFaq.getColumnIndex("Question")));
                    Cursor curFaqDetail = readableDb.query("FAQrqt", colsFaq, "Question = ?",
                            new String[] {curFaq.getString(curFaq.getColumnIndex("Question"))}, null, null, "id ASC");
                    if (curFaqDetail != null) {
                        if (curFaqDetail.moveToFirst()) {
                            do {
                                question.entries.add(curFaqDetail.getString(curFaqDetail.getColumnIndex("Answer")));
                            } while (curFaqDetail.moveToNext());

                            // i advances only when a question found at least one answer row, which
                            // keeps the keys contiguous from 0.
                            questionItems.append(i, question);
                            i++;
                        }
                    }
                    curFaqDetail.close();
                } while (curFaq.moveToNext());
            }
        }
        curFaq.close();
    }

    /**
     * Downloads and rewrites the table off the UI thread. Its returned message is not shown, and
     * onPostExecute rebuilds the list from the table whatever the outcome.
     */
    class FaqLoadTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog progressDialog = new ProgressDialog(getActivity());

        @Override
        protected String doInBackground(Void... params) {
            String strUrl = getResources().getString(R.string.FAQUrl);

            responseBody = httpGet(strUrl);

            String msg = "";

            try {
                // Any other status leaves the table untouched and msg empty, so the list shows the
                // FAQs stored earlier.
                if (responseCode == 200) {
                    JSONObject jObject = new JSONObject(responseBody);
                    writableDb.beginTransaction();

                    JSONArray jsonArray = jObject.getJSONArray("FAQrqt");

                    // The delete is inside the same transaction, so a parse failure later in the
                    // loop rolls back to the old rows instead of leaving the table empty.
                    writableDb.delete("FAQrqt", null, null);

                    // Ids are renumbered 1, 2, 3… in response order, which is the order loadFaqs
                    // reads them back.
                    int i = 1;

                    for (int ii = 0; ii < jsonArray.length(); ii++) {
                        JSONObject object = jsonArray.getJSONObject(ii);

                        ContentValues values = new ContentValues();
                        values.put("id", i);
                        values.put("Question", object.getString("Question"));
                        values.put("Answer", object.getString("Answer"));

                        long faqId = writableDb.insert("FAQrqt", null, values);
                        values.clear();
                        msg = "FAQ Data " + faqId;
                        i++;

                    }
                    writableDb.setTransactionSuccessful();
                    writableDb.endTransaction();
                    msg = "Data Successfully Loaded.";
                }
            } catch (Exception e) {
                // Ending a transaction that was never marked successful rolls it back.
                if (writableDb.inTransaction()) {
                    writableDb.endTransaction();
                }
                msg = "Error Message " + e.getMessage();
            }
            return msg;
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.cancel();
            loadFaqAdapter();
        }

        @Override
        protected void onCancelled() {
            // Runs after doInBackground has finished with the handles, once onDestroy has
            // cancelled the running task; closing them here avoids closing them under the
            // background work.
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

    public void loadUserHeader() {
        String[] userColumns = {"code", "name", "department", "designation", "StateName", "password", "employeeCode"};
        Cursor cursorHead = readableDb.query("user", userColumns, null, null, null, null, "name DESC");

        if (cursorHead.moveToFirst()) {
            TextView headingView = (TextView) rootView.findViewById(R.id.headingText);
            userName = cursorHead.getString(cursorHead.getColumnIndex("name"));
            userCode = cursorHead.getString(cursorHead.getColumnIndex("code"));
            userDesignation = getCurrentDesignation();
            displayTitle = userName.toUpperCase() + "-" + userDesignation + "-" + userCode;
            headingView.setText(displayTitle);
        }
        cursorHead.close();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        connectivity = new ConnectionDetector(getActivity());
        dbHelper = new ManavSampadaDbHelper(getActivity());
        readableDb = dbHelper.getReadableDatabase();
        writableDb = dbHelper.getWritableDatabase();

        rootView = inflater.inflate(R.layout.fragment_faq, container, false);
        TextView footer = (TextView) rootView.findViewById(R.id.footer);
        footer.setText(getResourceValue("project_copy_right"));

        faqList = (ExpandableListView) rootView.findViewById(R.id.listAnnouncements);

        // Online, the task fills the list when the download ends; offline, the stored table is
        // shown immediately.
        if (connectivity.isConnected()) {
            (loadTask = new FaqLoadTask()).execute();
        } else {
            loadFaqAdapter();
            showNoInternetDialog();
        }

        loadUserHeader();
        loadFaqs();
        return rootView;
    }

    public void onDestroy() {
        // a load still running closes them when it ends
        if (loadTask == null || !loadTask.cancel(false)) {
            // Reached when no task was started or when cancel(false) found it already finished, so
            // nothing else will close the handles.
            readableDb.close();
            writableDb.close();
            dbHelper.close();
        }
        super.onDestroy();
    }
}
