/*
 * Shared setup for the app tests. Each test gets a fresh local HTTP server that records every
 * request and replies with whatever the answer function returns, and the JVM proxy properties
 * route the app's plain-http traffic to it. Tests call launch to build MainActivity, then settle
 * or waitUntil to let asynchronous work finish before asserting. The other helpers find the two
 * pager pages, drive menus, popups and dialogs, and register installed packages. MapFragment's
 * static fields are reset before each test so that values set by one test do not carry into the
 * next.
 */
package com.zenvovio.easynavigation;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Launches MainActivity as the host does, with the app's http requests sent through
 * http.proxyHost/http.proxyPort to a small server on 127.0.0.1 that answers as each test needs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** Requests that reached the server: {method, absolute URL, body}. */
    protected final List<String[]> requests = new CopyOnWriteArrayList<>();
    /** Answers a request {method, URL, body}; "ok" for both kinds of POST by default. */
    protected volatile Function<String[], String> answer = request ->
            request[2].contains("\"VERS\"") ? "{\"ISL\":\"VERS\",\"status\":\"ok\"}" : "{\"ISL\":\"SQL\",\"status\":\"ok\"}";
    /**
     * Bound to a port chosen afresh at each start; the proxy port property is read from it.
     */
    private HttpServer server;
    /**
     * Replaced by launch and recreate, so tests read it after each call instead of keeping an old
     * reference.
     */
    protected MainActivity activity;
    protected ActivityController<MainActivity> controller;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Through a proxy the request line carries the full URL, which is why getRequestURI
            // yields an absolute address that tests can compare between requests.
            String[] request = {exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)};
            requests.add(request);
            // answer is volatile and read on the server thread for each request, so a test can
            // swap it between steps.
            byte[] body = answer.apply(request).getBytes(StandardCharsets.UTF_8);
            // An empty answer is sent with length -1, which HttpServer treats as no body, so the
            // app sees a 200 with nothing to read.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // These properties are JVM-wide; stopServer clears them so nothing after the test keeps
        // using the proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // a new process: the app's static state starts as the class declares it
        for (String name : new String[]{"title", "coordinates", "geoUrl", "scheme"}) {
            // Fields are named as strings, so renaming one in MapFragment breaks this at run time,
            // not at compile time.
            ReflectionHelpers.setStaticField(MapFragment.class, name, "");
        }
        ReflectionHelpers.setStaticField(MapFragment.class, "sourceLocal", true);
        for (String name : new String[]{"geoPending", "placeMode", "searchMode"}) {
            ReflectionHelpers.setStaticField(MapFragment.class, name, false);
        }
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once without waiting for exchanges in progress.
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    protected MainActivity launch(String data) {
        // null means a launcher start; any other string, even one that names no place, becomes a
        // VIEW intent with that URI.
        Intent intent = data == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(data));
        // setup() runs create, start, postCreate, resume and visible, so the activity is on screen
        // with its fragments attached before settle.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /** Turns the device: the activity is made anew from its saved state. */
    protected void recreate() {
        // controller.recreate() saves state, destroys the old instance and builds a new one, so
        // the old activity reference must be replaced.
        activity = controller.recreate().get();
        settle();
    }

    /** Lets the app's background tasks finish and runs what they post to the main thread. */
    protected static void settle() {
        // Several rounds cover chains where a finished task posts to the main thread and that post
        // starts another task; a longer chain would need more rounds.
        for (int i = 0; i < 4; i++) {
            CountDownLatch done = new CountDownLatch(1);
            // SERIAL_EXECUTOR runs tasks one at a time in order, so this marker runs only after
            // every task queued on it before has finished.
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            try {
                // A timeout is not reported here: after 20 seconds the loop simply goes on.
                done.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Idling the main looper runs onPostExecute and anything else the finished tasks
            // posted.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 500 times 10 ms, about five seconds, idling the main looper each time so
        // posted callbacks can change the condition.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The final check turns a timeout into an assertion failure.
        assertTrue(condition.getAsBoolean());
    }

    protected MapFragment mapPage() {
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so
        // position 0 is the map page and 1 the saved page; the result is null if that page was
        // never created.
        return (MapFragment) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");
    }

    protected SavedFragment savedPage() {
        return (SavedFragment) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":1");
    }

    protected String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected void tap(View root, int id) {
        root.findViewById(id).performClick();
        // Idling runs whatever the click posted to the main thread before the test checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses an item of the activity's options menu, as inflated by the activity itself. */
    protected void chooseMenu(int id) {
        // MenuBuilder is a concrete Menu that the activity's own inflation fills, so items are
        // found by id without opening the action bar.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the popup menu item with this id in the popup shown last. */
    protected void choosePopup(int id) {
        // The popup's list is found by searching its content view; this needs a popup to have been
        // shown by the preceding tap.
        ListView list = find(shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every row with a matching item id is clicked; the loop does not stop at the first
            // match.
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == id) {
                list.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of this type in the tree, depth first. */
    protected static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // The ViewGroup check is part of the loop condition, so a plain View that does not match
        // returns null at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected String dialogMessage() {
        Dialog dialog = dialog();
        // Returns null when no dialog was shown or the latest one is dismissed, which lets tests
        // see that a dialog closed.
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    protected void answerDialog(int which) {
        Dialog dialog = dialog();
        // Support and framework AlertDialogs are unrelated classes with their own getButton, hence
        // the two branches; any other dialog type fails the cast.
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected android.content.pm.PackageInfo install(String name) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = name;
        // The package is registered in the shadow package manager so the app's installed-app
        // checks find it; the info is returned for tests that set more fields.
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = name;
        shadowOf(activity.getPackageManager()).installPackage(info);
        return info;
    }

    protected String string(int id) {
        return activity.getString(id);
    }

    /**
     * Button constants passed to answerDialog.
     */
    protected static final int OK = DialogInterface.BUTTON_POSITIVE;
    protected static final int CANCEL = DialogInterface.BUTTON_NEGATIVE;
}
