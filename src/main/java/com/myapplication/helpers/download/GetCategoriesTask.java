/*
 * AsyncTask that downloads the sound list into memory with DownloadMusicTask.download and parses
 * it on the background thread. The result is one list of web sounds per category, appended to the
 * shared categories by index only in onPostExecute, on the main thread. The listener is told the
 * result on success and failure alike.
 */
package com.myapplication.helpers.download;

import android.content.Context;
import android.os.AsyncTask;

import com.myapplication.helpers.Constants;
import com.myapplication.models.Category;
import com.myapplication.models.Ringtone;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Asks the sound server for the sounds of the categories named in the URL. The answer is a JSON
 * object with one array of {"name", "url"} per category name; each web sound is added to its
 * category. Any failure leaves the categories with their bundled sounds only.
 */
public class GetCategoriesTask extends AsyncTask<Void, Void, Boolean> {

    public interface TaskCompleteListener {
        void onTaskCompleted(Boolean result);
    }

    private final String url;
    private final TaskCompleteListener listener;
    // The web sounds of each category, in the order of Constants' categories.
    private final ArrayList<ArrayList<Ringtone>> found = new ArrayList<>();

    public GetCategoriesTask(Context context, String url, TaskCompleteListener listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DownloadMusicTask.download(url, out);
            // The body is decoded as UTF-8; an answer that is not a JSON object throws and fails
            // the task.
            JSONObject answer = new JSONObject(out.toString("UTF-8"));
            // Sounds are collected here and added on the main thread, which reads the lists.
            for (Category category : new ArrayList<>(Constants.getInstance().categories)) {
                ArrayList<Ringtone> sounds = new ArrayList<>();
                // Keys are looked up in lower case, so a category named Animals reads the array
                // animals; a missing key or a null name gives an empty list.
                JSONArray array = category.nameCategory == null ? null : answer.optJSONArray(category.nameCategory.toLowerCase());
                for (int i = 0; array != null && i < array.length(); i++) {
                    Ringtone ringtone = new Ringtone();
                    // A row without name or url throws and fails the whole task, so no category
                    // gets any web sound.
                    ringtone.name = array.getJSONObject(i).getString("name");
                    // For web sounds, path holds the URL, and fromApp stays false.
                    ringtone.path = array.getJSONObject(i).getString("url");
                    sounds.add(ringtone);
                }
                // Added even when empty, so index i of found always matches category i of the
                // copied list.
                found.add(sounds);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        ArrayList<Category> categories = Constants.getInstance().categories;
        // Nothing is added on failure; checking both sizes stops the loop from running past either
        // list if the category list changed length after the copy.
        for (int i = 0; result && i < found.size() && i < categories.size(); i++) {
            categories.get(i).ringtones.addAll(found.get(i));
        }
        if (listener != null) listener.onTaskCompleted(result);
    }
}
