/*
 * Checks the contact-ringtone flow from end to end. A test contacts provider is registered, and a
 * web sound is played so that its file lands in the cache. A chooser result is then fed to
 * MainActivity, and the test checks that the provider received a media URI whose entry has the
 * sound's title and that the success toast shows. After the cached file is deleted, a second
 * result must leave the provider untouched and show the error toast.
 */
package com.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.myapplication.adapters.MyListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class ContactRingtoneTest extends AppTestBase {

    /** The contacts provider of the host: it keeps the last update. */
    public static class Contacts extends ContentProvider {
        /**
         * Static, so the test can read what the last update received; the test clears updated
         * between its two halves.
         */
        static Uri updated;
        static ContentValues values;

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            updated = uri;
            Contacts.values = values;
            // Reports one changed row, which saveAs needs in order to count the update as done.
            return 1;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    }

    @Test
    public void thePickedContactGetsThePlayedSoundAsRingtone() throws Exception {
        // Registered under the contacts authority, so the app's update on a contact URI reaches
        // this class.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        grantStorage();
        MainActivity activity = startMain();
        // Playing a web sound downloads it into the cache folder, where saveAs later looks for it.
        row(openCategory(activity, 0), 1, R.id.imagePlayRingtone).performClick();   // Bark
        waitFor(PlayTest::playing);

        Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7");
        activity.onActivityResult(MyListAdapter.CONTACT_CHOOSER_ACTIVITY_CODE, Activity.RESULT_OK, new Intent().setData(contact));
        assertEquals(contact, Contacts.updated);
        String sound = Contacts.values.getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE);
        // The URI itself is the assertion message, so a failure shows what was stored.
        assertTrue(sound, sound.startsWith("content://media/"));
        try (Cursor entry = activity.getContentResolver().query(Uri.parse(sound), null, null, null, null)) {
            assertTrue(entry.moveToFirst());
            assertEquals("Bark", entry.getString(entry.getColumnIndex("title")));
        }
        assertEquals("'Bark' " + activity.getString(R.string.contact_ringtone_set), ShadowToast.getTextOfLatestToast());

        Contacts.updated = null;
        // The delete must succeed, which also proves the played sound was cached as Bark.mp3.
        assertTrue(new File(MyListAdapter.getCacheFolderPath(activity), "Bark.mp3").delete());
        activity.onActivityResult(MyListAdapter.CONTACT_CHOOSER_ACTIVITY_CODE, Activity.RESULT_OK, new Intent().setData(contact));
        // Null proves that update was never called, because saveAs stops at the missing file.
        assertEquals(null, Contacts.updated);
        assertEquals(activity.getString(R.string.contact_ringtone_error), ShadowToast.getTextOfLatestToast());
    }
}
