/*
 * Sets a contact's custom ringtone from a sound already on disk. The caller passes the contact
 * chooser's result Intent, and saveAs locates the sound's file. findOrInsert gets a MediaStore
 * audio entry for that file, and the entry's content URI is written into the contact's
 * CUSTOM_RINGTONE column. Every outcome ends in exactly one toast, for success or for error.
 */
package com.myapplication.helpers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.widget.Toast;

import com.myapplication.R;
import com.myapplication.adapters.MyListAdapter;

import java.io.File;
import java.io.IOException;

/**
 * Makes a sound the own ringtone of the contact picked in the contact chooser.
 */
public class SaveAsHelper {

    /**
     * The sound's file is name.mp3 in the files folder when fromApp, else in the .sounds cache.
     * Its MediaStore entry is found by title or inserted, and the contact's CUSTOM_RINGTONE points
     * at it.
     */
    public void saveAs(String name, boolean fromApp, Context context, Intent data) {
        File file = new File(fromApp ? MyListAdapter.getFilesFolderPath(context)
                : MyListAdapter.getCacheFolderPath(context), name + ".mp3");
        // A cancelled chooser may give no Intent or no data; either counts as failure.
        Uri contactUri = data == null ? null : data.getData();
        boolean done = false;
        // A missing file, such as a web sound whose cached copy was deleted, skips all provider
        // work and shows the error toast.
        if (file.exists() && contactUri != null) {
            try {
                ContentResolver resolver = context.getContentResolver();
                Uri soundUri = findOrInsert(resolver, file, name);
                ContentValues contact = new ContentValues();
                contact.put(ContactsContract.Contacts.CUSTOM_RINGTONE, soundUri.toString());
                // Success needs the contacts provider to report at least one updated row.
                done = resolver.update(contactUri, contact, null, null) > 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Toast.makeText(context, done ? "'" + name + "' " + context.getString(R.string.contact_ringtone_set)
                : context.getString(R.string.contact_ringtone_error), Toast.LENGTH_SHORT).show();
    }

    /** The entry with the sound's title, or a new one holding a copy of the file. */
    private Uri findOrInsert(ContentResolver resolver, File file, String name) throws IOException {
        // The audio table is chosen from the file's absolute path.
        Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        Cursor cursor = resolver.query(table, new String[]{BaseColumns._ID},
                MediaStore.MediaColumns.TITLE + "=?", new String[]{name}, null);
        if (cursor != null) {
            try {
                // The first matching row's id is appended to the table URI, which gives the
                // entry's content URI.
                if (cursor.moveToFirst()) return ContentUris.withAppendedId(table, cursor.getLong(0));
            } finally {
                cursor.close();
            }
        }
        ContentValues values = new ContentValues();
        // Before Android 10 the DATA column records the file path; from Android 10 on it is left
        // out, and the entry gets its bytes from the copy below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        values.put(MediaStore.MediaColumns.TITLE, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        Uri entry = resolver.insert(table, values);
        // The sound's bytes are written into the new entry through the resolver on every version.
        MyListAdapter.copySoundInto(resolver, file, entry);
        return entry;
    }
}
