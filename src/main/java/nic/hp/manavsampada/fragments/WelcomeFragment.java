/*
 * Builds the home screen from locally stored data. The first EmpBasInfo row becomes a scrollable
 * text block, and the first user row gives the header name. service_data rows for the current
 * language are grouped into StatusSection entries shown in an expandable list. The language index
 * comes from the default shared preference "language" (0 when unset) and filters rows by their
 * "other" column. When online, onCreateView also fetches the employee photo in PhotoLoadTask and
 * sets it on the image view.
 */
package nic.hp.manavsampada.fragments;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.URL;

import nic.hp.manavsampada.R;
import nic.hp.manavsampada.adapters.NotificationDetailAdapter;
import nic.hp.manavsampada.adapters.StatusSection;
import nic.hp.manavsampada.db.ManavSampadaDbHelper;
import nic.hp.manavsampada.network.ConnectionDetector;

public class WelcomeFragment extends BaseFragment {

    protected View rootView;
    TextView basicInfoView;
    /**
     * Cached copy of the language index, refreshed on every getLanguage call.
     */
    int languageIndex = 0;
    String name;
    String upperName;

    /**
     * Section index to section, filled by loadServiceGroups with keys 0, 1, 2… in display order.
     */
    SparseArray<StatusSection> serviceGroups = new SparseArray<>();

    private ImageView photoView;
    protected String stateName;
    protected String employeeCode;

    /**
     * Shows six labelled lines, each ending with a space and the platform line separator; if
     * EmpBasInfo is empty, the view keeps its layout text.
     */
    @SuppressLint("SetTextI18n")
    private void showBasicInfo() {

        String ehrmscode;
        String ename;
        String empdob;
        String design;
        String posting;
        String establishmentOffice;
        String info;

        Cursor cursor = readableDb.rawQuery("select * from EmpBasInfo", null);

        if (cursor.moveToFirst()) {
            ehrmscode = cursor.getString(cursor.getColumnIndex("eHRMSCode"));
            ename = cursor.getString(cursor.getColumnIndex("EmployeeName"));
            empdob = cursor.getString(cursor.getColumnIndex("DOB"));
            design = cursor.getString(cursor.getColumnIndex("Designation"));
            posting = cursor.getString(cursor.getColumnIndex("PostingOffice"));
            establishmentOffice = cursor.getString(cursor.getColumnIndex("establishmentOffice"));

            info=getResourceValue("eHRMSCode") + " : " + ehrmscode + " " + System.getProperty("line.separator")+
                    getResourceValue("name") + " : " + ename + " " + System.getProperty("line.separator")+
                    getResourceValue("dob") + " : " + empdob + " " + System.getProperty("line.separator")+
                    getResourceValue("Designation") + " : " + design+ " " + System.getProperty("line.separator")+
                    getResourceValue("PostingOffice") + " : " + posting + " " + System.getProperty("line.separator")+
                    getResourceValue("establishmentOffice") + " : " + establishmentOffice+ " " + System.getProperty("line.separator");

            basicInfoView.setText(info);
        }

        cursor.close();
    }

    /**
     * Only the upper-cased name is displayed, after the "eservbokdtl" label.
     */
    @SuppressLint("SetTextI18n")
    private void showHeader() {

        String[] columns = {"code", "name", "designation"};

        Cursor cursor = readableDb.query("user", columns, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            TextView headerText = rootView.findViewById(R.id.headerText);
            name = cursor.getString(cursor.getColumnIndex("name"));
            getCurrentDesignation();
            cursor.getString(cursor.getColumnIndex("code"));
            upperName = name.toUpperCase();
            headerText.setText(getResourceValue("eservbokdtl") + " : " + upperName);

        }
        cursor.close();

    }

    /**
     * Groups rows by gid and ordered by id, then runs a second query per group for its items. A
     * non-empty label gets " : " appended, while an empty label stays empty so only its detail
     * shows. For example, label "Pay" with title "5000" gives entry "Pay : " and detail "5000".
     * Entries and details are added in pairs, so the same index refers to one item in both lists.
     */
    public void loadServiceGroups() {

        int j = 0;
        String[] columns = {"gname", "gid", "other"};

        // The int language index is turned into a string because selection arguments are passed as
        // strings.
        Cursor cursor = readableDb.query("service_data", columns, "other = ?", new String[]{getLanguage() + ""}, "gid", null, "id ASC");

        if (cursor != null && cursor.moveToFirst()) {
            do {
                StatusSection section = new StatusSection(cursor.getString(cursor.getColumnIndex("gname")));

                Cursor cursorData = queryServiceItems(cursor.getString(cursor.getColumnIndex("gid")));
                if (cursorData != null && cursorData.moveToFirst()) {
                    do {

                        if (cursorData.getString(cursorData.getColumnIndex("label")).length() > 0) {
                            section.entries.add(cursorData.getString(cursorData.getColumnIndex("label")) + " : ");
                        } else {
                            section.entries.add(cursorData.getString(cursorData.getColumnIndex("label")));
                        }

                        section.details.add(cursorData.getString(cursorData.getColumnIndex("title")));

                    } while (cursorData.moveToNext());

                }
                cursorData.close();
                serviceGroups.append(j, section);
                j++;
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Returns the label, title and other columns for one group in the current language, ordered by
     * id; the caller closes the cursor.
     */
    public Cursor queryServiceItems(String sec) {
        String[] columns = {"label", "title", "other"};
        return readableDb.query("service_data", columns, "gid = ? AND other = ?", new String[]{sec, getLanguage() + ""}, null, null, "id ASC");
    }

    /**
     * Reads the preference on every call, so a language change applies the next time the screen is
     * built.
     */
    @Override
    protected int getLanguage() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        languageIndex = prefs.getInt("language", 0);
        return languageIndex;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        connectivity = new ConnectionDetector(getActivity());
        dbHelper = new ManavSampadaDbHelper(getActivity());
        readableDb = dbHelper.getReadableDatabase();
        writableDb = dbHelper.getWritableDatabase();

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_welcome, container, false);
        photoView = rootView.findViewById(R.id.showhtml);
        basicInfoView = rootView.findViewById(R.id.basicinfotv);
        basicInfoView.setMovementMethod(new ScrollingMovementMethod());

        // Must run before the adapter is created, because the adapter receives serviceGroups.
        loadServiceGroups();
        
        showBasicInfo();
        checkAppVersion();


        TextView footer = rootView.findViewById(R.id.footer);
        footer.setText(getResourceValue("project_copy_right"));


        ExpandableListView expandableList = rootView.findViewById(R.id.listAnnouncements);


        NotificationDetailAdapter adapter = new NotificationDetailAdapter(getActivity(), serviceGroups, expandableList);
        expandableList.setAdapter(adapter);

        // The first group is expanded only when at least one group exists.
        if (adapter.getGroupCount() > 0) {
            expandableList.expandGroup(0);
        }

        TextView lastUpdate = rootView.findViewById(R.id.lastUpdatedate);
        lastUpdate.setText(getLastUpdate());

        showHeader();

        String[] columns = {"StateName","employeeCode"};

        // StateName and employeeCode from the first user row are used for the photo request.
        Cursor cursor = readableDb.query("user", columns, null, null, null, null, null);

        if (cursor.moveToFirst()) {

            stateName = cursor.getString(cursor.getColumnIndex("StateName"));
            employeeCode=cursor.getString(cursor.getColumnIndex("employeeCode"));
        }
        cursor.close();

        // Both values are appended to the photo URL as they are, without Base64 or URL encoding.
        String url=getResources().getString(R.string.GetEmpPhoto)+"StateId="+stateName+"&EmpCode="+employeeCode;


        // Without a connection, no photo is requested and the image view keeps its layout content.
        if (connectivity.isConnectingToInternet() == true) {
            new PhotoLoadTask().execute(new String[]{url});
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

    /**
     * Downloads and decodes the photo off the UI thread and sets it on photoView.
     */
    @SuppressLint("StaticFieldLeak")
    private class PhotoLoadTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected Bitmap doInBackground(String... args) {

            trustAllCertificates();

            String url = args[0];

            try {
                // BitmapFactory.decodeStream returns null for data it cannot decode; any exception
                // also yields null.
                return BitmapFactory.decodeStream(new URL(url).openStream());
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }


        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null bitmap clears the image view.
            photoView.setImageBitmap(bitmap);
        }
    }
}
