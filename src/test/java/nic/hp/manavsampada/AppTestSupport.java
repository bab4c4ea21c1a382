package nic.hp.manavsampada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import ehrms.EhrmsServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/*
 * Starts the stand-in e-HRMS server for each test and drives the app as a user does:
 * the sign-in screen, the drawer, and the screens each step opens.
 */
public abstract class AppTestSupport {
    // the port the URL string resources name
    protected static final int PORT = 18765;
    protected EhrmsServer server;

    @Before
    public void startServer() throws Exception {
        // A fresh server for each test, so requests made in one test do not show up in another.
        server = EhrmsServer.start(PORT);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, while the app's tasks talk to the server. */
    protected static void await(BooleanSupplier condition) {
        // 400 rounds with a 25 ms sleep each wait about 10 s, plus the time the idling takes,
        // before failing.
        for (int i = 0; i < 400; i++) {
            // Idling runs the work posted to the main thread, such as a task's onPostExecute. The
            // paused looper holds that work until then.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("the app did not get there in time");
    }

    /** The launcher, as the host starts it, once the states are loaded. */
    protected MainActivity startApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Spinner states = main.findViewById(R.id.SpinnerState);
        // The states arrive from the server in the background, and the count stays 0 until they
        // do.
        await(() -> states.getCount() > 0);
        return main;
    }

    /** Signs in on the sign-in screen and returns the screen it opens. */
    protected WelcomeActivity signIn(String code, String password) {
        return signIn(startApp(), code, password);
    }

    protected static WelcomeActivity signIn(MainActivity main, String code, String password) {
        pressSignIn(main, code, password);
        return next();
    }

    /** Types the code and password and presses the sign-in button. */
    protected static void pressSignIn(MainActivity main, String code, String password) {
        ((EditText) main.findViewById(R.id.EditTextEmployeeCode)).setText(code);
        EditText passwordField = main.findViewById(R.id.EditTextPassword);
        passwordField.setText(password);
        ((ViewGroup) passwordField.getParent()).getChildAt(3).performClick();
    }

    /** Signs out through Reset (drawer position 17) and signs in as another employee. */
    protected WelcomeActivity signInAgain(WelcomeActivity welcome, String code, String password) {
        openDrawerItem(welcome, 17);
        // Confirms the Reset dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] intent = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each started activity is seen
        // only once. The array carries the value out of the lambda.
        await(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), intent[0].getComponent().getClassName());
        return signIn(code, password);
    }

    /** The WelcomeActivity that the app starts next, started as the system would. */
    protected static WelcomeActivity next() {
        Intent[] intent = new Intent[1];
        await(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // Built from the captured intent, so its extras reach the new WelcomeActivity.
        return Robolectric.buildActivity(WelcomeActivity.class, intent[0]).setup().get();
    }

    /** Picks a drawer item, as a user does. */
    protected static void openDrawerItem(WelcomeActivity welcome, int position) {
        ListView drawer = welcome.findViewById(R.id.list_slidermenu);
        // The adapter's row view serves as the clicked view, with the position also used as the
        // row id.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        // Runs the fragment transaction the click posted, so the new screen is created before this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen shown in the activity's content frame. */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T shown(Activity activity) {
        Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.frame_container);
        assertNotNull(fragment);
        return (T) fragment;
    }

    /** A call with URL-encoded Base64 values, "&Name=value" each, as the app's action tasks make it. */
    protected static String send(int resource, String... kv) throws IOException {
        // Each value is Base64 encoded, then URL encoded, since '+', '/' and '=' cannot go bare
        // into a query. "2" becomes "Mg==" and then "Mg%3D%3D".
        StringBuilder q = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            q.append('&').append(kv[i]).append('=').append(URLEncoder.encode(
                    Base64.getEncoder().encodeToString(kv[i + 1].getBytes(StandardCharsets.UTF_8)), "UTF-8"));
        }
        return get(resource, q.toString());
    }

    /** Stops the stand-in and answers calls under the path with the body; the caller stops it and starts the stand-in again. */
    protected HttpServer answer(String path, String body) throws IOException {
        // A latch with count 0 is already open, so every call is answered at once.
        return answer(path, new CountDownLatch(0), body);
    }

    /** As above, each answer once the gate is open. */
    protected HttpServer answer(String path, CountDownLatch gate, String body) throws IOException {
        // The test server is stopped first to free PORT for this one.
        server.stop();
        HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        service.createContext(path, x -> {
            try {
                // Waits at most 10 s for the gate. If it is still closed after that, the call is
                // answered anyway.
                gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            // The length is the byte count of the UTF-8 body, not its character count.
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        service.start();
        return service;
    }

    protected static String get(int resource, String query) throws IOException {
        // The query is appended directly to the URL held in the string resource.
        HttpURLConnection c = (HttpURLConnection) new URL(RuntimeEnvironment.getApplication().getString(resource) + query).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
