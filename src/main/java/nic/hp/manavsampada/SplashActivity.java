/*
 * Holds what the app's activities and its fragments share. At creation it works out the salary
 * year and month. It fetches URLs into strings and records the HTTP status in responseCode, and it
 * reads labels and user details from the local SQLite database. Labels come from table
 * languagerqt, in the column the saved language preference picks, and user details come from the
 * first row of table user. The static helpers take their database as an argument, so BaseFragment
 * reuses them with its own handles. The instance getters open a readable handle on first use.
 */
package nic.hp.manavsampada;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import nic.hp.manavsampada.db.ManavSampadaDbHelper;
import nic.hp.manavsampada.utils.ConnectionDetector;

/*
 * Base of the app's activities: the local database, the signed-in user, the server calls
 * and the dialogs they share.
 */
public class SplashActivity extends Activity {

    // key of the e-Salary service's parameter cipher
    private static final String SALARY_KEY = "ManavSampadaKey1";

    protected SQLiteDatabase writableDb;
    protected SQLiteDatabase readableDb;
    protected ManavSampadaDbHelper dbHelper;
    protected ConnectionDetector networkChecker;
    protected EditText userIdInput;
    protected EditText passwordInput;
    protected String responseBody;
    protected String status = "";
    protected String message = "";
    protected String yearText;
    protected String monthName;
    /**
     * Set by each fetchUrl call to the HTTP status, or to -1 when the connection failed.
     * BaseFragment.httpGet copies it right after the call, because the next fetch overwrites it.
     */
    public int responseCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the salary month is the one before the date 84 days back
        Calendar calendar = Calendar.getInstance();
        // Run in mid-March, 84 days back lands in late December of the previous year, and one
        // month more gives November. So yearText is the previous year and monthName is November,
        // in English whatever the device locale.
        calendar.add(Calendar.DAY_OF_YEAR, -84);
        calendar.add(Calendar.MONTH, -1);
        yearText = String.valueOf(calendar.get(Calendar.YEAR));
        monthName = new SimpleDateFormat("MMMM", Locale.ENGLISH).format(calendar.getTime());
    }

    public String fetchUrl(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // getResponseCode performs the request. Only a 200 reply has its body read; any other
            // status returns "" and leaves the status in responseCode. A connect or read over 15
            // seconds throws an IOException and ends in the catch.
            responseCode = conn.getResponseCode();
            return responseCode == 200 ? readStream(conn.getInputStream()) : "";
        } catch (IOException e) {
            responseCode = -1;
            return "";
        }
    }

    public static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Bytes are collected first and decoded once at the end, so a multi-byte UTF-8 character
        // split across two reads still decodes correctly. The stream is closed only when reading
        // ends normally.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    public static String encodeBase64(String s) {
        // null gives "" rather than an exception. NO_WRAP keeps the result on one line with no
        // line breaks.
        return s == null ? "" : Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String encrypt(String s) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(SALARY_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            return Base64.encodeToString(cipher.doFinal(s.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            // Every exception ends here, including the NullPointerException of a null argument, so
            // callers get "" and never a throw.
            return "";
        }
    }

    public static String lastUpdateText(String lastUpdateLabel, String timeLabel) {
        Date now = Calendar.getInstance().getTime();
        // Both parts format the same instant: the label, " : ", a day-month-year date with the
        // English month name, then the time label, " : " and a 12-hour clock with AM or PM.
        return lastUpdateLabel + " : " + new SimpleDateFormat("dd-MMMM-yyyy", Locale.ENGLISH).format(now) + " "
                + timeLabel + " : " + new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(now);
    }

    protected String getLastUpdatedText() {
        // at the first sign-in the labels are not loaded yet
        String lastUpdate = getLocalizedString("last_update");
        String time = getLocalizedString("time");
        return lastUpdateText(lastUpdate.isEmpty() ? "Last Update" : lastUpdate, time.isEmpty() ? "Time" : time);
    }

    protected int loadLanguage() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // 0 is the default when nothing is saved yet and selects ResourceValue in labels; any
        // other value selects LocalResourceValue.
        return prefs.getInt("language", 0);
    }

    protected String getLocalizedString(String key) {
        String[] values = labels(database(), loadLanguage(), "ResourceKey = ?", key);
        // A missing key gives "", which getLastUpdatedText then replaces with its English
        // defaults.
        return values.length > 0 ? values[0] : "";
    }

    // the labels of a key in the chosen language, in their order
    public static String[] labels(SQLiteDatabase db, int language, String selection, String key) {
        List<String> values = new ArrayList<>();
        Cursor cursor = db.query("languagerqt", new String[]{"ResourceValue", "LocalResourceValue"},
                selection, new String[]{key}, null, null, "CAST(sequence as integer)  asc");
        while (cursor.moveToNext()) {
            // Index 0 is ResourceValue and index 1 is LocalResourceValue, in the order of the
            // projection.
            values.add(cursor.getString(language == 0 ? 0 : 1));
        }
        cursor.close();
        return values.toArray(new String[0]);
    }

    public void showNoInternetDialog() {
        showLoginDialog("No Internet Connection Found. Please check your connection and try again.");
    }

    /**
     * The OK button has no listener, so pressing it only dismisses the dialog.
     */
    protected void showLoginDialog(String msg) {
        new AlertDialog.Builder(this)
                .setTitle("Manav Sampada")
                .setMessage(msg)
                .setPositiveButton("OK", null)
                .show();
    }

    protected void openWelcome() {
        startActivity(new Intent(this, WelcomeActivity.class));
        // finish removes this activity, so Back from WelcomeActivity does not return to it.
        finish();
    }

    // HomeActivity keeps its own handles, so the user getters open the database when needed
    private SQLiteDatabase database() {
        // The handle is opened once and then reused by every later getter.
        if (readableDb == null) {
            readableDb = new ManavSampadaDbHelper(this).getReadableDatabase();
        }
        return readableDb;
    }

    // first value of a column of a table, "" when there is none
    public static String firstValue(SQLiteDatabase db, String table, String column, String selection, String order) {
        String value = "";
        Cursor cursor = db.query(table, new String[]{column}, selection, null, null, null, order);
        // moveToFirst is false on an empty result, and a SQL NULL in the first row also leaves "",
        // so callers never get null. selection is raw SQL with no bound arguments.
        if (cursor.moveToFirst() && cursor.getString(0) != null) {
            value = cursor.getString(0);
        }
        cursor.close();
        return value;
    }

    public String getUserValue(String column) {
        // With no selection and no order, the first row SQLite returns is used.
        return firstValue(database(), "user", column, null, null);
    }

    public String getStateName() {
        return getUserValue("StateName");
    }

    public String getEmployeeCode() {
        return getUserValue("employeeCode");
    }

    public String getDepartment() {
        return getUserValue("department");
    }

    public String getPassword() {
        return getUserValue("password");
    }
}
