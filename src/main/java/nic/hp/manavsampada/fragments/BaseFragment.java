/*
 * Gives each screen fragment shared helpers over the local database, the labels of the chosen
 * language and HTTP calls. Most delegate to SplashActivity: its static helpers take this
 * fragment's handles, and its instance getters go through the host activity. A subclass must set
 * dbHelper, readableDb and writableDb before calling any database helper, as TourDetailFragment
 * does in onCreateView. The host activity must be a SplashActivity, or the cast in splash fails.
 * httpGet leaves the status in responseCode and an error label in lastResult, which storeRows
 * returns when a fetch fails.
 */
package nic.hp.manavsampada.fragments;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import nic.hp.manavsampada.SplashActivity;
import nic.hp.manavsampada.db.ManavSampadaDbHelper;
import nic.hp.manavsampada.utils.ConnectionDetector;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Base of the app's screens: the local database, the signed-in user, the labels of the
 * chosen language and the server calls.
 */
public class BaseFragment extends Fragment {

    protected SQLiteDatabase writableDb;
    protected SQLiteDatabase readableDb;
    protected ManavSampadaDbHelper dbHelper;
    protected ConnectionDetector connectivity;
    protected String responseBody;
    protected int responseCode;
    protected String lastResult = "";
    protected String lastStatus = "";
    protected String salaryCode;
    protected String employeeFullName;
    protected String yearText;
    protected String monthName;

    private SplashActivity splash() {
        // getActivity is null before attach and after detach, so the delegating helpers work only
        // while the fragment is attached.
        return (SplashActivity) getActivity();
    }

    private String firstValue(String table, String column, String selection, String order) {
        // Reads through readableDb, so it fails if the subclass has not opened that handle yet.
        return SplashActivity.firstValue(readableDb, table, column, selection, order);
    }

    protected int getLanguage() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return prefs.getInt("language", 0);
    }

    protected void setLanguage(int lang) {
        // commit writes synchronously, so the next getLanguage or SplashActivity.loadLanguage
        // already sees the new value; both use the key "language".
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("language", lang).commit();
    }

    protected String getResourceValue(String key) {
        String[] values = languageValues("ResourceKey = ?", key);
        // Only the first label of the key in sequence order, or "" when the key is missing.
        return values.length > 0 ? values[0] : "";
    }

    protected String[] getResourceValues(String key) {
        // Matches on MultipleResourceKey, so one key can yield several labels, ordered by
        // sequence.
        return languageValues("MultipleResourceKey = ?", key);
    }

    private String[] languageValues(String selection, String key) {
        return SplashActivity.labels(readableDb, getLanguage(), selection, key);
    }

    protected String encodeBase64(String s) {
        return SplashActivity.encodeBase64(s);
    }

    protected String encrypt(String s) {
        return SplashActivity.encrypt(s);
    }

    protected String readStream(InputStream in) throws IOException {
        return SplashActivity.readStream(in);
    }

    protected String httpGet(String url) {
        SplashActivity activity = splash();
        String body = activity.fetchUrl(url);
        responseCode = activity.responseCode;
        // Any status but 200, including -1 for a failed connection, sets lastResult to the
        // localized service error. On success lastResult keeps its earlier value.
        if (responseCode != 200) {
            lastResult = getResourceValue("msg_error_service_connection");
        }
        return body;
    }

    // stores the named array of the server's reply in a table, a column for each field of the same name
    protected String storeRows(String url, String array, String table, String... columns) {
        try {
            responseBody = httpGet(url);
            if (responseCode != 200) {
                // The localized error that httpGet has just set.
                return lastResult;
            }
            // A missing array, a row that is not an object, or a field absent from a row throws a
            // JSONException and ends in the catch below.
            JSONArray rows = new JSONObject(responseBody).getJSONArray(array);
            writableDb.beginTransaction();
            // The old rows are deleted inside the transaction, so a later failure rolls back to
            // the old contents instead of leaving the table empty or half filled. For example, a
            // reply array of three objects leaves exactly three rows, each column filled as a
            // string from the field of the same name.
            writableDb.delete(table, null, null);
            for (int i = 0; i < rows.length(); i++) {
                ContentValues values = new ContentValues();
                for (String column : columns) {
                    values.put(column, rows.getJSONObject(i).getString(column));
                }
                writableDb.insert(table, null, values);
            }
            writableDb.setTransactionSuccessful();
            // setTransactionSuccessful before endTransaction makes the delete and the inserts
            // commit; without it they would roll back.
            writableDb.endTransaction();
            return "success";
        } catch (Exception e) {
            // Ends an open transaction without marking it successful, which rolls it back and
            // frees the database for other writers. Errors thrown before beginTransaction have no
            // transaction to end.
            if (writableDb.inTransaction()) {
                writableDb.endTransaction();
            }
            // For example, a row lacking the field message gives "Error Message No value for
            // message", from the JSONException text.
            return "Error Message " + e.getMessage();
        }
    }

    protected void showNoInternetDialog() {
        splash().showNoInternetDialog();
    }

    protected String getStateName() {
        return splash().getStateName();
    }

    protected String getStateNameRaw() {
        return getStateName();
    }

    protected String getEmployeeCode() {
        return splash().getEmployeeCode();
    }

    protected String getEmployeeCodeRaw() {
        return getEmployeeCode();
    }

    protected String getDepartment() {
        return splash().getDepartment();
    }

    protected String getDepartmentRaw() {
        return getDepartment();
    }

    protected String getPassword() {
        return splash().getPassword();
    }

    protected String getUserName() {
        return splash().getUserValue("name");
    }

    // user.designation holds the salary code: the designation comes with the basic information
    protected String getCurrentDesignation() {
        return firstValue("EmpBasInfo", "Designation", null, null);
    }

    protected String getEmail() {
        // The title of the lowest-id service_data row whose label contains "mail" and whose other
        // column is '0'. SQLite's LIKE ignores ASCII case, so "Email" and "E-Mail" both match.
        return firstValue("service_data", "title", "label LIKE '%mail%' AND other = '0'", "id ASC");
    }

    protected String getMobile() {
        // The same lookup as getEmail, for labels containing "mobile".
        return firstValue("service_data", "title", "label LIKE '%mobile%' AND other = '0'", "id ASC");
    }

    protected String formatDate(int kind) {
        return new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(Calendar.getInstance().getTime());
    }

    protected String getLastUpdate() {
        // The row with the lowest id in last_update, or "" when the table is empty.
        return firstValue("last_update", "last_update", null, "id ASC");
    }

    protected String getLastUpdateText() {
        return SplashActivity.lastUpdateText(getResourceValue("last_update"), getResourceValue("time"));
    }

    protected String getLastTourText() {
        // Takes the newest row by rowid. A LastTour value V gives the Last_Tour_Applied_on label,
        // then ":-", then V; with no tour the result is "" and no label is shown.
        String lastTour = firstValue("EMERTour", "LastTour", null, "rowid DESC");
        return lastTour.isEmpty() ? "" : getResourceValue("Last_Tour_Applied_on") + ":-" + lastTour;
    }

    private String getLeaveBalance(String leaveTypeId) {
        String text = "";
        Cursor cursor = readableDb.query("tbl_leavebalance", new String[]{"LeaveTypeName", "RemainingLeaveBalance"},
                "LeaveTypeId = ?", new String[]{leaveTypeId}, null, null, null);
        if (cursor.moveToFirst()) {
            // Text as "name : balance" from the first row of that leave type, or "" when there is
            // none. The id is bound as a string argument.
            text = cursor.getString(0) + " : " + cursor.getString(1);
        }
        cursor.close();
        return text;
    }

    protected String getLeaveBalanceType1() {
        return getLeaveBalance("1");
    }

    protected String getLeaveBalanceType2() {
        return getLeaveBalance("2");
    }

    protected String getLeaveBalanceType3() {
        return getLeaveBalance("3");
    }

    protected String getLeaveBalanceType5() {
        return getLeaveBalance("5");
    }

    // the server's language data carries the latest version of the app
    protected void checkAppVersion() {
        String latest = getResourceValue("app_version");
        try {
            String installed = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
            // An empty label skips the check. The toast shows only when the installed version is
            // lower than the label's, never when it is equal or higher.
            if (!latest.isEmpty() && compareVersions(installed, latest) < 0) {
                Toast.makeText(getActivity(), "A new version " + latest + " of Manav Sampada is available. Please update the app.",
                        Toast.LENGTH_LONG).show();
            }
        } catch (PackageManager.NameNotFoundException | NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares dot-separated numbers part by part, a missing part counting as 0. "1.10" against
     * "1.9" gives 1 because 10 > 9, where a string comparison would say the opposite. "2.1"
     * against "2.1.0" gives 0.
     */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    protected void trustAllCertificates() {
        try {
            TrustManager[] trustAll = {new X509TrustManager() {
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }

                public void checkClientTrusted(X509Certificate[] certs, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] certs, String authType) {
                }
            }};
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trustAll, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
