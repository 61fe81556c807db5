/*
 * Wraps a few Android services behind one shared instance: string values in named private
 * SharedPreferences files, checks for an active network and for installed packages, and a dialog
 * shown when another app is missing. putPreference and getPreference work as a pair, and a missing
 * key reads back as an empty string. showInstallDialog calls isPlayStoreInstalled to choose
 * between a dialog that opens the store page and one that only closes the screen. In both dialogs,
 * pressing OK finishes the calling Activity.
 */
package com.zenvovio.easynavigation;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

public class AppUtils {


    // Singleton hazırlanır, bu sayede bu sınıfı yaratınca bir tane olarak ayarlanmış olur ve diğer bir nesneye pointer atanmış olur
    private static AppUtils instance;
    /**
     * Private so that instances come only from getInstance. The class holds no other state, so
     * every caller shares the one instance.
     */
    private AppUtils() {
    }
    /**
     * Synchronized so that two threads that both find instance null cannot each create an object.
     * The first call creates it and later calls return that same one.
     */
    public static synchronized AppUtils getInstance() {
        if (instance == null) {
            instance = new AppUtils();
        }
        return instance;
    }


    //Başla putPreference()----------------------------------------------------------------------------------------------------------------

    public void putPreference(Context context, String preferencename, String key, String value) {
        // get activity preference
        SharedPreferences prfs = context.getSharedPreferences(preferencename, Context.MODE_PRIVATE);
        // initialize shared pref editor
        SharedPreferences.Editor editor = prfs.edit();
        // put K, V in shared pref
        editor.putString(key, value);
        // apply
        editor.apply();
    }

    //Son putPreference()----------------------------------------------------------------------------------------------------------------



    //Başla getPreference()----------------------------------------------------------------------------------------------------------------

    public String getPreference(Context context, String preferencename, String key) {
        // A missing key gives "", never null, and callers test for "" to detect "nothing stored".
        SharedPreferences prefs = context.getSharedPreferences(preferencename, Context.MODE_PRIVATE);
        return prefs.getString(key, "");
    }


    //Son getPreference()----------------------------------------------------------------------------------------------------------------




    //Başla showInstallDialog() -------------------------------------------------------------------------------------------------------


    public void showInstallDialog(final Context context, String appTitle, final String packagename) {
        // Eğer Google Play Store yüklü ise
        if (isPlayStoreInstalled(context)) {
            // The context must be an Activity, because both OK handlers below cast it to Activity
            // in order to finish it.
            new AlertDialog.Builder(context)
                    .setTitle(context.getResources().getString(R.string.app_name))
                    .setMessage(appTitle + " " + context.getResources().getString(R.string.app_is_not_installed))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The package name is appended to a market details URI, which the Play
                            // Store app opens on that app's page.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packagename));
                            // The store page is started first and the calling screen is then
                            // finished, so going back does not return to it.
                            context.startActivity(intent);
                            ((Activity) context).finish();
                        }
                    })
                    .setIcon(android.R.drawable.ic_menu_info_details)
                    .show();
        } else { // Eğer Google Play Store yüklü değil ise bunu diyalog ile kullanıcıya göster
            // With no store there is nowhere to install from, so the message says so and OK only
            // closes the calling Activity.
            new AlertDialog.Builder(context)
                    .setTitle(context.getResources().getString(R.string.app_name))
                    .setMessage(appTitle + " " + context.getResources().getString(R.string.play_store_not_installed))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ((Activity) context).finish();
                        }
                    })
                    .setIcon(android.R.drawable.ic_menu_info_details)
                    .show();
        }
    }


    //Son showInstallDialog() ---------------------------------------------------------------------------------------------------------


    //Başla isNetworkAvailable()----------------------------------------------------------------------------------------------------------------
    
    public boolean isNetworkAvailable(Context context) {

        // getActiveNetworkInfo returns null when there is no default network, so the null test
        // comes first and the && chain stops before isAvailable is called.
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // True only when the active network is both available and connected.
        return connectivityManager.getActiveNetworkInfo() != null &&
                connectivityManager.getActiveNetworkInfo().isAvailable() &&
                connectivityManager.getActiveNetworkInfo().isConnected();

    }

    //Son isNetworkAvailable()----------------------------------------------------------------------------------------------------------------



    //Başla isPackageInstalled()----------------------------------------------------------------------------------------------------------------
    
    public boolean isPackageInstalled(Context context, String packagename) {
        // getPackageInfo throws NameNotFoundException for a package that is not installed, so
        // reaching the next line means the package is present. The activity data it returns is not
        // used.
        PackageManager packageManager = context.getPackageManager();
        boolean installed = false;
        try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }


    //Son isPackageInstalled()----------------------------------------------------------------------------------------------------------------



    //Başla isPlayStoreInstalled() ----------------------------------------------------------------------------------------------------------------

    public boolean isPlayStoreInstalled(Context context) {
        try {
            // com.android.vending is the Play Store's package name. Flags 0 asks for no extra
            // package data, since only the presence check matters.
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException err) {
            return false;
        }
    }


    //Son isPlayStoreInstalled() ----------------------------------------------------------------------------------------------------------------



}
