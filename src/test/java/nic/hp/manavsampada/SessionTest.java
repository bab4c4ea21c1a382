/*
 * Tests the app's start, sign-in and signed-in session under Robolectric against the local server
 * on PORT. Each test signs in, or starts MainActivity, and then checks what the app shows and what
 * it stores in its SQLite tables, read through db(), query and exec. The error-path tests replace
 * AsyncTask's executor with a list of queued tasks. They then run one background step at a time
 * and idle the main looper to deliver its result, so the server can be stopped or swapped for a
 * faulty reply at a chosen step. runWithReply then checks from another thread that the database is
 * still writable.
 */
package nic.hp.manavsampada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ehrms.EhrmsServer;
import nic.hp.manavsampada.db.ManavSampadaDbHelper;
import nic.hp.manavsampada.fragments.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/* Start, sign-in, e-service book, drawer, refresh, sync, reset and language. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends AppTestSupport {

    @Test
    public void startLoadsTheStates() {
        // startApp returns MainActivity once its state list has loaded.
        Spinner states = startApp().findViewById(R.id.SpinnerState);
        // The two states arrive in the order the server lists them.
        assertEquals(2, states.getCount());
        assertEquals("Himachal Pradesh", states.getItemAtPosition(0));
        assertEquals("Uttarakhand", states.getItemAtPosition(1));
    }

    @Test
    public void signInLoadsTheUserAndOpensTheWelcomeScreen() {
        WelcomeActivity welcome = signIn("HP1002", "Rajesh@123");
        assertTrue(shown(welcome) instanceof WelcomeFragment);
        // The StateName column holds 2, the value the other calls send as StateID, not a state's
        // name.
        assertEquals("Rajesh Kumar|HP1002|2", query("SELECT name || '|' || employeeCode || '|' || StateName FROM user"));
        // HP1002's sign-in stores seven rows under gid 100. HP1003, who has no salary code, stores
        // none.
        assertEquals("7", query("SELECT count(*) FROM service_data WHERE gid = '100'"));
        // Nineteen drawer labels are stored, the same count the drawer test expects on screen.
        assertEquals("19", query("SELECT count(*) FROM languagerqt WHERE MultipleResourceKey = 'nav_drawer_items'"));
        assertEquals("Senior Assistant", query("SELECT Designation FROM EmpBasInfo"));
    }

    @Test
    public void signInWithoutSalaryCodeSkipsTheSalary() {
        WelcomeActivity welcome = signIn("HP1003", "Sunita@123");
        assertTrue(shown(welcome) instanceof WelcomeFragment);
        assertEquals("0", query("SELECT count(*) FROM service_data WHERE gid = '100'"));
        assertEquals("Clerk", query("SELECT Designation FROM EmpBasInfo"));
    }

    @Test
    public void signInInAnotherStateUsesThatState() {
        MainActivity main = startApp();
        ((Spinner) main.findViewById(R.id.SpinnerState)).setSelection(1);
        // Idling lets the spinner's selection listener run before the sign-in reads the chosen
        // state.
        shadowOf(Looper.getMainLooper()).idle();
        WelcomeActivity welcome = signIn(main, "UK2001", "Mohan@123");
        // The stored state value becomes 5 for this state.
        assertEquals("5", query("SELECT StateName FROM user"));
        assertTrue(serviceBook(welcome).contains("Address : 12 Rajpur Road, Dehradun - 248001"));
    }

    @Test
    public void secondStartGoesStraightToTheWelcomeScreen() {
        signIn("HP1002", "Rajesh@123");
        // A saved user makes MainActivity finish at once and open the welcome screen.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertTrue(shown(next()) instanceof WelcomeFragment);
    }

    @Test
    public void welcomeScreenShowsTheServiceBook() {
        WelcomeActivity welcome = signIn("HP1002", "Rajesh@123");
        String book = serviceBook(welcome);
        // Each failure message prints the whole book, so a mismatch shows what the screen actually
        // listed.
        assertTrue(book, book.startsWith("[Personal Details]\nName : Rajesh Kumar\nFather's Name : Sh. Om Prakash\n"));
        assertTrue(book, book.contains("[Service Details]\nDesignation : Senior Assistant\n"));
        assertTrue(book, book.contains("[Address]\nAddress : Village Kiarighat"));
        assertEquals("e-Service Book Details : RAJESH KUMAR", text(welcome, R.id.headerText));
        String info = text(welcome, R.id.basicinfotv);
        assertTrue(info, info.startsWith("e-HRMS Code : HP1002 \nName : Rajesh Kumar \nDate of Birth : 15-08-1985 \n"
                + "Designation : Senior Assistant \nPosting Office : Directorate of Higher Education, Shimla \n"));
        // Matches a two-digit day, a month name with a capital first letter, a four-digit year,
        // and a 12-hour time with AM or PM.
        assertTrue(text(welcome, R.id.lastUpdatedate).matches("Last Update : \\d\\d-[A-Z][a-z]+-\\d{4} Time : \\d\\d:\\d\\d [AP]M"));
        assertEquals("Content owned by the State Government, designed and developed by NIC", text(welcome, R.id.footer));
        ImageView photo = welcome.findViewById(R.id.showhtml);
        // The photo loads in the background, so the test waits for the drawable to appear.
        await(() -> photo.getDrawable() != null);
    }

    @Test
    public void drawerCarriesTheServersLabelsAndOpensEachScreen() {
        WelcomeActivity welcome = signIn("HP1002", "Rajesh@123");
        List<String> labels = drawerLabels(welcome);
        // The 19 labels come from the server, and the ones at positions 9 and 18 are checked as
        // well.
        assertEquals(19, labels.size());
        assertEquals("e-Service Book", labels.get(0));
        assertEquals("Preferences", labels.get(9));
        assertEquals("Sync", labels.get(18));
        // There are 17 entries, for positions 0 to 16. Position 17 (reset) and position 18 (sync)
        // open dialogs or new screens and are tested separately.
        Class<?>[] screens = {WelcomeFragment.class, LeaveApplyFragment.class, LeaveDetailFragment2.class,
                LeaveRequestFragment.class, CancelLeaveListFragment.class, ReportFragment.class, EmergencyTourFragment.class,
                TourDetailFragment.class, TourDetailFragment2.class, PreferencesFragment.class, FaqFragment.class,
                OrdersFragment.class, LeaveBalanceFragment.class, UpdateContactFragment.class, PendingTaskFragment.class,
                AlertApprovalFragment.class, PublishedOrdersFragment.class};
        for (int i = 0; i < screens.length; i++) {
            // Position i must open the screen class at screens[i] and close the drawer behind it.
            pick(welcome, i);
            assertEquals(screens[i], shown(welcome).getClass());
            assertFalse(drawer(welcome).isDrawerOpen(Gravity.START));
            // Many screens fetch data behind a progress dialog, so that call must finish before
            // the next pick.
            idleScreen();
        }
    }

    @Test
    public void refreshBringsTheServersCurrentData() throws Exception {
        WelcomeActivity welcome = signIn("HP1002", "Rajesh@123");
        // The e-mail changes on the server while the app still holds the old one.
        changeContactOnServer("HP1002", "rajesh.new@hp.gov.in");
        // The salary and basic-info rows are deleted locally. Seeing them again proves that
        // refresh fetched them afresh.
        exec("DELETE FROM service_data WHERE gid = '100'");
        exec("DELETE FROM EmpBasInfo");
        RoboMenu actionBar = new RoboMenu(welcome); // Robolectric builds no action bar menu: do what it would
        welcome.onCreateOptionsMenu(actionBar);
        // onPrepareOptionsMenu decides whether the refresh item is shown, so it is called after
        // onCreateOptionsMenu.
        welcome.onPrepareOptionsMenu(actionBar);
        MenuItem refresh = actionBar.findItem(R.id.action_refresh);
        assertEquals("Refresh", refresh.getTitle().toString());
        assertTrue(refresh.isVisible());
        shadowOf(welcome).clickMenuItem(R.id.action_refresh);
        WelcomeActivity refreshed = next();
        // Refresh opens a new welcome screen and finishes the old one.
        assertTrue(welcome.isFinishing());
        assertTrue(serviceBook(refreshed).contains("Email : rajesh.new@hp.gov.in"));
        assertEquals("7", query("SELECT count(*) FROM service_data WHERE gid = '100'"));
        assertTrue(text(refreshed, R.id.basicinfotv).startsWith("e-HRMS Code : HP1002"));
    }

    @Test
    public void syncBringsTheServersCurrentData() throws Exception {
        WelcomeActivity welcome = signIn("HP1002", "Rajesh@123");
        changeContactOnServer("HP1002", "rajesh.sync@hp.gov.in");
        exec("DELETE FROM service_data WHERE gid = '100'");
        exec("DELETE FROM EmpBasInfo");
        // Position 18 is Sync, and it refetches the same data as refresh.
        pick(welcome, 18);
        WelcomeActivity synced = next();
        assertTrue(shown(synced) instanceof WelcomeFragment);
        assertTrue(serviceBook(synced).contains("Email : rajesh.sync@hp.gov.in"));
        assertEquals("7", query("SELECT count(*) FROM service_data WHERE gid = '100'"));
        assertTrue(text(synced, R.id.basicinfotv).startsWith("e-HRMS Code : HP1002"));
    }

    @Test
    public void resetYesClearsTheDataAndReturnsToSignIn() {
        WelcomeActivity welcome = signIn("HP1002", "Rajesh@123");
        // Position 17 asks before clearing the user's data.
        pick(welcome, 17);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure?", shadowOf(dialog).getMessage().toString());
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the Yes handler's posted work, which clears the tables and starts
        // MainActivity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("0", query("SELECT count(*) FROM user"));
        assertEquals("0", query("SELECT count(*) FROM service_data"));
        // Building MainActivity from that intent with no user stored keeps it on sign-in instead
        // of forwarding it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Spinner states = main.findViewById(R.id.SpinnerState);
        // The states reload in the background after the reset.
        await(() -> states.getCount() == 2);
        assertFalse(main.isFinishing());
        // A different employee can sign in once the data has been cleared.
        assertTrue(shown(signIn(main, "HP1003", "Sunita@123")) instanceof WelcomeFragment);
    }

    @Test
    public void resetNoReturnsToTheWelcomeScreen() {
        WelcomeActivity welcome = signIn("HP1002", "Rajesh@123");
        pick(welcome, 17);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Choosing No keeps the data and reopens the welcome screen.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(shown(next()) instanceof WelcomeFragment);
        assertEquals("HP1002", query("SELECT employeeCode FROM user"));
    }

    @Test
    public void localLanguageShowsTheLabelsInHindi() {
        WelcomeActivity welcome = signIn("HP1002", "Rajesh@123");
        // Position 9 opens Preferences, where the language can be changed.
        pick(welcome, 9);
        assertEquals("RAJESH KUMAR-Senior Assistant-HP1002", text(welcome, R.id.heading));
        TextView language = welcome.findViewById(R.id.changeLanguage);
        assertEquals("Language", language.getText().toString());
        language.performClick();
        WelcomeActivity choose = next();
        assertTrue(shown(choose) instanceof ChangeLanguageFragment);
        Spinner languages = choose.findViewById(R.id.SpinnerChangeLanguage);
        // Position 1 in the language spinner is Hindi.
        assertEquals("Hindi", languages.getItemAtPosition(1));
        languages.setSelection(1);
        choose.findViewById(R.id.btn_submit).performClick();
        WelcomeActivity hindi = next();
        // The new screen loads its labels in the chosen language behind a progress dialog, so the
        // test waits for it to finish.
        idleScreen();
        assertEquals("ई-सेवा पुस्तिका", drawerLabels(hindi).get(0));
        // Reopening position 0 shows the e-service book in Hindi, header and basic information
        // included.
        pick(hindi, 0);
        assertEquals("ई-सेवा पुस्तिका विवरण : RAJESH KUMAR", text(hindi, R.id.headerText));
        assertTrue(serviceBook(hindi).startsWith("[व्यक्तिगत विवरण]\nनाम : राजेश कुमार\n"));
        assertTrue(text(hindi, R.id.basicinfotv).startsWith("ई-एचआरएमएस कोड : HP1002"));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        MainActivity main = startApp();
        pressSignIn(main, "HP1002", "wrong");
        // The progress dialog is the latest alert while the call runs. The wait ends once the
        // server's message has replaced it.
        await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals("Invalid Employee Code or Password",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("0", query("SELECT count(*) FROM user"));
        // After a refused attempt, the same screen can still sign in with the right password.
        assertTrue(shown(signIn(main, "HP1002", "Rajesh@123")) instanceof WelcomeFragment);
    }

    @Test
    public void serviceGoneDuringSignInEndsEachTaskCleanly() throws Exception {
        MainActivity main = startApp();
        List<Runnable> tasks = new ArrayList<>();
        // From here each AsyncTask is queued in tasks instead of run, so the test chooses when
        // each background step happens.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        server.stop();
        pressSignIn(main, "HP1002", "Rajesh@123");
        Dialog progress = ShadowDialog.getLatestDialog();
        // Runs the sign-in task against the stopped server; idling then delivers its failure on
        // the main thread.
        tasks.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Error Message "));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The failed sign-in must store no user and start no screen.
        assertEquals("0", query("SELECT count(*) FROM user"));

        // signed in, then the service goes away while the language loads
        server = EhrmsServer.start(PORT);
        // HP1003 signs in on the same screen once the server is back.
        pressSignIn(main, "HP1003", "Sunita@123");
        tasks.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        // The server stops after sign-in has succeeded, so only the next queued task meets it
        // gone.
        server.stop();
        Dialog language = ShadowDialog.getLatestDialog();
        tasks.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog of the task that failed must be closed.
        assertFalse(language.isShowing());
        tasks.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        // Sign-in still reaches the welcome screen after the failed step.
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The reply has the fields around a salary line but lacks its amount.
     */
    private static final String SALARY_LACKING_AMOUNT =
            "{\"message\":{\"status\":\"true\",\"messages\":\"\"},\"user\":[{\"current_month\":\"August\",\"header_desc\":\"Basic Pay\"}]}";
    /**
     * The basic-info reply holds an empty EmpBasInfo array.
     */
    private static final String INFO_LACKING_ORDERS = "{\"EmpBasInfo\":[]}";

    @Test
    public void replyLackingAFieldDuringSignInEndsEachTransaction() throws Exception {
        List<Runnable> tasks = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // The first MainActivity queues its state load, which is then answered with a state that
        // lacks its name.
        Robolectric.buildActivity(MainActivity.class).setup();
        runWithReply(tasks, "{\"StatesList\":[{\"StateID\":\"2\"}]}");
        // A second MainActivity loads the states normally, and the sign-in runs on it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        runNext(tasks);
        pressSignIn(main, "HP1002", "Rajesh@123");
        runNext(tasks);
        // The salary call gets the reply that lacks the amount.
        runWithReply(tasks, SALARY_LACKING_AMOUNT);
        runNext(tasks);
        // The basic-info call gets the empty reply.
        runWithReply(tasks, INFO_LACKING_ORDERS);
        // Despite both faulty replies, sign-in finishes, stores the user and the drawer labels,
        // and opens the welcome screen.
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Rajesh Kumar", query("SELECT name FROM user"));
        assertEquals("19", query("SELECT count(*) FROM languagerqt WHERE MultipleResourceKey = 'nav_drawer_items'"));
    }

    @Test
    public void replyLackingAFieldDuringRefreshEndsEachTransaction() throws Exception {
        WelcomeActivity welcome = signIn("HP1002", "Rajesh@123");
        List<Runnable> tasks = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // Refresh goes through the same steps as sign-in, so the same faulty replies are fed to
        // them.
        shadowOf(welcome).clickMenuItem(R.id.action_refresh);
        runNext(tasks);
        runWithReply(tasks, SALARY_LACKING_AMOUNT);
        runNext(tasks);
        runWithReply(tasks, INFO_LACKING_ORDERS);
        // The faulty reply must not wipe the basic information stored at sign-in.
        assertEquals("Senior Assistant", query("SELECT Designation FROM EmpBasInfo"));
        assertTrue(shown(next()) instanceof WelcomeFragment);
    }

    @Test
    public void syncKeepsTheSalaryInAnotherLocaleAndEndsEachTransactionOnAReplyLackingAField() throws Exception {
        Locale locale = Locale.getDefault();
        // The JVM's default locale is changed for this whole test and restored in finally, so
        // other tests keep the normal locale.
        Locale.setDefault(new Locale("hi", "IN"));
        try {
            WelcomeActivity welcome = signIn("HP1002", "Rajesh@123");
            pick(welcome, 18);
            WelcomeActivity synced = next();
            // Under the Hindi locale, sync still stores all seven salary rows.
            assertEquals("7", query("SELECT count(*) FROM service_data WHERE gid = '100'"));
            List<Runnable> tasks = new ArrayList<>();
            ShadowPausedAsyncTask.overrideExecutor(tasks::add);
            pick(synced, 18);
            runNext(tasks);
            runWithReply(tasks, SALARY_LACKING_AMOUNT);
            runNext(tasks);
            runWithReply(tasks, INFO_LACKING_ORDERS);
            assertEquals("Senior Assistant", query("SELECT Designation FROM EmpBasInfo"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void emptyCodeOrPasswordShowsItsToast() {
        MainActivity main = startApp();
        pressSignIn(main, "", "Rajesh@123");
        assertEquals("Please Enter Employee Code", ShadowToast.getTextOfLatestToast());
        pressSignIn(main, "HP1002", "");
        assertEquals("Please Enter Password", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    // ---- helpers ----

    private static DrawerLayout drawer(Activity activity) {
        return activity.findViewById(R.id.drawer_layout);
    }

    /** Opens the drawer with the action bar's home button, picks the item and lets the drawer's animation run. */
    private static void pick(WelcomeActivity welcome, int position) {
        shadowOf(welcome).clickMenuItem(android.R.id.home);
        frames(drawer(welcome));
        assertTrue(drawer(welcome).isDrawerOpen(Gravity.START));
        openDrawerItem(welcome, position);
        frames(drawer(welcome));
    }

    /** Waits for the screen's own server call to end, as its progress dialog makes a user wait. */
    private static void idleScreen() {
        // Passes once no dialog that has been shown is still showing, with progress dialogs
        // included.
        await(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    /** The frames of the drawer's slide: Robolectric draws none, so the settling step runs here. */
    private static void frames(DrawerLayout drawer) {
        // Sixty steps of 16 ms advance about one second of main-looper time. computeScroll then
        // moves the drawer one step of its slide each time.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    private static List<String> drawerLabels(WelcomeActivity welcome) {
        ListView list = welcome.findViewById(R.id.list_slidermenu);
        List<String> labels = new ArrayList<>();
        // Each row is built through the adapter, because Robolectric lays out no children of the
        // list.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString());
        }
        return labels;
    }

    /** The e-service book as the welcome screen lists it: "[group]" then "label : title" lines. */
    private static String serviceBook(WelcomeActivity welcome) {
        ExpandableListView list = welcome.findViewById(R.id.listAnnouncements);
        ExpandableListAdapter book = list.getExpandableListAdapter();
        StringBuilder text = new StringBuilder();
        for (int g = 0; g < book.getGroupCount(); g++) {
            // Each group header is written as "[group]" on its own line.
            text.append('[').append(((TextView) book.getGroupView(g, false, null, list)).getText()).append("]\n");
            for (int c = 0; c < book.getChildrenCount(g); c++) {
                View row = book.getChildView(g, c, false, null, list);
                // The label and value texts are joined with no separator, so any " : " comes from
                // the row's own texts.
                text.append(((TextView) row.findViewById(R.id.notification)).getText())
                        .append(((TextView) row.findViewById(R.id.subject)).getText()).append('\n');
            }
        }
        return text.toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private SQLiteDatabase db;

    /** The app's local database, as the app opens it. */
    private SQLiteDatabase db() {
        // The database is opened once per test instance and reused by query and exec, including
        // from the writer thread in runWithReply.
        if (db == null) {
            db = new ManavSampadaDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        }
        return db;
    }

    private String query(String sql) {
        try (Cursor cursor = db().rawQuery(sql, null)) {
            // The SQL is used as the failure message, so an empty result names the query that
            // failed.
            assertTrue(sql, cursor.moveToFirst());
            return cursor.getString(0);
        }
    }

    private void exec(String sql) {
        db().execSQL(sql);
    }

    private static void runNext(List<Runnable> tasks) {
        // Runs the oldest queued task on this thread. Idling then delivers its result on the main
        // looper.
        tasks.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the next task while the service answers every call with the body, then writes from another thread. */
    private void runWithReply(List<Runnable> tasks, String body) throws Exception {
        // For this one task, every path gets the same body.
        HttpServer faulty = answer("/", body);
        try {
            runNext(tasks);
        } finally {
            // finally starts the usual server again even if the task throws, so later steps still
            // reach it.
            faulty.stop(0);
            server = EhrmsServer.start(PORT);
        }
        // A one-element array lets the lambda record success, since a captured local must be
        // effectively final.
        boolean[] written = new boolean[1];
        // A write from another thread waits while a transaction holds the database. If the task
        // left one open, written stays false after the ten-second join.
        Thread writer = new Thread(() -> {
            exec("DELETE FROM FAQrqt");
            written[0] = true;
        });
        writer.start();
        writer.join(10000);
        assertTrue("the database is held in a transaction", written[0]);
    }

    /** Someone changes the employee's e-mail on the server, outside the app. */
    private static void changeContactOnServer(String code, String email) throws Exception {
        // The contact is updated directly on the server, with the same fields the app's contact
        // form sends.
        String reply = send(R.string.UpdateEmpContact, "StateID", "2", "deptid", "101", "empcd", code, "EmaiId", email,
                "prephone", "", "premobile", "9816000002", "permphone", "");
        // The reply is used as the failure message if the update was not accepted.
        assertTrue(reply, reply.contains("SuccessFully Updated"));
    }
}
