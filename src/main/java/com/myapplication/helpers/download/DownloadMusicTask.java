/*
 * AsyncTask that streams one web sound into the cache folder. It writes to name.mp3.part and
 * renames the file only on success. The static download method is also used by GetCategoriesTask,
 * which passes an in-memory buffer instead of a file. onPreExecute and onPostExecute run on the
 * main thread and set and clear the static TASK_EXECUTE flag around the work; AppTestBase resets
 * this flag before each test.
 */
package com.myapplication.helpers.download;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.myapplication.adapters.MyListAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a web sound into the .sounds cache as name.mp3. The file appears only when the whole
 * download succeeded. TASK_EXECUTE is true while a download runs.
 */
public class DownloadMusicTask extends AsyncTask<Void, Void, Boolean> {

    public interface TaskCompleteListener {
        void onTaskCompleted(Boolean result, View v, String nameOfSound);
    }

    public static boolean TASK_EXECUTE = false;

    private final String name;
    private final String url;
    private final View view;
    private final TaskCompleteListener listener;
    /**
     * Fixed at construction from the cache folder path, so the final file name is known before the
     * task runs.
     */
    private final File target;

    public DownloadMusicTask(Context context, String name, String url, View view, TaskCompleteListener listener) {
        this.name = name;
        this.url = url;
        this.view = view;
        this.listener = listener;
        this.target = new File(MyListAdapter.getCacheFolderPath(context), name + ".mp3");
    }

    @Override
    protected void onPreExecute() {
        TASK_EXECUTE = true;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        File part = new File(target.getPath() + ".part");
        // try-with-resources closes the stream before the rename, so the rename moves a complete
        // file.
        try (OutputStream out = new FileOutputStream(part)) {
            download(url, out);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, whether connection, HTTP error status, timeout or disk, removes the
            // partial file and reports false.
            part.delete();
            return false;
        }
        return part.renameTo(target);
    }

    /** Writes what the server answers for the address into out. */
    static void download(String address, OutputStream out) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // Ten seconds are allowed to connect and fifteen between reads; exceeding either throws
        // and fails the download.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            // Copies 8 KB chunks; the caller owns out and closes it.
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        } finally {
            // Disconnect runs even when reading throws.
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Cleared before the listener runs, so the listener already sees that no download is
        // running.
        TASK_EXECUTE = false;
        if (listener != null) listener.onTaskCompleted(result, view, name);
    }
}
