/*
 * AsyncTask that copies one bundled asset into the files folder, at the path MasterActivity gives
 * each bundled sound. It writes to a .part file and renames it only after a complete copy, so a
 * name.mp3 written by this task is never partial. onPostExecute calls the listener on the main
 * thread with the view and the asset name, whether or not the copy succeeded. The Boolean result
 * is not passed on.
 */
package com.myapplication.helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.myapplication.adapters.MyListAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a bundled sound, asset nameInAsset.mp3, into the files folder, then tells the listener.
 */
public class ToSDCardMover extends AsyncTask<Void, Void, Boolean> {

    public interface TaskCompleteListener {
        void onLoadFromAssetsComplete(View view, String name);
    }

    private final Context context;
    private final String nameInAsset;
    private final View view;
    private TaskCompleteListener taskCompleteListener;

    public ToSDCardMover(Context context, String nameInAsset, View view) {
        // The application context is kept, so a running task does not hold on to the activity.
        this.context = context.getApplicationContext();
        this.nameInAsset = nameInAsset;
        this.view = view;
    }

    public void setTaskCompleteListener(TaskCompleteListener taskCompleteListener) {
        this.taskCompleteListener = taskCompleteListener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        File target = new File(MyListAdapter.getFilesFolderPath(context), nameInAsset + ".mp3");
        File part = new File(target.getPath() + ".part");
        try (InputStream in = context.getAssets().open(nameInAsset + ".mp3"); OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[8192];
            // Copies 8 KB at a time until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        } catch (Exception e) {
            e.printStackTrace();
            // A partial copy is removed, so a later attempt starts from nothing.
            part.delete();
            return false;
        }
        // renameTo returns false if the move fails, and the task then reports false.
        return part.renameTo(target);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (taskCompleteListener != null) taskCompleteListener.onLoadFromAssetsComplete(view, nameInAsset);
    }
}
