/*
 * Tests of playing sounds from a category list. A web sound is downloaded to the cache folder and
 * then played, and a bundled one is copied from assets to the files folder. A play held back for
 * storage permission resumes once permission is granted, and a failed download brings the button
 * back. icon() identifies the button image by its source resource id, and playing() asks
 * MusicController, so state carries over between actions within a test.
 */
package com.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.myapplication.adapters.MyListAdapter;
import com.myapplication.helpers.MusicController;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

public class PlayTest extends AppTestBase {

    /**
     * Throws ClassCastException if the view is not an ImageView holding a BitmapDrawable.
     */
    static int icon(View button) {
        return shadowOf(((BitmapDrawable) ((ImageView) button).getDrawable()).getBitmap()).getCreatedFromResId();
    }

    static boolean playing() {
        return MusicController.getInstance(RuntimeEnvironment.getApplication()).isPlaying();
    }

    @Test
    public void aWebSoundPlaysAfterItsDownloadThenFromTheCache() throws Exception {
        grantStorage();
        MainActivity activity = startMain();
        RecyclerView list = openCategory(activity, 0);
        View bark = row(list, 1, R.id.imagePlayRingtone);
        bark.performClick();
        File cached = new File(MyListAdapter.getCacheFolderPath(activity), "Bark.mp3");
        waitFor(PlayTest::playing);
        // The cached copy must have the same length as the file the server sent from stubs/sounds,
        // so the download was complete before playback.
        assertEquals(new File("stubs/sounds/dogs/Bark.mp3").length(), cached.length());
        assertEquals(R.drawable.play_btn_sel, icon(bark));
        assertEquals(View.VISIBLE, bark.getVisibility());

        // Advancing the main looper's fake clock 61 seconds lets the sound's completion run, and
        // the icon goes back to play_btn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));   // the sound ends
        assertEquals(R.drawable.play_btn, icon(bark));

        bark.performClick();   // cached now: plays at once
        assertTrue(playing());
        controller.pause();   // leaving the screen stops it
        assertFalse(playing());
        assertEquals(R.drawable.play_btn, icon(bark));
    }

    @Test
    public void aBundledSoundIsCopiedOutOfAssetsAndPlays() throws Exception {
        grantStorage();
        MainActivity activity = startMain();
        View puppy = row(openCategory(activity, 0), 0, R.id.imagePlayRingtone);
        puppy.performClick();
        waitFor(PlayTest::playing);
        // The copy taken from assets lands in the files folder, not in the cache folder used for
        // web sounds.
        assertTrue(new File(MyListAdapter.getFilesFolderPath(activity), "Puppy.mp3").length() > 0);
        assertEquals(R.drawable.play_btn_sel, icon(puppy));
    }

    @Test
    public void aPlayHeldForThePermissionResumesOnceGranted() throws Exception {
        MainActivity activity = startMain();
        RecyclerView list = openCategory(activity, 0);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int[] granted = {PackageManager.PERMISSION_GRANTED};

        row(list, 0, R.id.imagePlayRingtone).performClick();   // Puppy, bundled
        // Without storage permission, the click asks for WRITE_EXTERNAL_STORAGE and does not play
        // yet.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(playing());
        grantStorage();
        // Delivering the grant result alone resumes the held Puppy play, with no second click.
        activity.onRequestPermissionsResult(102, storage, granted);
        waitFor(PlayTest::playing);
        assertTrue(new File(MyListAdapter.getFilesFolderPath(activity), "Puppy.mp3").exists());

        // Permission is revoked again, so a click on a web sound is held too, and nothing is
        // downloaded before the grant.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(storage);
        row(list, 2, R.id.imagePlayRingtone).performClick();   // Woof, from the web
        File cached = new File(MyListAdapter.getCacheFolderPath(activity), "Woof.mp3");
        assertFalse(cached.exists());
        grantStorage();
        activity.onRequestPermissionsResult(102, storage, granted);
        // Both must become true: the download finishes into the cache, and playback starts.
        waitFor(() -> cached.exists() && playing());
    }

    @Test
    public void aFailedDownloadShowsTheToastAndTheButtonAgain() throws Exception {
        grantStorage();
        MainActivity activity = startMain();
        RecyclerView list = openCategory(activity, 0);
        // The server stops after the list is open, so only the sound download fails, not the
        // category load.
        server.stop(0);
        View bark = row(list, 1, R.id.imagePlayRingtone);
        bark.performClick();
        // The button's return to visible marks the end of the failed attempt, and the progress bar
        // is then gone.
        waitFor(() -> bark.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, row(list, 1, R.id.progressBar).getVisibility());
        // No partial file is left in the cache after the failure.
        assertFalse(new File(MyListAdapter.getCacheFolderPath(activity), "Bark.mp3").exists());
        assertFalse(playing());
    }
}
