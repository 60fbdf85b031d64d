/*
 * Launches the app as the launcher would, draws the first activity's whole decor view into an ARGB
 * bitmap of the window's size, writes it as PNG and prints the activity class, its title and the
 * file's path. It does not extend AppTest, so nothing set up by that class runs here.
 */
package com.example.forbis.pdfscanner;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start in its host (README): launches the app and saves the first screen a user sees as
 * target/first-screen.png. Run on its own with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity screen = AppHost.startFromLauncher();
        View window = screen.getWindow().getDecorView();
        // A window of zero width or height would make createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The relative path resolves against the test process's working directory, and
        // FileOutputStream does not create a missing target directory.
        File png = new File("target/first-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("First screen: " + screen.getClass().getName() + " \"" + screen.getTitle() + "\"");
        System.out.println("Window saved to " + png.getAbsolutePath());
    }
}
