/*
 * Tests the reporting officer's work as HP1001 by driving the app's screens under Robolectric.
 * Each test first seeds the server over HTTP through apply, decide and askCancel, which send the
 * same parameters as the employee's screens. It then signs in as HP1001 and clicks through the
 * list, decision and report screens, taking each activity the app starts with next(). Results are
 * checked on screen (rows, toasts, dialogs), then on the server through myLeave and casualBalance,
 * and once in the app's local database. Tests that stop or replace the inherited server start it
 * again on PORT, because later helpers still need it.
 */
package nic.hp.manavsampada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import com.sun.net.httpserver.HttpServer;

import ehrms.EhrmsServer;

import nic.hp.manavsampada.db.ManavSampadaDbHelper;
import nic.hp.manavsampada.fragments.CancelLeaveRequestsFragment;
import nic.hp.manavsampada.fragments.HelpFragment;
import nic.hp.manavsampada.fragments.LeaveRequestFragment;
import nic.hp.manavsampada.fragments.PendingLeaveDetailFragment;
import nic.hp.manavsampada.fragments.ReportFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/*
 * The reporting officer's jobs (HP1001), on leaves that HP1002 applied for through the stand-in's own endpoints,
 * called as the app calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class OfficerTest extends AppTestSupport {

    // ---- the jobs ----

    @Test
    public void leaveRequestsListPendingLeavesAndOfferNoApproveOncePast() throws Exception {
        // A leave starting tomorrow is still open for a decision.
        apply(1, 2);
        // This one began ten days ago, so it should list without an approve button.
        apply(-10, -9);
        // Drawer position 3 opens the leave requests, which fetch the pending list and start a new
        // screen to show it.
        WelcomeActivity list = openList(officer(), 3);
        assertTrue(shown(list) instanceof PendingLeaveDetailFragment);
        ListView rows = listOf(list);
        // Both pending leaves are listed, the upcoming one first and the past one second.
        assertEquals(2, rows.getAdapter().getCount());
        View upcoming = row(rows, 0), past = row(rows, 1);
        assertEquals("Rajesh Kumar", text(upcoming, R.id.EmployeeFullName));
        // Rows show dates as dd/MM/yyyy, while apply sends them as dd-MM-yyyy.
        assertEquals(day(2, "dd/MM/yyyy"), text(upcoming, R.id.todate));
        assertEquals(View.VISIBLE, upcoming.findViewById(R.id.btnleaveapprove).getVisibility());
        // Once the leave period has begun, the approve button is gone and a notice takes its
        // place.
        assertEquals(View.GONE, past.findViewById(R.id.btnleaveapprove).getVisibility());
        assertEquals("Leave period has started", text(past, R.id.todateexpired));
        assertEquals(View.VISIBLE, shown(list).getView().findViewById(R.id.username).getVisibility());
    }

    /**
     * apply(1, 2) asks for two days. Approving it should take them off the casual balance, so
     * CurrentBalance reads 8 afterwards; the cancellation test expects 10 once the days come back.
     */
    @Test
    public void approvingALeaveReachesTheServerAndTheEmployee() throws Exception {
        // The form opens with approve already chosen, because only the reason is filled in before
        // submitting.
        apply(1, 2);
        View form = openDecision(officer());
        ((EditText) form.findViewById(R.id.EditTextLAReason)).setText("Enjoy");
        form.findViewById(R.id.submitButton).performClick();
        // After submitting, the app first shows the leave requests screen, then the list that
        // screen fetches again.
        WelcomeActivity requests = next();
        assertEquals("Leave Approved Successfully.", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(requests) instanceof LeaveRequestFragment);
        // The only pending leave has been decided, so the refreshed list is empty.
        assertEquals(0, listOf(next()).getAdapter().getCount());
        JSONObject leave = myLeave();
        assertEquals("Approved", leave.getString("LeaveStatusName"));
        assertEquals("Enjoy", leave.getString("CommentsByReportingOfficer"));
        assertEquals("8", casualBalance().getString("CurrentBalance"));
    }

    /**
     * askCancel leaves one approved leave whose employee has asked to cancel it with the remark
     * "Plans changed".
     */
    @Test
    public void cancellationRequestsListTheApprovedLeavesAskedToBeCancelled() throws Exception {
        // The cancellation list shows only leaves with a pending cancellation request, so exactly
        // one row is expected.
        askCancel();
        WelcomeActivity list = openList(officer(), 4);
        assertTrue(shown(list) instanceof CancelLeaveRequestsFragment);
        ListView rows = listOf(list);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("Rajesh Kumar", text(row(rows, 0), R.id.EmployeeFullName));
        assertEquals("Plans changed", text(row(rows, 0), R.id.Remarks));
        assertEquals(View.VISIBLE, shown(list).getView().findViewById(R.id.username).getVisibility());
    }

    /**
     * Accepting the cancellation should give the leave's two days back to the balance
     * (CurrentBalance 10), where an approved leave left 8.
     */
    @Test
    public void acceptingACancellationCancelsTheLeave() throws Exception {
        askCancel();
        View form = openCancelDecision(officer(), R.id.btncanleaveapprove);
        ((EditText) form.findViewById(R.id.EditTextCanLAAReason)).setText("Granted");
        form.findViewById(R.id.cancelapprovesubmitButton).performClick();
        assertEquals(0, listOf(afterDecision()).getAdapter().getCount());
        assertEquals("Leave Cancellation Request Approved Successfully.", ShadowToast.getTextOfLatestToast());
        JSONObject leave = myLeave();
        assertEquals("Cancelled", leave.getString("LeaveStatusName"));
        assertEquals("Granted", leave.getString("RptOffficerRemarks_CancelAfterApproval"));
        assertEquals("10", casualBalance().getString("CurrentBalance"));
    }

    /**
     * Rejecting a cancellation leaves the leave Approved. The server marks it with
     * CancelAfterApproval "R" and keeps the officer's remarks.
     */
    @Test
    public void rejectingACancellationKeepsTheLeave() throws Exception {
        askCancel();
        View form = openCancelDecision(officer(), R.id.btncanleavereject);
        ((EditText) form.findViewById(R.id.EditTextCanLRReason)).setText("Needed at work");
        form.findViewById(R.id.cancelrejectsubmitButton).performClick();
        assertEquals(0, listOf(afterDecision()).getAdapter().getCount());
        assertEquals("Leave Cancellation Request Rejected Successfully.", ShadowToast.getTextOfLatestToast());
        JSONObject leave = myLeave();
        assertEquals("Approved", leave.getString("LeaveStatusName"));
        assertEquals("R", leave.getString("CancelAfterApproval"));
        assertEquals("Needed at work", leave.getString("RptOffficerRemarks_CancelAfterApproval"));
        // the app's own record of the rejection names the state, department and officer it sent
        try (Cursor c = new ManavSampadaDbHelper(RuntimeEnvironment.getApplication()).getReadableDatabase().query(
                "RejectApprovedLeaveCancellationRqst", new String[]{"StateCode", "DeptCode", "ReportingOfficerID"},
                null, null, null, null, null)) {
            // moveToLast reads the newest row, so rows left by earlier actions do not matter.
            assertTrue(c.moveToLast());
            // The three columns are joined into one string so that one assertion compares them
            // all.
            assertEquals("2|101|HP1001", c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2));
        }
    }

    /**
     * Two one-day leaves are applied for. They are addressed by the IDs 1001 and 1002, which the
     * test expects the first and second leave to receive. Deciding 1001 with status 2 approves it.
     */
    @Test
    public void reportListsTheLeavesDecidedBetweenTwoDates() throws Exception {
        apply(1, 1);
        apply(3, 3);
        // Status 2 approves, as in askCancel.
        decide("1001", "2");
        decide("1002", "3");
        // The decisions are made before sign-in, so the report fetches them fresh.
        WelcomeActivity welcome = officer();
        // Drawer position 5 opens the report form.
        openDrawerItem(welcome, 5);
        View form = ((ReportFragment) shown(welcome)).getView();
        // The range runs from seven days ago to today, which covers today's two decisions.
        pick(form, R.id.EditTextLeavefromapprejlist, -7);
        pick(form, R.id.EditTextLeavetoapprejlist, 0);
        // The picker writes the chosen date into the field as dd-MM-yyyy.
        assertEquals(day(-7, "dd-MM-yyyy"), ((TextView) form.findViewById(R.id.EditTextLeavefromapprejlist)).getText().toString());
        form.findViewById(R.id.submitButtonapprejlist).performClick();
        WelcomeActivity report = next();
        // The report's results are shown by the HelpFragment class.
        assertTrue(shown(report) instanceof HelpFragment);
        ListView rows = listOf(report);
        assertEquals(2, rows.getAdapter().getCount());
        // Rows come in decision order: the approved leave 1001 first, then 1002.
        assertEquals("Approved", text(row(rows, 0), R.id.LeaveStatus));
        assertEquals("Cancelled", text(row(rows, 1), R.id.LeaveStatus));
        assertEquals("Rajesh Kumar", text(row(rows, 1), R.id.EmployeeFullName));
    }

    // ---- the rules, branches and error paths they rest on ----

    @Test
    public void rejectingALeaveLeavesTheBalance() throws Exception {
        // Rejecting a leave should leave the remaining balance at 10, since no days were ever
        // taken off for it.
        apply(1, 2);
        View form = openDecision(officer());
        // REJECTID switches the form from approve to reject before submitting.
        form.findViewById(R.id.REJECTID).performClick();
        form.findViewById(R.id.submitButton).performClick();
        next();
        assertEquals("Leave Rejected Successfully.", ShadowToast.getTextOfLatestToast());
        // The server reports a rejected leave as Cancelled.
        assertEquals("Cancelled", myLeave().getString("LeaveStatusName"));
        assertEquals("10", casualBalance().getString("RemainingLeaveBalance"));
    }

    /**
     * The decision form is opened first. The server's state is then changed behind it, so the
     * submit meets the server's refusal and the app shows the server's own message.
     */
    @Test
    public void theServersRefusalOfAStaleDecisionIsShown() throws Exception {
        apply(1, 2);
        View form = openDecision(officer());
        get(R.string.webdeleteleaveurl, "&StateID=2&EmpLeaveHistID=1001&EmpCode=HP1002&DeptCode=101");
        form.findViewById(R.id.submitButton).performClick();
        // The app still returns to the list after a refusal, so two screens follow.
        WelcomeActivity requests = afterDecision();
        assertEquals("Leave application not found", ShadowToast.getTextOfLatestToast());

        // A second leave now has a cancellation request pending, and the officer opens its reject
        // form.
        askCancel();
        View reject = openCancelDecision(requests, R.id.btncanleavereject);
        // Accepts the cancellation directly on the server, so the app's later reject finds nothing
        // pending.
        send(R.string.approveleaveurl, "StateCode", "2", "EmpLeaveHistID", myLeaveId(), "DeptCode", "101",
                "ReportingOfficerID", "HP1001", "Remarks", "ok");
        reject.findViewById(R.id.cancelrejectsubmitButton).performClick();
        next();
        assertEquals("No cancellation request is pending for this leave", ShadowToast.getTextOfLatestToast());
    }

    /**
     * No apply is needed here, because each list screen is expected to toast the connection error
     * before it starts any new screen.
     */
    @Test
    public void theListsShowTheServiceErrorWhenTheServerCannotBeReached() {
        WelcomeActivity welcome = officer();
        // Stopping the server makes every later call fail to connect.
        server.stop();
        String error = "Unable to connect to the service. Please try again later.";
        for (int position : new int[]{3, 4}) {
            // Resetting before each position means the await cannot pass on the previous
            // position's toast.
            ShadowToast.reset();
            openDrawerItem(welcome, position);
            // The fetch runs off the main thread, so the test waits for the toast instead of
            // reading it at once.
            await(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        }
        ShadowToast.reset();
        openDrawerItem(welcome, 5);
        ((ReportFragment) shown(welcome)).getView().findViewById(R.id.submitButtonapprejlist).performClick();
        await(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        // No result screen may have been started for the failed report.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * The list is fetched while online. The network is then removed through the
     * ConnectivityManager shadow, so the app's connectivity check fails while the server still
     * runs.
     */
    @Test
    public void offlineTheRequestsFetchedBeforeShowAndNoDecisionIsSent() throws Exception {
        apply(1, 2);
        WelcomeActivity list = openList(officer(), 3);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what the app's connectivity check sees as being offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        openDrawerItem(list, 3);
        assertNoInternet();
        // Reopening item 3 offline shows the alert but keeps the list already shown, still with
        // its one row.
        ListView rows = ((LeaveRequestFragment) shown(list)).getView().findViewById(R.id.listView);
        assertEquals(1, rows.getAdapter().getCount());
        row(rows, 0).findViewById(R.id.btnleaveapprove).performClick();
        View form = shown(next()).getView();
        form.findViewById(R.id.submitButton).performClick();
        // The submit is also stopped by the connectivity check, so the leave on the server stays
        // Pending.
        assertNoInternet();
        assertEquals("Pending", myLeave().getString("LeaveStatusName"));
    }

    @Test
    public void reportRefusesADateOutsideItsRange() {
        WelcomeActivity welcome = officer();
        openDrawerItem(welcome, 5);
        View form = ((ReportFragment) shown(welcome)).getView();
        // The "to" field opens its own date picker.
        DatePickerDialog dialog = openPicker(form, R.id.EditTextLeavetoapprejlist);
        // Month 0 is January, so this picks the first day of 2100, which the report refuses on
        // submit.
        dialog.updateDate(2100, 0, 1);
        clickOk(dialog);
        form.findViewById(R.id.submitButtonapprejlist).performClick();
        assertEquals("Please Enter Correct Date", ShadowToast.getTextOfLatestToast());
        // Besides the toast, the field itself is marked with an error.
        assertEquals("Invalid Date", ((TextView) form.findViewById(R.id.EditTextLeavetoapprejlist)).getError().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void reportShowsEachLeavesPeriodAndAnyStatusTheServiceSends() throws Exception {
        apply(1, 2);
        decide("1001", "2");
        WelcomeActivity welcome = officer();
        openDrawerItem(welcome, 5);
        String today = day(0, "dd-MM-yyyy");
        // the service's own reply, with a status the stand-in never reports
        HttpServer service = answer("/ApproveRejectleaverlist", get(R.string.ApproveRejectleaverlist,
                "StateID=2&EmpCode=HP1001&FromDate=" + today + "&ToDate=" + today).replace("Approved", "Rejected"));
        ((ReportFragment) shown(welcome)).getView().findViewById(R.id.submitButtonapprejlist).performClick();
        // peek leaves the started activity in place for next(), and seeing it means the reply has
        // already been read.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        service.stop(0);
        // The replying server is stopped and the usual one started again, so the next() call and
        // later helpers can still reach it.
        server = EhrmsServer.start(PORT);
        WelcomeActivity report = next();
        View row = row(listOf(report), 0);
        // The period is that of apply(1, 2), shown as dd/MM/yyyy.
        assertEquals(day(1, "dd/MM/yyyy"), text(row, R.id.FromDate));
        assertEquals(day(2, "dd/MM/yyyy"), text(row, R.id.todate));
        assertEquals("Rejected", text(row, R.id.LeaveStatus));
        assertEquals(View.VISIBLE, shown(report).getView().findViewById(R.id.username).getVisibility());
    }

    @Test
    public void reportDatePickersOpenAfterADateTypedByHand() {
        WelcomeActivity welcome = officer();
        openDrawerItem(welcome, 5);
        View form = ((ReportFragment) shown(welcome)).getView();
        ((EditText) form.findViewById(R.id.EditTextLeavefromapprejlist)).setText("5/3/2025");
        assertTrue(openPicker(form, R.id.EditTextLeavefromapprejlist).isShowing());
        assertTrue(openPicker(form, R.id.EditTextLeavetoapprejlist).isShowing());
    }

    /**
     * Each of the three decision forms is pressed with the server stopped. askCancel runs between
     * the presses because pressWithoutServer starts the server again at its end.
     */
    @Test
    public void decisionsShowTheServiceErrorAndCloseTheirDialogWhenTheServerIsGone() throws Exception {
        apply(1, 2);
        WelcomeActivity welcome = officer();
        // The ordinary approve or reject form for a pending leave.
        pressWithoutServer(openDecision(welcome), R.id.submitButton);
        askCancel();
        pressWithoutServer(openCancelDecision(welcome, R.id.btncanleaveapprove), R.id.cancelapprovesubmitButton);
        askCancel();
        pressWithoutServer(openCancelDecision(welcome, R.id.btncanleavereject), R.id.cancelrejectsubmitButton);
    }

    // ---- helpers ----

    /** Presses the form's button with the server gone: the error is shown and the progress dialog closed. */
    private void pressWithoutServer(View form, int button) throws IOException {
        // The form is already open, so only the submit meets the stopped server.
        server.stop();
        ShadowToast.reset();
        form.findViewById(button).performClick();
        // Even on error the app starts its next screen. Waiting for that intent, and consuming it,
        // marks the end of the call.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null);
        assertEquals("Unable to connect to the service. Please try again later.", ShadowToast.getTextOfLatestToast());
        // A progress dialog left open would block the user, so it must be closed after the error.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The server is started again so that the caller can seed more leaves.
        server = EhrmsServer.start(PORT);
    }

    private WelcomeActivity officer() {
        // HP1001 is the reporting officer for HP1002's leaves.
        return signIn("HP1001", "Anita@123");
    }

    /** Opens a list item (3 or 4); returns the screen the fetched list opens. */
    private static WelcomeActivity openList(WelcomeActivity welcome, int position) {
        openDrawerItem(welcome, position);
        return next();
    }

    /** The approve/reject form of the first leave request. */
    private static View openDecision(WelcomeActivity welcome) {
        row(listOf(openList(welcome, 3)), 0).findViewById(R.id.btnleaveapprove).performClick();
        return shown(next()).getView();
    }

    /** The accept (or reject) form of the first cancellation request. */
    private static View openCancelDecision(WelcomeActivity welcome, int button) {
        row(listOf(openList(welcome, 4)), 0).findViewById(button).performClick();
        return shown(next()).getView();
    }

    /** After a decision the app reopens item 3 or 4, which fetches the list again and shows it. */
    private static WelcomeActivity afterDecision() {
        // The first screen is the list position reopened after the decision; the second is the
        // list it fetches.
        next();
        return next();
    }

    private static ListView listOf(WelcomeActivity activity) {
        return shown(activity).getView().findViewById(R.id.listView);
    }

    private static View row(ListView list, int position) {
        // Builds the row view through the adapter, since Robolectric does not lay out the list's
        // children.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void assertNoInternet() {
        assertEquals("No Internet Connection Found. Please check your connection and try again.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Clearing dialogs means a later assertNoInternet cannot pass on an alert left from
        // before.
        ShadowDialog.reset();
    }

    private static DatePickerDialog openPicker(View form, int field) {
        form.findViewById(field).performClick();
        return (DatePickerDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks today + offset days in the field's date picker. */
    private static void pick(View form, int field, int offset) {
        Calendar c = Calendar.getInstance();
        // Calendar.add rolls across month and year ends, so an offset of -7 early in a month lands
        // in the month before.
        c.add(Calendar.DAY_OF_MONTH, offset);
        DatePickerDialog dialog = openPicker(form, field);
        dialog.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        clickOk(dialog);
    }

    private static void clickOk(DatePickerDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the OK click posted, so the field shows the date
        // before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String day(int offset, String pattern) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        // Uses the default locale and time zone, the same ones the app's screens read today's date
        // in.
        return new SimpleDateFormat(pattern).format(c.getTime());
    }

    /** HP1002 applies for casual leave from today + from to today + to, as the app's addleaveurl call does. */
    private static void apply(int from, int to) throws IOException {
        // TotalDays counts both end days: apply(1, 2) sends 2 and apply(1, 1) sends 1.
        send(R.string.addleaveurl, "StateID", "2", "EmpCode", "HP1002", "FromDate", day(from, "dd-MM-yyyy"), "StartDayHalf", "N",
                "ToDate", day(to, "dd-MM-yyyy"), "LeaveTypeID", "1", "Remarks", "Family function",
                "AddressDuringLeave", "Shimla", "TotalDays", String.valueOf(to - from + 1));
    }

    private static void decide(String leave, String status) throws IOException {
        // LeavestatusID carries the decision; the comments are left empty.
        send(R.string.LeaveApprove, "EmpLeaveHistID", leave, "StateID", "2", "VerifiedBy", "HP1001",
                "CommentsByReportingOfficer", "", "LeavestatusID", status);
    }

    /** A leave of HP1002's, approved, which the employee asks to cancel. */
    private static void askCancel() throws Exception {
        // Days 5 and 6 keep this leave apart from the leaves other tests apply for on days 1 and
        // 2.
        apply(5, 6);
        // The leave just applied for is the last in HP1002's list, so its ID can be read back.
        String id = myLeaveId();
        decide(id, "2");
        send(R.string.cancelleaverqsttorpt, "StateID", "2", "EmpLeaveHistID", id, "EmpCode", "HP1002", "DeptID", "101",
                "Remarks", "Plans changed");
    }

    private static String myLeaveId() throws Exception {
        return myLeave().getString("empLeaveHistID");
    }

    /** HP1002's latest leave, as the employee's leave status screen fetches it. */
    private static JSONObject myLeave() throws Exception {
        // The server's leavedt array lists HP1002's leaves. The last element is the one applied
        // for most recently.
        org.json.JSONArray a = new JSONObject(get(R.string.leavedetail, "StateId=2&EmpCode=HP1002")).getJSONArray("leavedt");
        return a.getJSONObject(a.length() - 1);
    }

    private static JSONObject casualBalance() throws Exception {
        // The test treats the first LeaveBalanceStatus entry as the casual leave that apply asks
        // for.
        return new JSONObject(get(R.string.LeaveBalance, "StateId=2&Deptid=101&Empcd=HP1002"))
                .getJSONArray("LeaveBalanceStatus").getJSONObject(0);
    }
}
