/*
 * Launches the app once under Robolectric and reports what appeared. The data system property
 * picks a VIEW intent instead of MAIN, and AppTestBase.settle drains background tasks and the
 * main-thread work they post. The window's decor view is then drawn into a bitmap and written as a
 * PNG, after which the latest dialog and toast are printed. Native graphics mode makes the draw
 * produce rendered pixels.
 */
package com.zenvovio.easynavigation;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does the Android host's part and no more. It launches MainActivity (with a VIEW
 * intent for -Ddata=URI), lets its background tasks finish, saves the window as target/screen.png
 * and prints the dialog or toast that shows. Run on demand: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        String data = System.getProperty("data");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // An empty -Ddata= value counts as absent, so the app starts with a plain MAIN intent.
        if (data != null && !data.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Without settling, the picture would be taken before background tasks and their posted
        // screen updates had run.
        AppTestBase.settle();

        View decor = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so this depends on setup() having laid
        // the window out.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which is the project root under Maven,
        // where target already exists; try-with-resources closes the stream.
        try (FileOutputStream out = new FileOutputStream(new File("target/screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png (" + decor.getWidth() + "x" + decor.getHeight() + ")");

        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // The title id depends on the dialog class: support AlertDialogs use the appcompat
            // alertTitle id, and framework dialogs use the platform one, looked up by name because
            // it is not in android.R.id.
            TextView title = dialog.findViewById(dialog instanceof android.support.v7.app.AlertDialog
                    ? android.support.v7.appcompat.R.id.alertTitle : activity.getResources().getIdentifier("alertTitle", "id", "android"));
            TextView message = dialog.findViewById(android.R.id.message);
            // A missing title or message view prints as empty rather than failing.
            System.out.println("dialog: " + (title == null ? "" : title.getText()) + " | "
                    + (message == null ? "" : message.getText()));
        }
        Toast toast = ShadowToast.getLatestToast();
        // Only the latest toast is printed, even if several were shown.
        if (toast != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
