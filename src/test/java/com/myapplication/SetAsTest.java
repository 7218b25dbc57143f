/*
 * Tests of setting a sound as ringtone, notification or alarm from a row's set-as list, of the
 * detour through the system page when WRITE_SETTINGS is missing, and of RaterDialog's schedule and
 * rating outcomes. setAs drives the list dialog. assertSet reads back the system setting, follows
 * it into MediaStore, and compares the title and bytes with the source file. Web sounds are
 * checked against the cache-folder file and bundled ones against the files-folder copy.
 */
package com.myapplication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.widget.RatingBar;

import com.myapplication.adapters.MyListAdapter;
import com.myapplication.customComponents.RaterDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

public class SetAsTest extends AppTestBase {

    /** Clicks the set-as button of a row and picks from the "set as" list once it opens. */
    static void setAs(RecyclerView list, int row, int which) throws InterruptedException {
        // Counting dialogs before the click tells a newly opened list apart from dialogs already
        // shown earlier in the test.
        int before = ShadowAlertDialog.getShownDialogs().size();
        row(list, row, R.id.imageSetAsRingtone).performClick();
        waitFor(() -> ShadowAlertDialog.getShownDialogs().size() > before);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 must be Notification; the tests pass 0 for ringtone, 1 for notification and 2 for
        // alarm.
        assertEquals("Notification", shadowOf(dialog).getItems()[1]);
        shadowOf(dialog).clickOnItem(which);
    }

    /** Asserts the default of settingName is a MediaStore entry with the file's title and sound. */
    static void assertSet(File file, String settingName) throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        String entry = Settings.System.getString(resolver, settingName);
        // The entry itself is the failure message, so a failed check shows what was stored.
        assertTrue(entry, entry.startsWith("content://media/"));
        try (Cursor cursor = resolver.query(Uri.parse(entry), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The MediaStore title has no extension, so ".mp3" is added back before comparing with
            // the file name.
            assertEquals(file.getName(), cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.TITLE)) + ".mp3");
        }
        try (InputStream in = resolver.openInputStream(Uri.parse(entry))) {
            // Byte-for-byte equality shows that the inserted media entry holds the file's content,
            // not just its name.
            assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void aWebSoundIsSetAsNotificationThenTheRaterShows() throws Exception {
        grantStorage();
        MainActivity activity = startMain();
        setAs(openCategory(activity, 0), 1, 1);   // Bark
        assertSet(new File(MyListAdapter.getCacheFolderPath(activity), "Bark.mp3"), Settings.System.NOTIFICATION_SOUND);
        assertEquals("'Bark' " + activity.getString(R.string.successfully_set_notification), ShadowToast.getTextOfLatestToast());
        // A successful set is followed by a RaterDialog that is still showing when checked.
        assertTrue(ShadowDialog.getLatestDialog() instanceof RaterDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aBundledSoundIsCopiedThenSetAsAlarm() throws Exception {
        // No storage grant precedes this set, and the copy and the set still take place.
        MainActivity activity = startMain();
        setAs(openCategory(activity, 0), 0, 2);   // Puppy
        assertSet(new File(MyListAdapter.getFilesFolderPath(activity), "Puppy.mp3"), Settings.System.ALARM_ALERT);
        assertEquals("'Puppy' " + activity.getString(R.string.successfully_set_alarm), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutWriteSettingsTheSystemPageResultSetsIt() throws Exception {
        grantStorage();
        MainActivity activity = startMain();
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // With WRITE_SETTINGS errored for this app, the set stops at a dialog that explains the
        // permission.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        setAs(openCategory(activity, 0), 2, 0);   // Woof
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_writesettings_ringtone_settings), shadowOf(dialog).getMessage());
        // Nothing is written while the permission is missing.
        assertEquals(null, Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));

        // The positive button opens the system write-settings page and waits for its result.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent settingsPage = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settingsPage.getAction());
        // The mode is set to allowed before the result arrives, so handling RESULT_OK finds the
        // permission and completes the held set on Woof.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settingsPage, Activity.RESULT_OK, null);
        assertSet(new File(MyListAdapter.getCacheFolderPath(activity), "Woof.mp3"), Settings.System.RINGTONE);
    }

    @Test
    public void theRaterSkipsThenShowsEveryIntervalUntilRated() throws Exception {
        // A plain Activity tests RaterDialog apart from the app's screens, with its own
        // preferences file.
        Activity activity = Robolectric.setupActivity(Activity.class);
        SharedPreferences pref = activity.getSharedPreferences("rater", Context.MODE_PRIVATE);
        boolean[] shown = new boolean[5];
        for (int i = 0; i < 5; i++) {
            // Every round uses identical arguments and the same pref, so the varying outcome comes
            // from state kept in pref between rounds.
            RaterDialog dialog = new RaterDialog(activity, pref, 1, 2, 4, "feedback@example.com");
            dialog.show();
            shown[i] = dialog.isShowing();
            // Each dialog is dismissed so the next round starts with none showing.
            dialog.dismiss();
        }
        assertEquals("[false, true, false, true, false]", java.util.Arrays.toString(shown));

        // A 2-star rating leads to an email intent to the feedback address, not to the store.
        assertEquals(Intent.ACTION_SENDTO, rate(activity, pref, 2).getAction());
        assertEquals("mailto:feedback@example.com", shadowOf(activity).getNextStartedActivity().getDataString());
        // Once a rating is recorded in pref, a new dialog with the same arguments rate() uses
        // stays hidden.
        RaterDialog afterRating = new RaterDialog(activity, pref, 0, 1, 4, "feedback@example.com");
        afterRating.show();
        assertFalse(afterRating.isShowing());

        SharedPreferences fresh = activity.getSharedPreferences("rater2", Context.MODE_PRIVATE);
        // A fresh preferences file holds no rating, so 4 stars goes to this package's store page.
        assertEquals("market://details?id=" + activity.getPackageName(), rate(activity, fresh, 4).getDataString());
    }

    /**
     * Shows the dialog, sets the stars and clicks rate; the dialog must close. The started intent
     * is peeked, not consumed, so a later getNextStartedActivity still sees it.
     */
    private static Intent rate(Activity activity, SharedPreferences pref, int stars) {
        RaterDialog dialog = new RaterDialog(activity, pref, 0, 1, 4, "feedback@example.com");
        dialog.show();
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(stars);
        dialog.findViewById(R.id.buttonRate).performClick();
        assertFalse(dialog.isShowing());
        return shadowOf(activity).peekNextStartedActivity();
    }
}
