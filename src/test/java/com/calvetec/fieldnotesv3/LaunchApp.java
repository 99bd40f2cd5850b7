/*
 * Starts the app as a user would from the launcher and captures the screen it lands on. The
 * launcher activity is found through the package manager and driven through its lifecycle; if it
 * starts another activity at once, that one is built too, but only one such step is followed. The
 * resulting screen's decor view is drawn into a bitmap, written as a PNG, and the screen's class
 * name is printed.
 */
package com.calvetec.fieldnotesv3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: starts the app from its manifest's launcher (through its
 * Application, with the stand-in servers), prints the screen it lands on and saves a screenshot
 * of it as target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity first = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class), launcher).setup().get();
        // Null when the first activity started nothing, and then it is the screen captured.
        Intent next = shadowOf(first).getNextStartedActivity();
        Activity screen = next == null ? first : Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        View root = screen.getWindow().getDecorView();
        // A view not yet laid out has zero size, which createBitmap rejects, so each side is at
        // least 1.
        Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // Relative to the working directory, and the target directory must already exist.
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The app started on " + screen.getClass().getSimpleName() + "; screenshot: " + file.getAbsolutePath());
    }
}
