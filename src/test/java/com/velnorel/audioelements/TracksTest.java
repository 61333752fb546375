package com.velnorel.audioelements;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TracksTest {

    @Test
    public void importFromTheExplorerAddsATrackWithItsClip() throws Exception {
        AEHome home = Launcher.start();
        File song = Driver.wav(new File(Environment.getExternalStorageDirectory(), "song.wav"), 2, 2);
        SingleTrack track = Driver.importFromExplorer(home, song);
        assertEquals(1, track.subTracks.size());
        assertTrue(new File(ProjectManager.samplesPath, "song.aet").exists());
        assertEquals(2, home.tracks.mixerItems.size());
    }
}
