/*
 * Shows a map web page in a WebView, reads a place title and a latitude,longitude pair out of it,
 * and hands them to the host activity to save or navigate to. showLocation picks a start URL from
 * a scheme and loads it. Each history update then resizes the WebView by URL kind and, when
 * sourceLocal is set, fetches the page again through GeocodeTask so extractCoordinates can scrape
 * the pair. Title, coordinates, scheme and the mode flags are static, so every instance and every
 * recreated view share them. The host must implement MapActionListener, which onAttach checks
 * before any button can use the callback.
 */
package com.zenvovio.easynavigation;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class MapFragment extends android.support.v4.app.Fragment {
    /**
     * Static, so these values outlive the view and are read again by showLocation when
     * onCreateView runs without arguments.
     */
    private static String title = "";
    private static String coordinates = "";
    private static String geoUrl = "";
    private static String scheme = "";
    /**
     * True means page changes come from the user's own touches and should be scraped for
     * coordinates; showLocation and the geoPending path set it false to skip one scrape.
     */
    private static boolean sourceLocal = true;
    private static String coordinateSource;
    /**
     * Set when a geo-scheme page has yielded both a title and coordinates, so the next history
     * update is swallowed instead of rescraped.
     */
    private static boolean geoPending;
    /**
     * Margin in density-independent units; it is converted to pixels before it is applied as the
     * WebView's bottom margin.
     */
    private static int bottomOffset;
    /**
     * These two flags stop the place and search margin changes from being applied again on every
     * history update until a touch clears them.
     */
    private static boolean placeMode;
    private static boolean searchMode;
    /**
     * True from GeocodeTask start until its callback runs; while set, new history updates start no
     * further fetch.
     */
    boolean loading = false;
    private WebView webView;
    private ProgressBar progressBar;
    private TextView titleView;
    private TextView coordinatesView;
    private ImageView homeImage;
    private ImageView locationImage;
    private ImageView menuImage;
    private String targetUrl = "";
    private String requestUrl = "";
    /**
     * lastUrl and previousUrl, with pageTitle and previousTitle, let a history update be ignored
     * when neither the URL nor the title moved on.
     */
    private String lastUrl = "";
    private String previousUrl = "";
    private String pageTitle = "";
    private String previousTitle = "";
    /**
     * Filled by MapChromeClient.onReceivedTitle and copied into pageTitle on the next scraped
     * history update.
     */
    private String webTitle = "";
    private Button navButton;
    private Button saveButton;
    private MapActionListener callback;
    private LocationListener locationListener = new CurrentLocationListener();
    private LocationManager locationManager;
    private boolean gpsEnabled = false;
    private boolean networkEnabled = false;
    String latitude, longitude;

    /**
     * Implemented by the host activity; onSave gets the geo URL, onNavigate gets the scheme so the
     * host can tell saved, geo and current-location targets apart.
     */
    public interface MapActionListener {
        void onSave(String title, String latlon, String geo_url);

        void onNavigate(String title, String latlon, String scheme);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map, container, false);

        webView = view.findViewById(R.id.webView);
        homeImage = view.findViewById(R.id.imgMaphome);
        progressBar = view.findViewById(R.id.progressBar);
        titleView = view.findViewById(R.id.tvTitle);
        coordinatesView = view.findViewById(R.id.tvLatlon);
        locationImage = view.findViewById(R.id.imgMylocation);
        menuImage = view.findViewById(R.id.imgMapmenu);
        navButton = view.findViewById(R.id.btnStartnavi);
        saveButton = view.findViewById(R.id.btnSave);

        // The map page needs JavaScript to render and to push the history updates handled below.
        webView.getSettings().setJavaScriptEnabled(true);

        // With no arguments, the static values left by the last showLocation call are shown again.
        if (getArguments() != null) {
            title = getArguments().getString("title");
            coordinates = getArguments().getString("latlon");
            geoUrl = getArguments().getString("geo_url");
            scheme = getArguments().getString("scheme");
            sourceLocal = getArguments().getBoolean("getsource_local");
        }
        showLocation(title, coordinates, geoUrl, scheme, sourceLocal);

        // Any touch hands control back to the user: scraping is re-enabled, both margin modes are
        // reset and the scheme becomes "search". Returning false lets the WebView still handle the
        // gesture.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                sourceLocal = true;
                searchMode = false;
                placeMode = false;
                scheme = "search";
                return false;
            }
        });

        // Hides the spinner whenever the coordinate text changes, which is how both a finished
        // scrape and a location fix end the progress display.
        coordinatesView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        webView.setWebChromeClient(new MapChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);

                // A plain map view URL clears the current place; the margin becomes -230 units,
                // e.g. at density 2.0 the cast of -459.5 truncates toward zero to -459 pixels.
                if (url.contains("/maps/@")) {
                    if (getActivity() != null) {
                        bottomOffset = -230;
                        final float scale = getActivity().getResources().getDisplayMetrics().density;
                        int pixels = (int) (bottomOffset * scale + 0.5f);
                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
                        layoutParams.bottomMargin = pixels;
                        webView.setLayoutParams(layoutParams);

                        title = "";
                        coordinates = "";
                        titleView.setText(getContext().getResources().getString(R.string.title));
                        coordinatesView.setText(getContext().getResources().getString(R.string.coordinate));
                    }
                    return;
                }

                // A non-empty scheme also forces this branch, so a place loaded by showLocation
                // gets the -125 margin even before its URL contains "/place/".
                if ((url.contains("/place/") && !placeMode) || !scheme.equals("")) {
                    if (getActivity() != null) {
                        placeMode = true;
                        bottomOffset = -125;
                        final float scale = getActivity().getResources().getDisplayMetrics().density;
                        int pixels = (int) (bottomOffset * scale + 0.5f);
                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
                        layoutParams.bottomMargin = pixels;
                        webView.setLayoutParams(layoutParams);
                    }
                }

                // Search and preferences pages get no bottom margin; the preferences check has no
                // mode guard, so it applies every time.
                if ((url.contains("/search/") && !searchMode) || url.contains("/preferences")) {
                    if (getActivity() != null) {
                        searchMode = true;
                        bottomOffset = 0;
                        final float scale = getActivity().getResources().getDisplayMetrics().density;
                        int pixels = (int) (bottomOffset * scale + 0.5f);
                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
                        layoutParams.bottomMargin = pixels;
                        webView.setLayoutParams(layoutParams);
                    }
                }

                // The plain search home page is replaced by the map page, and the scheme is
                // cleared so the place branch above no longer fires.
                if (url.equals("https://www.google.com/") || url.equals("https://www.google.com/webhp")) {
                    scheme = "";
                    view.loadUrl("https://www.google.com/maps");
                    return;
                }

                // Directions pages are never kept: the last scraped URL is loaded again, returning
                // to the place that was showing.
                if (url.contains("/dir/")) {
                    view.loadUrl(lastUrl);
                    return;
                }

                if (!sourceLocal) {
                    return;
                }

                if (geoPending) {
                    geoPending = false;
                    sourceLocal = false;
                    return;
                }

                // The URL is read from the WebView rather than the url argument, so it reflects
                // the page as it stands now.
                final String link = webView.getUrl();
                previousUrl = lastUrl;
                lastUrl = link;
                previousTitle = pageTitle;
                pageTitle = webTitle;

                // Any one of the three conditions skips the fetch; a changed URL with the same
                // title is also ignored.
                if (lastUrl.equals(previousUrl) || pageTitle.equals(previousTitle) || loading)
                    return;

                progressBar.setVisibility(View.VISIBLE);
                // Keep only the data segment from "!3m1!1s0x" onward
                int segmentIndex = lastUrl.lastIndexOf("!3m1!1s0x");
                // For a lastUrl shaped like "P/data=!X!3m1!1s0xQ" the request becomes
                // "P/data=!4m2!3m1!1s0xQ"; both markers must be present, otherwise the URL is
                // fetched unchanged.
                int dataIndex = lastUrl.lastIndexOf("/data=!");
                if (segmentIndex != -1 && dataIndex != -1) {
                    String yeni = lastUrl.substring(segmentIndex);
                    requestUrl = lastUrl.substring(0, dataIndex) + "/data=!4m2" + yeni;
                } else {
                    requestUrl = lastUrl;
                }

                // The callback runs on the main thread through onPostExecute, so it can write the
                // views directly.
                GeocodeTask task = new GeocodeTask(new PageCallback() {

                    @Override
                    public void onPageLoaded(String page) {
                        coordinates = extractCoordinates(page);
                        // Drops the last " - " suffix of the page title, e.g. "Cafe - Maps" gives
                        // "Cafe" and "A - B - C" gives "A - B"; a title without it is kept whole.
                        int index = pageTitle.lastIndexOf(" - ");
                        if (index != -1) {
                            title = pageTitle.substring(0, index);
                        } else {
                            title = pageTitle;
                        }

                        //geo intent icin çift yükleme bekleniyor
                        if (scheme.equals("geo") && !title.equals("") && !coordinates.equals("")) {
                            // The next scrape-eligible history update is consumed by the
                            // geoPending branch, which also turns sourceLocal off.
                            geoPending = true;
                        }
                        titleView.setText(title);
                        coordinatesView.setText(coordinates);

                        loading = false;
                    }
                });
                task.execute(requestUrl);
                // Set after execute is called; the callback cannot clear it sooner because it is
                // posted to the same main thread.
                loading = true;
            }
        });

        homeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the stored title and coordinates again and reloads the map home, or a
                // bundled error page when there is no network.
                AppUtils instance = AppUtils.getInstance();
                if (instance.isNetworkAvailable(getContext())) {
                    titleView.setText(title);
                    coordinatesView.setText(coordinates);
                    targetUrl = "https://www.google.com/maps";
                    webView.stopLoading();
                    webView.loadUrl(targetUrl);
                } else {
                    webView.stopLoading();
                    webView.loadUrl("file:///android_asset/404.html");
                }
            }
        });

        locationImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // requestLocation relies on this manager, so it is fetched on every tap before the
                // request.
                locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                requestLocation();
            }
        });

        menuImage.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("RestrictedApi")
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(getContext(), view);
                popup.inflate(R.menu.menu_map);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.menu_copy_coordinate:
                                // Copies the stored pair as plain text and echoes it in a toast; a
                                // null or empty pair gets a long warning toast instead.
                                if (coordinates != null && !coordinates.equals("")) {
                                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                    ClipData clip = ClipData.newPlainText("easynavigation", coordinates);
                                    clipboard.setPrimaryClip(clip);
                                    Toast mesaj = Toast.makeText(getContext(), coordinates + "\n" + getContext().getResources().getText(R.string.copied_to_clipboard), Toast.LENGTH_SHORT);
                                    mesaj.show();
                                } else {
                                    Toast mesaj = Toast.makeText(getContext(), (getContext().getResources().getText(R.string.not_any_coordinates)), Toast.LENGTH_LONG);
                                    mesaj.show();
                                }
                                break;
                            case R.id.menu_share:
                                try {
                                    if (coordinates == null || coordinates.equals("")) {
                                        Toast mesaj = Toast.makeText(getContext(), (getContext().getResources().getText(R.string.not_any_coordinates)), Toast.LENGTH_LONG);
                                        mesaj.show();
                                    } else {
                                        // a title that does not decode, such as "100% Pure", is taken as it is
                                        String mesajTitle;
                                        try {
                                            // Decoding first and then encoding yields a single
                                            // level of URL encoding whether or not the stored
                                            // title was already encoded.
                                            mesajTitle = URLDecoder.decode(title, "UTF-8");
                                        } catch (IllegalArgumentException e) {
                                            mesajTitle = title;
                                        }
                                        String ascii_title = URLEncoder.encode(mesajTitle, "UTF-8");
                                        // The coordinates go into the query unencoded, so the
                                        // comma appears as is; only the title is encoded.
                                        String mesajUrlEn = "http://maps-share.example/map?q=" + coordinates + "&t=" + ascii_title;
                                        String mesajEn = mesajTitle + "\n" + coordinates + "\n\n" + mesajUrlEn + "\n\nDownload app : https://app-download.example/get";

                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_SEND);
                                        intent.putExtra(Intent.EXTRA_TEXT, mesajEn);
                                        intent.setType("text/plain");
                                        // Any failure here, including a missing send target or an
                                        // unsupported encoding, is caught below and only logged.
                                        getContext().startActivity(intent);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                break;
                        }
                        return true;
                    }
                });

                // MenuPopupHelper is used in place of popup.show() so that setForceShowIcon can
                // display the menu icons.
                MenuPopupHelper menu = new MenuPopupHelper(getContext(), (android.support.v7.view.menu.MenuBuilder) popup.getMenu(), view);
                menu.setForceShowIcon(true);
                menu.show();
            }
        });

        navButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A current-location target cannot be navigated to; the user gets an info dialog
                // whose OK button only closes it.
                if (scheme.equals("myloc") && !coordinates.equals("")) {
                    new android.support.v7.app.AlertDialog.Builder(getActivity())
                            .setTitle(getActivity().getResources().getString(R.string.app_name))
                            .setMessage(getActivity().getResources().getString(R.string.myloc_not_navi))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_menu_info_details).show();
                } else if (coordinates.equals("yok") || coordinates.equals(getActivity().getResources().getString(R.string.coordinate)) || coordinates.equals("")) {
                    Toast mesaj = Toast.makeText(getContext(), (getContext().getResources().getText(R.string.not_any_coordinates)), Toast.LENGTH_SHORT);
                    mesaj.show();
                } else {
                    // callback is set in onAttach and cleared in onDetach, so this assumes the
                    // fragment is still attached.
                    callback.onNavigate(title, coordinates, scheme);
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (coordinates.equals("yok") || coordinates.equals(getActivity().getResources().getString(R.string.coordinate)) || coordinates.equals("")) {
                    Toast mesaj = Toast.makeText(getContext(), (getContext().getResources().getText(R.string.not_any_coordinates)), Toast.LENGTH_SHORT);
                    mesaj.show();
                } else {
                    // After saving, the tab at index 1 in the activity's sliding tabs is selected.
                    callback.onSave(title, coordinates, geoUrl);
                    TabLayout tabs = getActivity().findViewById(R.id.sliding_tabs);
                    tabs.getTabAt(1).select();
                }
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof MapActionListener)) {
            throw new RuntimeException(context.toString() + " must implement MapActionListener");
        }
        callback = (MapActionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
        // a fix that comes later would reach a fragment with no context
        if (locationManager != null) locationManager.removeUpdates(locationListener);
    }

    /**
     * Records page titles for the scraper and answers the page's geolocation prompts.
     */
    private class MapChromeClient extends WebChromeClient {

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            webTitle = title;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            super.onGeolocationPermissionsShowPrompt(origin, callback);
            Uri originUri = origin != null ? Uri.parse(origin) : null;
            // Permission is granted only for an https origin whose host is exactly that map host;
            // a null origin is refused.
            boolean allowed = originUri != null
                    && "https".equals(originUri.getScheme())
                    && "www.google.com".equals(originUri.getHost());
            // The false third argument means the answer is not retained, so the page asks again on
            // each request.
            callback.invoke(origin, allowed, false);
        }
    }

    /**
     * Expects locationManager to have been set by the location button's click handler.
     */
    private void requestLocation() {

        // Runs when the API level is at least M and neither fine nor coarse location is granted:
        // it asks for fine location with request code 1211 and requests no updates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                android.support.v4.app.ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && android.support.v4.app.ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            android.support.v4.app.ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1211);
        } else {

            progressBar.setVisibility(View.VISIBLE);
            try {
                // If either check throws, the flags keep their values from the previous request.
                gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // With both providers off, the user is offered the location settings screen and the
            // spinner is hidden again.
            if (!gpsEnabled && !networkEnabled) {
                // notify user
                android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(getActivity());
                dialog.setTitle(R.string.gps_is_not_enabled);
                dialog.setMessage(R.string.open_gps_settings);
                dialog.setPositiveButton(R.string.SETTINGS, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });
                dialog.setNegativeButton(android.R.string.cancel, null);
                dialog.create().show();
                progressBar.setVisibility(View.INVISIBLE);
            }
            // Both providers may be registered with no minimum time or distance; the first fix
            // from either ends the request because the listener then removes itself.
            if (gpsEnabled) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
            }
            if (networkEnabled) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
            }
        }
    }

    /**
     * Takes one location fix, then shows it as the current-location target.
     */
    class CurrentLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                // Removing updates on the first fix makes the listener one-shot for both
                // providers.
                locationManager.removeUpdates(locationListener);
                double lat = location.getLatitude();
                double lon = location.getLongitude();
                // Locale.US keeps the decimal point whatever the device locale, e.g. 41.0082
                // becomes "41.0082000".
                latitude = String.format(Locale.US, "%.7f", lat);
                longitude = String.format(Locale.US, "%.7f", lon);
                coordinates = latitude + ',' + longitude;
                progressBar.setVisibility(View.INVISIBLE);
                title = getContext().getResources().getString(R.string.my_current_location);
                // The "myloc" scheme loads a place URL for the fix, and false keeps that load from
                // being scraped.
                showLocation(title, coordinates, "", "myloc", false);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * Tries three page layouts in turn and also writes the static coordinates field as it goes.
     * Any exception, such as a split with too few lines, gives an empty result.
     */
    private String extractCoordinates(String source) {
        try {
            // Only the first 3000 characters are searched for the markers parameter.
            coordinates = extractBetween(source.substring(0, Math.min(source.length(), 3000)), "&amp;markers=", "&amp;sensor=");
            if (!coordinates.equals("")) {
                // %7C and %2C are the percent-encodings of "|" and ",", e.g. "x%7C41.1%2C29.0"
                // becomes "41.1,29.0" and then "41.1000000,29.0000000".
                if (coordinates.indexOf("%7C") != -1) {
                    coordinates = substringAfter(coordinates, "%7C");
                    coordinates = coordinates.replace("%2C", ",");
                    coordinates = formatCoordinates(coordinates);
                    coordinateSource = "7C";
                    return coordinates;
                } else {
                    coordinates = coordinates.replace("%2C", ",");
                    coordinates = formatCoordinates(coordinates);
                    coordinateSource = "7C";
                    return coordinates;
                }
            } else {
                String firstSource = "";
                String secondSource = "";
                String thirdSource = "";

                // Takes up to 3000 characters from the first "spotlight" and splits them into
                // lines; which line holds the pair depends on where "placeholder" appears.
                int source_spotlight = source.indexOf("spotlight");
                if (source_spotlight != -1) {
                    String sourceFirst = source.substring(source_spotlight, Math.min(source.length(), source_spotlight + 3000));
                    String parts[] = sourceFirst.split("\n");

                    int source_placeholder1 = parts[0].indexOf("placeholder");
                    int source_placeholder2 = parts[2].indexOf("placeholder");

                    if (source_placeholder1 != -1) {
                        secondSource = parts[4];
                        coordinates = findFirstCoordinate(secondSource);
                        coordinateSource = "lines[4]";
                    } else if (source_placeholder2 != -1) {
                        thirdSource = parts[6];
                        coordinates = findFirstCoordinate(thirdSource);
                        coordinateSource = "lines[6]";
                    } else {

                        firstSource = parts[2];
                        coordinates = findFirstCoordinate(firstSource);

                        if (coordinates.equals("")){
                            coordinateSource = "lines[1]";
                            coordinates = findFirstCoordinate(parts[1]);
                        }

                        if (coordinates.equals("")){
                            coordinateSource = "lines[0]";
                            coordinates = findFirstCoordinate(parts[0]);
                        }

                        if (!coordinates.equals(""))
                            coordinateSource = "lines[2]";
                        else
                            coordinates = "";

                    }

                } else {
                    int source_startIndex = source.lastIndexOf(",[\"m\",");
                    if (source_startIndex != -1) {
                        String sourceLast = source.substring(source_startIndex);
                        String parts[] = sourceLast.split("\n");
                        coordinates = findFirstCoordinate(parts[10]);
                        if (!coordinates.equals("")) {
                            String deger[] = coordinates.split(",");
                            coordinates = deger[0] + "," + deger[1];
                            coordinateSource = "lines[10]";
                        } else {
                            coordinates = findFirstCoordinate(parts[9]);
                            if (!coordinates.equals("")) {
                                String deger[] = coordinates.split(",");
                                coordinates = deger[1] + "," + deger[0];
                                coordinateSource = "lines[9]";
                            } else {
                                coordinates = findFirstCoordinate(parts[5]);
                                if (!coordinates.equals("")) {
                                    String deger[] = coordinates.split(",");
                                    coordinates = deger[1] + "," + deger[0];
                                    coordinateSource = "lines[5]";
                                } else
                                    coordinates = "";
                            }
                        }
                    } else {
                        coordinates = "";
                    }
                }

            }
        } catch (Exception e) {
            coordinates = "";
            e.printStackTrace();
        }
        return coordinates;
    }

    /**
     * Returns the text between the first from and the next to, e.g. "a=1&b" with "a=" and "&"
     * gives "1"; a missing marker gives an empty string.
     */
    private String extractBetween(String text, String from, String to) {
        int startIndex = text.indexOf(from);
        String bufur;

        if (startIndex == -1) {
            return "";
        } else {
            bufur = text.substring(startIndex + from.length());
        }

        int endIndex = bufur.indexOf(to);

        if (endIndex == -1) {
            return "";
        }

        return bufur.substring(0, endIndex);
    }

    /**
     * Returns what follows the first occurrence of word, or an empty string when word is absent.
     */
    private String substringAfter(String text, String word) {

        int index = text.indexOf(word);
        if (index == -1)
            return "";
        else
            return text.substring(index + word.length());
    }

    /**
     * Returns the first match, normalised by formatCoordinates, or an empty string when nothing
     * matches.
     */
    private String findFirstCoordinate(String text) {
        List<String> values = new ArrayList<>();

        // Both halves need 1 to 3 integer digits, a dot and 1 to 20 decimals, joined by a comma
        // with no space: "12.5,34.25" matches, "12,34" does not. The pattern is not anchored, so
        // in "1234.5,6.7" it matches "234.5,6.7".
        String regex = "-?[0-9]{1,3}(?:\\.[0-9]{1,20})[,]-?[0-9]{1,3}(?:\\.[0-9]{1,20})";

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(text);

        while (matcher.find()) {
            values.add(matcher.group());
        }
        String deger = "";
        if (values.size() != 0) {
            String result[] = values.toArray(new String[0]);
            deger = result[0];
            deger = formatCoordinates(deger);
        }

        return deger;
    }

    /**
     * Splits at the first comma and reprints both parts to seven decimals, e.g. "41.1,29" gives
     * "41.1000000,29.0000000". Input without a comma or with a non-numeric part throws, which
     * callers absorb in their catch.
     */
    private String formatCoordinates(String coord) {

        int ayirici = coord.indexOf(",");

        String lat1 = coord.substring(0, ayirici);
        String lon1 = coord.substring(ayirici + 1);
        Double lat2 = Double.parseDouble(lat1);
        Double lon2 = Double.parseDouble(lon1);

        String latresult = String.format(Locale.US, "%.7f", lat2);
        String lonresult = String.format(Locale.US, "%.7f", lon2);
        coord = latresult + "," + lonresult;

        return coord;
    }

    /**
     * Fetches the page on a background thread and passes the body to the callback on the main
     * thread.
     */
    private static class GeocodeTask extends AsyncTask<String, String, String> {
        private final PageCallback callback;

        private GeocodeTask(PageCallback callback) {
            this.callback = callback;
        }

        @Override
        protected String doInBackground(String... url) {
            return fetchPage(url);
        }

        @Override
        protected void onPostExecute(String page) {
            deliverResult(page);
        }

        protected String fetchPage(String... url) {
            String page = "";
            try {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder().url(url[0]).build();
                // A failed request is logged and yields an empty page; extractCoordinates then
                // finds none of its markers and returns an empty pair.
                page = client.newCall(request).execute().body().string();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return page;
        }

        protected void deliverResult(String page) {
            super.onPostExecute(page);
            // A null callback lets the task run without delivering anything.
            if (callback != null) {
                callback.onPageLoaded(page);
            }
        }
    }

    public interface PageCallback {
        void onPageLoaded(String page);
    }

    /**
     * Stores all five values in the static fields first, so later button taps and history updates
     * act on them.
     */
    public void showLocation(String mesaj_title, String mesaj_latlon, String mesaj_geo_url, String mesaj_scheme, boolean getsource_local) {

        title = mesaj_title;
        coordinates = mesaj_latlon;
        geoUrl = mesaj_geo_url;
        scheme = mesaj_scheme;
        sourceLocal = getsource_local;

        if (scheme.equals("geo")) {
            // A geo target is loaded exactly as given in the geo URL.
            targetUrl = geoUrl;
        } else if (scheme.equals("zenvovio")) {
            try {
                // Only this scheme decodes the title before it is shown; the place URL centres on
                // the coordinates at zoom level 17.
                title = URLDecoder.decode(title, "UTF-8");
                targetUrl = "https://www.google.com/maps/place/" + coordinates + "/@" + coordinates + ",17z";
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (scheme.equals("saved") || scheme.equals("myloc")) {
            targetUrl = "https://www.google.com/maps/place/" + coordinates + "/@" + coordinates + ",17z";
        } else if (scheme.equals("search_settings")) {
            targetUrl = "https://www.google.com/preferences";
        } else {
            targetUrl = "https://www.google.com/maps";
        }

        titleView.setText(title);
        coordinatesView.setText(coordinates);

        AppUtils instance = AppUtils.getInstance();
        // Without a network, a bundled error page is shown instead of the target URL.
        if (instance.isNetworkAvailable(getContext())) {
            webView.stopLoading();
            webView.loadUrl(targetUrl);
        } else {
            webView.stopLoading();
            webView.loadUrl("file:///android_asset/404.html");
        }
    }
}
