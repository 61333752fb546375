/*
 * Checks how AEHome reacts to the answer to its audio-recording permission request under
 * Robolectric. Launcher.start gives a home screen that is already running, and Launcher.open gives
 * one still waiting for the answer, which Launcher.answer then delivers. A grant builds the tabbed
 * main screen, the samples folder and a temporary project. A refusal for good shows a dialog whose
 * OK finishes the activity, and a refusal with a rationale asks again so that a later grant still
 * proceeds.
 */
package com.velnorel.audioelements;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AEHomeTest {

    @Test
    public void grantedPermissionsStartTheMainScreenAndItsParts() {
        AEHome home = Launcher.start();
        assertNotNull(home.findViewById(R.id.vpTabHost));
        assertNotNull(home.tracks);
        assertTrue(new File(ProjectManager.samplesPath).isDirectory());
        // The temporary project file in projectDir shows that starting up created a working
        // project.
        assertTrue(new File(AEHome.projectDir, "temp_project.tmp").exists());
        TabHost tabs = home.findViewById(R.id.vpTabHost);
        assertEquals(5, tabs.getTabWidget().getTabCount());
        // Tab index 2 carries the Mixer tag, and showing it hides the track view.
        tabs.setCurrentTab(2);
        assertEquals("Mixer", tabs.getCurrentTabTag());
        assertTrue(home.findViewById(R.id.mixer_ID).isShown());
        assertTrue(!home.findViewById(R.id.track_ID).isShown());
    }

    @Test
    public void refusedForGoodShowsTheSettingsDialogAndFinishes() {
        AEHome home = Launcher.open();
        // The answer passed is -1, the value of PackageManager.PERMISSION_DENIED; the 0 passed
        // later is PERMISSION_GRANTED.
        Launcher.answer(home, -1);
        // After a refusal the main screen's parts are never built, so tracks stays null.
        assertNull(home.tracks);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Go to (Setting"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the click, including the finish, before the state is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void backOnThePermissionScreenExits() {
        AEHome home = Launcher.open();
        ProjectTest.back(home);
        assertTrue(home.isFinishing());
    }

    @Test
    public void refusedOnceAsksAgain() {
        AEHome home = Launcher.open();
        // With the rationale flag set, a refusal counts as one the user may reconsider, so the app
        // explains and asks again instead of pointing to the settings.
        shadowOf(home.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        Launcher.answer(home, -1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Click Ok to continue"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Launcher.answer(home, 0);
        assertNotNull(home.tracks);
    }
}
