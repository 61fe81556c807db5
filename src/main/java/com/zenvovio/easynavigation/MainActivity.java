/*
 * Takes a location from the launching link or from the map and saved pages, reports each
 * navigation request to a server, and hands the coordinates to whichever navigation app the user
 * chose as default. onCreate parses the intent into title, latLon and geoUrl, passes them to a
 * MapFragment as arguments, and starts a version check through ServerTask; the fragments call back
 * through onSave, showOnMap and onNavigate. onNavigate sends an "SQL" report, then picks a launch
 * method by matching selectedNavi against string cases that must equal entries of naviNames.
 * ServerTask shares the retrying flag and the requestType and requestJson fields with the
 * activity, and the default app's index is kept in the "settings" preferences under def_navi_ind.
 */
package com.zenvovio.easynavigation;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both fragment callback interfaces, so the map and saved pages reach each other only
 * through this activity, which switches the tab and then finds the target page by its pager tag.
 */
public class MainActivity extends android.support.v7.app.AppCompatActivity implements MapFragment.MapActionListener, SavedFragment.SavedInterface {

    /**
     * Swiping is turned off in onCreate, so pages change only when a tab is selected, by the user
     * or in code.
     */
    CustomViewPager viewPager;
    SharedPreferences prefs;
    /**
     * Made once from prefs and reused; the OK handler of the navigation dialog writes def_navi_ind
     * through it with a synchronous commit.
     */
    SharedPreferences.Editor prefsEditor;
    /**
     * Display name of the chosen navigation app. It is always taken from naviNames by index, and
     * onNavigate matches it against its case labels.
     */
    String selectedNavi;
    /**
     * Built once in onCreate as device and locale details with an HTML line break between the two
     * parts, and sent in every navigation report. It stays empty, or half built, if reading the
     * build or locale values throws.
     */
    String deviceInfo = "";
    /**
     * Values parsed from the launching intent and handed to the map fragment. The literal "yok" in
     * title and latLon marks that no coordinates were found, which onNavigate turns into the error
     * dialog.
     */
    String latLon = "", geoUrl = "", title = "";
    /**
     * Static, so it is shared by every instance of this activity; onCreate reassigns it each time
     * it runs.
     */
    private static FragmentManager fragmentManager;

    /**
     * Raw data string of the launching intent, or null for a plain launch. onNavigate sends it in
     * place of the scheme for links that came in as geo or http.
     */
    String intentData = "";

    TabLayout tabLayout;
    /**
     * Text before the first colon of intentData; it stays empty when the data has no colon. It is
     * passed to the map fragment, with "http" rewritten to another name first.
     */
    String scheme = "";

    // server connection
    JSONObject serverResponse;
    /**
     * Body of the request being started. ServerTask copies this reference when it is built, so it
     * must be set before the new ServerTask() call, not after.
     */
    JSONObject requestJson;
    /**
     * requestType and requestJson hold the request being started. Each ServerTask keeps its own
     * copy when it is made, so a request started later, such as the SQL report from onNavigate,
     * does not change how an earlier task sets its User-Agent or what it retries.
     */
    String requestType;
    /**
     * Shared by every ServerTask: false means an empty response triggers one resend to a second
     * address, true means the next empty response shows the failure dialog that finishes the
     * activity. Any non-empty response resets it to false.
     */
    boolean retrying = false;

    /**
     * Static result of the version check: set true when the server answers status "bad" to a VERS
     * request and false for any other status, and it keeps its value across instances of this
     * activity.
     */
    static boolean outdated;

    /**
     * The position of each name is what gets stored under def_navi_ind, so reordering or inserting
     * entries changes which app a saved index picks. Each name must also equal a case label in
     * onNavigate, or choosing it launches nothing. The array holds 35 entries, indices 0 to 34.
     */
    final String[] naviNames = new String[]{
            "Be-on-road\u2122",
            "CoPilot\u2122",
            "CoPilot Truck GPS\u2122",
            "Google Navigation\u2122",
            "HERE WeGo\u2122",
            "\u0130BB Yol Gösteren\u2122",
            "iGO Avic\u2122",
            "iGO Gift\u2122 (v9.18.x)",
            "iGO Nextgen Ba\u015Farsoft\u2122 (v9.18.x)",
            "iGO Nextgen Israel\u2122 (v9.18.x)",
            "iGO Nextgen Palestine\u2122 (v9.18.x)",
            "iGO Primo Ba\u015Farsoft\u2122 (v9.6.x)",
            "iGO Primo Israel\u2122 (v9.6.x)",
            "iGO World\u2122",
            "Karta GPS\u2122",
            "Magic Earth\u2122",
            "MapFactor\u2122",
            "Maps.Me\u2122",
            "Mapy.cz\u2122",
            "Navitel\u2122",
            "Navmii (Navfree)\u2122",
            "Offline Maps & Navigation\u2122",
            "OsmAnd\u2122",
            "OsmAnd+(paid)\u2122",
            "Sygic\u2122",
            "Sygic\u2122 (walking mode)",
            "Sygic Car Navigation\u2122",
            "Sygic Professional\u2122",
            "Sygic Truck\u2122",
            "Sygic Voucher Edition\u2122",
            "TomTom GO Mobile\u2122",
            "TomTom MyDrive\u2122",
            "TomTom Navigation\u2122",
            "Waze\u2122",
            "Yandex\u2122"
    };

    /**
     * Index into naviNames of the current choice; loaded from preferences with 24 as the default
     * and changed live by the selection dialog.
     */
    int selectedIndex = 0;
    /**
     * Copy of selectedIndex taken when the dialog opens, so Cancel can restore the choice that
     * taps in the list have already changed.
     */
    int previousIndex = 0;

    // reverses the characters of every chunk of the given size
    private static String reverseChunks(String input, int size) {
        String scrambled = "";
        // Worked example with size 2: "abcdefg" splits into "ab", "cd", "ef" and the short last
        // chunk "g", giving "badcfeg". An empty input skips the loop and returns an empty string.
        for (int i = 0; i < input.length(); i = i + size) {
            // The end index is capped at the input length, so the last chunk may be shorter than
            // size instead of running past the end.
            String chunk = input.substring(i, ((input.length() - i) < size ? input.length() : size + i));
            String scrambledChunk = "";
            for (int j = 0, l = chunk.length(); j < l; j++) {
                // Takes characters from the end of the chunk back to its start, one at a time, so
                // each chunk comes out reversed.
                scrambledChunk += chunk.substring(l - j - 1, l - j);
            }
            scrambled += scrambledChunk;
        }
        return scrambled;
    }


    /**
     * Undoes a layered encoding: the characters are reordered in chunks of 2 and then in chunks of
     * 7, the result is Base64-decoded, spaces are removed, and a second Base64 decode gives the
     * final text. The two passes must run in this order, since a chunk of 7 spans parts of several
     * chunks of 2.
     */
    private static String decodeString(String input) {
        String decoded = "";
        String normalized = reverseChunks(input, 2);
        normalized = reverseChunks(normalized, 7);
        // Base64.decode throws IllegalArgumentException on malformed input and this method does
        // not catch it; new String turns the bytes into text with the platform default charset.
        decoded = new String(Base64.decode(normalized, Base64.DEFAULT));
        // Any spaces in the first decoded text are removed before it is decoded a second time.
        decoded = decoded.replace(" ", "");
        decoded = new String(Base64.decode(decoded, Base64.DEFAULT));
        return decoded;
    }

    /**
     * The order here matters: the version check starts first, then the pager and tabs are built,
     * then preferences are read, and only then is the intent parsed. Parsing can call onNavigate,
     * which reads selectedNavi and deviceInfo, so both must already be set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // device info gathering
        try {
            // Example result: "Maker Model ( Android 9 , API 28 )", with the manufacturer and
            // model values in front.
            deviceInfo = Build.MANUFACTURER + " " + Build.MODEL + " ( Android " + Build.VERSION.RELEASE + " , API " + Build.VERSION.SDK_INT + " )";
            // getISO3Country throws MissingResourceException when the locale's country has no
            // three-letter code; the catch keeps whatever part of deviceInfo was already built.
            deviceInfo += "<br>dil : " + Locale.getDefault().getDisplayLanguage() + " , ülke : " + Locale.getDefault().getDisplayCountry() + " ( " + Locale.getDefault().getISO3Country() + " )";
        } catch (Exception e) {
            e.printStackTrace();
        }

        // check if app version is not outdated
        requestJson = new JSONObject();
        // Set before the task is made, so it keeps "VERS" and postRequest adds its User-Agent
        // header.
        requestType = "VERS";
        try {
            // ISL tells the server which request this is, and handleResponse reads the same key
            // back from the reply to recognise a version answer.
            requestJson.put("ISL", requestType);
            requestJson.put("platform", "android");
            requestJson.put("package", "com.zenvovio.easynavigation");
            requestJson.put("version", decodeString("GJCbmpmYiemxqQsemp1YgxiA"));
            // execute starts the POST on a background thread and returns at once, so the setup
            // below goes on while the check runs. The task copied requestType and requestJson when
            // it was constructed on this line.
            new ServerTask().execute(decodeString("GNSMUh0YMM3ZEbSbm1sYM5jByRGMlM2YU5nbYSlp5M1TzlhVzp0wBdXpk5jbmxWW0djIwYcgaHNH"), requestJson.toString());
        } catch (JSONException e) {
            // Only JSONException is caught here; an exception from decodeString is not.
            e.printStackTrace();
        }


        // Set up the action bar and its icon
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // getSupportActionBar returns null when the theme has no action bar, so these calls need a
        // theme that provides one.
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setLogo(R.mipmap.logo2);

        // Create an adapter that knows which fragment should be shown on each page
        viewPager = findViewById(R.id.viewpager);
        viewPager.setPagingEnabled(false);
        // The adapter supplies both the pages and, further down, the custom view for each tab.
        TabsAdapter adapter = new TabsAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(adapter);


        // Find the tab layout that shows the tabs
        tabLayout = findViewById(R.id.sliding_tabs);
        // setupWithViewPager creates one tab per adapter page and replaces any tabs set earlier,
        // so the custom views must be set after this call.
        tabLayout.setupWithViewPager(viewPager);
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).setCustomView(adapter.getTabView(i));
        }

        // Init SharedPreferences
        prefs = this.getSharedPreferences("settings", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // Init preferences
        selectedIndex = prefs.getInt("def_navi_ind", 24);
        selectedNavi = naviNames[selectedIndex];

        fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Made on every creation, but attached only when the intent branch below runs.
        final MapFragment fragment = new MapFragment();

        // The map fragment is added only when the launching intent carries a data string. A plain
        // launch leaves the container empty. An activity made anew after a rotation gets the
        // fragment back from its saved state, and the link is not reported again.
        intentData = getIntent().getDataString();
        if (intentData != null && savedInstanceState == null) {
            try {
                // Example: "geo:41.01,28.97" gives scheme "geo". Data with no colon leaves scheme
                // empty, so neither branch runs and the fragment gets empty values.
                int schemeLoc = intentData.indexOf(":");
                if (schemeLoc != -1)
                    scheme = intentData.substring(0, schemeLoc);

                // The comparison is exact and case-sensitive: "https", "HTTP" and other schemes
                // fall past both branches and reach the fragment with empty values.
                if (scheme.equals("http")) {
                    // Intents with the http scheme are reported under the name "zenvovio", which
                    // onNavigate also turns back into the full intent data.
                    scheme = "zenvovio";
                    // Splitting on both ? and & gives the part before the query plus one entry per
                    // parameter: data of the form path?q=41.01,28.97&t=Home gives the path,
                    // "q=41.01,28.97" and "t=Home".
                    String[] splits = intentData.split("[?&]");
                    int q_index, t_index;
                    boolean found = false;
                    ArrayList<String> coordinates = null;
                    for (int i = 0; i < splits.length; i++) {
                        // indexOf finds each key anywhere inside a part, not only at its start.
                        q_index = splits[i].indexOf("q=");
                        t_index = splits[i].indexOf("t=");
                        if (q_index != -1) { // geo lokasyon belirtiliyor demektir
                            latLon = splits[i].substring(q_index + 2);
                            coordinates = new ArrayList<String>();
                            // The pattern needs a decimal point in both numbers, 1 to 3 integer
                            // digits and 1 to 20 decimals, joined by a comma with no space:
                            // "41.01,28.97" and "-33.9,151.2" match, while "41,29" and "41.01,
                            // 28.97" do not.
                            Pattern p = Pattern.compile("-?[0-9]{1,3}(?:\\.[0-9]{1,20})[,]-?[0-9]{1,3}(?:\\.[0-9]{1,20})"); // (enlem),(boylam)
                            Matcher m = p.matcher(latLon);
                            // found and coordinates are reset for each q part, so when several q
                            // parts occur only the last one decides.
                            found = false;
                            while (m.find()) {
                                coordinates.add(m.group());
                                found = true;
                            }
                        }
                        if (t_index != -1) {
                            title = splits[i].substring(t_index + 2);
                            // Decoding and then encoding again gives a title in one consistent
                            // form whether or not the link had it encoded: "My%20Home" becomes "My
                            // Home" and then "My+Home". A malformed percent escape makes
                            // URLDecoder throw, which the outer catch handles.
                            title = URLDecoder.decode(title, "UTF-8");
                            title = URLEncoder.encode(title, "UTF-8");
                        }
                    }
                    if (found) {
                        // Only the first match is kept; q=41.01,28.97 sets latLon to
                        // "41.01,28.97".
                        latLon = coordinates.toArray(new String[0])[0];
                    } else { // verilen adresi haritadan göster
                        // With no coordinates, the "yok" markers are set, onNavigate reports the
                        // link and shows the no-coordinates dialog, and then title and latLon are
                        // replaced by resource strings for the map page, while geoUrl keeps the
                        // plain maps address.
                        geoUrl = "https://maps.google.com/maps";
                        title = "yok";
                        latLon = "yok";

                        // This runs during onCreate, before the fragment is added; onNavigate
                        // swaps the rewritten scheme for the full intentData in its report.
                        onNavigate(title, latLon, scheme);

                        title = getResources().getString(R.string.title);
                        latLon = getResources().getString(R.string.coordinate);
                    }
                } else if (scheme.equals("geo")) {
                    boolean found = false;
                    String[] splits = intentData.split("[?&]"); // ? ve & ile varilen isleri ayir
                    int q_index;
                    for (int i = 0; i < splits.length; i++) {
                        // Only the first q part is used, because of the break below.
                        q_index = splits[i].indexOf("q=");
                        if (q_index != -1) { // geo lokasyon belirtiliyor demektir
                            String split = splits[i].substring(q_index + 2);
                            split = URLDecoder.decode(split, "UTF-8");
                            // The query is decoded and encoded again before it goes into the
                            // search address, so a comma becomes "%2C". latLon stays empty on this
                            // path.
                            split = URLEncoder.encode(split, "UTF-8");
                            geoUrl = "https://www.google.com/maps?q=" + split;
                            found = true;
                            break;
                        }
                    }
                    if (!found) { // verilen gecgersiz bir URL[1] -> buna ragmen içinde geçerli koordinatlar olabilir
                        ArrayList<String> coordinates = new ArrayList<String>();

                        Pattern p = Pattern.compile("-?[0-9]{1,3}(?:\\.[0-9]{1,20})[,]-?[0-9]{1,3}(?:\\.[0-9]{1,20})"); // (enlem),(boylam)
                        // Here the pattern runs over the whole data string, so "geo:41.01,28.97"
                        // with no q part still gives latLon "41.01,28.97" and a search address
                        // built from it.
                        Matcher m = p.matcher(intentData);

                        found = false;
                        while (m.find()) {
                            coordinates.add(m.group());
                            found = true;
                        }
                        if (found) {
                            latLon = coordinates.toArray(new String[0])[0];
                            geoUrl = "https://maps.google.com/maps?q=" + latLon;
                        } else {// verilen adresi haritadan göster
                            // Unlike the http branch, the "yok" markers stay in title and latLon
                            // and reach the map page as they are.
                            geoUrl = "https://maps.google.com/maps";
                            title = "yok";
                            latLon = "yok";

                            onNavigate(title, latLon, scheme);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while parsing leaves the fields as far as they were set, and the
                // fragment is still added below.
                e.printStackTrace();
            }

            // getsource_local is true only for geo links; an http link counts as not local.
            boolean localSource = scheme.equals("geo");
            Bundle b = new Bundle();
            b.putString("title", title);
            b.putString("latlon", latLon);
            b.putString("geo_url", geoUrl);
            b.putString("scheme", scheme);
            b.putBoolean("getsource_local", localSource);
            fragment.setArguments(b);
            fragmentTransaction.add(R.id.fragment_container, fragment);
            // commit schedules the add to run after onCreate returns, not at once.
            fragmentTransaction.commit();
        }
    }

    // handles the storage permission result on Android M and above
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 1222 is the request code passed by the navigation dialog's OK handler; other codes are
        // ignored.
        switch (requestCode) {
            case 1222:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The outcome is read by checking the permission again, not from grantResults,
                    // and only a denied read permission shows the notice. The dialog's OK button
                    // only closes it.
                    if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_DENIED) {
                        new android.support.v7.app.AlertDialog.Builder(MainActivity.this)
                                .setTitle(getResources().getString(R.string.app_name))
                                .setMessage(getResources().getString(R.string.igo_permission_deny))
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setIcon(R.drawable.ic_info_outline)
                                .show();

                    }
                }
        }
    }


    @Override
    public void onSave(String title, String latLon, String geoUrl) {
        ((TabLayout) findViewById(R.id.sliding_tabs)).getTabAt(1).select();
        // The tag joins "android:switcher:", the pager's view id and the page position, the form
        // the support library's FragmentPagerAdapter gives its pages. findFragmentByTag returns
        // null if no page exists under that tag yet.
        SavedFragment page = (SavedFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":1");
        page.saveFavorite(title, latLon);
    }

    /**
     * Only title, latLon and geoUrl are forwarded. The map is always told the source is "saved"
     * and not local, whatever whichtab and getsource_local hold.
     */
    @Override
    public void showOnMap(String title, String latLon, String geoUrl, String whichtab, boolean getsource_local) {
        ((TabLayout) findViewById(R.id.sliding_tabs)).getTabAt(0).select();
        // Position 0 of the pager holds the map page.
        MapFragment page = (MapFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");
        page.showLocation(title, latLon, geoUrl, "saved", false);
    }

    /**
     * Runs in two stages: first it reports the request to the server with the current navigation
     * choice, then it launches the chosen app or shows a dialog. The report goes out before latLon
     * is checked, so even a "yok" request is reported. Callers must pass latLon either as "yok" or
     * as "lat,lon" text that contains a comma.
     */
    @Override
    public void onNavigate(String title, String latLon, String scheme) {
        // For links that came in through the intent, the report carries the full link text instead
        // of the short scheme name. If intentData is null the scheme becomes null, and
        // JSONObject.put then leaves the scheme key out.
        if (scheme.equals("geo") || scheme.equals("zenvovio"))
            scheme = intentData;

        // report the navigation request to the server
        requestJson = new JSONObject();
        // requestType and requestJson are replaced before new ServerTask(), so the task copies
        // this SQL request, while a VERS task already running keeps its own copy.
        requestType = "SQL";
        try {
            requestJson.put("ISL", requestType);
            requestJson.put("info", deviceInfo);
            requestJson.put("title", title);
            requestJson.put("latlon", latLon);
            requestJson.put("scheme", scheme);
            requestJson.put("navi", selectedNavi);
            new ServerTask().execute(decodeString("GNSMUh0YMM3ZEbSbm1sYM5jByRGMlM2YU5jbHRmR5esYTljeHBmR5emkGsNRjBERKNDN1TjQm9uQ9xT0"), requestJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String lat = null, lon = null;
        String navi = selectedNavi;

        if (!latLon.equals("yok")) {
            // Example: "41.01,28.97" gives lat "41.01" and lon "28.97". The text must contain a
            // comma, or reading temp[1] throws ArrayIndexOutOfBoundsException; any parts after a
            // second comma are ignored.
            String[] temp = latLon.split(",");

            lat = temp[0];
            lon = temp[1];
        } else {
            // navi "yok" matches the last case and shows the coordinates error instead of
            // launching anything.
            navi = "yok";
        }

        Intent sendIntent;
        // Each case label must match a naviNames entry exactly, trademark sign and spacing
        // included; a name with no matching case launches nothing. Most cases follow one pattern:
        // check that the package is installed, send an ACTION_VIEW with a coordinate URI
        // restricted to that package, or else show the install dialog.
        switch (navi) {
            case "Be-on-road\u2122":
                if (AppUtils.getInstance().isPackageInstalled(MainActivity.this, "cz.aponia.bor3")) {
                    // This URI form puts the longitude before the latitude: for 41.01,28.97 it
                    // reads coordinate|28.97|41.01|drive.
                    sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("com.sygic.aura://coordinate|" + lon + "|" + lat + "|drive"));
                    sendIntent.setPackage("cz.aponia.bor3");
                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // setPackage limits the intent to that one app; if it has no activity for this
                    // URI, startActivity throws ActivityNotFoundException.
                    startActivity(sendIntent);
                } else {
                    AppUtils.getInstance().showInstallDialog(MainActivity.this, "Be-on-road\u2122", "cz.aponia.bor3");
                }
                break;
            case "CoPilot\u2122":
                if (AppUtils.getInstance().isPackageInstalled(MainActivity.this, "com.alk.copilot.mapviewer")) {
                    // Latitude and longitude go in as separate query parameters, lat first and
                    // then long.
                    sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("copilotv9://mydestination?type=location&action=VIEW&lat=" + lat + "&long=" + lon));
                    sendIntent.setPackage("com.alk.copilot.mapviewer");
                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(sendIntent);
                } else {
                    AppUtils.getInstance().showInstallDialog(MainActivity.this, "CoPilot\u2122", "com.alk.copilot.mapviewer");
                }
                break;
            case "CoPilot Truck GPS\u2122":
                if (AppUtils.getInstance().isPackageInstalled(MainActivity.this, "com.alk.copilot.truck.gps")) {
                    sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("copilotv9://mydestination?type=location&action=VIEW&lat=" + lat + "&long=" + lon));
                    sendIntent.setPackage("com.alk.copilot.truck.gps");
                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(sendIntent);
                } else {
                    AppUtils.getInstance().showInstallDialog(MainActivity.this, "CoPilot Truck GPS\u2122", "com.alk.copilot.truck.gps");
                }
                break;
            case "Google Navigation\u2122":
                if (AppUtils.getInstance().isPackageInstalled(MainActivity.this, "com.google.android.apps.maps")) {
                    // The q parameter carries "lat,lon" as one value, for example q=41.01,28.97.
                    sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + lat + "," + lon));
                    sendIntent.setPackage("com.google.android.apps.maps");
                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(sendIntent);
                } else {
                    AppUtils.getInstance().showInstallDialog(MainActivity.this, "Google Navigation\u2122", "com.google.android.apps.maps");
                }
                break;
            case "HERE WeGo\u2122":
                if (AppUtils.getInstance().isPackageInstalled(MainActivity.this, "com.here.app.maps")) {
                    // A plain geo URI with the latitude first, such as geo:41.01,28.97, restricted
                    // to this app's package.
                    sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + lat + "," + lon));
                    sendIntent.setPackage("com.here.app.maps");
                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(sendIntent);

                } else {
                    AppUtils.getInstance().showInstallDialog(MainActivity.this, "HERE WeGo\u2122", "com.here.app.maps");
                }
                break;
            case "\u0130BB Yol Gösteren\u2122":
                if (AppUtils.getInstance().isPackageInstalled(MainActivity.this, "com.ibb.navi")) {
                    sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + lat + "," + lon));
                    sendIntent.setPackage("com.ibb.navi");
                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(sendIntent);

                } else {
                    AppUtils.getInstance().showInstallDialog(MainActivity.this, "\u0130BB Yol Gösteren\u2122", "com.ibb.navi");
                }
                break;
            case "iGO Avic\u2122":
                // installed is declared in this case and reused by the later cases, which share
                // the switch block's scope and only assign it.
                boolean installed = AppUtils.getInstance().isPackageInstalled(MainActivity.this, "jp.pioneer.mbg.avicsync");
                if (installed) {
                    // Instead of sending an intent, these cases write a POI line into a file
                    // inside the target app's data directory. The line is built from decoded
                    // pieces with the coordinates inserted three times: once as lat,lon, then
                    // latitude and longitude each on their own.
                    String poiName = decodeString("VJ4QUh1TiMjJtRSbVh5YSZ3VzdGMVN6Z0ZnVYW1lCTwYkYaMpBUx5dVc0gQT") + lat + "," + lon
                            + decodeString("SA3PkhgZ") + lat + decodeString("SA9PkEgZ") + lon
                            + decodeString("GZCOkNUZmTDhIeOdUVwShtHlIbmNENvZ2RnVXUlpCMwYkpiMyRVkVdkdHgmSXRCO4Okh4ZAg");
                    // getAppDataDir returns an empty string when the package is not found, which
                    // would leave only the decoded suffix as the path. This case and two later
                    // ones use a shorter suffix than the remaining POI cases.
                    String path = getAppDataDir("jp.pioneer.mbg.avicsync") + decodeString("VpGdDJ1ThVnZISsdkdmYYJmtyVWEjN2Y0pjMyRmMRd3YzlaUXJWF5b20ThjeGxWe5MVM3TMbnlyVrMjJ3YlZAgPS");
                    // savePoi catches its own errors, so a failed write still goes on to the toast
                    // and the relaunch below.
                    savePoi(path, poiName);
                    Toast.makeText(this, lat + "," + lon, Toast.LENGTH_LONG).show();
                    ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                    // The target's background process is stopped after the file is written and
                    // before the app is launched. killBackgroundProcesses needs the
                    // KILL_BACKGROUND_PROCESSES permission and does not stop a process that is in
                    // the foreground.
                    am.killBackgroundProcesses("jp.pioneer.mbg.avicsync");
                    // getLaunchIntentForPackage returns null when the app has no launcher
                    // activity, and then nothing is started.
                    Intent sendIntent2 = getApplicationContext().getPackageManager().getLaunchIntentForPackage("jp.pioneer.mbg.avicsync");
                    if (sendIntent2 != null) {
                        sendIntent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getApplicationContext().startActivity(sendIntent2);
                    }
                } else {
                    AppUtils.getInstance().showInstallDialog(MainActivity.this, "iGO Avic\u2122", "jp.pioneer.mbg.avicsync");
                }
                break;

            case "iGO Gift\u2122 (v9.18.x)":
                // Same steps as the first POI case, with this package and the longer file suffix.
                installed = AppUtils.getInstance().isPackageInstalled(MainActivity.this, "com.nng.igoprimoisr2013march24.javaclient");
                if (installed) {
                    String poiName = decodeString("VJ4QUh1TiMjJtRSbVh5YSZ3VzdGMVN6Z0ZnVYW1lCTwYkYaMpBUx5dVc0gQT") + lat + "," + lon
                            + decodeString("SA3PkhgZ") + lat + decodeString("SA9PkEgZ") + lon
                            + decodeString("GZCOkNUZmTDhIeOdUVwShtHlIbmNENvZ2RnVXUlpCMwYkpiMyRVkVdkdHgmSXRCO4Okh4ZAg");
                    String path = getAppDataDir("com.nng.igoprimoisr2013march24.javaclient") + decodeString("VpGdDJ1ThVnZISsdkdmYYJmtyVWEjN2Y0pjMyRmMRd3YzlaUXJWF5b20ThjeGxWe5MVM3TjenlyV5MUM3TThnlyVWMjM3YlZMbAgPSJr");
                    savePoi(path, poiName);
                    Toast.makeText(this, lat + "," + lon, Toast.LENGTH_LONG).show();
                    ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                    am.killBackgroundProcesses("com.nng.igoprimoisr2013march24.javaclient");
                    Intent sendIntent2 = getApplicationContext().getPackageManager().getLaunchIntentForPackage("com.nng.igoprimoisr2013march24.javaclient");
                    if (sendIntent2 != null) {
                        sendIntent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getApplicationContext().startActivity(sendIntent2);
                    }
                } else {
                    AppUtils.getInstance().showInstallDialog(MainActivity.this, "iGO Gift\u2122 (v9.18.x)", "com.nng.igoprimoisr2013march24.javaclient");
                }
                break;
            case "iGO Nextgen Ba\u015Farsoft\u2122 (v9.18.x)":
                installed = AppUtils.getInstance().isPackageInstalled(MainActivity.this, "com.basarsoft.igonextgen.javaclient");
                if (installed) {
                    String poiName = decodeString("VJ4QUh1TiMjJtRSbVh5YSZ3VzdGMVN6Z0ZnVYW1lCTwYkYaMpBUx5dVc0gQT") + lat + "," + lon
                            + decodeString("SA3PkhgZ") + lat + decodeString("SA9PkEgZ") + lon
                            + decodeString("GZCOkNUZmTDhIeOdUVwShtHlIbmNENvZ2RnVXUlpCMwYkpiMyRVkVdkdHgmSXRCO4Okh4ZAg");
                    String path = getAppDataDir("com.basarsoft.igonextgen.javaclient") + decodeString("VpGdDJ1ThVnZISsdkdmYYJmtyVWEjN2Y0pjMyRmMRd3YzlaUXJWF5b20ThjeGxWe5MVM3TjenlyV5MUM3TThnlyVWMjM3YlZMbAgPSJr");
                    savePoi(path, poiName);
                    Toast.makeText(this, lat + "," + lon, Toast.LENGTH_LONG).show();
                    ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                    am.killBackgroundProcesses("com.basarsoft.igonextgen.javaclient");
                    Intent sendIntent2 = getApplicationContext().getPackageManager().getLaunchIntentForPackage("com.basarsoft.igonextgen.javaclient");
                    if (sendIntent2 != null) {
                        sendIntent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getApplicationContext().startActivity(sendIntent2);
                    }
                } else {
                    AppUtils.getInstance().showInstallDialog(MainActivity.this, "iGO Nextgen Ba\u015Farsoft\u2122 (v9.18.x)", "com.basarsoft.igonextgen.javaclient");
                }
                break;
            case "iGO Nextgen Israel\u2122 (v9.18.x)":
                installed = AppUtils.getInstance().isPackageInstalled(MainActivity.this, "com.nng.igoprimoisrael.javaclient");
                if (installed) {
                    String poiName = decodeString("VJ4QUh1TiMjJtRSbVh5YSZ3VzdGMVN6Z0ZnVYW1lCTwYkYaMpBUx5dVc0gQT") + lat + "," + lon
                            + decodeString("SA3PkhgZ") + lat + decodeString("SA9PkEgZ") + lon
                            + decodeString("GZCOkNUZmTDhIeOdUVwShtHlIbmNENvZ2RnVXUlpCMwYkpiMyRVkVdkdHgmSXRCO4Okh4ZAg");
                    String path = getAppDataDir("com.nng.igoprimoisrael.javaclient") + decodeString("VpGdDJ1ThVnZISsdkdmYYJmtyVWEjN2Y0pjMyRmMRd3YzlaUXJWF5b20ThjeGxWe5MVM3TjenlyV5MUM3TThnlyVWMjM3YlZMbAgPSJr");
                    savePoi(path, poiName);
                    Toast.makeText(this, lat + "," + lon, Toast.LENGTH_LONG).show();
                    ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                    am.killBackgroundProcesses("com.nng.igoprimoisrael.javaclient");
                    Intent sendIntent2 = getApplicationContext().getPackageManager().getLaunchIntentForPackage("com.nng.igoprimoisrael.javaclient");
                    if (sendIntent2 != null) {
                        sendIntent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getApplicationContext().startActivity(sendIntent2);
                    }
                } else {
                    AppUtils.getInstance().showInstallDialog(MainActivity.this, "iGO Nextgen Israel\u2122 (v9.18.x)", "com.nng.igoprimoisrael.javaclient");
                }
                break;
            case "iGO Nextgen Palestine\u2122 (v9.18.x)":
                installed = AppUtils.getInstance().isPackageInstalled(MainActivity.this, "com.nng.igo.primong.palestine");
                if (installed) {
                    String poiName = decodeString("VJ4QUh1TiMjJtRSbVh5YSZ3VzdGMVN6Z0ZnVYW1lCTwYkYaMpBUx5dVc0gQT") + lat + "," + lon
                            + decodeString("SA3PkhgZ") + lat + decodeString("SA9PkEgZ") + lon
                            + decodeString("GZCOkNUZmTDhIeOdUVwShtHlIbmNENvZ2RnVXUlpCMwYkpiMyRVkVdkdHgmSXRCO4Okh4ZAg");
                    String path = getAppDataDir("com.nng.igo.primong.palestine") + decodeString("VpGdDJ1ThVnZISsdkdmYYJmtyVWEjN2Y0pjMyRmMRd3YzlaUXJWF5b20ThjeGxWe5MVM3TjenlyV5MUM3TThnlyVWMjM3YlZMbAgPSJr");
                    savePoi(path, poiName);
                    Toast.makeText(this, lat + "," + lon, Toast.LENGTH_LONG).show();
                    ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                    am.killBackgroundProcesses("com.nng.igo.primong.palestine");
                    Intent sendIntent2 = getApplicationContext().getPackageManager().getLaunchIntentForPackage("com.nng.igo.primong.palestine");
                    if (sendIntent2 != null) {
                        sendIntent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getApplicationContext().startActivity(sendIntent2);
                    }
                } else {
                    AppUtils.getInstance().showInstallDialog(MainActivity.this, "iGO Nextgen Palestine\u2122 (v9.18.x)", "com.nng.igo.primong.palestine");
                }
                break;
            case "iGO Primo Ba\u015Farsoft\u2122 (v9.6.x)":
                // Same steps as the first POI case, with this package and the shorter file suffix.
                installed = AppUtils.getInstance().isPackageInstalled(MainActivity.this, "com.basarsoft.igo.javaclient");
                if (installed) {
                    String poiName = decodeString("VJ4QUh1TiMjJtRSbVh5YSZ3VzdGMVN6Z0ZnVYW1lCTwYkYaMpBUx5dVc0gQT") + lat + "," + lon
                            + decodeString("SA3PkhgZ") + lat + decodeString("SA9PkEgZ") + lon
                            + decodeString("GZCOkNUZmTDhIeOdUVwShtHlIbmNENvZ2RnVXUlpCMwYkpiMyRVkVdkdHgmSXRCO4Okh4ZAg");
                    String path = getAppDataDir("com.basarsoft.igo.javaclient") + decodeString("VpGdDJ1ThVnZISsdkdmYYJmtyVWEjN2Y0pjMyRmMRd3YzlaUXJWF5b20ThjeGxWe5MVM3TMbnlyVrMjJ3YlZAgPS");
                    savePoi(path, poiName);
                    Toast.makeText(this, lat + "," + lon, Toast.LENGTH_LONG).show();
                    ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                    am.killBackgroundProcesses("com.basarsoft.igo.javaclient");
                    Intent sendIntent2 = getApplicationContext().getPackageManager().getLaunchIntentForPackage("com.basarsoft.igo.javaclient");
                    if (sendIntent2 != null) {
                        sendIntent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getApplicationContext().startActivity(sendIntent2);
                    }
                } else {
                    AppUtils.getInstance().showInstallDialog(MainActivity.this, "iGO Primo Ba\u015Farsoft\u2122 (v9.6.x)", "com.basarsoft.igo.javaclient");
                }
                break;
            case "iGO Primo Israel\u2122 (v9.6.x)":
                installed = AppUtils.getInstance().isPackageInstalled(MainActivity.this, "com.nng.igoprimoisr.javaclient");
                if (installed) {
                    String poiName = decodeString("VJ4QUh1TiMjJtRSbVh5YSZ3VzdGMVN6Z0ZnVYW1lCTwYkYaMpBUx5dVc0gQT") + lat + "," + lon
                            + decodeString("SA3PkhgZ") + lat + decodeString("SA9PkEgZ") + lon
                            + decodeString("GZCOkNUZmTDhIeOdUVwShtHlIbmNENvZ2RnVXUlpCMwYkpiMyRVkVdkdHgmSXRCO4Okh4ZAg");
                    String path = getAppDataDir("com.nng.igoprimoisr.javaclient") + decodeString("VpGdDJ1ThVnZISsdkdmYYJmtyVWEjN2Y0pjMyRmMRd3YzlaUXJWF5b20ThjeGxWe5MVM3TMbnlyVrMjJ3YlZAgPS");
                    savePoi(path, poiName);
                    Toast.makeText(this, lat + "," + lon, Toast.LENGTH_LONG).show();
                    ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                    am.killBackgroundProcesses("com.nng.igoprimoisr.javaclient");
                    Intent sendIntent2 = getApplicationContext().getPackageManager().getLaunchIntentForPackage("com.nng.igoprimoisr.javaclient");
                    if (sendIntent2 != null) {
                        sendIntent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getApplicationContext().startActivity(sendIntent2);
                    }
                } else {
                    AppUtils.getInstance().showInstallDialog(MainActivity.this, "iGO Primo Israel\u2122 (v9.6.x)", "com.nng.igoprimoisr.javaclient");
                }
                break;
            case "iGO World\u2122":
                installed = AppUtils.getInstance().isPackageInstalled(MainActivity.this, "com.nng.igo.primong.igoworld");
                if (installed) {
                    String poiName = decodeString("VJ4QUh1TiMjJtRSbVh5YSZ3VzdGMVN6Z0ZnVYW1lCTwYkYaMpBUx5dVc0gQT") + lat + "," + lon
                            + decodeString("SA3PkhgZ") + lat + decodeString("SA9PkEgZ") + lon
                            + decodeString("GZCOkNUZmTDhIeOdUVwShtHlIbmNENvZ2RnVXUlpCMwYkpiMyRVkVdkdHgmSXRCO4Okh4ZAg");
                    String path = getAppDataDir("com.nng.igo.primong.igoworld") + decodeString("VpGdDJ1ThVnZISsdkdmYYJmtyVWEjN2Y0pjMyRmMRd3YzlaUXJWF5b20ThjeGxWe5MVM3TjenlyV5MUM3TThnlyVWMjM3YlZMbAgPSJr");
                    savePoi(path, poiName);
                    Toast.makeText(this, lat + "," + lon, Toast.LENGTH_LONG).show();
                    ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                    am.killBackgroundProcesses("com.nng.igo.primong.igoworld");
                    Intent sendIntent2 = getApplicationContext().getPackageManager().getLaunchIntentForPackage("com.nng.igo.primong.igoworld");
                    if (sendIntent2 != null) {
                        sendIntent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getApplicationContext().startActivity(sendIntent2);
                    }
                } else {
                    AppUtils.getInstance().showInstallDialog(MainActivity.this, "iGO World\u2122", "com.nng.igo.primong.igoworld");
                }
                break;
            case "Karta GPS\u2122":
                if (AppUtils.getInstance().isPackageInstalled(MainActivity.this, "com.kartatech.karta.gps")) {
                    sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + lat + "," + lon));
                    sendIntent.setPackage("com.kartatech.karta.gps");
                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(sendIntent);

                } else {
                    AppUtils.getInstance().showInstallDialog(MainActivity.this, "Karta GPS\u2122", "com.kartatech.karta.gps");
                }
                break;
            case "Magic Earth\u2122":
                if (AppUtils.getInstance().isPackageInstalled(MainActivity.this, "com.generalmagic.magicearth")) {
                    sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + lat + "," + lon));
                    sendIntent.setPackage("com.generalmagic.magicearth");
                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(sendIntent);
                } else {
                    AppUtils.getInstance().showInstallDialog(MainActivity.this, "Magic Earth\u2122", "com.generalmagic.magicearth");
                }
                break;
            case "MapFactor\u2122":
                if (AppUtils.getInstance().isPackageInstalled(MainActivity.this, "com.mapfactor.navigator")) {
                    sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + lat + "," + lon));
                    sendIntent.setPackage("com.mapfactor.navigator");
                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(sendIntent);
                } else {
                    AppUtils.getInstance().showInstallDialog(MainActivity.this, "MapFactor\u2122", "com.mapfactor.navigator");
                }
                break;
            case "Maps.Me\u2122":
                if (AppUtils.getInstance().isPackageInstalled(MainActivity.this, "com.mapswithme.maps.pro")) {
                    sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + lat + "," + lon));
                    sendIntent.setPackage("com.mapswithme.maps.pro");
                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(sendIntent);
                } else {
                    AppUtils.getInstance().showInstallDialog(MainActivity.this, "Maps.Me\u2122", "com.mapswithme.maps.pro");
                }
                break;
            case "Mapy.cz\u2122":
                if (AppUtils.getInstance().isPackageInstalled(MainActivity.this, "cz.seznam.mapy")) {
                    sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + lat + "," + lon));
                    sendIntent.setPackage("cz.seznam.mapy");
                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(sendIntent);
                } else {
                    AppUtils.getInstance().showInstallDialog(MainActivity.this, "Mapy.cz\u2122", "cz.seznam.mapy");
                }
                break;
            case "Navitel\u2122":
                if (AppUtils.getInstance().isPackageInstalled(MainActivity.this, "com.navitel")) {
                    sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + lat + "," + lon));
                    sendIntent.setPackage("com.navitel");
                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(sendIntent);
                } else {
                    AppUtils.getInstance().showInstallDialog(MainActivity.this, "Navitel\u2122", "com.navitel");
                }
                break;
            case "Navmii (Navfree)\u2122":
                if (AppUtils.getInstance().isPackageInstalled(MainActivity.this, "com.navfree.android.OSM.ALL")) {
                    sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + lat + "," + lon));
                    sendIntent.setPackage("com.navfree.android.OSM.ALL");
                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(sendIntent);
                } else {
                    AppUtils.getInstance().showInstallDialog(MainActivity.this, "Navmii (Navfree)\u2122", "com.navfree.android.OSM.ALL");
                }
                break;
            case "Offline Maps & Navigation\u2122":
                if (AppUtils.getInstance().isPackageInstalled(MainActivity.this, "com.navigation.offlinemaps.gps")) {
                    // Uses the navigation URI with q=lat,lon, but limited to this app's package.
                    sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + lat + "," + lon));
                    sendIntent.setPackage("com.navigation.offlinemaps.gps");
                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(sendIntent);
                } else {
                    AppUtils.getInstance().showInstallDialog(MainActivity.this, "Offline Maps & Navigation\u2122", "com.navigation.offlinemaps.gps");
                }
                break;
            case "OsmAnd\u2122":
                if (AppUtils.getInstance().isPackageInstalled(MainActivity.this, "net.osmand")) {
                    sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + lat + "," + lon));
                    sendIntent.setPackage("net.osmand");
                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(sendIntent);
                } else {
                    AppUtils.getInstance().showInstallDialog(MainActivity.this, "OsmAnd\u2122", "net.osmand");
                }
                break;
            case "OsmAnd+(paid)\u2122":
                if (AppUtils.getInstance().isPackageInstalled(MainActivity.this, "net.osmand.plus")) {
                    sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + lat + "," + lon));
                    sendIntent.setPackage("net.osmand.plus");
                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(sendIntent);
                } else {
                    AppUtils.getInstance().showInstallDialog(MainActivity.this, "OsmAnd+(paid)\u2122", "net.osmand.plus");
                }
                break;
            case "Sygic\u2122":
                if (AppUtils.getInstance().isPackageInstalled(MainActivity.this, "com.sygic.aura")) {
                    sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("com.sygic.aura://coordinate|" + lon + "|" + lat + "|drive"));
                    sendIntent.setPackage("com.sygic.aura");
                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(sendIntent);

                } else {
                    AppUtils.getInstance().showInstallDialog(MainActivity.this, "Sygic\u2122", "com.sygic.aura");
                }
                break;
            case "Sygic\u2122 (walking mode)":
                if (AppUtils.getInstance().isPackageInstalled(MainActivity.this, "com.sygic.aura")) {
                    // Same package as the entry before it, but the URI ends in walk instead of
                    // drive; the install prompt shows the earlier entry's name.
                    sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("com.sygic.aura://coordinate|" + lon + "|" + lat + "|walk"));
                    sendIntent.setPackage("com.sygic.aura");
                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(sendIntent);
                } else {
                    AppUtils.getInstance().showInstallDialog(MainActivity.this, "Sygic\u2122", "com.sygic.aura");
                }
                break;
            case "Sygic Car Navigation\u2122":
                if (AppUtils.getInstance().isPackageInstalled(MainActivity.this, "com.sygic.incar")) {
                    // This case and the ones after it build the same coordinate URI, longitude
                    // first, but each sends it to a different package.
                    sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("com.sygic.aura://coordinate|" + lon + "|" + lat + "|drive"));
                    sendIntent.setPackage("com.sygic.incar");
                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(sendIntent);
                } else {
                    AppUtils.getInstance().showInstallDialog(MainActivity.this, "Sygic Car Navigation\u2122", "com.sygic.incar");
                }
                break;
            case "Sygic Professional\u2122":
                // The condition is the reverse of the other cases, with the branches swapped to
                // match, so the result is the same.
                if (!AppUtils.getInstance().isPackageInstalled(MainActivity.this, "com.sygic.fleet")) {
                    AppUtils.getInstance().showInstallDialog(MainActivity.this, "Sygic Professional\u2122", "com.sygic.fleet");
                } else {
                    sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("com.sygic.aura://coordinate|" + lon + "|" + lat + "|drive"));
                    sendIntent.setPackage("com.sygic.fleet");
                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(sendIntent);
                }
                break;
            case "Sygic Truck\u2122":
                if (AppUtils.getInstance().isPackageInstalled(MainActivity.this, "com.sygic.truck")) {
                    sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("com.sygic.aura://coordinate|" + lon + "|" + lat + "|drive"));
                    sendIntent.setPackage("com.sygic.truck");
                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(sendIntent);
                } else {
                    AppUtils.getInstance().showInstallDialog(MainActivity.this, "Sygic Truck\u2122", "com.sygic.truck");
                }
                break;
            case "Sygic Voucher Edition\u2122":
                if (AppUtils.getInstance().isPackageInstalled(MainActivity.this, "com.sygic.aura_voucher")) {
                    sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("com.sygic.aura://coordinate|" + lon + "|" + lat + "|drive"));
                    sendIntent.setPackage("com.sygic.aura_voucher");
                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(sendIntent);
                } else {
                    AppUtils.getInstance().showInstallDialog(MainActivity.this, "Sygic Voucher Edition\u2122", "com.sygic.aura_voucher");
                }
                break;
            case "TomTom GO Mobile\u2122":
                if (AppUtils.getInstance().isPackageInstalled(MainActivity.this, "com.tomtom.gplay.navapp")) {
                    // The comma between latitude and longitude is written already percent-encoded
                    // as %2C, inside an ll parameter.
                    sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:///?ll=" + lat + "%2C" + lon + "&title=TomTom"));
                    sendIntent.setPackage("com.tomtom.gplay.navapp");
                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(sendIntent);
                } else {
                    AppUtils.getInstance().showInstallDialog(MainActivity.this, "TomTom GO Mobile\u2122", "com.tomtom.gplay.navapp");
                }
                break;
            case "TomTom MyDrive\u2122":
                if (AppUtils.getInstance().isPackageInstalled(MainActivity.this, "com.tomtom.mydrive.eu")) {
                    sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + lat + "," + lon));
                    sendIntent.setPackage("com.tomtom.mydrive.eu");
                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(sendIntent);
                } else {
                    AppUtils.getInstance().showInstallDialog(MainActivity.this, "TomTom MyDrive\u2122", "com.tomtom.mydrive.eu");
                }
                break;
            case "TomTom Navigation\u2122":
                if (AppUtils.getInstance().isPackageInstalled(MainActivity.this, "com.tomtom.gplay.navapp.nds")) {
                    sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:///?ll=" + lat + "%2C" + lon + "&title=TomTom"));
                    sendIntent.setPackage("com.tomtom.gplay.navapp.nds");
                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(sendIntent);
                } else {
                    AppUtils.getInstance().showInstallDialog(MainActivity.this, "TomTom Navigation\u2122", "com.tomtom.gplay.navapp.nds");
                }
                break;
            case "Waze\u2122":
                if (AppUtils.getInstance().isPackageInstalled(MainActivity.this, "com.waze")) {
                    String url = "waze://?ll=" + lat + "," + lon + "&navigate=yes";
                    // No package is set and no NEW_TASK flag is added, so the system sends the URI
                    // to any app that handles it; the installed check only decides whether the
                    // install dialog is shown instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } else {
                    AppUtils.getInstance().showInstallDialog(MainActivity.this, "Waze\u2122", "com.waze");
                }
                break;
            case "Yandex\u2122":
                if (AppUtils.getInstance().isPackageInstalled(MainActivity.this, "ru.yandex.yandexnavi")) {

                    // A custom action is used instead of a URI; queryIntentActivities checks
                    // whether the installed app has an activity for it.
                    sendIntent = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
                    sendIntent.setPackage("ru.yandex.yandexnavi");
                    PackageManager manager = getPackageManager();
                    List<ResolveInfo> infos = manager.queryIntentActivities(sendIntent, 0);

                    // If no activity answers the action, the store page for the package is opened
                    // instead.
                    if (infos == null || infos.size() == 0) {
                        sendIntent = new Intent(Intent.ACTION_VIEW);
                        sendIntent.setData(Uri.parse("market://details?id=ru.yandex.yandexnavi"));
                    } else {
                        // The coordinates go in as String extras, not as numbers.
                        sendIntent.putExtra("lat_to", lat);
                        sendIntent.putExtra("lon_to", lon);
                    }
                    startActivity(sendIntent);
                } else {
                    AppUtils.getInstance().showInstallDialog(MainActivity.this, "Yandex\u2122", "ru.yandex.yandexnavi");
                }
                break;
            case "yok":
                showCoordinatesError();
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true; unknown ids go to the superclass.
        int id = item.getItemId();

        switch (id) {
            case R.id.menu_setup_default_navigation:

                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.menu_setup_default_navigation));
                builder.setIcon(R.drawable.ic_info_outline);
                // Not cancelable, so the dialog closes only through OK or Cancel and one of the
                // two handlers always runs.
                builder.setCancelable(false);

                previousIndex = selectedIndex;

                // Taps update selectedIndex and selectedNavi at once; nothing is stored until OK.
                builder.setSingleChoiceItems(naviNames, selectedIndex, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // selected item
                        selectedIndex = which;
                        selectedNavi = naviNames[which];
                    }
                });

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Save selected navi index
                        prefsEditor.putInt("def_navi_ind", selectedIndex);
                        // commit writes synchronously, and the value is read back on the next
                        // onCreate.
                        prefsEditor.commit();
                        Toast.makeText(getApplicationContext(), selectedNavi + "\n" + getString(R.string.selected), Toast.LENGTH_LONG).show();

                        // check if there isn't a read/write permission and ask it
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && selectedNavi.contains("iGO")) {
                            // The request is made only when both read and write are missing, and
                            // it asks for read alone with code 1222, the code
                            // onRequestPermissionsResult checks.
                            if (android.support.v4.app.ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                                    android.support.v4.app.ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                android.support.v4.app.ActivityCompat.requestPermissions(MainActivity.this,
                                        new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                                        1222);
                            }
                        }
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel button click
                        selectedIndex = previousIndex;
                        // Restores both fields from the index saved when the dialog opened,
                        // undoing any taps.
                        selectedNavi = naviNames[previousIndex];
                    }
                });


                final android.support.v7.app.AlertDialog dialog = builder.create();
                dialog.show();

                return true;
            case R.id.menu_rate_app:
                // The market URI opens the store page; startActivity throws
                // ActivityNotFoundException if no app handles market links.
                Uri uri = Uri.parse("market://details?id=com.zenvovio.easynavigation");
                Intent rateApp = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(rateApp);
                return true;
            case R.id.menu_map_search_settings:
                ((TabLayout) findViewById(R.id.sliding_tabs)).getTabAt(0).select();
                MapFragment page = (MapFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");
                // Empty title, coordinates and address are passed with the mode "search_settings".
                page.showLocation("", "", "", "search_settings", false);
                return true;
            case R.id.menu_contact_developer:
                Intent myIntent = new Intent(android.content.Intent.ACTION_SEND);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // An email item type on ACTION_SEND, wrapped in a chooser below so the user picks
                // the app; recipient, subject and body come from the extras.
                myIntent.setType("vnd.android.cursor.item/email");
                myIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@developer.example"});
                myIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.about_easy_navigation));
                myIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.my_email_content));
                startActivity(Intent.createChooser(myIntent, getResources().getString(R.string.send_mail_using)));
                return true;
            case R.id.menu_about:
                final android.support.v7.app.AlertDialog.Builder builder2 = new android.support.v7.app.AlertDialog.Builder(this);
                builder2.setTitle(getResources().getString(R.string.app_name));
                // The message joins a string resource with fixed contact lines separated by blank
                // lines.
                builder2.setMessage(getResources().getString(R.string.about_string) + "\r\n\r\nhttp://www.developer.example" + "\r\n\r\nemail : support@developer.example");
                builder2.setIcon(R.drawable.ic_info_outline);
                builder2.setCancelable(false);
                builder2.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                final android.support.v7.app.AlertDialog dialog2 = builder2.create();
                dialog2.show();

                return true;

            case R.id.menu_how_to_use:

                int duration = Toast.LENGTH_SHORT;

                // Shows only the item's own title as a short toast.
                Toast toast = Toast.makeText(getApplicationContext(), item.getTitle(), duration);
                toast.show();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // puts the entry at the top of the POI file, creating the file if needed
    private void savePoi(String path, String poiName) {
        // Keeps every line of an existing file after the new entry: the old first line is replaced
        // when its first |-separated field is "@Favourites" or "0", and kept otherwise.
        try {
            File file = new File(path);
            if (file.isFile()) {
                // The UTF-16 reader uses the byte-order mark to choose the byte order and assumes
                // big-endian when there is none.
                BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-16"));
                // readLine returns null for an empty file and the split below then throws; the
                // outer catch prints it and the file is left as it was.
                String head = br.readLine();
                String header[] = head.split("\\|");
                String list = "";
                // Example: a first line "@Favourites|x" is dropped, so the file becomes the new
                // entry followed by the old second and later lines; a first line "A|b" is kept
                // just below the new entry.
                if (header[0].equals("@Favourites") || header[0].equals("0")) {
                    list += poiName + "\r\n";
                } else {
                    list += poiName + "\r\n" + head + "\r\n";
                }

                String line = null;
                while ((line = br.readLine()) != null) {
                    // Lines are joined again with CRLF, whatever ending they had before.
                    list += line + "\r\n";
                }
                // The whole old content is already in list before this FileOutputStream truncates
                // the file, so the write must stay after the read loop.
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-16LE"));
                // The written U+FEFF in little-endian order lets the UTF-16 reader above choose
                // the right byte order on the next call.
                bw.write("\uFEFF");
                bw.write(list);
                bw.close();
                br.close();
            } else {
                // createNewFile needs the parent directory to exist; the new file holds the entry
                // and a second line "@My POI".
                file.createNewFile();
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-16LE"));
                bw.write("\uFEFF");
                bw.write(poiName + "\r\n" + "@My POI" + "\r\n");
                bw.close();
            }
        } catch (Exception ce) {
            ce.printStackTrace();
        }
    }

    /**
     * Reads the data directory path from the package's ApplicationInfo, or returns an empty string
     * when the package is not installed.
     */
    public String getAppDataDir(String packageName) {
        String path = "";
        try {
            ApplicationInfo info = getPackageManager().getPackageInfo(packageName, 0).applicationInfo;
            path = info.dataDir;
        } catch (PackageManager.NameNotFoundException ne) {
        }
        return path;
    }

    /**
     * Runs one POST per execute call: params[0] is the URL and params[1] the JSON body. The
     * response is delivered to handleResponse on the main thread.
     */
    private class ServerTask extends AsyncTask<String, String, String> {
        /**
         * Field initializers run when new ServerTask() is evaluated, on the calling thread, so the
         * task keeps the request fields as they are at that moment.
         */
        private final String type = requestType;
        private final JSONObject json = requestJson;

        @Override
        protected String doInBackground(String... params) {
            return postRequest(params);
        }

        @Override
        protected void onPostExecute(String s) {
            // onPostExecute runs on the main thread, so handleResponse may show dialogs and change
            // the activity's fields.
            handleResponse(s);
        }

        // posts the JSON body to the given URL and returns the response text, or "" on failure
        protected String postRequest(String... params) {
            HttpURLConnection connection = null;
            String data = "";
            try {
                URL url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(3000);
                // Three seconds for connecting and three for each read; a timeout lands in the
                // catch and the text read so far is returned.
                connection.setReadTimeout(3000);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("content-type", "application/json; charset=utf-8");
                // for appVersion request
                if (type.equals("VERS"))
                    connection.setRequestProperty("User-Agent", decodeString("k5jeWpjTiMWpGOWaG11ZhBWlXO2JG1sT3hHVzbGMWawWFpZWXVGFGMjJUgOX"));

                // setDoOutput must come before getOutputStream; the body is the JSON text as UTF-8
                // bytes.
                connection.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.write(params[1].getBytes("UTF-8"));
                wr.flush();
                wr.close();
                // getInputStream throws for error status codes, so a 4xx or 5xx reply gives an
                // empty result.
                InputStream in = connection.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(in, "UTF-8");
                // Reads one char at a time and appends it; if reading fails partway, the text read
                // up to then is returned.
                int inputStreamData = inputStreamReader.read();
                while (inputStreamData != -1) {
                    char current = (char) inputStreamData;
                    inputStreamData = inputStreamReader.read();
                    data += current;
                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
            return data;
        }

        /**
         * Handles three outcomes: empty on the second try shows a failure dialog whose OK finishes
         * the activity; empty on the first try resends to a second address and sets retrying; any
         * text resets retrying and is parsed as JSON. Example: a version check that times out
         * twice ends in the finish dialog, while a resend that succeeds puts retrying back to
         * false.
         */
        protected void handleResponse(String response) {
            // AsyncTask's own onPostExecute does nothing, so this call only keeps the superclass
            // chain.
            super.onPostExecute(response);

            if (response.equals("") && retrying) {
                new android.support.v7.app.AlertDialog.Builder(MainActivity.this)
                        .setTitle(getResources().getString(R.string.app_name))
                        .setMessage(getResources().getString(R.string.server_failed))
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setIcon(R.drawable.ic_info_outline)
                        .show();
            } else if (response.equals("") && !retrying) { // retry the request
                // The retry goes to a second URL chosen by this task's own type, and is made with
                // this task's type and body. For any other type nothing is resent, but retrying is
                // still set.
                requestType = type;
                requestJson = json;
                // The second address is chosen by this task's own type; a type other than SQL or
                // VERS resends nothing.
                if (requestType.equals("SQL"))
                    new ServerTask().execute(decodeString("GNSMUh1YMM3ZEbxdkcsWapHNtblljIqYzVmUzUmMwd2WE1kSzhmM0dlcEEkRmhWU5e1M1ThSXdDN9VEE"), requestJson.toString());
                else if (requestType.equals("VERS"))
                    new ServerTask().execute(decodeString("GNSMUh1YMM3ZEbxdkcsWapHNtblljIqYzVnUtVmRwd2YmxjMDl01NdmpEpaWTJUO5dVc6YjQm9uQ9xT0"), requestJson.toString());
                // Set after the resend starts; the resend's result is also delivered on the main
                // thread, so it cannot arrive before this line runs.
                retrying = true;
            }

            // The reply must hold ISL, and a version reply also status; getString throws
            // JSONException when either is missing, which is caught below and leaves outdated
            // unchanged. Replies with any other ISL are parsed and ignored.
            if (!response.equals("")) { // handle the server response ( ISL )
                try {
                    retrying = false;
                    serverResponse = new JSONObject(response);

                    if (serverResponse.getString("ISL").equals("VERS")) { // version check
                        // Any status other than "bad" counts as up to date.
                        if (serverResponse.getString("status").equals("bad")) { // version bad : outdated
                            outdated = true;
                            showNewVersionDialog();
                        } else {
                            outdated = false;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Uses the platform AlertDialog, not the support one used elsewhere; its OK button only closes
     * it.
     */
    private void showCoordinatesError() {
        new AlertDialog.Builder(MainActivity.this)
                .setTitle(getResources().getString(R.string.app_name))
                .setMessage(getResources().getString(R.string.coordinates_was_not_taken))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_menu_info_details)
                .show();
    }

    /**
     * Not cancelable, and both buttons finish the activity, so use of the app ends at this dialog;
     * OK first opens the app's store page.
     */
    private void showNewVersionDialog() {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage(getResources().getString(R.string.new_version_released));
        builder.setIcon(R.drawable.ic_info_outline);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Uri uri = Uri.parse("market://details?id=com.zenvovio.easynavigation");
                Intent rateApp = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(rateApp);
                // finish comes after startActivity, so the store page is started before this
                // activity closes.
                finish();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });


        final android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }
}
