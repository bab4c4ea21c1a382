/*
 * Robolectric tests drive the employee leave screens of WelcomeActivity through its drawer items
 * against the EHRMS server kept in the inherited server field on PORT. They check spinner
 * contents, field text, errors, toasts, list rows and the app's local database. The helpers build
 * on each other: openApply opens item 1 and waits in loaded, applied fills and submits that form,
 * statusRow reads item 2, balance reads item 12, and approvedByOfficer approves through item 3 as
 * a second user. faulty swaps one server path for a fixed reply and runs async tasks inline. Tests
 * that stop the server start it again into the same field, so later helpers reach a live one.
 */
package nic.hp.manavsampada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ehrms.EhrmsServer;
import nic.hp.manavsampada.db.ManavSampadaDbHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/* Employee leave: apply, status, delete, cancel and balance, each from its drawer item. */
@RunWith(RobolectricTestRunner.class)
public class LeaveTest extends AppTestSupport {
    /**
     * These are positions both in the leave type spinner and in the Leave Balance list, since
     * balance passes the type straight to getView.
     */
    private static final int CASUAL = 0, EARNED = 1;

    @Test
    public void applyForCasualLeaveCountsWithoutSundaysAndHolidays() throws Exception {
        View form = openApply(signIn("HP1002", "Rajesh@123"));
        Spinner types = form.findViewById(R.id.Leave);
        // Five types are expected here, and balance likewise waits for exactly five rows.
        assertEquals(5, types.getCount());
        assertEquals("Casual Leave", types.getItemAtPosition(CASUAL));
        String summary = text(form, R.id.headerTextleave);
        assertTrue(summary, summary.contains("Casual Leave : 10") && summary.contains("Earned Leave : 30"));
        assertEquals(day(0), text(form, R.id.EditTextLeavefrom));
        assertEquals(day(0), text(form, R.id.EditTextLeaveto));

        Calendar from = Calendar.getInstance();
        // The do-while adds at least one day, so if today is Monday the range starts a week later;
        // the range never includes today.
        do {
            from.add(Calendar.DAY_OF_MONTH, 1);
        } while (from.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY);
        // A clone is needed so that moving the end date does not also move the start date.
        Calendar to = (Calendar) from.clone();
        to.add(Calendar.DAY_OF_MONTH, 7); // eight days with one Sunday
        pick(form, R.id.EditTextLeavefrom, from);
        pick(form, R.id.EditTextLeaveto, to);
        // Both dates are joined into one assertion so that a failure shows both fields at once.
        assertEquals(format(from) + " " + format(to), text(form, R.id.EditTextLeavefrom) + " " + text(form, R.id.EditTextLeaveto));
        choose(form, EARNED); // picking a date sets the type back to the first, so the user chooses again
        choose(form, CASUAL);
        // Eight calendar days minus the one Sunday minus the holidays in range; with no holidays
        // this is 7.
        long days = 8 - 1 - holidays(from, to);
        assertEquals(String.valueOf(days), text(form, R.id.EditTextDays));
        assertEquals("No. of Sundays  1", text(form, R.id.sunday));

        View again = submit(form, "Family function");
        assertEquals("success", ShadowToast.getTextOfLatestToast());
        // The SQL concatenation yields the first history row as "from to total", e.g. "dd-MM-yyyy
        // dd-MM-yyyy 7", matched against the picked dates and the computed count.
        assertEquals(format(from) + " " + format(to) + " " + days, stored("SELECT FromDate || ' ' || ToDate || ' ' || TotalDays FROM EmpLeaveHist"));
        // The casual balance drops by the applied days, e.g. 10 - 7 gives "Casual Leave : 3"; days
        // is a long, so no decimal point appears.
        assertTrue(text(again, R.id.headerTextleave).contains("Casual Leave : " + (10 - days)));
    }

    @Test
    public void oneDayOfCasualLeaveMayBeHalfADay() {
        View form = openApply(signIn("HP1002", "Rajesh@123"));
        // The form opens with today as both dates, a single day, and the default casual type,
        // which is when the half-day box is offered.
        CheckBox half = form.findViewById(R.id.checkBox1);
        assertEquals(View.VISIBLE, half.getVisibility());
        half.performClick();
        assertEquals("0.5", text(form, R.id.EditTextDays));
        View again = submit(form, "Doctor's appointment");
        assertEquals("success", ShadowToast.getTextOfLatestToast());
        // Half a day leaves 10 - 0.5 of casual leave.
        assertTrue(text(again, R.id.headerTextleave).contains("Casual Leave : 9.5"));
        choose(again, EARNED);
        // The half-day box is hidden once a type other than casual is chosen.
        assertEquals(View.GONE, ((View) again.findViewById(R.id.checkBox1)).getVisibility());
    }

    @Test
    public void leaveStatusListsAPendingApplicationWithDelete() {
        // Earned leave from today + 2 to today + 3, which is two days, is applied for and left
        // unapproved.
        WelcomeActivity welcome = applied(signIn("HP1002", "Rajesh@123"), EARNED, 2, 3);
        View screen = statusScreen(welcome);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.username).getVisibility());
        View row = row(screen);
        assertEquals("Pending", text(row, R.id.LeaveStatusName));
        assertEquals("Earned Leave", text(row, R.id.LeaveType));
        // The status list shows dates with slashes instead of dashes.
        assertEquals(slashed(2), text(row, R.id.FromDate));
        assertEquals(slashed(3), text(row, R.id.todate));
        // A pending row offers delete and hides cancel; approved rows do the reverse.
        assertEquals(View.VISIBLE, row.findViewById(R.id.btn_delete).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.btn_cancel).getVisibility());
    }

    @Test
    public void deletingAPendingLeaveRemovesItFromTheStatus() {
        WelcomeActivity welcome = applied(signIn("HP1002", "Rajesh@123"), EARNED, 2, 3);
        statusRow(welcome).findViewById(R.id.btn_delete).performClick();
        next(); // position 48 deletes, then the status is fetched again
        assertEquals("Leave Deleted Successfully.", ShadowToast.getTextOfLatestToast());
        // The refreshed list is read from the second screen started after the toast and must be
        // empty.
        next();
        assertEquals(0, ((ListView) shown(next()).getView().findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void cancellingAnApprovedLeaveAsksWithAReason() {
        // approvedByOfficer returns HP1002's screen again, so the status is read as the employee.
        WelcomeActivity welcome = approvedByOfficer(applied(signIn("HP1002", "Rajesh@123"), EARNED, 2, 3));
        View row = statusRow(welcome);
        assertEquals("Approved", text(row, R.id.LeaveStatusName));
        row.findViewById(R.id.btn_cancel).performClick();
        View form = shown(next()).getView();
        // Submitting with no reason must show a toast and start no new screen.
        form.findViewById(R.id.submitButtoncancel).performClick();
        assertEquals("Please Enter Reason", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        ((EditText) form.findViewById(R.id.EditTextcancelreason)).setText("Plans changed");
        form.findViewById(R.id.submitButtoncancel).performClick();
        // Sending the request starts a screen; the status shown after it has the row set to wait
        // for approval, with no cancel button.
        next();
        assertEquals("Leave Cancellation Request Sent Successfully.", ShadowToast.getTextOfLatestToast());
        ListView list = shown(next()).getView().findViewById(R.id.listView);
        View after = list.getAdapter().getView(0, null, list);
        assertEquals("Sent For Approval", text(after, R.id.LeaveStatusName));
        assertEquals(View.GONE, after.findViewById(R.id.btn_cancel).getVisibility());
    }

    @Test
    public void leaveBalanceFollowsApplicationAndApproval() {
        WelcomeActivity welcome = applied(signIn("HP1002", "Rajesh@123"), EARNED, 2, 3);
        // Read as type, current balance, in process and remaining: the two pending days are in
        // process, so 30 leaves 28.
        assertEquals("Earned Leave 30 2 28", balance(welcome, EARNED));
        assertEquals("Casual Leave 10 0 10", balance(welcome, CASUAL));
        // After approval the two days leave the current balance, giving 28 with nothing in
        // process.
        assertEquals("Earned Leave 28 0 28", balance(approvedByOfficer(welcome), EARNED));
    }

    @Test
    public void applicationFormRefusesInvalidDateAndEmptyReason() {
        View form = openApply(signIn("HP1002", "Rajesh@123"));
        EditText from = form.findViewById(R.id.EditTextLeavefrom);
        // Day 32 makes the from date invalid before the reason is checked.
        from.setText("32-01-2026");
        form.findViewById(R.id.submitButton).performClick();
        assertEquals("Invalid Date", String.valueOf(from.getError()));
        assertEquals("Please Enter Correct Date", ShadowToast.getTextOfLatestToast());

        // With a valid date the form moves on to the missing reason.
        from.setText(day(0));
        form.findViewById(R.id.submitButton).performClick();
        assertEquals("Enter Reason", String.valueOf(((EditText) form.findViewById(R.id.EditTextReason)).getError()));
        assertEquals("Please Enter Reason", ShadowToast.getTextOfLatestToast());
        // Neither refusal may start a screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void theServersRefusalIsShown() {
        WelcomeActivity welcome = applied(signIn("HP1002", "Rajesh@123"), EARNED, 2, 3);
        // Today + 3 overlaps the earlier range, so the server refuses this application.
        applied(welcome, EARNED, 3, 4);
        assertEquals("Leave already applied for these dates", ShadowToast.getTextOfLatestToast());
        // The refused application must not change the earned balance.
        assertEquals("Earned Leave 30 2 28", balance(welcome, EARNED));
    }

    @Test
    public void repliesTheAppCannotStoreLeaveTheDatabaseFree() throws Exception {
        WelcomeActivity welcome = signIn("HP1002", "Rajesh@123");
        // The reply carries only the current balance, the days in process and the type id for one
        // type.
        String lacking = "{\"LeaveBalanceStatus\":[{\"CurrentBalance\":\"30\",\"LeaveInProcess\":\"0\",\"LeaveTypeId\":\"2\"}]}";
        // The Leave Balance screen is opened while that reply is in effect, and the earned row
        // must then show 30, 0 and 30.
        faulty("/LeaveBalance", lacking, () -> openDrawerItem(welcome, 12));
        assertEquals("Earned Leave 30 0 30", balance(welcome, EARNED));
        // The apply screen is also opened under that reply; the openApply after it must still load
        // from the restored server.
        faulty("/LeaveBalance", lacking, () -> openDrawerItem(welcome, 1));
        View form = openApply(welcome);
        assertTrue(text(form, R.id.headerTextleave).contains("Earned Leave : 30"));
        ((EditText) form.findViewById(R.id.EditTextReason)).setText("Family function");
        // The apply reply has a message but an empty EmpLeaveHist list; the toast shows the
        // server's message text.
        faulty("/addleaveurl", "{\"message\":{\"message\":\"Leave applied.\",\"status\":\"true\"},\"EmpLeaveHist\":[]}",
                () -> form.findViewById(R.id.submitButton).performClick());
        assertEquals("Leave applied.", ShadowToast.getTextOfLatestToast());
        // The screen reopened after applying must still load its types and summary.
        loaded(next());
    }

    @Test
    public void anApprovedLeaveThatHasBegunCannotBeCancelled() throws Exception {
        // The application goes to the server directly, from yesterday to tomorrow for three days,
        // so the leave has already begun.
        send(R.string.addleaveurl, "StateID", "2", "EmpCode", "HP1002", "FromDate", day(-1), "StartDayHalf", "N", "ToDate", day(1),
                "LeaveTypeID", "2", "Remarks", "Family function", "AddressDuringLeave", "Shimla", "TotalDays", "3");
        // The request is approved as HP1001 by history id 1001 with status 2.
        send(R.string.LeaveApprove, "EmpLeaveHistID", "1001", "StateID", "2", "VerifiedBy", "HP1001",
                "CommentsByReportingOfficer", "", "LeavestatusID", "2");
        View row = statusRow(signIn("HP1002", "Rajesh@123"));
        assertEquals("Approved", text(row, R.id.LeaveStatusName));
        assertEquals(View.GONE, row.findViewById(R.id.btn_cancel).getVisibility());
        // Since the leave began yesterday, the row shows the started notice in place of the cancel
        // button.
        assertEquals(View.VISIBLE, row.findViewById(R.id.cancelfromdateexpiredId).getVisibility());
    }

    @Test
    public void aServiceErrorIsShownWhenApplyingDeletingOrCancelling() throws Exception {
        // The toast text expected whenever the server cannot be reached.
        String gone = "Unable to connect to the service. Please try again later.";
        WelcomeActivity welcome = signIn("HP1002", "Rajesh@123");
        View form = openApply(welcome);
        ((EditText) form.findViewById(R.id.EditTextReason)).setText("Family function");
        server.stop();
        form.findViewById(R.id.submitButton).performClick();
        // Waits for the app to start its next screen before the toast is read.
        started();
        assertEquals(gone, ShadowToast.getTextOfLatestToast());
        // The restart is stored in the field so that faulty and later helpers use a running
        // server.
        server = EhrmsServer.start(PORT);
        // A body that is not JSON makes the app show a toast beginning with "Error Message ".
        faulty("/addleaveurl", "Service Unavailable", () -> form.findViewById(R.id.submitButton).performClick());
        started();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error Message "));

        View pending = statusRow(applied(welcome, EARNED, 2, 3));
        server.stop();
        // Delete is pressed on the pending row while the server is down.
        pending.findViewById(R.id.btn_delete).performClick();
        next();
        started();
        assertEquals(gone, ShadowToast.getTextOfLatestToast());

        server = EhrmsServer.start(PORT);
        welcome = applied(welcome, EARNED, 2, 3);
        send(R.string.LeaveApprove, "EmpLeaveHistID", "1001", "StateID", "2", "VerifiedBy", "HP1001",
                "CommentsByReportingOfficer", "", "LeavestatusID", "2");
        // Cancel is pressed on the row approved just above, and the reason is filled in before the
        // server is stopped.
        statusRow(welcome).findViewById(R.id.btn_cancel).performClick();
        View cancel = shown(next()).getView();
        ((EditText) cancel.findViewById(R.id.EditTextcancelreason)).setText("Plans changed");
        server.stop();
        cancel.findViewById(R.id.submitButtoncancel).performClick();
        started();
        assertEquals(gone, ShadowToast.getTextOfLatestToast());
        server = EhrmsServer.start(PORT);
        // The cancellation path gets a non-JSON body, checked the same way as the apply path
        // above.
        faulty("/cancelleaverqsttorpt", "Service Unavailable", () -> cancel.findViewById(R.id.submitButtoncancel).performClick());
        started();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error Message "));
    }

    // ---- helpers ----

    /** The service answers one path with a faulty body while the action runs and its call ends; then the stand-in is back. */
    private void faulty(String path, String body, Runnable action) throws Exception {
        HttpServer plain = answer(path, body);
        List<Runnable> tasks = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add); // the screen's tasks run here, so a held transaction can't hang the test
        try {
            action.run();
            // Tasks queued by the action run here, after it returns, and idling the main looper
            // then delivers their results to the screen.
            tasks.forEach(Runnable::run);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // The finally block resets the default executor and brings the server back even if the
            // action or a task throws.
            ShadowPausedAsyncTask.overrideExecutor(null);
            // The replying server is stopped before the field server is started again on PORT.
            plain.stop(0);
            server = EhrmsServer.start(PORT);
        }
    }

    /** Opens Apply Leave and waits for the leave types and the balance summary. */
    private static View openApply(WelcomeActivity welcome) {
        openDrawerItem(welcome, 1);
        return loaded(welcome);
    }

    private static View loaded(WelcomeActivity welcome) {
        View form = shown(welcome).getView();
        Spinner types = form.findViewById(R.id.Leave);
        TextView summary = form.findViewById(R.id.headerTextleave);
        // Both the spinner and the summary are filled in asynchronously, so the form counts as
        // ready only once both have content.
        await(() -> types.getCount() > 0 && summary.length() > 0);
        return form;
    }

    /** Applies for leave of a type from today + fromDay to today + toDay; returns the screen the app reopens. */
    private static WelcomeActivity applied(WelcomeActivity welcome, int type, int fromDay, int toDay) {
        View form = openApply(welcome);
        pick(form, R.id.EditTextLeavefrom, calendar(fromDay));
        pick(form, R.id.EditTextLeaveto, calendar(toDay));
        choose(form, type);
        ((EditText) form.findViewById(R.id.EditTextReason)).setText("Family function");
        form.findViewById(R.id.submitButton).performClick();
        // Submitting starts a new WelcomeActivity, and next() returns it for the caller to keep
        // using.
        WelcomeActivity again = next();
        loaded(again);
        return again;
    }

    private static View submit(View form, String reason) {
        ((EditText) form.findViewById(R.id.EditTextReason)).setText(reason);
        form.findViewById(R.id.submitButton).performClick();
        return loaded(next());
    }

    /** Waits for the screen the app opens after a task, without opening it. */
    private static void started() {
        // getNextStartedActivity takes the intent off the queue, so a later next() will not return
        // this screen.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null);
    }

    /** Picks a date in the field's date picker, as a user does. */
    private static void pick(View form, int field, Calendar date) {
        form.findViewById(field).performClick();
        // Clicking a date field opens a DatePickerDialog, which is taken as the latest dialog
        // shown.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !ShadowDialog.getLatestDialog().isShowing()); // the holiday count, after the to date
    }

    private static void choose(View form, int type) {
        Spinner types = form.findViewById(R.id.Leave);
        // Idling the main looper lets the spinner's selection listener run before the form is
        // read.
        types.setSelection(type);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens Leave Status (position 2, which reopens at 46) and returns its only row. */
    private static View statusRow(WelcomeActivity welcome) {
        return row(statusScreen(welcome));
    }

    private static View statusScreen(WelcomeActivity welcome) {
        openDrawerItem(welcome, 2);
        // Drawer item 2 starts a new activity, so the status list is read from next() and not from
        // the current screen.
        return shown(next()).getView();
    }

    private static View row(View screen) {
        ListView list = screen.findViewById(R.id.listView);
        // The helper fails unless the status list holds exactly one application.
        assertEquals(1, list.getAdapter().getCount());
        return list.getAdapter().getView(0, null, list);
    }

    /** "type current in-process remaining" of a leave type on the Leave Balance screen. */
    private static String balance(WelcomeActivity welcome, int type) {
        openDrawerItem(welcome, 12);
        ListView list = shown(welcome).getView().findViewById(R.id.yearlistview);
        // The list's adapter is set asynchronously, so this waits until it exists and holds all
        // five leave types.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
        View row = list.getAdapter().getView(type, null, list);
        return text(row, R.id.LeaveTypeName) + " " + text(row, R.id.CurrentBalance) + " "
                + text(row, R.id.LeaveInProcess) + " " + text(row, R.id.RemainingLeaveBalance);
    }

    /** The officer HP1001 approves the request waiting for her in the app; then HP1002 signs in again. */
    private WelcomeActivity approvedByOfficer(WelcomeActivity welcome) {
        WelcomeActivity officer = signInAgain(welcome, "HP1001", "Anita@123");
        openDrawerItem(officer, 3);
        ListView requests = shown(next()).getView().findViewById(R.id.listView);
        // The first waiting request is approved, and the decision form that opens is then
        // submitted.
        requests.getAdapter().getView(0, null, requests).findViewById(R.id.btnleaveapprove).performClick();
        WelcomeActivity decision = next();
        shown(decision).getView().findViewById(R.id.submitButton).performClick();
        // The approval counts as done once the app starts its next screen and shows the approval
        // toast.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null);
        assertEquals("Leave Approved Successfully.", ShadowToast.getTextOfLatestToast());
        return signInAgain(decision, "HP1002", "Rajesh@123");
    }

    /** Holidays of state 2 in the stand-in's data from one date to another. */
    private static long holidays(Calendar from, Calendar to) throws Exception {
        // Holidays are read from stubs/ehrms-data.json under key "2"; each entry is an array whose
        // first element is a dd-MM-yyyy date.
        JSONArray days = new JSONObject(Files.readString(Path.of("stubs/ehrms-data.json")))
                .getJSONObject("holidays").getJSONArray("2");
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        // Parsing the formatted dates drops the time of day, so both ends are inclusive at
        // midnight: a holiday on the to date is counted.
        Date first = format.parse(format(from)), last = format.parse(format(to));
        long count = 0;
        for (int i = 0; i < days.length(); i++) {
            Date holiday = format.parse(days.getJSONArray(i).getString(0));
            if (!holiday.before(first) && !holiday.after(last)) count++;
        }
        return count;
    }

    /** The first value a query finds in the app's local database. */
    private static String stored(String sql) {
        // try-with-resources closes the cursor once the value has been read.
        try (Cursor c = new ManavSampadaDbHelper(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, null)) {
            // An empty result fails with the query as the message, instead of failing on
            // getString.
            assertTrue(sql, c.moveToFirst());
            return c.getString(0);
        }
    }

    private static Calendar calendar(int days) {
        Calendar c = Calendar.getInstance();
        // Negative counts go back in time, e.g. -1 gives yesterday, as used for the started leave.
        c.add(Calendar.DAY_OF_MONTH, days);
        return c;
    }

    private static String day(int days) {
        return format(calendar(days));
    }

    private static String format(Calendar date) {
        return new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(date.getTime());
    }

    private static String slashed(int days) {
        // Gives the dd/MM/yyyy form shown in the status rows.
        return day(days).replace('-', '/');
    }

    private static String text(View parent, int id) {
        // The view under this id must be a TextView or a subclass such as EditText, or the cast
        // fails.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
