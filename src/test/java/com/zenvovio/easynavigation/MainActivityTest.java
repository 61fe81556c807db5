/*
 * Drives MainActivity end to end against the recording server from AppTestBase. It covers the
 * startup version request and its dialogs, how shared links and geo URIs fill the map page, and
 * the options menu entries. It also covers how onNavigate reports a place to the server and hands
 * it to the selected navigation app or its store page. Tests set answer before launch when the
 * startup request matters, then read the requests, started intents, toasts and dialogs. PLACE is
 * latitude first, so each hand-off case shows which apps expect the two values swapped.
 */
package com.zenvovio.easynavigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

    /**
     * Latitude 41.0054, longitude 28.9768; the hand-off tests expect these two parts split out or
     * reordered.
     */
    static final String PLACE = "41.0054,28.9768";

    @Test
    public void startShowsActionBarAndTwoTabsThatSwitchPagesWhileSwipingIsOff() {
        launch(null);
        assertTrue(activity.getSupportActionBar().isShowing());
        // The mask keeps only the logo and home flags, so other display options do not affect the
        // check.
        int logo = android.support.v7.app.ActionBar.DISPLAY_USE_LOGO | android.support.v7.app.ActionBar.DISPLAY_SHOW_HOME;
        assertEquals(logo, activity.getSupportActionBar().getDisplayOptions() & logo);
        TabLayout tabs = activity.findViewById(R.id.sliding_tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals(string(R.string.tab_map_view), ((TextView) tabs.getTabAt(0).getCustomView().findViewById(R.id.tvTab)).getText().toString());
        assertEquals(string(R.string.tab_saved), ((TextView) tabs.getTabAt(1).getCustomView().findViewById(R.id.tvTab)).getText().toString());

        CustomViewPager pager = activity.findViewById(R.id.viewpager);
        long now = SystemClock.uptimeMillis();
        // Touches go straight to the pager's handlers and both return false because paging is off,
        // yet selecting tab 1 still moves the pager to page 1.
        assertFalse(pager.onInterceptTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 100, 0)));
        assertFalse(pager.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 10, 100, 0)));
        assertEquals(0, pager.getCurrentItem());
        tabs.getTabAt(1).select();
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void retiredVersionShowsNewVersionDialogWhoseOkOpensTheStoreAndCloses() {
        // Every request, of either kind, gets a status other than ok, which the app treats as a
        // retired version.
        answer = request -> "{\"ISL\":\"VERS\",\"status\":\"bad\"}";
        launch(null);
        // Only the version request is made, with no retry, because its reply was not empty.
        assertEquals(1, requests.size());
        assertTrue(requests.get(0)[2].contains("\"ISL\":\"VERS\""));
        assertEquals(string(R.string.new_version_released), dialogMessage());
        answerDialog(OK);
        // OK opens the app's store page and finishes the activity; the second launch shows that
        // cancel finishes without opening anything.
        assertEquals("market://details?id=com.zenvovio.easynavigation", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());

        launch(null);
        answerDialog(CANCEL);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyAnswersAreRetriedOnceAtTheSecondAddressThenServerFailedCloses() {
        // Every reply is a 200 with no body.
        answer = request -> "";
        launch(null);
        // Only one retry is made: the second request has the same body but a different address,
        // and after it the app gives up with the server-failed dialog.
        assertEquals(2, requests.size());
        assertNotEquals(requests.get(0)[1], requests.get(1)[1]);
        assertEquals(requests.get(0)[2], requests.get(1)[2]);
        assertEquals(string(R.string.server_failed), dialogMessage());
        answerDialog(OK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aNonEmptyAnswerClearsTheRetrySoALaterEmptyOneIsRetriedAgain() {
        // The handler adds the request before calling answer, so size 1 means the first request:
        // the first version request gets an empty reply and its retry succeeds.
        answer = request -> requests.size() == 1 ? "" : "{\"ISL\":\"VERS\",\"status\":\"ok\"}";
        launch(null);
        assertEquals(2, requests.size());
        // Now request 3, the first navigation report, is empty and request 4 retries it; that a
        // retry happens again shows the earlier success reset the retry state.
        answer = request -> requests.size() == 3 ? "" : "{\"ISL\":\"SQL\",\"status\":\"ok\"}";
        activity.onNavigate("Blue Mosque", PLACE, "saved");
        settle();
        assertEquals(4, requests.size());
        assertTrue(requests.get(3)[2].contains("\"ISL\":\"SQL\""));
        assertNotEquals(requests.get(2)[1], requests.get(3)[1]);
        // dialogMessage may be null here, which also passes this check.
        assertNotEquals(string(R.string.server_failed), dialogMessage());
    }

    @Test
    public void sharedLinkShowsThePlaceOnTheMapTab() {
        launch("http://maps.example/map?q=" + PLACE + "&t=Blue%20Mosque");
        assertEquals("Blue Mosque", text(mapPage().getView(), R.id.tvTitle));
        assertEquals(PLACE, text(mapPage().getView(), R.id.tvLatlon));
    }

    @Test
    public void linkRules() {
        // With repeated parameters the last q and t win, here Second at PLACE.
        launch("http://maps.example/map?q=1.5,2.5&t=First&q=" + PLACE + "&t=Second");
        assertEquals("Second", text(mapPage().getView(), R.id.tvTitle));
        assertEquals(PLACE, text(mapPage().getView(), R.id.tvLatlon));
        // After recreate exactly one fragment is attached to fragment_container, so restoring
        // state adds no second one, and the coordinates survive.
        recreate();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream().filter(f -> f.getId() == R.id.fragment_container).count());
        assertEquals(PLACE, text(mapPage().getView(), R.id.tvLatlon));

        requests.clear();
        // A q without coordinates is reported with latlon "yok" and shows the
        // coordinates-not-taken dialog.
        launch("http://maps.example/map?q=Blue+Mosque");
        assertTrue(requests.stream().anyMatch(r -> r[2].contains("\"ISL\":\"SQL\"") && r[2].contains("\"latlon\":\"yok\"")));
        assertEquals(string(R.string.coordinates_was_not_taken), dialogMessage());
        requests.clear();
        recreate();
        // Recreating after that failed link must not send the report again.
        assertFalse(requests.stream().anyMatch(r -> r[2].contains("\"ISL\":\"SQL\"")));

        requests.clear();
        // A geo URI with neither coordinates nor a query is treated like the coordinate-less link.
        launch("geo:nowhere");
        assertTrue(requests.stream().anyMatch(r -> r[2].contains("\"latlon\":\"yok\"")));
        assertEquals(string(R.string.coordinates_was_not_taken), dialogMessage());
    }

    @Test
    public void geoUriShowsThatPointOrSearchesTheAddress() {
        // A geo point is shown with a maps query on that point, while 0,0 with a q searches the
        // address instead; there the comma becomes %2C and the pluses are kept.
        launch("geo:41.0082,28.9784");
        assertEquals("https://maps.google.com/maps?q=41.0082,28.9784", lastUrl());
        assertEquals("41.0082,28.9784", text(mapPage().getView(), R.id.tvLatlon));

        launch("geo:0,0?q=Galata+Tower,+Istanbul");
        assertEquals("https://www.google.com/maps?q=Galata+Tower%2C+Istanbul", lastUrl());
    }

    private String lastUrl() {
        // The web view shadow records the last URL loaded.
        return shadowOf((WebView) mapPage().getView().findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void defaultNavigationAppIsChosenFromTheListAndStored() {
        launch(null);
        chooseMenu(R.id.menu_setup_default_navigation);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) dialog();
        // The list holds 35 entries; clicking row 3 only marks it, and only OK stores def_navi_ind
        // 3 and toasts the entry's name.
        assertEquals(35, dialog.getListView().getAdapter().getCount());
        dialog.getListView().performItemClick(null, 3, 3);
        answerDialog(OK);
        assertEquals(3, activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("def_navi_ind", -1));
        assertEquals(activity.naviNames[3] + "\n" + string(R.string.selected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void defaultNavigationCancelRestoresAndAnIgoAppAsksForStorage() {
        launch(null);
        chooseMenu(R.id.menu_setup_default_navigation);
        ((android.support.v7.app.AlertDialog) dialog()).getListView().performItemClick(null, 5, 5);
        answerDialog(CANCEL);
        // Cancelling after picking row 5 sets selectedNavi to naviNames[24] and stores nothing; -1
        // is getInt's default when the key is absent.
        assertEquals(activity.naviNames[24], activity.selectedNavi);
        assertEquals(-1, activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("def_navi_ind", -1));

        chooseMenu(R.id.menu_setup_default_navigation);
        ((android.support.v7.app.AlertDialog) dialog()).getListView().performItemClick(null, 6, 6);
        answerDialog(OK);
        // Choosing row 6 with OK requests a permission with request code 1222, and answering it
        // with a denial shows the deny message.
        assertEquals(1222, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1222, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(string(R.string.igo_permission_deny), dialogMessage());
    }

    @Test
    public void rateAppOpensTheStorePage() {
        launch(null);
        chooseMenu(R.id.menu_rate_app);
        assertEquals("market://details?id=com.zenvovio.easynavigation", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void mapSearchSettingsOpensOnTheMapTab() {
        launch(null);
        ((TabLayout) activity.findViewById(R.id.sliding_tabs)).getTabAt(1).select();
        chooseMenu(R.id.menu_map_search_settings);
        assertEquals(0, ((CustomViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        // The settings entry goes back to page 0 even from the saved tab and loads the preferences
        // page in its web view.
        assertEquals("https://www.google.com/preferences", lastUrl());
    }

    @Test
    public void contactDeveloperOffersAnEmailChooser() {
        launch(null);
        chooseMenu(R.id.menu_contact_developer);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the mail intent in EXTRA_INTENT, with recipient, subject and body
        // filled in.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@developer.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(string(R.string.about_easy_navigation), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(string(R.string.my_email_content), mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutShowsTheAboutDialog() {
        launch(null);
        chooseMenu(R.id.menu_about);
        // Only the start is compared, so any text after the about string is not checked.
        assertTrue(dialogMessage().startsWith(string(R.string.about_string)));
    }

    @Test
    public void howToUseToastsTheItemTitle() {
        launch(null);
        chooseMenu(R.id.menu_how_to_use);
        assertEquals(string(R.string.menu_how_to_use), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startNavigationReportsToTheServerThenLaunchesTheChosenApp() {
        launch(null);
        // No app is chosen in this test, so the selection made at launch is used, and its package
        // must be installed.
        install("com.sygic.aura");
        activity.onNavigate("Blue Mosque", PLACE, "saved");
        settle();
        // settle lets the report task finish; the last request then carries the SQL kind and the
        // place.
        String report = requests.get(requests.size() - 1)[2];
        assertTrue(report.contains("\"ISL\":\"SQL\""));
        assertTrue(report.contains("\"latlon\":\"" + PLACE + "\""));
        Intent started = shadowOf(activity).getNextStartedActivity();
        // This app's URI takes longitude before latitude: 28.9768, then 41.0054 from PLACE.
        assertEquals("com.sygic.aura://coordinate|28.9768|41.0054|drive", started.getDataString());
        assertEquals("com.sygic.aura", started.getPackage());
    }

    @Test
    public void navigationHandOffRules() {
        launch(null);
        // Each row is {naviNames index, expected package or null, expected data URI}; for a null
        // package the intent names no package, though a package is still installed for the app to
        // find.
        String[][] cases = {
                {"4", "com.here.app.maps", "geo:41.0054,28.9768"},
                {"3", "com.google.android.apps.maps", "google.navigation:q=41.0054,28.9768"},
                {"1", "com.alk.copilot.mapviewer", "copilotv9://mydestination?type=location&action=VIEW&lat=41.0054&long=28.9768"},
                {"30", "com.tomtom.gplay.navapp", "google.navigation:///?ll=41.0054%2C28.9768&title=TomTom"},
                {"33", null, "waze://?ll=41.0054,28.9768&navigate=yes"},
        };
        for (String[] c : cases) {
            install(c[1] == null ? "com.waze" : c[1]);
            // selectedNavi is set directly, skipping the dialog, and the started intent is there
            // without settle, so the launch happens within onNavigate itself.
            activity.selectedNavi = activity.naviNames[Integer.parseInt(c[0])];
            activity.onNavigate("Blue Mosque", PLACE, "saved");
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(c[2], started.getDataString());
            assertEquals(c[1], started.getPackage());
        }

        // For naviNames[34] an installed package is not enough: with no activity resolving the
        // route action the store page opens, and once one is registered the route intent carries
        // lat_to and lon_to.
        activity.selectedNavi = activity.naviNames[34];
        install("ru.yandex.yandexnavi");
        activity.onNavigate("Blue Mosque", PLACE, "saved");
        assertEquals("market://details?id=ru.yandex.yandexnavi", shadowOf(activity).getNextStartedActivity().getDataString());
        Intent route = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP").setPackage("ru.yandex.yandexnavi");
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(route, resolveInfo("ru.yandex.yandexnavi"));
        activity.onNavigate("Blue Mosque", PLACE, "saved");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("41.0054", started.getStringExtra("lat_to"));
        assertEquals("28.9768", started.getStringExtra("lon_to"));
        // Lets the queued background work finish before the test ends.
        settle();
    }

    @Test
    public void aMissingAppGivesTheInstallDialogWithOrWithoutTheStore() {
        launch(null);
        activity.onNavigate("Blue Mosque", PLACE, "saved");
        // With nothing installed, the app selected at launch is missing; the message starts with
        // its display name.
        assertEquals("Sygic\u2122 " + string(R.string.play_store_not_installed), dialogMessage());
        answerDialog(OK);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Without the store package the message is play_store_not_installed and OK opens nothing;
        // with it, the message is app_is_not_installed and OK opens the store page; both finish.
        assertTrue(activity.isFinishing());

        launch(null);
        install("com.android.vending");
        activity.onNavigate("Blue Mosque", PLACE, "saved");
        assertEquals("Sygic\u2122 " + string(R.string.app_is_not_installed), dialogMessage());
        answerDialog(OK);
        assertEquals("market://details?id=com.sygic.aura", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
        settle();
    }

    @Test
    public void anIgoAppGetsThePlaceAndIsStoppedAndLaunchedAgain() throws Exception {
        launch(null);
        PackageInfo igo = install("jp.pioneer.mbg.avicsync");
        // A real temporary data directory and a MAIN/LAUNCHER activity are registered for the
        // package. The hand-off then toasts the coordinates, stops the package's background
        // processes and starts that launcher activity.
        igo.applicationInfo.dataDir = Files.createTempDirectory("igo").toString();
        ComponentName main = new ComponentName("jp.pioneer.mbg.avicsync", "jp.pioneer.mbg.avicsync.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, launcher);

        activity.selectedNavi = activity.naviNames[6];
        activity.onNavigate("Blue Mosque", PLACE, "saved");
        assertEquals(PLACE, ShadowToast.getTextOfLatestToast());
        // getBackgroundPackage returns the package last passed to killBackgroundProcesses.
        assertEquals("jp.pioneer.mbg.avicsync", shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage());
        // The start goes through the application context, so it is read from the application's
        // shadow, not the activity's.
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(main, started.getComponent());
        settle();
    }

    @Test
    public void igoPoiFileGetsTheEntryOnTop() throws Exception {
        launch(null);
        // savePoi is private, so it is reached by reflection with (path, entry).
        Method savePoi = MainActivity.class.getDeclaredMethod("savePoi", String.class, String.class);
        savePoi.setAccessible(true);
        File dir = Files.createTempDirectory("poi").toFile();
        // Each case is {existing file text, or null for no file; expected text}. A missing file
        // gains "@My POI" under the entry, the "@Favourites|1" and "0|1" lines are dropped, and an
        // "old|1" line stays below the new entry.
        String[][] cases = {
                {null, "entry\r\n@My POI\r\n"},
                {"@Favourites|1\r\nkept\r\n", "entry\r\nkept\r\n"},
                {"0|1\r\n", "entry\r\n"},
                {"old|1\r\nkept\r\n", "entry\r\nold|1\r\nkept\r\n"},
        };
        for (int i = 0; i < cases.length; i++) {
            File poi = new File(dir, "poi" + i + ".txt");
            if (cases[i][0] != null) {
                // The file is written as UTF-16LE with a leading BOM and read back with the UTF-16
                // charset, which takes its byte order from that BOM.
                Files.write(poi.toPath(), ("\uFEFF" + cases[i][0]).getBytes(StandardCharsets.UTF_16LE));
            }
            savePoi.invoke(activity, poi.getPath(), "entry");
            assertEquals(cases[i][1], new String(Files.readAllBytes(poi.toPath()), "UTF-16"));
        }
    }

    /**
     * Builds a ResolveInfo naming <package>.Main, enough for the shadow package manager to resolve
     * an intent to that package.
     */
    static ResolveInfo resolveInfo(String name) {
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = name;
        resolve.activityInfo.name = name + ".Main";
        return resolve;
    }
}
