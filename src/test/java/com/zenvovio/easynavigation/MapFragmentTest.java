/*
 * Exercises the map page. It checks what the web view loads and how a place picked in the web view
 * becomes a title and coordinates, through a GET of the place page answered by the recording
 * server. It also covers the my-location flow through the location manager shadow, and the map
 * menu, navigate and save buttons. pick fires the web view callbacks in a fixed order, and page
 * pads every served body to at least 6000 characters. Coordinates found on a place page show seven
 * decimals; those from a link keep their text.
 */
package com.zenvovio.easynavigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import java.io.InputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MapFragmentTest extends AppTestBase {

    /**
     * A shared link with coordinates and an encoded title, giving the menu and button tests a
     * place to act on.
     */
    static final String LINK = "http://maps.example/map?q=41.0054,28.9768&t=Blue%20Mosque";

    private View map() {
        return mapPage().getView();
    }

    private WebView webView() {
        return map().findViewById(R.id.webView);
    }

    @Test
    public void mapPageLoadsTheMapSiteAndTheOfflinePageWithNoNetwork() throws Exception {
        launch(null);
        // At launch the web view loads the maps home; with no active network the home button loads
        // the bundled 404.html asset, and with the network back it loads the home again.
        assertEquals("https://www.google.com/maps", shadowOf(webView()).getLastLoadedUrl());
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The original NetworkInfo is kept so it can be put back.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tap(map(), R.id.imgMaphome);
        assertEquals("file:///android_asset/404.html", shadowOf(webView()).getLastLoadedUrl());
        // The asset must exist and hold at least one byte.
        try (InputStream page = activity.getAssets().open("404.html")) {
            assertTrue(page.read() != -1);
        }
        shadowOf(connectivity).setActiveNetworkInfo(network);
        tap(map(), R.id.imgMaphome);
        assertEquals("https://www.google.com/maps", shadowOf(webView()).getLastLoadedUrl());
    }

    /** The web view's address changes to a place page, as when the user picks a place. */
    private void pick(String title, String url) {
        // The title arrives first, then the load, then the history update with the new address;
        // settle lets the place-page fetch that follows finish.
        shadowOf(webView()).getWebChromeClient().onReceivedTitle(webView(), title);
        webView().loadUrl(url);
        shadowOf(webView()).getWebViewClient().doUpdateVisitedHistory(webView(), url, false);
        settle();
    }

    @Test
    public void thePlacePickedOnTheMapShowsItsTitleAndCoordinates() {
        launch(null);
        // The markers value 41.0054%2C28.9768 decodes to 41.0054,28.9768, which is shown with
        // seven decimals.
        answer = request -> page("<meta content=\"x&amp;markers=41.0054%2C28.9768&amp;sensor=false\">");
        pick("Blue Mosque - Maps", "http://www.google.com/maps/place/Blue+Mosque/@41.0054,28.9768,17z");
        assertEquals("GET", requests.get(requests.size() - 1)[0]);
        // The page title's trailing " - Maps" is dropped.
        assertEquals("Blue Mosque", text(map(), R.id.tvTitle));
        assertEquals("41.0054000,28.9768000", text(map(), R.id.tvLatlon));
    }

    @Test
    public void placePageRules() {
        // Each row is {text at the start of the page, expected coordinates}. The rows cover a
        // markers parameter with or without a size prefix, a pair after "spotlight" with different
        // blank lines, and a pair some lines after ,["m",. The last two of those come back with
        // the two values swapped, and a page with no pair leaves the field empty.
        String[][] pages = {
                {"&amp;markers=41.1%2C29.1&amp;sensor=", "41.1000000,29.1000000"},
                {"&amp;markers=size%3Amid%7C41.2%2C29.2&amp;sensor=", "41.2000000,29.2000000"},
                {"spotlight placeholder\n\n\n\nat 41.3,29.3\n", "41.3000000,29.3000000"},
                {"spotlight\n\nplaceholder\n\n\n\nat 41.4,29.4\n", "41.4000000,29.4000000"},
                {"spotlight\n\nat 41.5,29.5\n", "41.5000000,29.5000000"},
                {"spotlight at 41.6,29.6\n\n\n", "41.6000000,29.6000000"},
                {",[\"m\",\n\n\n\n\n\n\n\n\n\n41.7,29.7\n", "41.7000000,29.7000000"},
                {",[\"m\",\n\n\n\n\n\n\n\n\n29.8,41.8\n\n", "41.8000000,29.8000000"},
                {",[\"m\",\n\n\n\n\n29.9,41.9\n\n\n\n\n\n", "41.9000000,29.9000000"},
                {"no coordinates here\n", ""},
        };
        launch(null);
        for (int i = 0; i < pages.length; i++) {
            String body = page(pages[i][0]);
            // body is effectively final in each pass, so the lambda captures that pass's page.
            answer = request -> body;
            pick("Place " + i + " - Maps", "http://www.google.com/maps/place/Place" + i + "/@1,2,17z");
            assertEquals(pages[i][1], text(map(), R.id.tvLatlon));
        }
    }

    private static String page(String head) {
        StringBuilder page = new StringBuilder(head);
        // Padding stops once the length reaches 6000, so the head always opens a page of at least
        // that size.
        while (page.length() < 6000) {
            page.append("<p>text</p>\n");
        }
        return page.toString();
    }

    @Test
    public void myLocationShowsTheFixOnTheMapAndNavigationThereIsRefused() {
        launch(null);
        // The permission and an enabled GPS provider come first, so the tap goes straight to
        // waiting for a fix.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        tap(map(), R.id.imgMylocation);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.0054);
        fix.setLongitude(28.9768);
        // The fix's coordinates appear with seven decimals, and the web view loads a place address
        // built from them.
        shadowOf(locations).simulateLocation(fix);
        settle();
        assertEquals(string(R.string.my_current_location), text(map(), R.id.tvTitle));
        assertEquals("41.0054000,28.9768000", text(map(), R.id.tvLatlon));
        assertEquals("https://www.google.com/maps/place/41.0054000,28.9768000/@41.0054000,28.9768000,17z",
                shadowOf(webView()).getLastLoadedUrl());
        tap(map(), R.id.btnStartnavi);
        // Navigating to one's own position is refused with the myloc_not_navi dialog.
        assertEquals(string(R.string.myloc_not_navi), dialogMessage());

        // a fix that comes after the screen is closed reaches no listener
        tap(map(), R.id.imgMylocation);
        // The tap registers for a fix again before the activity is torn down; the test passes if
        // idling afterwards throws nothing.
        controller.pause().stop().destroy();
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void myLocationAsksThePermissionAndOffersSettingsWithProvidersOff() {
        launch(null);
        // Without the permission the tap only requests it.
        tap(map(), R.id.imgMylocation);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // With both GPS and network providers off, the tap offers location settings, and OK opens
        // that settings screen.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        tap(map(), R.id.imgMylocation);
        assertEquals(string(R.string.open_gps_settings), dialogMessage());
        answerDialog(OK);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void mapMenuCopiesTheCoordinatesAndSharesThePlace() {
        launch(LINK);
        tap(map(), R.id.imgMapmenu);
        choosePopup(R.id.menu_copy_coordinate);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard gets the coordinates exactly as written in LINK.
        assertEquals(MainActivityTest.PLACE, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        tap(map(), R.id.imgMapmenu);
        choosePopup(R.id.menu_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the title, the coordinates, a blank line and a share link carrying
        // the coordinates and the title with + for spaces; only its start is checked.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Blue Mosque\n" + MainActivityTest.PLACE
                + "\n\nhttp://maps-share.example/map?q=" + MainActivityTest.PLACE + "&t=Blue+Mosque"));
    }

    @Test
    public void withNoCoordinatesMenuNavigateAndSaveOnlyToast() {
        launch(null);
        tap(map(), R.id.imgMapmenu);
        choosePopup(R.id.menu_copy_coordinate);
        assertEquals(string(R.string.not_any_coordinates), ShadowToast.getTextOfLatestToast());
        // Resetting clears the last toast so each check sees only the toast of its own tap.
        ShadowToast.reset();
        tap(map(), R.id.btnStartnavi);
        assertEquals(string(R.string.not_any_coordinates), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        tap(map(), R.id.btnSave);
        assertEquals(string(R.string.not_any_coordinates), ShadowToast.getTextOfLatestToast());
        // The saved list still has the 2 items it had, so nothing was added.
        assertEquals(2, savedPage().adapter.getItemCount());
    }

    @Test
    public void navigateButtonStartsNavigationToThePlace() {
        launch(LINK);
        install("com.sygic.aura");
        tap(map(), R.id.btnStartnavi);
        settle();
        // The last request is the SQL report, and the launched URI puts longitude first.
        assertTrue(requests.get(requests.size() - 1)[2].contains("\"ISL\":\"SQL\""));
        assertEquals("com.sygic.aura://coordinate|28.9768|41.0054|drive", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void saveButtonSavesThePlaceOnTopAndShowsTheSavedTab() {
        launch(LINK);
        tap(map(), R.id.btnSave);
        // Saving switches to the saved tab and puts the place first, growing the list from 2 to 3.
        assertEquals(1, ((CustomViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals("Blue Mosque", savedPage().adapter.items.get(0).getTitle());
        assertEquals(3, savedPage().adapter.getItemCount());
        // The list is also written under the favor key as JSON whose first object starts with this
        // title.
        assertTrue(AppUtils.getInstance().getPreference(activity, "favorites", "favor").startsWith("[{\"title\":\"Blue Mosque\""));
    }
}
