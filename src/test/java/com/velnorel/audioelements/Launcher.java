/*
 * Starts AEHome under Robolectric for the other tests, and its own run test draws the resulting
 * window to a PNG. open keeps the activity's controller in the static home field, and answer uses
 * that controller. answer must therefore follow the open call for the same activity, which start
 * does with every permission allowed.
 */
package com.velnorel.audioelements;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start on its host here, Robolectric: does the device's part and no more. It
 * starts the launcher activity AESplash, follows the intent it starts to AEHome, answers AEHome's
 * permission request as a user who allows both, runs the main looper and saves a picture of the
 * window as target/aehome.png. Run with `mvn -q test -Dtest=Launcher`. The screen and the device's
 * audio properties are set in robolectric.properties.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    /** Starts AESplash and follows the intent it starts to AEHome, which asks for permissions. */
    static AEHome open() {
        // The device's mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Creates the external storage directory so that later file writes under it have a parent.
        Environment.getExternalStorageDirectory().mkdirs();
        // setup runs the splash through create, start and resume, and the intent it starts then is
        // all that is kept.
        Activity splash = Robolectric.buildActivity(AESplash.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The controller is kept so answer can pause and resume this same activity.
        home = Robolectric.buildActivity(AEHome.class, next).setup();
        return home.get();
    }

    /**
     * Shared by open and answer. Each open replaces it, so answer always acts on the most recently
     * opened AEHome.
     */
    private static ActivityController<AEHome> home;

    /**
     * Answers AEHome's permission request as a user who allows (0) or refuses (-1) them all. The
     * permission dialog pauses the activity, and it resumes once the dialog is answered.
     */
    static void answer(AEHome activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Pausing before the result and resuming after it mirrors the permission dialog covering
        // the activity.
        home.pause();
        if (result == 0) {
            // Refusing grants nothing. Allowing grants every requested permission to the
            // application before the result arrives.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // One result per requested permission, all the same: 0 to allow, -1 to refuse.
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, result);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        home.resume();
        // Runs the work that the resume and the result handler posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AEHome start() {
        AEHome home = open();
        answer(home, 0);
        return home;
    }

    @Test
    public void run() throws Exception {
        AEHome home = start();
        View window = home.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and ARGB_8888 keeps full colour and
        // alpha.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File file = new File("target/aehome.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("AEHome's window: " + file);
    }
}
