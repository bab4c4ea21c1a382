/*
 * Signs in as employees the EhrmsServer test server knows, opens drawer positions 10 to 16, and
 * checks what each screen shows or sends. The screens are the FAQ list, order and leave-order
 * PDFs, the contact form and its checks, pending-task counts, and alerts in both languages.
 * Helpers at the end apply for and approve leave or tours by calling the server directly, so a
 * test can seed server data before signing in. Tests that need an odd or delayed reply swap the
 * server through answer and start EhrmsServer again in finally, so stopServer still has a running
 * server to stop.
 */
package nic.hp.manavsampada;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import ehrms.EhrmsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import nic.hp.manavsampada.db.ManavSampadaDbHelper;
import nic.hp.manavsampada.fragments.UpdateContactFragment;

/* FAQ, orders, published leave orders, contact update, pending tasks and alerts. */
@RunWith(RobolectricTestRunner.class)
public class InformationTest extends AppTestSupport {
    /**
     * Ten days ahead, in the dd-MM-yyyy form the server calls use; alerts show the same date with
     * slashes instead of dashes.
     */
    private static final String DAY = LocalDate.now().plusDays(10).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));

    @Test
    public void faqOpensEachQuestionToItsAnswer() {
        WelcomeActivity welcome = signIn("HP1002", "Rajesh@123");
        // Drawer position 10 opens the FAQ. The await covers both the adapter being set and all
        // six questions being loaded.
        openDrawerItem(welcome, 10);
        ExpandableListView faq = welcome.findViewById(R.id.listAnnouncements);
        await(() -> faq.getExpandableListAdapter() != null && faq.getExpandableListAdapter().getGroupCount() == 6);
        ExpandableListAdapter faqs = faq.getExpandableListAdapter();
        assertEquals("How do I apply for leave?", text(faqs.getGroupView(0, true, null, faq)));
        // performItemClick takes the position in the flattened list, which counts expanded
        // children, so group 1 is converted with getFlatListPosition rather than passed as 1.
        int second = faq.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1));
        faq.performItemClick(faqs.getGroupView(1, false, null, faq), second, 0);
        // Opening group 1 leaves group 0 closed.
        assertTrue(faq.isGroupExpanded(1));
        assertFalse(faq.isGroupExpanded(0));
        assertTrue(text(faqs.getChildView(1, 0, true, null, faq)).startsWith("An application needs a reporting officer"));
    }

    @Test
    public void ordersOpenTheirPdf() throws Exception {
        WelcomeActivity welcome = signIn("HP1002", "Rajesh@123");
        // Position 11 lists the two orders on the server. readPdf presses row 1's icon and checks
        // that the fetched document names the same order.
        openDrawerItem(welcome, 11);
        ListView orders = welcome.findViewById(R.id.listView);
        await(() -> orders.getAdapter() != null);
        assertEquals(2, orders.getAdapter().getCount());
        View row = orders.getAdapter().getView(1, null, orders);
        assertEquals("Transfer Order - Directorate, Shimla", ((TextView) row.findViewById(R.id.docname)).getText().toString());
        assertTrue(readPdf(row).contains("Transfer Order - Directorate, Shimla"));
    }

    @Test
    public void publishedLeaveOrdersOpenTheirPdf() throws Exception {
        // The approval must exist on the server before sign-in, so that position 16 finds the
        // published order.
        approvedLeave();
        WelcomeActivity welcome = signIn("HP1002", "Rajesh@123");
        openDrawerItem(welcome, 16);
        ListView orders = welcome.findViewById(R.id.listView);
        await(() -> orders.getAdapter() != null);
        assertEquals(1, orders.getAdapter().getCount());
        View row = orders.getAdapter().getView(0, null, orders);
        String name = ((TextView) row.findViewById(R.id.docname)).getText().toString();
        assertTrue(name, name.startsWith("Leave Order: Earned Leave"));
        // The PDF carries the office order number the server issues for this approval.
        assertTrue(readPdf(row).contains("OFFICE ORDER No. 9001"));
    }

    @Test
    public void updateContactSendsTheChangeAndShowsTheNewValues() {
        WelcomeActivity welcome = signIn("HP1002", "Rajesh@123");
        openDrawerItem(welcome, 13);
        // Position 13 opens the form already filled with the stored contact details.
        EditText email = welcome.findViewById(R.id.EditTextEmaiId), mobile = welcome.findViewById(R.id.EditTextpremobile);
        assertEquals("rajesh.kumar@hp.gov.in", email.getText().toString());
        assertEquals("9816000002", mobile.getText().toString());
        email.setText("rajesh.k@hp.gov.in");
        mobile.setText("9418012345");
        welcome.findViewById(R.id.submitButton).performClick();
        // A successful update restarts WelcomeActivity. next builds that activity from the started
        // intent, and its form must show the new values.
        WelcomeActivity again = next();
        assertEquals("Contact Details SuccessFully Updated", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(again) instanceof UpdateContactFragment);
        assertEquals("rajesh.k@hp.gov.in", ((EditText) again.findViewById(R.id.EditTextEmaiId)).getText().toString());
        assertEquals("9418012345", ((EditText) again.findViewById(R.id.EditTextpremobile)).getText().toString());
    }

    @Test
    public void pendingTasksShowTheServersCounts() throws Exception {
        // HP1002's leave and HP1003's tour both wait for HP1001, who signs in afterwards.
        applyLeave();
        applyTour("HP1003");
        WelcomeActivity welcome = signIn("HP1001", "Anita@123");
        openDrawerItem(welcome, 14);
        ListView tasks = welcome.findViewById(R.id.pendinglistview);
        // Read straight after opening, with no await, so the counts must already be on screen when
        // the screen opens.
        assertEquals(2, tasks.getAdapter().getCount());
        assertEquals("Leave Requests 1", task(tasks, 0));
        assertEquals("Tour Requests 1", task(tasks, 1));
    }

    @Test
    public void alertsShowInTheCurrentLanguage() throws Exception {
        approvedLeave();
        WelcomeActivity welcome = signIn("HP1002", "Rajesh@123");
        openDrawerItem(welcome, 15);
        ListView alerts = welcome.findViewById(R.id.listView);
        assertEquals(1, alerts.getAdapter().getCount());
        assertEquals("1.  Your Earned Leave from " + DAY.replace('-', '/') + " to " + DAY.replace('-', '/') + " has been Approved",
                alert(alerts));
        // Language 1 selects the local-language column, so reopening position 15 must show the
        // alert in Hindi.
        PreferenceManager.getDefaultSharedPreferences(welcome).edit().putInt("language", 1).commit();
        openDrawerItem(welcome, 15);
        String hindi = alert(welcome.findViewById(R.id.listView));
        assertTrue(hindi, hindi.startsWith("1.  आपका अर्जित अवकाश") && hindi.endsWith("स्वीकृत कर दिया गया है"));
    }

    @Test
    public void contactFormRefusesShortMobileAndBadEmail() {
        WelcomeActivity welcome = signIn("HP1002", "Rajesh@123");
        openDrawerItem(welcome, 13);
        EditText email = welcome.findViewById(R.id.EditTextEmaiId), mobile = welcome.findViewById(R.id.EditTextpremobile);
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Nine digits: the form marks the mobile field with an error instead of sending.
        mobile.setText("981600000");
        welcome.findViewById(R.id.submitButton).performClick();
        assertEquals("Enter Mobile No.", String.valueOf(mobile.getError()));
        mobile.setText("9816000002");
        // An address whose domain has no dot is refused with a toast.
        email.setText("rajesh.kumar@hp");
        welcome.findViewById(R.id.submitButton).performClick();
        assertEquals("Enter CorrectE-mail", ShadowToast.getTextOfLatestToast());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size()); // no update task started
    }

    @Test
    public void contactRefusedByTheServerIsNotShownAsDone() {
        WelcomeActivity welcome = signIn("HP1002", "Rajesh@123");
        openDrawerItem(welcome, 13);
        ((EditText) welcome.findViewById(R.id.EditTextpremobile)).setText("98160000021"); // the form takes it, the server does not
        int dialogs = ShadowDialog.getShownDialogs().size();
        welcome.findViewById(R.id.submitButton).performClick();
        // Exactly one new dialog, the update task's progress dialog; the await then waits for it
        // to close.
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Mobile number must have 10 digits", ShadowToast.getTextOfLatestToast());
        // No activity is started: a refused update does not restart WelcomeActivity the way a
        // success does.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void contactUpdateWithABadReplySaysSo() throws Exception {
        WelcomeActivity welcome = signIn("HP1002", "Rajesh@123");
        openDrawerItem(welcome, 13);
        // Every path now answers {"status":"true"}, which has no message field.
        HttpServer bad = answer("/", "{\"status\":\"true\"}");
        try {
            welcome.findViewById(R.id.submitButton).performClick();
            await(() -> !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            bad.stop(0);
            // Started again on the same port, so later steps and stopServer have a server.
            server = EhrmsServer.start(PORT);
        }
        // The missing field shows up as the JSONException text after "Error Message ".
        assertEquals("Error Message No value for message", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void faqWithoutNetworkShowsTheSavedQuestions() {
        WelcomeActivity welcome = signIn("HP1002", "Rajesh@123");
        openDrawerItem(welcome, 10);
        await(() -> ((ExpandableListView) welcome.findViewById(R.id.listAnnouncements)).getExpandableListAdapter() != null);
        ConnectivityManager cm = (ConnectivityManager) welcome.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the reopened FAQ must fall back to the six questions saved by
        // the first load and show the no-internet dialog.
        shadowOf(cm).setActiveNetworkInfo(null);
        openDrawerItem(welcome, 10);
        ExpandableListView faq = welcome.findViewById(R.id.listAnnouncements);
        assertEquals(6, faq.getExpandableListAdapter().getGroupCount());
        assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("No Internet Connection Found"));
    }

    @Test
    public void emptyListsSayNoRecordsFound() {
        WelcomeActivity welcome = signIn("HP1003", "Sunita@123");
        // Each pair is a drawer position and the id of its empty-list text: pending tasks, alerts
        // and leave orders, none of which HP1003 has.
        int[][] screens = {{14, R.id.emptypendingtask}, {15, R.id.emptyalertapprovals}, {16, R.id.emptyleaveorders}};
        for (int[] screen : screens) {
            openDrawerItem(welcome, screen[0]);
            TextView empty = welcome.findViewById(screen[1]);
            // Awaited, because the text is set only when each screen's load ends.
            await(() -> empty.getText().toString().equals("No Records Found"));
            assertEquals(View.VISIBLE, empty.getVisibility());
        }
    }

    @Test
    public void leavingTheFaqWhileItLoadsOpensTheNextScreen() throws Exception {
        WelcomeActivity welcome = signIn("HP1002", "Rajesh@123");
        CountDownLatch gate = new CountDownLatch(1);
        // The gate holds every reply until the user has moved on.
        HttpServer faq = answer("/", gate, "{\"FAQrqt\":[{\"Question\":\"Q\",\"Answer\":\"A\"}]}");
        Throwable[] crash = {null};
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e); // a crash on any thread ends the app
        try {
            openDrawerItem(welcome, 10);
            openDrawerItem(welcome, 11); // the answers come after the user moved on to Orders
            // Released only after Orders is open, so the FAQ reply arrives for a screen no longer
            // shown.
            gate.countDown();
            tasksDone();
            // Runs the finished tasks' onPostExecute on the main thread; a crash there or in the
            // background is recorded by the handler.
            shadowOf(Looper.getMainLooper()).idle();
            // Orders must still show its two rows after the late FAQ reply has been handled.
            assertEquals(2, ((ListView) welcome.findViewById(R.id.listView)).getAdapter().getCount());
        } finally {
            faq.stop(0);
            server = EhrmsServer.start(PORT);
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
        // Checked after the old handler is restored: an exception on any thread fails the test.
        assertNull(crash[0]);
    }

    @Test
    public void faqReplyLackingAnAnswerKeepsTheSavedQuestions() throws Exception {
        WelcomeActivity welcome = signIn("HP1002", "Rajesh@123");
        openDrawerItem(welcome, 10);
        await(() -> ((ExpandableListView) welcome.findViewById(R.id.listAnnouncements)).getExpandableListAdapter() != null);
        CountDownLatch gate = new CountDownLatch(1);
        // The question lacks its Answer field, so storing this reply must fail.
        HttpServer faq = answer("/", gate, "{\"FAQrqt\":[{\"Question\":\"Q\"}]}");
        try {
            openDrawerItem(welcome, 10);
            gate.countDown();
            tasksDone();
        } finally {
            faq.stop(0);
            server = EhrmsServer.start(PORT);
        }
        boolean[] written = {false};
        Thread other = new Thread(() -> { // the database is free again for the app's other writers
            SQLiteDatabase db = new ManavSampadaDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
            db.beginTransaction();
            db.endTransaction();
            written[0] = true;
        });
        other.start();
        // join waits at most ten seconds. If the failed store had left a transaction open,
        // beginTransaction would block and written would stay false.
        other.join(10000);
        assertTrue("another writer got the database", written[0]);
        await(() -> ((ExpandableListView) welcome.findViewById(R.id.listAnnouncements)).getExpandableListAdapter() != null);
        // The six saved questions remain, not the single one from the bad reply.
        assertEquals(6, ((ExpandableListView) welcome.findViewById(R.id.listAnnouncements)).getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void scrollingTheListsOpensNoNewDatabaseHandles() throws Exception {
        approvedLeave();
        applyTour("HP1002");
        WelcomeActivity welcome = signIn("HP1002", "Rajesh@123");
        for (int screen : new int[] {11, 14, 15, 16}) { // orders, pending tasks, alerts, leave orders
            openDrawerItem(welcome, screen);
            ListView list = welcome.findViewById(screen == 14 ? R.id.pendinglistview : R.id.listView);
            await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
            // The count of open handles once the list is filled, as a baseline.
            int open = openDatabaseFiles();
            for (int i = 0; i < 10; i++) {
                list.getAdapter().getView(0, null, list); // the first row scrolled out and in again
            }
            // Ten getView calls may add at most one handle in all, so drawing a row must not open
            // the database each time.
            assertTrue("screen " + screen, openDatabaseFiles() <= open + 1);
        }
    }

    // ---- helpers ----

    /** Handles the process holds open on the app's database file. */
    private static int openDatabaseFiles() {
        int n = 0;
        // Linux lists each open descriptor of the process under /proc/self/fd as a link to the
        // opened file; links ending in the app's database file name are counted.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                n += Files.readSymbolicLink(fd.toPath()).toString().endsWith("ManavSampada.db") ? 1 : 0;
            } catch (IOException e) {
                // closed while listed
            }
        }
        return n;
    }

    /** Waits, without running the screen, until the app's tasks started so far have done their background work. */
    private static void tasksDone() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so this countDown runs
        // only after every earlier task's doInBackground. The main looper is not run here, so
        // their onPostExecute waits for the caller.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    private static String text(View v) {
        // A group view is either the TextView itself or a layout holding one with id notification.
        return ((TextView) (v instanceof TextView ? v : v.findViewById(R.id.notification))).getText().toString();
    }

    private static String task(ListView tasks, int i) {
        View row = tasks.getAdapter().getView(i, null, tasks);
        // The row text is the name, a space and the count, e.g. "Leave Requests 1".
        return ((TextView) row.findViewById(R.id.ServiceNamevalue)).getText() + " " + ((TextView) row.findViewById(R.id.CountValue)).getText();
    }

    private static String alert(ListView alerts) {
        // Text of the first alert row only.
        return ((TextView) alerts.getAdapter().getView(0, null, alerts).findViewById(R.id.docnameID)).getText().toString();
    }

    /** Presses the row's PDF icon and fetches what the viewer the app starts would show. */
    private static String readPdf(View row) throws Exception {
        row.findViewById(R.id.pdf).performClick();
        // The app opens the PDF with an ACTION_VIEW intent whose data is the document's URL,
        // fetched here as a viewer would.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        HttpURLConnection c = (HttpURLConnection) new URL(view.getData().toString()).openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            // ISO-8859-1 maps every byte to one character, so binary PDF content decodes without
            // loss and its text can be searched.
            String body = new String(in.readAllBytes(), ISO_8859_1);
            assertTrue(body.startsWith("%PDF"));
            return body;
        }
    }

    /** HP1002 applies for a day's Earned Leave as the app's Apply Leave does. */
    private void applyLeave() throws Exception {
        // send Base64-encodes and then URL-encodes each value, and the reply must contain "true"
        // in quotes. Both dates are DAY, giving one full day with no half day.
        assertTrue(send(R.string.addleaveurl, "StateID", "2", "EmpCode", "HP1002", "FromDate", DAY, "StartDayHalf", "N", "ToDate", DAY,
                "LeaveTypeID", "2", "Remarks", "Family function", "AddressDuringLeave", "Solan", "TotalDays", "1").contains("\"true\""));
    }

    /** ... and HP1001 approves it as the app's Approve Leave does. */
    private void approvedLeave() throws Exception {
        applyLeave();
        // Approves leave history id 1001 with status 2, verified by HP1001; the reply must again
        // contain "true" in quotes.
        assertTrue(send(R.string.LeaveApprove, "EmpLeaveHistID", "1001", "StateID", "2", "VerifiedBy", "HP1001",
                "CommentsByReportingOfficer", "Approved", "LeavestatusID", "2").contains("\"true\""));
    }

    /** The employee applies for a day's tour as the app's Emergency Tour does. */
    private void applyTour(String code) throws Exception {
        // The attachment is three bytes, MIME Base64 encoded and then URL-encoded for the form.
        String image = URLEncoder.encode(Base64.getMimeEncoder().encodeToString(new byte[]{1, 2, 3}), "UTF-8");
        post("saveemertour", "StateID=2&EmpCode=" + code + "&TourTitle=N&TourType=1&Tentative=&TourLocation=Mandi&TourPurpose=Inspection"
                + "&TourStartDate=" + DAY + "&TourEndDate=" + DAY + "&IsSelfTour=Y&Remarks=Visit&AttachmentExt=.jpg&image=" + image);
    }

    private void post(String endpoint, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + endpoint).openConnection();
        // setDoOutput with getOutputStream makes the request a POST whose body is the form; the
        // reply must contain "true" in quotes.
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(UTF_8));
        try (InputStream in = c.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), UTF_8).contains("\"true\""));
        }
    }
}
