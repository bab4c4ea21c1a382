/*
 * Robolectric tests that drive the tour screens as a user would. They apply tentative and actual
 * tours, read tour status, decide requests as the reporting officer, check form validation, and
 * cover an unreachable or slow service. Each step taps real views, supplies camera and date-picker
 * results, and then waits for the app's toast or the next started screen. Most tests call the
 * shared `server` on `PORT`; tests that stop it rely on a fresh start before the next test. Dates
 * are computed relative to today, so expectations hold on any run day.
 */
package nic.hp.manavsampada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ehrms.EhrmsServer;

import nic.hp.manavsampada.fragments.EmergencyTourFragment;
import nic.hp.manavsampada.fragments.PendingTourDetailFragment;
import nic.hp.manavsampada.fragments.StatusFragment;
import nic.hp.manavsampada.fragments.TourApproveFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Several members used here (`server`, `PORT`, `signIn`, `openDrawerItem`, `next`, `shown`,
 * `await`) are not declared in this class, so they must be inherited from `AppTestSupport`.
 */
@RunWith(RobolectricTestRunner.class)
public class TourTest extends AppTestSupport {
    /**
     * This is the exact text the app shows whenever a request cannot reach the service; three
     * tests compare against it.
     */
    private static final String NO_SERVICE = "Unable to connect to the service. Please try again later.";

    @Test
    public void appliesTentativeTourThenActualTourFromIt() {
        WelcomeActivity welcome = signIn("HP1002", "Rajesh@123");
        openDrawerItem(welcome, 6);
        View form = view(welcome);
        // No tour has been applied yet, so the "last applied" header must still be hidden.
        assertEquals(View.GONE, form.findViewById(R.id.headerTexttour).getVisibility());
        fill(welcome, R.id.rbTentative, "Shimla");
        pickDate(form, R.id.EditTextTourfrom, 1);
        pickDate(form, R.id.EditTexttourto, 3);
        assertEquals("Tour Sucessfully Applied.", submit(welcome));

        // After a successful apply, the app starts the screen again; the header and the Actual
        // option are checked on that new screen.
        welcome = next();
        TextView header = view(welcome).findViewById(R.id.headerTexttour);
        assertEquals(View.VISIBLE, header.getVisibility());
        // The header date uses year-month-day order, unlike the day-month-year dates in the lists.
        assertTrue(header.getText().toString().matches("Last Tour Applied On:-\\d{4}-\\d{2}-\\d{2}"));
        fill(welcome, R.id.rbActual, "Shimla");
        Spinner tentative = view(welcome).findViewById(R.id.SpinnerChooseTentative);
        // Choosing Actual loads the employee's tentative tours in the background. Waiting for
        // exactly one entry proves that the tour just applied arrived.
        await(() -> tentative.getCount() == 1);
        // The entry is built from the location plus the start and end days picked above (today + 1
        // and today + 3).
        assertEquals("Shimla (" + day(1) + " to " + day(3) + ")", tentative.getSelectedItem());
        assertEquals("Tour Sucessfully Applied.", submit(welcome));
        assertTrue(shown(next()) instanceof EmergencyTourFragment);
    }

    @Test
    public void tourStatusListsTheEmployeesTours() {
        WelcomeActivity welcome = applyTour(signIn("HP1002", "Rajesh@123"), "Kullu");
        openDrawerItem(welcome, 7);
        ListView list = tourStatus(next());
        assertEquals(1, list.getCount());
        View row = row(list, 0);
        assertEquals("Kullu", text(row, R.id.Location));
        assertEquals("National (Tentative)", text(row, R.id.TourTitle));
        assertEquals("Pending", text(row, R.id.TourAppStatus));
        assertEquals(View.VISIBLE, header(list).getVisibility());
    }

    @Test
    public void tourRequestsListThePendingToursOfTheOfficersEmployees() {
        ListView list = tourRequests();
        assertEquals(1, list.getCount());
        View row = row(list, 0);
        assertEquals("Rajesh Kumar", text(row, R.id.EmployeeName));
        assertEquals(day(0), text(row, R.id.StartDate));
        assertEquals(View.VISIBLE, header(list).getVisibility());
    }

    @Test
    public void tourStatusShowsAnyStatusTheServiceGivesAndLeavingMidFetchHarmsNothing() throws Exception {
        WelcomeActivity welcome = signIn("HP1002", "Rajesh@123");
        // Both latches coordinate with the handler. `asked` reaches zero on the second
        // `/tourstatus` request, and `answer` holds that second reply until the screen is gone.
        CountDownLatch asked = new CountDownLatch(2), answer = new CountDownLatch(1);
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // This records any exception that escapes a thread, so a crash caused by the late reply
        // fails the test instead of passing unseen.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        // The shared server is stopped so that this handler can bind the same port the app is
        // configured to call.
        server.stop();
        // the service answers the first fetch at once and holds the second until told
        HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        service.createContext("/tourstatus", exchange -> {
            asked.countDown();
            try {
                // After the first request the count is 1, so that reply goes out at once; only the
                // second request blocks here.
                if (asked.getCount() == 0) {
                    answer.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = ("{\"Tourstatus\":[{\"TourId\":\"7\",\"TourTitle\":\"National (Tentative)\",\"Location\":\"Kullu\","
                    + "\"StartDate\":\"01-01-2030\",\"EndDate\":\"02-01-2030\",\"AppliedDate\":\"01-12-2029\","
                    + "\"TourAppStatus\":\"Rejected\"}]}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        service.start();
        try {
            openDrawerItem(welcome, 7);
            // The controller is kept so that the screen can later be paused, stopped and destroyed
            // in the system's order.
            ActivityController<WelcomeActivity> screen = nextScreen();
            assertEquals("Rejected", text(row(tourStatus(screen.get()), 0), R.id.TourAppStatus));

            // the employee opens it again and the screen is closed before the reply comes
            openDrawerItem(screen.get(), 7);
            // Continuing only once the second request has reached the service guarantees that the
            // screen closes while that fetch is still waiting.
            assertTrue(asked.await(10, TimeUnit.SECONDS));
            screen.pause().stop().destroy();

            answer.countDown();
            CountDownLatch ran = new CountDownLatch(1);
            // A marker task on the serial executor runs only after tasks queued before it. Its
            // countdown therefore shows that background work already on that executor has
            // finished.
            AsyncTask.SERIAL_EXECUTOR.execute(ran::countDown);
            assertTrue(ran.await(10, TimeUnit.SECONDS));
            // Idling the main looper for up to about 500 ms (20 rounds of 25 ms) lets any result
            // posted back to the closed screen run and crash, if it would.
            for (int i = 0; i < 20 && crash[0] == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            assertNull(crash[0]);
        } finally {
            // Restoring the handler, freeing the port and restarting the shared server with a
            // fresh data load keeps later tests unaffected.
            Thread.setDefaultUncaughtExceptionHandler(handler);
            service.stop(0);
            server = EhrmsServer.start(PORT);
        }
    }

    @Test
    public void approvedTourShowsApprovedInTheEmployeesStatus() {
        assertEquals("Tour Approved Successfully.", decide(R.id.APPROVEID, "Approved as planned", false));
        assertEquals("Approved", statusAfterDecision(requestsAgain()));
    }

    @Test
    public void rejectedTourShowsCancelledAndLeavesTheRequests() {
        assertEquals("Tour Rejected Successfully.", decide(R.id.REJECTID, "Not needed now", false));
        WelcomeActivity requests = requestsAgain();
        // A rejected tour is no longer pending, so the reopened request list is empty.
        assertEquals(0, tourRequestsScreen(requests).getCount());
        // A rejection appears in the employee's status as "Cancelled", not "Rejected".
        assertEquals("Cancelled", statusAfterDecision(requests));
    }

    @Test
    public void decisionWithTheServiceGoneSaysSo() {
        assertEquals(NO_SERVICE, decide(R.id.APPROVEID, "Approved as planned", true));
    }

    @Test
    public void formNamesTheFirstMissingFieldAndThePhoto() {
        WelcomeActivity welcome = signIn("HP1002", "Rajesh@123");
        openDrawerItem(welcome, 6);
        View form = view(welcome);
        // Validation reports one field at a time, in this order: title, type, tentative choice,
        // location, purpose, remarks, photo.
        assertEquals("Select Tour Title", submit(welcome));
        form.findViewById(R.id.rbnational).performClick();
        assertEquals("Select Tour Type", submit(welcome));
        // no tentative tour yet: Actual has nothing to choose from
        Spinner tentative = form.findViewById(R.id.SpinnerChooseTentative);
        form.findViewById(R.id.rbActual).performClick();
        // The old adapter is remembered so that the wait below ends only once the background fetch
        // has replaced it, even though that fetch yields nothing.
        Object loaded = tentative.getAdapter();
        await(() -> tentative.getAdapter() != loaded);
        assertEquals("Select Value From Tentative", submit(welcome));
        // This message is also shown in an alert dialog, not only as a toast.
        assertEquals("Select Value From Tentative", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        form.findViewById(R.id.rbTentative).performClick();
        assertEquals("Enter Location", submit(welcome));
        type(form, R.id.EditTextPlacefrom, "Mandi");
        assertEquals("Enter Purpose", submit(welcome));
        type(form, R.id.EditTexttourpurpose, "Audit");
        assertEquals("Enter Remarks", submit(welcome));
        type(form, R.id.EditTextRemarks, "By bus");
        assertEquals("Click Image/Photo", submit(welcome));
        // No screen was started, so nothing was submitted with the photo missing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void serverRefusalIsShownAndTheFormStays() {
        // HP1001 reports to nobody, so the server refuses the tour
        WelcomeActivity welcome = signIn("HP1001", "Anita@123");
        openDrawerItem(welcome, 6);
        fill(welcome, R.id.rbTentative, "Delhi");
        assertEquals("No Reporting Officer is mapped to you. Tour cannot be applied.", submit(welcome));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // A refused tour does not count as applied, so the header stays hidden.
        assertEquals(View.GONE, view(welcome).findViewById(R.id.headerTexttour).getVisibility());
    }

    @Test
    public void unreachableServiceIsReportedOnEveryTourScreen() {
        WelcomeActivity welcome = signIn("HP1002", "Rajesh@123");
        server.stop();
        // Clearing toasts from sign-in ensures that `awaitToast` returns only the failure messages
        // below.
        ShadowToast.reset();
        openDrawerItem(welcome, 7);
        assertEquals(NO_SERVICE, awaitToast());
        openDrawerItem(welcome, 8);
        assertEquals(NO_SERVICE, awaitToast());
        // Neither list screen started a new screen when the fetch failed.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        openDrawerItem(welcome, 6);
        fill(welcome, R.id.rbTentative, "Chamba");
        assertEquals(NO_SERVICE, submit(welcome));
        // the form stays, to be sent again
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    // ---- steps a user takes ----

    /** HP1002 applies a national tentative tour for today; the officer HP1001 then opens Tour Requests. */
    private ListView tourRequests() {
        WelcomeActivity welcome = applyTour(signIn("HP1002", "Rajesh@123"), "Kullu");
        // The reporting officer signs in on the same device to see the employee's pending tour.
        WelcomeActivity officer = signInAgain(welcome, "HP1001", "Anita@123");
        openDrawerItem(officer, 8);
        return tourRequestsScreen(next());
    }

    private static ListView tourRequestsScreen(WelcomeActivity welcome) {
        PendingTourDetailFragment requests = shown(welcome);
        return requests.getView().findViewById(R.id.listView);
    }

    /** The officer opens the request, picks the decision, comments and submits; returns the toast, the dialog closed. */
    private String decide(int decision, String comment, boolean serviceGone) {
        ListView list = tourRequests();
        row(list, 0).findViewById(R.id.btntourapprove).performClick();
        WelcomeActivity approve = next();
        // The approve screen receives the tour's id as the `TourID` extra, taken from the tapped
        // row.
        assertEquals("5001", approve.getIntent().getStringExtra("TourID"));
        TourApproveFragment fragment = shown(approve);
        fragment.getView().findViewById(decision).performClick();
        type(fragment.getView(), R.id.EditTextTAReason, comment);
        // The service is stopped only after the approve form is open, so only the submit fails.
        if (serviceGone) {
            server.stop();
        }
        ShadowToast.reset();
        fragment.getView().findViewById(R.id.submitButton).performClick();
        String toast = awaitToast();
        // The dialog shown while the decision is sent must be closed whether the call succeeded or
        // failed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        return toast;
    }

    /** The decision reopens Tour Requests (position 8), which fetches them and shows position 44. */
    private static WelcomeActivity requestsAgain() {
        // The first screen started after the decision is discarded; the one started after it is
        // returned.
        next();
        return next();
    }

    /** HP1002 signs in and reads the tour's status. */
    private String statusAfterDecision(WelcomeActivity welcome) {
        WelcomeActivity employee = signInAgain(welcome, "HP1002", "Rajesh@123");
        openDrawerItem(employee, 7);
        return text(row(tourStatus(next()), 0), R.id.TourAppStatus);
    }

    private static ListView tourStatus(WelcomeActivity welcome) {
        StatusFragment status = shown(welcome);
        return status.getView().findViewById(R.id.listView);
    }

    /** As next(), but keeps the controller, to close the screen as the system does. */
    private static ActivityController<WelcomeActivity> nextScreen() {
        Intent[] intent = new Intent[1];
        // The lambda cannot assign a local variable, so the one-element array carries the found
        // intent out of the wait.
        await(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // `setup()` moves the screen through create, start and resume, so it is fully visible like
        // one the system opened.
        return Robolectric.buildActivity(WelcomeActivity.class, intent[0]).setup();
    }

    /** The signed-in employee's header above a tour list. */
    private static View header(ListView list) {
        // The header is a sibling of the list, so it is looked up through the list's parent.
        return ((View) list.getParent()).findViewById(R.id.username);
    }

    /** Applies a national tentative tour for today; returns the screen the app reopens. */
    private static WelcomeActivity applyTour(WelcomeActivity welcome, String location) {
        openDrawerItem(welcome, 6);
        fill(welcome, R.id.rbTentative, location);
        assertEquals("Tour Sucessfully Applied.", submit(welcome));
        return next();
    }

    private static void fill(WelcomeActivity welcome, int tourType, String location) {
        View form = view(welcome);
        // National is tapped first because, as the validation test shows, the tour type is checked
        // only once a title is chosen.
        form.findViewById(R.id.rbnational).performClick();
        form.findViewById(tourType).performClick();
        type(form, R.id.EditTextPlacefrom, location);
        type(form, R.id.EditTexttourpurpose, "Inspection of schools");
        type(form, R.id.EditTextRemarks, "By bus");
        takePhoto(welcome);
    }

    /** Taps the camera icon and hands the fragment the photo as the camera app does. */
    private static void takePhoto(WelcomeActivity welcome) {
        view(welcome).findViewById(R.id.imgViewcamera).performClick();
        Intent camera = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A 640x480 bitmap in the `data` extra mimics the thumbnail a camera app returns for
        // `ACTION_IMAGE_CAPTURE` without an output file.
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        shadowOf(welcome).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // The result is delivered through the main looper, so it must be idled before the preview
        // can be checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(((ImageView) view(welcome).findViewById(R.id.imgViewresult)).getDrawable());
    }

    /** Picks today + days in the field's date picker. */
    private static void pickDate(View form, int field, int days) {
        form.findViewById(field).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        // Adding to the day of the year rolls over month and year ends; for example, today + 3
        // near the end of a month lands in the next month.
        c.add(Calendar.DAY_OF_YEAR, days);
        // `Calendar.MONTH` is zero-based, the same as the picker expects, so no adjustment is
        // needed.
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After OK, the field must show the chosen day in the same day-month-year form that `day`
        // produces.
        assertEquals(day(days), ((TextView) form.findViewById(field)).getText().toString());
    }

    /** Taps Apply and returns the message the app shows. */
    private static String submit(WelcomeActivity welcome) {
        // A stale toast from an earlier step would otherwise be returned as this submit's answer.
        ShadowToast.reset();
        view(welcome).findViewById(R.id.submitButtonEmer).performClick();
        return awaitToast();
    }

    /** The next message the app shows; clears it for the one after. */
    private static String awaitToast() {
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        String text = ShadowToast.getTextOfLatestToast();
        // Clearing the toast makes the next call wait for a new message instead of returning this
        // one again.
        ShadowToast.reset();
        return text;
    }

    private static View view(Activity activity) {
        Fragment fragment = shown(activity);
        return fragment.getView();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static View row(ListView list, int position) {
        // Asking the adapter with a null recycled view builds a fresh row for any position,
        // whether or not the list has laid it out on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * This returns today plus the given number of days in day-month-year form with English digits,
     * matching what the list rows and date fields display; `day(0)` is today.
     */
    private static String day(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, days);
        return new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(c.getTime());
    }
}
