/*
 * Robolectric base class for the app tests. Before each test it resets the app's static state and
 * makes every MediaPlayer source report a 60-second length. It then starts SoundServer on port
 * 8765 with the stubs/sounds folder, and stops the server after the test. waitFor advances the
 * main looper while background tasks run on real threads; the other helpers build on it to start
 * the main screen and open a category.
 */
package com.myapplication;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.kovacnicaCmsLibrary.CMSMain;
import com.myapplication.helpers.Constants;
import com.myapplication.helpers.MusicController;
import com.myapplication.helpers.download.DownloadMusicTask;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import soundserver.SoundServer;

/** Runs the app in Robolectric with the sound server stand-in up on the app's port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    HttpServer server;
    /**
     * Static, so helpers can reach the controller of the activity started last.
     */
    static ActivityController<MainActivity> controller;

    @Before
    public void startServerAndResetState() throws Exception {
        // The app's statics outlive one test in Robolectric, unlike in a new process.
        Constants.SELECTED_CATEGORY_POSITION = -1;
        Constants.isListDisplayed = false;
        Constants.getInstance().myNativeAds.clear();
        CMSMain.nativeAds.clear();
        DownloadMusicTask.TASK_EXECUTE = false;
        // The singleton survives between tests, so any player left from the previous test is
        // stopped.
        MusicController.getInstance(RuntimeEnvironment.getApplication()).stop();
        // Every media source reports a length of 60000 ms and no preparation delay, so playback
        // starts without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        server = SoundServer.start(8765, new File("stubs/sounds"));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Runs the main looper, 20 ms of its clock at a time, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Real time bounds the wait, because background work runs on real threads; idling the
        // looper only delivers what they post.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Sleeping gives the background threads time to make progress between looper steps.
            Thread.sleep(20);
        }
    }

    /** Starts MainActivity as Android would and waits for the category download. */
    static MainActivity startMain() throws InterruptedException {
        // setup drives create, start, resume and visible, so onFirstInit and the category download
        // begin here.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        // The progress bar turning GONE is taken as the sign that loading has ended.
        waitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return activity;
    }

    static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Clicks a category in the grid and returns the list with its rows laid out. */
    static RecyclerView openCategory(MainActivity activity, int position) throws InterruptedException {
        RecyclerView grid = activity.findViewById(R.id.gridLayout);
        // Expects the grid to have laid out this cell already; findViewHolderForAdapterPosition
        // returns null otherwise.
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        final RecyclerView list = activity.findViewById(R.id.listLayout);
        // The list fills only after the click's work passes through the looper, hence the wait.
        waitFor(() -> list.getChildCount() > 0);
        return list;
    }

    static View row(RecyclerView list, int position, int viewId) {
        // The lookup stays within one row, so an id that every row repeats resolves to this row's
        // view.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId);
    }
}
